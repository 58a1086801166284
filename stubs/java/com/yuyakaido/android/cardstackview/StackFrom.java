// Stand-in for CardStackView's StackFrom (com.yuyakaido.android:card-stack-view), which no
// reachable registry serves. Written from DashboardFragment's calls only.
package com.yuyakaido.android.cardstackview;

/** Which edge the cards behind the top card peek out from. */
public enum StackFrom {
    /** Cards behind sit exactly under the top card. */
    None,
    /** Cards behind are shifted up, so their top edges show above the top card. */
    Top
}
