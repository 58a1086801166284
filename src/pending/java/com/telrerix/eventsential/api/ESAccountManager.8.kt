package com.telrerix.eventsential.api

import android.content.Context
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.greendao.EventBagItem
import com.telrerix.eventsential.greendao.ExhibitorLead
import com.telrerix.eventsential.greendao.ExternalIdentityProvider
import com.telrerix.eventsential.greendao.OrgExternalIdentity
import com.telrerix.eventsential.greendao.SocialParticipation
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.greendao.dao.OrgExternalIdentityDao
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao
import com.telrerix.eventsential.model.ESAccountInfo
import com.telrerix.eventsential.model.PackedExhibitorLeadSet
import com.telrerix.eventsential.model.PackedGameLeaderboardData
import com.telrerix.eventsential.util.Tools
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.util.Date

object ESAccountManager {
    private const val PREFS_FILE_NAME = "PALERMO_ACCOUNT"

    private const val REQUEST_FAILED_NO_ACTIVE_ACCOUNT = -998

    // Stores the currently active account info in memory
    private var accountInfo: ESAccountInfo? = null

    fun updateEventBag(ctx: Context, eventId: Long, lastVersion: String?, editedItems:List<EventBagItem>): NetworkResponse {
        try {
            val authToken = TokenManager.get()?.authToken
            if (validateSession(ctx) && authToken != null && !authToken.isBlank()) {
                val version = if(lastVersion.isNullOrBlank())
                    ESApp.instance.daoSession.eventDao.load(eventId)?.lastEventBagVersion
                else
                    lastVersion
                val response = NetworkDelegate.updateEventBag(ctx,authToken, eventId, version, editedItems)
                if(response.success) {
                    val resultJSONObject = JSONObject(response.data as String)
                    val paginationResponse = parseEventBagItems(resultJSONObject, eventId)
                    if(paginationResponse.success) {
                        if(!paginationResponse.nextPageUrl.isNullOrBlank()) {
                            Timber.v("Processed first page of event bag content successfully. Requesting next page...")
                            fetchMoreEventBagItems(ctx, eventId, paginationResponse.nextPageUrl)
                        }
                    } else {
                        Timber.e("Failed to process event bag update response")
                    }
                } else {
                    onAPIRequestFailed(ctx, response)
                }
                Timber.v("Finished updating event bag content.")
                return response
            } else {
                return NetworkResponse(false, ESAccountManager.REQUEST_FAILED_NO_ACTIVE_ACCOUNT)
            }
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to update event bag content for event $eventId")
        }
        return NetworkResponse(false)

    }

    private fun fetchMoreEventBagItems(ctx: Context, eventId: Long, explicitUrl: String?): NetworkResponse {
        try {
            val authToken = TokenManager.get()?.authToken
            if (validateSession(ctx) && authToken != null && !authToken.isBlank()) {
                val response = NetworkDelegate.getMoreEventBagItems(ctx, authToken, eventId, null, explicitUrl)
                if(response.success) {
                    val resultJSONObject = JSONObject(response.data as String)
                    val paginationResponse = parseEventBagItems(resultJSONObject, eventId)
                    if(paginationResponse.success) {
                        if(paginationResponse.nextPageUrl.isNullOrBlank()) {
                            Timber.v("Processed page of event bag content successfully. No more pages remaining.")
                        } else {
                            Timber.v("Processed page of event bag content successfully. Requesting next page...")
                            fetchMoreEventBagItems(ctx, eventId, paginationResponse.nextPageUrl)
                        }
                    } else {
                        Timber.e("Failed to process page of event bag content")
                    }
                } else {
                    onAPIRequestFailed(ctx, response)
                }
                return response
            } else {
                return NetworkResponse(false, ESAccountManager.REQUEST_FAILED_NO_ACTIVE_ACCOUNT)
            }
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to fetch additional page of event bag content for event $eventId")
        }
        return NetworkResponse(false)
    }

    fun updateExhibitorLeads(ctx: Context, eventId: Long, exhibitorId: Long, lastVersion: String?, explicitUrl: String?, editedItems: List<ExhibitorLead>?): NetworkResponse {
        try {
            val authToken = TokenManager.get()?.authToken
            if (validateSession(ctx) && authToken != null && !authToken.isBlank()) {
                @Suppress("NAME_SHADOWING")
                val response = if(editedItems.isNullOrEmpty()) {
                    Timber.v("Fetching exhibitor leads (lastVersion = $lastVersion)")
                    NetworkDelegate.getExhibitorLeads(ctx, authToken, eventId, exhibitorId, lastVersion, explicitUrl)
                } else {
                    Timber.v("Updating ${editedItems.size} edited exhibitor leads")
                    NetworkDelegate.updateExhibitorLeads(ctx, authToken, eventId, exhibitorId, lastVersion, explicitUrl, editedItems)
                }
                if(response.success) {
                    //Mark pushed items as no longer modified
                    editedItems?.forEach { it.isModified = false }
                    editedItems?.run {
                        ESApp.instance.daoSession.exhibitorLeadDao.insertOrReplaceInTx(this)
                    }
                    (response.data as? PackedExhibitorLeadSet)?.run {
                        ESApp.instance.daoSession.exhibitorLeadDao.insertOrReplaceInTx(this.leads)
                        ESApp.instance.daoSession.eventDao.load(eventId).apply {
                            lastExhibitorLeadsVersion = this@run.lastVersion
                            if(this@run.nextPageUrl.isNullOrBlank()) {
                                Timber.v("Processed page of exhibitor leads successfully. No more pages remaining.")
                            } else {
                                Timber.v("Processed page of exhibitor leads successfully. Requesting next page...")
                                updateExhibitorLeads(ctx, eventId, exhibitorId, null, this@run.nextPageUrl, null)
                            }
                        }
                    }
                } else {
                    onAPIRequestFailed(ctx, response)
                }
                Timber.v("Finished updating exhibitor leads.")
                return response
            } else {
                return NetworkResponse(false, ESAccountManager.REQUEST_FAILED_NO_ACTIVE_ACCOUNT)
            }
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to update exhibitor leads for event $eventId")
        }
        return NetworkResponse(false)
    }

    fun fetchGameLeaderboardData(ctx: Context, eventId: Long): NetworkResponse {
        try {
            val authToken = TokenManager.get()?.authToken
            //Fetch whether or not user is logged in.  If logged in, pass auth token.
            validateSession(ctx)
            val response = NetworkDelegate.getGameLeaderboardData(ctx, authToken, eventId)
            if(response.success) {
                (response.data as? PackedGameLeaderboardData)?.run {
                    return insertOrUpdateGameLeaderboardData(eventId, this)
                } ?: Timber.e("Failed to process game leaderboard data response")
            } else {
                onAPIRequestFailed(ctx, response)
            }
            return response
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to update game leaderboard data for event $eventId")
        }
        return NetworkResponse(false)
    }

    fun changePassword(context: Context, oldPass: String, newPass: String): NetworkResponse {
        if (oldPass.isBlank() || newPass.isBlank()) {
            throw IllegalArgumentException("Both old and new passwords are required.")
        }
        try {
            val authToken = TokenManager.get()?.authToken
            if (validateSession(context) && authToken != null && !authToken.isBlank()) {
                val response = NetworkDelegate.changeESAccountPassword(context, authToken, oldPass, newPass)
                if(response.success) {
                    val prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
                    val oldInfo = ESAccountManager.getAccountInfo(context)
                    if (prefs != null && oldInfo != null) {
                        oldInfo.password = newPass
                        ESAccountManager.setAccountInfo(context, prefs, oldInfo)
                    } else {
                        Timber.e("Failed to update password locally.")
                    }
                } else {
                    Timber.e("Failed to update password: ${response.statusCode}")
                    onAPIRequestFailed(context, response)
                }
                return response
            } else {
                return NetworkResponse(false, ESAccountManager.REQUEST_FAILED_NO_ACTIVE_ACCOUNT)
            }
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to update password")
        }
        return NetworkResponse(false)
    }
    private fun notifyAPIOfSelectedEventsAndOrgs(context: Context): NetworkResponse {
        try {
            val authToken = TokenManager.get()?.authToken
            if (validateSession(context) && authToken != null && !authToken.isBlank()) {
                val selectedEventIds = mutableListOf<Long>()
                //Collect the IDs of the selected events
                ESApp.instance.daoSession.eventDao.queryBuilder()
                        .where(EventDao.Properties.IsSelected.eq(true))
                        .list().forEach { evt ->
                            val id = evt.id
                            if (!selectedEventIds.contains(id)) {
                                selectedEventIds.add(id)
                            }
                        }
                val selectedOrgIds = mutableListOf<Long>()
                ESApp.instance.daoSession.selectedTenantDao.queryBuilder()
                        .where(SelectedTenantDao.Properties.IsActive.eq(true))
                        .list().forEach { selTenant ->
                            val id = selTenant.tenantId
                            if (!selectedOrgIds.contains(id)) {
                                selectedOrgIds.add(id)
                            }
                        }
                val response = NetworkDelegate.notifyAPIOfSelectedEventsAndOrgs(context, authToken, selectedEventIds, selectedOrgIds)
                //Write the social participation records from the response
                if(response.success) {
                    with(JSONObject(response.data as String?)) {
                        optJSONArray("socialParticipation")?.run {
                            for(i in 0 until length()) {
                                optJSONObject(i)?.run {
                                    parseSocialParticipation(this)
                                }
                            }
                        } ?: Timber.w("Social participation was not present in server response to list of selected event IDs")
                        //Also write the selected tenants from the response
                        optJSONArray("selectedOrgs")?.run {
                            parseSelectedTenants(this)
                        } ?: Timber.w("Selected organizations were not present in server response to list of selected event IDs")
                    }
                } else {
                    Timber.e("Failed to notify API of selected events on this device: ${response.statusCode}")
                    onAPIRequestFailed(context, response)
                }
                return response
            } else {
                return NetworkResponse(false, ESAccountManager.REQUEST_FAILED_NO_ACTIVE_ACCOUNT)
            }
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to update password")
        }
        return NetworkResponse(false)
    }

    /**
     * Parse the specified JSON object into a SocialParticipation object and write to the database.
     * @param json the JSONObject to parse
     * @return true if successful, false otherwise
     */
    private fun parseSocialParticipation(json: JSONObject): Boolean {
        try {
            val eventId = json.optLong("eventID")
            val isApproved = json.optBoolean("isApproved", false)
            val isDirectoryOpt = json.optBoolean("directoryOption", false)
            val isMessagingOpt = json.optBoolean("messagingOption", false)
            val showEmailAsFallback = json.optBoolean("showEmail", false)
            val version = Tools.optString(json, "version")
            val lastUpdate = Tools.parseDateString(Tools.optString(json, "updatedOn"), null, Date())
            val participation = SocialParticipation(eventId, isApproved, isDirectoryOpt, isMessagingOpt, showEmailAsFallback, lastUpdate, version)
            ESApp.instance.daoSession.socialParticipationDao.insertOrReplace(participation)
            return true
        } catch (ex: Exception) {
            Timber.e(ex, "Exception caught while attempting to parse social participation data from server")
        }
        return false
    }
    private fun parseExternalIdentityProviders(json: JSONArray): Boolean {
        try {
            val providers = mutableListOf<ExternalIdentityProvider>()
            for(i in 0 until json.length()) {
                json.optJSONObject(i)?.run {
                    val authName = Tools.optString(this, "name")
                    val authType = Tools.optString(this, "auth")
                    val provider = Tools.optString(this, "provider")
                    val helpUrl = Tools.optString(this, "helpURL")
                    val auth = ExternalIdentityProvider(authName, authType, provider, helpUrl)
                    providers.add(auth)
                }
            }
            ESApp.instance.daoSession.externalIdentityProviderDao.deleteAll()
            ESApp.instance.daoSession.externalIdentityProviderDao.insertOrReplaceInTx(providers)
            return true
        } catch (ex: Exception) {
            Timber.e(ex, "Exception caught while attempting to parse external identity providers list from server")
        }
        return false
    }

    /**
     * Parse the specified JSON array into OrgExternalIdentity objects and write them to the database.
     * @param orgId ID of the organization that owns the identities
     * @param json the JSONArray to parse
     * @return true if successful, false otherwise
     */
    private fun parseOrgIdentities(orgId: Long, json: JSONArray): Boolean {
        try {
            val idsToWrite = mutableListOf<OrgExternalIdentity>()
            for(i in 0 until json.length()) {
                try {
                    json.optJSONObject(i)?.run {
                        val id = Tools.optString(this, "id")
                        val remoteSource = this.optLong("sourceID")
                        val linkMethod = Tools.optString(this, "linkMethod")
                        val externalKey = Tools.optString(this, "externalKey")
                        val authId = Tools.optString(this, "authIdentifier")
                        val email = Tools.optString(this, "emailAddress")
                        val isActive = this.optBoolean("isActive")
                        val identity = OrgExternalIdentity(id, remoteSource, orgId, linkMethod, externalKey, authId, email, isActive)
                        idsToWrite.add(identity)
                    }
                } catch(ex: Exception) { Timber.e(ex, "Failed to parse org identity") }
            }
            //Write these external identities for this tenant to the database
            val dao =  ESApp.instance.daoSession.orgExternalIdentityDao
            dao.insertOrReplaceInTx(idsToWrite)
            Timber.v("Updated " + idsToWrite.size + " identities for organization " + orgId)
            //Check for any identities that may no longer exist in the new remote data
            val retainedIdIds = idsToWrite.map { it.id }
            val obsoleteIdentities = dao.queryBuilder().where(
                    OrgExternalIdentityDao.Properties.TenantId.eq(orgId),
                    OrgExternalIdentityDao.Properties.Id.notIn(retainedIdIds))
                    .list()
            if (obsoleteIdentities.isNotEmpty()) {
                Timber.w("Found " + obsoleteIdentities.size + " obsolete identities for organization " + orgId + "; removing")
                dao.deleteInTx(obsoleteIdentities)
            }
            return true
        } catch(ex: Exception) {
            Timber.e(ex, "Exception caught while attempting to parse org identity data from server")
        }
        return false
    }
}
