// Stand-in for CardStackView's CardStackLayoutManager (com.yuyakaido.android:card-stack-view),
// which no reachable registry serves. Written from DashboardFragment's calls: a small working
// LayoutManager that stacks the cards, lets the top card be dragged or swiped (CardStackView.swipe)
// away as the settings allow, and reports to the CardStackListener.
package com.yuyakaido.android.cardstackview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CardStackLayoutManager extends RecyclerView.LayoutManager {

    /**
     * A fixed duration in this stub, where the library takes a swipe's duration and direction from
     * a SwipeAnimationSetting.
     */
    private static final long SWIPE_DURATION = 250L;

    private final Context context;
    private final CardStackListener listener;

    private StackFrom stackFrom = StackFrom.None;
    private int visibleCount = 3;
    private float translationInterval = 8.0f; // dp
    private float scaleInterval = 0.95f;
    private float swipeThreshold = 0.3f;
    private float maxDegree = 20.0f;
    private List<Direction> directions = Direction.HORIZONTAL;
    private boolean canScrollHorizontal = true;
    private boolean canScrollVertical = true;
    private SwipeableMethod swipeableMethod = SwipeableMethod.AutomaticAndManual;

    private int topPosition = 0;
    // The position last reported through onCardAppeared, so each top card is reported once.
    private int appearedPosition = RecyclerView.NO_POSITION;
    // How far the user has dragged the top card, in pixels.
    private float dragX = 0f;
    private float dragY = 0f;
    // The card swipe() is animating out, left alone by layout passes until it is gone.
    private View swipingView = null;

    public CardStackLayoutManager(Context context, CardStackListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setStackFrom(StackFrom stackFrom) {
        this.stackFrom = stackFrom;
        requestLayout();
    }

    /**
     * Any count is taken in this stub, where the library throws IllegalArgumentException for
     * counts below 1.
     */
    public void setVisibleCount(int visibleCount) {
        this.visibleCount = visibleCount;
        requestLayout();
    }

    /** The offset between stacked cards, in dp. */
    public void setTranslationInterval(float translationInterval) {
        this.translationInterval = translationInterval;
        requestLayout();
    }

    /** The scale of each card relative to the one in front of it. */
    public void setScaleInterval(float scaleInterval) {
        this.scaleInterval = scaleInterval;
        requestLayout();
    }

    /** How far (0..1 of the card's size) a drag must go for the card to leave on release. */
    public void setSwipeThreshold(float swipeThreshold) {
        // Not range-checked in this stub, where the library rejects thresholds outside 0 to 1.
        this.swipeThreshold = swipeThreshold;
    }

    /** The rotation of a card dragged by its full width. */
    public void setMaxDegree(float maxDegree) {
        // Not range-checked in this stub, where the library rejects angles outside -90 to 90.
        this.maxDegree = maxDegree;
    }

    public void setDirections(List<Direction> directions) {
        this.directions = directions;
    }

    public void setCanScrollHorizontal(boolean canScrollHorizontal) {
        this.canScrollHorizontal = canScrollHorizontal;
    }

    public void setCanScrollVertical(boolean canScrollVertical) {
        this.canScrollVertical = canScrollVertical;
    }

    public void setSwipeableMethod(SwipeableMethod swipeableMethod) {
        this.swipeableMethod = swipeableMethod;
    }

    /** The adapter position of the top card; equals the item count once every card is gone. */
    public int getTopPosition() {
        return topPosition;
    }

    public void setTopPosition(int topPosition) {
        this.topPosition = topPosition;
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void setMeasuredDimension(Rect childrenBounds, int widthSpec, int heightSpec) {
        // The space above the lowered front card, where the cards behind show, is part of the stack.
        childrenBounds.top = Math.min(childrenBounds.top, getPaddingTop());
        super.setMeasuredDimension(childrenBounds, widthSpec, heightSpec);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        if (topPosition > count) {
            topPosition = count;
        }
        int last = Math.min(topPosition + visibleCount, count);
        int shown = last - topPosition;
        // Cards behind are shifted up from the front card, so the front card sits lower by the
        // shifts of all the others and every card stays inside the view.
        int offset = stackFrom == StackFrom.Top ? Math.round(Math.max(shown - 1, 0) * px(translationInterval)) : 0;
        // Added back to front, so the top card is drawn last.
        for (int position = last - 1; position >= topPosition; position--) {
            View view = recycler.getViewForPosition(position);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int left = getPaddingLeft();
            int top = getPaddingTop() + offset;
            layoutDecoratedWithMargins(view, left, top,
                    left + getDecoratedMeasuredWidth(view), top + getDecoratedMeasuredHeight(view));
            place(view, position - topPosition);
        }
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        if (topPosition >= state.getItemCount()) {
            appearedPosition = RecyclerView.NO_POSITION;
        } else if (topPosition != appearedPosition) {
            appearedPosition = topPosition;
            listener.onCardAppeared(findViewByPosition(topPosition), topPosition);
        }
    }

    @Override
    public boolean canScrollHorizontally() {
        return canScrollHorizontal && canDrag();
    }

    @Override
    public boolean canScrollVertically() {
        return canScrollVertical && canDrag();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // A finger moving right gives a negative dx.
        return drag(-dx, 0) ? dx : 0;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return drag(0, -dy) ? dy : 0;
    }

    @Override
    public void onScrollStateChanged(int state) {
        if (state != RecyclerView.SCROLL_STATE_IDLE || (dragX == 0f && dragY == 0f)) {
            return;
        }
        // The drag (and any fling after it) is over: the card leaves or goes back.
        View top = findViewByPosition(topPosition);
        Direction direction = dragDirection();
        if (top != null && dragRatio(top) >= swipeThreshold && directions.contains(direction)) {
            swipedAway(direction);
        } else {
            dragX = 0f;
            dragY = 0f;
            if (top != null) {
                place(top, 0);
            }
            listener.onCardCanceled();
        }
    }

    /** Swipes the top card out in the first allowed direction (Right when allowed). */
    void swipe() {
        // Automatic swipes run under the Manual method as well in this stub, where the library
        // allows them only for Automatic and AutomaticAndManual.
        if (swipeableMethod == SwipeableMethod.None || swipingView != null || directions.isEmpty()) {
            return;
        }
        final View top = findViewByPosition(topPosition);
        if (top == null) {
            return;
        }
        // The allowed list picks the direction in this stub, Right first, where the library uses
        // the SwipeAnimationSetting's direction, Right by default.
        final Direction direction = directions.contains(Direction.Right) ? Direction.Right : directions.get(0);
        final float toX = direction == Direction.Left ? -1.5f * top.getWidth() : direction == Direction.Right ? 1.5f * top.getWidth() : 0f;
        final float toY = direction == Direction.Top ? -1.5f * top.getHeight() : direction == Direction.Bottom ? 1.5f * top.getHeight() : 0f;
        swipingView = top;
        // A separate animator, so nothing that animates the item views can cancel the swipe.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(SWIPE_DURATION);
        animator.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();
            top.setTranslationX(toX * fraction);
            top.setTranslationY(toY * fraction);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                swipingView = null;
                swipedAway(direction);
            }
        });
        animator.start();
    }

    private boolean canDrag() {
        // Any method but None lets the user drag in this stub, Automatic included, where the
        // library allows dragging only for Manual and AutomaticAndManual.
        return swipeableMethod != SwipeableMethod.None && swipingView == null && topPosition < getItemCount();
    }

    private boolean drag(float byX, float byY) {
        View top = findViewByPosition(topPosition);
        if (top == null) {
            return false;
        }
        dragX += byX;
        dragY += byY;
        place(top, 0);
        listener.onCardDragging(dragDirection(), dragRatio(top));
        return true;
    }

    private void swipedAway(Direction direction) {
        View old = findViewByPosition(topPosition);
        int oldPosition = topPosition;
        dragX = 0f;
        dragY = 0f;
        topPosition++;
        listener.onCardDisappeared(old, oldPosition);
        // The listener may move the top position itself (DashboardFragment starts over at 0).
        listener.onCardSwiped(direction);
        requestLayout();
    }

    /** Sets the scale, offset and rotation of the card that is index places behind the top. */
    private void place(View view, int index) {
        if (view == swipingView) {
            return;
        }
        float scale = (float) Math.pow(scaleInterval, index);
        view.setPivotX(view.getMeasuredWidth() / 2f);
        view.setPivotY(stackFrom == StackFrom.Top ? 0f : view.getMeasuredHeight() / 2f);
        view.setScaleX(scale);
        view.setScaleY(scale);
        float shift = stackFrom == StackFrom.Top ? -index * px(translationInterval) : 0f;
        if (index == 0) {
            view.setTranslationX(dragX);
            view.setTranslationY(shift + dragY);
            view.setRotation(view.getWidth() > 0 ? maxDegree * dragX / view.getWidth() : 0f);
        } else {
            view.setTranslationX(0f);
            view.setTranslationY(shift);
            view.setRotation(0f);
        }
    }

    private Direction dragDirection() {
        if (Math.abs(dragX) >= Math.abs(dragY)) {
            return dragX < 0 ? Direction.Left : Direction.Right;
        }
        return dragY < 0 ? Direction.Top : Direction.Bottom;
    }

    private float dragRatio(View top) {
        float ratioX = top.getWidth() > 0 ? Math.abs(dragX) / top.getWidth() : 0f;
        float ratioY = top.getHeight() > 0 ? Math.abs(dragY) / top.getHeight() : 0f;
        return Math.min(Math.max(ratioX, ratioY), 1f);
    }

    private float px(float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
