/*
 * Reacts to an identity-fetch network response: on success it reads the organization's locally
 * stored identity source and passes it to the activity's link prompt. On failure it only logs the
 * status code.
 */
package com.telrerix.eventsential.activity

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.greendao.IdentitySource
import com.telrerix.eventsential.greendao.dao.IdentitySourceDao
import timber.log.Timber

/** Handles identity fetch responses. */
internal class IdentityFetchHandler(
    private val resp: NetworkResponse,
    private val orgId: Long,
    private val activity: OrgMainActivity,
) {
    fun handle() {
        if (resp.success) {
            Timber.v("Fetched user identities successfully")
            // Because of limit(1), at most one matching row is read, and when none match no prompt
            // is shown.
            val list: List<IdentitySource?> =
                ESApp.instance.daoSession.identitySourceDao.queryBuilder()
                    .where(IdentitySourceDao.Properties.TenantId.eq(orgId))
                    .limit(1)
                    .list()
            val source: IdentitySource? = list.firstOrNull()
            source?.let { activity.showIdentityLinkPrompt(it) }
        } else {
            Timber.e("Failed to fetch user identities: ${resp.statusCode}")
        }
    }
}
