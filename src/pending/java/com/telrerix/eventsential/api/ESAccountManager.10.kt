package com.telrerix.eventsential.api

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.greendao.FavoritePerson
import com.telrerix.eventsential.greendao.GameLeaderboardConfiguration
import com.telrerix.eventsential.greendao.GameLeaderboardRanking
import com.telrerix.eventsential.greendao.GameLeaderboardUserScores
import com.telrerix.eventsential.greendao.Message
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.greendao.dao.FavoritePersonDao
import com.telrerix.eventsential.greendao.dao.GameLeaderboardRankingDao
import com.telrerix.eventsential.greendao.dao.MessageDao
import com.telrerix.eventsential.greendao.dao.TenantSocialProfileDao
import com.telrerix.eventsential.model.Conversation
import com.telrerix.eventsential.model.ESEmailAddress
import com.telrerix.eventsential.model.PackedGameLeaderboardData
import com.telrerix.eventsential.model.SocialProfileContainer
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import org.greenrobot.greendao.DaoException
import timber.log.Timber

class ESAccountManager {

    /**
     * Writes one event's leaderboard data in three steps: the configuration, then the user's own
     * scores, then the full ranking list. The response is always successful; any exception from a
     * DAO call goes to the caller.
     */
    private fun insertOrUpdateGameLeaderboardData(eventId: Long, data: PackedGameLeaderboardData): NetworkResponse {

        val gameLeaderboardConfigurationDao = ESApp.instance.daoSession.gameLeaderboardConfigurationDao
        val gameLeaderboardUserScoresDao = ESApp.instance.daoSession.gameLeaderboardUserScoresDao
        val gameLeaderboardRankingDao = ESApp.instance.daoSession.gameLeaderboardRankingDao

        // Insert/update configuration
        var localConfig = gameLeaderboardConfigurationDao.load(eventId)
        // An existing row is updated field by field and written back. A missing one is created
        // with eventId as its key, so there is at most one configuration per event.
        if (localConfig == null) {
            localConfig = GameLeaderboardConfiguration(
                    eventId,
                    data.config.includeTimelineLike,
                    data.config.pointsPerTimelineLike,
                    data.config.includeSessionEvaluation,
                    data.config.pointsPerSessionEvaluation,
                    data.config.includeBusinessCard,
                    data.config.pointsPerBusinessCard,
                    data.config.includeSessionCheckin,
                    data.config.pointsPerSessionCheckin,
                    data.config.includeExhibitorScan,
                    data.config.pointsPerExhibitorScan,
                    data.config.includeExhibitorCheckin,
                    data.config.pointsPerExhibitorCheckin,
                    data.config.endDate,
                    data.config.sponsorTitle,
                    data.config.sponsorImageUrl,
                    data.config.rulesTitle,
                    data.config.rulesText,
                    data.config.prizesTitle,
                    data.config.prizesText
            )
        } else {
            localConfig.includeTimelineLike = data.config.includeTimelineLike
            localConfig.pointsPerTimelineLike = data.config.pointsPerTimelineLike
            localConfig.includeSessionEvaluation = data.config.includeSessionEvaluation
            localConfig.pointsPerSessionEvaluation = data.config.pointsPerSessionEvaluation
            localConfig.includeBusinessCard = data.config.includeBusinessCard
            localConfig.pointsPerBusinessCard = data.config.pointsPerBusinessCard
            localConfig.includeSessionCheckin = data.config.includeSessionCheckin
            localConfig.pointsPerSessionCheckin = data.config.pointsPerSessionCheckin
            localConfig.includeExhibitorScan = data.config.includeExhibitorScan
            localConfig.pointsPerExhibitorScan = data.config.pointsPerExhibitorScan
            localConfig.includeExhibitorCheckin = data.config.includeExhibitorCheckin
            localConfig.pointsPerExhibitorCheckin = data.config.pointsPerExhibitorCheckin
            localConfig.endDate = data.config.endDate
            localConfig.sponsorTitle = data.config.sponsorTitle
            localConfig.sponsorImageUrl = data.config.sponsorImageUrl
            localConfig.rulesTitle = data.config.rulesTitle
            localConfig.rulesText = data.config.rulesText
            localConfig.prizesTitle = data.config.prizesTitle
            localConfig.prizesText = data.config.prizesText
        }
        // insertOrReplace covers both the new and the existing case in one call.
        gameLeaderboardConfigurationDao.insertOrReplace(localConfig)

        // Insert/update user scores
        if (data.userScores != null) {
            // User scores are also keyed by eventId, so each event has a single scores row.
            var localUserScores = gameLeaderboardUserScoresDao.load(eventId)
            if (localUserScores == null) {
                localUserScores = GameLeaderboardUserScores(
                        eventId,
                        data.userScores!!.timelineLikeCount,
                        data.userScores!!.timelineLikeScore,
                        data.userScores!!.sessionEvaluationCount,
                        data.userScores!!.sessionEvaluationScore,
                        data.userScores!!.businessCardCount,
                        data.userScores!!.businessCardScore,
                        data.userScores!!.sessionCheckinCount,
                        data.userScores!!.sessionCheckinScore,
                        data.userScores!!.exhibitorCheckinCount,
                        data.userScores!!.exhibitorCheckinScore,
                        data.userScores!!.exhibitorScanCount,
                        data.userScores!!.exhibitorScanScore,
                        data.userScores!!.totalScore,
                        data.userScores!!.rank,
                        data.userScores!!.isActive
                )
            } else {
                localUserScores.timelineLikeCount = data.userScores!!.timelineLikeCount
                localUserScores.timelineLikeScore = data.userScores!!.timelineLikeScore
                localUserScores.sessionEvaluationCount = data.userScores!!.sessionEvaluationCount
                localUserScores.sessionEvaluationScore = data.userScores!!.sessionEvaluationScore
                localUserScores.businessCardCount = data.userScores!!.businessCardCount
                localUserScores.businessCardScore = data.userScores!!.businessCardScore
                localUserScores.sessionCheckinCount = data.userScores!!.sessionCheckinCount
                localUserScores.sessionCheckinScore = data.userScores!!.sessionCheckinScore
                localUserScores.exhibitorCheckinCount = data.userScores!!.exhibitorCheckinCount
                localUserScores.exhibitorCheckinScore = data.userScores!!.exhibitorCheckinScore
                localUserScores.exhibitorScanCount = data.userScores!!.exhibitorScanCount
                localUserScores.exhibitorScanScore = data.userScores!!.exhibitorScanScore
                localUserScores.totalScore = data.userScores!!.totalScore
                localUserScores.rank = data.userScores!!.rank
                localUserScores.isActive = data.userScores!!.isActive
            }
            gameLeaderboardUserScoresDao.insertOrReplace(localUserScores)
        } else {
            // When the payload has no user scores, the stored row for this event is removed, so no
            // earlier scores remain for it.
            gameLeaderboardUserScoresDao.deleteByKey(eventId)
        }

        // Insert/update rankings
        gameLeaderboardRankingDao.queryBuilder()
                .where(GameLeaderboardRankingDao.Properties.EventId.eq(eventId))
                .buildDelete()
                .forCurrentThread()
                .executeDeleteWithoutDetachingEntities()
        // The rankings for this event were all deleted just above, so after the insert the stored
        // set matches data.ranking. An empty list leaves the event with no rankings. The null key
        // lets each row receive a new id.
        val rankings = mutableListOf<GameLeaderboardRanking>()
        for (r in data.ranking) {
            rankings += GameLeaderboardRanking(
                    null,
                    r.eventId,
                    r.tenantId,
                    r.score,
                    r.rank,
                    r.userId,
                    r.givenName,
                    r.familyName,
                    r.title,
                    r.organization,
                    r.pictureUrl,
                    r.emailHash,
                    r.messagingOption
            )
        }
        // All rankings are inserted in one transaction.
        gameLeaderboardRankingDao.insertOrReplaceInTx(rankings)

        // For example, a payload with 25 ranking entries logs "(25 rankings)".
        Timber.v("Successfully processed game leaderboard data for event $eventId (${rankings.count()} rankings)")
        return NetworkResponse(true)
    }

    /**
     * Builds one conversation per otherPartyId from the messages of this event. Messages with a
     * null otherPartyId are logged and skipped. Conversations whose partner has no profile are
     * left out of the result.
     */
    fun getConversationsForEvent(eventId: Long): List<Conversation> {

        val messageDao = ESApp.instance.daoSession.messageDao
        val conversations = mutableListOf<Conversation>()

        // Get all messages (both sent and received)
        val allMessages = messageDao
                .queryBuilder()
                .where(MessageDao.Properties.EventId.eq(eventId))
                .list()

        // Group messages into conversations by otherPartyId, track processed partners
        val conversationPartnerIds = mutableListOf<String>()
        for (msg in allMessages) {
            val otherPartyId = msg.otherPartyId
            if (otherPartyId != null) {
                // The partner id is recorded before the profile lookup. If that lookup fails, the
                // partner's later messages reach the else branch, find no conversation and try the
                // lookup again.
                if (!conversationPartnerIds.contains(otherPartyId)) {
                    // New conversation partner; start a new conversation
                    conversationPartnerIds += otherPartyId
                    val conversationToAdd = createNewConversationFromMessage(msg, false)
                    conversationToAdd?.let {
                        conversations += it
                    }
                } else {
                    // Try and add to existing conversation
                    var conversationToUpdate: Conversation? = null
                    var conversationIndexToUpdate = 0
                    for (c in conversations) {
                        try {
                            // Conversations are matched by the userId of their profile. The list
                            // only holds conversations that have a profile.
                            if (c.otherUserProfile != null && c.otherUserProfile!!.userId == otherPartyId) {
                                conversationToUpdate = c
                                conversationIndexToUpdate = conversations.indexOf(conversationToUpdate)
                                break
                            }
                        } catch (ex: Exception) {
                            Timber.e(ex, "Unable to add message to conversation")
                        }
                    }
                    if (conversationToUpdate != null) {
                        conversationToUpdate.messages.add(msg)
                        // latestMessageTimestamp only moves forward. With messages sent at 10:00
                        // and then 09:00, it stays at 10:00.
                        if (msg.sentOn.after(conversationToUpdate.latestMessageTimestamp)) {
                            conversationToUpdate.latestMessageTimestamp = msg.sentOn
                        }
                        // A null isRead counts as unread, as does false.
                        if (msg.isRead == null || !msg.isRead) {
                            conversationToUpdate.unreadMessageCount += 1
                        }
                        conversations[conversationIndexToUpdate] = conversationToUpdate
                    } else {
                        val conversationToAdd = createNewConversationFromMessage(msg, false)
                        conversationToAdd?.let {
                            conversations += it
                        }
                    }
                }
            } else {
                Timber.e("OtherPartyID was null for message ID ${msg.id}")
            }
        }

        // Remove conversations with no profile
        val validConversations = mutableListOf<Conversation>()
        for (c in conversations) {
            if (c.otherUserProfile != null) {
                validConversations += c
            }
        }

        return validConversations
    }

    /**
     * Builds conversations across a tenant. A message belongs here if it is tenant-level (matching
     * TenantId and null EventId) or if it was sent in any event of this tenant.
     */
    fun getConversationsForOrg(orgId: Long): List<Conversation> {

        val daoSession = ESApp.instance.daoSession
        val messageDao = daoSession.messageDao
        val conversations = mutableListOf<Conversation>()

        // Get all event IDs for this tenant
        val events = daoSession
                .eventDao
                .queryBuilder()
                .where(EventDao.Properties.TenantId.eq(orgId))
                .list()
        // A set, so each event id appears once in the IN clause.
        val eventIds = HashSet<Long>()
        for (e in events) {
            eventIds.add(e.id)
        }

        // Get all messages (both sent and received)
        val messageQueryBuilder = messageDao.queryBuilder()
        messageQueryBuilder.whereOr(
                messageQueryBuilder.and(
                        MessageDao.Properties.TenantId.eq(orgId),
                        MessageDao.Properties.EventId.isNull()),
                MessageDao.Properties.EventId.`in`(eventIds))
        val allMessages = messageQueryBuilder.list()

        // Group messages into conversations by otherPartyId, track processed partners
        val conversationPartnerIds = mutableListOf<String>()
        for (msg in allMessages) {
            val otherPartyId = msg.otherPartyId
            if (otherPartyId != null) {
                // Here the partner id is recorded only after a conversation is created. Every
                // later message from a partner with no profile repeats the lookup.
                if (!conversationPartnerIds.contains(otherPartyId)) {
                    // New conversation partner; start a new conversation
                    val conversationToAdd = createNewConversationFromMessage(msg, true)
                    conversationToAdd?.let {
                        conversationPartnerIds += msg.otherPartyId
                        conversations += it
                    }
                } else {
                    // Try and add to existing conversation
                    var conversationToUpdate: Conversation? = null
                    var conversationIndexToUpdate = 0
                    for (c in conversations) {
                        try {
                            if (c.otherUserProfile != null && c.otherUserProfile!!.userId == otherPartyId) {
                                conversationToUpdate = c
                                conversationIndexToUpdate = conversations.indexOf(conversationToUpdate)
                                break
                            }
                        } catch (ex: Exception) {
                            Timber.e(ex, "Unable to add message to conversation")
                        }
                    }
                    if (conversationToUpdate != null) {
                        conversationToUpdate.messages.add(msg)
                        if (msg.sentOn.after(conversationToUpdate.latestMessageTimestamp)) {
                            conversationToUpdate.latestMessageTimestamp = msg.sentOn
                        }
                        if (msg.isRead == null || !msg.isRead) {
                            conversationToUpdate.unreadMessageCount += 1
                        }
                        conversations[conversationIndexToUpdate] = conversationToUpdate
                    } else {
                        val conversationToAdd = createNewConversationFromMessage(msg, true)
                        conversationToAdd?.let {
                            conversations += it
                        }
                    }
                }
            } else {
                Timber.e("OtherPartyID was null for message ID ${msg.id}")
            }
        }

        return conversations
    }

    /**
     * Returns null when no profile can be found for msg.otherPartyId. The lookup order is: tenant
     * profile (only when isOrg is true), then event profile, then tenant profile again. The last
     * two are tried only when Extensions.isPositive holds for msg.eventId. If isOrg is false and
     * that check fails, the result is always null.
     */
    private fun createNewConversationFromMessage(msg: Message, isOrg: Boolean): Conversation? {

        // Initialize the conversation and add the message
        val conversationToAdd = Conversation()
        val conversationMessages = mutableListOf<Message>()
        conversationMessages += msg
        conversationToAdd.messages = conversationMessages

        // Find corresponding user profile
        var otherUserProfile: SocialProfileContainer? = null
        // unique() throws DaoException when more than one row matches. That exception, and any
        // other, is logged here and the next lookup is tried.
        if (isOrg && Extensions.isPositive(msg.tenantId)) {
            try {
                val tenantSocialProfile = ESApp.instance.daoSession.tenantSocialProfileDao
                        .queryBuilder()
                        .where(TenantSocialProfileDao.Properties.UserId.eq(msg.otherPartyId),
                                TenantSocialProfileDao.Properties.TenantId.eq(msg.tenantId))
                        .unique()
                if (tenantSocialProfile != null) {
                    otherUserProfile = SocialProfileContainer(tenantSocialProfile)
                }
            } catch (ex: Exception) {
                Timber.e("createNewConversationFromMessages: Failed to load organization user profile")
            }
        }
        if (otherUserProfile == null && Extensions.isPositive(msg.eventId)) {
            try {
                Tools.locateEventUserProfile(ESApp.instance.daoSession, msg.eventId, msg.otherPartyId)?.let {
                    otherUserProfile = SocialProfileContainer(it)
                }
            } catch (ex: Exception) {
                Timber.e("createNewConversationFromMessages: Failed to load event user profile")
            }
            // Only DaoException is caught on this path. Other exceptions reach the caller.
            if (otherUserProfile == null && Extensions.isPositive(msg.tenantId)) {
                try {
                    val tenantSocialProfile = ESApp.instance.daoSession.tenantSocialProfileDao
                            .queryBuilder()
                            .where(TenantSocialProfileDao.Properties.UserId.eq(msg.otherPartyId),
                                    TenantSocialProfileDao.Properties.TenantId.eq(msg.tenantId))
                            .unique()
                    if (tenantSocialProfile != null) {
                        otherUserProfile = SocialProfileContainer(tenantSocialProfile)
                    }
                } catch (de: DaoException) {
                    Timber.e("createNewConversationFromMessages: Failed to load organization user profile")
                }
            }
        }

        // Add extra conversation attributes
        if (otherUserProfile != null) {
            conversationToAdd.otherUserProfile = otherUserProfile
            conversationToAdd.latestMessageTimestamp = msg.sentOn
            // A new conversation starts at 1 unread unless isRead is exactly true. Both null and
            // false count as unread.
            conversationToAdd.unreadMessageCount = if (msg.isRead == true) 0 else 1
        } else {
            Timber.e("No social profile was found in createNewConversationFromMessage for user id " + msg.otherPartyId)
            return null
        }

        return conversationToAdd
    }

    /**
     * Returns the live values view of the shared map, so later additions and removals show through
     * it.
     */
    fun getEmailAddresses(): MutableCollection<ESEmailAddress> {
        return emailAddresses.values
    }

    /**
     * Blank input throws IllegalArgumentException. Removing an address that is not present does
     * nothing.
     */
    fun removeEmailAddress(emailAddress: String) {
        if (emailAddress.isBlank()) {
            throw IllegalArgumentException("The supplied email address was invalid.")
        }
        emailAddresses.remove(emailAddress)
    }

    /**
     * A null emailAddress makes the ConcurrentHashMap lookup throw NullPointerException. That is
     * caught and logged, and the result is false. Unknown addresses are also false.
     */
    fun isEmailAddressVerified(emailAddress: String?): Boolean {
        var result = false
        try {
            val ea = emailAddresses[emailAddress]
            if (ea != null) {
                result = ea.isVerified
            }
        } catch (ex: Exception) {
            Timber.e(ex, "Unable to check if email address $emailAddress is verified")
        }
        return result
    }

    /**
     * Null or blank hashes return false without reading the map.
     */
    fun isFavoriteEmailHash(emailHash: String?): Boolean {
        return !emailHash.isNullOrBlank() && getFavoriteEmailHashes().containsKey(emailHash!!)
    }

    /**
     * Blank hashes throw before anything is written. The database row is written first, then the
     * in-memory map.
     */
    fun setIsFavoriteEmailHash(emailHash: String, isFavorite: Boolean) {

        if (emailHash.isBlank()) {
            throw IllegalArgumentException("Email address hash is required")
        }

        // Add or update the database record
        val dao = ESApp.instance.daoSession.favoritePersonDao
        // unique() throws DaoException if several rows share this hash.
        var favoritePerson = dao.queryBuilder().where(FavoritePersonDao.Properties.EmailHash.eq(emailHash)).unique()
        if (favoritePerson == null) {
            // New rows start modified and stamped with the current time.
            favoritePerson = FavoritePerson(emailHash, isFavorite, Date(), true)
        } else {
            // Un-favoriting keeps the row with isActive false instead of deleting it. The row is
            // flagged modified either way.
            favoritePerson.isActive = isFavorite
            favoritePerson.updatedOn = Date()
            favoritePerson.isModified = true
        }
        dao.insertOrReplace(favoritePerson)

        // Modify the in-memory collections
        if (isFavorite) {
            // Favoriting adds the hash as a key and un-favoriting removes it. isFavoriteEmailHash
            // only checks that the key is present.
            getFavoriteEmailHashes()[emailHash] = false
        } else {
            getFavoriteEmailHashes().remove(emailHash)
        }
    }

    fun isMutedUserId(userId: String): Boolean {
        // Blank ids return false without reading the map.
        return !userId.isBlank() && getMutedUserIds().containsKey(userId)
    }

    companion object {

        /**
         * Held in the companion, so every ESAccountManager instance shares the same addresses.
         * ConcurrentHashMap rejects null keys and values.
         */
        private val emailAddresses = ConcurrentHashMap<String, ESEmailAddress>()
    }
}
