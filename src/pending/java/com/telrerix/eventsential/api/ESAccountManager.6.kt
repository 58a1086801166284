package com.telrerix.eventsential.api

import android.content.Context
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.greendao.TenantSocialProfile
import com.telrerix.eventsential.greendao.TimelineComment
import com.telrerix.eventsential.greendao.TimelinePost
import com.telrerix.eventsential.greendao.dao.TenantSocialProfileDao
import com.telrerix.eventsential.greendao.dao.TimelineCommentDao
import com.telrerix.eventsential.greendao.dao.TimelinePostDao
import com.telrerix.eventsential.util.Tools
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.util.Date
import java.util.UUID

/**
 * Every method here returns a NetworkResponse and never throws. Exceptions become
 * NetworkResponse(false), and a missing or invalid session becomes NetworkResponse(false, -998),
 * so callers can tell a login problem from other failures.
 */
object ESAccountManager {

    fun getKnownContacts(context: Context, orgId: Long): NetworkResponse {
        try {
            val tenant = ESApp.instance.daoSession.tenantDao.load(orgId)
            // A null hasBologna counts as disabled. This early exit returns a plain failure
            // without -998 and without making a network call.
            if (tenant == null || tenant.hasBologna != true) {
                return NetworkResponse(false)
            }

            val token = TokenManager.get()
            val authToken = token?.authToken

            // The token is read before the session check. Both a failed validateSession and a
            // blank token give the same -998 result.
            if (!validateSession(context) || authToken.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            val response = NetworkDelegate.getMyKnownContacts(context, authToken, orgId)

            if (response.success) {
                // The cast is unchecked, so a wrong element type only fails inside the loop below.
                // That ClassCastException is caught and reported as a plain failure.
                @Suppress("UNCHECKED_CAST")
                val contacts = response.data as List<TenantSocialProfile>
                // A set, so each stale userId appears only once in the IN clause of the delete.
                val idsToDelete = HashSet<String>()
                val contactsMap = HashMap<String, TenantSocialProfile>()
                val dao = ESApp.instance.daoSession.tenantSocialProfileDao

                for (contact in contacts) {
                    contact.isKnownContact = true
                    // The map is keyed by userId. If the API returns the same userId twice, the
                    // later entry wins and only one row is written.
                    contactsMap[contact.userId] = contact
                }

                // Existing records of this organization that are missing from the API's data get deleted.
                val existingRecords = dao.queryBuilder()
                    .where(TenantSocialProfileDao.Properties.TenantId.eq(orgId))
                    .list()
                // Only rows of this orgId are compared. Contacts stored for other organizations
                // are left untouched.
                for (existingRecord in existingRecords) {
                    if (!contactsMap.containsKey(existingRecord.userId)) {
                        idsToDelete.add(existingRecord.userId)
                    } else {
                        // The record will be replaced, but we do need to make sure that
                        // the 'last viewed conversation' property is preserved before that happens
                        val contact = contactsMap[existingRecord.userId]
                        if (contact != null) {
                            contact.lastViewedConversation = existingRecord.lastViewedConversation
                        }
                    }
                }

                if (idsToDelete.isNotEmpty()) {
                    // The delete is limited to this orgId as well as the stale ids. It runs as a
                    // bulk delete, so entities already loaded in the session cache are not
                    // detached by it.
                    dao.queryBuilder()
                        .where(
                            TenantSocialProfileDao.Properties.TenantId.eq(orgId),
                            TenantSocialProfileDao.Properties.UserId.`in`(idsToDelete)
                        )
                        .buildDelete()
                        .forCurrentThread()
                        .executeDeleteWithoutDetachingEntities()

                    Timber.v("Deleted ${idsToDelete.size} old known contacts that were no longer present in the API's data")
                }

                // This runs after the stale rows are deleted and after lastViewedConversation has
                // been copied onto the incoming objects, so replacing rows does not reset that
                // value.
                dao.insertOrReplaceInTx(contactsMap.values)

                // The broadcast is sent only after the database writes, so receivers read the
                // updated contact list.
                ESApp.instance.sendUpdateBroadcast("RD_Palermo_Messages", orgId, null, true)
            } else {
                Timber.e("Known contacts data import for organization $orgId failed")
            }

            return response
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to download known contacts data for organization $orgId from API")
            return NetworkResponse(false)
        }
    }

    fun searchForUsers(context: Context, orgId: Long, query: String, searchType: String?): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            if (!validateSession(context) || authToken.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            return NetworkDelegate.searchForUsers(context, authToken, orgId, query, searchType)
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to perform user search")
            return NetworkResponse(false)
        }
    }

    fun getEventItemSocialStats(context: Context, eventItemId: Long): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            // The session only has to be valid when a user is logged in; otherwise the
            // request is made in an anonymous capacity.

            if (isLoggedIn(context) && (!validateSession(context) || authToken.isNullOrBlank())) {
                return NetworkResponse(false, -998)
            }

            val response: NetworkResponse

            // A non-blank token is sent even when the user is not logged in. Only a missing or
            // blank token makes the request anonymous.
            if (!authToken.isNullOrBlank()) {
                response = NetworkDelegate.getEventItemSocialStats(context, authToken, eventItemId)
            } else {
                response = NetworkDelegate.getEventItemSocialStats(context, null, eventItemId)
            }

            if (!response.success) {
                Timber.e("Failed to retrieve event item social stats: ${response.statusCode}")
                onAPIRequestFailed(context, response)
            }

            return response
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to retrieve event item social stats")
            return NetworkResponse(false)
        }
    }

    fun postToTimeline(context: Context, eventId: Long, postId: String, content: String, photoAssetId: Long?, eventItemId: Long?): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            if (!validateSession(context) || authToken.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            val response = NetworkDelegate.postToTimeline(context, authToken, postId, eventId, content, photoAssetId, eventItemId)

            if (response.success) {
                val json = JSONObject(response.data as String?)
                val id = Tools.optString(json, "id")
                val responseEventId = json.optLong("eventID")
                val posterId = Tools.optString(json, "posterID")
                val respContent = Tools.optString(json, "content")
                val respPhotoUrl = Tools.optString(json, "photoURL")
                val originDt = json.optLong("timestamp")
                val eventItem = json.optJSONObject("eventItem")
                // This shadows the eventItemId parameter. The stored value comes only from the
                // response and stays 0 when the response has no eventItem; optLong also gives 0
                // when "id" is missing.
                var eventItemId = 0L
                var eventItemName: String? = null
                var eventItemType: String? = null

                if (eventItem != null) {
                    eventItemId = eventItem.optLong("id")
                    eventItemName = Tools.optString(eventItem, "name")
                    eventItemType = Tools.optString(eventItem, "type")
                }

                val postedOn = Tools.parseDateString(Tools.optString(json, "postedOn"), null, Date())
                val lastActivity = Tools.parseDateString(Tools.optString(json, "latestContentOn"), null, Date())
                val isRemoved = json.optBoolean("isRemoved")

                val dao = ESApp.instance.daoSession.timelinePostDao

                val post = TimelinePost(id, responseEventId, posterId, respContent, respPhotoUrl, eventItemId, eventItemType, eventItemName, postedOn, originDt, lastActivity, 0, 0, false, isRemoved, false)

                // The insert is skipped when a row with this id already exists, so a repeated or
                // already-synced post does not create a second row. The API response is still
                // returned as a success.
                if (dao.queryBuilder()
                        .where(TimelinePostDao.Properties.Id.eq(id))
                        .unique() != null) {
                    Timber.w("Database record already exists for newly-created timeline post; not adding again.")
                } else {
                    dao.insert(post)
                }
            } else {
                onAPIRequestFailed(context, response)
            }

            return response
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to send timeline post to API")
            return NetworkResponse(false)
        }
    }

    fun postTimelineComment(context: Context, postId: String, content: String): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            if (!validateSession(context) || authToken.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            // Auto-generate a client key to supply the API with.
            val clientKey = UUID.randomUUID().toString()

            val response = NetworkDelegate.postTimelineComment(context, authToken, clientKey, postId, content)

            if (response.success) {
                val data = response.data as? String
                // A success with a non-String body is turned into a failure, and no comment is
                // stored.
                if (data == null) {
                    Timber.e("API indicated that the timeline comment was posted successfully, but we couldn't the parse response")
                    return NetworkResponse(false)
                }
                val json = JSONObject(data)
                val id = Tools.optString(json, "id")
                val respPostId = Tools.optString(json, "postID")
                val commenter = json.optJSONObject("poster")
                // commenterId is null when the response has no "poster" object.
                val commenterId = if (commenter != null) Tools.optString(commenter, "userID") else null
                val respContent = Tools.optString(json, "content")
                val postedOn = Tools.parseDateString(Tools.optString(json, "postedOn"), null, Date())
                val isRemoved = json.optBoolean("isRemoved")

                val dao = ESApp.instance.daoSession.timelineCommentDao

                val comment = TimelineComment(id, respPostId, commenterId, respContent, postedOn, isRemoved, false)

                // Same duplicate guard as for posts. An existing row with this id is kept as is
                // and is not updated from the response.
                if (dao.queryBuilder()
                        .where(TimelineCommentDao.Properties.Id.eq(id))
                        .unique() != null) {
                    Timber.w("Database record already exists for newly-created timeline comment; not adding again.")
                } else {
                    dao.insert(comment)
                }
            } else {
                onAPIRequestFailed(context, response)
            }

            return response
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to post timeline comment")
            return NetworkResponse(false)
        }
    }

    fun likeTimelinePost(context: Context, postId: String): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            if (!validateSession(context) || authToken.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            val response = NetworkDelegate.likeTimelinePost(context, authToken, postId)

            if (!response.success) {
                Timber.e("Failed to like timeline post: ${response.statusCode}")
                onAPIRequestFailed(context, response)
            }

            return response
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to like timeline post")
            return NetworkResponse(false)
        }
    }

    fun unlikeTimelinePost(context: Context, postId: String): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            if (!validateSession(context) || authToken.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            val response = NetworkDelegate.unlikeTimelinePost(context, authToken, postId)

            if (!response.success) {
                Timber.e("Failed to unlike timeline post: ${response.statusCode}")
                onAPIRequestFailed(context, response)
            }

            return response
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to unlike timeline post")
            return NetworkResponse(false)
        }
    }

    fun reportTimelinePost(context: Context, postId: String, reason: String): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            if (!validateSession(context) || authToken.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            val response = NetworkDelegate.reportTimelinePost(context, authToken, postId, reason)

            if (!response.success) {
                Timber.e("Failed to report timeline post: ${response.statusCode}")
                onAPIRequestFailed(context, response)
            }

            return response
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to report timeline post")
            return NetworkResponse(false)
        }
    }

    fun reportTimelineComment(context: Context, commentId: String, reason: String): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            if (!validateSession(context) || authToken.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            val response = NetworkDelegate.reportTimelineComment(context, authToken, commentId, reason)

            if (!response.success) {
                Timber.e("Failed to report timeline comment: ${response.statusCode}")
                onAPIRequestFailed(context, response)
            }

            return response
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to report timeline comment")
            return NetworkResponse(false)
        }
    }

    fun deleteEmail(context: Context, email: String): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            if (!validateSession(context) || authToken.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            val response = NetworkDelegate.deleteEmailAddress(context, authToken, email)

            if (!response.success) {
                Timber.e("Failed to delete email address: ${response.statusCode}")
                onAPIRequestFailed(context, response)
            }

            return response
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to delete email address")
            return NetworkResponse(false)
        }
    }

    fun getOrganizationIdentities(context: Context, orgId: Long): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            if (!validateSession(context) || authToken.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            val response = NetworkDelegate.getOrganizationIdentities(context, authToken, orgId)

            if (response.success) {
                // If data is not a String, this cast throws. The catch below then reports a
                // failure even though the request succeeded, and parseOrgIdentities is not
                // reached.
                val json = response.data as String
                parseOrgIdentities(orgId, JSONArray(json))
            } else {
                Timber.e("Failed to retrieve list of organization identities: ${response.statusCode}")
                onAPIRequestFailed(context, response)
            }

            return response
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to retrieve list of organization identities")
            return NetworkResponse(false)
        }
    }

    fun getOrganizationIdentityAuthForm(context: Context, sourceId: Long): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            if (!validateSession(context) || authToken.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            val response = NetworkDelegate.getOrganizationIdentityAuthForm(context, authToken, sourceId)

            if (!response.success) {
                Timber.e("Failed to retrieve identity auth form info: ${response.statusCode}")
                onAPIRequestFailed(context, response)
            }

            return response
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to retrieve identity auth form info")
            return NetworkResponse(false)
        }
    }
}
