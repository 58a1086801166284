/*
 * Handles the reply to the profile update call. It closes the loading dialog in every case. On
 * success it finishes the activity. On failure it maps the status code to a user-facing message
 * and shows it as a toast. For a 400 response it tries to use the server's own "message" text.
 */
package com.telrerix.eventsential.activity

import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools
import org.json.JSONObject
import timber.log.Timber

/**
 * Processes the result of API call to update Profile
 */
internal fun ProfileEditActivity.handleUpdateProfileResult(resp: NetworkResponse) {
    // The dialog is dismissed before the result is checked, so it closes on both success and
    // failure.
    val dialogFragment =
        supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
    if (dialogFragment != null) {
        dialogFragment.dismissAllowingStateLoss()
    }

    if (resp.success) {
        Timber.v("Saved profile successfully")
        // Finishing the activity is the only success action, and no message is shown.
        finish()
    } else {
        Timber.e("UpdateProfileTask failed: ${resp.statusCode}")
        val errorMessage: String = when (resp.statusCode) {
            Constants.SC_OFFLINE -> getString(R.string.ErrorUnableToConnectFatal)
            Constants.SC_OS_PERMISSION_BLOCKED -> getString(R.string.ErrorPermissionDeniedInternet)
            // A 400 starts with the generic message and replaces it only when the body is a
            // non-blank JSON string with a non-null "message" field. For example, {"message":"Name
            // too long"} shows that text, while {"message":null}, a non-string body or malformed
            // JSON keeps the generic one.
            400 -> {
                var tempMessage: String = getString(R.string.ErrorProfileFailedToUpdate)
                // Try to parse a more specific error message, if one exists
                try {
                    val tempBody = resp.data
                    if (tempBody is String) {
                        if (tempBody.isBlank()) {
                            Timber.e("Failed to parse error information from API, if any exists")
                        } else {
                            val result = JSONObject(tempBody)
                            if (result.has("message") && !result.isNull("message")) {
                                // Falls back to the generic string if optString yields null.
                                tempMessage = Tools.optString(result, "message")
                                    ?: getString(R.string.ErrorProfileFailedToUpdate)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Timber.w(e, "Failed to parse error information from API, if any exists")
                }
                tempMessage
            }
            else -> getString(R.string.ErrorProfileFailedToUpdate)
        }
        toast(errorMessage)
    }
}
