/*
 * Coroutine bodies and blocking helpers behind the timeline screen. The posts fetch turns the
 * fragment's LoadType into the two flags that pullTimelineFromAPI takes, and it leaves all list
 * updates to TimelinePostsFetchResult on the main thread. Like and unlike are fire-and-forget
 * calls whose failures are only logged. The approval check closes the loading dialog before
 * reporting its result.
 */
package com.telrerix.eventsential.fragment

import android.content.Context

import androidx.fragment.app.FragmentActivity

import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.fragment.TimelineFragment.LoadType
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Extensions.toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Fetches timeline posts for the fragment's load type, then applies the result on the main thread.
 * LOAD_MORE pages back from sinceAt; only NEW_ACTIVITY marks stored snapshots outdated, which is
 * what makes the "new activity" button appear.
 */
internal suspend fun fetchTimelinePostsInBackground(ctx: Context, selectedEvent: Event, eventItemId: Long?,
                                                    sinceAt: Long?, loadType: LoadType, explicitUrl: String?,
                                                    fragment: TimelineFragment) {
    // LOAD_MORE sets the fifth argument and NEW_ACTIVITY sets the last, so a plain load passes
    // false for both; explicitUrl is forwarded unchanged.
    val resp = ESAccountManager.pullTimelineFromAPI(ctx, selectedEvent.id, eventItemId, sinceAt,
            loadType == LoadType.LOAD_MORE, explicitUrl, loadType == LoadType.NEW_ACTIVITY)

    withContext(Dispatchers.Main) {
        // A fragment whose view is gone has no refresh control or list to update.
        if (fragment.view != null) {
            TimelinePostsFetchResult(fragment, resp, selectedEvent, loadType).handle()
        }
    }
}

/**
 * Sends a like the fragment has already applied locally. A failure is only logged.
 */
internal fun likePostAPIInBackground(ctx: Context, postId: String) {
    // This is not a suspend function and switches no dispatcher, so the request runs on the
    // caller's thread.
    val resp = ESAccountManager.likeTimelinePost(ctx, postId)
    if (!resp.success) {
        // Nothing here reverts the state the fragment already changed, so a failed like stays
        // shown locally.
        Timber.e("LikePostTask failed: ${resp.statusCode}")
    }
}

/**
 * Sends an unlike the fragment has already applied locally. A failure is only logged.
 */
internal fun unlikePostAPIInBackground(ctx: Context, postId: String) {
    // This follows the same blocking pattern as the like call; a failed unlike leaves the local
    // change in place.
    val resp = ESAccountManager.unlikeTimelinePost(ctx, postId)
    if (!resp.success) {
        Timber.e("UnlikePostTask failed: ${resp.statusCode}")
    }
}

/**
 * Re-reads the user's approval for social features from the API, then closes the loading dialog
 * and tells the user the outcome.
 */
internal suspend fun checkApprovalStatusInBackground(ctx: FragmentActivity, eventId: Long, fragment: TimelineFragment) {
    val resp = ESAccountManager.pullSocialParticipationFromAPI(ctx, eventId)

    withContext(Dispatchers.Main) {
        // The dialog is closed on failure too, so it never outlives the request.
        val loadingDialog = fragment.fragmentManager?.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
        loadingDialog?.dismissAllowingStateLoss()

        if (resp.success) {
            // Only the approved branch redraws the rows; a user who is still pending sees the same
            // list.
            if (ESAccountManager.isApprovedForSocialFeatures(eventId)) {
                ctx.toast(R.string.ApprovedForSocialFeatures)
                // The rows show the like and comment controls only to approved users.
                fragment.adapter?.notifyDataSetChanged()
            } else {
                ctx.toast(R.string.NotYetApprovedForSocialFeatures)
            }
        } else {
            // Codes other than these three all show the generic service-unavailable message.
            val message = when (resp.statusCode) {
                Constants.SC_OFFLINE -> ctx.getString(R.string.ErrorNoConnection)
                Constants.SC_NOT_LOGGED_IN -> ctx.getString(R.string.ErrorInvalidSession)
                Constants.SC_OS_PERMISSION_BLOCKED -> ctx.getString(R.string.ErrorPermissionDeniedInternet)
                else -> ctx.getString(R.string.ErrorServiceUnavailable)
            }
            ctx.toast(message)
        }
    }
}
