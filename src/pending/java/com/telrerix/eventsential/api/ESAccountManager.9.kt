package com.telrerix.eventsential.api

import android.content.Context
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.greendao.Message
import com.telrerix.eventsential.greendao.SocialProfile
import com.telrerix.eventsential.greendao.TenantSocialProfile
import com.telrerix.eventsential.greendao.TimelineComment
import com.telrerix.eventsential.greendao.TimelineLike
import com.telrerix.eventsential.greendao.TimelinePost
import com.telrerix.eventsential.greendao.dao.DaoSession
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.greendao.dao.EventDirectoryEntryDao
import com.telrerix.eventsential.greendao.dao.MessageDao
import com.telrerix.eventsential.greendao.dao.SocialProfileDao
import com.telrerix.eventsential.greendao.dao.TenantSocialProfileDao
import com.telrerix.eventsential.greendao.dao.TimelineCommentDao
import com.telrerix.eventsential.greendao.dao.TimelineLikeDao
import com.telrerix.eventsential.greendao.dao.TimelinePostDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotPostDao
import com.telrerix.eventsential.model.PackedConversationSet
import com.telrerix.eventsential.model.PackedTimelinePost
import com.telrerix.eventsential.model.PackedTimelinePostSet
import com.telrerix.eventsential.util.Extensions.isPositive
import com.telrerix.eventsential.util.SettingsManager
import com.telrerix.eventsential.util.Tools

import timber.log.Timber

object ESAccountManager {

    fun insertOrUpdateTimelineData(context: Context,
                                   eventItemId: Long?,
                                   postSet: PackedTimelinePostSet,
                                   markAffectedSnapshotsAsOutdated: Boolean) {

        // All the entities to be inserted in batch after the loop
        val posts: MutableList<TimelinePost> = mutableListOf()
        val posters: MutableList<SocialProfile> = mutableListOf()
        val comments: MutableList<TimelineComment> = mutableListOf()
        val likes: MutableList<TimelineLike> = mutableListOf()

        // IDs of the received posts, whose prior comments and likes get cleared:
        val removedPostIds: MutableSet<Long?> = mutableSetOf()

        val daoSession: DaoSession = ESApp.instance.daoSession
        val eventDao: EventDao = daoSession.eventDao
        postSet.posters?.let { posters.addAll(it) }
        // Zero and negative event IDs are treated as absent.
        var eventId: Long? = postSet.eventId.takeIf { it.isPositive() }
        if (eventId != null) {
            eventDao.load(eventId)?.let { event ->

                // If we are inserting the latest set of posts into the timeline, rather than
                // showing another cached snapshot, we still do want to store the continuation
                // cursor so we can use it when the user later requests older posts.
                if ((null == eventItemId || 0L == eventItemId) && postSet.cursor.isPositive()) {
                    // The cursor is only stored when no event item (null or 0) is given and the
                    // cursor is positive.
                    event.socialTimelineCursor = postSet.cursor
                }

                if (postSet.pageSize.isPositive()) {
                    event.socialTimelinePageSize = postSet.pageSize
                }

                if (postSet.discontinuity.isPositive()) {
                    Timber.v("API response indicates a discontinuity at ${postSet.discontinuity}")
                    event.lastSocialTimelineDiscontinuity = postSet.discontinuity
                    // Cached posts of the selected event with a timestamp strictly below the
                    // discontinuity are deleted. Entities already loaded stay attached to the
                    // session and are not detached.
                    daoSession.timelinePostDao
                            .queryBuilder()
                            .where(TimelinePostDao.Properties.EventId.eq(ESApp.instance.selectedEvent?.id),
                                   TimelinePostDao.Properties.Timestamp.lt(postSet.discontinuity))
                            .buildDelete()
                            .executeDeleteWithoutDetachingEntities()
                }
                eventDao.update(event)
                // This replaces the in-memory selected event with the instance just updated, but
                // only when it is the same event.
                if (ESApp.instance.selectedEvent?.id != null && ESApp.instance.selectedEvent?.id == eventId) {
                    ESApp.instance.selectedEvent = event
                }
            }
        }

        for (p: PackedTimelinePost in postSet.posts ?: listOf()) {
            p.post?.let {
                posts.add(it)
                // A post without an ID adds null to this set.
                removedPostIds.add(it.id)
            }
            p.comments?.let { cs ->
                cs.forEach { c ->
                    comments.add(c)
                }
            }
            p.likes?.let { likes.addAll(it) }
        }

        // Upsert any new posters as social profiles...
        if (posters.isNotEmpty()) {
            if (null == eventId) {
                // The event ID is taken from the first poster only when the set carried no
                // positive one. The snapshot and pending-ID steps further down use this value too.
                eventId = posters.iterator().next().eventId
            }
            val distinctProfileUserIds = mutableSetOf<String>()
            val finalPosters = mutableListOf<SocialProfile>()
            val existingServerProfiles = daoSession.socialProfileDao
                    .queryBuilder()
                    .where(SocialProfileDao.Properties.EventId.eq(eventId))
                    .list()
            val existingSelectedEventDirectoryProfileEntries =
                    daoSession.eventDirectoryEntryDao
                            .queryBuilder()
                            .where(EventDirectoryEntryDao.Properties.EventId.eq(eventId),
                                   EventDirectoryEntryDao.Properties.Type.eq("Profile"))
                            .list()

            // Don't bother re-inserting profiles we already know about from the server
            existingServerProfiles.forEach {
                if (!it.userId.isNullOrBlank()) {
                    distinctProfileUserIds.add(it.userId)
                }
            }

            // Don't bother re-inserting profiles we already know about from the event directory
            existingSelectedEventDirectoryProfileEntries.forEach { distinctProfileUserIds.add(it.id) }

            // Construct our final list of posters to upsert:
            posters.forEach { poster ->
                if (!poster.userId.isNullOrBlank()) {
                    // Adding to the set here keeps the first occurrence of a userId and drops
                    // later duplicates in the same response.
                    if (!distinctProfileUserIds.contains(poster.userId)) {
                        finalPosters.add(poster)
                        distinctProfileUserIds.add(poster.userId)
                    }
                }
            }
            if (finalPosters.isNotEmpty()) {
                ESApp.instance.daoSession.socialProfileDao.insertOrReplaceInTx(finalPosters)
            }
        }

        // Comments and likes of the received posts are deleted before inserting. Without this,
        // ones no longer sent by the server would remain. A set whose entries all lack a post
        // still passes this check.
        if (!postSet.posts.isNullOrEmpty()) {
            // Clear prior comments and likes of the received posts before storing the new data:
            daoSession.timelineCommentDao
                    .queryBuilder()
                    .where(TimelineCommentDao.Properties.TimelinePostId.`in`(removedPostIds))
                    .buildDelete()
                    .forCurrentThread()
                    .executeDeleteWithoutDetachingEntities()
            daoSession.timelineLikeDao
                    .queryBuilder()
                    .where(TimelineLikeDao.Properties.TimelinePostId.`in`(removedPostIds))
                    .buildDelete()
                    .forCurrentThread()
                    .executeDeleteWithoutDetachingEntities()
            // Each of these three inserts runs in its own transaction.
            daoSession.timelinePostDao.insertOrReplaceInTx(posts)
            daoSession.timelineCommentDao.insertOrReplaceInTx(comments)
            daoSession.timelineLikeDao.insertOrReplaceInTx(likes)
        }

        if (markAffectedSnapshotsAsOutdated) {
            val pendingTimelinePostIds = SettingsManager.getPendingTimelinePostIds(context, eventId)
            val referencedTimelineAndEventItemIds: MutableSet<Long> = mutableSetOf()
            val referencedTimelineOnlyIds: MutableSet<Long?> = mutableSetOf()
            var hasPendingPosts = false
            val stillPendingTimelinePostIds: MutableSet<Long> = mutableSetOf()
            // Matched pending IDs are removed from this copy. Posts that confirm a pending ID do
            // not mark snapshots outdated. For example, with posts {5, 6} and pending {6}, the
            // stored set becomes empty and only post 5 is referenced.
            stillPendingTimelinePostIds.addAll(pendingTimelinePostIds)
            posts.forEach {
                if (pendingTimelinePostIds.contains(it.id)) {
                    stillPendingTimelinePostIds.remove(it.id)
                    hasPendingPosts = true
                } else {
                    referencedTimelineOnlyIds.add(it.id)
                    if (it.eventItemId.isPositive()) {
                        referencedTimelineAndEventItemIds.add(it.eventItemId)
                    }
                }
            }

            // Mark any existing snapshots as outdated if they match our updated set of posts:
            if (referencedTimelineOnlyIds.isNotEmpty()) {
                // This selects snapshots of this event that have no event item (null or 0) or
                // whose event item is referenced by a received post.
                val outdatedSnapshots = daoSession.timelineSnapshotDao.queryBuilder()
                        .where(TimelineSnapshotDao.Properties.EventId.eq(eventId))
                        .whereOr(TimelineSnapshotDao.Properties.EventItemId.isNull(),
                                 TimelineSnapshotDao.Properties.EventItemId.eq(0L),
                                 TimelineSnapshotDao.Properties.EventItemId.`in`(referencedTimelineAndEventItemIds))
                        .list()
                for (outdatedSnapshot in outdatedSnapshots) {
                    outdatedSnapshot.isOutdated = true
                }
                daoSession.timelineSnapshotDao.updateInTx(outdatedSnapshots)
            }

            // Maintain the set of pending posts as we just obtained confirmation from the server that some
            // of the keys of pending posts we sent in exist
            if (hasPendingPosts) {
                // The setting is written only when a pending ID was matched, so it is left
                // untouched otherwise.
                SettingsManager.setPendingTimelinePostIds(context, eventId, stillPendingTimelinePostIds)
            }
        }

        // The fallback after the elvis is never reached because of this check.
        if (!postSet.removedPostIds.isNullOrEmpty()) {
            val definitelyRemovedPostIds = postSet.removedPostIds ?: mutableSetOf()

            // Mark any cached posts we have as removed
            val trashedPosts = daoSession.timelinePostDao
                    .queryBuilder()
                    .where(TimelinePostDao.Properties.Id.`in`(definitelyRemovedPostIds))
                    .list()
            // Removed posts are flagged rather than deleted, so their rows and snapshot links
            // remain.
            trashedPosts.forEach { it.isRemoved = true }
            daoSession.timelinePostDao.updateInTx(trashedPosts)

            // Also mark any already-stored snapshots as having a trashed post
            val trashedSnapshotPosts = daoSession.timelineSnapshotPostDao
                    .queryBuilder()
                    .where(TimelineSnapshotPostDao.Properties.PostId.`in`(definitelyRemovedPostIds))
                    .list()
            // Snapshot entries are flagged the same way, so stored snapshots can reflect removed
            // posts.
            trashedSnapshotPosts.forEach { it.isRemoved = true }
            daoSession.timelineSnapshotPostDao.updateInTx(trashedSnapshotPosts)
        }
    }

    private fun insertOrUpdateMessages(context: Context,
                                       conversationSet: PackedConversationSet,
                                       orgId: Long? = null,
                                       eventId: Long? = null,
                                       otherUserId: String? = null): NetworkResponse {
        val messages = mutableListOf<Message>()
        val messageDao = ESApp.instance.daoSession.messageDao
        val conversations = conversationSet.conversations

        // Loaded conversations may include profiles we don't know about yet:
        val socialProfileDao = ESApp.instance.daoSession.socialProfileDao
        val existingSocialProfileInstances = mutableSetOf<String>()
        val socialProfilesToAdd = mutableListOf<SocialProfile>()
        // A non-positive eventId or a blank otherUserId is passed as null.
        for (p in Tools.locateEventUserProfilesList(ESApp.instance.daoSession,
                                                    if (eventId.isPositive()) eventId else null,
                                                    if (otherUserId.isNullOrBlank()) null else listOf(otherUserId))) {
            existingSocialProfileInstances.add(p.profile.id)
        }

        val tenantSocialProfileDao = ESApp.instance.daoSession.tenantSocialProfileDao
        val existingTenantSocialProfileInstances = mutableSetOf<String>()
        val tenantSocialProfilesToAdd = mutableListOf<TenantSocialProfile>()

        // The tenant profiles loaded here are scoped by organisation only when orgId is positive,
        // and by user only when otherUserId is not blank.
        val existingTenantSocialProfiles: List<TenantSocialProfile> =
                if (orgId.isPositive()) {
                    if (otherUserId.isNullOrBlank()) {
                        tenantSocialProfileDao
                                .queryBuilder()
                                .where(TenantSocialProfileDao.Properties.TenantId.eq(orgId))
                                .list()
                    } else {
                        tenantSocialProfileDao
                                .queryBuilder()
                                .where(TenantSocialProfileDao.Properties.TenantId.eq(orgId),
                                       TenantSocialProfileDao.Properties.UserId.eq(otherUserId))
                                .list()
                    }
                } else {
                    if (otherUserId.isNullOrBlank()) {
                        tenantSocialProfileDao.loadAll()
                    } else {
                        tenantSocialProfileDao
                                .queryBuilder()
                                .where(TenantSocialProfileDao.Properties.UserId.eq(otherUserId))
                                .list()
                    }
                }

        existingTenantSocialProfileInstances.addAll(existingTenantSocialProfiles.map { it.userId })

        // Conversations without another user ID contribute no messages and no profiles.
        conversations.forEach { c ->
            if (c.otherUserId.isNullOrBlank()) {

                // Should never happen
                Timber.e("No other user ID specified for conversation!")
            } else {
                messages.addAll(c.messages)

                // The server reports a discontinuity: drop the cached messages of this conversation
                // so they are replaced by the returned ones.
                if (c.discontinuity.isPositive() && !otherUserId.isNullOrBlank() && (eventId.isPositive() || orgId.isPositive())) {
                    messageDao.queryBuilder()
                            .where(MessageDao.Properties.OtherPartyId.eq(otherUserId))
                            .apply {
                                if (eventId.isPositive()) {
                                    this.where(MessageDao.Properties.EventId.eq(eventId))
                                } else {
                                    this.where(MessageDao.Properties.TenantId.eq(orgId))
                                            .whereOr(MessageDao.Properties.EventId.isNull(), MessageDao.Properties.EventId.eq(0L))
                                }
                            }
                            .buildDelete()
                            .forCurrentThread()
                            .executeDeleteWithoutDetachingEntities()
                }

                // Also keep track of when the conversation was last viewed, server-side, through an outbound
                // message
                var latestOutboundTimestamp = 0L
                var latestOutboundMessage: Message? = null
                c.messages.forEach { oneMessage ->
                    if (latestOutboundTimestamp < oneMessage.timestamp && oneMessage.isOutgoing) {
                        latestOutboundMessage = oneMessage
                        latestOutboundTimestamp = oneMessage.timestamp
                    }
                }
                if (latestOutboundTimestamp > 0 && null != latestOutboundMessage) {
                    SettingsManager.setLastOutgoingMessageTimestamp(context, latestOutboundMessage!!.eventId, latestOutboundMessage!!.otherPartyId, latestOutboundTimestamp)
                }
                // An event profile takes precedence. If the event profile already exists, no
                // tenant profile is created either. Adding to the set prevents duplicate profiles
                // across conversations.
                if (c.eventId.isPositive() && !existingSocialProfileInstances.contains(c.otherUserId)) {
                    val p = SocialProfile(c.otherUserId,
                                          c.eventId,
                                          "Profile",
                                          c.otherUserId,
                                          null,
                                          c.otherUserEmailHash,
                                          c.otherUserGivenName,
                                          c.otherUserFamilyName,
                                          c.otherUserTitle,
                                          c.otherUserOrganization,
                                          null,
                                          null,
                                          null,
                                          c.otherUserPictureUrl,
                                          null,
                                          null,
                                          null,
                                          true,
                                          false,
                                          true,
                                          null)
                    socialProfilesToAdd.add(p)
                    existingSocialProfileInstances.add(c.otherUserId)
                } else if (c.tenantId.isPositive() && !existingTenantSocialProfileInstances.contains(c.otherUserId)) {
                    val p = TenantSocialProfile(null,
                                                c.otherUserId,
                                                c.tenantId,
                                                c.otherUserEmailHash,
                                                c.otherUserGivenName,
                                                c.otherUserFamilyName,
                                                c.otherUserTitle,
                                                c.otherUserOrganization,
                                                c.otherUserPictureUrl,
                                                null,
                                                true,
                                                false,
                                                false,
                                                null)
                    tenantSocialProfilesToAdd.add(p)
                    existingTenantSocialProfileInstances.add(c.otherUserId)
                }
            }
        }

        // Add any new social profiles with which we have had message transactions.
        if (socialProfilesToAdd.isNotEmpty()) {
            socialProfileDao.insertOrReplaceInTx(socialProfilesToAdd)
        }
        if (tenantSocialProfilesToAdd.isNotEmpty()) {
            tenantSocialProfileDao.insertOrReplaceInTx(tenantSocialProfilesToAdd)
        }

        // IDs of all messages already stored in the database:
        val previouslyKnownOutboundMessges: MutableSet<Long> = mutableSetOf()
        // This loads every stored message, regardless of event, organisation or party.
        messageDao.loadAll().forEach { m -> if (!previouslyKnownOutboundMessges.contains(m.id)) previouslyKnownOutboundMessges.add(m.id) }

        // IDs of the stored messages already marked as read:
        val readInboundMessages: MutableSet<Long> = mutableSetOf()
        val markedReadMessages = messageDao
                .queryBuilder()
                .where(MessageDao.Properties.IsRead.eq(true))
                .apply {
                    // If eventId is non-null and nonzero, only the event filter applies. The
                    // organisation filter is used only when eventId is null or 0, and neither
                    // applies when both are null or 0.
                    eventId?.takeUnless { it == 0L }?.let { this.where(MessageDao.Properties.EventId.eq(eventId)) }
                            ?: orgId?.takeUnless { it == 0L }?.let { this.where(MessageDao.Properties.TenantId.eq(orgId)) }
                }
                .apply {
                    otherUserId?.takeUnless { it.isBlank() }?.let { this.where(MessageDao.Properties.OtherPartyId.eq(otherUserId)) }
                }
                .list()
        markedReadMessages.forEach { m -> if (!readInboundMessages.contains(m.id)) readInboundMessages.add(m.id) }

        val finalMessages: MutableList<Message> = mutableListOf()

        // Mark the messages that are implicitly read, and collect the new unread incoming ones
        for (m: Message in messages) {
            var ts: Long = m.timestamp

            // If the back-end told us about a more recent outbound message, infer that all prior
            // inbound messages from this sender must be viewed
            if (ts < SettingsManager.getLastOutgoingMessageTimestamp(context, m.eventId, m.otherPartyId)) {
                m.isRead = true
            }

            // Outgoing messages, and messages already marked as read locally, count as read.
            if (m.isOutgoing || readInboundMessages.contains(m.id)) {
                m.isRead = true
            }
            // Only incoming messages that were neither stored before nor read by any of the rules
            // above are collected.
            if (!m.isOutgoing && !previouslyKnownOutboundMessges.contains(m.id) && !readInboundMessages.contains(m.id) && !m.isRead) {
                finalMessages.add(m)
            }
        }
        // Sorted newest first by sentOn.
        finalMessages.sortWith(Comparator { m1, m2 -> m2.sentOn.compareTo(m1.sentOn) })
        // currentThrough is stored only for broad fetches, not for a single conversation. Event
        // scope takes precedence over organisation scope, which takes precedence over the global
        // timestamp.
        if ((otherUserId.isNullOrBlank()) && conversationSet.currentThrough.isPositive()) {

            // Store the timestamp of the latest message from the server, whether it is new or not,
            // so we do not show the user the "unread messages" prompt for things they may have seen
            // already.
            // Only do this when obtaining broad message updates, obviously not a conversation-specific view.
            conversationSet.currentThrough?.let { currentThrough ->
                if (eventId != null && eventId.isPositive()) {
                    setLatestEventMessageTimestamp(context, eventId, currentThrough)
                } else if (orgId != null && orgId.isPositive()) {
                    setLatestOrgMessageTimestamp(context, orgId, currentThrough)
                } else {
                    setLatestMessageTimestamp(context, currentThrough)
                }
            }
        }
        // Every received message is upserted, including those just marked read. It replaces any
        // row with the same key.
        messageDao.insertOrReplaceInTx(messages)
        // Always reports success.
        return NetworkResponse(true)
    }
}
