/*
 * Applies ProfileActivity's network results on its behalf: fetching organization identities,
 * unlinking, logout and session invalidation. Each function takes the finished result, adjusts the
 * activity's flags or loading dialog, and then hands off to the activity's own methods (setUpView,
 * handleLogOutResult, recreate). The activity keeps ownership of its views and its state.
 */
package com.telrerix.eventsential.activity

import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Extensions.toast
import timber.log.Timber

/**
 * Applies a fetch of the user's organization identities: the flags pick the card state, and the
 * cards are rebuilt from the identities just stored.
 */
internal fun applyOrganizationIdentities(response: NetworkResponse, activity: ProfileActivity) {
    if (response.success) {
        activity.hasFetchedIdentities = true
        activity.hasFailedToFetchIdentities = false
    } else {
        Timber.e("Failed to fetch organization identities: ${response.statusCode}")
        // hasFetchedIdentities is not reset here, so an earlier successful fetch still counts
        // after a later refetch fails.
        activity.hasFailedToFetchIdentities = true
    }
    activity.setUpView()
}

/**
 * Applies an unlink: the remaining identities were stored by the request, so the cards are
 * rebuilt; a failure leaves them as they were.
 */
internal fun applyRemoveResponse(activity: ProfileActivity, response: NetworkResponse) {
    (activity.supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as? LoadingDialogFragment)
        ?.dismissAllowingStateLoss()
    // The loading dialog is closed before this branch on both outcomes. On failure, the offline
    // status code gets its own message and every other code gets the generic unlink message.
    if (response.success) {
        activity.setUpView()
    } else {
        Timber.e("Failed to unlink organization identities: ${response.statusCode}")
        activity.toast(
            if (response.statusCode == Constants.SC_OFFLINE) R.string.ErrorNoConnection
            else R.string.ProfileEditAccountUnlinkFailed
        )
    }
}

internal fun applyLogout(activity: ProfileActivity, success: Boolean) {
    activity.handleLogOutResult(success)
}

/**
 * The session is now marked invalid; recreating the screen runs BaseActivity's resume check,
 * which opens the re-login prompt.
 */
internal fun applyInvalidateSession(activity: ProfileActivity) {
    activity.recreate()
}
