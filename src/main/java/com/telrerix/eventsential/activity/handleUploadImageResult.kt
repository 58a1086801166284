/*
 * Handles the outcome of the image upload. It first swaps the progress spinner back to the text
 * area. On success it records the stored picture URL, clears the pending-image fields and calls
 * saveProfileChanges(). On failure it shows the picker buttons again and shows a toast for the
 * status code.
 */
package com.telrerix.eventsential.activity

import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.toast
import timber.log.Timber

/**
 * Processes the result of uploading an image to S3
 */
internal fun ProfileEditActivity.handleUploadImageResult(resp: NetworkResponse?, uploadUrl: String) {
    // Stop the progress spinners
    binding.avatarUploadProgressContainer.hide()
    binding.avatarTextContainer.show()

    // A null response counts as a failure, and its null status code falls to the else branch
    // below.
    val success = resp?.success == true
    if (success) {
        // The image URL is the upload URL with everything from the question mark on stripped off
        val imageURL = uploadUrl.split("\\?".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
        profile.pictureUrl = imageURL
        // The pending-image fields are cleared only after pictureUrl is set, and then the profile
        // save runs.
        imageUploadUrl = null
        imageFilePath = null
        imageMimeType = null

        binding.avatarTextValue.setText(R.string.PhotoUploadSuccessful)
        binding.camera.hide()
        binding.gallery.hide()

        saveProfileChanges()
    } else { // failure
        // The picker buttons reappear so the user can choose again, with the camera button shown
        // only when hasCamera is true.
        if (hasCamera) {
            binding.camera.show()
        }
        binding.gallery.show()
        Timber.e("UploadImageTask failed: ${resp?.statusCode}")
        binding.avatarTextValue.setText(R.string.PhotoUploadFailed)
        val errorMessage: String = when (resp?.statusCode) {
            Constants.SC_OFFLINE -> getString(R.string.ErrorNoConnection)
            Constants.SC_NOT_LOGGED_IN -> getString(R.string.ErrorInvalidSession)
            Constants.SC_OS_PERMISSION_BLOCKED -> getString(R.string.ErrorPermissionDeniedInternet)
            else -> getString(R.string.ErrorProfileFailedToUpdate)
        }
        toast(errorMessage)
    }

}
