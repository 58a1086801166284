/*
 * Handles a finished contact search. The dialog tagged LoadingDialogFragment is dismissed in every
 * case; then success hands resp.data to displayResults, and failure maps resp.statusCode to one
 * toast.
 */
package com.telrerix.eventsential.activity

import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.greendao.TenantSocialProfile
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Extensions

import timber.log.Timber

/**
 * Closes the searching dialog and lists the people the search found; a failed search keeps the
 * previous results and only tells the user.
 */
internal fun performSearchResults(activity: OrgContactSearchActivity, resp: NetworkResponse) {
    // Casting to the nullable type lets an absent dialog pass as null; a fragment of another class
    // under this tag would throw ClassCastException.
    val loadingDialog = activity.supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
    loadingDialog?.dismissAllowingStateLoss()

    if (resp.success) {
        // Data that is null or not a List becomes an empty list, so displayResults always receives
        // a list; the element type itself is not checked.
        @Suppress("UNCHECKED_CAST")
        val results = resp.data as? List<TenantSocialProfile> ?: emptyList()
        activity.displayResults(results)
    } else {
        Timber.e("SearchForUsersTask failed: ${resp.statusCode}")
        // Any other status code gets the generic service-unavailable message.
        val message = when (resp.statusCode) {
            Constants.SC_OFFLINE -> activity.getString(R.string.ErrorNoConnection)
            Constants.SC_NOT_LOGGED_IN -> activity.getString(R.string.ErrorInvalidSession)
            Constants.SC_OS_PERMISSION_BLOCKED -> activity.getString(R.string.ErrorPermissionDeniedInternet)
            else -> activity.getString(R.string.ErrorServiceUnavailable)
        }
        Extensions.toast(activity, message)
    }
}
