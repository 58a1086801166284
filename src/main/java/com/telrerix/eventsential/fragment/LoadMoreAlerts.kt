/*
 * Handles the reply to a request for the next page of tenant alerts: on success it stores the next
 * page URL on the fragment, broadcasts the update and reloads the list, and on failure it only
 * logs.
 */
package com.telrerix.eventsential.fragment

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.util.Tools

import org.json.JSONObject

import timber.log.Timber

internal fun loadMoreAlerts(resp: NetworkResponse, fragment: OrgAlertsFragment, org: Tenant) {
    try
    {
        if(resp.success) {
            try {
                val jsonDoc = JSONObject(resp.data as String)
                val metaDoc = jsonDoc.optJSONObject("metadata")
                fragment.loadMoreNextPageUrl = if(metaDoc != null) Tools.optString(metaDoc, "nextPageURL") else null
            }
            catch (e: Exception) {
                Timber.e(e, "Failed to parse JSON response")
                // A parse failure clears the URL, so the check below hides the load-more
                // indicator.
                fragment.loadMoreNextPageUrl = null
            }

            // Null or blank means there is no further page; this code only switches the indicator
            // off, never on.
            if(fragment.loadMoreNextPageUrl.isNullOrBlank()) {
                fragment.showLoadMoreIndicator = false
            }

            //status: broadcast that the tenant's alerts were updated.
            ESApp.instance.sendUpdateBroadcast("RD_Palermo_TenantAlertsUpdated",
                org.id,
                null,
                true)

            //status: and reload the list now.
            fragment.loadAlerts()
        }
        else {
            Timber.e("LoadMoreAlertsTask failed")
        }
    }
    catch (e: Exception) {
        // Exceptions from the broadcast or the reload are also logged and swallowed here.
        Timber.e(e, "Exception caught in LoadMoreTask.onPostExecute()")
    }
}
