// Stand-in for CardStackView's SwipeableMethod (com.yuyakaido.android:card-stack-view), which no
// reachable registry serves. Written from DashboardFragment's calls only.
package com.yuyakaido.android.cardstackview;

/** How the top card may be swiped away. */
public enum SwipeableMethod {
    /** By CardStackView.swipe() and by dragging. */
    AutomaticAndManual,
    /** Not at all. */
    None
}
