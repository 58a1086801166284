/*
 * Sends a timeline comment and then, back on the main thread, does one of two things. It either
 * announces the change and closes the compose activity, or reports the failure with a message
 * chosen by status code.
 */
package com.telrerix.eventsential.fragment

import androidx.fragment.app.FragmentActivity

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Extensions.toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Posts the comment (ESAccountManager stores it locally on success), then on the main thread
 * announces the timeline change and closes the compose screen. A failure keeps the screen open
 * so the comment can be sent again.
 */
internal suspend fun postCommentBlock(ctx: FragmentActivity, postId: String, comment: String,
                                      fragment: TimelineCommentComposeFragment) {
    // Runs on the caller's dispatcher; only the result handling below moves to the main thread.
    val resp = ESAccountManager.postTimelineComment(ctx, postId, comment)

    withContext(Dispatchers.Main) {
        // Cleared before either branch, so a failure allows another send and success does not
        // leave the flag set.
        fragment.isSendingComment = false

        if (resp.success) {
            // The post detail screen reloads its comments on this broadcast.
            ESApp.instance.sendUpdateBroadcast("RD_Palermo_Timeline", null,
                    ESApp.instance.selectedEvent?.id, true)
            // Finishes the host activity, not just the fragment.
            ctx.finish()
        } else {
            Timber.e("PostCommentTask failed: ${resp.statusCode}")
            // Codes other than these three show the generic service-unavailable message.
            val message = when (resp.statusCode) {
                Constants.SC_OFFLINE -> ctx.getString(R.string.ErrorNoConnection)
                Constants.SC_NOT_LOGGED_IN -> ctx.getString(R.string.ErrorInvalidSession)
                Constants.SC_OS_PERMISSION_BLOCKED -> ctx.getString(R.string.ErrorPermissionDeniedInternet)
                else -> ctx.getString(R.string.ErrorServiceUnavailable)
            }
            ctx.toast(message)
        }
    }
}
