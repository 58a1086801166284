/*
 * Handles the result of a preview-code lookup for EventsActivity by closing the loading dialog,
 * then either showing an error or logging and opening the event.
 */
package com.telrerix.eventsential.activity

import android.widget.Toast

import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.dismissLoadingDialog
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.toast

/**
 * Finishes a preview-code lookup on the main thread: the event is already stored by
 * ESApp.parseAbbreviatedEvent, so the loading dialog closes and the event opens, as
 * EventsFragment does for the same lookup.
 */
internal fun Event?.applyPreviewEvent(activity: EventsActivity) {
    // The dialog is dismissed before the null check, so it closes on both the error path and the
    // success path.
    dismissLoadingDialog(activity.supportFragmentManager)
    // A missing event and an event without an id both count as a failed lookup, and the user gets
    // a long toast.
    if (this == null || id == null) {
        activity.toast(R.string.ErrorUnableToLoadPreviewEvent, Toast.LENGTH_LONG)
        return
    }
    Analytics.logEvent_activity_event_added_preview_code(this)
    activity.openEvent(id, isSelected, isSelectedInApi, null)
}
