// Stand-in for CardStackView's CardStackView (com.yuyakaido.android:card-stack-view), which no
// reachable registry serves: the RecyclerView the dashboard's stacks are (binding.stack2/stack3),
// with the swipe() DashboardFragment's auto-swipe calls.
package com.yuyakaido.android.cardstackview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class CardStackView extends RecyclerView {

    public CardStackView(Context context) {
        super(context);
    }

    public CardStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardStackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Swipes the top card away, when the layout manager is a CardStackLayoutManager that allows it. */
    public void swipe() {
        if (getLayoutManager() instanceof CardStackLayoutManager) {
            ((CardStackLayoutManager) getLayoutManager()).swipe();
        }
    }
}
