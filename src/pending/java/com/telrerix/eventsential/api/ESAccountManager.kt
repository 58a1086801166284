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

object ESAccountManager {
    private const val authDataKey = "PALERMO_AUTH"
    private const val accountDataKey = "PALERMO_ACCOUNT"
    private const val esAuthTokenKey = "ESAUTHTOKEN"
    private const val esAuthTokenExpirationKey = "ESAUTHTOKENEXPIRATION"
    private const val esAuthRefreshTokenKey = "ESAUTHREFRESHTOKEN"
    private const val esAccountIdKey = "ESPROFILEID"
    private const val esAccountEmailKey = "ESPROFILEEMAIL"
    private const val esAccountPasswordKey = "ESPROFILEPASSWORD"
    private const val esAccountLatestMessageKey = "ESPROFILELATESTMESSAGE"
    private const val AUTH_BACKOFF_TIMER_STARTING_INTERVAL: Long = 1000 * 5 //5 seconds
    private const val AUTH_BACKOFF_TIMER_MAX: Long = 3600000 //1 hour
    private const val RELOGIN_REPROMPT_DELAY: Long = 1000 * 10 //10 seconds

    private val lock = ReentrantLock()
    val authPrefs = ESApp.instance.getSharedPreferences(authDataKey, Context.MODE_PRIVATE)
    private var currentAuthBackoffInterval = AUTH_BACKOFF_TIMER_STARTING_INTERVAL
    private var lastAuthAttempt = 0L
    private val emailAddresses: ConcurrentHashMap<String, ESEmailAddress> = ConcurrentHashMap()
    /**
     * The map is loaded once from active MutedUser rows on first access and is used as a set of
     * ids. Values are always false, and a duplicate id keeps its first entry.
     */
    private val mutedUserIds : ConcurrentHashMap<String, Boolean> by lazy {
        val muteDao = ESApp.instance.daoSession.mutedUserDao
        val query = muteDao.queryBuilder()?.where(MutedUserDao.Properties.IsActive.eq(true))
        val results = query?.list() ?: listOf()
        ConcurrentHashMap<String, Boolean>().apply {
            for (result in results)
                if (result.isActive && !this.containsKey(result.esUserId))
                    this[result.esUserId] = false
        }
    }
    val favoriteEmailHashes: ConcurrentHashMap<String, Boolean> by lazy {
        ConcurrentHashMap<String, Boolean>().apply { populateFavoritesLookupTable(this) }
    }
    private var consecutiveAuthFailureCount = 0

    internal var isPushingProfileToAPI = false
    internal var isPullingProfileFromAPI = false

    private var accountInfo: ESAccountInfo? = null
    private var modifiedFavorites: Query<FavoritePerson>? = null
    private var modifiedMutes: Query<MutedUser>? = null
    private var modifiedSelectedTenants: Query<SelectedTenant>? = null
    private var socialParticipation: Query<SocialParticipation>? = null
    private var socialParticipationEventId: Long?= null

    internal fun populateFavoritesLookupTable(table: ConcurrentHashMap<String, Boolean>) {
        // The table is cleared first, so calling this again rebuilds it from the database instead
        // of merging.
        table.clear()
        val favoritesDao = ESApp.instance.daoSession.favoritePersonDao
        val query = favoritesDao.queryBuilder()?.where(FavoritePersonDao.Properties.IsActive.eq(true))
        val results = query?.list() ?: listOf()
        for (result in results)
            if (result.isActive && !table.containsKey(result.emailHash))
                table[result.emailHash] = false
    }

    /**
     * Backoff applies only after at least one failure, and only until currentAuthBackoffInterval
     * ms have passed since the last failed attempt.
     */
    private fun isInAuthBackoffState(): Boolean {
        if (consecutiveAuthFailureCount == 0) return false
        val diff = Date().time - lastAuthAttempt
        if (currentAuthBackoffInterval > diff) return true
        return false
    }

    /**
     * This is a live view of the map's keys, not a copy.
     */
    val mutedUsersList: Set<String>
        get() = mutedUserIds.keys

    private var lastSuccessfulReloginTime = 0L
    private var showReloginPrompt = false
    fun logSuccessfulRelogin(ctx: Context) {
        lastSuccessfulReloginTime = Date().time
        // Both the prompt flag and the must-relogin setting are cleared, so neither forces another
        // login.
        ESAccountManager.setShouldShowReloginPrompt(ctx, false, "logSuccessfulRelogin 1")
        SettingsManager.setUserMustRelogin(ctx, false, "logSuccessfulRelogin 1")
    }
    fun shouldShowReloginPrompt(context: Context): Boolean {
        // The prompt is suppressed whenever the user is not logged in, even if the flag is set.
        return showReloginPrompt && isLoggedIn(context)
    }
    private fun authServiceUnavailable() {
        lastAuthAttempt = Date().time
        // Each failure doubles the wait before storing it, so the first failure already waits 10 s
        // (5 s × 2), then 20 s, 40 s and so on. The 10th failure would give 5,120,000 ms, so it is
        // capped at 3,600,000 ms (1 hour).
        currentAuthBackoffInterval = min(currentAuthBackoffInterval * 2, AUTH_BACKOFF_TIMER_MAX)
        // The counter stops at Int.MAX_VALUE so it cannot wrap to a negative value. A negative
        // count would never reset and would skip the zero check in isInAuthBackoffState.
        if (consecutiveAuthFailureCount < Int.MAX_VALUE)
            consecutiveAuthFailureCount += 1
    }
    private fun authServiceReachedSuccessfully() {
        // The interval is reset only after real failures, so successes in a row leave the state
        // untouched.
        if (consecutiveAuthFailureCount > 0) {
            consecutiveAuthFailureCount = 0
            currentAuthBackoffInterval = AUTH_BACKOFF_TIMER_STARTING_INTERVAL
        }
    }

    fun isLoggedIn(context: Context): Boolean {
        // An in-memory token is used first. Otherwise a complete token is loaded from storage and
        // cached in TokenManager.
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
        // Any one of three conditions allows login: not logged in, an invalidated session, or the
        // must-relogin flag.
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
        if (SettingsManager.getUserMustRelogin(ctx)) {
            Timber.v("MayLogIn: Flag is set to signify that user must re-login.")
            return true
        }
        return false
    }
    
    
    @Synchronized
    private fun getSavedToken(context: Context): ESAuthToken? {
        val settings = context.getSharedPreferences(authDataKey, Context.MODE_PRIVATE)
        val authToken = getESAccountAuthToken(context, settings)
        val refreshToken = getESAccountRefreshToken(context, settings)
        val authTokenExpiration = getESAccountAccessTokenExpiration(settings)
        // Both tokens are required. A missing expiration is read as epoch 0 rather than rejecting
        // the token.
        if (authToken.isNullOrBlank() || refreshToken.isNullOrBlank()) return null
        val esToken = ESAuthToken(authToken, refreshToken, authTokenExpiration)
        return if (esToken.isNotEmpty()) esToken else null
    }

    private fun getESAccountAuthToken(context: Context, settings: SharedPreferences): String? {
        // If the key is absent, this returns null quietly. A stored value that fails to decrypt is
        // logged as an error.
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

    private fun getESAccountAccessTokenExpiration(settings: SharedPreferences): Date {
        return Date(settings.getLong(esAuthTokenExpirationKey, 0L))
    }

    @Synchronized
    fun setESAccountAuthToken(context: Context,
                              settings: SharedPreferences, authToken: String?) {
        try {
            val editor = settings.edit()
            // A null or blank token removes the key, so an encrypted blank value is never stored.
            if (!authToken.isNullOrBlank()) {
                val authToken = KeyStoreManager.instance.encryptString(context, authToken)
                editor.putString(esAuthTokenKey, authToken)
            } else editor.remove(esAuthTokenKey)
            // commit() writes synchronously, so a getSavedToken call right after this sees the new
            // value.
            editor.commit()
        } catch (e: Exception) {
            Timber.e(e, "Unable to save auth token")
        }
    }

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

    @Synchronized
    private fun setESAccountAuthTokenExpiration(
            settings: SharedPreferences, expiration: Date?) {
        val editor = settings.edit()
        if (expiration != null) editor.putLong(
                esAuthTokenExpirationKey, expiration.time) else editor.remove(
                esAuthTokenExpirationKey)
        editor.commit()
    }

    private fun setAccountInfo(context: Context, settings: SharedPreferences, profile: ESAccountInfo) {
        // The in-memory profile is replaced first. If encryption throws, nothing is committed, but
        // accountInfo still holds the new profile.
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
        // The Crashlytics user id is set only when the profile has an id.
        profile.id?.let {
            // Firebase Crashlytics: track active account info
            FirebaseCrashlytics.getInstance().setUserId(it)
        }
    }

    fun getAccountInfo(context: Context): ESAccountInfo? {
        // Account data lives in its own preferences file, separate from the auth tokens in
        // authPrefs.
        val settings = context.getSharedPreferences(accountDataKey, Context.MODE_PRIVATE)
        if (settings == null) {
            Timber.e("Unable to load SharedPreferences in getAccountInfo()")
            return null
        }
        return getAccountInfo(context, settings)
    }

    private fun getAccountInfo(context: Context, settings: SharedPreferences): ESAccountInfo? {
        // The email key marks that a profile is stored. Without it no profile is built, even if
        // other keys exist.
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
        val token = TokenManager.get()
        // -998 is returned when there is no usable token to refresh.
        if (!isLoggedIn(ctx) || token == null) {
            if (!isLoggedIn(ctx))
                Tools.logDiagnosticEvent(ctx, "refreshToken FAILURE 2 (isLoggedIn is false)")
            if (token == null) Tools.logDiagnosticEvent(ctx, "refreshToken FAILURE 2 (token is null)")
            return NetworkResponse(false, -998)
        }
        // A token marked with the "!INVALIDATED!" sentinel is never sent to the server. The user
        // is flagged to log in again instead.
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
            return NetworkResponse(
                    false, -995)
        }

        //If user's auth token is still fresh, then no need to do anything right now.
        if (!token.isStale()) {
            Timber.d("Auth token isn't stale anymore; no need to acquire a new token.")
            return NetworkResponse(true)
        }
        try {
            // Only one refresh runs at a time. Every return and exception below releases the lock
            // in finally.
            lock.lock()
            val refreshToken = token.refreshToken
            if (refreshToken.isBlank()) {
                Timber.w("Refresh token is missing")
                return acquireNewToken(ctx, "refreshToken 1")
            }

            Tools.logDiagnosticEvent(ctx, "Attempting to refresh auth token using refresh token")
            var response = NetworkDelegate.refreshESAuthToken(ctx, refreshToken)
            if (response.success) {
                // parseAuthToken returning null on an accepted response counts as a service
                // failure, so backoff still grows.
                val json = JSONObject(response.data as String)
                parseAuthToken(ctx, json)?.let {
                    Timber.d("Successfully refreshed auth token")
                    Tools.logDiagnosticEvent(ctx, "refreshToken SUCCESS 1")
                    authServiceReachedSuccessfully()
                    return response
                }
                Timber.e("Login request was approved by server, but couldn't process the server response")
                Tools.logDiagnosticEvent(ctx, "refreshToken FAILURE 1")
                authServiceUnavailable()
                return NetworkResponse(false)
            }
            Tools.logDiagnosticEvent(ctx, "refreshToken FAILURE 2 (${response.statusCode})")
            // Only 5xx responses and unusable success bodies count toward backoff. A status of 0
            // or less is a local failure and leaves the backoff state unchanged.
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
        return NetworkResponse(false)
    }

    fun getToken(context: Context, dontValidate: Boolean): ESAuthToken? {
        // dontValidate skips validateSession and returns whatever token is held in memory,
        // possibly null.
        return if (dontValidate || validateSession(context))
            TokenManager.get() else null
    }
}
