// Stand-in for Twitter Kit's TweetView (com.twitter.sdk.android:tweet-ui), which no reachable
// registry serves: a plain view showing a tweet's author and text.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.models.Tweet;

public class TweetView extends LinearLayout {

    private final TextView author;
    private final TextView text;

    public TweetView(Context context, Tweet tweet) {
        super(context);
        setOrientation(VERTICAL);
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        author = new TextView(context);
        author.setTypeface(Typeface.DEFAULT_BOLD);
        text = new TextView(context);
        addView(author);
        addView(text);
        setTweet(tweet);
    }

    /**
     * Package-private in this stub, where the library's setTweet is public.
     */
    void setTweet(Tweet tweet) {
        author.setText(tweet.name + " @" + tweet.screenName);
        text.setText(tweet.text);
    }
}
