// Stand-in for CardStackView's CardStackListener (com.yuyakaido.android:card-stack-view), which
// no reachable registry serves. Written from the listener DashboardFragment implements.
package com.yuyakaido.android.cardstackview;

import android.view.View;

/** Told by CardStackLayoutManager what happens to the top card. */
public interface CardStackListener {
    /** The top card is being dragged; ratio is how far, 0..1 of the card's size. */
    void onCardDragging(Direction direction, float ratio);

    /** The top card left the stack; the layout manager's top position has already moved on. */
    void onCardSwiped(Direction direction);

    void onCardRewound();

    /** A drag ended short of the swipe threshold and the card went back. */
    void onCardCanceled();

    /** The card at position became the top card. */
    void onCardAppeared(View view, int position);

    /** The card at position stopped being the top card. */
    void onCardDisappeared(View view, int position);
}
