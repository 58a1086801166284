/*
 * Coroutine bodies for the post detail screen. Instead of touching the fragment, the timeline
 * fetch reports through the app-wide timeline broadcast, and the like and unlike calls reuse the
 * timeline screen's helpers. The approval check closes the loading dialog, shows the result and
 * reloads the post.
 */
package com.telrerix.eventsential.fragment

import android.content.Context

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Extensions.toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Fetches the event's timeline since the cursor. The result is announced with the timeline
 * broadcast, whose receivers reload this post and show the timeline's "new activity" button.
 */
internal suspend fun fetchTimelinePostsRequest(context: Context, eventId: Long, cursor: Long?,
                                               fragment: TimelinePostDetailFragment) {
    // The call passes no event item filter, no load-more paging and no explicit URL; the final
    // true is the flag that the timeline screen sets only for NEW_ACTIVITY loads.
    val resp = ESAccountManager.pullTimelineFromAPI(context, eventId, null, cursor, false, null, true)
    // A failure is only logged; the broadcast below still goes out.
    if (!resp.success) {
        Timber.e("FetchTimelinePostsTask failed: ${resp.statusCode}")
    }

    withContext(Dispatchers.Main) {
        // The broadcast carries resp.success, so receivers are told of failed fetches too.
        ESApp.instance.sendUpdateBroadcast("RD_Palermo_Timeline", null, eventId, resp.success)
    }
}

/**
 * Sends a like the fragment has already applied locally, as the timeline does.
 */
internal fun likePostApiRequest(context: Context, postId: String) = likePostAPIInBackground(context, postId)

/**
 * Sends an unlike the fragment has already applied locally, as the timeline does.
 */
internal fun unlikePostApiRequest(context: Context, postId: String) = unlikePostAPIInBackground(context, postId)

/**
 * Re-reads the user's approval for social features from the API, closes the loading dialog, tells
 * the user the outcome and reloads the post so its controls follow the new approval.
 */
internal suspend fun checkApprovalStatusRequest(context: Context, eventId: Long, fragment: TimelinePostDetailFragment) {
    val resp = ESAccountManager.pullSocialParticipationFromAPI(context, eventId)

    withContext(Dispatchers.Main) {
        // The dialog is closed on both outcomes, before any toast.
        val loadingDialog = fragment.fragmentManager?.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
        loadingDialog?.dismissAllowingStateLoss()

        if (resp.success) {
            if (ESAccountManager.isApprovedForSocialFeatures(eventId)) {
                context.toast(R.string.ApprovedForSocialFeatures)
            } else {
                context.toast(R.string.NotYetApprovedForSocialFeatures)
            }
            // The post is reloaded whether or not approval was granted, but not after a failed
            // request.
            fragment.loadPost()
        } else {
            // Codes other than these three show the generic service-unavailable message.
            val message = when (resp.statusCode) {
                Constants.SC_OFFLINE -> context.getString(R.string.ErrorNoConnection)
                Constants.SC_NOT_LOGGED_IN -> context.getString(R.string.ErrorInvalidSession)
                Constants.SC_OS_PERMISSION_BLOCKED -> context.getString(R.string.ErrorPermissionDeniedInternet)
                else -> context.getString(R.string.ErrorServiceUnavailable)
            }
            context.toast(message)
        }
    }
}
