// Stand-in for Twitter Kit's SearchTimeline (com.twitter.sdk.android:tweet-ui), which no reachable
// registry serves. Answers from LocalTweets: the tweets whose text holds every word of the query.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.Locale;

public class SearchTimeline implements Timeline<Tweet> {

    private final String[] terms;

    private SearchTimeline(String query) {
        // A null or blank query matches every tweet in this stub, where the library's builder
        // throws on a null query when built.
        String trimmed = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        this.terms = trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
    }

    @Override
    public void next(Long sinceId, Callback<TimelineResult<Tweet>> callback) {
        LocalTweets.answer(sinceId, tweet -> {
            String text = tweet.text.toLowerCase(Locale.ROOT);
            for (String term : terms) {
                if (!text.contains(term)) {
                    return false;
                }
            }
            return true;
        }, callback);
    }

    public static class Builder {
        private String query;

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public SearchTimeline build() {
            return new SearchTimeline(query);
        }
    }
}
