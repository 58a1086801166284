package com.telrerix.eventsential.api

import android.content.Context
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.greendao.SelectedTenant
import com.telrerix.eventsential.greendao.SocialParticipation
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.UserProfile
import com.telrerix.eventsential.model.ESAccountInfo
import com.telrerix.eventsential.model.ESAuthToken
import com.telrerix.eventsential.util.SettingsManager
import java.util.Date
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.greenrobot.greendao.query.Query
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Process-wide singleton holding the session token and account state. validateSession and login
 * run under lock; invalidateSession uses this object's monitor instead, a separate guard from
 * lock.
 */
object ESAccountManager {

    private var accountInfo: ESAccountInfo? = null

    private var socialParticipation: Query<SocialParticipation>? = null

    fun validateSession(ctx: Context): Boolean {
        lock.withLock {
            return try {
                if (TokenManager.get() == null) return false

                if (!isLoggedIn(ctx)) return false

                // The check above returned when get() was null, and that call cached the non-null
                // token, so this second get() returns the same object.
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

                        val response = this.refreshToken(ctx)

                        if (response.success)
                            return true

                        // Only a 5xx starts backoff. A 4xx or a network failure (negative codes)
                        // returns false without backoff, so the next call tries the refresh again.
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
                // Any exception counts as an invalid session. withLock releases the lock on the
                // way out.
                false
            }
        }
    }

    @Synchronized fun invalidateSession(ctx: Context, source: String) {
        TokenManager.get().let {
            if (it == null) {
                Timber.e("Can't invalidate user session: token not found")
                return
            }
            // A session counts as already invalid when both values are blank or both equal the
            // sentinel written below. This keeps repeated calls from re-flagging relogin or
            // calling logout twice.
            if ((it.authToken.isNullOrBlank() && it.refreshToken.isNullOrBlank()) ||
                (it.authToken == "!INVALIDATED!" && it.refreshToken == "!INVALIDATED!")
            ) {

                // The user session appears to have already been invalidated, so skip all
                // invalidation actions: don't set user state or call the logout API again.
                Timber.w("Can't invalidate user session: session appears to already be invalid")
                return
            }

            Timber.i("Invalidating session tokens")

            // Both values are overwritten with this sentinel and Date(0), the epoch, so the check
            // above recognizes the stored token on any later call.
            val invalidToken = "!INVALIDATED!"
            val epochDate = Date(0)
            val invalidatedToken = ESAuthToken(invalidToken, invalidToken, epochDate)
            TokenManager.set(invalidatedToken)

            // The local relogin flags are set before the network logout, so the user is signed out
            // locally even when the API call fails.
            setShouldShowReloginPrompt(ctx, true, "invalidateSession via $source")
            SettingsManager.setUserMustRelogin(ctx, true, "invalidateSession via $source")

            // Tell the API to invalidate the auth token (best-effort)

            Timber.i("Calling API logout endpoint")
            // it is the token captured before TokenManager.set, so the API receives the real
            // access token, not the sentinel.
            val logoutResult = NetworkDelegate.invalidateESAuthToken(ctx, it.authToken!!)
            if (logoutResult.success) {
                Timber.i("Successfully invalidated auth token in API.")
            } else {
                Timber.e("Failed to invalidate auth token in API.")
            }
        }
    }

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
                // Email plus password takes precedence over a code when both are supplied.
                val response =
                    if (!email.isNullOrBlank() && !password.isNullOrBlank()) {
                        // Password and email entered.
                        NetworkDelegate.loginWithPassword(context, email, password)
                    } else if (!code.isNullOrBlank()) {
                        // Code entered, either in the login fields or in the relogin prompt.
                        var accessToken: String? = null
                        // From the relogin prompt the code is sent without an access token.
                        // Otherwise the current token goes with it, read with dontValidate = true.
                        if (!isReloginPrompt) {
                            // Send the current access token along with the code, unless the
                            // code came from the relogin prompt.
                            accessToken = getToken(context, dontValidate = true)?.authToken
                        }
                        NetworkDelegate.loginWithCode(context, accessToken, code, adoptNewEmail)
                    } else {
                        // Caught below, so calling login with no credentials also ends the current
                        // session and returns a failure.
                        throw IllegalArgumentException("Either a username/password or a code are required.")
                    }

                if (response.success) {
                    // Login succeeded. Check mayLogIn to determine whether to keep the
                    // current user session or to set data for a new user.
                    if (mayLogIn(context)) {
                        // Process server response data and set the current user session
                        // to the account that just logged in.

                        val body: JSONObject = JSONObject(response.data as String)

                        val token: JSONObject? = body.optJSONObject("token")
                        val user: JSONObject? = body.optJSONObject("user")

                        // Both parts are parsed even after one fails, so each failure is logged.
                        // Any failure ends the session rather than leaving a half-populated one.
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
                            // The response is replaced with a plain failure, so callers see
                            // success = false although the server accepted the login.
                            terminateUserSession(context, msg)
                            NetworkResponse(false)
                        } else {
                            Timber.d("Login successful.")
                            performPostLoginTasks(context)
                            response
                        }
                    } else {
                        // The current user session remains valid.
                        Timber.d("Retaining existing user session.")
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

                    if (response.statusCode == -999) {
                        Timber.e("Attempted to log in but the device is offline.")
                    } else if (response.statusCode == -996) {
                        Timber.e("Attempted to log in but the app doesn't have permission to access the internet.")
                    } else if (response.statusCode == -1) {
                        Timber.e("Attempted to log in but the request failed to complete; possibly failed to contact server or resolve DNS.")
                    } else if (response.statusCode in 400..499) {
                        // Invalid username or password, or invalid verification code.
                        authServiceReachedSuccessfully()
                    } else if (response.statusCode in 500..599) {
                        Timber.e("Attempted to log in but the server returned a 500-class error.")
                        authServiceUnavailable()
                    } else {
                        Timber.e("Attempted to log in but the request failed for an unrecognized reason.")
                    }
                    // The server's own response is returned unchanged, so callers can inspect
                    // statusCode.
                    response
                }
            } catch (e: Exception) {
                Timber.e(e, "Login failed")
                // An exception also ends any existing session, including one that mayLogIn would
                // have kept.
                terminateUserSession(context, "Login request failed")
                NetworkResponse(false)
            }
        }
    }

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

                if (body.has("token")) {
                    val token = body.getJSONObject("token")
                    // Unlike login, a missing key is checked with has(). A present but non-object
                    // value makes getJSONObject throw, which the catch below handles.
                    if (parseAuthToken(context, token) == null) success = false
                } else success = false

                if (body.has("user")) {
                    val u = body.getJSONObject("user")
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
            // Any exception during account creation ends the current session, including a failed
            // JSON parse of a successful response.
            terminateUserSession(context, "Attempt to create new account, but an exception was thrown")
            NetworkResponse(false)
        }
    }

    /**
     * Steps after the first are best-effort. A failed org notification is only logged and does not
     * undo the login.
     */
    private fun performPostLoginTasks(context: Context) {
        // Called after a successful account creation or login.
        // Perform any last steps necessary to make the newly logged-in user account available
        // throughout the rest of the app's logic.

        // Update UA properties, which may have changed due to new login
        ESApp.getInstance().updateUAProperties(context)

        // Update the API in case the user has already selected events and organizations
        val result = this.notifyAPIOfSelectedEventsAndOrgs(context)
        if (!result.success) {
            Timber.e("Failed to notify API of selected events")
        }

        // Fetch user's messages
        ESAccountManager.fetchAllMessages(context, null)

        // Fetch known contacts if the selected organization has Bologna
        val selectedOrg: Tenant? = ESApp.getInstance().selectedOrg
        // hasBologna is compared with == true, so a null value skips the contact fetch.
        if (selectedOrg != null && selectedOrg.hasBologna == true) {
            this.fetchKnownContacts(context, selectedOrg.id)
        }

        // Refresh the favorites lookup table
        val favorites = ESAccountManager.getFavoriteEmailHashes()
        ESAccountManager.populateFavoritesLookupTable(favorites)
    }

    fun pullProfileFromAPI(context: Context): NetworkResponse {
        return try {
            val token = TokenManager.get()?.authToken

            val validated = validateSession(context)

            if (!validated || token.isNullOrBlank()) {
                // -998 is the code login's comments describe for a request not sent for lack of a
                // token. Every pull/push method here returns it when the session can't be
                // validated.
                return NetworkResponse(false, -998)
            }

            // Send request
            val getProfileResponse = NetworkDelegate.getMyProfile(context, token)

            if (getProfileResponse.success) {
                // Parse and store the updated profile.

                val body: JSONObject = JSONObject(getProfileResponse.data as String)
                val parsed = parseMyProfile(context, body, null)

                if (!parsed) {
                    Timber.e("Profile data was received from server, but couldn't parse it")
                    NetworkResponse(false)
                } else NetworkResponse(true, getProfileResponse.statusCode, this.getAccountInfo(
                    context,
                    context.getSharedPreferences("PALERMO_ACCOUNT", Context.MODE_PRIVATE)
                ))
            } else {
                // Non-success responses go to onAPIRequestFailed, which receives the status code
                // and decides what happens to the token.
                this.onAPIRequestFailed(context, getProfileResponse)
                getProfileResponse
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to pull user's profile from API")
            // Unlike the push and social methods, an exception while pulling the profile ends the
            // user session.
            terminateUserSession(context, "Failed to pull the user's profile from the API")
            NetworkResponse(false)
        }
    }

    fun pushProfileToAPI(context: Context, p: UserProfile): NetworkResponse {
        return try {
            val token = TokenManager.get()?.authToken

            if (!validateSession(context) || token.isNullOrBlank()) {
                return NetworkResponse(false, -998)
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
                // A successful update is re-parsed from the server's copy, so the local profile
                // follows the server's version.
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

    fun pullSocialParticipationFromAPI(context: Context, eventId: Long): NetworkResponse {
        return try {
            val accessToken = TokenManager.get()?.authToken

            val validated = validateSession(context)

            if (!validated || accessToken.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            val response =
                NetworkDelegate.getSocialParticipation(context, accessToken, eventId)

            if (response.success) {
                val body: JSONObject = JSONObject(response.data as String)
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
                return NetworkResponse(false, -998)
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

    fun pushSelectedOrgsToAPI(
        context: Context,
        selectedTenants: List<SelectedTenant>
    ): NetworkResponse {
        return try {
            val accessToken = TokenManager.get()?.authToken

            val validated = validateSession(context)

            if (!validated || accessToken.isNullOrBlank()) {
                return NetworkResponse(false, -998)
            }

            val response =
                NetworkDelegate.updateSelectedOrganizations(context, accessToken, selectedTenants)

            if (response.success) {
                val body = JSONObject(response.data as String)
                // Returns a failure when selectedOrgs is absent or parseSelectedTenants yields
                // null. The response's own data isn't re-checked beyond that.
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
                return NetworkResponse(false, -998)
            }

            val response =
                NetworkDelegate.getSocialMutedUsers(context, accessToken)

            if (response.success) {
                val body: JSONObject = JSONObject(response.data as String)
                // getJSONArray throws JSONException when the key is absent, which the catch below
                // turns into a failure.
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
     * Reentrant so a thread that already holds the lock, for example inside login, can reach
     * validateSession again without deadlocking itself.
     */
    private val lock = ReentrantLock()

    /**
     * Lazy in-memory cache over the token row in the ESCore database. set writes the database
     * before the cache; set(null) writes nothing, so the next get() reloads whatever token is
     * still stored. Only unset removes both.
     */
    private object TokenManager {
        private var cachedToken: ESAuthToken? = null

        fun get(): ESAuthToken? {
            // A null cache is not remembered as "no token", so every get() re-reads the database
            // until a token exists.
            if (cachedToken == null) {
                cachedToken = ESAuthToken.fromESCoreDatabase()
            }
            return cachedToken
        }

        fun set(newToken: ESAuthToken?) {
            newToken?.toESCoreDatabase()

            cachedToken = newToken
        }

        fun unset() {
            ESAuthToken.deleteESCoreDatabase()
            cachedToken = null
        }
    }

}
