package com.telrerix.eventsential.api

import android.content.Context
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.greendao.FavoritePerson
import com.telrerix.eventsential.greendao.MutedUser
import com.telrerix.eventsential.greendao.SelectedTenant
import com.telrerix.eventsential.greendao.SocialParticipation
import com.telrerix.eventsential.greendao.UserProfile
import com.telrerix.eventsential.greendao.dao.FavoritePersonDao
import com.telrerix.eventsential.greendao.dao.MutedUserDao
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao
import com.telrerix.eventsential.greendao.dao.UserRoleDao
import com.telrerix.eventsential.model.ESAuthToken
import com.telrerix.eventsential.util.Extensions.isComplete
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.greendao.query.Query
import timber.log.Timber
import java.util.Date
import java.util.UUID

/**
 * Holds the account's local state: profile sync flags, cached greenDAO queries, message timestamps
 * in SharedPreferences and the auth token.
 */
object ESAccountManager {
    private val PREFS_KEY = "PALERMO_ACCOUNT"

    private const val KEY_LATEST_MESSAGE = "ESPROFILELATESTMESSAGE"
    private const val KEY_LATEST_MESSAGE_EVENT = "ESPROFILELATESTMESSAGE_"
    private const val KEY_LATEST_MESSAGE_ORG = "ESPROFILELATESTMESSAGE_ORG_"

    internal var isPullingProfileFromAPI = false
    internal var isPushingProfileToAPI = false

    private var modifiedFavorites: Query<FavoritePerson>? = null
    private var modifiedMutes: Query<MutedUser>? = null
    private var modifiedSelectedTenants: Query<SelectedTenant>? = null

    // Cached query for the event whose social participation was last checked
    private var socialParticipation: Query<SocialParticipation>? = null
    private var socialParticipationEventId: Long? = null

    /**
     * Unmuting a user with no stored record throws IllegalStateException, so callers may only
     * unmute someone muted before.
     */
    fun setIsMuted(userId: String, name: String?, isMuted: Boolean) {
        if (userId.isBlank())
            throw IllegalArgumentException("User ID is required")

        if (isMuted && (name == null || name.isBlank()))
            throw IllegalArgumentException("When muting, display name is required")

        val dao = ESApp.instance.daoSession.mutedUserDao

        var record = dao.queryBuilder()
            .where(MutedUserDao.Properties.UserId.eq(userId))
            .unique()

        // A new record is created only when muting; an existing record is kept and toggled through
        // isActive.
        if (record == null && isMuted)
            record = MutedUser(userId, name, true, Date(), true)
        else if (record != null) {
            record.isActive = isMuted
            record.updatedOn = Date()
            // The modified flag is what the modifiedMutes query in updateProfile selects, so this
            // change is pushed on the next sync.
            record.isModified = true
        }
        else throw IllegalStateException("Attempted to unmute user $userId, but no MutedUser record exists.")

        dao.insertOrReplace(record)

        if (isMuted) mutedUserIds[userId] = false
        else mutedUserIds.remove(userId)
    }

    /**
     * Returns false when no participation row exists for the event or when the lookup throws.
     */
    fun isApprovedForSocialFeatures(eventId: Long): Boolean {
        try {
            // The built query is cached for one event only and is rebuilt whenever a different
            // event ID is asked for.
            if (socialParticipation == null || socialParticipationEventId == null || eventId != socialParticipationEventId) {
                socialParticipation = ESApp.instance.daoSession.socialParticipationDao.queryBuilder()
                    .where(SocialParticipationDao.Properties.EventId.eq(eventId))
                    .build()
                socialParticipationEventId = eventId
            }

            // greenDAO queries are bound to the thread that built them, so forCurrentThread is
            // needed when called from another thread.
            return socialParticipation?.forCurrentThread()?.unique()?.isApproved ?: false
        }
        catch (ex: Exception) {
            Timber.e("Unable to load social participation status")
            // Clearing the cache makes the next call build a fresh query.
            socialParticipation = null
            return false
        }
    }

    /**
     * A missing access role means the resource is open to everyone; otherwise a matching role row
     * is required.
     */
    fun canAccessResource(eventId: Long?, orgId: Long?, accessRoleId: String?): Boolean {
        if (accessRoleId.isNullOrBlank())
            return true

        if (eventId == null && orgId == null) {
            Timber.e("No event or organization was specified in order to check the user's access permissions.")
            return false
        }

        val query = ESApp.instance.daoSession.userRoleDao.queryBuilder()
            .where(UserRoleDao.Properties.RoleId.eq(accessRoleId))

        // When both IDs are given, both filters apply, so the role must match the event and the
        // tenant together.
        if (eventId != null) query.where(UserRoleDao.Properties.EventId.eq(eventId))
        if (orgId != null) query.where(UserRoleDao.Properties.TenantId.eq(orgId))

        return query.buildCount().forCurrentThread().count() > 0
    }

    private fun getLatestMessageTimestamp(context: Context): Long {
        val settings = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
        // A missing value reads as 0.
        return settings.getLong(KEY_LATEST_MESSAGE, 0)
    }

    private fun setLatestMessageTimestamp(context: Context, latestTimestamp: Long) {
        val settings = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
        val editor = settings.edit()

        editor.putLong(KEY_LATEST_MESSAGE, latestTimestamp)
        editor.apply()
    }

    private fun getLastEventMessageTimestamp(context: Context, eventId: Long): Long {
        val settings = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
        // Each event gets its own key, for example "ESPROFILELATESTMESSAGE_42" for event 42; org
        // keys add "ORG_", so the two never collide.
        return settings.getLong(KEY_LATEST_MESSAGE_EVENT + eventId, 0)
    }

    private fun setLatestEventMessageTimestamp(context: Context, eventId: Long, latestTimestamp: Long) {
        val settings = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
        val editor = settings.edit()

        editor.putLong(KEY_LATEST_MESSAGE_EVENT + eventId, latestTimestamp)
        editor.apply()
    }

    private fun getLastOrgMessageTimestamp(context: Context, orgId: Long): Long {
        val settings = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
        return settings.getLong(KEY_LATEST_MESSAGE_ORG + orgId, 0)
    }

    private fun setLatestOrgMessageTimestamp(context: Context, orgId: Long, latestTimestamp: Long) {
        val settings = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
        val editor = settings.edit()

        editor.putLong(KEY_LATEST_MESSAGE_ORG + orgId, latestTimestamp)
        editor.apply()
    }

    /**
     * Returns null when logged out or when the account info has no ID.
     */
    fun getMyProfile(context: Context): UserProfile? {
        // Don't try to load this object if the user isn't logged in.
        if (!isLoggedIn(context)) return null

        val acctInfo = getAccountInfo(context)

        return if (acctInfo != null && !acctInfo.id.isNullOrBlank())
            ESApp.instance.daoSession.userProfileDao.load(acctInfo.id)
        else null
    }

    /**
     * Every path either marks the task finished here or passes taskId to a job, so the task is
     * always closed.
     */
    fun updateProfile(context: Context, taskId: UUID?) {
        val token = TokenManager.get()

        if (!isLoggedIn(context) || token == null || !token.isComplete || token.isInvalidated) {
            ESApp.instance.updateTaskFinished(taskId)
            return
        }

        val session = ESApp.instance.daoSession

        // These queries are kept in fields so updateSelectedOrgs can reuse the selected-tenant
        // query later.
        modifiedFavorites = session.favoritePersonDao.queryBuilder()
            .where(FavoritePersonDao.Properties.IsModified.eq(true))
            .build()

        modifiedMutes = session.mutedUserDao.queryBuilder()
            .where(MutedUserDao.Properties.IsModified.eq(true))
            .build()

        modifiedSelectedTenants = session.selectedTenantDao.queryBuilder()
            .where(SelectedTenantDao.Properties.IsModified.eq(true))
            .build()

        val favorites = modifiedFavorites?.forCurrentThread()?.list()
        val mutes = modifiedMutes?.forCurrentThread()?.list()
        val selectedTenants = modifiedSelectedTenants?.forCurrentThread()?.list()

        // Local changes take priority: the profile is pulled only when nothing is waiting to be
        // pushed.
        if (favorites.isNullOrEmpty() && mutes.isNullOrEmpty() && selectedTenants.isNullOrEmpty()) {
            // Nothing local to push, so pull the latest profile instead
            if (!this.isPullingProfileFromAPI)
                refreshProfileFromAPI(context, taskId)
            else
                ESApp.instance.updateTaskFinished(taskId)
        }
        else if (!this.isPushingProfileToAPI)
            pushProfileChangesToAPI(context, taskId, token.authToken, favorites, mutes, selectedTenants)
        else ESApp.instance.updateTaskFinished(taskId)
    }

    internal fun refreshProfileFromAPI(ctx: Context, taskId: UUID?) {
        CoroutineScope(Dispatchers.IO).launch {
            refreshProfileFromAPIJob(ctx, taskId)
        }
    }

    fun fetchAllMessages(ctx: Context, taskId: UUID?) {
        if (!isLoggedIn(ctx)) {
            ESApp.instance.updateTaskFinished(taskId)
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            fetchAllMessagesJob(ctx, taskId)
        }
    }

    fun fetchOrganizationAnnouncements(ctx: Context, orgId: Long) {
        CoroutineScope(Dispatchers.IO).launch {
            fetchOrganizationAnnouncementsJob(ctx, orgId)
        }
    }

    fun fetchKnownContacts(ctx: Context, orgId: Long) {
        CoroutineScope(Dispatchers.IO).launch {
            // Unlike fetchAllMessages, the login check runs on the IO thread, and no task is
            // finished.
            if (!isLoggedIn(ctx)) return@launch
            fetchKnownContactsJob(ctx, orgId)
        }
    }

    fun updateSelectedOrgs(ctx: Context) {
        if (!isLoggedIn(ctx)) return

        // Stays null until updateProfile has built the query, and then nothing is sent.
        val modified = modifiedSelectedTenants?.list()

        if (!modified.isNullOrEmpty())
            CoroutineScope(Dispatchers.IO).launch {
                updateSelectedOrgsJob(ctx, modified)
            }
    }

    private fun pushProfileChangesToAPI(context: Context, taskId: UUID?, authToken: String?,
                                        favoriteUsers: List<FavoritePerson>?,
                                        mutedUsers: List<MutedUser>?,
                                        selectedTenants: List<SelectedTenant>?) {
        CoroutineScope(Dispatchers.IO).launch {
            pushProfileChangesToAPIJob(context,favoriteUsers,authToken,mutedUsers,selectedTenants,taskId)
        }
    }

    private object TokenManager {
        /**
         * Synchronized so that the token, refresh token and expiry are written together and never
         * read half-updated.
         */
        @Synchronized
        fun set(value: ESAuthToken?) {
            if (value != null) {
                setESAccountAuthToken(ESApp.instance, authPrefs, value.authToken)
                setESAccountRefreshToken(ESApp.instance, authPrefs, value.refreshToken)
                setESAccountAuthTokenExpiration(authPrefs, value.expiry)
            }
            else {
                setESAccountAuthToken(ESApp.instance, authPrefs, null)
                setESAccountRefreshToken(ESApp.instance, authPrefs, null)
                setESAccountAuthTokenExpiration(authPrefs, null)
            }
        }

        @Synchronized
        fun get(): ESAuthToken? = getSavedToken(ESApp.instance)
    }
}
