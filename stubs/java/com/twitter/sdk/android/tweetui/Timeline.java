// Stand-in for Twitter Kit's Timeline (com.twitter.sdk.android:tweet-ui), which no reachable
// registry serves: the type SearchTimeline and UserTimeline share, so TweetTimelineListAdapter
// takes either.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;

/**
 * Has no previous(maxId, callback) for older items, unlike the library's Timeline.
 */
public interface Timeline<T> {
    /** Loads the items newer than sinceId (all of them when it is null), newest first. */
    void next(Long sinceId, Callback<TimelineResult<T>> callback);
}
