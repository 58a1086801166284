/*
 * Presents the outcome of an approval-status request for one event's social features. showResult
 * first dismisses the loading dialog shown under the tag "LoadingDialogFragment". On success it
 * reads the event's stored SocialParticipation to report approval, reloading the fragment's
 * conversations when approved; on failure it maps the status code to an error toast.
 */
package com.telrerix.eventsential.fragment

import androidx.fragment.app.FragmentActivity

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Extensions.toast

internal class ApprovalStatusCoroutine(private val fragment: EventConversationsFragment,
                              private val resp: NetworkResponse,
                              private val eventId: Long,
                              private val ctx: FragmentActivity) {

    fun showResult() {
        // The tag matches the one checkApprovalStatus uses when it shows the checking dialog; a
        // missing fragment manager or dialog is simply skipped.
        val loadingFragment = fragment.fragmentManager?.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
        loadingFragment?.dismissAllowingStateLoss()

        if (resp.success) {
            // Approval is read back from the local DAO row keyed by the event id, not from resp; a
            // missing row counts as not approved.
            val socialParticipation = ESApp.instance.daoSession.socialParticipationDao.load(eventId)
            if (socialParticipation?.isApproved == true) {
                fragment.loadConversations()
                ctx.toast(R.string.ApprovedForSocialFeatures)
            }
            else
                ctx.toast(R.string.NotYetApprovedForSocialFeatures)
        }
        else {
            // Define the final toast message
            val message = when (resp.statusCode) {
                Constants.SC_OFFLINE -> fragment.getString(R.string.ErrorNoConnection)
                Constants.SC_NOT_LOGGED_IN -> fragment.getString(R.string.ErrorInvalidSession)
                Constants.SC_OS_PERMISSION_BLOCKED -> fragment.getString(R.string.ErrorPermissionDeniedInternet)
                else -> fragment.getString(R.string.ErrorServiceUnavailable)
            }
            ctx.toast(message)
        }
    }
}
