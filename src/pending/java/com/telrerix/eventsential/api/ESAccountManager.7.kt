package com.telrerix.eventsential.api

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.EventMainActivity
import com.telrerix.eventsential.greendao.ContactlessInteraction
import com.telrerix.eventsential.greendao.ExhibitorLead
import com.telrerix.eventsential.greendao.dao.ContactlessInteractionDao
import com.telrerix.eventsential.greendao.dao.ExhibitorLeadDao
import com.telrerix.eventsential.util.Tools
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

object ESAccountManager {

    fun authenticateOrganizationIdentity(
        context: Context,
        sourceId: Long,
        orgId: Long,
        username: String?,
        password: String?,
        generic1: String?,
        generic2: String?
    ): NetworkResponse {
        var resp: NetworkResponse

        try {
            val authToken = TokenManager.get()?.authToken
            // noSession is true when validateSession returns false. A missing session or a blank
            // token returns code -998 before any network call.
            val noSession = 0.takeIf { validateSession(context) } == null
            if (noSession || authToken.isNullOrBlank()) return NetworkResponse(false, -998)

            resp = NetworkDelegate.addOrganizationIdentity(
                context, authToken, sourceId, username, password, generic1, generic2)

            if (resp.success) {
                // Data that is not a String counts as a failure. This returns directly without
                // logging and without calling onAPIRequestFailed.
                val json = resp.data as? String ?: return NetworkResponse(false)

                // parse the response to ensure it was successful
                if (parseOrgIdentities(orgId, JSONArray(json))) {
                    // identifies were successfully parsed so refetch the org details
                    ESApp.instance.fetchOrganizationDetails(orgId, null)
                } else {
                    Timber.e("Organization identity was authenticated successfully, but couldn't parse the response")
                    // The server accepted the call, but an unparseable identity list is still
                    // reported as a failure, and the org details are not refetched.
                    resp = NetworkResponse(false)
                }
            } else Timber.e("Failed to authenticate organization identity").also { onAPIRequestFailed(context, resp) }

        } catch (e: Exception) {
            Timber.e(e, "Failed to authenticate organization identity")
            // A malformed JSONArray body also ends up here.
            resp = NetworkResponse(false)
        }

        return resp
    }

    /**
     * Same flow as authenticateOrganizationIdentity: session check, call, parse identities, then
     * refetch the org details only on a clean parse.
     */
    fun removeOrganizationIdentities(context: Context, orgId: Long, identityIds: List<String>): NetworkResponse {
        var resp: NetworkResponse

        try {
            val authToken = TokenManager.get()?.authToken
            val noSession = 0.takeIf { validateSession(context) } == null
            if (noSession || authToken.isNullOrBlank()) return NetworkResponse(false, -998)

            resp = NetworkDelegate.removeOrganizationIdentities(context, authToken, orgId, identityIds)

            if (resp.success) {
                val json = resp.data as? String ?: return NetworkResponse(false)

                // parse the response to ensure it was successful
                if (parseOrgIdentities(orgId, JSONArray(json))) {
                    // identities were successfully parsed so refetch the org details
                    ESApp.instance.fetchOrganizationDetails(orgId, null)
                } else {
                    Timber.e("Organization identities were removed successfully, but couldn't parse the response")
                    resp = NetworkResponse(false)
                }
            } else Timber.e("Failed to remove organization identities").also { onAPIRequestFailed(context, resp) }

        } catch (e: Exception) {
            Timber.e(e, "Failed to remove organization identities")
            resp = NetworkResponse(false)
        }

        return resp
    }

    /**
     * Same flow as removeOrganizationIdentities, using the re-link endpoint.
     */
    fun relinkOrganizationIdentities(context: Context, orgId: Long, identityIds: List<String>): NetworkResponse {
        var resp: NetworkResponse

        try {
            val authToken = TokenManager.get()?.authToken
            val noSession = 0.takeIf { validateSession(context) } == null
            if (noSession || authToken.isNullOrBlank()) return NetworkResponse(false, -998)

            resp = NetworkDelegate.relinkOrganizationIdentities(context, authToken, orgId, identityIds)

            if (resp.success) {
                val json = resp.data as? String ?: return NetworkResponse(false)

                // parse the response to ensure it was successful
                if (parseOrgIdentities(orgId, JSONArray(json))) {
                    // identities were successfully parsed so refetch the org details
                    ESApp.instance.fetchOrganizationDetails(orgId, null)
                } else {
                    Timber.e("Organization identities were re-linked successfully, but couldn't parse the response")
                    resp = NetworkResponse(false)
                }
            } else Timber.e("Failed to re-link organization identities").also { onAPIRequestFailed(context, resp) }

        } catch (e: Exception) {
            Timber.e(e, "Failed to re-link organization identities")
            resp = NetworkResponse(false)
        }

        return resp
    }

    // region Exhibitor Event Updating
    fun sendContactlessInteractions(
        ctx: Context,
        eventId: Long,
        items: List<ContactlessInteraction>,
        thenUpdateExhibitorLeads: Boolean = false
    ): NetworkResponse {
        var resp = NetworkResponse(false)
        // Leads are refreshed afterwards when requested, and always once stub leads came back
        var allSucceeded = thenUpdateExhibitorLeads

        try {
            val authToken = TokenManager.get()?.authToken
            val noSession = 0.takeIf { validateSession(ctx) } == null
            if (noSession || authToken.isNullOrBlank()) return NetworkResponse(false, -998)

            val now = Date()
            // Interactions whose editing started within the last hour are left out of this upload
            val limit = Calendar.getInstance().also { it.add(Calendar.HOUR, -1) }.time

            val successfullyStartedItems = mutableListOf<ContactlessInteraction>()
            items.forEach {
                // An interaction with a null startedEditingOn is included. Only one whose editing
                // started within the last hour is held back.
                if (it.startedEditingOn?.after(limit) != true) {
                    // The recording mark is saved before the upload. It is cleared again once the
                    // request returns, whatever the outcome.
                    it.startedRecordingOn = now
                    successfullyStartedItems.add(it)
                } else {
                    Timber.w(
                        "Interaction ${it.id}'s startedEditingOn time is ${it.startedEditingOn}, " +
                                "which is after the cutoff window of $limit. Excluding the record from the upload attempt."
                    )
                }
            }

            // An empty list is still sent to the API.
            ESApp.instance.daoSession.contactlessInteractionDao.updateInTx(successfullyStartedItems)

            resp = NetworkDelegate.sendContactlessInteractions(ctx, authToken, eventId, successfullyStartedItems)

            successfullyStartedItems.forEach { it.startedRecordingOn = null }
            ESApp.instance.daoSession.contactlessInteractionDao.updateInTx(successfullyStartedItems)

            if (resp.success) {
                // A non-String body throws here. The catch turns it into a plain failure response.
                val json = JSONObject(resp.data as String)
                val arr = json.optJSONArray("successful")
                val failed = json.optJSONArray("failed")
                val leads = json.optJSONArray("leads")
                // Both arrays must be present. Otherwise no status is written, and the leads are
                // refreshed only if the caller asked for it.
                if (arr != null && failed != null) {
                    val serialized = Tools.serializeJSONArray(arr)
                    // IDs are taken by splitting the serialized array on "|", so an ID containing
                    // "|" would not match.
                    val successIds = serialized?.split("|")

                    val failedSerialized = Tools.serializeJSONArray(failed)
                    val failedIds = failedSerialized?.split("|")

                    val dao = ESApp.instance.daoSession.contactlessInteractionDao
                    val successfulInteractions = dao.queryBuilder()
                        .where(ContactlessInteractionDao.Properties.Id.`in`(successIds))
                        .list()

                    val failedInteractions = dao.queryBuilder()
                        .where(ContactlessInteractionDao.Properties.Id.`in`(failedIds))
                        .list()

                    successfulInteractions.forEach { it.status = "successful" }
                    failedInteractions.forEach { it.status = "failed" }

                    dao.updateInTx(successfulInteractions + failedInteractions)

                    // Only a warning. IDs returned by the API with no local row are ignored.
                    if (arr.length() != successfulInteractions.size)
                        Timber.w("Number of successful items from API response (${arr.length()}) differs from " +
                                "number of local items matching those IDs (${successfulInteractions.size})")

                    if (failed.length() != failedInteractions.size)
                        Timber.w("Number of failed items from API response (${failed.length()}) differs from " +
                                "number of local items matching those IDs (${failedInteractions.size})")

                    Timber.v("Successfully processed ${arr.length()} contactless interactions (${failed.length()} failed)")

                    // Any leads array, even an empty one, makes the refresh below run.
                    if (leads != null) {
                        val leadArr = ArrayList<ExhibitorLead>()

                        (0 until leads.length()).forEach { i ->
                            leads.optJSONObject(i)?.let {
                                // A missing "id" becomes 0 through optLong. The null field marks
                                // the lead as a stub that the refresh fills in.
                                val lead = ExhibitorLead(
                                    it.optLong("id"),
                                    it.optLong("eventID"),
                                    it.optLong("exhibitorID"),
                                    Tools.optString(it, "givenName"),
                                    Tools.optString(it, "familyName"),
                                    Tools.optString(it, "title"),
                                    Tools.optString(it, "organization"),
                                    Tools.optString(it, "websiteURL"),
                                    Tools.optString(it, "phoneNumber"),
                                    Tools.optString(it, "emailAddress"),
                                    Tools.optString(it, "address1"),
                                    Tools.optString(it, "address2"),
                                    Tools.optString(it, "city"),
                                    Tools.optString(it, "region"),
                                    Tools.optString(it, "postalCode"),
                                    Tools.optString(it, "country"),
                                    Tools.optString(it, "custom1"),
                                    Tools.optString(it, "custom2"),
                                    Tools.optString(it, "notes"),
                                    Tools.parseDateString(Tools.optString(it, "originatedOn"), null, Date()),
                                    null, // This lead data is just stubbed so request it from the API later (see below)
                                    false
                                )
                                leadArr.add(lead)
                            }
                        }

                        // Collapse all INSERT statements (one per item) into one
                        if (leadArr.any()) {
                            // insertOrReplace overwrites any stored lead with the same key,
                            // including one edited locally.
                            ESApp.instance.daoSession.exhibitorLeadDao.insertOrReplaceInTx(leadArr)
                            Timber.v("Inserted ${leadArr.size} stub leads from API response")
                        }

                        allSucceeded = true
                    }
                } else Timber.e("Failed to process contactless interactions update response")

            } else onAPIRequestFailed(ctx, resp)

        } catch (e: Exception) {
            Timber.e(e, "Failed to send contactless interactions to API for event $eventId")
            resp = NetworkResponse(false)
        } finally {
            // This runs on every exit from the try, including the early -998 return. When
            // thenUpdateExhibitorLeads is true, the refresh is attempted even with no session.
            if (allSucceeded) updateExhibitorLeads(ctx, eventId)
        }

        // success reflects the API call, not the parsing. A success response whose arrays were
        // missing is still returned as success.
        return resp
    }

    /**
     * Callers listening for "RD_Palermo_ExhibitorLeadsUpdated" get a false broadcast when there is
     * no exhibitor role, no exhibitor ID, or an exception. A failed session check returns with no
     * broadcast.
     */
    fun updateExhibitorLeads(ctx: Context, eventId: Long) {
         try {
             val event = ESApp.instance.daoSession.eventDao.load(eventId)
             val exhibitorJson = event?.exhibitorRepresentation

             if (exhibitorJson == null) {
                 Timber.d("Not updating exhibitor leads because the user doesn't appear to be an exhibitor representative for event $eventId")
                 ESApp.instance.sendUpdateBroadcast("RD_Palermo_ExhibitorLeadsUpdated", null, eventId, false)
                 return
             }

             val authToken = TokenManager.get()?.authToken
             if (!validateSession(ctx) || authToken.isNullOrBlank()) return

             val json = JSONObject(exhibitorJson)
             // 0 is treated as "no exhibitor assigned", whether the key is missing or set to 0.
             val exhibitorId = json.optLong("exhibitorID", 0L)
             if (exhibitorId == 0L) {
                 Timber.e("Failed to update exhibitor leads: user is not currently assigned as an exhibitor for event $eventId")
                 ESApp.instance.sendUpdateBroadcast("RD_Palermo_ExhibitorLeadsUpdated", null, eventId, false)
                 return
             }

             // Only leads for this event that are flagged as modified are passed on for upload.
             val leads = ESApp.instance.daoSession.exhibitorLeadDao.queryBuilder().where(
                 ExhibitorLeadDao.Properties.EventId.eq(eventId),
                 ExhibitorLeadDao.Properties.IsModified.eq(true),
             ).list()

             // The actual update runs on the IO dispatcher, so this method returns before it
             // finishes. Exceptions thrown inside the coroutine are not caught by the catch below.
             val coroutineScope = CoroutineScope(Dispatchers.IO)
             coroutineScope.launch { updateExhibitorLeads(ctx, eventId, exhibitorId, null, null, leads) }

         } catch (e: Exception) {
             Timber.e(e, "Exception caught while attempting to update exhibitor leads for event $eventId")
             ESApp.instance.sendUpdateBroadcast("RD_Palermo_ExhibitorLeadsUpdated", null, eventId, false)
         }
    }

    // endregion

    fun createContactlessInteractionFailureNotification(ctx: Context, interaction: ContactlessInteraction) {
        // Posted on the "status" channel.
        val builder = NotificationCompat.Builder(ctx, "status").setAutoCancel(true)
        builder.setContentTitle(ctx.getString(R.string.QRScanFailedNotificationTitle))
            .setContentText(ctx.getString(R.string.QRScanFailedNotificationMessage))
            .setSmallIcon(R.drawable.ic_stat_warning)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(Notification.CATEGORY_ERROR)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(ctx.getString(R.string.QRScanFailedNotificationMessage))
            )

        val stackIntent = Intent(ctx, EventMainActivity::class.java)
        stackIntent.putExtra("ContextEventID", interaction.eventId)
        // The same event ID goes under both keys.
        stackIntent.putExtra("EventID", interaction.eventId)

        // For example, interaction id "abc" gives the tag "I=abc". Hashing the tag gives each
        // interaction its own PendingIntent. FLAG_CANCEL_CURRENT replaces only the earlier intent
        // for that same interaction.
        val tag = "I=[interactionId]".replace("[interactionId]", interaction.id)
        val pendingIntent = PendingIntent.getActivity(
            ctx, tag.hashCode(), stackIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        builder.setContentIntent(pendingIntent)

        // Below API 33 no notification is posted at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                // Notifications are keyed by tag plus the fixed id 999995. Each interaction gets
                // one entry, and a repeat failure replaces it.
                NotificationManagerCompat.from(ctx).notify(tag, 999995, builder.build())
        }
    }
}
