// Stand-in for Twitter Kit's UserTimeline (com.twitter.sdk.android:tweet-ui), which no reachable
// registry serves. Answers from LocalTweets: the given user's tweets, without replies or retweets
// when the builder excludes them.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.models.Tweet;

public class UserTimeline implements Timeline<Tweet> {

    private final String screenName;
    private final boolean includeReplies;
    private final boolean includeRetweets;

    private UserTimeline(String screenName, boolean includeReplies, boolean includeRetweets) {
        this.screenName = screenName;
        this.includeReplies = includeReplies;
        this.includeRetweets = includeRetweets;
    }

    @Override
    public void next(Long sinceId, Callback<TimelineResult<Tweet>> callback) {
        LocalTweets.answer(sinceId, tweet -> tweet.screenName.equalsIgnoreCase(screenName)
                && (includeReplies || tweet.inReplyToStatusId == null)
                && (includeRetweets || !tweet.isRetweet), callback);
    }

    /**
     * Has no userId or maxItemsPerRequest setters, unlike the library's builder.
     */
    public static class Builder {
        private String screenName;
        private Boolean includeReplies;
        private Boolean includeRetweets;

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public Builder includeReplies(Boolean includeReplies) {
            this.includeReplies = includeReplies;
            return this;
        }

        public Builder includeRetweets(Boolean includeRetweets) {
            this.includeRetweets = includeRetweets;
            return this;
        }

        public UserTimeline build() {
            // Unset, replies are left out and retweets kept.
            return new UserTimeline(screenName, includeReplies != null && includeReplies,
                    includeRetweets == null || includeRetweets);
        }
    }
}
