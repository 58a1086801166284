// Stand-in for Twitter Kit's Callback (com.twitter.sdk.android:twitter-core), which no reachable
// registry serves. Written from its callers (TwitterFragment, DashboardStackAdapter,
// LatestTweetLoadCallbackA/B): told the outcome of a timeline load.
package com.twitter.sdk.android.core;

/**
 * A plain abstract class in this stub, where Twitter Kit's Callback implements Retrofit's
 * Callback.
 */
public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
