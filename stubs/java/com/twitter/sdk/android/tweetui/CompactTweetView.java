// Stand-in for Twitter Kit's CompactTweetView (com.twitter.sdk.android:tweet-ui), which no
// reachable registry serves: a TweetView styled with the given style resource as its theme.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.view.ContextThemeWrapper;

import com.twitter.sdk.android.core.models.Tweet;

/**
 * Drawn with TweetView's plain layout here, where the library's compact view has a layout of its
 * own.
 */
public class CompactTweetView extends TweetView {
    public CompactTweetView(Context context, Tweet tweet, int styleResId) {
        super(new ContextThemeWrapper(context, styleResId), tweet);
    }
}
