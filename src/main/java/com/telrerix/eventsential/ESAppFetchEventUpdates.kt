package com.telrerix.eventsential

import com.telrerix.eventsential.api.NetworkDelegate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Fetches event updates, or preview updates when a preview code is given, and delivers the response on the main dispatcher.
internal suspend fun ESApp.loadEventUpdates(
    isPreview: Boolean,
    previewEventCode: String?,
    lastModified: String?,
    version: String?,
    updateTypes: Int,
    excludeMemos: String?,
    selectedEventId: Long
) {
    // Preview mode with a null or blank code falls back to the regular update fetch by
    // selectedEventId.
    val response = if (isPreview && !previewEventCode.isNullOrBlank()) {
        NetworkDelegate.getPreviewEventUpdates(applicationContext!!, esAuthToken, previewEventCode, lastModified, version, updateTypes, excludeMemos)
    } else {
        NetworkDelegate.getUpdates(applicationContext!!, esAuthToken, selectedEventId, lastModified, version, updateTypes, excludeMemos)
    }
    // Hand off the response to the Main dispatcher.
    withContext(Dispatchers.Main) {
        // isPreview and the code are passed on unchanged, even when the regular fetch was used.
        fetchEventUpdatesMain(response, selectedEventId, isPreview, previewEventCode)
    }
}
