/*
 * Loads help articles off the main thread and passes the response to AppTipsLoadResult on the main
 * thread.
 */
package com.telrerix.eventsential.fragment

import androidx.fragment.app.FragmentActivity
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.api.NetworkDelegate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the help articles for the selected event, or the selected organization when no event is
 * open, and applies them to the fragment on the main thread.
 */
internal suspend fun loadAppTips(activity: FragmentActivity, fragment: HelpFragment) {
    val eventId = ESApp.instance.selectedEvent?.id
    // Only one id is sent. With an event selected, orgId stays null; with none, the selected
    // organization's id is used, and with neither both ids are null.
    val orgId = if (eventId == null) ESApp.instance.selectedOrg?.id else null
    val response = NetworkDelegate.getAppTips(activity, orgId, eventId)
    withContext(Dispatchers.Main) {
        AppTipsLoadResult(response, fragment, activity).run()
    }
}
