/*
 * Provides shared login-screen behaviour for a relogin flow: asking the user to confirm logging
 * out, then ending the session. displayLogoutPrompt builds a two-button dialog whose positive
 * choice dismisses the dialog and calls logOut. logOut shows a loading dialog and ends the user
 * session on an IO-dispatched coroutine. It then hands the server response to logOutOnMain on the
 * main thread.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle

import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

open class AccountLoginBaseActivity : BaseActivity() {
    /**
     * Defaults to false; subclasses such as the login chooser set it from the launch intent, and
     * it decides whether closing the screen leads to a logout confirmation.
     */
    protected var isReloginPrompt = false
    protected var reloginUserId: String? = null
    protected var reloginDisplayName: String? = null

    protected fun displayLogoutPrompt() {
        val yesNoDialog = MultiButtonDialogFragment.newInstance()
        val params = Bundle()

        params.putInt("iconId", 0)
        params.putString(
            "title", getString(R.string.DialogReloginCancelTitle)
        )
        params.putString(
            "message",
            getString(R.string.DialogReloginCancelMessage)
        )
        params.putString(
            "yesButtonText", getString(R.string.LogOut)
        )
        params.putString(
            "noButtonText", getString(R.string.Cancel)
        )

        yesNoDialog.arguments = params
        // Each button handler looks the dialog up again by its tag instead of capturing it, so the
        // tag used here must match the one passed to show below.
        yesNoDialog.listener = object : MultiButtonDialogFragmentListener {
            override fun onPositiveActionSelected() {
                try {
                    val dialogFragment = supportFragmentManager.findFragmentByTag(
                        "YesNoDialogFragment"
                    ) as MultiButtonDialogFragment?
                    if (dialogFragment != null) {
                        dialogFragment.dismiss()
                    }
                } catch (e: Exception) {
                    Timber.w("Could not close dialog fragment")
                }
                // Logging out goes ahead even when closing the dialog failed, because that failure
                // is only logged.
                logOut()
            }

            override fun onNegativeActionSelected() {
                try {
                    val dialogFragment = supportFragmentManager.findFragmentByTag(
                        "YesNoDialogFragment"
                    ) as MultiButtonDialogFragment?
                    if (dialogFragment != null) {
                        dialogFragment.dismiss()
                    }
                } catch (e: Exception) {
                    Timber.w("Could not close dialog fragment")
                }
            }

            override fun onNeutralActionSelected() {
            }
        }

        yesNoDialog.show(supportFragmentManager, "YesNoDialogFragment")
    }

    protected fun logOut() {
        LoadingDialogFragment.newInstance(getString(R.string.DialogMessageLoggingOut)).show(
            supportFragmentManager,
            "LoadingDialogFragment"
        )

        val activity = this

        // The session is terminated off the main thread, and withContext(Dispatchers.Main) moves
        // the follow-up step back onto the main thread with both the activity and the response.
        CoroutineScope(Dispatchers.IO).launch {
            val response = ESAccountManager.terminateUserSession(
                activity,
                "User explicitly logged out from login screen via a prompt"
            )
            withContext(Dispatchers.Main) { logOutOnMain(activity, response) }
        }
    }
}
