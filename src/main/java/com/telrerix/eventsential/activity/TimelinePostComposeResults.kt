/*
 * Applies TimelinePostComposeActivity's two network results. The photo upload chains into
 * postToTimeline, and the post request ends the screen with the new post's id. On failure, each
 * handler re-enables the photo delete and publish controls, so the composer stays usable for
 * another try.
 */
package com.telrerix.eventsential.activity

import android.app.Activity
import android.content.Intent

import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.SettingsManager

import timber.log.Timber

/**
 * Handles the photo's upload to S3. The upload only runs once the user has asked to post, so a
 * success goes straight on to posting, with the uploaded asset and no local photo left to send.
 */
internal fun onUploadResponse(activity: TimelinePostComposeActivity, response: NetworkResponse?) {
    // Hidden on both outcomes, before the branch.
    Extensions.hide(activity.binding.photoUploadProgressContainer)

    // A null response counts as failure and shows in the log with a null status code.
    if (response?.success == true) {
        // Clearing the photo fields before posting means postToTimeline sends no local photo and
        // the upload is not repeated.
        activity.imageFilePath = null
        activity.imageUri = null
        activity.imageUploadUrl = null
        // Reset before posting, so the flag no longer reads as an outstanding request once
        // postToTimeline takes over.
        activity.userHasRequestedSave = false
        activity.postToTimeline()
    } else {
        Timber.e("UploadImageTask failed: ${response?.statusCode}")
        // The controls postToTimeline disabled come back so the user can retry or drop the photo.
        activity.userHasRequestedSave = false
        activity.binding.photoDelete.isEnabled = true
        activity.publish?.isEnabled = true
        Extensions.toast(activity, R.string.PhotoUploadFailed)
    }
}

/**
 * Handles the post request. On success the post id is kept as pending until a timeline fetch
 * returns it, and it goes back to the timeline, which inserts the post at the top.
 */
internal fun onPostToTimelineResult(activity: TimelinePostComposeActivity, response: NetworkResponse,
                                    eventId: Long, newTimelinePostID: String) {
    // The nullable cast gives null when no dialog is showing, and the dismissal is then skipped.
    val loadingDialog = activity.supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
    loadingDialog?.dismissAllowingStateLoss()

    if (response.success) {
        // The stored set is copied into a mutable set before the new id is added. A duplicate id
        // leaves the set as it was.
        val pendingIds = SettingsManager.getPendingTimelinePostIds(activity, eventId).toMutableSet()
        pendingIds.add(newTimelinePostID)
        SettingsManager.setPendingTimelinePostIds(activity, eventId, pendingIds)

        val resultIntent = Intent()
        resultIntent.putExtra("PostID", newTimelinePostID)
        // The caller reads the PostID extra from this result.
        activity.setResult(Activity.RESULT_OK, resultIntent)
        activity.finish()
    } else {
        Timber.e("PostToTimelineTask failed: ${response.statusCode}")
        activity.binding.photoDelete.isEnabled = true
        activity.publish?.isEnabled = true
        // Known codes map to specific messages. For example, SC_OFFLINE shows the no-connection
        // text, and any other code shows the service-unavailable message.
        val message = when (response.statusCode) {
            Constants.SC_OFFLINE -> activity.getString(R.string.ErrorNoConnection)
            Constants.SC_NOT_LOGGED_IN -> activity.getString(R.string.ErrorInvalidSession)
            Constants.SC_OS_PERMISSION_BLOCKED -> activity.getString(R.string.ErrorPermissionDeniedInternet)
            else -> activity.getString(R.string.ErrorServiceUnavailable)
        }
        Extensions.toast(activity, message)
    }
}
