// Stand-in for CardStackView's Direction (com.yuyakaido.android:card-stack-view), which no
// reachable registry serves. Written from DashboardFragment's calls only.
package com.yuyakaido.android.cardstackview;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The way a card leaves (or is dragged towards). */
public enum Direction {
    Left,
    Right,
    Top,
    Bottom;

    /** The directions a horizontally swiped stack accepts. */
    public static final List<Direction> HORIZONTAL = Collections.unmodifiableList(Arrays.asList(Left, Right));
}
