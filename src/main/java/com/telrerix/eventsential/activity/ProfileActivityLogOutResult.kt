package com.telrerix.eventsential.activity

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.util.Extensions.toast
import timber.log.Timber

/**
 *  ***Log Out result handler***
 *
 *  Dismisses the loading dialog and finishes the log out. When the user
 *  data was cleared, the selected org and event are reset and the app is
 *  restarted at the loader. Otherwise the application user data is cleared
 *  through the ActivityManager.
 */
internal fun ProfileActivity.handleLogOutResult(success: Boolean) {
    // Allowing state loss keeps this from throwing when the result arrives after the state was
    // saved.
    supportFragmentManager
        .findFragmentByTag("LoadingDialogFragment")
        ?.let { (it as LoadingDialogFragment).dismissAllowingStateLoss() }

    // On success restart at the loader in a fresh task; otherwise fall
    // back to letting Android clear the application user data.
    if(success) {
        ESApp.instance.selectedOrg = null
        ESApp.instance.selectedEvent = null
        // CLEAR_TASK only takes effect together with NEW_TASK; together they drop every activity
        // in the current task before the loader starts.
        startActivity(Intent(this, AppLoaderActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        toast(R.string.ToastLoggedOut)
        finishAffinity()
    } else {
        Timber.e("Failed to clear user data.")
        // If the service cast yields null, nothing is cleared and no error toast appears.
        try {
            (getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.clearApplicationUserData()
        } catch (e : Exception) {
            Timber.e(e, "Failed to clear user data using ActivityManager")
            toast(R.string.ErrorFailedToLogOut)
        }
    }
}
