/*
 * Loads the next, older page of an organization's announcements and hands the response to
 * loadMoreAlerts on the main thread. The oldest shown alert's timestamp anchors the request, and
 * the fragment's loadMoreNextPageUrl is passed alongside it.
 */
package com.telrerix.eventsential.fragment

import android.content.Context

import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.TenantAlert
import com.telrerix.eventsential.model.GroupedListItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the page of announcements older than oldestAlert (or the server's next-page URL, when a
 * previous page gave one), then hands the result to loadMoreAlerts on the main thread.
 */
internal suspend fun loadMoreAlertsRequest(ctx: Context, org: Tenant, oldestAlert: GroupedListItem<TenantAlert>,
                                           fragment: OrgAlertsFragment) {
    // Nothing switches dispatcher before this call, so it runs on the thread of the caller's
    // coroutine.
    val resp = ESAccountManager.pullOrganizationAnnouncementsFromAPI(ctx, org.id, oldestAlert.item.timestamp,
        fragment.loadMoreNextPageUrl)
    // loadMoreAlerts reloads the list views, so it runs on the main thread.
    withContext(Dispatchers.Main) {
        loadMoreAlerts(resp, fragment, org)
    }
}
