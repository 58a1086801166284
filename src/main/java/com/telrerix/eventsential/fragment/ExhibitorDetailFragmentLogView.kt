/*
 * Sends an exhibitor view event to the API when a non-blank auth token exists. Otherwise it builds
 * a not-logged-in response without a network call.
 */
package com.telrerix.eventsential.fragment

import androidx.fragment.app.FragmentActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.model.Constants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Logs exhibitor view to API
 */
internal suspend fun logView(ctx: FragmentActivity, exhibitorId: Long) {
    val token = ESAccountManager.getToken(ctx, false)?.authToken
    val response = if (token.isNullOrBlank()) {
        // No auth token available
        NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
    } else {
        NetworkDelegate.sendExhibitorViewEvent(ctx, token, exhibitorId)
    }

    // Only the log call moves to the main dispatcher, and the network call runs on the caller's
    // dispatcher.
    withContext(Dispatchers.Main) {
        Timber.v("Exhibitor view event response: $response")
    }
}
