/*
 * Applies the result of a social participation status request to a SocialProfileFragment. In modal
 * mode it first dismisses the loading dialog found by its tag. On success it reloads the
 * fragment's socialParticipation from the local DAO by eventId. In modal mode it then toasts the
 * approval state or an error chosen by status code; non-modal calls only refresh the stored
 * participation.
 */
package com.telrerix.eventsential.fragment

import androidx.fragment.app.FragmentActivity

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Extensions.toast

import timber.log.Timber

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
class ApprovalStatusUpdate(
    private val asModal: Boolean,
    private val fragment: SocialProfileFragment,
    private val resp : NetworkResponse,
    private val ctx: FragmentActivity
) {
    fun update() {
        if (asModal) {
            val loadingDialog = fragment.fragmentManager?.findFragmentByTag(
                "LoadingDialogFragment"
            ) as LoadingDialogFragment?
            loadingDialog?.dismissAllowingStateLoss()
        }
        if (resp.success) {
            Timber.v("User participation status fetched successfully!")
            // Only a successful response replaces the stored participation; on failure the
            // previous value stays.
            fragment.socialParticipation =
                ESApp.instance.daoSession.socialParticipationDao.load(fragment.eventId)
        }
        if (asModal) {
            // Only an exact true counts as approved; a missing row for eventId or a null flag
            // toasts "not yet approved".
            if (resp.success && fragment.socialParticipation?.isApproved == true) {
                ctx.toast(R.string.ApprovedForSocialFeatures)
            } else if (resp.success) {
                ctx.toast(R.string.NotYetApprovedForSocialFeatures)
            } else {
                // Map the failure status code to a user-facing message
                val errMsg = when (resp.statusCode) {
                    Constants.SC_OFFLINE ->
                        fragment.getString(R.string.ErrorNoConnection)
                    Constants.SC_NOT_LOGGED_IN
                            -> fragment.getString(R.string.ErrorInvalidSession)
                    Constants.SC_OS_PERMISSION_BLOCKED
                            -> fragment.getString(R.string.ErrorPermissionDeniedInternet)
                    else -> fragment.getString(R.string.ErrorServiceUnavailable)
                }
                ctx.toast(errMsg)
            }
        }
    }
}
