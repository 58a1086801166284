// Stand-in for PageIndicatorView (com.romandanylyk:pageindicatorview, package com.rd), which no
// reachable registry serves. Written from DashboardFragment's calls: a working view that draws one
// dot per page and marks the selected one. It reads no XML attributes.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicatorView extends View {

    private static final float RADIUS_DP = 3f;
    private static final float SPACING_DP = 8f;
    // Dark grey for the selected page, light grey for the others: told apart on a light background.
    private static final int SELECTED_COLOR = Color.parseColor("#616161");
    private static final int UNSELECTED_COLOR = Color.parseColor("#D0D0D0");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count = 0;
    private int selection = 0;

    public PageIndicatorView(Context context) {
        super(context);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCount(int count) {
        this.count = Math.max(count, 0);
        if (selection >= this.count) {
            selection = 0;
        }
        requestLayout();
        invalidate();
    }

    public void setSelection(int selection) {
        // An out-of-range page is ignored in this stub, where the library clamps it to the first
        // or last page.
        if (selection >= 0 && selection < count) {
            this.selection = selection;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float radius = px(RADIUS_DP);
        int width = Math.round(count * 2 * radius + Math.max(count - 1, 0) * px(SPACING_DP))
                + getPaddingLeft() + getPaddingRight();
        int height = Math.round(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count == 0) {
            return;
        }
        float radius = px(RADIUS_DP);
        float step = 2 * radius + px(SPACING_DP);
        float dotsWidth = count * 2 * radius + (count - 1) * px(SPACING_DP);
        // Centred in the space the view was given.
        float startX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - dotsWidth) / 2f + radius;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selection ? SELECTED_COLOR : UNSELECTED_COLOR);
            canvas.drawCircle(startX + i * step, centerY, radius, paint);
        }
    }

    private float px(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }
}
