// Part of the Twitter Kit stand-in (com.twitter.sdk.android:tweet-ui is served by no reachable
// registry, and no social service is rebuilt): the small local list every stand-in timeline
// answers from, in place of the service. Tests may replace its contents.
package com.twitter.sdk.android.tweetui;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocalTweets {

    public static final List<Tweet> TWEETS = new CopyOnWriteArrayList<>(Arrays.asList(
            new Tweet(1005L, "Conference News", "conference_news", "Doors open at 8:00 tomorrow. See you there! #events", null, false),
            new Tweet(1004L, "Sample Attendee", "sample_attendee", "@conference_news Will the keynote be recorded?", 1003L, false),
            new Tweet(1003L, "Conference News", "conference_news", "The keynote starts in hall A at 9:30. #events #keynote", null, false),
            new Tweet(1002L, "Sample Attendee", "sample_attendee", "RT @conference_news: Registration is open. #events", null, true),
            new Tweet(1001L, "Conference News", "conference_news", "Registration is open. #events", null, false)));

    private LocalTweets() {
    }

    interface Filter {
        boolean accept(Tweet tweet);
    }

    /** Answers callback, as the service would, after this call returns: on the main thread. */
    static void answer(Long sinceId, Filter filter, Callback<TimelineResult<Tweet>> callback) {
        // Every match comes back in one answer, where the library's timelines return their results
        // a page at a time.
        List<Tweet> items = new ArrayList<>();
        for (Tweet tweet : TWEETS) {
            if ((sinceId == null || tweet.id > sinceId) && filter.accept(tweet)) {
                items.add(tweet);
            }
        }
        items.sort((a, b) -> Long.compare(b.id, a.id));
        new Handler(Looper.getMainLooper()).post(() -> callback.success(new Result<>(new TimelineResult<>(items))));
    }
}
