package com.telrerix.eventsential.api

import android.content.Context
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.greendao.MutedUser
import com.telrerix.eventsential.greendao.UserProfile
import com.telrerix.eventsential.model.ESAccountInfo
import com.telrerix.eventsential.model.ESAuthToken
import com.telrerix.eventsential.model.ESEmailAddress
import com.telrerix.eventsential.util.AlarmScheduler
import com.telrerix.eventsential.util.SettingsManager
import com.telrerix.eventsential.util.Tools
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Process-wide singleton; its fields are shared across threads. The lock serialises token
 * acquisition and session termination.
 */
object ESAccountManager {
    private var accountInfo: ESAccountInfo? = null
    private var lastSuccessfulReloginTime: Long = 0
    private var showReloginPrompt = false
    /**
     * Reentrant, so a thread that already holds it can take it again without deadlocking.
     */
    private val lock = ReentrantLock(false)
    /**
     * Keyed by address; parseMyProfile lowercases addresses before they are added here.
     */
    private val emailAddresses = ConcurrentHashMap<String, ESEmailAddress>()

    private const val PREF_KEY_AUTH = "PALERMO_AUTH"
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

            // A missing or blank token returns null before any network request is made.
            if (!validateSession(context) || authToken.isNullOrBlank()) {
                return null
            }

            val response = NetworkDelegate.getOrganizationPreferences(context, authToken, orgId)

            if (!response.success) {
                // A 401 only starts token reacquisition; this call still returns null and is not
                // retried here.
                onAPIRequestFailed(context, response)
                return null
            }

            val orgResponse = JSONObject(response.data as String)
            val resultOrgId = orgResponse.optLong("organizationID")
            val hasNotifications = orgResponse.optBoolean("hasNotifications")
            // A missing frequency defaults to "Never".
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
        try {
            val authToken = TokenManager.get()?.authToken

            if (!validateSession(context) || authToken.isNullOrBlank()) {
                // -998 is returned only when there is no valid session or no token, separating
                // that case from the generic NetworkResponse(false) below.
                return NetworkResponse(false, -998)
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

            // The failed response is returned as is, so the caller sees the original status code
            // even after a reacquisition attempt.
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
        // Thrown outside the try, so it reaches the caller; in parseMyProfile that call sits
        // inside a try, which catches it.
        if (json == null) throw IllegalArgumentException("Muted users JSON is required")

        try {
            val mutedUserItems: MutableList<MutedUser> = ArrayList()

            for (i in 0 until json.length()) {
                // Entries that are not JSON objects are skipped without failing the parse.
                val mutedUserJson = json.optJSONObject(i)
                if (mutedUserJson != null) {
                    val userID = Tools.optString(mutedUserJson, "userID")
                    val name = Tools.optString(mutedUserJson, "name")
                    val isActive = mutedUserJson.optBoolean("isActive")
                    val updatedOn = Tools.parseDateString(Tools.optString(mutedUserJson, "updatedOn"), null, Date())

                    mutedUserItems.add(MutedUser(userID, name, isActive, updatedOn, false))
                }
            }

            // An empty list writes nothing and leaves existing rows as they are. Rows are replaced
            // by key, not cleared first.
            if (mutedUserItems.size > 0) {
                val daoSession = ESApp.getInstance().daoSession
                daoSession.mutedUserDao.insertOrReplaceInTx(mutedUserItems)
            }

            // True even when every entry was skipped.
            return true
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to parse muted users list from server")
        }

        return false
    }

    private fun onAPIRequestFailed(ctx: Context, resp: NetworkResponse) {
        // Only 401 triggers reacquisition; other failures are ignored here.
        if (resp.statusCode == 401) {
            Timber.w("User's auth token was rejected, attempting to acquire a new one...")
            Tools.logDiagnosticEvent(ctx, "onAPIRequestFailed")
            acquireNewToken(ctx, "onAPIRequestFailed")
        }
    }

    private fun acquireNewToken(ctx: Context, source: String): NetworkResponse {
        // Don't contact the auth service while it is backing off.
        if (isInAuthBackoffState()) return NetworkResponse(false, -995)

        // Token acquisition can be triggered from several threads at once. Enforce thread safety.
        lock.withLock {
            try {
                Timber.d("Attempting to acquire a new auth token...")
                val prefs = ctx.getSharedPreferences(PREF_KEY_ACCOUNT_INF, Context.MODE_PRIVATE)
                val accountInfo = getAccountInfo(ctx, prefs)
                val username = accountInfo?.email
                val password = accountInfo?.password

                if (!username.isNullOrBlank() && !password.isNullOrBlank()) {
                    val response = NetworkDelegate.loginWithPassword(ctx, username, password)

                    if (response.success) {
                        val json = JSONObject(response.data as String)
                        val tokenJSON = json.optJSONObject("token")
                        val profileJSON = json.optJSONObject("user")
                        // The token is parsed and stored first. If the profile check below fails,
                        // the new token stays set even though failure is returned.
                        val loginSuccess = tokenJSON != null && parseAuthToken(ctx, tokenJSON) != null

                        // Short-circuits: with no profile JSON, parseMyProfile is never called.
                        // The password is passed so it stays stored for the next silent re-login.
                        if (profileJSON != null && parseMyProfile(ctx, profileJSON, password) && loginSuccess) {
                            Timber.d("New auth token acquired successfully.")
                            authServiceReachedSuccessfully()
                            return response
                        }

                        Timber.e("Request to acquire new token returned from the server, but unable to parse the response.")
                        authServiceUnavailable()
                        return NetworkResponse(false)
                    } else {
                        // Offline, permission and incomplete-request failures are only logged; the
                        // auth service's availability state is not changed.
                        if (response.statusCode == -999) {
                            Timber.e("Attempted to acquire new token but the device is offline.")
                        } else if (response.statusCode == -996) {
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
                            // Only 5xx responses and unparseable successful responses mark the
                            // service unavailable.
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
                    // 400 puts this case in the same client-refused range as a 4xx login
                    // rejection.
                    return NetworkResponse(false, 400)
                }
            } catch (e: Exception) {
                Timber.e(e, "Token acquisition failed")
            }

            // Reached only after an exception; availability state is unchanged.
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

        showReloginPrompt = showPrompt

        if (showPrompt) {
            // 10000 ms window after the last successful re-login. With a re-login at t, a
            // rejection at t+4 s takes the "not forcing" branch. The time starts at 0, so before
            // any re-login the first branch is always taken. Only the log message depends on this
            // check; the flag is set above in both cases.
            if (Date().time - lastSuccessfulReloginTime > 10000) {
                Timber.e("Forcing re-login because the user's session is no longer valid and cannot automatically be renewed.")
            } else {
                Timber.d("The user's credentials were rejected but a successful re-login recently occurred -- possibly from a request that was issued before the successful re-login -- so not forcing another re-login.")
            }
        }
    }

    /**
     * Returns true only if every cleanup step ran. An exception part way through leaves the later
     * steps undone and returns false.
     */
    fun terminateUserSession(ctx: Context, reason: String): Boolean {
        // This method must be thread-safe. The shared lock is also used in acquiring a new token.
        Timber.d("TERMINATING USER SESSION. REASON: $reason")

        lock.withLock {
            try {
                val token = TokenManager.get()

                if (token != null) {
                    val response = NetworkDelegate.invalidateESAuthToken(ctx, token.authToken)
                    if (!response.success) {
                        Timber.e("Failed to invalidate auth token.")
                    }

                    // The local token is cleared even when the server refused to invalidate it.
                    TokenManager.set(null)
                }

                // commit() writes synchronously, so both preference files are empty before the
                // database reset below.
                ctx.getSharedPreferences(PREF_KEY_AUTH, Context.MODE_PRIVATE).edit().clear().commit()
                ctx.getSharedPreferences(PREF_KEY_ACCOUNT_INF, Context.MODE_PRIVATE).edit().clear().commit()
                SettingsManager.clearAllData(ctx)
                HLUserDataManager.clearAllData(ctx)
                AlarmScheduler.cancelAll(ctx)
                emailAddresses.clear()
                favoriteEmailHashes.clear()
                mutedUserIds.clear()
                showReloginPrompt = false
                ESApp.getInstance().resetDatabase()
                ESApp.getInstance().updateUAProperties(ctx)
                return true
            } catch (e: Exception) {
                Timber.e(e, "Exception caught while attempting to terminate user session")
            }

            return false
        }
    }

    private fun parseAuthToken(ctx: Context, json: JSONObject): ESAuthToken? {
        try {
            val accessToken = Tools.optString(json, "access_token")
            val expiresInSeconds = json.optLong("expires_in")
            val refreshToken = Tools.optString(json, "refresh_token")

            // Both tokens are required; otherwise nothing is stored and null is returned.
            if (!accessToken.isNullOrBlank() && !refreshToken.isNullOrBlank()) {
                val prefs = ctx.getSharedPreferences(PREF_KEY_AUTH, Context.MODE_PRIVATE)
                // expires_in is in seconds. For example, 3600 gives an expiry one hour from now. A
                // missing value gives 0, so the expiry is the current time.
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
                // Lowercased with the device's default locale, like the addresses in the list
                // below.
                emailAddress = emailAddress.lowercase(Locale.getDefault())
            }

            // Multiple email address support
            emailAddressList = json.optJSONArray("emailAddresses")

            // The known addresses are replaced only by a non-empty list; an absent or empty list
            // keeps the current ones.
            if (emailAddressList != null && emailAddressList.length() > 0) {
                emailAddresses.clear()

                for (i in 0 until emailAddressList.length()) {
                    val email = emailAddressList.optJSONObject(i) ?: continue
                    // getString throws if "emailAddress" is missing. The catch below then returns
                    // false, and the map has already been cleared.
                    val address = email.getString("emailAddress").lowercase(Locale.getDefault())
                    addEmailAddress(address, email.optBoolean("isVerified", false))
                }
            }

            // Keep stored credentials to be able to silently re-auth
            val prefs = ctx.getSharedPreferences(PREF_KEY_ACCOUNT_INF, Context.MODE_PRIVATE)
            // A new password wins. Otherwise the stored one is kept. With neither, it is an empty
            // string, and acquireNewToken then treats the stored credentials as missing.
            val password = when {
                !newPassword.isNullOrBlank() -> newPassword
                else -> getAccountInfo(ctx, prefs)?.password?.takeIf { it.isNotBlank() }.orEmpty()
            }
            val updatedAccountInfo = ESAccountInfo(id, emailAddress, password)

            // Stored before the profile row and sub-lists, so credentials persist even if a later
            // step fails.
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
            ESApp.getInstance().daoSession.userProfileDao.insertOrReplace(user)

            // Update external identities
            if (json.has("externalIdentities")) {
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

            // False does not undo anything already saved; the caller only learns that some part
            // failed.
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

        // A verified address always overwrites. An unverified one is added only when unknown, so
        // it never downgrades a verified entry: adding "a@b" unverified after it was stored
        // verified leaves it verified.
        if (!isVerified && hasEmailAddress(emailAddress)) {
            Timber.d("This email address already exists; not adding again.")
            return
        }

        // Stored under the address exactly as given; no case folding happens here.
        emailAddresses[emailAddress] = ESEmailAddress(emailAddress, isVerified)
    }
}
