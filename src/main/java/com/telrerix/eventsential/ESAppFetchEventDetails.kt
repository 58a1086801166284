package com.telrerix.eventsential

import com.telrerix.eventsential.api.NetworkDelegate
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Fetches the event, or its preview when a preview code is given, and delivers the response on the main dispatcher.
internal suspend fun ESApp.loadEventDetails(
    isPreview: Ref.ObjectRef<Boolean>,
    previewEventCode: String?,
    lastModified: String?,
    updateTypes: Int?,
    excludeMemos: String?,
    eventID: Long,
    prepareCodes: Boolean,
    operationId: UUID
) {
    // Preview fetch needs both the flag and a non-blank code. With the flag set but no usable
    // code, this falls back to the regular event fetch by eventID.
    val response = if (isPreview.element && !previewEventCode.isNullOrBlank()) {
        NetworkDelegate.getPreviewEvent(applicationContext!!, esAuthToken, previewEventCode, lastModified, updateTypes, excludeMemos)
    } else {
        NetworkDelegate.getEvent(applicationContext!!, esAuthToken, eventID, lastModified, updateTypes, excludeMemos)
    }
    // Hand off the response to the Main dispatcher.
    withContext(Dispatchers.Main) {
        // The handler runs on the main dispatcher, and this function suspends until the handler
        // returns.
        fetchEventDetailsMain(response, eventID, prepareCodes, operationId)
    }
}
