// Stand-in for Twitter Kit's TimelineResult (com.twitter.sdk.android:tweet-ui), which no reachable
// registry serves. Callers read only its items.
package com.twitter.sdk.android.tweetui;

import java.util.List;

/**
 * Carries no TimelineCursor, unlike the library's TimelineResult.
 */
public class TimelineResult<T> {
    public final List<T> items;

    public TimelineResult(List<T> items) {
        this.items = items;
    }
}
