/*
 * Coroutine bodies for the session detail screen: each makes one blocking API call on the caller's
 * dispatcher, then switches to the main thread to touch the fragment. The approval check closes
 * the loading dialog and refreshes the stored participation before reloading the session. The
 * stats fetch writes socialPosts and asks the fragment to redraw it.
 */
package com.telrerix.eventsential.fragment

import android.content.Context

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Extensions.toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import timber.log.Timber

/**
 * Re-reads the user's approval for social features from the API, closes the loading dialog, tells
 * the user the outcome and reloads the session so its post button follows the new approval.
 */
internal suspend fun checkApprovalStatusCoroutine(context: Context, eventId: Long, fragment: SessionDetailFragment) {
    val resp = ESAccountManager.pullSocialParticipationFromAPI(context, eventId)

    withContext(Dispatchers.Main) {
        // The dialog is closed on both success and failure, before any message is shown.
        val loadingDialog = fragment.fragmentManager?.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
        loadingDialog?.dismissAllowingStateLoss()

        if (resp.success) {
            // Re-read as onResume reads it, so the post button's check sees the new approval.
            fragment.socialParticipation = try {
                ESApp.instance.daoSession.socialParticipationDao.queryBuilder()
                    .where(SocialParticipationDao.Properties.EventId.eq(eventId)).unique()
            } catch (e: Exception) {
                // A failed lookup leaves socialParticipation null rather than aborting the rest of
                // the update.
                null
            }
            if (ESAccountManager.isApprovedForSocialFeatures(eventId)) {
                context.toast(R.string.ApprovedForSocialFeatures)
            } else {
                context.toast(R.string.NotYetApprovedForSocialFeatures)
            }
            // A fragment detached while the request ran still gets the toast, but no reload.
            if (fragment.activity != null) {
                fragment.loadDetails()
            }
        } else {
            // Any code other than these three, such as a server error, shows the generic
            // service-unavailable message.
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

/**
 * Reads the session's post count from /Timeline/Item/{id}/Counts and shows it. On failure the
 * fragment keeps the count of the posts stored on the device.
 */
internal suspend fun fetchSocialStatsCoroutine(context: Context, fragment: SessionDetailFragment) {
    val sessionId = fragment.sessionId
    // A value of 0 stands for no session set, so no request is made and the shown count is left as
    // it is.
    if (sessionId == 0L) return
    val resp = ESAccountManager.getEventItemSocialStats(context, sessionId)
    // A value of -1 marks "no count". It survives a failed request, a non-String body, unparsable
    // JSON or a missing posts key. For example, {"posts":12} gives 12, while {} gives -1 through
    // optInt's default.
    var posts = -1
    if (resp.success && resp.data is String) {
        try {
            posts = JSONObject(resp.data as String).optInt("posts", -1)
        } catch (e: Exception) {
            Timber.e(e, "Unable to read event item social stats")
        }
    }

    withContext(Dispatchers.Main) {
        // The session may have changed or the view gone while the request ran.
        if (posts >= 0 && fragment.sessionId == sessionId && fragment.view != null) {
            fragment.socialPosts = posts
            fragment.refreshSocialStats()
        }
    }
}
