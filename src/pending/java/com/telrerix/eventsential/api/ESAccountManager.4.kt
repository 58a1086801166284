package com.telrerix.eventsential.api

import android.content.Context
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.greendao.EventBagItem
import com.telrerix.eventsential.greendao.EventDirectoryEntry
import com.telrerix.eventsential.greendao.FavoritePerson
import com.telrerix.eventsential.greendao.SelectedTenant
import com.telrerix.eventsential.greendao.SocialExternalIdentity
import com.telrerix.eventsential.greendao.TenantAlert
import com.telrerix.eventsential.greendao.UserExternalIdentity
import com.telrerix.eventsential.greendao.dao.EventBagItemDao
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao
import com.telrerix.eventsential.greendao.dao.SocialExternalIdentityDao
import com.telrerix.eventsential.greendao.dao.TenantAlertDao
import com.telrerix.eventsential.greendao.dao.UserExternalIdentityDao
import com.telrerix.eventsential.model.ESEmailAddress
import com.telrerix.eventsential.model.PackedDirectoryEntrySet
import com.telrerix.eventsential.model.PaginatedResponse
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Syncs account-related data between the server API and the local greenDAO database. Each parse
 * method returns false, or a failed response, instead of throwing.
 */
class ESAccountManager {

    /**
     * Shared by every ESAccountManager instance. The ConcurrentHashMap lets threads read and write
     * it without extra locking.
     */
    companion object {
        //lookup table of all email addresses, keyed by email address
        private val emailAddresses: ConcurrentHashMap<String, ESEmailAddress> =
            ConcurrentHashMap<String, ESEmailAddress>()
    }

    /*** PRIVATE ***/

    /**
     * Parses the external identities list provided by the server, updating the local database.
     */
    private fun parseExternalIdentities(json: JSONArray): Boolean {
        try {
            val app = ESApp.instance
            val dao = app.daoSession
            val table = dao.getUserExternalIdentityDao()
            // Collects the ids kept in this sync. Every stored identity whose id is not in this
            // set is deleted below, so the server list is treated as the complete set.
            val ids = HashSet<String?>()

            //Parse the external identities list provided by the server
            val records = ArrayList<UserExternalIdentity>()
            val count = json.length()
            for (x in 0..<count) {
                val rawItem = json.optJSONObject(x) ?: continue

                //create the external identity instance
                val record: UserExternalIdentity? = parseExternalIdentity(rawItem)
                // An item that fails to parse is neither saved nor added to ids, so any local copy
                // with that id is deleted by the cleanup below.
                if (record != null) {
                    //add it to the list of records
                    records.add(record)
                    ids.add(record.getId())
                }
            }

            //save the external identity list to the local database
            if (!records.isEmpty()) {
                table.insertOrReplaceInTx(records)
            }

            //delete locally saved external identities that the server no longer lists
            table
                .queryBuilder()
                .where(UserExternalIdentityDao.Properties.Id.notIn(ids))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities()

            return true
        } catch (e: Exception) {
            Timber.e(
                e,
                "Exception caught while attempting to parse external identities list from server"
            )
            return false
        }
    }

    /**
     * Parses the favorite people list provided by the server, updating the local database.
     */
    private fun parseFavoritePeople(json: JSONArray): Boolean {
        try {
            //Parse the people list provided by the server
            val records = ArrayList<FavoritePerson>()
            val count = json.length()
            for (x in 0..<count) {
                val rawItem = json.optJSONObject(x) ?: continue

                //parse fields
                val emailHash = Tools.optString(rawItem, "emailHash")
                // The server's isActive flag becomes the favorite flag.
                val isFavorite = rawItem.optBoolean("isActive")
                val updatedOn = Tools.parseDateString(
                    Tools.optString(rawItem, "updatedOn"), null, Date()
                )

                //create the favorite person instance
                val record = FavoritePerson(
                    emailHash,
                    isFavorite,
                    updatedOn,
                    false
                )

                //add it to the list of records
                records.add(record)
            }

            //save the favorites list to the local database
            if (records.size > 0) {
                // Insert-or-replace only. Favorites missing from the server list stay in the
                // database, unlike external identities.
                ESApp.instance.daoSession.favoritePersonDao.insertOrReplaceInTx(records)
            }

            //refresh the in-memory favorites lookup table
            populateFavoritesLookupTable(getFavoriteEmailHashes())

            return true
        } catch (e: Exception) {
            Timber.e(
                e,
                "Exception caught while attempting to parse favorite people list from server"
            )
            return false
        }
    }

    /**
     * Parses the selected tenants list provided by the server, updating the local database.
     */
    private fun parseSelectedTenants(json: JSONArray): Boolean {
        try {
            val table = ESApp.instance.daoSession.selectedTenantDao

            //Parse the tenants list provided by the server
            val tenants = ArrayList<SelectedTenant>()

            //create list of id's that the user has seen widget onboarding for, we don't want to reset the flag
            //to false for those id's
            val hasShownWidgetOnboarding = table
                .queryBuilder()
                .where(SelectedTenantDao.Properties.HasShownWidgetOnboarding.eq(true))
                .list()

            // Ids of tenants whose widget onboarding was already shown. insertOrReplaceInTx
            // rewrites whole rows, so without this the flag would be lost on every sync.
            val idList = HashSet<Long?>()
            for (onboarding in hasShownWidgetOnboarding) {
                idList.add(onboarding.tenantId)
            }

            val count = json.length()
            for (x in 0..<count) {
                val rawTenant = json.optJSONObject(x) ?: continue

                //parse fields
                val tenantID = rawTenant.optLong("organizationID")
                val isActive = rawTenant.optBoolean("isActive")
                val updatedOn = Tools.parseDateString(
                    Tools.optString(rawTenant, "updatedOn"), null, Date()
                )

                val shownOnboarding = idList.contains(tenantID)

                //create the tenant instance
                val tenant = SelectedTenant(
                    tenantID,
                    isActive,
                    updatedOn,
                    false,
                    shownOnboarding
                )

                //add it to the master list
                tenants.add(tenant)
            }

            //save the tenant list to the local database
            if (tenants.size > 0) {
                // Tenants absent from the server list are left untouched.
                table.insertOrReplaceInTx(tenants)
            }

            return true
        } catch (e: Exception) {
            Timber.e(
                e,
                "Exception caught while attempting to parse selected organizations list from server"
            )
            return false
        }
    }

    /**
     * Applies an incremental alert update: first deactivate listed IDs, then write the active
     * list, then store lastVersion as the starting point for the next request.
     */
    private fun parseOrganizationAnnouncements(json: JSONObject, organizationID: Long): Boolean {
        try {
            val jsonActive = json.optJSONArray("announcements")
            val jsonInactive = json.optJSONArray("inactiveAnnouncementIDs")
            val lastVersion = json.optString("lastVersion")

            val app = ESApp.instance
            val dao = app.daoSession
            val tenantAlertDao = dao.getTenantAlertDao()

            //Set inactive alerts to isActive = false
            if (jsonInactive != null) {
                val items = HashSet<Long>()
                val count = jsonInactive.length()
                for (x in 0..<count) {
                    // optLong returns 0 for non-numeric values, and ids of 0 or less are dropped.
                    val id = jsonInactive.optLong(x)
                    if (id > 0) {
                        items.add(id)
                    }
                }

                if (!items.isEmpty()) {
                    val inactiveAlerts = tenantAlertDao
                        .queryBuilder()
                        .where(TenantAlertDao.Properties.Id.`in`(items))
                        .list()
                    // Only alerts already stored can be deactivated; unknown IDs in the inactive
                    // list are ignored.
                    for (alert in inactiveAlerts) {
                        alert?.isActive = false
                    }
                    tenantAlertDao.insertOrReplaceInTx(inactiveAlerts)
                }
            }

            if (jsonActive != null) {
                val alerts = ArrayList<TenantAlert>()
                val count = jsonActive.length()
                for (x in 0..<count) {
                    val rawAlert = jsonActive.optJSONObject(x) ?: continue

                    //Look up the alert by ID to see if we've seen it yet (if this isn't the first load)
                    val existingAlert = tenantAlertDao.load(rawAlert.optLong("id"))

                    //Access requirements are stored as raw JSON text
                    val accessRequirements = rawAlert.optJSONArray("accessRequirements")

                    // The row is replaced as a whole, so the locally kept seen flag is copied from
                    // the stored alert. A new alert starts unseen.
                    val alert = TenantAlert(
                        rawAlert.optLong("id"),
                        organizationID,
                        Tools.optString(rawAlert, "title"),
                        Tools.parseDateString(Tools.optString(rawAlert, "postedOn")),
                        Tools.optString(rawAlert, "content"),
                        rawAlert.optBoolean("isUrgent"),
                        (existingAlert != null && existingAlert.seen == true),
                        rawAlert.optBoolean("isActive"),
                        rawAlert.optLong("timestamp"),
                        Tools.optString(rawAlert, "version"),
                        accessRequirements?.toString()
                    )

                    alerts.add(alert)
                }

                // Written after the inactive pass, so an ID listed in both places ends up with the
                // isActive value from this list.
                tenantAlertDao.insertOrReplaceInTx(alerts)
            }

            //Update lastVersion so we know where to start next time
            if (!lastVersion.isNullOrBlank()) {
                val tenantDao = dao.getTenantDao()
                val tenant = tenantDao.load(organizationID)
                // If the tenant row does not exist, the version is not kept.
                if (tenant != null) {
                    tenant.setAlertsLatestVersion(lastVersion)
                    tenantDao.update(tenant)
                }
            }

            return true
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to parse organization alerts")
            return false
        }
    }

    private fun parseEventBagItems(json: JSONObject, eventId: Long): PaginatedResponse {
        try {
            val jsonActive = json.optJSONArray("items")
            val jsonInactive = json.optJSONArray("deletedIDs")

            // optString yields "" rather than null when the key is missing. On the last page
            // nextPageUrl is therefore "", and callers must check for blank, not only null.
            val lastVersion = json.optString("lastVersion")
            val nextPageUrl = json.optString("nextPageURL")

            val dao = ESApp.instance.daoSession
            val bagItemDao = dao.getEventBagItemDao()

            //Set inactive items to isActive = false
            if (jsonInactive != null && jsonInactive.length() > 0) {
                // Same rule as alerts: non-numeric or non-positive ids are skipped, and only
                // stored items are deactivated.
                val items = HashSet<Long>()
                val count = jsonInactive.length()
                for (x in 0..<count) {
                    val id = jsonInactive.optLong(x)
                    if (id > 0) {
                        items.add(id)
                    }
                }

                if (!items.isEmpty()) {
                    val inactiveDirectoryEntries = bagItemDao
                        .queryBuilder()
                        .where(EventBagItemDao.Properties.Id.`in`(items))
                        .list()
                    for (entry in inactiveDirectoryEntries) {
                        entry?.isActive = false
                    }
                    bagItemDao.insertOrReplaceInTx(inactiveDirectoryEntries)
                }
            }

            if (jsonActive != null) {
                val bagItems = ArrayList<EventBagItem>()
                val count = jsonActive.length()
                for (x in 0..<count) {
                    val rawItem = jsonActive.optJSONObject(x) ?: continue

                    val bagItem = EventBagItem(
                        rawItem.optLong("id"),
                        rawItem.optLong("eventID"),
                        Tools.optString(rawItem, "type"),
                        Tools.optString(rawItem, "otherUserID"),
                        rawItem.optString("otherEmailHash"),
                        rawItem.optLong("otherItemID"),
                        Tools.optString(rawItem, "name"),
                        Tools.optString(rawItem, "content"),
                        Tools.optString(rawItem, "notes"),
                        Tools.parseDateString(Tools.optString(rawItem, "addedOn"), null, Date()),
                        Tools.optString(rawItem, "version"),
                        true,
                        false
                    )

                    bagItems.add(bagItem)
                }

                // Written after the deleted-ID pass, so an ID present in both lists ends up as the
                // row built here.
                bagItemDao.insertOrReplaceInTx(bagItems)
            }

            //Update lastVersion so we know where to start next time
            if (!lastVersion.isNullOrBlank()) {
                val eventDao = dao.getEventDao()
                val event = eventDao.load(eventId)
                if (event != null) {
                    event.setLastEventBagVersion(lastVersion)
                    eventDao.update(event)
                }
            }

            return PaginatedResponse(true, nextPageUrl)
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to parse event bag items")
            // A null next page tells the caller to stop paging after a failure.
            return PaginatedResponse(false, null)
        }
    }

    /**
     * Exact, case-sensitive key match against the shared table.
     */
    fun hasEmailAddress(emailAddress: String): Boolean {
        return emailAddresses.containsKey(emailAddress)
    }


    /**
     * Returns null instead of throwing, so callers can skip a bad item.
     */
    private fun parseExternalIdentity(json: JSONObject): UserExternalIdentity? {
        try {
            //Parse fields off the JSON object
            val id = Tools.optString(json, "id")
            val name = Tools.optString(json, "name")

            val auth = Tools.optString(json, "auth")
            val provider = Tools.optString(json, "provider")
            val externalName = Tools.optString(json, "externalName")
            val externalKey = Tools.optString(json, "externalKey")
            val profileUrl = Tools.optString(json, "profileURL")

            //Create and return the object
            return UserExternalIdentity(
                id,
                name,
                auth,
                provider,
                externalName,
                externalKey,
                profileUrl
            )
        } catch (e: Exception) {
            Timber.e(e, "Failed to parse external identity")
            return null
        }
    }


    fun pullExternalIdentityProvidersFromAPI(ctx: Context): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            // -998 marks an authorization failure detected before any request is sent.
            if ((!validateSession(ctx) || authToken.isNullOrBlank())) {
                //authorization failed
                return NetworkResponse(false, -998)
            }

            //make API call
            var resp = NetworkDelegate.getExternalIdentityProviders(ctx, authToken!!)

            //check for network communication error
            if (resp.success) {
                //parse provider data
                if (!parseExternalIdentityProviders(JSONArray(resp.data as String))) {
                    Timber.e("External identity provider data was received from server, but couldn't parse it")
                    // A body that cannot be parsed turns a successful HTTP call into a failure.
                    // onAPIRequestFailed is called only for network or API failures.
                    resp = NetworkResponse(false)
                }
            } else {
                onAPIRequestFailed(ctx, resp)
            }

            return resp
        } catch (e: Exception) {
            Timber.e(e, "Failed to pull external identity provider data from API")
        }

        // Reached only after an exception.
        return NetworkResponse(false)
    }



    fun addOrUpdateExternalIdentity(
        ctx: Context,
        auth: String,
        provider: String?,
        externalName: String,
        externalKey: String?,
        profileUrl: String?
    ): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            if ((!validateSession(ctx) || authToken.isNullOrBlank())) {
                //authorization failed
                return NetworkResponse(false, -998)
            }

            //make API call
            var resp = NetworkDelegate.addOrUpdateExternalIdentity(
                ctx,
                authToken!!,
                auth,
                provider,
                externalName,
                externalKey,
                profileUrl
            )

            //check for network communication error
            if (resp.success) {
                //parse the returned identity record
                val json = JSONObject(resp.data as String)
                val record: UserExternalIdentity? = parseExternalIdentity(json)
                if (record != null) {
                    // Save the identity updates to the database
                    ESApp.instance.daoSession.getUserExternalIdentityDao().insertOrReplace(record)
                    Timber.v("External identity record updated successfully")

                    // On success the response carries the saved record in place of the raw body.
                    resp = NetworkResponse(true, resp.statusCode, record)
                } else {
                    // The original successful response is still returned, holding the raw data,
                    // and nothing is saved.
                    Timber.e("External identity was accepted by server, but failed to parse the server response")
                }
            } else {
                onAPIRequestFailed(ctx, resp)
            }

            return resp
        } catch (e: Exception) {
            Timber.e(e, "Failed to update external identity record")
        }

        return NetworkResponse(false)
    }

    /**
     * Only the server copy is removed here. parseExternalIdentities deletes a local identity once
     * the server list no longer includes it.
     */
    fun deleteExternalIdentity(ctx: Context, id: String): NetworkResponse {
        try {
            val token = TokenManager.get()
            // Unlike the other calls, token completeness is checked with Extensions.isComplete
            // rather than a blank check on authToken.
            if (!validateSession(ctx) || token == null || !Extensions.isComplete(token)) {
                //authorization failed
                return NetworkResponse(false, -998)
            }

            //make API call
            val resp = NetworkDelegate.deleteExternalIdentity(ctx, token.authToken, id)

            //check for network communication error
            if (resp.success) {
                Timber.v("External identity record deleted successfully")
            } else {
                Timber.e("Failed to delete external identity record")
                onAPIRequestFailed(ctx, resp)
            }

            return resp
        } catch (e: Exception) {
            Timber.e(e, "Failed to delete external identity record")
        }

        return NetworkResponse(false)
    }


    /**
     * Downloads one page of the event directory, then recurses for each following page.
     * explicitUrl is null for the first page, and later it is the server's nextPageURL.
     */
    fun pullEventDirectoryFromAPI(
        ctx: Context,
        eventId: Long,
        explicitUrl: String?
    ): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            //a logged-in user needs a valid session; otherwise the directory is requested without auth
            if (isLoggedIn(ctx) && (!validateSession(ctx) || authToken.isNullOrBlank())) {
                //authorization failed
                return NetworkResponse(false, -998)
            }

            val app = ESApp.instance
            val dao = app.daoSession

            //Retrieve the event
            val event = dao.getEventDao().load(eventId)
            // Returns before any request when the event is not stored, because its last directory
            // version is needed.
            if (event == null) {
                Timber.e("Event ID " + eventId + " was not found")
                return NetworkResponse(false)
            }

            //Make the API call
            var resp = NetworkDelegate.getEventDirectory(
                ctx,
                authToken,
                eventId,
                event.getLastDirectoryVersion(),
                explicitUrl
            )

            //check for network communication error
            if (resp.success) {
                //cast the data to our model object
                val packedSet: PackedDirectoryEntrySet = resp.data as PackedDirectoryEntrySet

                //Convert the packed set into separate lists for entries and external identities
                val entries = packedSet.entries

                val directoryEntries = ArrayList<EventDirectoryEntry>()
                val externalIdentities = ArrayList<SocialExternalIdentity?>()
                val externalIdentityUserIds = HashMap<String?, List<SocialExternalIdentity>>()
                // Keyed by user id. If a batch holds two entries for the same user, the later
                // entry's identities replace the earlier ones.
                for (entry in entries) {
                    //add the directory entry
                    directoryEntries.add(entry.directoryEntry)

                    //add the external identities to a temporary lookup table for later processing
                    val userId = entry.directoryEntry.getId()
                    val identities = entry.externalIdentities
                    externalIdentityUserIds.put(userId, identities)
                }

                //Process external identities for each directory entry in this batch
                for (entry in externalIdentityUserIds.entries) {
                    val userId = entry.key
                    val identities = entry.value

                    //Add each directory entry to the batch of external identities
                    for (identity in identities) {
                        // Old rows must be deleted before the plain insertInTx below, or the old
                        // and new identities would both remain.
                        externalIdentities.add(identity)

                        //remove old external identities belonging to this user
                        dao.getSocialExternalIdentityDao()
                            .queryBuilder()
                            .where(
                                SocialExternalIdentityDao.Properties.EventId.eq(eventId),
                                SocialExternalIdentityDao.Properties.UserId.eq(userId)
                            )
                            .buildDelete()
                            .forCurrentThread()
                            .executeDeleteWithoutDetachingEntities()
                    }
                }

                //Delete any entries that were marked as deleted
                Tools.deleteEventDirectoryEntriesById(dao, eventId, packedSet.deletedIds)

                //Batch insert or replace directory entries
                dao.getEventDirectoryEntryDao().insertOrReplaceInTx(directoryEntries)

                //Batch insert or replace external identities
                dao.getSocialExternalIdentityDao().insertInTx(externalIdentities)

                //Update the event with information about the directory
                event.setSocialDirectoryCustom1Label(packedSet.custom1Label)
                event.setSocialDirectoryCustom2Label(packedSet.custom2Label)
                // The version is saved per page. If paging stops partway, the next pull resumes
                // after the last completed page.
                event.setLastDirectoryVersion(packedSet.lastVersion)
                dao.getEventDao().update(event)

                //If a nextPageURL is specified, call recursively to continue downloading directory
                if (!packedSet.nextPageUrl.isNullOrBlank()) {
                    //download the next batch of directory entries
                    return pullEventDirectoryFromAPI(ctx, eventId, packedSet.nextPageUrl)
                }
            } else {
                Timber.e("Directory data import for event " + eventId + " failed")
            }

            // For a single page or the final page, this is the response of that request.
            return resp
        } catch (e: Exception) {
            Timber.e(e, "Failed to download social directory for event " + eventId + " from API")
        }

        return NetworkResponse(false)
    }
}
