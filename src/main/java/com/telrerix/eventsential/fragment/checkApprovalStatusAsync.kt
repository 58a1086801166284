/*
 * Runs the social profile screen's approval check: one blocking API call, then
 * ApprovalStatusUpdate applies the response on the main thread.
 */
package com.telrerix.eventsential.fragment

import androidx.fragment.app.FragmentActivity

import com.telrerix.eventsential.api.ESAccountManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the user's participation for the profile's event and applies it on the main thread.
 * Nothing is fetched once the fragment has lost its activity.
 */
internal suspend fun checkApprovalStatusAsync(activity: FragmentActivity?, fragment: SocialProfileFragment, asModal: Boolean) {
    // A null activity returns at once, so no request is made and nothing is updated.
    val ctx = activity ?: return
    val resp = ESAccountManager.pullSocialParticipationFromAPI(ctx, fragment.eventId)

    withContext(Dispatchers.Main) {
        ApprovalStatusUpdate(asModal, fragment, resp, ctx).update()
    }
}
