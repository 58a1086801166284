// Stand-in for Twitter Kit's TweetComposer (com.twitter.sdk.android:tweet-composer), which no
// reachable registry serves and whose service is not rebuilt: the composer hands the text on as a
// plain share (ACTION_SEND) intent, for whatever app the user picks.
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class TweetComposer {

    private TweetComposer() {
    }

    public static class Builder {
        private final Context context;
        private String text;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Takes null, and a later call overwrites the text, in this stub; Twitter Kit's builder
         * throws on a null text or on a second call.
         */
        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public void show() {
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text != null ? text : "");
            Intent chooser = Intent.createChooser(send, null);
            if (!(context instanceof Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(chooser);
        }
    }
}
