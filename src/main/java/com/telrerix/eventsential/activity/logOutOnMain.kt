/*
 * Finishes a log-out attempt for any AppCompatActivity. The dialog tagged LoadingDialogFragment is
 * dismissed whatever the outcome. On success the org and event selection is cleared,
 * AppLoaderActivity is started, and this activity is finished along with the ones below it that
 * share its affinity; on failure the code only logs and toasts. logOutOnMainThread forwards both
 * arguments, so the two names behave alike.
 */
package com.telrerix.eventsential.activity

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.util.Extensions.toast
import timber.log.Timber

/**
 * Finishes a log out started from a login screen: closes the loading dialog and, once the session
 * is gone, restarts the app at the loader in a fresh task.
 */
internal fun logOutOnMain(activity: AppCompatActivity, success: Boolean) {
    // Allowing state loss keeps this from throwing when the result arrives after the state was
    // saved.
    (activity.supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as? LoadingDialogFragment)
        ?.dismissAllowingStateLoss()

    if (success) {
        // Cleared before the loader starts, so no selection from the ended session reaches it.
        ESApp.instance.selectedOrg = null
        ESApp.instance.selectedEvent = null
        // CLEAR_TASK takes effect only together with NEW_TASK, which is why both flags are set.
        activity.startActivity(Intent(activity, AppLoaderActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        activity.toast(R.string.ToastLoggedOut)
        activity.finishAffinity()
    } else {
        // The login screen stays open, so the user can try again.
        Timber.e("Failed to log out")
        activity.toast(R.string.ErrorFailedToLogOut)
    }
}

/**
 * The password screen's name for the same step.
 */
internal fun logOutOnMainThread(activity: AppCompatActivity, success: Boolean) = logOutOnMain(activity, success)
