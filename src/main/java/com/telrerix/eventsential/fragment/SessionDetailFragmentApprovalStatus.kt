/*
 * Handles the result of a social-approval request on the session detail screen. It first dismisses
 * any open loading dialog. On success it reloads the stored social participation for the event and
 * toasts whether it is approved; on failure it toasts an error chosen from the status code.
 */
package com.telrerix.eventsential.fragment

import androidx.fragment.app.FragmentActivity

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Extensions.toast

internal fun SessionDetailFragment.showApprovalStatus(
    resp: NetworkResponse,
    eventId: Long,
    ctx: FragmentActivity
) {
  val fragment = fragmentManager?.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
  fragment?.dismissAllowingStateLoss()

  if (resp.success) {
    socialParticipation = ESApp.instance.daoSession.socialParticipationDao.load(eventId)

    if (socialParticipation?.isApproved == true) {
      ctx.toast(R.string.ApprovedForSocialFeatures)
    } else {
      ctx.toast(R.string.NotYetApprovedForSocialFeatures)
    }
  } else {
    // Any status code not listed here, such as a server error, falls through to the generic
    // service-unavailable message.
    val errorMsg = when (resp.statusCode) {
      Constants.SC_OFFLINE -> getString(R.string.ErrorNoConnection)
      Constants.SC_NOT_LOGGED_IN -> getString(R.string.ErrorInvalidSession)
      Constants.SC_OS_PERMISSION_BLOCKED -> getString(R.string.ErrorPermissionDeniedInternet)
      else -> getString(R.string.ErrorServiceUnavailable)
    }

    ctx.toast(errorMsg)
  }
}
