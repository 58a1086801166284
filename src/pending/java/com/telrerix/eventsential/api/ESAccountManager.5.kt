package com.telrerix.eventsential.api

import android.content.Context
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.Message
import com.telrerix.eventsential.greendao.TimelineComment
import com.telrerix.eventsential.greendao.TimelinePost
import com.telrerix.eventsential.greendao.dao.TimelineCommentDao
import com.telrerix.eventsential.greendao.dao.TimelineLikeDao
import com.telrerix.eventsential.greendao.dao.TimelinePostDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.PackedConversationSet
import com.telrerix.eventsential.model.PackedTimelinePostSet
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.SettingsManager
import com.telrerix.eventsential.util.Tools
import java.util.Date
import org.json.JSONObject
import timber.log.Timber

class ESAccountManager {

    // region Public Definitions

    // Downloads the timeline for an event (optionally narrowed to an event item), restores locally
    // reported flags, purges posts older than a returned discontinuity and then stores the data.
    fun pullTimelineFromAPI(ctx: Context, eventId: Long, eventItemId: Long?, cursor: Long?, olderThanCursor: Boolean?, explicitUrl: String?, markAffectedSnapshotsAsOutdated: Boolean): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            // A logged-in user needs a valid session and token; otherwise the request is made without them
            if (isLoggedIn(ctx) && (!validateSession(ctx) || authToken.isNullOrBlank()))
                // -998 marks a failed session or token check, and the same code is used by every
                // request here. A user who is not logged in skips this check and fetches with a
                // null or blank token.
                return NetworkResponse(false, -998)

            val resp = NetworkDelegate.getTimeline(ctx, authToken, eventId, eventItemId, cursor, olderThanCursor, explicitUrl)

            if (!resp.success) {
                Timber.e("Timeline data import failed")
                onAPIRequestFailed(ctx, resp)
                return resp
            }

            // Null data counts as a failure, but it returns no status code and does not go through
            // onAPIRequestFailed.
            val parsedData = resp.data as PackedTimelinePostSet? ?: run {
                Timber.e("Failed to parse timeline data")
                return NetworkResponse(false)
            }

            // If daoSession is null, the !! below throws and the outer catch turns it into
            // NetworkResponse(false).
            val daoSession = ESApp.getInstance().daoSession

            // Before inserting the data from the server into the database, cache the timeline posts
            // and comments, if any, that the user has reported, so that we can restore that flag
            // after insertion.
            val reportedPosts: MutableList<TimelinePost> = daoSession!!.timelinePostDao.queryBuilder()
                    .where(TimelinePostDao.Properties.HasBeenReportedByUser.eq(true))
                    .list()

            val reportedComments: MutableList<TimelineComment> = daoSession.timelineCommentDao.queryBuilder()
                    .where(TimelineCommentDao.Properties.HasBeenReportedByUser.eq(true))
                    .list()

            // Only the IDs are kept, because the posts parsed from the server are new objects and
            // are matched to the stored flags by id.
            val reportedPostIds: MutableList<Long?> = ArrayList<Long?>()
            for (post in reportedPosts) reportedPostIds.add(post.id)

            val reportedCommentIds: MutableList<Long?> = ArrayList<Long?>()
            for (comment in reportedComments) reportedCommentIds.add(comment.id)

            // Set has-been-reported flags, if necessary
            if (parsedData.posts != null) {
                for (container in parsedData.posts!!) {
                    val p: TimelinePost? = container.post

                    if (p != null) {
                        if (reportedPostIds.size > 0 && reportedPostIds.contains(p.id)) {
                            p.hasBeenReportedByUser = true
                        }

                        if (container.comments != null) {
                            for (timelineComment in container.comments!!) {
                                if (reportedCommentIds.size > 0 && reportedCommentIds.contains(timelineComment.id)) {
                                    timelineComment.hasBeenReportedByUser = true
                                }
                            }
                        }
                    }
                }
            }

            // Take cleanup actions if necessary
            if (Extensions.isPositive(parsedData.discontinuity)) {
                // Post IDs must be collected before the delete below runs, or the comments and
                // likes of the purged posts could no longer be found.
                val postIds = HashSet<Long?>()

                val postQB = daoSession.timelinePostDao.queryBuilder().where(
                        TimelinePostDao.Properties.EventId.eq(eventId),
                        TimelinePostDao.Properties.Timestamp.lt(parsedData.discontinuity))

                // Revise query to include event item ID if applicable
                if (Extensions.isPositive(eventItemId))
                    // where() adds to the same builder, so both the list() and the delete use the
                    // narrowed query.
                    postQB.where(TimelinePostDao.Properties.EventItemId.isNotNull, TimelinePostDao.Properties.EventItemId.eq(eventItemId))

                val orphanedPosts: MutableList<TimelinePost> = postQB.list()

                for (post in orphanedPosts) {
                    postIds.add(post.id)
                }

                // greenDAO deletes the rows but leaves any already loaded entities in the
                // session's identity scope.
                postQB.buildDelete().executeDeleteWithoutDetachingEntities()

                // Delete comments and likes that belong to the posts
                val commentQB = daoSession.timelineCommentDao.queryBuilder().where(TimelineCommentDao.Properties.TimelinePostId.`in`(postIds))
                commentQB.buildDelete().executeDeleteWithoutDetachingEntities()

                val likeQB = daoSession.timelineLikeDao.queryBuilder().where(TimelineLikeDao.Properties.TimelinePostId.`in`(postIds))
                likeQB.buildDelete().executeDeleteWithoutDetachingEntities()

                // The event is loaded again after the deletes so the new discontinuity is written
                // onto the stored row.
                val changedEvent: Event? = daoSession.eventDao.load(eventId)

                if (changedEvent != null) {
                    // Set the event's discontinuity marker so that we know not to come back for orphaned (now deleted) data
                    changedEvent.setLastSocialTimelineDiscontinuity(parsedData.discontinuity)
                    daoSession.eventDao.update(changedEvent)

                    val selectedEvent = ESApp.getInstance().selectedEvent

                    if (selectedEvent != null && selectedEvent.id != null) {
                        val selectedEventId = selectedEvent.id as Long
                        if (selectedEventId == eventId) {
                            // The app-wide selected event is swapped for the updated instance so
                            // in-memory readers see the new discontinuity.
                            ESApp.getInstance().selectedEvent = changedEvent
                        }
                    }
                }
            }

            // Insert or update data based on above logic
            insertOrUpdateTimelineData(ctx, eventItemId, parsedData, markAffectedSnapshotsAsOutdated)
            return resp
        } catch (e: Exception) {
            Timber.e(e, "Failed to download timeline from API")
            return NetworkResponse(false)
        }
    }

    // Fetches announcements for an organization that supports them. The organization's latest known
    // announcements version is only sent when not paging back with olderThan.
    fun pullOrganizationAnnouncementsFromAPI(ctx: Context, orgId: Long, olderThan: Long?, explicitUrl: String?): NetworkResponse {
        val org = ESApp.getInstance().daoSession!!.tenantDao.load(orgId)

        if (org == null) {
            Timber.e("Failed to locate organization ID $orgId")
            return NetworkResponse(false)
        }

        // A null hasBologna counts as unsupported.
        if (org.hasBologna != true) {
            Timber.e("Organization $orgId doesn't currently support organization announcements.")
            return NetworkResponse(false)
        }

        val token = TokenManager.get()
        val authToken = token?.authToken

        // A logged-in user needs a valid session and token; otherwise the request is made without them
        if (isLoggedIn(ctx) && (!validateSession(ctx) || authToken.isNullOrBlank())) {
            Timber.e("Failed to fetch organization announcements because the user's session couldn't be validated")
            return NetworkResponse(false, -998)
        }

        var resp: NetworkResponse = NetworkDelegate.getOrganizationAnnouncements(
                ctx,
                authToken,
                orgId,
                org.previewCode,
                if (olderThan == null) org.alertsLatestVersion else null,
                olderThan,
                explicitUrl)

        // Null data counts as a failure and keeps the status code. Unlike the message calls, this
        // path does not call onAPIRequestFailed.
        if (!resp.success || resp.data == null) {
            Timber.e("Tried to fetch organization announcements, but failed: " + resp.statusCode)
            return NetworkResponse(false, resp.statusCode)
        }

        try {
            // resp.data must be a JSON string. A parse error or a false result replaces resp with
            // a failure that has no status code.
            if (!parseOrganizationAnnouncements(JSONObject(resp.data as String), orgId))
                resp = NetworkResponse(false)
        } catch (ex: Exception) {
            Timber.e(ex, "Exception caught while fetching organization announcements")
            resp = NetworkResponse(false)
        }

        return resp
    }

    fun getAllMessages(ctx: Context): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            // Only proceed if we've gotten user authentication for this request
            if (!validateSession(ctx) || authToken.isNullOrBlank())
                return NetworkResponse(false, -998)

            // Only messages newer than the latest stored message timestamp are requested.
            val resp = NetworkDelegate.getMessages(
                    ctx,
                    authToken,
                    null,
                    null,
                    null,
                    getLatestMessageTimestamp(ctx),
                    null,
                    null)

            if (!resp.success) {
                Timber.e("Account-wide message data import failed")
                onAPIRequestFailed(ctx, resp)
                return resp
            }

            // A null or wrongly typed payload throws here, and the catch turns it into
            // NetworkResponse(false).
            val conversationSet = resp.data as PackedConversationSet

            val finalResp = insertOrUpdateMessages(ctx, conversationSet, null, null, null)

            // The last-checked time uses the device clock and is recorded only after the messages
            // were stored.
            if (finalResp.success)
                SettingsManager.setLastCheckedAllMessagesTimestamp(ctx, Date().time)

            return finalResp
        } catch (e: Exception) {
            Timber.e(e, "Failed to download messages from API")
            return NetworkResponse(false)
        }
    }

    fun getMessagesForEvent(ctx: Context, eventId: Long): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            // Only proceed if we've gotten user authentication for this request
            if (!validateSession(ctx) || authToken.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            // -997 means the event is not approved for social features. It is checked only after
            // authentication passes.
            if (!isApprovedForSocialFeatures(eventId)) {
                return NetworkResponse(false, -997)
            }

            val resp = NetworkDelegate.getMessages(
                    ctx,
                    authToken,
                    null,
                    eventId,
                    null,
                    getLastEventMessageTimestamp(ctx, eventId),
                    null,
                    null)

            if (!resp.success) {
                Timber.e("Message data import failed for event ID $eventId")
                onAPIRequestFailed(ctx, resp)
                return resp
            }

            val conversationSet = resp.data as PackedConversationSet

            // The result of storing the messages is returned, not the network response.
            return insertOrUpdateMessages(ctx, conversationSet, null, eventId, null)
        } catch (e: Exception) {
            Timber.e(e, "Failed to download messages from API")
            return NetworkResponse(false)
        }
    }

    fun getMessagesForOrganization(ctx: Context, orgId: Long): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            // Only proceed if we've gotten user authentication for this request
            if (!validateSession(ctx) || authToken.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            val resp = NetworkDelegate.getMessages(
                    ctx,
                    authToken,
                    orgId,
                    null,
                    null,
                    getLastOrgMessageTimestamp(ctx, orgId),
                    null,
                    null)

            if (!resp.success) {
                Timber.e("Message data import failed for org ID $orgId")
                onAPIRequestFailed(ctx, resp)
                return resp
            }

            val conversationSet = resp.data as PackedConversationSet

            return insertOrUpdateMessages(ctx, conversationSet, orgId, null, null)
        } catch (e: Exception) {
            Timber.e(e, "Failed to download messages from API")
            return NetworkResponse(false)
        }
    }

    fun getOrganizationMessageThread(ctx: Context, orgId: Long, otherUserId: String, since: Long?, olderThan: Long?, explicitUrl: String?): NetworkResponse {
        return getMessageThread(ctx, orgId, Constants.ESContext.ORGANIZATION, otherUserId, since, olderThan, explicitUrl)
    }

    fun getEventMessageThread(ctx: Context, eventId: Long, otherUserId: String, since: Long?, olderThan: Long?, explicitUrl: String?): NetworkResponse {
        return getMessageThread(ctx, eventId, Constants.ESContext.EVENT, otherUserId, since, olderThan, explicitUrl)
    }

    private fun getMessageThread(ctx: Context, esContextId: Long, esContext: Constants.ESContext, otherUserId: String, since: Long?, olderThan: Long?, explicitUrl: String?): NetworkResponse {
        try {
            // A blank otherUserId is allowed only when an explicit URL is given. This throw and
            // the checks in sendMessageToUser are caught below and turn into
            // NetworkResponse(false).
            if (explicitUrl.isNullOrBlank() && otherUserId.isBlank())
                throw IllegalArgumentException("OtherUserID is required.")

            val token = TokenManager.get()
            val authToken = token?.authToken

            // Only proceed if we've gotten user authentication for this request
            if (!validateSession(ctx) || authToken.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            // The context decides whether esContextId is passed as the organization ID or as the
            // event ID.
            val resp: NetworkResponse = when (esContext) {
                Constants.ESContext.ORGANIZATION -> NetworkDelegate.getMessages(
                        ctx,
                        authToken,
                        esContextId,
                        null,
                        otherUserId,
                        since,
                        olderThan,
                        explicitUrl)
                Constants.ESContext.EVENT -> NetworkDelegate.getMessages(
                        ctx,
                        authToken,
                        null,
                        esContextId,
                        otherUserId,
                        since,
                        olderThan,
                        explicitUrl)
            }

            if (!resp.success) {
                Timber.e("Message data import failed")
                onAPIRequestFailed(ctx, resp)
                return resp
            }

            val packedConversationSet = resp.data as PackedConversationSet

            // Store the conversation under the organization or event it was fetched for
            when (esContext) {
                Constants.ESContext.EVENT -> {
                    // The result of storing the thread is ignored, so the network response is
                    // returned even if storing fails.
                    insertOrUpdateMessages(ctx, packedConversationSet, null, esContextId, otherUserId)
                }
                Constants.ESContext.ORGANIZATION -> {
                    insertOrUpdateMessages(ctx, packedConversationSet, esContextId, null, otherUserId)
                }
            }

            return resp
        } catch (e: Exception) {
            Timber.e(e, "Failed to download conversation from API")
            return NetworkResponse(false)
        }
    }

    // To send a message, supply either an organization ID or an event ID, plus the ESUserID for the other party
    fun sendMessageToUser(context: Context, orgId: Long?, eventId: Long?, otherUserId: String, messageId: String, content: String): NetworkResponse {
        try {
            // Exactly one of orgId and eventId must be given. These throws are caught below and
            // give NetworkResponse(false) with no status code.
            if (orgId == null && eventId == null)
                throw IllegalArgumentException("OrgId or EventId is required.")

            if (orgId != null && eventId != null)
                throw IllegalArgumentException("OrgId and EventId are mutually-exclusive.")

            if (otherUserId.isBlank())
                throw IllegalArgumentException("OtherUserID is required.")

            if (messageId.isBlank())
                throw IllegalArgumentException("Message ID is required.")

            if (content.isBlank())
                throw IllegalArgumentException("A message is required.")

            var resp: NetworkResponse
            val token = TokenManager.get()
            val authToken = token?.authToken

            // Don't proceed if we haven't gotten user authentication for this request
            if (!validateSession(context) || authToken.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            // messageId is supplied by the caller. The stored message below takes its ID from the
            // server response instead.
            resp = NetworkDelegate.sendMessage(context, authToken, messageId, orgId, eventId, otherUserId, content)

            if (!resp.success) {
                Timber.e("Failed to send message")
                onAPIRequestFailed(context, resp)
                return resp
            } else {
                // A response that is not JSON throws and is reported as a send failure, even
                // though the server accepted the message.
                val jMessage = JSONObject(resp.data as String)

                // A missing "timestamp" field becomes 0 through optLong.
                val newMessage = Message(
                        Tools.optString(jMessage, "id"),
                        otherUserId,
                        orgId,
                        eventId,
                        true,
                        Tools.optString(jMessage, "content"),
                        Tools.parseDateString(Tools.optString(jMessage, "sentOn")),
                        jMessage.optLong("timestamp"),
                        true
                )

                // insertOrReplace overwrites any stored message with the same ID, so repeated
                // responses do not create duplicates.
                ESApp.getInstance().daoSession!!.messageDao.insertOrReplace(newMessage)

                // On success, callers get the stored Message in data instead of the raw JSON
                // string.
                resp.data = newMessage

                Timber.v("Message sent successfully.")
            }

            return resp
        } catch (e: Exception) {
            Timber.e(e, "Failed to send message")
            return NetworkResponse(false)
        }
    }

    // endregion Public Definitions
}
