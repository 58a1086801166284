// Stand-in for Twitter Kit's Tweet model (com.twitter.sdk.android:twitter-core), which no reachable
// registry serves. The app passes tweets on to the views without reading them; the fields are what
// the stand-in timelines filter on and the stand-in views show.
package com.twitter.sdk.android.core.models;

/**
 * Author and retweet are flat fields in this stub, where the library's Tweet holds a User and the
 * retweeted Tweet.
 */
public class Tweet {
    /** Larger is newer. */
    public final long id;
    /** The author's display name. */
    public final String name;
    /** The author's handle, without "@". */
    public final String screenName;
    public final String text;
    /** The tweet this one replies to, or null when it is no reply. */
    public final Long inReplyToStatusId;
    public final boolean isRetweet;

    public Tweet(long id, String name, String screenName, String text, Long inReplyToStatusId, boolean isRetweet) {
        this.id = id;
        this.name = name;
        this.screenName = screenName;
        this.text = text;
        this.inReplyToStatusId = inReplyToStatusId;
        this.isRetweet = isRetweet;
    }
}
