/*
 * Keeps one signed-in account in step with the server. It stores and refreshes the auth token,
 * logs in, creates and tears down sessions, and pulls or pushes profile, social, message,
 * timeline, directory, lead and leaderboard data into the local greenDAO database. Almost every
 * request method reads the cached token through TokenManager and calls validateSession, which may
 * refresh or re-acquire the token under lock. It then makes one NetworkDelegate call and parses
 * the reply into DAO rows. On failure it passes the response to onAPIRequestFailed, so a 401
 * triggers acquireNewToken. The backoff counters, lookup tables and relogin flag are shared fields
 * of the singleton.
 */
package com.telrerix.eventsential.api

import android.content.Context
import android.content.SharedPreferences

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.greendao.FavoritePerson
import com.telrerix.eventsential.greendao.MutedUser
import com.telrerix.eventsential.greendao.SelectedTenant
import com.telrerix.eventsential.greendao.SocialParticipation
import com.telrerix.eventsential.greendao.dao.FavoritePersonDao
import com.telrerix.eventsential.greendao.dao.MutedUserDao
import com.telrerix.eventsential.model.ESAccountInfo
import com.telrerix.eventsential.model.ESAuthToken
import com.telrerix.eventsential.model.ESEmailAddress
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.SettingsManager
import com.telrerix.eventsential.util.Tools

import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

import kotlin.math.min

import org.greenrobot.greendao.query.Query
import org.json.JSONObject

import timber.log.Timber
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.EventMainActivity
import com.telrerix.eventsential.greendao.ContactlessInteraction
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.EventBagItem
import com.telrerix.eventsential.greendao.EventDirectoryEntry
import com.telrerix.eventsential.greendao.ExhibitorLead
import com.telrerix.eventsential.greendao.ExternalIdentityProvider
import com.telrerix.eventsential.greendao.GameLeaderboardConfiguration
import com.telrerix.eventsential.greendao.GameLeaderboardRanking
import com.telrerix.eventsential.greendao.GameLeaderboardUserScores
import com.telrerix.eventsential.greendao.Message
import com.telrerix.eventsential.greendao.OrgExternalIdentity
import com.telrerix.eventsential.greendao.SocialExternalIdentity
import com.telrerix.eventsential.greendao.SocialProfile
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.TenantAlert
import com.telrerix.eventsential.greendao.TenantSocialProfile
import com.telrerix.eventsential.greendao.TimelineComment
import com.telrerix.eventsential.greendao.TimelineLike
import com.telrerix.eventsential.greendao.TimelinePost
import com.telrerix.eventsential.greendao.UserExternalIdentity
import com.telrerix.eventsential.greendao.UserProfile
import com.telrerix.eventsential.greendao.dao.ContactlessInteractionDao
import com.telrerix.eventsential.greendao.dao.DaoSession
import com.telrerix.eventsential.greendao.dao.EventBagItemDao
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.greendao.dao.EventDirectoryEntryDao
import com.telrerix.eventsential.greendao.dao.ExhibitorLeadDao
import com.telrerix.eventsential.greendao.dao.GameLeaderboardRankingDao
import com.telrerix.eventsential.greendao.dao.MessageDao
import com.telrerix.eventsential.greendao.dao.OrgExternalIdentityDao
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao
import com.telrerix.eventsential.greendao.dao.SocialExternalIdentityDao
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao
import com.telrerix.eventsential.greendao.dao.SocialProfileDao
import com.telrerix.eventsential.greendao.dao.TenantAlertDao
import com.telrerix.eventsential.greendao.dao.TenantSocialProfileDao
import com.telrerix.eventsential.greendao.dao.TimelineCommentDao
import com.telrerix.eventsential.greendao.dao.TimelineLikeDao
import com.telrerix.eventsential.greendao.dao.TimelinePostDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotPostDao
import com.telrerix.eventsential.greendao.dao.UserExternalIdentityDao
import com.telrerix.eventsential.greendao.dao.UserRoleDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.Conversation
import com.telrerix.eventsential.model.PackedConversationSet
import com.telrerix.eventsential.model.PackedDirectoryEntrySet
import com.telrerix.eventsential.model.PackedExhibitorLeadSet
import com.telrerix.eventsential.model.PackedGameLeaderboardData
import com.telrerix.eventsential.model.PackedTimelinePost
import com.telrerix.eventsential.model.PackedTimelinePostSet
import com.telrerix.eventsential.model.PaginatedResponse
import com.telrerix.eventsential.model.SocialProfileContainer
import com.telrerix.eventsential.util.AlarmScheduler
import com.telrerix.eventsential.util.Extensions.isComplete
import com.telrerix.eventsential.util.Extensions.isPositive
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.greendao.DaoException
import org.json.JSONArray

/**
 * Process-wide singleton holding the session token and account state. validateSession and login
 * run under lock; invalidateSession uses this object's monitor instead, a separate guard from
 * lock.
 *
 * Process-wide singleton; its fields are shared across threads. The lock serialises token
 * acquisition and session termination.
 *
 * Syncs account-related data between the server API and the local greenDAO database. Each parse
 * method returns false, or a failed response, instead of throwing.
 *
 * The methods from getKnownContacts to getOrganizationIdentityAuthForm return a NetworkResponse
 * and never throw. Exceptions become NetworkResponse(false), and a missing or invalid session
 * becomes NetworkResponse(false, -998), so callers can tell a login problem from other failures.
 *
 * Holds the account's local state: profile sync flags, cached greenDAO queries, message timestamps
 * in SharedPreferences and the auth token.
 */
object ESAccountManager {
    /**
     * Name of the SharedPreferences file that holds the encrypted auth and refresh tokens and the
     * token expiry. PREF_KEY_AUTH names the same file, so when terminateUserSession clears
     * PREF_KEY_AUTH it wipes everything stored under these keys.
     */
    private const val authDataKey = "PALERMO_AUTH"
    /**
     * Name of the SharedPreferences file for the encrypted account id, email and password.
     * accountDataKey, PREF_KEY_ACCOUNT_INF, PREFS_FILE_NAME and PREFS_KEY all name this one file.
     * The message timestamps kept under it are therefore cleared together with the stored
     * credentials when the session is terminated.
     */
    private const val accountDataKey = "PALERMO_ACCOUNT"
    /**
     * Key for the access token, stored encrypted by KeyStoreManager; getSavedToken needs it and
     * the refresh token key both to decrypt to non-blank values before it returns a token.
     */
    private const val esAuthTokenKey = "ESAUTHTOKEN"
    /**
     * Stored as a plain long of epoch milliseconds, unlike the two token keys whose values go
     * through KeyStoreManager encryption.
     */
    private const val esAuthTokenExpirationKey = "ESAUTHTOKENEXPIRATION"
    /**
     * Key for the refresh token, stored encrypted the same way as the access token.
     */
    private const val esAuthRefreshTokenKey = "ESAUTHREFRESHTOKEN"
    /**
     * These three keys hold KeyStoreManager-encrypted strings written by setAccountInfo; the
     * private getAccountInfo treats the email key alone as the sign that account info exists.
     */
    private const val esAccountIdKey = "ESPROFILEID"
    private const val esAccountEmailKey = "ESPROFILEEMAIL"
    private const val esAccountPasswordKey = "ESPROFILEPASSWORD"
    private const val esAccountLatestMessageKey = "ESPROFILELATESTMESSAGE"
    /**
     * First backoff window. authServiceUnavailable doubles the interval before it is ever checked,
     * so the first recorded failure already yields a 10000 ms window, then 20000, 40000 and so on.
     */
    private const val AUTH_BACKOFF_TIMER_STARTING_INTERVAL: Long = 1000 * 5 //5 seconds
    /**
     * Cap for the doubling. 5000 ms times 2 to the ninth is 2560000, and times 2 to the tenth is
     * 5120000, so from the tenth consecutive failure the window stays at 3600000 ms.
     */
    private const val AUTH_BACKOFF_TIMER_MAX: Long = 3600000 //1 hour
    private const val RELOGIN_REPROMPT_DELAY: Long = 1000 * 10 //10 seconds

    /**
     * Guards token refresh, token acquisition, login and session teardown. It is reentrant, so
     * validateSession can hold it while refreshToken and acquireNewToken take it again on the same
     * thread without blocking themselves. invalidateSession, getSavedToken and the token setters
     * synchronize on the object monitor instead, a separate guard.
     */
    private val lock = ReentrantLock()
    /**
     * Public handle on the auth preferences file; the token getters below open the file through
     * the Context they are passed rather than through this field.
     */
    val authPrefs = ESApp.instance.getSharedPreferences(authDataKey, Context.MODE_PRIVATE)
    /**
     * Current backoff window in milliseconds; only authServiceReachedSuccessfully puts it back to
     * the starting value.
     */
    private var currentAuthBackoffInterval = AUTH_BACKOFF_TIMER_STARTING_INTERVAL
    /**
     * Epoch milliseconds of the most recent failure recorded by authServiceUnavailable;
     * isInAuthBackoffState measures the window from this moment. Zero until the first failure.
     */
    private var lastAuthAttempt = 0L
    /**
     * In-memory set of the account's addresses keyed by lowercase address. parseMyProfile fills it
     * from the profile response and terminateUserSession empties it. Lookups are case sensitive,
     * so callers must pass lowercase addresses.
     */
    private val emailAddresses: ConcurrentHashMap<String, ESEmailAddress> = ConcurrentHashMap()
    /**
     * Loaded lazily the first time it is read, from the MutedUser rows whose IsActive is true. The
     * Boolean values are placeholders; the map serves as a concurrent set of user ids. After the
     * load, setIsMuted and terminateUserSession are the writers shown here.
     */
    private val mutedUserIds : ConcurrentHashMap<String, Boolean> by lazy {
        val muteDao = ESApp.instance.daoSession.mutedUserDao
        val query = muteDao.queryBuilder()?.where(MutedUserDao.Properties.IsActive.eq(true))
        val results = query?.list() ?: listOf()
        ConcurrentHashMap<String, Boolean>().apply {
            for (result in results)
                // The query already filters on IsActive; containsKey keeps one entry per user id
                // when several active rows share it.
                if (result.isActive && !this.containsKey(result.esUserId))
                    this[result.esUserId] = false
        }
    }
    /**
     * Same placeholder-value set as mutedUserIds, keyed by email hash.
     * populateFavoritesLookupTable fills it on first access and refills it after favorites are
     * parsed or a login finishes.
     */
    val favoriteEmailHashes: ConcurrentHashMap<String, Boolean> by lazy {
        ConcurrentHashMap<String, Boolean>().apply { populateFavoritesLookupTable(this) }
    }
    /**
     * Number of auth failures in a row; while it is zero isInAuthBackoffState returns false at
     * once. authServiceUnavailable stops incrementing at Int.MAX_VALUE so the count cannot wrap to
     * a negative value.
     */
    private var consecutiveAuthFailureCount = 0

    /**
     * Checked by updateProfile so a second push is not started while one is running;
     * notifyProfilePushFinished clears it.
     */
    internal var isPushingProfileToAPI = false
    /**
     * Raised around pullProfileFromAPI in refreshProfileFromAPIJob so updateProfile skips a second
     * concurrent pull.
     */
    internal var isPullingProfileFromAPI = false

    /**
     * In-memory copy of the last account info passed to setAccountInfo; the getAccountInfo methods
     * read the preferences file instead of this field.
     */
    private var accountInfo: ESAccountInfo? = null
    /**
     * Prepared greenDAO queries for rows with IsModified set, rebuilt on each updateProfile call.
     * updateSelectedOrgs reuses modifiedSelectedTenants, so it finds nothing to do until
     * updateProfile has run at least once.
     */
    private var modifiedFavorites: Query<FavoritePerson>? = null
    private var modifiedMutes: Query<MutedUser>? = null
    private var modifiedSelectedTenants: Query<SelectedTenant>? = null
    /**
     * Cached query for the social participation row of socialParticipationEventId;
     * isApprovedForSocialFeatures rebuilds it whenever it is asked about a different event.
     */
    private var socialParticipation: Query<SocialParticipation>? = null
    private var socialParticipationEventId: Long?= null

    /**
     * Rebuilds the given table from the database. It clears the table, then adds the email hash of
     * each FavoritePerson row with IsActive true. Because of the clear, a favorite deactivated in
     * the database drops out of the table on the next call.
     */
    internal fun populateFavoritesLookupTable(table: ConcurrentHashMap<String, Boolean>) {
        table.clear()
        val favoritesDao = ESApp.instance.daoSession.favoritePersonDao
        val query = favoritesDao.queryBuilder()?.where(FavoritePersonDao.Properties.IsActive.eq(true))
        val results = query?.list() ?: listOf()
        for (result in results)
            // The IsActive condition is already in the query; the extra checks keep one entry per
            // hash.
            if (result.isActive && !table.containsKey(result.emailHash))
                table[result.emailHash] = false
    }

    /**
     * True while a failure streak exists and less time than the current window has passed since
     * the last failure. Example: after three failures the window is 40000 ms, so a call 25000 ms
     * after the last failure returns true and one 45000 ms after returns false.
     */
    private fun isInAuthBackoffState(): Boolean {
        if (consecutiveAuthFailureCount == 0) return false
        val diff = Date().time - lastAuthAttempt
        if (currentAuthBackoffInterval > diff) return true
        return false
    }

    /**
     * Live key view of mutedUserIds, not a snapshot; the first read forces the lazy load from the
     * database.
     */
    val mutedUsersList: Set<String>
        get() = mutedUserIds.keys

    /**
     * Epoch milliseconds of the last successful relogin. setShouldShowReloginPrompt compares
     * against it only to choose which message to log.
     */
    private var lastSuccessfulReloginTime = 0L
    /**
     * In-memory relogin flag. Unlike SettingsManager's must-relogin flag it is not persisted, so
     * it starts as false in every new process.
     */
    private var showReloginPrompt = false
    /**
     * Clears both relogin flags and records the time. A rejection caused by a request sent just
     * before the relogin is then logged as stale by setShouldShowReloginPrompt.
     */
    fun logSuccessfulRelogin(ctx: Context) {
        lastSuccessfulReloginTime = Date().time
        ESAccountManager.setShouldShowReloginPrompt(ctx, false, "logSuccessfulRelogin 1")
        SettingsManager.setUserMustRelogin(ctx, false, "logSuccessfulRelogin 1")
    }
    /**
     * A prompt is only wanted for a logged-in user. isLoggedIn may load and cache the saved token
     * as a side effect.
     */
    fun shouldShowReloginPrompt(context: Context): Boolean {
        return showReloginPrompt && isLoggedIn(context)
    }
    /**
     * Records one failure: it stamps the attempt time, doubles the window up to
     * AUTH_BACKOFF_TIMER_MAX and extends the streak. Example: starting from 5000 ms, four calls
     * leave the window at 80000 ms and the count at 4.
     */
    private fun authServiceUnavailable() {
        lastAuthAttempt = Date().time
        currentAuthBackoffInterval = min(currentAuthBackoffInterval * 2, AUTH_BACKOFF_TIMER_MAX)
        if (consecutiveAuthFailureCount < Int.MAX_VALUE)
            consecutiveAuthFailureCount += 1
    }
    /**
     * Ends a failure streak by zeroing the count and restoring the 5000 ms window. With no streak
     * in progress it changes nothing.
     */
    private fun authServiceReachedSuccessfully() {
        if (consecutiveAuthFailureCount > 0) {
            consecutiveAuthFailureCount = 0
            currentAuthBackoffInterval = AUTH_BACKOFF_TIMER_STARTING_INTERVAL
        }
    }

    /**
     * Checks the in-memory token first, then falls back to the token saved in the auth
     * preferences. A saved token found there is written back through TokenManager.set, so calling
     * this can replace the cached token. Extensions.isComplete decides what counts as usable in
     * both checks.
     */
    fun isLoggedIn(context: Context): Boolean {
        if (Extensions.isComplete(TokenManager.get())) return true
        val authToken = getSavedToken(context)
        if (Extensions.isComplete(authToken)) {
            TokenManager.set(authToken)
            return true
        }
        return false
    }

    /**
     * Returns true if the user may log in: they are not logged in, their session is
     * invalidated, or they have been flagged to re-login.
     */
    fun mayLogIn(ctx: Context): Boolean {
        if (!isLoggedIn(ctx)) {
            Timber.v("MayLogIn: User does not appear to be currently logged in.")
            return true
        }

        TokenManager.get()?.let {
            if (it.isInvalidated()) {
                Timber.v("MayLogIn: User's session is currently invalidated.")
                return true
            }
        }
        // Checked last: the persisted must-relogin flag, which invalidateSession, refreshToken and
        // validateSession set and logSuccessfulRelogin clears.
        if (SettingsManager.getUserMustRelogin(ctx)) {
            Timber.v("MayLogIn: Flag is set to signify that user must re-login.")
            return true
        }
        return false
    }
    
    
    /**
     * Rebuilds a token from the auth preferences. Both tokens must decrypt to non-blank strings or
     * the result is null. A missing expiry key reads as epoch 0, and ESAuthToken's isNotEmpty has
     * the final say.
     */
    @Synchronized
    fun getSavedToken(context: Context): ESAuthToken? {
        val settings = context.getSharedPreferences(authDataKey, Context.MODE_PRIVATE)
        val authToken = getESAccountAuthToken(context, settings)
        val refreshToken = getESAccountRefreshToken(context, settings)
        val authTokenExpiration = getESAccountAccessTokenExpiration(settings)
        if (authToken.isNullOrBlank() || refreshToken.isNullOrBlank()) return null
        val esToken = ESAuthToken(authToken, refreshToken, authTokenExpiration)
        return if (esToken.isNotEmpty()) esToken else null
    }

    /**
     * A missing key returns null quietly. A key that exists but decrypts to null or blank logs an
     * error, which separates never saved from unreadable.
     */
    private fun getESAccountAuthToken(context: Context, settings: SharedPreferences): String? {
        if (!settings.contains(esAuthTokenKey)) return null
        val instance = KeyStoreManager.instance
        val encoded = settings.getString(esAuthTokenKey, "")
        val result = instance.decryptString(context, encoded)
        if (result.isNullOrBlank()) {
            Timber.e("Expected to find auth token in local storage, but failed to decrypt it.")
            return null
        }
        return result
    }

    /**
     * Same missing-versus-unreadable split as getESAccountAuthToken, applied to the refresh token
     * key.
     */
    private fun getESAccountRefreshToken(context: Context, settings: SharedPreferences): String? {
        if (!settings.contains(esAuthRefreshTokenKey)) return null
        val instance = KeyStoreManager.instance
        val encoded = settings.getString(esAuthRefreshTokenKey, "")
        val result = instance.decryptString(context, encoded)
        if (result.isNullOrBlank()) {
            Timber.e("Expected to find refresh token in local storage, but failed to decrypt it.")
            return null
        }
        return result
    }

    /**
     * The expiry is kept as epoch milliseconds; an absent key gives Date(0), the epoch.
     */
    private fun getESAccountAccessTokenExpiration(settings: SharedPreferences): Date {
        return Date(settings.getLong(esAuthTokenExpirationKey, 0L))
    }

    /**
     * Encrypts a non-blank token with KeyStoreManager before writing it; null or blank removes the
     * key instead. commit writes synchronously, so the value is on disk when the method returns.
     * Any exception, encryption included, is only logged.
     */
    @Synchronized
    fun setESAccountAuthToken(context: Context,
                              settings: SharedPreferences, authToken: String?) {
        try {
            val editor = settings.edit()
            if (!authToken.isNullOrBlank()) {
                val authToken = KeyStoreManager.instance.encryptString(context, authToken)
                editor.putString(esAuthTokenKey, authToken)
            } else editor.remove(esAuthTokenKey)
            editor.commit()
        } catch (e: Exception) {
            Timber.e(e, "Unable to save auth token")
        }
    }

    /**
     * Mirror of setESAccountAuthToken for the refresh token key, with the same removal on null or
     * blank and the same logged-only failures.
     */
    @Synchronized
    fun setESAccountRefreshToken(context: Context,
                                 settings: SharedPreferences, refreshToken: String?) {
        try {
            val editor = settings.edit()
            if (!refreshToken.isNullOrBlank()) {
                val refreshToken = KeyStoreManager.instance.encryptString(context, refreshToken)
                editor.putString(esAuthRefreshTokenKey, refreshToken)
            } else editor.remove(esAuthRefreshTokenKey)
            editor.commit()
        } catch (e: Exception) {
            Timber.e(e, "Unable to save refresh token")
        }
    }

    /**
     * Stores the expiry unencrypted as epoch milliseconds, and null removes it. There is no try
     * here, unlike the token setters, so an exception reaches the caller.
     */
    @Synchronized
    fun setESAccountAuthTokenExpiration(
            settings: SharedPreferences, expiration: Date?) {
        val editor = settings.edit()
        if (expiration != null) editor.putLong(
                esAuthTokenExpirationKey, expiration.time) else editor.remove(
                esAuthTokenExpirationKey)
        editor.commit()
    }

    /**
     * Caches the profile in accountInfo, writes its id, email and password encrypted to the
     * account preferences, and gives the id to Crashlytics as the user id. The cache is updated
     * before the write, so it holds the new value even when saving fails.
     */
    private fun setAccountInfo(context: Context, settings: SharedPreferences, profile: ESAccountInfo) {
        accountInfo = profile
        try {
            val instance = KeyStoreManager.instance
            val editor = settings.edit()
            editor.putString(esAccountIdKey, instance.encryptString(context, profile.id))
            editor.putString(esAccountEmailKey, instance.encryptString(context, profile.email))
            editor.putString(esAccountPasswordKey, instance.encryptString(context, profile.password))
            editor.commit()
        } catch (e: Exception) {
            Timber.e(e, "Unable to save account info")
        }
        profile.id?.let {
            // Firebase Crashlytics: track active account info
            FirebaseCrashlytics.getInstance().setUserId(it)
        }
    }

    /**
     * Opens the account preferences file and delegates. The result is null when no email has been
     * stored.
     */
    fun getAccountInfo(context: Context): ESAccountInfo? {
        val settings = context.getSharedPreferences(accountDataKey, Context.MODE_PRIVATE)
        if (settings == null) {
            Timber.e("Unable to load SharedPreferences in getAccountInfo()")
            return null
        }
        return getAccountInfo(context, settings)
    }

    /**
     * The email key gates the result. When it exists, all three fields are decrypted individually,
     * each read with a default for an absent key, so id and password are not checked for presence.
     */
    private fun getAccountInfo(context: Context, settings: SharedPreferences): ESAccountInfo? {
        if (!settings.contains(esAccountEmailKey)) return null
        val instance = KeyStoreManager.instance
        return ESAccountInfo(
                instance.decryptString(context, settings.getString(esAccountIdKey, "") ?: ""),
                instance.decryptString(context, settings.getString(esAccountEmailKey, "") ?: ""),
                instance.decryptString(context, settings.getString(esAccountPasswordKey, "") ?: ""))
    }

    /**
     * Attempts to refresh the current auth token using the refresh token. If the refresh endpoint
     * returns an error that indicates that it is unable to service that refresh token, then this
     * method will automatically attempt to request a new auth token from the server.
     */
    private fun refreshToken(ctx: Context): NetworkResponse {
        Timber.v("refreshToken() called")
        // The token is read before the checks below. The lock is not taken until the token is
        // known to be stale, so these early returns run unguarded.
        val token = TokenManager.get()
        if (!isLoggedIn(ctx) || token == null) {
            if (!isLoggedIn(ctx))
                Tools.logDiagnosticEvent(ctx, "refreshToken FAILURE 2 (isLoggedIn is false)")
            if (token == null) Tools.logDiagnosticEvent(ctx, "refreshToken FAILURE 2 (token is null)")
            return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
        }
        // The literal marker is what invalidateSession stores in both fields. Either field
        // carrying it is enough to stop any refresh and raise both relogin flags.
        if (token.authToken == "!INVALIDATED!" || token.refreshToken == "!INVALIDATED!") {
            Timber.d("Auth token was marked as invalidated, so not attempting to refresh it automatically.")
            setShouldShowReloginPrompt(ctx, true, "refreshToken 1")
            SettingsManager.setUserMustRelogin(ctx, true, "refreshToken 1")
            return NetworkResponse(false)
        }
        //If user's auth token has failed multiple times in a row, then
        //enforce an exponential backoff before we will allow the next
        //attempt.
        if (isInAuthBackoffState()) {
            // Returned without touching the backoff state, so callers keep getting
            // SC_IN_BACKOFF_STATE until the window set by authServiceUnavailable has passed.
            return NetworkResponse(
                    false, Constants.SC_IN_BACKOFF_STATE)
        }

        //If user's auth token is still fresh, then no need to do anything right now.
        if (!token.isStale()) {
            // isStale belongs to ESAuthToken; a token that is still fresh returns success with no
            // network call.
            Timber.d("Auth token isn't stale anymore; no need to acquire a new token.")
            return NetworkResponse(true)
        }
        try {
            // Taken inside the try so that the finally unlocks on every path; the early returns
            // inside, including the one through acquireNewToken, still release it. acquireNewToken
            // takes the same reentrant lock again on this thread.
            lock.lock()
            val refreshToken = token.refreshToken
            if (refreshToken.isBlank()) {
                Timber.w("Refresh token is missing")
                // A blank refresh token falls back to a full login with the stored email and
                // password.
                return acquireNewToken(ctx, "refreshToken 1")
            }

            Tools.logDiagnosticEvent(ctx, "Attempting to refresh auth token using refresh token")
            // var because a 400 below replaces it with the response from acquireNewToken.
            var response = NetworkDelegate.refreshESAuthToken(ctx, refreshToken)
            if (response.success) {
                // The reply goes through the same parseAuthToken used by login, which stores the
                // new token in TokenManager and its expiry in the auth preferences.
                val json = JSONObject(response.data as String)
                parseAuthToken(ctx, json)?.let {
                    Timber.d("Successfully refreshed auth token")
                    Tools.logDiagnosticEvent(ctx, "refreshToken SUCCESS 1")
                    authServiceReachedSuccessfully()
                    return response
                }
                Timber.e("Login request was approved by server, but couldn't process the server response")
                Tools.logDiagnosticEvent(ctx, "refreshToken FAILURE 1")
                // A success reply that cannot be parsed counts as an auth-service failure and
                // lengthens the backoff window.
                authServiceUnavailable()
                return NetworkResponse(false)
            }
            Tools.logDiagnosticEvent(ctx, "refreshToken FAILURE 2 (${response.statusCode})")
            // Status handling: 5xx starts or extends backoff. 400 means the refresh token itself
            // was rejected, so a password login is tried and its response returned. Zero or
            // negative codes are client-side failures and change no state. Any other code is only
            // logged.
            if (response.statusCode in 500..599) {
                Timber.e("Attempted to refresh the user's token but the server encountered an internal error (${response.statusCode}).")
                authServiceUnavailable()
            } else if (response.statusCode == 400) {
                Timber.e("Attempted to refesh the user's token, but the server indicated that the refresh token is no longer valid (${response.statusCode}). Attempting to acquire a new token.")
                response = acquireNewToken(ctx, "refreshToken 2")
            } else if (response.statusCode <= 0) {
                Timber.e("Attempted to refesh the user's token, but an internal error was raised (${response.statusCode}). The device may be offline or in a back-off state.")
            } else{
                Timber.e("Attempted to refesh the user's token, but an unrecognized error was raised (${response.statusCode}).")
            }
            return response
        } catch (e: Exception) {
            Tools.logDiagnosticEvent(ctx, "refreshToken EXCEPTION (${e.message})")
            Timber.e(e, "Token refresh failed")
        } finally {
            lock.unlock()
        }
        // Reached only after an exception, because every branch inside the try returns.
        return NetworkResponse(false)
    }

    /**
     * dontValidate skips validateSession, so the cached token comes back even when stale or
     * invalidated. login relies on this to attach the current access token to a code without
     * refreshing it.
     */
    fun getToken(context: Context, dontValidate: Boolean): ESAuthToken? {
        return if (dontValidate || validateSession(context))
            TokenManager.get() else null
    }

    /**
     * Decides under lock whether requests may proceed. No token or not logged in gives false. An
     * invalidated token raises both relogin flags and gives false. A fresh token gives true. A
     * stale token gives true during backoff, otherwise the result of refreshToken. Exceptions are
     * logged and give false.
     */
    fun validateSession(ctx: Context): Boolean {
        lock.withLock {
            return try {
                if (TokenManager.get() == null) return false

                if (!isLoggedIn(ctx)) return false

                // The !! rests on the earlier null check, made while holding the lock.
                TokenManager.get()!!.let {
                    // Never make any requests with a token that is marked as invalidated.
                    if (it.isInvalidated) {
                        val msg = "Auth token is marked as invalidated, so can't validate " +
                                "the user's session."
                        Timber.e(msg)
                        // Show a re-login prompt.
                        setShouldShowReloginPrompt(ctx, true, "validateSession 1")
                        SettingsManager.setUserMustRelogin(ctx, true, "validateSession 1")
                        return false
                    }

                    if (it.isStale) {
                        // Stored access token is stale.

                        if (this.isInAuthBackoffState()) {
                            // We recently tried to get a new access token, and the auth service was
                            // down. Assume that it's still down, and don't try to get a new
                            // access token. Return True to look as if the session is still valid.
                            return true
                        }

                        // We're not in auth backoff state, so ok to attempt refresh of access token.

                        Timber.d("Auth token is stale, attempting to refresh it")

                        // refreshToken takes the lock again, and reentrancy lets it proceed on
                        // this thread. Its success may come from acquireNewToken after the server
                        // rejected the refresh token.
                        val response = this.refreshToken(ctx)

                        if (response.success)
                            return true

                        if (response.statusCode in 500..599) {
                            // Non-200-class response. If it's a 500 error, indicate that
                            // we're in auth backoff state. While in backoff state, if this method
                            // fires again we'll return True without attempting to obtain a new
                            // access token.
                            Timber.e("Attempted to acquire new token but the server returned " +
                                    "a 500-class error.")
                            authServiceUnavailable()
                        }

                        // Don't display user prompt for relogin, just abort for now.
                        return false

                    } else {
                        // Access token is usable. Return true.
                        return true
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, "validateSession failed")
                false
            }
        }
    }

    /**
     * Marks the session dead without clearing account data. The cached and stored token become the
     * invalidated pair with an epoch expiry, both relogin flags are raised, and the old access
     * token is sent to the logout endpoint. It synchronizes on the object monitor, not on lock.
     */
    @Synchronized fun invalidateSession(ctx: Context, source: String) {
        TokenManager.get().let {
            if (it == null) {
                Timber.e("Can't invalidate user session: token not found")
                return
            }
            // Example: a session invalidated once has both fields equal to the marker, so a second
            // path that calls this for another 401 returns here without another logout request.
            if ((it.authToken.isNullOrBlank() && it.refreshToken.isNullOrBlank()) ||
                (it.authToken == "!INVALIDATED!" && it.refreshToken == "!INVALIDATED!")
            ) {

                // The user session appears to have already been invalidated, so skip all
                // invalidation actions: don't set user state or call the logout API again.
                Timber.w("Can't invalidate user session: session appears to already be invalid")
                return
            }

            Timber.i("Invalidating session tokens")

            // These values must match the literal checks in refreshToken and the guard above,
            // which compare against the same marker.
            val invalidToken = "!INVALIDATED!"
            val epochDate = Date(0)
            val invalidatedToken = ESAuthToken(invalidToken, invalidToken, epochDate)
            // TokenManager.set persists the replacement through toESCoreDatabase, so the
            // invalidated state survives a restart.
            TokenManager.set(invalidatedToken)

            setShouldShowReloginPrompt(ctx, true, "invalidateSession via $source")
            SettingsManager.setUserMustRelogin(ctx, true, "invalidateSession via $source")

            // Tell the API to invalidate the auth token (best-effort)

            Timber.i("Calling API logout endpoint")
            // it still refers to the token read before the replacement, so the server receives the
            // real access token. The result only decides which message is logged.
            val logoutResult = NetworkDelegate.invalidateESAuthToken(ctx, it.authToken!!)
            if (logoutResult.success) {
                Timber.i("Successfully invalidated auth token in API.")
            } else {
                Timber.e("Failed to invalidate auth token in API.")
            }
        }
    }

    /**
     * Logs in with email and password, or with a code. The code path also sends the current access
     * token unless the code came from the relogin prompt. It runs entirely under lock. On success,
     * the token and user in the reply are parsed only when mayLogIn allows the session to be
     * replaced, and a parse failure tears the session down. Failures map status codes onto the
     * backoff state.
     */
    fun login(
        context: Context,
        email: String?,
        password: String?,
        code: String?,
        adoptNewEmail: Boolean = false,
        isReloginPrompt: Boolean = false
    ): NetworkResponse {
        lock.withLock {
            return try {
                val response =
                    if (!email.isNullOrBlank() && !password.isNullOrBlank()) {
                        // Password and email entered.
                        NetworkDelegate.loginWithPassword(context, email, password)
                    } else if (!code.isNullOrBlank()) {
                        // Code entered, either in the login fields or in the relogin prompt.
                        var accessToken: String? = null
                        if (!isReloginPrompt) {
                            // Send the current access token along with the code, unless the
                            // code came from the relogin prompt.
                            accessToken = getToken(context, dontValidate = true)?.authToken
                        }
                        NetworkDelegate.loginWithCode(context, accessToken, code, adoptNewEmail)
                    } else {
                        throw IllegalArgumentException("Either a username/password or a code are required.")
                    }

                if (response.success) {
                    // Login succeeded. Check mayLogIn to determine whether to keep the
                    // current user session or to set data for a new user.
                    if (mayLogIn(context)) {
                        // Process server response data and set the current user session
                        // to the account that just logged in.

                        val body: JSONObject = JSONObject(response.data as String)

                        // optJSONObject yields null for a missing or non-object member, which the
                        // checks below count as a parse failure.
                        val token: JSONObject? = body.optJSONObject("token")
                        val user: JSONObject? = body.optJSONObject("user")

                        // Both the token and the user are always attempted, so a bad token still
                        // lets the profile be parsed and logged before the failure is acted on.
                        var success = true

                        if (token == null) {
                            Timber.e("Login: token failed to parse")
                            success = false
                        } else {
                            val authToken = parseAuthToken(context, token)
                            if (authToken == null) {
                                Timber.e("Login: token failed to parse")
                                success = false
                            }
                        }

                        if (user == null) {
                            Timber.e("Login: user failed to parse")
                            success = false
                        } else {
                            // The entered password is passed so it is stored for silent
                            // re-authentication. On the code path it is null, and parseMyProfile
                            // keeps the password stored earlier.
                            if (!parseMyProfile(context, user, password)) {
                                Timber.e("Login: user failed to parse")
                                success = false
                            }
                        }

                        if (!success) {
                            // Server gave us data but we couldn't parse some part of it.
                            // We must assume the user is not logged in.
                            val msg = "Login request was approved by server, but couldn't process some part of the server response"
                            Timber.e("$msg. Logging user out.")
                            // terminateUserSession removes the token or profile that the parse
                            // steps above may already have stored.
                            terminateUserSession(context, msg)
                            NetworkResponse(false)
                        } else {
                            Timber.d("Login successful.")
                            // Runs the follow-up syncs on this thread while lock is still held.
                            performPostLoginTasks(context)
                            response
                        }
                    } else {
                        // The current user session remains valid.
                        Timber.d("Retaining existing user session.")
                        // When mayLogIn is false the reply's token and user are not parsed, so the
                        // stored token and profile stay as they were.
                        response
                    }
                } else {
                    // Some kind of failure occurred; don't change anything on our side.

                    // Typically response.statusCode is one of:
                    // -999 if the client lacks connectivity
                    // -996 if the app lacks permission to access the internet
                    // -998 if we couldn't send the request because we didn't have a token
                    // -1 if the request failed for some other network related reason
                    // anything >= 200 if the request reached the server; see statusCode for details

                    if (response.statusCode == Constants.SC_OFFLINE) {
                        Timber.e("Attempted to log in but the device is offline.")
                    } else if (response.statusCode == Constants.SC_OS_PERMISSION_BLOCKED) {
                        Timber.e("Attempted to log in but the app doesn't have permission to access the internet.")
                    } else if (response.statusCode == -1) {
                        Timber.e("Attempted to log in but the request failed to complete; possibly failed to contact server or resolve DNS.")
                    } else if (response.statusCode in 400..499) {
                        // Invalid username or password, or invalid verification code.
                        authServiceReachedSuccessfully()
                    } else if (response.statusCode in 500..599) {
                        Timber.e("Attempted to log in but the server returned a 500-class error.")
                        // A 4xx before this reset the backoff because the server did answer; only
                        // 5xx counts as the auth service being unavailable.
                        authServiceUnavailable()
                    } else {
                        Timber.e("Attempted to log in but the request failed for an unrecognized reason.")
                    }
                    response
                }
            } catch (e: Exception) {
                Timber.e(e, "Login failed")
                // Any exception thrown in the try, the missing-credentials one included, ends up
                // here and clears the whole session through terminateUserSession.
                terminateUserSession(context, "Login request failed")
                NetworkResponse(false)
            }
        }
    }

    /**
     * Creates an account and, on success, handles the reply like a login. Both token and user must
     * parse, or the session is torn down; otherwise performPostLoginTasks runs. Unlike login it
     * takes no lock and does not consult mayLogIn. A failed reply is returned untouched, with no
     * backoff bookkeeping.
     */
    fun createAccount(
        context: Context,
        email: String,
        password: String,
        firstName: String,
        lastName: String
    ): NetworkResponse {
        return try {
            val response =
                NetworkDelegate.createESAccount(context, email, password, firstName, lastName)

            if (response.success) {
                val body: JSONObject = JSONObject(response.data as String)

                var success = true

                // has followed by getJSONObject: a token member that exists but is not an object
                // throws, is caught below, and also ends the session.
                if (body.has("token")) {
                    val token = body.getJSONObject("token")
                    if (parseAuthToken(context, token) == null) success = false
                } else success = false

                if (body.has("user")) {
                    val u = body.getJSONObject("user")
                    // The sign-up password is stored so that acquireNewToken can later log in
                    // again without asking the user.
                    if (!parseMyProfile(context, u, password)) success = false
                } else success = false

                if (!success) {
                    // Server gave us data but we couldn't parse some part of it.
                    // We must assume the user is not logged in.
                    val msg = "New account request was approved by server, but couldn't process the server response"
                    Timber.e(msg)
                    terminateUserSession(context, msg)
                    NetworkResponse(false)
                } else {
                    Timber.v("New account created successfully. User has been logged in.")
                    performPostLoginTasks(context)
                    response
                }
            } else response
        } catch (e: Exception) {
            Timber.e(e, "Account creation failed")
            terminateUserSession(context, "Attempt to create new account, but an exception was thrown")
            NetworkResponse(false)
        }
    }

    /**
     * The selection of events and organizations is sent synchronously and its reply parsed before
     * the message and contact fetches are launched in the background. The favorites table is
     * rebuilt last, from the rows stored by parseMyProfile.
     */
    private fun performPostLoginTasks(context: Context) {
        // Called after a successful account creation or login.
        // Perform any last steps necessary to make the newly logged-in user account available
        // throughout the rest of the app's logic.

        // Update UA properties, which may have changed due to new login
        ESApp.getInstance().updateUAProperties(context)

        // Update the API in case the user has already selected events and organizations
        val result = this.notifyAPIOfSelectedEventsAndOrgs(context)
        // A failure here is only logged, and the login still counts as successful.
        if (!result.success) {
            Timber.e("Failed to notify API of selected events")
        }

        // Fetch user's messages
        ESAccountManager.fetchAllMessages(context, null)

        // Fetch known contacts if the selected organization has Bologna
        val selectedOrg: Tenant? = ESApp.getInstance().selectedOrg
        // hasBologna is a nullable Boolean, so null counts as false.
        if (selectedOrg != null && selectedOrg.hasBologna == true) {
            this.fetchKnownContacts(context, selectedOrg.id)
        }

        // Refresh the favorites lookup table
        val favorites = ESAccountManager.getFavoriteEmailHashes()
        // getFavoriteEmailHashes forces the lazy table to exist before it is cleared and refilled.
        ESAccountManager.populateFavoritesLookupTable(favorites)
    }

    /**
     * Fetches the profile and stores it through parseMyProfile with no new password, which keeps
     * the stored one. On success the response carries the freshly stored account info as its data.
     * Unlike the other pulls, an exception here ends the whole user session.
     */
    fun pullProfileFromAPI(context: Context): NetworkResponse {
        return try {
            val token = TokenManager.get()?.authToken

            val validated = validateSession(context)

            if (!validated || token.isNullOrBlank()) {
                return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
            }

            // Send request
            val getProfileResponse = NetworkDelegate.getMyProfile(context, token)

            if (getProfileResponse.success) {
                // Parse and store the updated profile.

                val body: JSONObject = JSONObject(getProfileResponse.data as String)
                // A false result may mean only that a sub-list was missing; the profile row and
                // account info may already be saved by then.
                val parsed = parseMyProfile(context, body, null)

                if (!parsed) {
                    Timber.e("Profile data was received from server, but couldn't parse it")
                    NetworkResponse(false)
                } else NetworkResponse(true, getProfileResponse.statusCode, this.getAccountInfo(
                    context,
                    context.getSharedPreferences("PALERMO_ACCOUNT", Context.MODE_PRIVATE)
                ))
            } else {
                this.onAPIRequestFailed(context, getProfileResponse)
                getProfileResponse
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to pull user's profile from API")
            terminateUserSession(context, "Failed to pull the user's profile from the API")
            NetworkResponse(false)
        }
    }

    /**
     * Sends every editable profile field with the profile's version. The server's reply is stored
     * back through parseMyProfile, so the local row ends up with the values the server accepted
     * rather than those sent.
     */
    fun pushProfileToAPI(context: Context, p: UserProfile): NetworkResponse {
        return try {
            val token = TokenManager.get()?.authToken

            if (!validateSession(context) || token.isNullOrBlank()) {
                return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
            }

            val response = NetworkDelegate.updateMyProfile(
                ctx = context,
                accessToken = token,
                email = p.emailAddress,
                firstName = p.givenName,
                lastName = p.familyName,
                title = p.title,
                company = p.company,
                websiteUrl = p.websiteUrl,
                phoneNumber = p.phoneNumber,
                bio = p.bio,
                pictureUrl = p.pictureUrl,
                version = p.version,
            )

            if (response.success) {
                val body: JSONObject = JSONObject(response.data as String)
                val parsed = parseMyProfile(context, body, null)

                if (!parsed) {
                    Timber.e("The user's profile data was probably updated on the server, " +
                            "but we couldn't parse the profile data contained in the server's response")
                    NetworkResponse(false)
                } else response
            } else {
                this.onAPIRequestFailed(context, response)
                response
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to update profile in API")
            NetworkResponse(false)
        }
    }

    /**
     * Fetches the participation record for one event and stores it through
     * parseSocialParticipation.
     */
    fun pullSocialParticipationFromAPI(context: Context, eventId: Long): NetworkResponse {
        return try {
            val accessToken = TokenManager.get()?.authToken

            val validated = validateSession(context)

            if (!validated || accessToken.isNullOrBlank()) {
                return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
            }

            val response =
                NetworkDelegate.getSocialParticipation(context, accessToken, eventId)

            if (response.success) {
                val body: JSONObject = JSONObject(response.data as String)
                // parseSocialParticipation catches its own errors, so a bad record shows up here
                // only as false, never as an exception.
                val parsed = parseSocialParticipation(body)
                if (!parsed) {
                    Timber.e("Social participation data was received from server, but couldn't parse it")
                    NetworkResponse(false)
                } else response
            } else {
                // Request failed for some reason. Check the response code to
                // see what happened to our access token.
                this.onAPIRequestFailed(context, response)
                response
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to pull social participation data from API")
            NetworkResponse(false)
        }
    }

    /**
     * Sends the three opt-in flags with the record's version and stores the record the server
     * returns, so the local row takes the server's values.
     */
    fun pushSocialParticipationToAPI(
        context: Context,
        eventId: Long,
        directoryOptIn: Boolean,
        messagingOptIn: Boolean,
        showEmail: Boolean,
        version: String,
    ): NetworkResponse {
        return try {
            val accessToken = TokenManager.get()?.authToken

            val validated = validateSession(context)

            if (!validated || accessToken.isNullOrBlank()) {
                return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
            }

            val response = NetworkDelegate.updateSocialParticipation(
                context,
                accessToken,
                eventId,
                directoryOptIn,
                messagingOptIn,
                showEmail,
                version
            )

            if (response.success) {
                val body: JSONObject = JSONObject(response.data as String)
                val parsed = parseSocialParticipation(body)

                if (!parsed) {
                    Timber.e("The user's social participation data was probably updated on the server, " +
                            "but we couldn't parse the data contained in the server's response")
                    NetworkResponse(false)
                } else response
            } else {
                this.onAPIRequestFailed(context, response)
                response
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to push social participation status to API")
            NetworkResponse(false)
        }
    }

    /**
     * Sends the given selection and stores the server's list of selected organizations;
     * parseSelectedTenants keeps the local widget-onboarding flags.
     */
    fun pushSelectedOrgsToAPI(
        context: Context,
        selectedTenants: List<SelectedTenant>
    ): NetworkResponse {
        return try {
            val accessToken = TokenManager.get()?.authToken

            val validated = validateSession(context)

            if (!validated || accessToken.isNullOrBlank()) {
                return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
            }

            val response =
                NetworkDelegate.updateSelectedOrganizations(context, accessToken, selectedTenants)

            if (response.success) {
                val body = JSONObject(response.data as String)
                // let yields parseSelectedTenants' Boolean, which is never null, so the early
                // failure return happens only when selectedOrgs is absent from the body.
                body.optJSONArray("selectedOrgs")?.let { parseSelectedTenants(it) }
                    ?: return NetworkResponse(false).apply {
                        Timber.e(
                            "The user's selected organizations data was probably updated " +
                                    "on the server, but we couldn't parse the data contained in " +
                                    "the server's response"
                        )
                    }

                // Everything worked well, return the API's successful response
                response
            } else {
                this.onAPIRequestFailed(context, response)
                response
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to push selected organization data to API")
            NetworkResponse(false)
        }
    }

    fun pullMutedUsersFromAPI(context: Context): NetworkResponse {
        return try {
            val accessToken = TokenManager.get()?.authToken

            val validated = validateSession(context)

            if (!validated || accessToken.isNullOrBlank()) {
                return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
            }

            val response =
                NetworkDelegate.getSocialMutedUsers(context, accessToken)

            if (response.success) {
                val body: JSONObject = JSONObject(response.data as String)
                // getJSONArray throws when mutedUsers is absent; that lands in the catch below and
                // returns a failed response.
                val mutedUsers: JSONArray = body.getJSONArray("mutedUsers")

                var success = true

                if (body.has("mutedUsers")) {
                    if (!parseMutedUsers(mutedUsers)) success = false
                }

                if (!success) {
                    // Server gave us data but we couldn't parse some part of it.
                    val msg = "Request for muted users list was approved by server, but couldn't process some part of the server response"
                    Timber.e(msg)
                    NetworkResponse(false)
                } else response
            } else {
                this.onAPIRequestFailed(context, response)
                response
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to fetch muted users from API")
            NetworkResponse(false)
        }
    }

    /**
     * In-memory cache in front of the token record that ESAuthToken reads and writes through its
     * ESCore database methods. get loads once and keeps the result, set persists a non-null token
     * before caching it, and unset deletes the stored record and the cache. It has no locking of
     * its own.
     */
    private object TokenManager {
        private var cachedToken: ESAuthToken? = null

        fun get(): ESAuthToken? {
            if (cachedToken == null) {
                // When nothing is stored the cache stays null, so each later get tries the
                // database again.
                cachedToken = ESAuthToken.fromESCoreDatabase()
            }
            return cachedToken
        }

        fun set(newToken: ESAuthToken?) {
            // set(null) only empties the cache; the stored record stays and the next get reloads
            // it. unset is the way to remove it.
            newToken?.toESCoreDatabase()

            cachedToken = newToken
        }

        fun unset() {
            ESAuthToken.deleteESCoreDatabase()
            cachedToken = null
        }
    }

    /**
     * Same file name as authDataKey.
     */
    private const val PREF_KEY_AUTH = "PALERMO_AUTH"
    /**
     * Same file name as accountDataKey.
     */
    private const val PREF_KEY_ACCOUNT_INF = "PALERMO_ACCOUNT"

    /**
     * Fetches organization preferences from the ES API.
     *
     * @param context Required for SharedPreferences access
     * @param orgId The organization ID to fetch preferences for
     * @return OrganizationPreferencesResponse containing the preferences, or null if fetch failed
     */
    fun pullOrganizationPreferencesFromAPI(
        context: Context,
        orgId: Long
    ): com.telrerix.eventsential.model.OrganizationPreferencesResponse? {
        try {
            val authToken = TokenManager.get()?.authToken

            if (!validateSession(context) || authToken.isNullOrBlank()) {
                return null
            }

            val response = NetworkDelegate.getOrganizationPreferences(context, authToken, orgId)

            if (!response.success) {
                onAPIRequestFailed(context, response)
                return null
            }

            val orgResponse = JSONObject(response.data as String)
            // The opt getters fill in 0 and false for missing members, so a reply without
            // organizationID yields 0 rather than an error.
            val resultOrgId = orgResponse.optLong("organizationID")
            val hasNotifications = orgResponse.optBoolean("hasNotifications")
            // A frequency for which Tools.optString returns null becomes "Never"; the same applies
            // to the push frequency below.
            val emailFreq = Tools.optString(orgResponse, "emailNotificationFrequency")
                ?: "Never"
            val pushFreq = Tools.optString(orgResponse, "pushNotificationFrequency")
                ?: "Never"

            return com.telrerix.eventsential.model.OrganizationPreferencesResponse(
                organizationID = resultOrgId,
                hasNotifications = hasNotifications,
                emailNotificationFrequency = emailFreq,
                pushNotificationFrequency = pushFreq
            )
        } catch (e: Exception) {
            Timber.e(
                e,
                "Failed to fetch organization preferences for organization $orgId from API"
            )
        }

        return null
    }

    /**
     * Pushes organization preferences to the ES API.
     *
     * @param context Required for SharedPreferences access
     * @param orgId The organization ID to update preferences for
     * @param emailNotificationFrequency Email notification frequency string
     * @param pushNotificationFrequency Push notification frequency string
     * @return NetworkResponse indicating success or failure
     */
    fun pushOrganizationPreferencesToAPI(
        context: Context,
        orgId: Long,
        emailNotificationFrequency: String,
        pushNotificationFrequency: String
    ): NetworkResponse {
        // Unlike the pull, this returns the server's response even on failure, after
        // onAPIRequestFailed has seen it.
        try {
            val authToken = TokenManager.get()?.authToken

            if (!validateSession(context) || authToken.isNullOrBlank()) {
                return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
            }

            val response = NetworkDelegate.updateOrganizationPreferences(
                context,
                authToken,
                orgId,
                emailNotificationFrequency,
                pushNotificationFrequency
            )

            if (!response.success) {
                onAPIRequestFailed(context, response)
            }

            return response
        } catch (e: Exception) {
            Timber.e(
                e,
                "Failed to push organization preferences for organization $orgId to API"
            )
        }

        return NetworkResponse(false)
    }

    /**
     * Stores the muted users in the database; only returns whether parsing succeeded.
     */
    private fun parseMutedUsers(json: JSONArray?): Boolean {
        // Thrown outside the try, so it reaches the caller as an exception rather than becoming
        // false.
        if (json == null) throw IllegalArgumentException("Muted users JSON is required")

        try {
            val mutedUserItems: MutableList<MutedUser> = ArrayList()

            for (i in 0 until json.length()) {
                // Non-object elements are skipped without failing the list.
                val mutedUserJson = json.optJSONObject(i)
                if (mutedUserJson != null) {
                    val userID = Tools.optString(mutedUserJson, "userID")
                    val name = Tools.optString(mutedUserJson, "name")
                    val isActive = mutedUserJson.optBoolean("isActive")
                    val updatedOn = Tools.parseDateString(Tools.optString(mutedUserJson, "updatedOn"), null, Date())

                    // false sits in the last position, where setIsMuted passes true for a row
                    // changed locally.
                    mutedUserItems.add(MutedUser(userID, name, isActive, updatedOn, false))
                }
            }

            // Rows are upserted and never deleted here, so users absent from the reply keep their
            // stored rows.
            if (mutedUserItems.size > 0) {
                val daoSession = ESApp.getInstance().daoSession
                daoSession.mutedUserDao.insertOrReplaceInTx(mutedUserItems)
            }

            return true
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to parse muted users list from server")
        }

        return false
    }

    /**
     * Only a 401 is acted on: it triggers acquireNewToken and discards the result. The failed
     * request is not retried, so the caller still returns the original failure.
     */
    private fun onAPIRequestFailed(ctx: Context, resp: NetworkResponse) {
        if (resp.statusCode == 401) {
            Timber.w("User's auth token was rejected, attempting to acquire a new one...")
            Tools.logDiagnosticEvent(ctx, "onAPIRequestFailed")
            acquireNewToken(ctx, "onAPIRequestFailed")
        }
    }

    /**
     * Replaces a rejected token by logging in again with the stored email and password. Backoff is
     * checked before the lock is taken, so a caller in backoff returns at once instead of waiting
     * for another thread's attempt.
     */
    private fun acquireNewToken(ctx: Context, source: String): NetworkResponse {
        // Don't contact the auth service while it is backing off.
        if (isInAuthBackoffState()) return NetworkResponse(false, Constants.SC_IN_BACKOFF_STATE)

        // Token acquisition can be triggered from several threads at once. Enforce thread safety.
        lock.withLock {
            try {
                Timber.d("Attempting to acquire a new auth token...")
                val prefs = ctx.getSharedPreferences(PREF_KEY_ACCOUNT_INF, Context.MODE_PRIVATE)
                val accountInfo = getAccountInfo(ctx, prefs)
                val username = accountInfo?.email
                val password = accountInfo?.password

                // With no stored password, as after a code login, no request is sent and the
                // session is invalidated instead.
                if (!username.isNullOrBlank() && !password.isNullOrBlank()) {
                    val response = NetworkDelegate.loginWithPassword(ctx, username, password)

                    if (response.success) {
                        val json = JSONObject(response.data as String)
                        val tokenJSON = json.optJSONObject("token")
                        val profileJSON = json.optJSONObject("user")
                        // The token must be present and parse; the profile is parsed with the same
                        // stored password, so the saved credentials stay unchanged.
                        val loginSuccess = tokenJSON != null && parseAuthToken(ctx, tokenJSON) != null

                        // loginSuccess is tested last, so the profile is still parsed and stored
                        // when the token failed.
                        if (profileJSON != null && parseMyProfile(ctx, profileJSON, password) && loginSuccess) {
                            Timber.d("New auth token acquired successfully.")
                            authServiceReachedSuccessfully()
                            return response
                        }

                        Timber.e("Request to acquire new token returned from the server, but unable to parse the response.")
                        authServiceUnavailable()
                        return NetworkResponse(false)
                    } else {
                        // Status handling: client-side codes only log. A 4xx means the server
                        // answered and refused the stored credentials, so the streak is reset and
                        // invalidateSession forces a relogin. A 5xx extends backoff.
                        if (response.statusCode == Constants.SC_OFFLINE) {
                            Timber.e("Attempted to acquire new token but the device is offline.")
                        } else if (response.statusCode == Constants.SC_OS_PERMISSION_BLOCKED) {
                            Timber.e("Attempted to acquire new token but the app doesn't have permission to access the internet.")
                        } else if (response.statusCode == -1) {
                            Timber.e("Attempted to acquire new token but the request failed to complete; possibly failed to contact the server or resolve DNS.")
                        } else if (response.statusCode >= 400 && response.statusCode < 500) {
                            Timber.e("Attempted to acquire new token using the user's saved credentials but the server refused the request. The user must re-authenticate.")

                            // The server confirmed that the user must re-authenticate.
                            authServiceReachedSuccessfully()
                            invalidateSession(ctx, "acquireNewToken 2")
                        } else if (response.statusCode >= 500 && response.statusCode < 600) {
                            Timber.e("Attempted to acquire new token but the server returned a 500-class error.")
                            authServiceUnavailable()
                        } else {
                            Timber.e("Attempted to acquire new token but the request failed for an unrecognized reason (${response.statusCode})")
                        }

                        return response
                    }
                } else {
                    Timber.w("No stored credentials found (user may have logged in using a magic link). Forcing re-login.")

                    // The auth service wasn't contacted, so its availability state is left unchanged.
                    invalidateSession(ctx, "acquireNewToken 1")
                    // 400 is reported although no request was made, matching what a refusal from
                    // the server would return.
                    return NetworkResponse(false, 400)
                }
            } catch (e: Exception) {
                Timber.e(e, "Token acquisition failed")
            }

            return NetworkResponse(false)
        }
    }

    /**
     * Sets whether the user should be prompted to log in again.
     * @param ctx Context
     * @param showPrompt Boolean
     * @param source String
     */
    fun setShouldShowReloginPrompt(ctx: Context, showPrompt: Boolean, source: String) {
        Timber.i("setShouldShowReloginPrompt($showPrompt) from $source")

        // The flag is set whatever the timing check below decides; the comparison with the last
        // relogin only picks the log level and message.
        showReloginPrompt = showPrompt

        if (showPrompt) {
            // Example: a relogin recorded 4000 ms ago takes the else branch, while one recorded
            // 12000 ms ago takes this one.
            if (Date().time - lastSuccessfulReloginTime > 10000) {
                Timber.e("Forcing re-login because the user's session is no longer valid and cannot automatically be renewed.")
            } else {
                Timber.d("The user's credentials were rejected but a successful re-login recently occurred -- possibly from a request that was issued before the successful re-login -- so not forcing another re-login.")
            }
        }
    }

    /**
     * Asks the server to drop the token, optionally requesting account deletion, then wipes local
     * account state: both preference files, settings, HL user data, alarms, the in-memory tables,
     * the relogin flag and the database. Returns false only when something throws, in which case
     * the later steps are skipped.
     */
    fun terminateUserSession(ctx: Context, reason: String, requestAccountDeletion: Boolean = false): Boolean {
        // This method must be thread-safe. The shared lock is also used in acquiring a new token.
        Timber.d("TERMINATING USER SESSION. REASON: $reason")

        lock.withLock {
            try {
                val token = TokenManager.get()

                if (token != null) {
                    // The server call's failure is only logged; local cleanup continues
                    // regardless.
                    val response = NetworkDelegate.invalidateESAuthToken(ctx, token.authToken, requestAccountDeletion)
                    if (!response.success) {
                        Timber.e("Failed to invalidate auth token.")
                    }

                    TokenManager.unset()
                }

                ctx.getSharedPreferences(PREF_KEY_AUTH, Context.MODE_PRIVATE).edit().clear().commit()
                // This file also holds the message timestamps, so the first message fetch after a
                // new login starts from 0.
                ctx.getSharedPreferences(PREF_KEY_ACCOUNT_INF, Context.MODE_PRIVATE).edit().clear().commit()
                SettingsManager.clearAllData(ctx)
                HLUserDataManager.clearAllData(ctx)
                AlarmScheduler.cancelAll(ctx)
                emailAddresses.clear()
                // Reading favoriteEmailHashes or mutedUserIds runs their lazy initializer first if
                // they have not been used yet, which queries the database just before it is reset.
                favoriteEmailHashes.clear()
                mutedUserIds.clear()
                showReloginPrompt = false
                // The database reset follows the in-memory cleanup, and updateUAProperties runs
                // last so it sees the logged-out state.
                ESApp.getInstance().resetDatabase()
                ESApp.getInstance().updateUAProperties(ctx)
                return true
            } catch (e: Exception) {
                Timber.e(e, "Exception caught while attempting to terminate user session")
            }

            return false
        }
    }

    /**
     * Builds a token from access_token, refresh_token and expires_in, computes the expiry from the
     * current clock, and stores the expiry in the auth preferences and the token in TokenManager.
     * Example: expires_in 3600 received at time T gives an expiry of T + 3600000 ms; a missing
     * expires_in reads as 0, giving T itself.
     */
    private fun parseAuthToken(ctx: Context, json: JSONObject): ESAuthToken? {
        try {
            val accessToken = Tools.optString(json, "access_token")
            val expiresInSeconds = json.optLong("expires_in")
            val refreshToken = Tools.optString(json, "refresh_token")

            // Both strings must be non-blank; otherwise nothing is stored and null is returned.
            if (!accessToken.isNullOrBlank() && !refreshToken.isNullOrBlank()) {
                val prefs = ctx.getSharedPreferences(PREF_KEY_AUTH, Context.MODE_PRIVATE)
                val expiration = Date(Date().time + expiresInSeconds * 1000)

                setESAccountAuthTokenExpiration(prefs, expiration)

                val token = ESAuthToken(accessToken, refreshToken, expiration)
                TokenManager.set(token)

                Tools.logDiagnosticEvent(ctx, "Received new tokens from server")

                Timber.i("Auth token updated, expires at $expiration")

                return token
            } else {
                Timber.e("Unable to parse token JSON")
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to parse token data from server")
        }

        return null
    }

    /**
     * @param newPassword Can be provided or left null
     * @return whether every part of the profile was parsed successfully
     */
    private fun parseMyProfile(ctx: Context, json: JSONObject?, newPassword: String?): Boolean {
        // Thrown outside the try, so a null profile reaches the caller as an exception.
        if (json == null) throw IllegalArgumentException("Profile JSON is required")

        try {
            val id = Tools.optString(json, "id")
            var emailAddress = Tools.optString(json, "emailAddress")
            val emailHash = Tools.optString(json, "emailHash")
            val givenName = Tools.optString(json, "givenName")
            val familyName = Tools.optString(json, "familyName")
            val name = Tools.optString(json, "name")
            val title = Tools.optString(json, "title")
            val organization = Tools.optString(json, "organization")
            val websiteURL = Tools.optString(json, "websiteURL")
            val phoneNumber = Tools.optString(json, "phoneNumber")
            val bio = Tools.optString(json, "bio")
            val pictureURL = Tools.optString(json, "pictureURL")
            val displayPictureURL = Tools.optString(json, "displayPictureURL")
            val version = Tools.optString(json, "version")
            val emailAddressList: JSONArray?
            var success = true

            // Email addresses are kept in lowercase.
            if (!emailAddress.isNullOrBlank()) {
                // Lowercased with the device's default locale, as is each entry of the address
                // list below.
                emailAddress = emailAddress.lowercase(Locale.getDefault())
            }

            // Multiple email address support
            emailAddressList = json.optJSONArray("emailAddresses")

            // The known address set is replaced only when the reply carries a non-empty list; an
            // absent or empty list leaves the previous addresses in place.
            if (emailAddressList != null && emailAddressList.length() > 0) {
                emailAddresses.clear()

                for (i in 0 until emailAddressList.length()) {
                    val email = emailAddressList.optJSONObject(i) ?: continue
                    // getString throws when an entry lacks emailAddress, which aborts the whole
                    // profile parse through the outer catch.
                    val address = email.getString("emailAddress").lowercase(Locale.getDefault())
                    addEmailAddress(address, email.optBoolean("isVerified", false))
                }
            }

            // Keep stored credentials to be able to silently re-auth
            val prefs = ctx.getSharedPreferences(PREF_KEY_ACCOUNT_INF, Context.MODE_PRIVATE)
            // Example: after a login with a password it is that password. On a later pull
            // newPassword is null, so the stored one is read back and kept. With nothing stored it
            // becomes empty.
            val password = when {
                !newPassword.isNullOrBlank() -> newPassword
                else -> getAccountInfo(ctx, prefs)?.password?.takeIf { it.isNotBlank() }.orEmpty()
            }
            val updatedAccountInfo = ESAccountInfo(id, emailAddress, password)

            // Account info is saved before the sub-lists are parsed, so it stays saved even when
            // this method later returns false.
            setAccountInfo(ctx, prefs, updatedAccountInfo)

            val user = UserProfile(
                id,
                emailAddress,
                emailHash,
                givenName,
                familyName,
                name,
                title,
                organization,
                websiteURL,
                phoneNumber,
                bio,
                pictureURL,
                displayPictureURL,
                version
            )
            // insertOrReplace keys the profile row by id, replacing any earlier copy.
            ESApp.getInstance().daoSession.userProfileDao.insertOrReplace(user)

            // Update external identities
            if (json.has("externalIdentities")) {
                // Each of the four sections here is required. A missing key and a failed parse
                // both set success to false, but the remaining sections are still processed.
                val externalIdentities = json.getJSONArray("externalIdentities")
                if (!parseExternalIdentities(externalIdentities)) {
                    success = false
                    Timber.e("Profile update: external identities failed to parse")
                }
            } else {
                success = false
                Timber.e("Profile update: external identities failed to parse")
            }

            // Update muted users
            if (json.has("mutedUsers")) {
                val mutedUsers = json.getJSONArray("mutedUsers")
                if (!parseMutedUsers(mutedUsers)) {
                    success = false
                    Timber.e("Profile update: muted users failed to parse")
                }
            } else {
                success = false
                Timber.e("Profile update: muted users failed to parse")
            }

            // Update favorite people
            if (json.has("favoritePeople")) {
                val favoritePeople = json.getJSONArray("favoritePeople")
                if (!parseFavoritePeople(favoritePeople)) {
                    success = false
                    Timber.e("Profile update: favorite people failed to parse")
                }
            } else {
                success = false
                Timber.e("Profile update: favorite people failed to parse")
            }

            // Update selected tenants
            if (json.has("selectedOrgs")) {
                val selectedTenants = json.getJSONArray("selectedOrgs")
                if (!parseSelectedTenants(selectedTenants)) {
                    success = false
                    Timber.e("Profile update: selected orgs failed to parse")
                }
            } else {
                success = false
                Timber.e("Profile update: selected orgs failed to parse")
            }

            return success
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to parse profile data from server")
        }

        return false
    }

    /**
     * Adds an email address to the user's known addresses. An unverified address that is already
     * known is not added again.
     */
    fun addEmailAddress(emailAddress: String, isVerified: Boolean) {
        // Blank addresses are rejected with an exception rather than ignored.
        if (emailAddress.isBlank()) {
            throw IllegalArgumentException("The supplied email address was invalid.")
        }

        // Example: with an address stored as verified, adding it again with isVerified false
        // returns here and the verified entry stays. A call with true always overwrites, so an
        // unverified entry can be upgraded.
        if (!isVerified && hasEmailAddress(emailAddress)) {
            Timber.d("This email address already exists; not adding again.")
            return
        }

        emailAddresses[emailAddress] = ESEmailAddress(emailAddress, isVerified)
    }

    /*** PRIVATE ***/

    /**
     * Parses the external identities list provided by the server, updating the local database.
     */
    private fun parseExternalIdentities(json: JSONArray): Boolean {
        // Upserts every identity the server lists, then deletes stored identities whose id is not
        // in that list, so the table follows the server's set.
        try {
            val app = ESApp.instance
            val dao = app.daoSession
            val table = dao.getUserExternalIdentityDao()
            val ids = HashSet<String?>()

            //Parse the external identities list provided by the server
            val records = ArrayList<UserExternalIdentity>()
            val count = json.length()
            for (x in 0..<count) {
                // Non-object entries are skipped.
                val rawItem = json.optJSONObject(x) ?: continue

                //create the external identity instance
                val record: UserExternalIdentity? = parseExternalIdentity(rawItem)
                if (record != null) {
                    //add it to the list of records
                    records.add(record)
                    /**
                     * ids feeds the delete below; a record that failed to parse is left out of it.
                     */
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
        // The server's isActive becomes the favorite flag. Inactive entries are stored too, and
        // populateFavoritesLookupTable then keeps only active hashes in memory.
        try {
            //Parse the people list provided by the server
            val records = ArrayList<FavoritePerson>()
            val count = json.length()
            for (x in 0..<count) {
                val rawItem = json.optJSONObject(x) ?: continue

                //parse fields
                val emailHash = Tools.optString(rawItem, "emailHash")
                // optBoolean gives false for a missing isActive, so such an entry is stored as not
                // a favorite.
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
        // Preserves the local widget-onboarding flag across the replace. Example: stored tenant 12
        // with the flag set and a reply entry for 12 give a new row for 12 with the flag still
        // true. Tenants absent from the reply keep their old rows, since nothing is deleted.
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
     * Applies one page of announcements for an organization. Listed inactive ids are switched off,
     * active entries are upserted with the local seen flag carried over, and lastVersion is saved
     * on the tenant as the start of the next incremental request.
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
                    val id = jsonInactive.optLong(x)
                    // Ids of zero or less, including non-numeric elements that optLong turns into
                    // 0, are ignored.
                    if (id > 0) {
                        items.add(id)
                    }
                }

                if (!items.isEmpty()) {
                    val inactiveAlerts = tenantAlertDao
                        .queryBuilder()
                        .where(TenantAlertDao.Properties.Id.`in`(items))
                        .list()
                    for (alert in inactiveAlerts) {
                        alert?.isActive = false
                    }
                    // Inactive alerts are kept as rows with isActive false rather than deleted.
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

                    // seen is true only when a stored copy already had it, so a first download
                    // never marks alerts seen and a refresh never unmarks them.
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

                tenantAlertDao.insertOrReplaceInTx(alerts)
            }

            //Update lastVersion so we know where to start next time
            if (!lastVersion.isNullOrBlank()) {
                // A missing lastVersion leaves the tenant's stored version unchanged.
                val tenantDao = dao.getTenantDao()
                val tenant = tenantDao.load(organizationID)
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

    /**
     * Applies one page of bag items for an event and reports whether it parsed, plus the next page
     * URL. Deleted ids are marked inactive, received items are upserted, and lastVersion is stored
     * on the event.
     */
    private fun parseEventBagItems(json: JSONObject, eventId: Long): PaginatedResponse {
        try {
            val jsonActive = json.optJSONArray("items")
            val jsonInactive = json.optJSONArray("deletedIDs")

            val lastVersion = json.optString("lastVersion")
            // A missing nextPageURL comes back from optString as an empty string, which callers
            // treat as the last page.
            val nextPageUrl = json.optString("nextPageURL")

            val dao = ESApp.instance.daoSession
            val bagItemDao = dao.getEventBagItemDao()

            //Set inactive items to isActive = false
            if (jsonInactive != null && jsonInactive.length() > 0) {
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

            // The next page URL is returned as parsed; the caller decides whether to fetch it.
            return PaginatedResponse(true, nextPageUrl)
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to parse event bag items")
            return PaginatedResponse(false, null)
        }
    }

    /**
     * Exact, case-sensitive key match; stored keys are lowercase.
     */
    fun hasEmailAddress(emailAddress: String): Boolean {
        return emailAddresses.containsKey(emailAddress)
    }


    /**
     * Maps one identity object field by field; returns null only if an exception is thrown while
     * reading it.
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


    /**
     * The reply body is a JSON array of providers. On parse failure the server's success is
     * replaced by a failed response.
     */
    fun pullExternalIdentityProvidersFromAPI(ctx: Context): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            if ((!validateSession(ctx) || authToken.isNullOrBlank())) {
                //authorization failed
                return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
            }

            //make API call
            var resp = NetworkDelegate.getExternalIdentityProviders(ctx, authToken!!)

            //check for network communication error
            if (resp.success) {
                //parse provider data
                if (!parseExternalIdentityProviders(JSONArray(resp.data as String))) {
                    Timber.e("External identity provider data was received from server, but couldn't parse it")
                    resp = NetworkResponse(false)
                }
            } else {
                onAPIRequestFailed(ctx, resp)
            }

            return resp
        } catch (e: Exception) {
            Timber.e(e, "Failed to pull external identity provider data from API")
        }

        return NetworkResponse(false)
    }



    /**
     * On success the stored identity is replaced and the response's data becomes the parsed
     * UserExternalIdentity. If parsing fails, the raw server response is returned unchanged.
     */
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
                return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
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

                    resp = NetworkResponse(true, resp.statusCode, record)
                } else {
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
     * Only the server record is deleted. The local UserExternalIdentity row stays until a later
     * profile parse prunes it through parseExternalIdentities.
     */
    fun deleteExternalIdentity(ctx: Context, id: String): NetworkResponse {
        try {
            val token = TokenManager.get()
            // Besides the session check, this method also requires Extensions.isComplete on the
            // token.
            if (!validateSession(ctx) || token == null || !Extensions.isComplete(token)) {
                //authorization failed
                return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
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
     * Downloads the event directory page by page, starting from the event's last directory
     * version. It stores entries and their external identities, deletes entries the server lists
     * as deleted, and saves labels and the new version on the event. A next page URL makes it
     * recurse, and the last page's response is what the caller sees.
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
                return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
            }

            val app = ESApp.instance
            val dao = app.daoSession

            //Retrieve the event
            val event = dao.getEventDao().load(eventId)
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

                // resp.data is cast, not parsed, here; this method only stores the packed set.
                val directoryEntries = ArrayList<EventDirectoryEntry>()
                val externalIdentities = ArrayList<SocialExternalIdentity?>()
                // Keyed by user id, so if a page lists the same user twice only the later identity
                // list is kept for that user.
                val externalIdentityUserIds = HashMap<String?, List<SocialExternalIdentity>>()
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
                        // The user's old identities for this event are deleted before insertInTx
                        // adds the new ones, so downloading the same page again does not duplicate
                        // them.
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
                // The version is saved after each page is stored, and the next request reads it
                // back from the event.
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

            return resp
        } catch (e: Exception) {
            Timber.e(e, "Failed to download social directory for event " + eventId + " from API")
        }

        return NetworkResponse(false)
    }

    // region Public Definitions

    // Downloads the timeline for an event (optionally narrowed to an event item), restores locally
    // reported flags, purges posts older than a returned discontinuity and then stores the data.
    fun pullTimelineFromAPI(ctx: Context, eventId: Long, eventItemId: Long?, cursor: Long?, olderThanCursor: Boolean?, explicitUrl: String?, markAffectedSnapshotsAsOutdated: Boolean): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            // A logged-in user needs a valid session and token; otherwise the request is made without them
            if (isLoggedIn(ctx) && (!validateSession(ctx) || authToken.isNullOrBlank()))
                return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)

            val resp = NetworkDelegate.getTimeline(ctx, authToken, eventId, eventItemId, cursor, olderThanCursor, explicitUrl)

            if (!resp.success) {
                Timber.e("Timeline data import failed")
                onAPIRequestFailed(ctx, resp)
                return resp
            }

            // Success with a null payload is treated as a parse failure.
            val parsedData = resp.data as PackedTimelinePostSet? ?: run {
                Timber.e("Failed to parse timeline data")
                return NetworkResponse(false)
            }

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

            // The reported rows are looked up across all events. Their ids let the flag be put
            // back on incoming copies, which insertOrReplace would otherwise overwrite with the
            // server's values.
            val reportedPostIds: MutableList<String?> = ArrayList<String?>()
            for (post in reportedPosts) reportedPostIds.add(post.id)

            val reportedCommentIds: MutableList<String?> = ArrayList<String?>()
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
                // Example: with discontinuity 1000, this event's posts with a timestamp below 1000
                // are deleted with their comments and likes, narrowed to the event item when
                // eventItemId is positive. Posts at 1000 or later stay.
                val postIds = HashSet<String?>()

                val postQB = daoSession.timelinePostDao.queryBuilder().where(
                        TimelinePostDao.Properties.EventId.eq(eventId),
                        TimelinePostDao.Properties.Timestamp.lt(parsedData.discontinuity))

                // Revise query to include event item ID if applicable
                if (Extensions.isPositive(eventItemId))
                    // where on a greenDAO QueryBuilder adds conditions to the same builder, so the
                    // list and buildDelete below both use the narrowed query.
                    postQB.where(TimelinePostDao.Properties.EventItemId.isNotNull, TimelinePostDao.Properties.EventItemId.eq(eventItemId))

                // Ids are collected before the delete, because the comments and likes can only be
                // found by post id afterwards.
                val orphanedPosts: MutableList<TimelinePost> = postQB.list()

                for (post in orphanedPosts) {
                    postIds.add(post.id)
                }

                postQB.buildDelete().executeDeleteWithoutDetachingEntities()

                // Delete comments and likes that belong to the posts
                val commentQB = daoSession.timelineCommentDao.queryBuilder().where(TimelineCommentDao.Properties.TimelinePostId.`in`(postIds))
                commentQB.buildDelete().executeDeleteWithoutDetachingEntities()

                val likeQB = daoSession.timelineLikeDao.queryBuilder().where(TimelineLikeDao.Properties.TimelinePostId.`in`(postIds))
                likeQB.buildDelete().executeDeleteWithoutDetachingEntities()

                val changedEvent: Event? = daoSession.eventDao.load(eventId)

                if (changedEvent != null) {
                    // Set the event's discontinuity marker so that we know not to come back for orphaned (now deleted) data
                    changedEvent.setLastSocialTimelineDiscontinuity(parsedData.discontinuity)
                    daoSession.eventDao.update(changedEvent)

                    // selectedEvent holds its own Event instance, which is swapped for the updated
                    // one so the app sees the new discontinuity.
                    val selectedEvent = ESApp.getInstance().selectedEvent

                    if (selectedEvent != null && selectedEvent.id != null) {
                        val selectedEventId = selectedEvent.id as Long
                        if (selectedEventId == eventId) {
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
        // The session and tenant lookups run before any try, so a database failure here reaches
        // the caller as an exception, while later failures return a failed response.
        val org = ESApp.getInstance().daoSession!!.tenantDao.load(orgId)

        if (org == null) {
            Timber.e("Failed to locate organization ID $orgId")
            return NetworkResponse(false)
        }

        if (org.hasBologna != true) {
            Timber.e("Organization $orgId doesn't currently support organization announcements.")
            return NetworkResponse(false)
        }

        val token = TokenManager.get()
        val authToken = token?.authToken

        // A logged-in user needs a valid session and token; otherwise the request is made without them
        if (isLoggedIn(ctx) && (!validateSession(ctx) || authToken.isNullOrBlank())) {
            Timber.e("Failed to fetch organization announcements because the user's session couldn't be validated")
            return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
        }

        // olderThan switches between two paging modes: null sends the stored alertsLatestVersion
        // to get changes since then; a value sends no version and asks for older items.
        var resp: NetworkResponse = NetworkDelegate.getOrganizationAnnouncements(
                ctx,
                authToken,
                orgId,
                org.previewCode,
                if (olderThan == null) org.alertsLatestVersion else null,
                olderThan,
                explicitUrl)

        // Success with no body is reported as failure, keeping the status code.
        if (!resp.success || resp.data == null) {
            Timber.e("Tried to fetch organization announcements, but failed: " + resp.statusCode)
            return NetworkResponse(false, resp.statusCode)
        }

        try {
            if (!parseOrganizationAnnouncements(JSONObject(resp.data as String), orgId))
                resp = NetworkResponse(false)
        } catch (ex: Exception) {
            Timber.e(ex, "Exception caught while fetching organization announcements")
            resp = NetworkResponse(false)
        }

        return resp
    }

    /**
     * Asks for everything since the account-wide latest-message timestamp, which is 0 when none is
     * stored. When storing succeeds, the current time is recorded as the last full check in
     * SettingsManager.
     */
    fun getAllMessages(ctx: Context): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            // Only proceed if we've gotten user authentication for this request
            if (!validateSession(ctx) || authToken.isNullOrBlank())
                return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)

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

            val conversationSet = resp.data as PackedConversationSet

            val finalResp = insertOrUpdateMessages(ctx, conversationSet, null, null, null)

            if (finalResp.success)
                SettingsManager.setLastCheckedAllMessagesTimestamp(ctx, Date().time)

            return finalResp
        } catch (e: Exception) {
            Timber.e(e, "Failed to download messages from API")
            return NetworkResponse(false)
        }
    }

    /**
     * Requires approval for social features at this event; without it SC_FORBIDDEN is returned and
     * no request is made. The event's own timestamp key bounds the fetch.
     */
    fun getMessagesForEvent(ctx: Context, eventId: Long): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            // Only proceed if we've gotten user authentication for this request
            if (!validateSession(ctx) || authToken.isNullOrBlank()) {
                return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
            }

            if (!isApprovedForSocialFeatures(eventId)) {
                return NetworkResponse(false, Constants.SC_FORBIDDEN)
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

            return insertOrUpdateMessages(ctx, conversationSet, null, eventId, null)
        } catch (e: Exception) {
            Timber.e(e, "Failed to download messages from API")
            return NetworkResponse(false)
        }
    }

    /**
     * Same as getMessagesForEvent, but scoped by organization id and without the approval check.
     */
    fun getMessagesForOrganization(ctx: Context, orgId: Long): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            // Only proceed if we've gotten user authentication for this request
            if (!validateSession(ctx) || authToken.isNullOrBlank()) {
                return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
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

    /**
     * Thin wrappers that fix the context type; since, olderThan and explicitUrl pass straight
     * through for paging.
     */
    fun getOrganizationMessageThread(ctx: Context, orgId: Long, otherUserId: String, since: Long?, olderThan: Long?, explicitUrl: String?): NetworkResponse {
        return getMessageThread(ctx, orgId, Constants.ESContext.ORGANIZATION, otherUserId, since, olderThan, explicitUrl)
    }

    fun getEventMessageThread(ctx: Context, eventId: Long, otherUserId: String, since: Long?, olderThan: Long?, explicitUrl: String?): NetworkResponse {
        return getMessageThread(ctx, eventId, Constants.ESContext.EVENT, otherUserId, since, olderThan, explicitUrl)
    }

    /**
     * Fetches and stores one conversation for a context and partner. When explicitUrl is given,
     * otherUserId may be blank.
     */
    private fun getMessageThread(ctx: Context, esContextId: Long, esContext: Constants.ESContext, otherUserId: String, since: Long?, olderThan: Long?, explicitUrl: String?): NetworkResponse {
        try {
            if (explicitUrl.isNullOrBlank() && otherUserId.isBlank())
                throw IllegalArgumentException("OtherUserID is required.")

            val token = TokenManager.get()
            val authToken = token?.authToken

            // Only proceed if we've gotten user authentication for this request
            if (!validateSession(ctx) || authToken.isNullOrBlank()) {
                return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
            }

            // when over the enum is exhaustive here, so a new ESContext value will not compile
            // until both when blocks handle it.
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
                    // Passing otherUserId marks this as a single thread: insertOrUpdateMessages
                    // may clear cached messages on a discontinuity and does not move the
                    // latest-message timestamps.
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
            // The argument checks throw inside the try, so they end up as a logged failed response
            // rather than an exception.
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
                return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
            }

            resp = NetworkDelegate.sendMessage(context, authToken, messageId, orgId, eventId, otherUserId, content)

            if (!resp.success) {
                Timber.e("Failed to send message")
                onAPIRequestFailed(context, resp)
                return resp
            } else {
                // The server's copy is stored, not the local text; the id, content and timestamp
                // come from the reply.
                val jMessage = JSONObject(resp.data as String)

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

                ESApp.getInstance().daoSession!!.messageDao.insertOrReplace(newMessage)

                // The caller receives the stored Message as the response data instead of the raw
                // JSON string.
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

    fun getKnownContacts(context: Context, orgId: Long): NetworkResponse {
        // Replaces the organization's known-contact rows with the server list. Each contact is
        // flagged known, rows the server no longer lists are deleted, a surviving row's
        // lastViewedConversation is copied onto its replacement, and a messages broadcast follows.
        // An organization without hasBologna gets a failure with no request.
        try {
            val tenant = ESApp.instance.daoSession.tenantDao.load(orgId)
            if (tenant == null || tenant.hasBologna != true) {
                return NetworkResponse(false)
            }

            val token = TokenManager.get()
            val authToken = token?.authToken

            if (!validateSession(context) || authToken.isNullOrBlank()) {
                return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
            }

            val response = NetworkDelegate.getMyKnownContacts(context, authToken, orgId)

            if (response.success) {
                @Suppress("UNCHECKED_CAST")
                val contacts = response.data as List<TenantSocialProfile>
                val idsToDelete = HashSet<String>()
                val contactsMap = HashMap<String, TenantSocialProfile>()
                val dao = ESApp.instance.daoSession.tenantSocialProfileDao

                for (contact in contacts) {
                    contact.isKnownContact = true
                    // Keyed by userId, so a duplicate in the list keeps its last occurrence.
                    contactsMap[contact.userId] = contact
                }

                // Existing records of this organization that are missing from the API's data get deleted.
                val existingRecords = dao.queryBuilder()
                    .where(TenantSocialProfileDao.Properties.TenantId.eq(orgId))
                    .list()
                // Example: with A and B stored and B and C received, A is deleted, B is replaced
                // but keeps its old lastViewedConversation, and C is inserted.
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

                dao.insertOrReplaceInTx(contactsMap.values)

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

    /**
     * Pure pass-through; nothing is stored.
     */
    fun searchForUsers(context: Context, orgId: Long, query: String, searchType: String?): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            if (!validateSession(context) || authToken.isNullOrBlank()) {
                return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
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
                return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
            }

            val response: NetworkResponse

            // Both branches call the same method; the split only makes the null token explicit for
            // an anonymous request.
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

    /**
     * Stores the created post from the server's reply unless a row with that id already exists.
     * The event item in the reply replaces the eventItemId argument, and 0 is used when the reply
     * has none.
     */
    fun postToTimeline(context: Context, eventId: Long, postId: String, content: String, photoAssetId: Long?, eventItemId: Long?): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            if (!validateSession(context) || authToken.isNullOrBlank()) {
                return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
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
                // Shadows the parameter; from here on eventItemId means the value in the reply.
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

                // unique returns null when no row matches. greenDAO throws DaoException if more
                // than one matches, which the catch turns into a failed response.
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
                return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
            }

            // Auto-generate a client key to supply the API with.
            val clientKey = UUID.randomUUID().toString()

            // A fresh random client key is made on every call, so calling again after a failure
            // sends a different key.
            val response = NetworkDelegate.postTimelineComment(context, authToken, clientKey, postId, content)

            if (response.success) {
                // as? String yields null for a missing or non-string body, which is handled as
                // failure.
                val data = response.data as? String
                if (data == null) {
                    Timber.e("API indicated that the timeline comment was posted successfully, but we couldn't the parse response")
                    return NetworkResponse(false)
                }
                val json = JSONObject(data)
                val id = Tools.optString(json, "id")
                val respPostId = Tools.optString(json, "postID")
                val commenter = json.optJSONObject("poster")
                // The commenter id comes from the nested poster object; without it the comment is
                // stored with no commenter.
                val commenterId = if (commenter != null) Tools.optString(commenter, "userID") else null
                val respContent = Tools.optString(json, "content")
                val postedOn = Tools.parseDateString(Tools.optString(json, "postedOn"), null, Date())
                val isRemoved = json.optBoolean("isRemoved")

                val dao = ESApp.instance.daoSession.timelineCommentDao

                val comment = TimelineComment(id, respPostId, commenterId, respContent, postedOn, isRemoved, false)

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

    /**
     * Only the server is told. Stored like rows are left as they are until a timeline pull
     * replaces them.
     */
    fun likeTimelinePost(context: Context, postId: String): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            if (!validateSession(context) || authToken.isNullOrBlank()) {
                return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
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

    /**
     * Mirror of likeTimelinePost for removing a like.
     */
    fun unlikeTimelinePost(context: Context, postId: String): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            if (!validateSession(context) || authToken.isNullOrBlank()) {
                return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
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

    /**
     * Only the server is told; no local row is changed here.
     */
    fun reportTimelinePost(context: Context, postId: String, reason: String): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            if (!validateSession(context) || authToken.isNullOrBlank()) {
                return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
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
                return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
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

    /**
     * Server call only. deleteEmailAddress wraps it and updates the local address set.
     */
    fun deleteEmail(context: Context, email: String): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            if (!validateSession(context) || authToken.isNullOrBlank()) {
                return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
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

    /**
     * On success the returned array replaces the organization's identity rows through
     * parseOrgIdentities, and the server response is returned as is.
     */
    fun getOrganizationIdentities(context: Context, orgId: Long): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            if (!validateSession(context) || authToken.isNullOrBlank()) {
                return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
            }

            val response = NetworkDelegate.getOrganizationIdentities(context, authToken, orgId)

            if (response.success) {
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

    /**
     * Pass-through; the response data is whatever NetworkDelegate returns for the form.
     */
    fun getOrganizationIdentityAuthForm(context: Context, sourceId: Long): NetworkResponse {
        try {
            val token = TokenManager.get()
            val authToken = token?.authToken

            if (!validateSession(context) || authToken.isNullOrBlank()) {
                return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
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

    /**
     * Links an organization identity using the supplied credential fields, stores the server's
     * updated identity list and asks the app to fetch the organization's details again. A success
     * whose body cannot be stored becomes a failed response.
     */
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
            // takeIf yields 0 when validateSession returns true and null otherwise, so noSession
            // is just the negation of validateSession.
            val noSession = 0.takeIf { validateSession(context) } == null
            if (noSession || authToken.isNullOrBlank()) return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)

            resp = NetworkDelegate.addOrganizationIdentity(
                context, authToken, sourceId, username, password, generic1, generic2)

            if (resp.success) {
                // Success without a string body returns failure without the details fetch.
                val json = resp.data as? String ?: return NetworkResponse(false)

                // parse the response to ensure it was successful
                if (parseOrgIdentities(orgId, JSONArray(json))) {
                    // identifies were successfully parsed so refetch the org details
                    ESApp.instance.fetchOrganizationDetails(orgId, null)
                } else {
                    Timber.e("Organization identity was authenticated successfully, but couldn't parse the response")
                    resp = NetworkResponse(false)
                }
            } else Timber.e("Failed to authenticate organization identity").also { onAPIRequestFailed(context, resp) }

        } catch (e: Exception) {
            Timber.e(e, "Failed to authenticate organization identity")
            resp = NetworkResponse(false)
        }

        return resp
    }

    /**
     * Same flow as authenticateOrganizationIdentity. parseOrgIdentities deletes this
     * organization's stored identities that the returned list lacks, which is how the removed ones
     * leave the local table.
     */
    fun removeOrganizationIdentities(context: Context, orgId: Long, identityIds: List<String>): NetworkResponse {
        var resp: NetworkResponse

        try {
            val authToken = TokenManager.get()?.authToken
            val noSession = 0.takeIf { validateSession(context) } == null
            if (noSession || authToken.isNullOrBlank()) return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)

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
     * Same flow again for re-linking; the returned list replaces the stored one.
     */
    fun relinkOrganizationIdentities(context: Context, orgId: Long, identityIds: List<String>): NetworkResponse {
        var resp: NetworkResponse

        try {
            val authToken = TokenManager.get()?.authToken
            val noSession = 0.takeIf { validateSession(context) } == null
            if (noSession || authToken.isNullOrBlank()) return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)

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
        // Starts as a failure, so an exception before the request still returns a failed response.
        var resp = NetworkResponse(false)
        // Leads are refreshed afterwards when requested, and always once stub leads came back
        var allSucceeded = thenUpdateExhibitorLeads

        try {
            val authToken = TokenManager.get()?.authToken
            val noSession = 0.takeIf { validateSession(ctx) } == null
            if (noSession || authToken.isNullOrBlank()) return NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)

            // now is stamped on every uploaded item; limit is one hour before the call.
            val now = Date()
            // Interactions whose editing started within the last hour are left out of this upload
            val limit = Calendar.getInstance().also { it.add(Calendar.HOUR, -1) }.time

            val successfullyStartedItems = mutableListOf<ContactlessInteraction>()
            items.forEach {
                // Example: at 12:00 the limit is 11:00. An item whose editing started at 11:30 is
                // held back, while one that started at 10:45, or has no start time, is uploaded.
                if (it.startedEditingOn?.after(limit) != true) {
                    // startedRecordingOn is set and persisted before the request, then cleared and
                    // persisted again after it whatever the outcome, so it is non-null in the
                    // database only while an upload is in flight.
                    it.startedRecordingOn = now
                    successfullyStartedItems.add(it)
                } else {
                    Timber.w(
                        "Interaction ${it.id}'s startedEditingOn time is ${it.startedEditingOn}, " +
                                "which is after the cutoff window of $limit. Excluding the record from the upload attempt."
                    )
                }
            }

            ESApp.instance.daoSession.contactlessInteractionDao.updateInTx(successfullyStartedItems)

            resp = NetworkDelegate.sendContactlessInteractions(ctx, authToken, eventId, successfullyStartedItems)

            successfullyStartedItems.forEach { it.startedRecordingOn = null }
            ESApp.instance.daoSession.contactlessInteractionDao.updateInTx(successfullyStartedItems)

            if (resp.success) {
                val json = JSONObject(resp.data as String)
                val arr = json.optJSONArray("successful")
                val failed = json.optJSONArray("failed")
                val leads = json.optJSONArray("leads")
                // Both arrays must be present for any status to be written. The ids are obtained
                // by serialising each array with Tools.serializeJSONArray and splitting on the
                // pipe character.
                if (arr != null && failed != null) {
                    val serialized = Tools.serializeJSONArray(arr)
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

                    // Only local rows matching the returned ids change status; the count checks
                    // below log any mismatch without failing.
                    successfulInteractions.forEach { it.status = "successful" }
                    failedInteractions.forEach { it.status = "failed" }

                    dao.updateInTx(successfulInteractions + failedInteractions)

                    if (arr.length() != successfulInteractions.size)
                        Timber.w("Number of successful items from API response (${arr.length()}) differs from " +
                                "number of local items matching those IDs (${successfulInteractions.size})")

                    if (failed.length() != failedInteractions.size)
                        Timber.w("Number of failed items from API response (${failed.length()}) differs from " +
                                "number of local items matching those IDs (${failedInteractions.size})")

                    Timber.v("Successfully processed ${arr.length()} contactless interactions (${failed.length()} failed)")

                    if (leads != null) {
                        val leadArr = ArrayList<ExhibitorLead>()

                        (0 until leads.length()).forEach { i ->
                            leads.optJSONObject(i)?.let {
                                // Each lead is inserted as a stub. Because allSucceeded is set
                                // once the leads array is present, the finally block then fetches
                                // the full leads.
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
            // finally runs on every exit from the try, including the early not-logged-in return
            // and the catch, so with thenUpdateExhibitorLeads true the lead refresh is attempted
            // in all those cases.
            if (allSucceeded) updateExhibitorLeads(ctx, eventId)
        }

        return resp
    }

    /**
     * Checks that the user represents an exhibitor at the event, then launches the lead sync on a
     * background coroutine and returns without waiting. Modified leads are pushed, or leads are
     * fetched when none are modified. The lead-update broadcast is sent here only on the early
     * failure paths.
     */
    fun updateExhibitorLeads(ctx: Context, eventId: Long) {
         try {
             val event = ESApp.instance.daoSession.eventDao.load(eventId)
             // exhibitorRepresentation is JSON text stored on the event; null means the user does
             // not represent an exhibitor there.
             val exhibitorJson = event?.exhibitorRepresentation

             if (exhibitorJson == null) {
                 Timber.d("Not updating exhibitor leads because the user doesn't appear to be an exhibitor representative for event $eventId")
                 ESApp.instance.sendUpdateBroadcast("RD_Palermo_ExhibitorLeadsUpdated", null, eventId, false)
                 return
             }

             val authToken = TokenManager.get()?.authToken
             if (!validateSession(ctx) || authToken.isNullOrBlank()) return

             val json = JSONObject(exhibitorJson)
             // 0 serves both as the default and as the not-assigned value.
             val exhibitorId = json.optLong("exhibitorID", 0L)
             if (exhibitorId == 0L) {
                 Timber.e("Failed to update exhibitor leads: user is not currently assigned as an exhibitor for event $eventId")
                 ESApp.instance.sendUpdateBroadcast("RD_Palermo_ExhibitorLeadsUpdated", null, eventId, false)
                 return
             }

             // Only leads with IsModified set are sent; when the list is empty the six-argument
             // overload fetches instead of updating.
             val leads = ESApp.instance.daoSession.exhibitorLeadDao.queryBuilder().where(
                 ExhibitorLeadDao.Properties.EventId.eq(eventId),
                 ExhibitorLeadDao.Properties.IsModified.eq(true),
             ).list()

             // A new scope with no parent, so the job is not cancelled along with any caller.
             val coroutineScope = CoroutineScope(Dispatchers.IO)
             coroutineScope.launch { updateExhibitorLeads(ctx, eventId, exhibitorId, null, null, leads) }

         } catch (e: Exception) {
             Timber.e(e, "Exception caught while attempting to update exhibitor leads for event $eventId")
             ESApp.instance.sendUpdateBroadcast("RD_Palermo_ExhibitorLeadsUpdated", null, eventId, false)
         }
    }

    // endregion

    fun createContactlessInteractionFailureNotification(ctx: Context, interaction: ContactlessInteraction) {
        // Builds a low-priority error notification on the "status" channel that opens
        // EventMainActivity for the interaction's event.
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
        stackIntent.putExtra("EventID", interaction.eventId)

        // Example: interaction id "abc" gives the tag "I=abc". Its hashCode is the PendingIntent
        // request code and the tag is the notification tag, so each interaction gets its own
        // notification. A second failure for the same interaction replaces the first, and
        // FLAG_CANCEL_CURRENT replaces its intent.
        val tag = "I=[interactionId]".replace("[interactionId]", interaction.id)
        val pendingIntent = PendingIntent.getActivity(
            ctx, tag.hashCode(), stackIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        builder.setContentIntent(pendingIntent)

        // On API 33 and later, posting requires the POST_NOTIFICATIONS runtime permission; without
        // it nothing is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                NotificationManagerCompat.from(ctx).notify(tag, Constants.NOTIFICATION_ID_CONTACTLESS_STATUS, builder.build())
        }
    }

    private const val PREFS_FILE_NAME = "PALERMO_ACCOUNT"

    /**
     * The same code the login comments list for a request that could not be sent for lack of a
     * token; the methods below return it instead of Constants.SC_NOT_LOGGED_IN.
     */
    private const val REQUEST_FAILED_NO_ACTIVE_ACCOUNT = -998

    /**
     * Sends edited bag items with a version: the caller's, or the event's stored
     * lastEventBagVersion when blank. It stores the reply page, then follows any next page
     * synchronously through fetchMoreEventBagItems. The first page's response is returned; later
     * pages are only logged.
     */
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

    /**
     * Recursive: each page fetched by URL is stored, and if it names another page the next call is
     * made before this one returns, one stack frame per page.
     */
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

    /**
     * Fetches leads when editedItems is null or empty, otherwise uploads them. On success, edited
     * items are saved as unmodified, the returned lead page is upserted and the event's lead
     * version is set. A next page is fetched recursively with no edited items, so later pages are
     * plain fetches.
     */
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
                    // isModified is cleared before the upsert, so the next three-argument
                    // updateExhibitorLeads call does not send these leads again.
                    editedItems?.run {
                        ESApp.instance.daoSession.exhibitorLeadDao.insertOrReplaceInTx(this)
                    }
                    (response.data as? PackedExhibitorLeadSet)?.run {
                        ESApp.instance.daoSession.exhibitorLeadDao.insertOrReplaceInTx(this.leads)
                        // Inside apply, this is the loaded Event entity and this@run the
                        // PackedExhibitorLeadSet whose version is copied onto it.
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

    /**
     * Works with or without a login: validateSession's result is not checked, and authToken is
     * null for an anonymous request. Parsed data replaces the event's configuration, scores and
     * rankings through insertOrUpdateGameLeaderboardData.
     */
    fun fetchGameLeaderboardData(ctx: Context, eventId: Long): NetworkResponse {
        try {
            val authToken = TokenManager.get()?.authToken
            //Fetch whether or not user is logged in.  If logged in, pass auth token.
            validateSession(ctx)
            val response = NetworkDelegate.getGameLeaderboardData(ctx, authToken, eventId)
            if(response.success) {
                (response.data as? PackedGameLeaderboardData)?.run {
                    // Returns the store's response rather than the network one. A success whose
                    // data is not a PackedGameLeaderboardData is logged and falls through to
                    // return the network response.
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

    /**
     * Blank passwords throw before the try, so that exception reaches the caller. After the server
     * accepts the change, the stored password is replaced so acquireNewToken can log in again
     * silently with the new one.
     */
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
    /**
     * Sends the ids of all selected events and active selected organizations, then stores the
     * social participation records and selected organizations from the reply. Missing sections are
     * only logged. Participation entries are parsed one by one, and the result of each is not
     * checked.
     */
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
        // Missing flags default to false and a missing eventID to 0; the record is written with
        // insertOrReplace.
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
    /**
     * Rebuilds the provider table. deleteAll runs as a separate step before the insert, so if the
     * insert throws the table is left empty.
     */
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
                // A per-item try lets one malformed entry be skipped without losing the others.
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

    /**
     * Stores one page of timeline data. It updates the event's cursor, page size and
     * discontinuity, adds unknown posters as social profiles, and replaces the comments and likes
     * of the received posts. It optionally marks matching snapshots outdated and settles pending
     * posts, and flags posts the server reports removed. Old comments and likes are deleted before
     * the new ones are inserted.
     */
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
        val removedPostIds: MutableSet<String?> = mutableSetOf()

        val daoSession: DaoSession = ESApp.instance.daoSession
        val eventDao: EventDao = daoSession.eventDao
        postSet.posters?.let { posters.addAll(it) }
        // A non-positive eventId in the set leaves eventId null; the posters block may then take
        // it from the first poster.
        var eventId: Long? = postSet.eventId.takeIf { it.isPositive() }
        if (eventId != null) {
            eventDao.load(eventId)?.let { event ->

                // If we are inserting the latest set of posts into the timeline, rather than
                // showing another cached snapshot, we still do want to store the continuation
                // cursor so we can use it when the user later requests older posts.
                if ((null == eventItemId || 0L == eventItemId) && postSet.cursor.isPositive()) {
                    // Example: a whole-timeline page with eventItemId null or 0 and cursor 870
                    // stores 870; a page for event item 12 keeps the event's existing cursor.
                    event.socialTimelineCursor = postSet.cursor
                }

                if (postSet.pageSize.isPositive()) {
                    event.socialTimelinePageSize = postSet.pageSize
                }

                if (postSet.discontinuity.isPositive()) {
                    Timber.v("API response indicates a discontinuity at ${postSet.discontinuity}")
                    event.lastSocialTimelineDiscontinuity = postSet.discontinuity
                    // Cached posts of this event with a timestamp strictly below the
                    // discontinuity are deleted. Entities already loaded stay attached to the
                    // session and are not detached.
                    daoSession.timelinePostDao
                            .queryBuilder()
                            .where(TimelinePostDao.Properties.EventId.eq(eventId),
                                   TimelinePostDao.Properties.Timestamp.lt(postSet.discontinuity))
                            .buildDelete()
                            .executeDeleteWithoutDetachingEntities()
                }
                eventDao.update(event)
                // selectedEvent is replaced by the updated entity so the app-wide copy sees the
                // new cursor and discontinuity.
                if (ESApp.instance.selectedEvent?.id != null && ESApp.instance.selectedEvent?.id == eventId) {
                    ESApp.instance.selectedEvent = event
                }
            }
        }

        for (p: PackedTimelinePost in postSet.posts ?: listOf()) {
            p.post?.let {
                posts.add(it)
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
                // Used only when the set had no usable eventId; the first poster's event is
                // assumed for every poster.
                eventId = posters.iterator().next().eventId
            }
            // A poster is skipped when its user id is already stored for the event, as a social
            // profile or a Profile directory entry, or appeared earlier in this batch. An already
            // stored profile is therefore left unchanged.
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

        // Skipped when the page has no posts, so an empty page never clears comments or likes.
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
            daoSession.timelinePostDao.insertOrReplaceInTx(posts)
            daoSession.timelineCommentDao.insertOrReplaceInTx(comments)
            daoSession.timelineLikeDao.insertOrReplaceInTx(likes)
        }

        if (markAffectedSnapshotsAsOutdated) {
            // eventId may be null here when the page had neither a positive event id nor any
            // posters.
            val pendingTimelinePostIds = SettingsManager.getPendingTimelinePostIds(context, eventId)
            val referencedTimelineAndEventItemIds: MutableSet<Long> = mutableSetOf()
            val referencedTimelineOnlyIds: MutableSet<String?> = mutableSetOf()
            var hasPendingPosts = false
            val stillPendingTimelinePostIds: MutableSet<String> = mutableSetOf()
            stillPendingTimelinePostIds.addAll(pendingTimelinePostIds)
            // Example: posts p1 with event item 9, p2 which is pending, and p3 with no item give
            // timeline ids {p1, p3} and event item ids {9}, and the pending set loses p2.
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
                // Matches this event's snapshots for the whole timeline, where the event item is
                // null or 0, or for one of the referenced event items; whereOr adds an OR group
                // joined to the event condition with AND.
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
                SettingsManager.setPendingTimelinePostIds(context, eventId, stillPendingTimelinePostIds)
            }
        }

        // postSet.removedPostIds comes from the server and is unrelated to the local
        // removedPostIds set above; these posts are flagged as removed, not deleted.
        if (!postSet.removedPostIds.isNullOrEmpty()) {
            val definitelyRemovedPostIds = postSet.removedPostIds ?: mutableSetOf()

            // Mark any cached posts we have as removed
            val trashedPosts = daoSession.timelinePostDao
                    .queryBuilder()
                    .where(TimelinePostDao.Properties.Id.`in`(definitelyRemovedPostIds))
                    .list()
            // Removed posts stay in the database with isRemoved set, both as posts and inside
            // stored snapshots.
            trashedPosts.forEach { it.isRemoved = true }
            daoSession.timelinePostDao.updateInTx(trashedPosts)

            // Also mark any already-stored snapshots as having a trashed post
            val trashedSnapshotPosts = daoSession.timelineSnapshotPostDao
                    .queryBuilder()
                    .where(TimelineSnapshotPostDao.Properties.PostId.`in`(definitelyRemovedPostIds))
                    .list()
            trashedSnapshotPosts.forEach { it.isRemoved = true }
            daoSession.timelineSnapshotPostDao.updateInTx(trashedSnapshotPosts)
        }
    }

    /**
     * Stores a batch of conversations. It creates stub profiles for unknown partners, applies
     * per-conversation discontinuities, works out which messages count as read, advances the
     * latest-message timestamp for broad fetches, and upserts every message. orgId, eventId and
     * otherUserId describe the fetch's scope; a non-blank otherUserId means a single thread.
     */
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
        val existingSocialProfileInstances = mutableSetOf<String?>()
        val socialProfilesToAdd = mutableListOf<SocialProfile>()
        // Existing event profiles, narrowed to the partner when otherUserId is given, seed the
        // known set so that no duplicate stub is created.
        for (p in Tools.locateEventUserProfilesList(ESApp.instance.daoSession,
                                                    if (eventId.isPositive()) eventId else null,
                                                    if (otherUserId.isNullOrBlank()) null else listOf(otherUserId))) {
            existingSocialProfileInstances.add(p.profile.id)
        }

        val tenantSocialProfileDao = ESApp.instance.daoSession.tenantSocialProfileDao
        val existingTenantSocialProfileInstances = mutableSetOf<String?>()
        val tenantSocialProfilesToAdd = mutableListOf<TenantSocialProfile>()

        // Four cases, by whether the scope has a positive orgId and an otherUserId; with neither,
        // every tenant profile is loaded.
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

        conversations.forEach { c ->
            if (c.otherUserId.isNullOrBlank()) {

                // Should never happen
                Timber.e("No other user ID specified for conversation!")
            } else {
                messages.addAll(c.messages)

                // The server reports a discontinuity: drop the cached messages of this conversation
                // so they are replaced by the returned ones.
                if (c.discontinuity.isPositive() && !otherUserId.isNullOrBlank() && (eventId.isPositive() || orgId.isPositive())) {
                    // Only single-thread fetches within an event or organization clear messages.
                    // In the organization case the TenantId condition is ANDed with an OR of
                    // EventId null or 0, so event-scoped messages with the same partner survive.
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
                // Finds the newest outgoing message in this conversation. Example: outgoing
                // messages at 300 and 500 store 500 for that message's event and partner, and any
                // message of that pair with a timestamp below 500 is later marked read.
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
                // Event conversations get a SocialProfile stub and organization-only ones a
                // TenantSocialProfile stub, built from the partner fields on the conversation;
                // adding the id to the known set stops duplicates within the batch.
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
        val previouslyStoredMessageIds: MutableSet<String> = mutableSetOf()
        // Loads every stored message just to build the id set, so the cost grows with the whole
        // message table.
        messageDao.loadAll().forEach { m -> if (!previouslyStoredMessageIds.contains(m.id)) previouslyStoredMessageIds.add(m.id) }

        // IDs of the stored messages already marked as read:
        val readInboundMessages: MutableSet<String> = mutableSetOf()
        // Read ids are gathered within the fetch's scope: the event if its id is non-zero,
        // otherwise the organization if non-zero, then narrowed to the partner when one is given.
        val markedReadMessages = messageDao
                .queryBuilder()
                .where(MessageDao.Properties.IsRead.eq(true))
                .apply {
                    // where returns the builder itself, so the elvis branch runs only when eventId
                    // is null or 0; a single scope condition is ever added.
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
                // The threshold is read per message from SettingsManager, so it includes values
                // stored for this batch above.
                m.isRead = true
            }

            // Outgoing messages, and messages already marked as read locally, count as read.
            if (m.isOutgoing || readInboundMessages.contains(m.id)) {
                // Local read state wins: a message already marked read locally is stored as read
                // again instead of being reset by the server's copy.
                m.isRead = true
            }
            if (!m.isOutgoing && !previouslyStoredMessageIds.contains(m.id) && !readInboundMessages.contains(m.id) && !m.isRead) {
                finalMessages.add(m)
            }
        }
        finalMessages.sortWith(Comparator { m1, m2 -> m2.sentOn.compareTo(m1.sentOn) })
        // Broad fetches only: a positive currentThrough moves the timestamp for the event, else
        // the organization, else the whole account, and that value bounds the next fetch of the
        // same scope.
        if ((otherUserId.isNullOrBlank()) && conversationSet.currentThrough.isPositive()) {

            // Store the timestamp of the latest message from the server, whether it is new or not,
            // so we do not show the user the "unread messages" prompt for things they may have seen
            // already.
            // Only do this when obtaining broad message updates, obviously not a conversation-specific view.
            conversationSet.currentThrough?.let { currentThrough ->
                if (eventId != null && eventId.isPositive()) {
                    // Example: eventId 42 writes the key ESPROFILELATESTMESSAGE_42, while orgId 7
                    // would write ESPROFILELATESTMESSAGE_ORG_7.
                    setLatestEventMessageTimestamp(context, eventId, currentThrough)
                } else if (orgId != null && orgId.isPositive()) {
                    setLatestOrgMessageTimestamp(context, orgId, currentThrough)
                } else {
                    setLatestMessageTimestamp(context, currentThrough)
                }
            }
        }
        // Every received message is upserted, including ones already stored, carrying the read
        // flags worked out above.
        messageDao.insertOrReplaceInTx(messages)
        // Always reports success; exceptions propagate to the caller's catch.
        return NetworkResponse(true)
    }

    /**
     * Mirrors one event's leaderboard. The configuration is upserted field by field, the user's
     * scores are upserted or deleted when the reply has none, and the rankings are replaced
     * wholesale.
     */
    private fun insertOrUpdateGameLeaderboardData(eventId: Long, data: PackedGameLeaderboardData): NetworkResponse {

        val gameLeaderboardConfigurationDao = ESApp.instance.daoSession.gameLeaderboardConfigurationDao
        val gameLeaderboardUserScoresDao = ESApp.instance.daoSession.gameLeaderboardUserScoresDao
        val gameLeaderboardRankingDao = ESApp.instance.daoSession.gameLeaderboardRankingDao

        // Insert/update configuration
        var localConfig = gameLeaderboardConfigurationDao.load(eventId)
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
        gameLeaderboardConfigurationDao.insertOrReplace(localConfig)

        // Insert/update user scores
        if (data.userScores != null) {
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
            // An absent userScores removes any stored scores for the event.
            gameLeaderboardUserScoresDao.deleteByKey(eventId)
        }

        // Insert/update rankings
        gameLeaderboardRankingDao.queryBuilder()
                .where(GameLeaderboardRankingDao.Properties.EventId.eq(eventId))
                .buildDelete()
                .forCurrentThread()
                .executeDeleteWithoutDetachingEntities()
        // All rankings of the event were deleted just above. Rows are inserted with a null id,
        // leaving id assignment to the database.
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
        gameLeaderboardRankingDao.insertOrReplaceInTx(rankings)

        Timber.v("Successfully processed game leaderboard data for event $eventId (${rankings.count()} rankings)")
        return NetworkResponse(true)
    }

    /**
     * Groups the event's stored messages by partner into Conversation objects, with the latest
     * sentOn and an unread count; a conversation is built only for a partner whose profile can be
     * found.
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
                // The partner id is recorded even when the first attempt returns null, so later
                // messages from that partner retry the lookup through the else branch.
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
                    // Linear search over the conversations built so far, matching on the profile's
                    // userId.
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
                        // latestMessageTimestamp keeps the largest sentOn seen. Example: messages
                        // read, unread and with isRead null give an unread count of 2, since the
                        // first sets 0 and each later one adds 1.
                        if (msg.sentOn.after(conversationToUpdate.latestMessageTimestamp)) {
                            conversationToUpdate.latestMessageTimestamp = msg.sentOn
                        }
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
     * Collects the organization's direct messages, with its tenant id and no event, plus messages
     * of any of its events, then groups them as getConversationsForEvent does, except that a
     * partner is recorded only once its conversation exists.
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
        val eventIds = HashSet<Long>()
        for (e in events) {
            eventIds.add(e.id)
        }

        // Get all messages (both sent and received)
        val messageQueryBuilder = messageDao.queryBuilder()
        // and() builds a combined condition, which whereOr then ORs with the event-id membership
        // test.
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
     * Finds the partner's profile. For organization lookups the tenant profile comes first. Then,
     * if the message has an event, the event profile is tried and finally the tenant profile.
     * Returns null when none is found.
     */
    private fun createNewConversationFromMessage(msg: Message, isOrg: Boolean): Conversation? {

        // Initialize the conversation and add the message
        val conversationToAdd = Conversation()
        val conversationMessages = mutableListOf<Message>()
        conversationMessages += msg
        conversationToAdd.messages = conversationMessages

        // Find corresponding user profile
        var otherUserProfile: SocialProfileContainer? = null
        if (isOrg && Extensions.isPositive(msg.tenantId)) {
            try {
                // unique throws DaoException when more than one row matches, hence the try around
                // each lookup.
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
            // The first message sets the count: 0 when read, 1 otherwise, null included.
            conversationToAdd.unreadMessageCount = if (msg.isRead == true) 0 else 1
        } else {
            Timber.e("No social profile was found in createNewConversationFromMessage for user id " + msg.otherPartyId)
            return null
        }

        return conversationToAdd
    }

    /**
     * Live view of the map's values, which changes as addresses are added or removed.
     */
    fun getEmailAddresses(): MutableCollection<ESEmailAddress> {
        return emailAddresses.values
    }

    fun removeEmailAddress(emailAddress: String) {
        if (emailAddress.isBlank()) {
            throw IllegalArgumentException("The supplied email address was invalid.")
        }
        // Exact key; callers must pass the lowercase form, as deleteEmailAddress does.
        emailAddresses.remove(emailAddress)
    }

    /**
     * ConcurrentHashMap rejects null keys, so a null address throws inside the try and yields
     * false; an unknown address also gives false.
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
     * A blank or null hash is never a favorite; the lookup is case sensitive.
     */
    fun isFavoriteEmailHash(emailHash: String?): Boolean {
        return !emailHash.isNullOrBlank() && getFavoriteEmailHashes().containsKey(emailHash!!)
    }

    /**
     * Writes the change to the database with isModified set so that updateProfile pushes it, then
     * updates the lookup table. Unfavoriting an unknown hash still creates an inactive, modified
     * row.
     */
    fun setIsFavoriteEmailHash(emailHash: String, isFavorite: Boolean) {

        if (emailHash.isBlank()) {
            throw IllegalArgumentException("Email address hash is required")
        }

        // Add or update the database record
        val dao = ESApp.instance.daoSession.favoritePersonDao
        var favoritePerson = dao.queryBuilder().where(FavoritePersonDao.Properties.EmailHash.eq(emailHash)).unique()
        if (favoritePerson == null) {
            favoritePerson = FavoritePerson(emailHash, isFavorite, Date(), true)
        } else {
            favoritePerson.isActive = isFavorite
            favoritePerson.updatedOn = Date()
            favoritePerson.isModified = true
        }
        dao.insertOrReplace(favoritePerson)

        // Modify the in-memory collections
        if (isFavorite) {
            getFavoriteEmailHashes()[emailHash] = false
        } else {
            getFavoriteEmailHashes().remove(emailHash)
        }
    }

    /**
     * A blank id is never muted; reading the table forces its lazy load.
     */
    fun isMutedUserId(userId: String): Boolean {
        return !userId.isBlank() && getMutedUserIds().containsKey(userId)
    }

    /**
     * The account preferences file; KEY_LATEST_MESSAGE below equals esAccountLatestMessageKey.
     */
    private val PREFS_KEY = "PALERMO_ACCOUNT"

    private const val KEY_LATEST_MESSAGE = "ESPROFILELATESTMESSAGE"
    /**
     * Prefix-plus-id keys: event 42 uses ESPROFILELATESTMESSAGE_42 and organization 7 uses
     * ESPROFILELATESTMESSAGE_ORG_7, so event and organization timestamps never share a key.
     */
    private const val KEY_LATEST_MESSAGE_EVENT = "ESPROFILELATESTMESSAGE_"
    private const val KEY_LATEST_MESSAGE_ORG = "ESPROFILELATESTMESSAGE_ORG_"

    /**
     * Mutes or unmutes locally and sets isModified for the next push. Muting needs a name. Muting
     * an unknown user creates a row, while unmuting a user with no row throws
     * IllegalStateException. Example: muting u1 with name N inserts an active row and adds u1 to
     * the table; unmuting u1 then deactivates it and removes u1.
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

        if (record == null && isMuted)
            record = MutedUser(userId, name, true, Date(), true)
        else if (record != null) {
            record.isActive = isMuted
            record.updatedOn = Date()
            record.isModified = true
        }
        else throw IllegalStateException("Attempted to unmute user $userId, but no MutedUser record exists.")

        dao.insertOrReplace(record)

        if (isMuted) mutedUserIds[userId] = false
        else mutedUserIds.remove(userId)
    }

    /**
     * Rebuilds the cached query only when the event changes; forCurrentThread gives a copy usable
     * on the calling thread. A missing row or any exception answers false, and an exception also
     * drops the cached query.
     */
    fun isApprovedForSocialFeatures(eventId: Long): Boolean {
        try {
            if (socialParticipation == null || socialParticipationEventId == null || eventId != socialParticipationEventId) {
                socialParticipation = ESApp.instance.daoSession.socialParticipationDao.queryBuilder()
                    .where(SocialParticipationDao.Properties.EventId.eq(eventId))
                    .build()
                socialParticipationEventId = eventId
            }

            return socialParticipation?.forCurrentThread()?.unique()?.isApproved ?: false
        }
        catch (ex: Exception) {
            Timber.e("Unable to load social participation status")
            socialParticipation = null
            return false
        }
    }

    /**
     * A blank role means the resource is open. Otherwise a UserRole row with that role and the
     * given event or organization must exist; when both ids are given, both must match. Example:
     * role R with event 3 and no organization needs a row with RoleId R and EventId 3, whatever
     * its tenant.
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

        if (eventId != null) query.where(UserRoleDao.Properties.EventId.eq(eventId))
        if (orgId != null) query.where(UserRoleDao.Properties.TenantId.eq(orgId))

        return query.buildCount().forCurrentThread().count() > 0
    }

    /**
     * 0 when nothing is stored, which asks the server for everything.
     */
    private fun getLatestMessageTimestamp(context: Context): Long {
        val settings = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
        return settings.getLong(KEY_LATEST_MESSAGE, 0)
    }

    private fun setLatestMessageTimestamp(context: Context, latestTimestamp: Long) {
        val settings = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
        val editor = settings.edit()

        editor.putLong(KEY_LATEST_MESSAGE, latestTimestamp)
        // apply writes asynchronously, unlike the token setters' commit; the new value is visible
        // at once to later reads in this process.
        editor.apply()
    }

    private fun getLastEventMessageTimestamp(context: Context, eventId: Long): Long {
        val settings = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE)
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
     * Loads the stored profile row by the account id from the account preferences; null when
     * logged out or when no id is stored.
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
     * Decides what background work the task needs. With no locally modified favorites, mutes or
     * selected organizations it pulls the profile; otherwise it pushes those changes. A pull or
     * push already running, or an unusable token, finishes the task at once, while launched jobs
     * finish it themselves.
     */
    fun updateProfile(context: Context, taskId: UUID?) {
        val token = TokenManager.get()

        if (!isLoggedIn(context) || token == null || !token.isComplete || token.isInvalidated) {
            ESApp.instance.updateTaskFinished(taskId)
            return
        }

        val session = ESApp.instance.daoSession

        // The queries are rebuilt on each call and kept in fields; forCurrentThread below gives
        // copies usable on this thread.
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

    /**
     * Each launcher starts a coroutine on Dispatchers.IO in a fresh, unparented scope and returns
     * immediately.
     */
    internal fun refreshProfileFromAPI(ctx: Context, taskId: UUID?) {
        CoroutineScope(Dispatchers.IO).launch {
            refreshProfileFromAPIJob(ctx, taskId)
        }
    }

    /**
     * The login check runs before launching, so a logged-out call finishes the task synchronously.
     */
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
            // Here the login check runs inside the coroutine, on the IO thread.
            if (!isLoggedIn(ctx)) return@launch
            fetchKnownContactsJob(ctx, orgId)
        }
    }

    fun updateSelectedOrgs(ctx: Context) {
        if (!isLoggedIn(ctx)) return

        // Uses the query stored by updateProfile; before it has run the field is null and nothing
        // happens.
        val modified = modifiedSelectedTenants?.list()

        if (!modified.isNullOrEmpty())
            CoroutineScope(Dispatchers.IO).launch {
                updateSelectedOrgsJob(ctx, modified)
            }
    }

    /**
     * authToken is the token string as it was when updateProfile read it.
     */
    private fun pushProfileChangesToAPI(context: Context, taskId: UUID?, authToken: String?,
                                        favoriteUsers: List<FavoritePerson>?,
                                        mutedUsers: List<MutedUser>?,
                                        selectedTenants: List<SelectedTenant>?) {
        CoroutineScope(Dispatchers.IO).launch {
            pushProfileChangesToAPIJob(context,favoriteUsers,authToken,mutedUsers,selectedTenants,taskId)
        }
    }

    // Getter forms of the lookup tables, as callers write them; renamed on the JVM so they don't
    // clash with the properties' own getters.
    @JvmName("favoriteEmailHashesTable")
    fun getFavoriteEmailHashes() = favoriteEmailHashes

    @JvmName("mutedUserIdsTable")
    private fun getMutedUserIds() = mutedUserIds

    /**
     * Returns the same live key view as mutedUsersList.
     */
    @JvmName("mutedUsersListView")
    fun getMutedUsersList() = mutedUsersList

    /**
     * Removes the address on the server, then from the local lookup table.
     */
    fun deleteEmailAddress(context: Context, emailAddress: String): NetworkResponse {
        // The local address is removed only after the server succeeds; the server receives the
        // address as passed, and the local key is its lowercase form.
        val response = deleteEmail(context, emailAddress)
        if (response.success) removeEmailAddress(emailAddress.lowercase(Locale.getDefault()))
        return response
    }

    /**
     * The flag is raised around the pull so that updateProfile skips a second pull meanwhile; the
     * broadcast carries whether the pull succeeded, and the task is marked finished last.
     */
    private fun refreshProfileFromAPIJob(ctx: Context, taskId: UUID?) {
        isPullingProfileFromAPI = true
        val response = pullProfileFromAPI(ctx)
        isPullingProfileFromAPI = false
        ESApp.instance.sendUpdateBroadcast(Constants.INTENT_FILTER_PROFILE, null, null, response.success)
        ESApp.instance.updateTaskFinished(taskId)
    }

    /**
     * Broadcasts the messages filter with the outcome, then finishes the task.
     */
    private fun fetchAllMessagesJob(ctx: Context, taskId: UUID?) {
        val response = getAllMessages(ctx)
        ESApp.instance.sendUpdateBroadcast(Constants.INTENT_FILTER_MESSAGES, null, null, response.success)
        ESApp.instance.updateTaskFinished(taskId)
    }

    /**
     * There is no task id here, so only the broadcast signals completion.
     */
    private fun fetchOrganizationAnnouncementsJob(ctx: Context, orgId: Long) {
        val response = pullOrganizationAnnouncementsFromAPI(ctx, orgId, null, null)
        ESApp.instance.sendUpdateBroadcast(Constants.INTENT_FILTER_TENANT_ALERTS, orgId, null, response.success)
    }

    private fun fetchKnownContactsJob(ctx: Context, orgId: Long) {
        // getKnownContacts sends its own broadcast after storing the contacts.
        val response = getKnownContacts(ctx, orgId)
        if (!response.success) Timber.e("Failed to fetch known contacts for organization $orgId")
    }

    private fun updateSelectedOrgsJob(ctx: Context, selectedTenants: List<SelectedTenant>) {
        val response = pushSelectedOrgsToAPI(ctx, selectedTenants)
        if (!response.success) Timber.e("Failed to push selected organizations: ${response.statusCode}")
    }

    /**
     * A blank token finishes the task without pushing; otherwise the work and the task's
     * completion pass to pushProfileChangesToApi.
     */
    private suspend fun pushProfileChangesToAPIJob(context: Context, favoriteUsers: List<FavoritePerson>?,
                                                   authToken: String?, mutedUsers: List<MutedUser>?,
                                                   selectedTenants: List<SelectedTenant>?, taskId: UUID?) {
        if (authToken.isNullOrBlank()) {
            ESApp.instance.updateTaskFinished(taskId)
            return
        }
        pushProfileChangesToApi(context, favoriteUsers, authToken, mutedUsers, selectedTenants, taskId)
    }
}

/**
 * Runs on the main thread when pushProfileChangesToApi is done: clears the push flag, tells the
 * profile screens and closes the task.
 */
fun notifyProfilePushFinished(taskId: UUID?, success: Boolean, ctx: Context) {
    // The flag is cleared first, so a following updateProfile may start a new push.
    ESAccountManager.isPushingProfileToAPI = false
    if (!success) Timber.e("Profile changes were not all pushed to the API")
    ESApp.instance.sendUpdateBroadcast(Constants.INTENT_FILTER_PROFILE, null, null, success)
    ESApp.instance.updateTaskFinished(taskId)
}
