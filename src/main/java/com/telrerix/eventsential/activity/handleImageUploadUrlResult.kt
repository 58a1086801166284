/*
 * Handles the reply to a request for a profile-image upload URL. It always clears the in-flight
 * flag first. On success it stores the returned "imageURL", and on failure it sets the URL to
 * null. If the user already asked to save while the request was pending, it then dismisses the
 * loading dialog and calls uploadImage(), so the save carries on from here.
 */
package com.telrerix.eventsential.activity

import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.util.Tools
import org.json.JSONObject
import timber.log.Timber

/**
 * Processes the result of requesting an upload URL for the profile image.
 */
internal fun ProfileEditActivity.handleImageUploadUrlResult(resp: NetworkResponse) {
    isRequestingImageUploadUrl = false

    if (resp.success) {
        try {
            val json = resp.data as? String
            // A blank or unparseable success body leaves imageUploadUrl at its previous value,
            // whereas the failure branch sets it to null.
            if (!json.isNullOrBlank()) {
                val jsonObject = JSONObject(json)
                imageUploadUrl = Tools.optString(jsonObject, "imageURL")
            } else {
                Timber.e("GetImageUploadURLTask succeeded, but couldn't parse the response")
            }
        } catch (e: Exception) {
            Timber.e(e, "GetImageUploadURLTask succeeded, but couldn't parse the response")
        }
    } else {
        Timber.e("GetImageUploadURLTask failed: ${resp.statusCode}")
        imageUploadUrl = null
    }

    if (userHasRequestedSave) {
        val dialogFragment =
            supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss()
        }
        uploadImage()
    }
}
