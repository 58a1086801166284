/*
 * Turns a timeline load into dashboard content, placing the first tweet as a compact view in the
 * holder's stub and hiding the card when nothing arrives or the request fails.
 */
package com.telrerix.eventsential.adapter

import com.telrerix.eventsential.R
import com.telrerix.eventsential.util.Extensions.hide
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.models.Tweet
import com.twitter.sdk.android.tweetui.CompactTweetView
import com.twitter.sdk.android.tweetui.TimelineResult
import timber.log.Timber

class LatestTweetLoadCallbackB(val holder: DashboardStackAdapter.LatestTweetHolder, val adapter: DashboardStackAdapter) :
    Callback<TimelineResult<Tweet>>() {

    override fun success(result: Result<TimelineResult<Tweet>>) {
        // The loading indicator goes away on every success, whether or not a tweet is shown.
        holder.loading.hide()
        // A null or empty item list hides the container, so the dashboard never keeps an empty
        // tweet card; otherwise only the first item is rendered.
        if (result.data.items != null && result.data.items.size > 0) {
            holder.tweetStub.addView(CompactTweetView(adapter.ctx, result.data.items[0], R.style.Dashboard_Tweet))
        } else {
            holder.container.hide()
        }
    }

    override fun failure(e: TwitterException) {
        Timber.e(e, "Failed to load tweet due to TwitterException")
        // Failure is logged and the card hidden, with the spinner left to disappear along with it.
        holder.container.hide()
    }
}
