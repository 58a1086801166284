/*
 * Wraps the server's REST endpoints as blocking functions: each one builds an HTTPS URL from the
 * API_ROOT string resource plus a path and query, may assemble a JSON body, and returns a
 * NetworkResponse holding a success flag, a status code and content. Most endpoints hand off to
 * the private doGet or doPost, which open the connection through getSecureConnection, attach the
 * standard headers, send any body and return the raw response text. A few fetchers instead stream
 * the body straight into a parser and return the parsed object. The object caches the API version
 * and the user agent string in two fields so later requests reuse them. URL and JSON failures
 * usually become a failed response, except for require checks, explicit IllegalArgumentException
 * throws and the methods that let MalformedURLException or JSONException escape, and because the
 * calls do socket I/O directly they must run off the Android main thread.
 */
package com.telrerix.eventsential.api

import android.Manifest
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.JsonReader
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.greendao.ContactlessInteraction
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.EventBagItem
import com.telrerix.eventsential.greendao.ExhibitorLead
import com.telrerix.eventsential.greendao.FavoritePerson
import com.telrerix.eventsential.greendao.MutedUser
import com.telrerix.eventsential.greendao.QueuedRequest
import com.telrerix.eventsential.greendao.SelectedTenant
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.model.AppTipCategory
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.FileAttachment
import com.telrerix.eventsential.parser.AgendaParser
import com.telrerix.eventsential.parser.AppTipsParser
import com.telrerix.eventsential.parser.DirectoryParser
import com.telrerix.eventsential.parser.ExhibitorLeadsParser
import com.telrerix.eventsential.parser.GameLeaderboardParser
import com.telrerix.eventsential.parser.MessagesParser
import com.telrerix.eventsential.parser.OrgContactsParser
import com.telrerix.eventsential.parser.OrganizationContentParser
import com.telrerix.eventsential.parser.TimelineParser
import com.telrerix.eventsential.util.SettingsManager
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * Handles the low-level details of making HTTPS requests to the API.
 */

object NetworkDelegate {
    /**
     * Cache for getESAPIVersion; 0 means not yet computed, and it also stays 0 if the computation
     * throws, so the next call tries again.
     */
    private var apiVersion : Int = 0
    /**
     * Cache for getUserAgent; null until the first call assembles the string, after which that
     * same value is returned for the life of this object.
     */
    private var userAgent: String? = null

    /**
     * Every connection in this object is opened here. The cast requires an https URL: an http URL
     * yields a plain HttpURLConnection, the cast throws ClassCastException, and the callers' catch
     * blocks turn that into a failed response. If creating or installing the TLSSocketFactory
     * throws, the failure is only logged and the connection keeps whatever socket factory it
     * already had.
     */
    private fun getSecureConnection(url: URL): HttpsURLConnection {
        // openConnection does not contact the server yet; the request goes out later, when the
        // caller reads the status code or one of the streams.
        val conn = url.openConnection() as HttpsURLConnection

        try {
            val factory = TLSSocketFactory()
            conn.sslSocketFactory = factory
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to set custom SSL socket factory on request")
        }

        return conn
    }

    //region Authentication
    fun loginWithPassword(context: Context, emailAddress: String, password: String): NetworkResponse {
        // Fails fast with IllegalArgumentException when either credential is blank, before any URL
        // or network work. Otherwise it posts {"emailAddress", "password"} to /Account/Login with
        // no bearer token, and the caller gets doPost's NetworkResponse, whose content is the raw
        // response text.
        require(emailAddress.isNotBlank() && password.isNotBlank()) { "Email address and password are required" }

        val url: URL
        try {
            // API_ROOT is a string resource placed before every path in this object.
            // MalformedURLException only arises if that resource, or a piece appended to it, makes
            // an unparsable URL such as one without a protocol; this method, like its siblings,
            // logs it and returns a failed NetworkResponse instead of throwing.
            url = URL(context.getString(R.string.API_ROOT) + "/Account/Login")
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        val jsonBody = JSONObject()
        // JSONObject.put declares JSONException, which it throws for a null key or a non-finite
        // number; plain string values like these do not trigger it, but the catch still turns any
        // such failure into a failed response.
        try {
            jsonBody.put("emailAddress", emailAddress)
            jsonBody.put("password", password)
        } catch (jsonEx: JSONException) {
            Timber.e(jsonEx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        // A null token makes doPost skip the Authorization header, and the omitted method argument
        // defaults to POST.
        return doPost(context, url, null, jsonBody.toString())
    }

    /**
     * Exchanges a one-time code by POSTing, with no body, to a path that ends with the code
     * itself. The code is appended without URL encoding, so it must already be path-safe.
     * adoptNewEmail only switches the path segment from Login to AddEmail; authToken may be null
     * or blank, in which case doPost sends no Authorization header.
     */
    fun loginWithCode(context: Context, authToken: String?, code: String, adoptNewEmail: Boolean = false): NetworkResponse {
        require(code.isNotBlank()) { "Code is required" }

        val url: URL
        try {
            url = if (adoptNewEmail)
                URL(context.getString(R.string.API_ROOT) + "/Account/MagicLink/AddEmail/" + code)
            else
                URL(context.getString(R.string.API_ROOT) + "/Account/MagicLink/Login/" + code)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, null)
    }

    /**
     * Asks the server to generate a magic link for the email, optionally scoped to an
     * organization, an event and a name. putOpt leaves a key out entirely when its value is null,
     * so with orgId null and eventId 42 the body carries eventId but no organizationId key. The
     * request is sent without a bearer token.
     */
    fun generateMagicLink(context: Context, email: String, orgId: Long?, eventId: Long?, givenName: String?, familyName: String?): NetworkResponse {
        require(email.isNotBlank()) { "Email address is required" }

        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Account/MagicLink/Generate")
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        val jsonBody = JSONObject()
        try {
            jsonBody.put("emailAddress", email)
            jsonBody.putOpt("organizationId", orgId)
            jsonBody.putOpt("eventId", eventId)
            jsonBody.putOpt("givenName", givenName)
            jsonBody.putOpt("familyName", familyName)
        } catch (jsonEx: JSONException) {
            Timber.e(jsonEx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, null, jsonBody.toString())
    }

    /**
     * Registers a new account: all four fields must be non-blank or require throws
     * IllegalArgumentException. The body carries exactly those four strings, and the call goes out
     * without a bearer token.
     */
    fun createESAccount(context: Context, emailAddress: String, password: String, givenName: String, familyName: String): NetworkResponse {
        require(emailAddress.isNotBlank() && password.isNotBlank() && givenName.isNotBlank() && familyName.isNotBlank()) { "Email address, password, and first/last name are required" }

        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Account/Create")
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        val jsonBody = JSONObject()
        try {
            jsonBody.put("emailAddress", emailAddress)
            jsonBody.put("password", password)
            jsonBody.put("givenName", givenName)
            jsonBody.put("familyName", familyName)
        } catch (jsonEx: JSONException) {
            Timber.e(jsonEx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, null, jsonBody.toString())
    }

    /**
     * Trades a refresh token for a new session by POSTing to a path whose last segment is the
     * refresh token, with no body and no Authorization header. The token is not URL-encoded, so it
     * must consist of path-safe characters. The status is logged at error level for 400 and above
     * and at debug level otherwise, but the response is returned unchanged in both cases, so the
     * caller must check success or statusCode itself.
     */
    fun refreshESAuthToken(context: Context, refreshToken: String): NetworkResponse {
        require(refreshToken.isNotBlank()) { "Refresh token is required" }

        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Account/Token/" + refreshToken)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        val response = doPost(context, url, null, null)
        if (response.statusCode >= 400)
            Timber.e("Refresh token response: " + response.statusCode)
        else
            Timber.d("Refresh token response: " + response.statusCode)
        return response
    }

    /**
     * Ends the session identified by authToken, which goes out as the bearer token. Example:
     * requestAccountDeletion true produces API_ROOT +
     * "/Account/Logout?requestAccountDeletion=true", while false leaves the path bare. The
     * if-expression is the right-hand operand of +, so it is evaluated first and contributes
     * either the query or nothing.
     */
    fun invalidateESAuthToken(context: Context, authToken: String, requestAccountDeletion: Boolean = false): NetworkResponse {
        require(authToken.isNotBlank()) { "Auth token is required" }

        val url: URL
        try {
            // The account is deleted with the session only when the user asked for it.
            url = URL(context.getString(R.string.API_ROOT) + "/Account/Logout" +
                if (requestAccountDeletion) "?requestAccountDeletion=true" else "")
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, null)
    }

    /**
     * Requests a password reset for an address passed as a query parameter. URLEncoder
     * form-encodes it, so a space becomes + and characters such as @ and + become %40 and %2B,
     * which keeps the query intact. No body and no token are sent, so the user need not be signed
     * in.
     */
    fun resetESAccountPassword(context: Context, emailAddress: String): NetworkResponse {
        require(emailAddress.isNotBlank()) { "Email address is required" }

        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Account/ResetPassword?emailAddress=" + URLEncoder.encode(emailAddress, "UTF-8"))
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doPost(context, url, null, null)
    }

    /**
     * Changes the signed-in user's password: both passwords must be non-blank, and the JSON body
     * carries oldPassword and newPassword. authToken is not checked here; a blank one makes doPost
     * omit the Authorization header, and the server's status then decides the outcome.
     */
    fun changeESAccountPassword(context: Context, authToken: String, oldPass: String, newPass: String): NetworkResponse {
        require(oldPass.isNotBlank()) { "Current password is required" }
        require(newPass.isNotBlank()) { "New password is required" }

        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Account/ChangePassword")
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        val jsonBody = JSONObject()
        try {
            jsonBody.put("oldPassword", oldPass)
            jsonBody.put("newPassword", newPass)
        } catch (jsonEx: JSONException) {
            Timber.e(jsonEx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, jsonBody.toString())
    }
    //endregion Authentication

    //region Profile
    fun getMyProfile(context: Context, authToken: String): NetworkResponse {
        // Reads the signed-in user's profile with an authenticated GET; the content of the
        // returned NetworkResponse is the raw response text, not a parsed object.
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Profile")
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * Posts the whole profile as one JSON object. The nullable fields use put, and in the platform
     * org.json a null value removes the key instead of writing JSON null, so a null field is
     * absent from the body rather than sent as an explicit null. version is passed through
     * unchanged alongside the profile fields.
     */
    fun updateMyProfile(ctx: Context, accessToken: String, email: String, firstName: String, lastName: String, title: String?, company: String?, websiteUrl: String?, phoneNumber: String?, bio: String?, pictureUrl: String?, version: String?): NetworkResponse {
        val url: URL
        try {
            url = URL(ctx.getString(R.string.API_ROOT) + "/Profile")
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        val jsonBody = JSONObject()
        try {
            jsonBody.put("emailAddress", email)
            jsonBody.put("givenName", firstName)
            jsonBody.put("familyName", lastName)
            jsonBody.put("title", title)
            jsonBody.put("organization", company)
            jsonBody.put("websiteURL", websiteUrl)
            jsonBody.put("phoneNumber", phoneNumber)
            jsonBody.put("bio", bio)
            jsonBody.put("pictureURL", pictureUrl)
            jsonBody.put("version", version)
        } catch (jsonEx: JSONException) {
            Timber.e(jsonEx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(ctx, url, accessToken, jsonBody.toString())
    }

    /**
     * Adds another address to the account by POSTing {"emailAddress"} to /Profile/Email with the
     * bearer token; a blank address throws before any request.
     */
    fun addEmailAddress(context: Context, authToken: String, emailAddress: String): NetworkResponse {
        require(emailAddress.isNotBlank()) { "Email address is required" }

        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Profile/Email")
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        val jsonBody = JSONObject()
        try {
            jsonBody.put("emailAddress", emailAddress)
        } catch (jsonEx: JSONException) {
            Timber.e(jsonEx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, jsonBody.toString())
    }

    /**
     * Removes an address with a DELETE on the same /Profile/Email resource, carrying the address
     * URL-encoded in the query. doPost does not enable output for DELETE, and the body argument
     * here is null, so no request body stream is opened.
     */
    fun deleteEmailAddress(context: Context, authToken: String, emailAddress: String): NetworkResponse {
        require(emailAddress.isNotBlank()) { "Email address is required" }

        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Profile/Email?emailAddress=" + URLEncoder.encode(emailAddress, "UTF-8"))
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, null, "delete")
    }
    //endregion Profile

    //region External ID
    fun getExternalIdentityProviders(context: Context, authToken: String): NetworkResponse {
        // Lists the identity providers available to the signed-in user with an authenticated GET.
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/ExternalIdentityProviders")
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * Only one authType value passes the require check, compared ignoring case; anything else
     * throws IllegalArgumentException before the URL is built. authType and providerId are
     * appended to the path unencoded, and the GET goes out without a token because doGet's
     * authToken defaults to null.
     */
    fun getExternalIdentityProviderDetails(context: Context, authType: String, providerId: String): NetworkResponse {
        require(authType.isNotBlank() && authType.equals("HigherLogic", ignoreCase = true)) { "HigherLogic is currently the only accepted authType." }

        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/ExternalIdentityProviders/" + authType + "/" + providerId)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url)
    }

    /**
     * Links or updates an external identity on the user's profile. The five values are posted as
     * given; provider, externalKey and profileUrl are nullable, and a null one is dropped from the
     * JSON rather than sent as JSON null.
     */
    fun addOrUpdateExternalIdentity(context: Context, authToken: String, auth: String, provider: String?, externalName: String, externalKey: String?, profileUrl: String?): NetworkResponse {
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Profile/ExternalIdentity")
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        val jsonBody = JSONObject()
        try {
            jsonBody.put("auth", auth)
            jsonBody.put("provider", provider)
            jsonBody.put("externalName", externalName)
            jsonBody.put("externalKey", externalKey)
            jsonBody.put("profileURL", profileUrl)
        } catch (jsonEx: JSONException) {
            Timber.e(jsonEx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, jsonBody.toString())
    }

    /**
     * Deletes one linked external identity, identified by the id in the last path segment, with a
     * bodiless authenticated DELETE.
     */
    fun deleteExternalIdentity(context: Context, authToken: String, externalIdentityId: String): NetworkResponse {
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Profile/ExternalIdentity/" + externalIdentityId)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, null, "delete")
    }

    /**
     * Fetches the user's identity records for one organization with an authenticated GET, keyed by
     * orgId in the path.
     */
    fun getOrganizationIdentities(context: Context, authToken: String, orgId: Long): NetworkResponse {
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/OrganizationIdentity/Identities/" + orgId)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * Fetches, by authenticated GET, the form description for the identity source given by
     * sourceId.
     */
    fun getOrganizationIdentityAuthForm(context: Context, authToken: String, sourceId: Long): NetworkResponse {
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/OrganizationIdentity/DescribeForm/" + sourceId)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * Posts credentials for one identity source. username, password, generic1 and generic2 form
     * the same JSON shape that addOrganizationIdentity sends; the two differ only in the path
     * segment, Authenticate versus AddIdentity. Null values are dropped from the body rather than
     * sent as JSON null.
     */
    fun authenticateOrganizationIdentity(context: Context, authToken: String, sourceId: Long, username: String?, password: String?, generic1: String?, generic2: String?): NetworkResponse {
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/OrganizationIdentity/Authenticate/" + sourceId)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        val jsonBody = JSONObject()
        try {
            jsonBody.put("username", username)
            jsonBody.put("password", password)
            jsonBody.put("generic1", generic1)
            jsonBody.put("generic2", generic2)
        } catch (jsonEx: JSONException) {
            Timber.e(jsonEx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, jsonBody.toString())
    }

    /**
     * Same body and source-id path as authenticateOrganizationIdentity, but sent to the
     * AddIdentity endpoint.
     */
    fun addOrganizationIdentity(context: Context, authToken: String, sourceId: Long, username: String?, password: String?, generic1: String?, generic2: String?): NetworkResponse {
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/OrganizationIdentity/AddIdentity/" + sourceId)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        val jsonBody = JSONObject()
        try {
            jsonBody.put("username", username)
            jsonBody.put("password", password)
            jsonBody.put("generic1", generic1)
            jsonBody.put("generic2", generic2)
        } catch (jsonEx: JSONException) {
            Timber.e(jsonEx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, jsonBody.toString())
    }

    /**
     * The body is a bare JSON array of identity id strings rather than an object, for example
     * ["a1","b2"]. An empty list serializes to [], which is not blank, so doPost still writes it
     * with a Content-Type header.
     */
    fun removeOrganizationIdentities(context: Context, authToken: String, orgId: Long, identityIds: List<String>): NetworkResponse {
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/OrganizationIdentity/RemoveIdentities/" + orgId)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        val jsonBody = JSONArray()
        try {
            for (identityId in identityIds) {
                jsonBody.put(identityId)
            }
        } catch (jsonEx: JSONException) {
            Timber.e(jsonEx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, jsonBody.toString())
    }

    /**
     * Mirrors removeOrganizationIdentities with the RelinkIdentities path: the same bare-array
     * body, built from the ids in list order.
     */
    fun relinkOrganizationIdentities(context: Context, authToken: String, orgId: Long, identityIds: List<String>): NetworkResponse {
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/OrganizationIdentity/RelinkIdentities/" + orgId)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        val jsonBody = JSONArray()
        try {
            for (identityId in identityIds) {
                jsonBody.put(identityId)
            }
        } catch (jsonEx: JSONException) {
            Timber.e(jsonEx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, jsonBody.toString())
    }
    //endregion External ID

    //region Organizations
    fun getSelectedOrganizations(context: Context, authToken: String): NetworkResponse {
        // Reads the organizations the user has selected, with an authenticated GET on the same
        // /Profile/Organizations resource that updateSelectedOrganizations writes with PUT.
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Profile/Organizations")
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * Sends selection changes with PUT as {"selectedOrgs":[{organizationID, isActive, updatedOn},
     * ...]}, one entry per modification in list order. The formatter is created for this call and
     * set to UTC, and the Z in the pattern is a quoted literal, so 14:00 local time in a zone two
     * hours ahead of UTC is written as 12:00 followed by Z. The broad catch means any failure
     * while building, including one from formatting updatedOn, yields a failed response instead of
     * an exception.
     */
    fun updateSelectedOrganizations(context: Context, authToken: String, modifications: List<SelectedTenant>): NetworkResponse {
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Profile/Organizations")
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        val selectedOrgs: JSONObject
        try {
            selectedOrgs = JSONObject()
            val orgsArray = JSONArray()
            val sdfISO8601 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            sdfISO8601.timeZone = TimeZone.getTimeZone("UTC")
            for (modification in modifications) {
                val selectedOrg = JSONObject()
                selectedOrg.put("organizationID", modification.tenantId)
                selectedOrg.put("isActive", modification.isActive)
                selectedOrg.put("updatedOn", sdfISO8601.format(modification.updatedOn))
                orgsArray.put(selectedOrg)
            }
            selectedOrgs.put("selectedOrgs", orgsArray)
        } catch (ex: Exception) {
            Timber.e(ex, "Unable to create JSON object")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, selectedOrgs.toString(), "put")
    }

    /**
     * Reads one organization's notification preferences with an authenticated GET.
     */
    fun getOrganizationPreferences(context: Context, authToken: String, orgId: Long): NetworkResponse {
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Organizations/Preferences/" + orgId)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * Posts both notification frequency strings together; the explicit "post" argument selects the
     * same method doPost uses by default.
     */
    fun updateOrganizationPreferences(context: Context, authToken: String, orgId: Long, emailNotificationFrequency: String, pushNotificationFrequency: String): NetworkResponse {
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Organizations/Preferences/" + orgId)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        val postParams: JSONObject
        try {
            postParams = JSONObject()
            postParams.put("emailNotificationFrequency", emailNotificationFrequency)
            postParams.put("pushNotificationFrequency", pushNotificationFrequency)
        } catch (ex: Exception) {
            Timber.e(ex, "Unable to create JSON object")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, postParams.toString(), "post")
    }

    /**
     * @param authToken A valid ES auth token.
     * @param extension The file extension, without the '.' character (ex. "png", "jpg", etc.)
     * @param contentType The image content type (ex. "image/png", "image/jpg", etc.)
     */
    fun getProfileImageUploadUrl(context: Context, authToken: String, extension: String, contentType: String): NetworkResponse {
        // Requests an upload URL for a new profile image. Both parameters go into the query
        // unencoded: extension "png" and contentType "image/png" give
        // ?extension=png&contentType=image/png. The / in a content type is legal in a query, but
        // characters such as & or spaces would change how the query is read.
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Profile/ImageUploadUrl?extension=" + extension + "&contentType=" + contentType)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }
    //endregion Organizations

    //region Social Directory
    /**
     * @param authToken Optional.  Sent as a bearer token when provided.
     * @param eventId Required.
     * @param lastVersion Optional.
     * @param explicitUrl Optional.  Used instead of building the URL when provided.
     * @see NetworkResponse
     */
    fun getEventDirectory(context: Context, authToken: String?, eventId: Long, lastVersion: String?, explicitUrl: String?): NetworkResponse {
        // Unlike the doGet-based calls, this method streams the response straight into
        // DirectoryParser and returns the parsed object, so it repeats the permission check and
        // the header setup itself. Without the INTERNET permission it returns
        // SC_OS_PERMISSION_BLOCKED and opens nothing.
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            return NetworkResponse(false, Constants.SC_OS_PERMISSION_BLOCKED)
        }

        // Stays SC_OFFLINE whenever no status could be read, for example when the connection
        // cannot be opened or the host cannot be reached.
        var responseCode = Constants.SC_OFFLINE
        var responseMessage: String? = null
        var result: Any? = null
        var reader: JsonReader? = null
        var urlConnection: HttpsURLConnection? = null

        val url: URL
        var targetUrl = (explicitUrl ?: "")
        // A null or blank explicitUrl falls back to the built address. Example: eventId 42 and
        // lastVersion "v7" give API_ROOT + "/Directory/42?lastVersion=v7"; a non-blank explicitUrl
        // is used verbatim, and lastVersion is then ignored.
        if (targetUrl.isNullOrBlank()) {
            targetUrl = context.getString(R.string.API_ROOT) + "/Directory/" + eventId
            if (!lastVersion.isNullOrBlank())
                targetUrl += "?lastVersion=$lastVersion"
        }

        try {
            url = URL(targetUrl)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        try {
            urlConnection = getSecureConnection(url)
            urlConnection.doInput = true
            urlConnection.setRequestProperty("Accept", "application/json")
            if (!authToken.isNullOrBlank()) {
                urlConnection.setRequestProperty("Authorization", "Bearer $authToken")
            }
            // Header set used by every connection in this object: the package name identifies the
            // client, followed by the cached API version from getESAPIVersion, the installation id
            // from SettingsManager and the cached user agent.
            urlConnection.setRequestProperty("X-Palermo-Client", context.packageName)
            urlConnection.setRequestProperty("X-Palermo-Api", NetworkDelegate.getESAPIVersion(context).toString())
            urlConnection.setRequestProperty("X-Palermo-Installation", SettingsManager.getInstallationId(context))
            urlConnection.setRequestProperty("User-Agent", getUserAgent(context))

            // Reading inputStream sends the request. For a status of 400 or above
            // HttpURLConnection throws here instead of returning a stream, so the catch logs it,
            // result stays null and no error body is read. InputStreamReader without a charset
            // uses the platform default, which is UTF-8 on Android.
            reader = JsonReader(InputStreamReader(urlConnection.inputStream))
            result = DirectoryParser().readJsonStream(reader)
        } catch (ex: Exception) {
            Timber.e(ex, "Exception caught while attempting to capture social directory input stream")
        } finally {
            try {
                // The finally block runs whether parsing succeeded or threw: it closes the reader,
                // disconnects, and then records the status code and message. If reading the code
                // throws twice, the outer catch logs it and responseCode keeps its previous value.
                reader?.close()
                if (urlConnection != null) {
                    urlConnection.disconnect()
                    responseCode = try {
                        urlConnection.responseCode
                    } catch (ioEx: IOException) {
                        urlConnection.responseCode
                    }
                    responseMessage = urlConnection.responseMessage
                }
            } catch (exClose: Exception) {
                Timber.e(exClose, "Exception caught while closing social directory connection")
            }

        }

        // Success needs both a parsed result and a 2xx status; a 2xx with an unparsable body, or
        // any error status, yields a failure that carries only the status code, with no content.
        if (result != null && responseCode in 200..299)
            return NetworkResponse(true, responseCode, result)

        Timber.e("Request to fetch social directory failed (" + responseCode + ", " + responseMessage + ")")
        return NetworkResponse(false, responseCode)
    }

    /**
     * Reads the user's social participation options for one event with an authenticated GET.
     */
    fun getSocialParticipation(context: Context, authToken: String, eventId: Long): NetworkResponse {
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/SocialParticipation/Options/" + eventId)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * Writes the directory and messaging opt-ins and the showEmail flag as JSON booleans, plus the
     * version string passed in, to the same Options/{eventId} resource that getSocialParticipation
     * reads.
     */
    fun updateSocialParticipation(context: Context, authToken: String, eventId: Long, directoryOptIn: Boolean, messagingOptIn: Boolean, showEmail: Boolean, version: String): NetworkResponse {
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/SocialParticipation/Options/" + eventId)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        val jsonBody = JSONObject()
        try {
            jsonBody.put("directoryOption", directoryOptIn)
            jsonBody.put("messagingOption", messagingOptIn)
            jsonBody.put("showEmail", showEmail)
            jsonBody.put("version", version)
        } catch (jsonEx: JSONException) {
            Timber.e(jsonEx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, jsonBody.toString())
    }

    /**
     * Reads the muted-user list with an authenticated GET; the path holds no event or organization
     * id.
     */
    fun getSocialMutedUsers(context: Context, authToken: String): NetworkResponse {
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/SocialParticipation/Muted")
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * PUTs {"mutedUsers":[{userID, isActive, updatedOn}, ...]}, one entry per MutedUser, with
     * updatedOn formatted in UTC like the other timestamped lists. Only JSONException is caught
     * here, so an exception thrown by the date formatter reaches the caller instead of becoming a
     * failed response.
     */
    fun updateSocialMutedUsers(context: Context, authToken: String, muteList: List<MutedUser>): NetworkResponse {
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/SocialParticipation/Muted")
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        val mute: JSONObject
        val array = JSONArray()
        try {
            mute = JSONObject()
            val sdfISO8601 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            sdfISO8601.timeZone = TimeZone.getTimeZone("UTC")
            for (user in muteList) {
                val userMute = JSONObject()
                userMute.put("userID", user.userId)
                userMute.put("isActive", user.isActive)
                userMute.put("updatedOn", sdfISO8601.format(user.updatedOn))
                array.put(userMute)
            }
            mute.put("mutedUsers", array)
        } catch (jsonEx: JSONException) {
            Timber.e(jsonEx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, mute.toString(), "put")
    }

    /**
     * Reads the favorite-people list with an authenticated GET.
     */
    fun getSocialFavoritePeople(context: Context, authToken: String): NetworkResponse {
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/SocialParticipation/Favorites")
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * PUTs {"favoritePeople":[{emailHash, isActive, updatedOn}, ...]}, so each person is keyed by
     * emailHash rather than by a user id. As in updateSocialMutedUsers, only JSONException is
     * turned into a failed response.
     */
    fun updateSocialFavoritePeople(context: Context, authToken: String, favoriteList: List<FavoritePerson>): NetworkResponse {
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/SocialParticipation/Favorites")
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        val favoriteObj: JSONObject
        val array = JSONArray()
        try {
            favoriteObj = JSONObject()
            val sdfISO8601 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            sdfISO8601.timeZone = TimeZone.getTimeZone("UTC")
            for (fav in favoriteList) {
                val favorite = JSONObject()
                favorite.put("emailHash", fav.emailHash)
                favorite.put("isActive", fav.isActive)
                favorite.put("updatedOn", sdfISO8601.format(fav.updatedOn))
                array.put(favorite)
            }
            favoriteObj.put("favoritePeople", array)
        } catch (jsonEx: JSONException) {
            Timber.e(jsonEx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, favoriteObj.toString(), "put")
    }

    /**
     * Streams the organization's known contacts into OrgContactsParser. The Authorization header
     * is set unconditionally here, so a blank token is still sent after the Bearer prefix instead
     * of being left off as doGet does.
     */
    fun getMyKnownContacts(context: Context, authToken: String, orgId: Long): NetworkResponse {

        var responseCode = Constants.SC_OFFLINE
        var responseMessage: String? = null
        var result: Any? = null
        var reader: JsonReader? = null
        var urlConnection: HttpsURLConnection? = null

        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Contacts/Known/" + orgId)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        try {
            urlConnection = getSecureConnection(url)
            urlConnection.doInput = true
            urlConnection.setRequestProperty("Accept", "application/json")
            urlConnection.setRequestProperty("Authorization", "Bearer $authToken")
            urlConnection.setRequestProperty("X-Palermo-Client", context.packageName)
            urlConnection.setRequestProperty("X-Palermo-Api", NetworkDelegate.getESAPIVersion(context).toString())
            urlConnection.setRequestProperty("X-Palermo-Installation", SettingsManager.getInstallationId(context))
            urlConnection.setRequestProperty("User-Agent", getUserAgent(context))

            reader = JsonReader(InputStreamReader(urlConnection.inputStream))
            result = OrgContactsParser().readJsonStream(reader)
        } catch (ex: Exception) {
            Timber.e(ex, "Exception caught while attempting to capture known contacts input stream")
        } finally {
            try {
                reader?.close()
                if (urlConnection != null) {
                    urlConnection.disconnect()
                    responseCode = try {
                        urlConnection.responseCode
                    } catch (ioEx: IOException) {
                        urlConnection.responseCode
                    }
                    responseMessage = urlConnection.responseMessage
                }
            } catch (exClose: Exception) {
                Timber.e(exClose, "Exception caught while closing known contacts connection")
            }

        }

        // A null result means parsing never completed; when an exception caused that, the catch
        // has already logged it, so this path returns quietly with just the status.
        if (result == null)
            return NetworkResponse(false, responseCode)

        if (responseCode in 200..299)
            return NetworkResponse(true, responseCode, result)

        Timber.e("Request to fetch known contacts failed (" + responseCode + ", " + responseMessage + ")")
        return NetworkResponse(false, responseCode)
    }

    /**
     * Searches an organization's contacts. A non-null searchType must equal Messaging or Directory
     * ignoring case; otherwise the method returns a failure with status 400 without touching the
     * network. The query is URL-encoded, so searchType "Directory", orgId 7 and query "sales team"
     * give /Contacts/Search/Directory/7?query=sales+team, and the results go through the same
     * OrgContactsParser as getMyKnownContacts.
     */
    fun searchForUsers(context: Context, authToken: String, orgId: Long, query: String, searchType: String?): NetworkResponse {
        if (searchType != null && !searchType.equals("Messaging", ignoreCase = true) && !searchType.equals("Directory", ignoreCase = true)) {
            Timber.e("Unrecognized contact search type: $searchType")
            return NetworkResponse(false, 400)
        }

        var responseCode = Constants.SC_OFFLINE
        var responseMessage: String? = null
        var result: Any? = null
        var reader: JsonReader? = null
        var urlConnection: HttpsURLConnection? = null

        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Contacts/Search/" + searchType + "/" + orgId + "?query=" + URLEncoder.encode(query, "UTF-8"))
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        try {
            urlConnection = getSecureConnection(url)
            urlConnection.doInput = true
            urlConnection.setRequestProperty("Accept", "application/json")
            urlConnection.setRequestProperty("Authorization", "Bearer $authToken")
            urlConnection.setRequestProperty("X-Palermo-Client", context.packageName)
            urlConnection.setRequestProperty("X-Palermo-Api", NetworkDelegate.getESAPIVersion(context).toString())
            urlConnection.setRequestProperty("X-Palermo-Installation", SettingsManager.getInstallationId(context))
            urlConnection.setRequestProperty("User-Agent", getUserAgent(context))

            reader = JsonReader(InputStreamReader(urlConnection.inputStream))
            result = OrgContactsParser().readJsonStream(reader)
        } catch (ex: Exception) {
            Timber.e(ex, "Exception caught while attempting to capture user search input stream")
        } finally {
            try {
                reader?.close()
                if (urlConnection != null) {
                    urlConnection.disconnect()
                    responseCode = try {
                        urlConnection.responseCode
                    } catch (ioEx: IOException) {
                        urlConnection.responseCode
                    }
                    responseMessage = urlConnection.responseMessage
                }
            } catch (exClose: Exception) {
                Timber.e(exClose, "Exception caught while closing user search connection")
            }

        }

        if (result == null)
            return NetworkResponse(false, responseCode)

        if (responseCode in 200..299)
            return NetworkResponse(true, responseCode, result)

        Timber.e("Request to perform user search failed (" + responseCode + ", " + responseMessage + ")")
        return NetworkResponse(false, responseCode)
    }
    //endregion Social Directory

    //region Messaging
    /**
     * @param authToken The ES authentication token.
     * @param orgId The organization ID, or null if an eventId is provided
     * @param eventId The event ID, or null if an orgId is provided.
     * @param otherUserId Optional: the user ID of the recipient or sender, to filter the results to
     * a single conversation
     * @param since Optional: if provided, only messages sent or received after this timestamp will
     * be fetched.
     * @param olderThan Optional: if provided, only messages sent or received before this timestamp will
     * be fetched.
     * @param explicitUrl Optional: pass in an explicit URL to use instead of building our own
     * @see NetworkResponse
     */
    fun getMessages(context: Context, authToken: String, orgId: Long?, eventId: Long?, otherUserId: String?, since: Long?, olderThan: Long?, explicitUrl: String?): NetworkResponse {
        // Streams messages through MessagesParser. Argument conflicts are treated as programming
        // errors: passing both orgId and eventId, or both since and olderThan, throws
        // IllegalArgumentException, and these checks run even when explicitUrl is supplied.
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            return NetworkResponse(false, Constants.SC_OS_PERMISSION_BLOCKED)
        }
        if (orgId != null && eventId != null) {
            throw IllegalArgumentException("orgId and eventId are mutually-exclusive.")
        }
        if (since != null && olderThan != null) {
            throw IllegalArgumentException("since and olderThan are mutually-exclusive.")
        }

        var responseCode = Constants.SC_OFFLINE
        var responseMessage: String? = null
        var result: Any? = null
        var reader: JsonReader? = null
        var urlConnection: HttpsURLConnection? = null

        val url: URL
        try {
            // A non-blank explicitUrl is used verbatim; orgId, eventId, otherUserId and the time
            // filters then have no effect on the address.
            if (!explicitUrl.isNullOrBlank()) {
                url = URL(explicitUrl)
            }
            else {
                val urlBuilder = StringBuilder()
                urlBuilder.append(context.getString(R.string.API_ROOT))
                // Route selection, traced: eventId 42 with otherUserId "u1" gives
                // /Messages/Thread/42/u1; eventId 42 alone gives /Messages/Event/42; orgId 7 alone
                // gives /Organizations/Messages/7; with neither id the base is /Messages/All. In
                // the Thread form the eventId is preferred over orgId as the path id.
                if (orgId == null && eventId == null)
                    urlBuilder.append("/Messages/All")
                else if (eventId != null)
                    urlBuilder.append("/Messages/")
                else
                    urlBuilder.append("/Organizations/Messages/")

                if (!otherUserId.isNullOrBlank()) {
                    urlBuilder.append("Thread/")
                    if (eventId != null)
                        urlBuilder.append(eventId.toString())
                    else
                        urlBuilder.append(orgId.toString())
                    urlBuilder.append("/")
                    urlBuilder.append(otherUserId)
                }
                else if (eventId != null) {
                    urlBuilder.append("Event/")
                    urlBuilder.append(eventId.toString())
                }
                else if (orgId != null) {
                    urlBuilder.append(orgId.toString())
                }

                // Only a positive timestamp adds a filter, so 0 or a negative value counts as
                // absent. Because the two are exclusive, at most one query parameter is appended,
                // for example /Messages/Event/42?since=1000.
                if (since != null && since > 0) {
                    urlBuilder.append("?since=")
                    urlBuilder.append(since.toString())
                }
                else if (olderThan != null && olderThan > 0) {
                    urlBuilder.append("?olderThan=")
                    urlBuilder.append(olderThan.toString())
                }

                url = URL(urlBuilder.toString())
            }
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        try {
            urlConnection = getSecureConnection(url)
            urlConnection.doInput = true
            urlConnection.setRequestProperty("Accept", "application/json")
            urlConnection.setRequestProperty("Authorization", "Bearer $authToken")
            urlConnection.setRequestProperty("X-Palermo-Client", context.packageName)
            urlConnection.setRequestProperty("X-Palermo-Api", NetworkDelegate.getESAPIVersion(context).toString())
            urlConnection.setRequestProperty("X-Palermo-Installation", SettingsManager.getInstallationId(context))
            urlConnection.setRequestProperty("User-Agent", getUserAgent(context))

            reader = JsonReader(InputStreamReader(urlConnection.inputStream))
            result = MessagesParser().readJsonStream(reader)
        } catch (ex: Exception) {
            Timber.e(ex, "Exception caught while attempting to capture messages input stream")
        } finally {
            try {
                reader?.close()
                if (urlConnection != null) {
                    urlConnection.disconnect()
                    responseCode = try {
                        urlConnection.responseCode
                    } catch (ioEx: IOException) {
                        urlConnection.responseCode
                    }
                    responseMessage = urlConnection.responseMessage
                }
            } catch (exClose: Exception) {
                Timber.e(exClose, "Exception caught while closing messages connection")
            }

        }

        if (result != null && responseCode in 200..299)
            return NetworkResponse(true, responseCode, result)

        Timber.e("Request to fetch user messages failed (" + responseCode + ", " + responseMessage + ")")
        return NetworkResponse(false, responseCode)
    }

    /**
     * Sends the message contents to the API for processing and delivery.
     * @param authToken The ES authentication token.
     * @param messageId The client-supplied message ID.
     * @param orgId The organization ID, if the message belongs in an organization thread.  Takes
     * precedence over the eventId param.
     * @param eventId The event ID, if the message belongs in an event thread.
     * @param recipientUserId The recipient's user ID.  Required.
     * @param content The message content.  Required.
     * @see NetworkResponse
     */
    fun sendMessage(context: Context, authToken: String, messageId: String, orgId: Long?, eventId: Long?, recipientUserId: String, content: String): NetworkResponse {
        // At least one of orgId and eventId is required; when both are given only organizationID
        // is written, so the body carries exactly one of the two keys. The client supplies
        // messageId as the body's id, and the message is POSTed with the bearer token.
        if (orgId == null && eventId == null)
            throw IllegalArgumentException("An organization ID or event ID is required.")

        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Messages/Send")
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        val jsonBody = JSONObject()
        try {
            jsonBody.put("id", messageId)
            if (orgId != null)
                jsonBody.put("organizationID", orgId)
            else
                jsonBody.put("eventID", eventId)
            jsonBody.put("receiverUserID", recipientUserId)
            jsonBody.put("content", content)
        } catch (jsonEx: JSONException) {
            Timber.e(jsonEx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, jsonBody.toString(), "post")
    }
    //endregion Messaging

    //region Social Timeline
    /**
     * @param authToken Optional.  Sent as a bearer token when provided.
     * @param eventId The event ID.
     * @param eventItemId Optional.  If provided, added to the query as "itemId".
     * @param cursor Optional.  If provided, added to the query as "cursor".
     * @param olderThanCursor True to fetch older posts; false or null to fetch updates.
     * @param explicitUrl Optional.  If passed, will be used instead of constructing our own URL.
     * @see NetworkResponse
     */
    fun getTimeline(context: Context, authToken: String?, eventId: Long, eventItemId: Long?, cursor: Long?, olderThanCursor: Boolean?, explicitUrl: String?): NetworkResponse {
        // Streams timeline posts through TimelineParser; without the INTERNET permission it
        // returns the permission-blocked status before opening anything.
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            return NetworkResponse(false, Constants.SC_OS_PERMISSION_BLOCKED)
        }

        var responseCode = Constants.SC_OFFLINE
        var responseMessage: String? = null
        var result: Any? = null
        var reader: JsonReader? = null
        var urlConnection: HttpsURLConnection? = null

        val url: URL
        try {
            if (!explicitUrl.isNullOrBlank()) {
                url = URL(explicitUrl)
            }
            else {
                val urlBuilder = StringBuilder()
                urlBuilder.append(context.getString(R.string.API_ROOT))
                urlBuilder.append("/Timeline/")

                // olderThanCursor picks the direction segment: Older when true, Updates when false
                // or null. Traced: eventId 42, cursor 100, eventItemId 5 and olderThanCursor true
                // give /Timeline/Older/42?cursor=100&itemId=5; with no cursor the item filter
                // starts the query instead, as /Timeline/Updates/42?itemId=5.
                if (olderThanCursor != null && olderThanCursor)
                    urlBuilder.append("Older/")
                else
                    urlBuilder.append("Updates/")

                urlBuilder.append(eventId)

                // Records whether a query has begun, so itemId is joined with & after a cursor and
                // with ? otherwise. Zero or negative values for cursor and eventItemId are
                // skipped.
                var urlParams = false
                if (cursor != null && cursor > 0L) {
                    urlBuilder.append("?cursor=")
                    urlBuilder.append(cursor.toString())
                    urlParams = true
                }
                if (eventItemId != null && eventItemId > 0L) {
                    if (urlParams)
                        urlBuilder.append("&")
                    else
                        urlBuilder.append("?")
                    urlBuilder.append("itemId=")
                    urlBuilder.append(eventItemId.toString())
                }

                url = URL(urlBuilder.toString())
            }
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e(exMalformedUrl, "Can't update timeline; invalid url")
            return NetworkResponse(false)
        }

        try {
            urlConnection = getSecureConnection(url)
            urlConnection.doInput = true
            urlConnection.setRequestProperty("Accept", "application/json")
            if (!authToken.isNullOrBlank()) {
                urlConnection.setRequestProperty("Authorization", "Bearer $authToken")
            }
            urlConnection.setRequestProperty("X-Palermo-Client", context.packageName)
            urlConnection.setRequestProperty("X-Palermo-Api", getESAPIVersion(context).toString())
            urlConnection.setRequestProperty("X-Palermo-Installation", SettingsManager.getInstallationId(context))
            urlConnection.setRequestProperty("User-Agent", getUserAgent(context))

            reader = JsonReader(InputStreamReader(urlConnection.inputStream))
            result = TimelineParser().readJsonStream(reader)
        } catch (ex: Exception) {
            Timber.e(ex, "Exception caught while attempting to capture social timeline input stream")
        } finally {
            try {
                reader?.close()
                if (urlConnection != null) {
                    urlConnection.disconnect()
                    responseCode = try {
                        urlConnection.responseCode
                    } catch (ioEx: IOException) {
                        urlConnection.responseCode
                    }
                    responseMessage = urlConnection.responseMessage
                }
            } catch (exClose: Exception) {
                Timber.e(exClose, "Exception caught while closing social timeline connection")
            }

        }

        if (result == null)
            return NetworkResponse(false, responseCode)

        if (responseCode in 200..299)
            return NetworkResponse(true, responseCode, result)

        Timber.e("Request to fetch social timeline failed (" + responseCode + ", " + responseMessage + ")")
        return NetworkResponse(false, responseCode)
    }

    /**
     * Fetches the Counts resource for one event item with an optional token. An id of exactly 0
     * throws IllegalArgumentException; any other value, including a negative one, is sent to the
     * server.
     */
    fun getEventItemSocialStats(context: Context, authToken: String?, eventItemId: Long): NetworkResponse {
        if (eventItemId == 0L)
            throw IllegalArgumentException("EventItemID is required.")

        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Timeline/Item/" + eventItemId + "/Counts")
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * Asks for an upload URL for a timeline photo. eventId 0, a blank extension or a blank content
     * type throws IllegalArgumentException. Unlike getProfileImageUploadUrl, the values travel in
     * a JSON POST body, so they need no URL encoding.
     */
    fun getTimelineImageUploadUrl(context: Context, authToken: String, eventId: Long, extension: String, contentType: String): NetworkResponse {
        if (eventId == 0L || extension.isNullOrBlank() || contentType.isNullOrBlank())
            throw IllegalArgumentException("All parameters are required.")

        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Timeline/PhotoUploadUrl")
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        val jsonBody = JSONObject()
        try {
            jsonBody.put("eventID", eventId)
            jsonBody.put("extension", extension)
            jsonBody.put("contentType", contentType)
        } catch (jsonEx: JSONException) {
            Timber.e(jsonEx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, jsonBody.toString(), "post")
    }

    /**
     * Creates a timeline post with a client-supplied id. A photoAssetId or eventItemId that is
     * null or 0 is written as JSONObject.NULL, so both keys are always present, holding either the
     * id or an explicit JSON null; photoAssetId 0, for example, yields "photoAssetID":null.
     */
    fun postToTimeline(context: Context, authToken: String, id: String, eventId: Long, content: String, photoAssetId: Long?, eventItemId: Long?): NetworkResponse {
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Timeline")
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        val jsonBody = JSONObject()
        try {
            jsonBody.put("id", id)
            jsonBody.put("eventID", eventId)
            jsonBody.put("content", content)
            if (photoAssetId != null && photoAssetId != 0L)
                jsonBody.put("photoAssetID", photoAssetId)
            else
                jsonBody.put("photoAssetID", JSONObject.NULL)
            if (eventItemId != null && eventItemId != 0L)
                jsonBody.put("eventItemID", eventItemId)
            else
                jsonBody.put("eventItemID", JSONObject.NULL)
        } catch (jsonEx: JSONException) {
            Timber.e(jsonEx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, jsonBody.toString(), "post")
    }

    /**
     * Adds a comment, with a client-supplied id, to the post identified by postId.
     */
    fun postTimelineComment(context: Context, authToken: String, id: String, postId: String, content: String): NetworkResponse {
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Timeline/Comment")
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        val jsonBody = JSONObject()
        try {
            jsonBody.put("id", id)
            jsonBody.put("postID", postId)
            jsonBody.put("content", content)
        } catch (jsonEx: JSONException) {
            Timber.e(jsonEx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, jsonBody.toString(), "post")
    }

    /**
     * Likes a post with a bodiless PUT to /Timeline/Like/{postId}; unlikeTimelinePost sends DELETE
     * to the identical address, so the HTTP method alone distinguishes the two calls.
     */
    fun likeTimelinePost(context: Context, authToken: String, postId: String): NetworkResponse {
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Timeline/Like/" + postId)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, null, "put")
    }

    /**
     * DELETE counterpart of likeTimelinePost on the same address, again without a body.
     */
    fun unlikeTimelinePost(context: Context, authToken: String, postId: String): NetworkResponse {
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Timeline/Like/" + postId)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, null, "delete")
    }

    /**
     * Reports a post by posting its id together with the free-text reason; reportTimelineComment
     * uses the same shape keyed by commentID.
     */
    fun reportTimelinePost(context: Context, authToken: String, postId: String, reason: String): NetworkResponse {
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Timeline/Report/Post")
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        val jsonBody = JSONObject()
        try {
            jsonBody.put("postID", postId)
            jsonBody.put("reason", reason)
        } catch (jsonEx: JSONException) {
            Timber.e(jsonEx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, jsonBody.toString(), "post")
    }

    /**
     * Comment counterpart of reportTimelinePost, posted to /Timeline/Report/Comment.
     */
    fun reportTimelineComment(context: Context, authToken: String, commentId: String, reason: String): NetworkResponse {
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Timeline/Report/Comment")
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        val jsonBody = JSONObject()
        try {
            jsonBody.put("commentID", commentId)
            jsonBody.put("reason", reason)
        } catch (jsonEx: JSONException) {
            Timber.e(jsonEx, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, jsonBody.toString(), "post")
    }

    /**
     * Likes an event item with a bodiless PUT; the address has the same /Timeline/Like/ shape as
     * likeTimelinePost, with the numeric event item id as its last segment.
     */
    fun likeEventItem(context: Context, authToken: String, eventItemId: Long): NetworkResponse {
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Timeline/Like/" + eventItemId)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, null, "put")
    }

    /**
     * DELETE counterpart of likeEventItem on the same address.
     */
    fun unlikeEventItem(context: Context, authToken: String, eventItemId: Long): NetworkResponse {
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Timeline/Like/" + eventItemId)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, null, "delete")
    }
    //endregion Social Timeline

    //region Organization Content
    fun getOrganizations(context: Context, authToken: String?, previewCodes: String?): NetworkResponse {
        // Lists organizations with an optional token. previewCodes is appended to the query as
        // given, unencoded, and only when it is non-blank.
        val url: URL
        try {
            var targetUrl = context.getString(R.string.API_ROOT) + "/Organizations"
            if (!previewCodes.isNullOrBlank())
                targetUrl += "?previewCodes=$previewCodes"

            url = URL(targetUrl)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * Fetches one organization by id, adding the previewCode query parameter only when it is
     * non-blank.
     */
    fun getOrganizationDetails(context: Context, authToken: String?, orgId: Long, previewCode: String?): NetworkResponse {
        val url: URL
        try {
            var targetUrl = context.getString(R.string.API_ROOT) + "/Organizations/" + orgId
            if (!previewCode.isNullOrBlank())
                targetUrl += "?previewCode=$previewCode"

            url = URL(targetUrl)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * @param authToken Optional.  Sent as a bearer token when provided.
     * @param tenantId Required.
     * @param previewCode Optional.
     * @param lastVersion Optional.
     * @param changesAfterVersion Optional.
     * @param explicitUrl Optional.  Used instead of building the URL when provided.
     * @see NetworkResponse
     */
    fun getOrganizationContent(context: Context, authToken: String?, tenantId: Long, previewCode: String?, lastVersion: String?, changesAfterVersion: String?, explicitUrl: String?): NetworkResponse {
        // Streams organization content into OrganizationContentParser.readContent, which is handed
        // tenantId and previewCode alongside the reader. It follows the same permission check,
        // finally-block status capture and success rule as getEventDirectory.
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            return NetworkResponse(false, Constants.SC_OS_PERMISSION_BLOCKED)
        }

        var responseCode = Constants.SC_OFFLINE
        var responseMessage: String? = null
        var result: Any? = null
        var reader: JsonReader? = null
        var urlConnection: HttpsURLConnection? = null

        val url: URL
        var targetUrl = (explicitUrl ?: "")
        if (targetUrl.isNullOrBlank()) {
            targetUrl = context.getString(R.string.API_ROOT) + "/Organizations/content/" + tenantId
            // Each optional parameter starts the query with ? if nothing has been added yet, and
            // otherwise joins with &. Traced: previewCode "P1", lastVersion "v2" and
            // changesAfterVersion "v3" give ?previewCode=P1&lastVersion=v2&changesAfterVersion=v3,
            // while lastVersion alone gives ?lastVersion=v2.
            var urlQuery = ""
            if (!previewCode.isNullOrBlank())
                urlQuery += "?previewCode=$previewCode"
            if (!lastVersion.isNullOrBlank()) {
                if (urlQuery.isNullOrBlank())
                    urlQuery += "?lastVersion=$lastVersion"
                else
                    urlQuery += "&lastVersion=$lastVersion"
            }
            if (!changesAfterVersion.isNullOrBlank()) {
                if (urlQuery.isNullOrBlank())
                    urlQuery += "?changesAfterVersion=$changesAfterVersion"
                else
                    urlQuery += "&changesAfterVersion=$changesAfterVersion"
            }

            if (!urlQuery.isNullOrBlank())
                targetUrl += urlQuery
        }

        try {
            url = URL(targetUrl)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        try {
            urlConnection = getSecureConnection(url)
            urlConnection.doInput = true
            urlConnection.setRequestProperty("Accept", "application/json")
            if (!authToken.isNullOrBlank()) {
                urlConnection.setRequestProperty("Authorization", "Bearer $authToken")
            }
            urlConnection.setRequestProperty("X-Palermo-Client", context.packageName)
            urlConnection.setRequestProperty("X-Palermo-Api", NetworkDelegate.getESAPIVersion(context).toString())
            urlConnection.setRequestProperty("X-Palermo-Installation", SettingsManager.getInstallationId(context))
            urlConnection.setRequestProperty("User-Agent", getUserAgent(context))

            reader = JsonReader(InputStreamReader(urlConnection.inputStream))
            result = OrganizationContentParser().readContent(tenantId, previewCode, reader)
        } catch (ex: Exception) {
            Timber.e(ex, "Exception caught while attempting to capture organization content input stream")
        } finally {
            try {
                reader?.close()
                if (urlConnection != null) {
                    urlConnection.disconnect()
                    responseCode = try {
                        urlConnection.responseCode
                    } catch (ioEx: IOException) {
                        urlConnection.responseCode
                    }
                    responseMessage = urlConnection.responseMessage
                }
            } catch (exClose: Exception) {
                Timber.e(exClose, "Exception caught while closing social directory connection")
            }

        }

        if (result == null)
            return NetworkResponse(false, responseCode)

        if (responseCode in 200..299)
            return NetworkResponse(true, responseCode, result)

        Timber.e("Request to fetch social directory failed (" + responseCode + ", " + responseMessage + ")")
        return NetworkResponse(false, responseCode)
    }

    /**
     * @param previewCode A preview code.  Must not be blank.
     * @see NetworkResponse
     */
    fun verifyPreviewOrganizationContent(context: Context, previewCode: String): NetworkResponse {
        // A blank preview code throws IllegalArgumentException. The code is checked with an
        // unauthenticated GET, because doGet's token defaults to null.
        if (previewCode.isNullOrBlank())
            throw IllegalArgumentException("Preview code must not be empty.")

        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Organizations/Verify/" + previewCode)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url)
    }
    //endregion Organization Content

    //region Event Content
    /**
     * @param eventId Used when no preview code is provided.
     * @param previewCode Optional.  If provided, the preview announcements are fetched instead.
     * @see NetworkResponse
     */
    fun getEventAnnouncements(context: Context, authToken: String?, eventId: Long, previewCode: String?): NetworkResponse {
        // Chooses between two routes: a null or empty previewCode fetches
        // /Events/Announcements/{eventId}, and anything else fetches
        // /Preview/Announcements/{previewCode}, ignoring eventId. The test is isNullOrEmpty, so a
        // whitespace-only code still takes the preview route.
        val url: URL
        try {
            if (previewCode.isNullOrEmpty())
                url = URL(context.getString(R.string.API_ROOT) + "/Events/Announcements/" + eventId)
            else
                url = URL(context.getString(R.string.API_ROOT) + "/Preview/Announcements/" + previewCode)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * @param orgId Required.
     * @param since Used to fetch announcements modified after a certain date.  Cannot be combined
     * with a cursor.
     * @param cursor Pass a cursor value when fetching older announcements (ex. paging)
     * @param explicitUrl Optional.  Used instead of building the URL when provided.
     * @see NetworkResponse
     */
    fun getOrganizationAnnouncements(context: Context, authToken: String?, orgId: Long, previewCode: String?, since: String?, cursor: Long?, explicitUrl: String?): NetworkResponse {
        // since and cursor are exclusive; only a non-blank since combined with a non-null cursor
        // throws.
        if (!since.isNullOrBlank() && cursor != null) {
            throw IllegalArgumentException("'Since' and 'cursor' cannot both be specified.")
        }

        val url: URL
        try {
            var urlString = (explicitUrl ?: "")
            var urlQuery = ""
            if (explicitUrl.isNullOrBlank()) {
                // Traced for orgId 7: cursor 50 with previewCode "P" gives
                // /Organizations/Announcements/Older/7?cursor=50&previewCode=P, since "s1" alone
                // gives /Organizations/Announcements/7?since=s1, and neither gives the bare path.
                // A non-blank explicitUrl skips this block, so the query stays unset and
                // previewCode, since and cursor are ignored.
                if (cursor != null) {
                    urlString = context.getString(R.string.API_ROOT) + "/Organizations/Announcements/Older/" + orgId
                    urlQuery = "?cursor=$cursor"
                }
                else {
                    urlString = context.getString(R.string.API_ROOT) + "/Organizations/Announcements/" + orgId
                    if (since != null) {
                        urlQuery = "?since=$since"
                    }
                }

                if (!previewCode.isNullOrBlank()) {
                    if (urlQuery.isNullOrBlank())
                        urlQuery = "?previewCode=$previewCode"
                    else
                        urlQuery += "&previewCode=$previewCode"
                }
            }

            url = URL(urlString + urlQuery)

        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * @param authToken Optional.
     * @param eventId Required.
     * @param lastVersion Optional.
     * @see NetworkResponse
     */
    fun getEvent(context: Context, authToken: String?, eventId: Long?, lastVersion: String?, catchUpFrom: Int?, caughtUpThrough: String?): NetworkResponse {
        // Fetches event details with an optional token. A catchUpFrom that is null or below 1 is
        // sent as 1, so the query always begins with catchUpFrom and the later contains("?")
        // checks always join with &. Traced: eventId 42, catchUpFrom 3 and lastVersion "v9" give
        // /Events/Detail/42?catchUpFrom=3&lastVersion=v9.
        val url: URL
        try {
            var targetUrl = context.getString(R.string.API_ROOT) + "/Events/Detail/" + eventId
            targetUrl += (if (catchUpFrom != null && catchUpFrom >= 1) "?catchUpFrom=$catchUpFrom" else "?catchUpFrom=1")
            if (!lastVersion.isNullOrBlank())
                targetUrl += (if (targetUrl.contains("?")) "&lastVersion=$lastVersion" else "?lastVersion=$lastVersion")
            if (!caughtUpThrough.isNullOrBlank())
                targetUrl += (if (targetUrl.contains("?")) "&caughtUpThrough=$caughtUpThrough" else "?caughtUpThrough=$caughtUpThrough")

            url = URL(targetUrl)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * @param authToken Optional.
     * @param eventId Required.
     * @param lastVersion Optional.
     * @param explicitUrl Optional.  Used instead of building the URL when provided; a catchUpFrom
     * parameter is appended if it doesn't already have one.
     * @see NetworkResponse
     */
    fun getUpdates(context: Context, authToken: String?, eventId: Long, lastVersion: String?, explicitUrl: String?, catchUpFrom: Int, caughtUpThrough: String?): NetworkResponse {
        // Fetches event updates. A non-null explicitUrl is used as given, except that catchUpFrom
        // is appended when the URL does not already mention it. Traced with catchUpFrom 3: an
        // explicit …/Events/Updates/42?lastVersion=v9 becomes …?lastVersion=v9&catchUpFrom=3, and
        // one without ? gets ?catchUpFrom=3. The explicit branch sends catchUpFrom as passed,
        // without raising values below 1.
        val url: URL
        try {
            var targetUrl: String
            if (explicitUrl != null) {
                targetUrl = explicitUrl
                // The lowercase comparison makes catchUpFrom, CatchUpFrom and CATCHUPFROM all
                // count as present, so a URL already carrying the parameter is not given a second
                // copy.
                if (!explicitUrl.toLowerCase(Locale.US).contains("catchupfrom"))
                    targetUrl = explicitUrl + (if (explicitUrl.contains("?")) "&catchUpFrom=$catchUpFrom" else "?catchUpFrom=$catchUpFrom")
            }
            else {
                targetUrl = context.getString(R.string.API_ROOT) + "/Events/Updates/" + eventId
                // The built branch follows getEvent's rules: catchUpFrom below 1 becomes 1, and
                // lastVersion and caughtUpThrough join with & when non-blank.
                targetUrl += (if (catchUpFrom >= 1) "?catchUpFrom=$catchUpFrom" else "?catchUpFrom=1")
                if (!lastVersion.isNullOrBlank())
                    targetUrl += (if (targetUrl.contains("?")) "&lastVersion=$lastVersion" else "?lastVersion=$lastVersion")
                if (!caughtUpThrough.isNullOrBlank())
                    targetUrl += (if (targetUrl.contains("?")) "&caughtUpThrough=$caughtUpThrough" else "?caughtUpThrough=$caughtUpThrough")
            }

            url = URL(targetUrl)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * Fetches a session's assets; the path uses a singular /Event/ segment, with the event id and
     * session id as its path segments.
     */
    fun getSessionAssets(context: Context, authToken: String, eventId: Long?, sessionId: Long?): NetworkResponse {
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Event/" + eventId + "/Sessions/" + sessionId + "/Assets")
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * @param json The JSON request body.
     */
    fun reconcileAgenda(context: Context, eventId: Long?, authToken: String, json: String): NetworkResponse {

        // POSTs json and streams the agenda reconciliation response into AgendaParser. As with the
        // other streaming methods, it returns success only for a parsed result with a 2xx status,
        // and an error status leaves the result null.
        var responseCode = Constants.SC_OFFLINE
        var responseMessage: String? = null
        var result: Any? = null
        var reader: JsonReader? = null
        var urlConnection: HttpsURLConnection? = null

        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Agenda/" + eventId)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        try {
            urlConnection = getSecureConnection(url)
            urlConnection.requestMethod = "POST"
            urlConnection.doInput = true
            urlConnection.setRequestProperty("Accept", "application/json")
            urlConnection.setRequestProperty("Authorization", "Bearer $authToken")
            urlConnection.setRequestProperty("X-Palermo-Client", context.packageName)
            urlConnection.setRequestProperty("X-Palermo-Api", NetworkDelegate.getESAPIVersion(context).toString())
            urlConnection.setRequestProperty("X-Palermo-Installation", SettingsManager.getInstallationId(context))
            urlConnection.setRequestProperty("User-Agent", getUserAgent(context))

            // The body is sent only when json is non-blank, with the fixed length set to the UTF-8
            // byte count so the declared length matches what the writer emits.
            if (!json.isNullOrBlank()) {
                urlConnection.setRequestProperty("Content-Type", "application/json")
                val charset = Charsets.UTF_8
                val utf8Bytes = json.toByteArray(charset)
                urlConnection.setFixedLengthStreamingMode(utf8Bytes.size)
                // use closes the writer, and with it the request body stream, before the response
                // is read.
                OutputStreamWriter(urlConnection.outputStream, "UTF-8").use { os ->
                    os.write(json)
                    os.flush()
                }
            }

            reader = JsonReader(InputStreamReader(urlConnection.inputStream))
            result = AgendaParser().readJsonStream(reader)
        } catch (ex: Exception) {
            Timber.e(ex, "Exception caught while attempting to capture agenda reconciliation response input stream")
        } finally {
            try {
                reader?.close()
                if (urlConnection != null) {
                    urlConnection.disconnect()
                    responseCode = try {
                        urlConnection.responseCode
                    } catch (ioEx: IOException) {
                        urlConnection.responseCode
                    }
                    responseMessage = urlConnection.responseMessage
                }
            } catch (exClose: Exception) {
                Timber.e(exClose, "Exception caught while closing agenda reconciliation connection")
            }

        }

        if (result == null)
            return NetworkResponse(false, responseCode)

        if (responseCode in 200..299)
            return NetworkResponse(true, responseCode, result)

        Timber.e("Request to perform agenda reconciliation failed (" + responseCode + ", " + responseMessage + ")")
        return NetworkResponse(false, responseCode)
    }

    //#Region:Agenda
    fun getAgendaItem(context: Context, authToken: String, agendaItemId: Long?): NetworkResponse {
        // Reads one agenda selection by id with an authenticated GET.
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/AgendaSelections/" + agendaItemId)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * @param json The JSON request body.
     */
    fun updateAgendaItem(context: Context, authToken: String, json: String): NetworkResponse {
        // Posts the caller's pre-serialized JSON unchanged; a blank string means no body and no
        // Content-Type header.
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/AgendaSelections")
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, json)
    }
    //#EndRegion:Agenda

    //#Region:Appointments
    /**
     * @param authToken A valid ES authentication token.
     * @param json The JSON request body.
     */
    fun createOrUpdateAppointment(context: Context, authToken: String, json: String): NetworkResponse {
        // Posts caller-built JSON unchanged to /Appointments with the bearer token.
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Appointments")
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, json)
    }

    /**
     * @param authToken A valid ES authentication token.
     * @param clientIdentifier The UUID of the appointment.  Required.
     */
    fun deleteAppointment(context: Context, authToken: String, clientIdentifier: UUID?): NetworkResponse {
        // A null identifier throws IllegalArgumentException. The UUID's toString gives its
        // canonical hyphenated 36-character form, used as the last path segment of a bodiless
        // DELETE.
        if (clientIdentifier == null)
            throw IllegalArgumentException("ClientIdentifier is required")

        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Appointments/" + clientIdentifier)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, null, "delete")
    }
    //#EndRegion:Appointments

    //#Region:Beacons
    /**
     * @param authToken Optional.
     * @param eventId The event ID.
     * @param uuid The beacon's organizational unique ID
     * @param major The beacon's major assignment
     * @param minor The beacon's minor assignment
     */
    fun getBeaconMessage(context: Context, authToken: String?, eventId: Long?, uuid: String, major: Int?, minor: Int?): NetworkResponse {
        // Looks up the message for a beacon: the event id, uuid, major and minor form four path
        // segments, for example /Beacons/Message/42/{uuid}/1/2, and the uuid is not URL-encoded.
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Beacons/Message/" + eventId + "/" + uuid + "/" + major + "/" + minor)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }
    //#EndRegion:Beacons

    //endregion Event Content

    //#Region:Preview
    /**
     * @param previewCode The preview code to verify.
     * @see NetworkResponse
     */
    fun verifyPreviewEvent(context: Context, previewCode: String): NetworkResponse {
        // Checks an event preview code with an unauthenticated GET to
        // /Preview/Verify/{previewCode}.
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/Preview/Verify/" + previewCode)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url)
    }

    /**
     * Preview counterpart of getEvent, with the same catchUpFrom, lastVersion and caughtUpThrough
     * query rules and the preview code in place of the event id; a null catchUpFrom gives
     * /Preview/Detail/P1?catchUpFrom=1 for code "P1".
     */
    fun getPreviewEvent(context: Context, authToken: String?, previewCode: String, lastVersion: String?, catchUpFrom: Int?, caughtUpThrough: String?): NetworkResponse {
        val url: URL
        try {
            var targetUrl = context.getString(R.string.API_ROOT) + "/Preview/Detail/" + previewCode
            targetUrl += (if (catchUpFrom != null && catchUpFrom >= 1) "?catchUpFrom=$catchUpFrom" else "?catchUpFrom=1")
            if (!lastVersion.isNullOrBlank())
                targetUrl += (if (targetUrl.contains("?")) "&lastVersion=$lastVersion" else "?lastVersion=$lastVersion")
            if (!caughtUpThrough.isNullOrBlank())
                targetUrl += (if (targetUrl.contains("?")) "&caughtUpThrough=$caughtUpThrough" else "?caughtUpThrough=$caughtUpThrough")

            url = URL(targetUrl)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }

    /**
     * Preview counterpart of getUpdates. A non-null explicitUrl is used exactly as given here,
     * with no catchUpFrom appended; only the built URL receives catchUpFrom (raised to at least
     * 1), lastVersion and caughtUpThrough.
     */
    fun getPreviewEventUpdates(context: Context, authToken: String?, previewCode: String, lastVersion: String?, explicitUrl: String?, catchUpFrom: Int, caughtUpThrough: String?): NetworkResponse {
        val url: URL
        try {
            var targetUrl: String
            if (explicitUrl != null)
                targetUrl = explicitUrl
            else {
                targetUrl = context.getString(R.string.API_ROOT) + "/Preview/Updates/" + previewCode
                targetUrl += (if (catchUpFrom >= 1) "?catchUpFrom=$catchUpFrom" else "?catchUpFrom=1")
                if (!lastVersion.isNullOrBlank())
                    targetUrl += (if (targetUrl.contains("?")) "&lastVersion=$lastVersion" else "?lastVersion=$lastVersion")
                if (!caughtUpThrough.isNullOrBlank())
                    targetUrl += (if (targetUrl.contains("?")) "&caughtUpThrough=$caughtUpThrough" else "?caughtUpThrough=$caughtUpThrough")
            }

            url = URL(targetUrl)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        return doGet(context, url, authToken)
    }
    //endregion Preview

    //#Region:Misc User Stuff
    /**
     * Tells the API what events and orgs this user has selected to follow.
     * @param selectedEventIds Event IDs corresponding to one or more currently-selected conferences.
     * @param selectedOrgIds Organization IDs corresponding to one or more currently-selected organizations.
     */
    fun notifyAPIOfSelectedEventsAndOrgs(context: Context, authToken: String, selectedEventIds: List<Long>, selectedOrgIds: List<Long>): NetworkResponse {
        // Posts {"eventIDs":[...], "organizationIDs":[...]} built from the two lists in order.
        // Empty lists still produce empty arrays, so both keys are always present. The arrays are
        // filled outside the try because JSONArray.put with an object value declares no
        // JSONException; only the object puts are guarded.
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/SocialParticipation/SelectEvents")
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        val jsonBody = JSONObject()

        val jsonEventIds = JSONArray()
        for (eventId in selectedEventIds) {
            jsonEventIds.put(eventId)
        }
        val jsonOrgIds = JSONArray()
        for (orgId in selectedOrgIds) {
            jsonOrgIds.put(orgId)
        }

        try {
            jsonBody.put("eventIDs", jsonEventIds)
            jsonBody.put("organizationIDs", jsonOrgIds)
        } catch (ex: Exception) {
            Timber.e(ex, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, jsonBody.toString())
    }
    //endregion Misc User Stuff

    //#Region:Tips and Help
    fun getAppTips(context: Context, orgId: Long?, eventId: Long?): NetworkResponse {
        // Fetches help articles without any Authorization header. With both ids null it logs and
        // fails without a request; when both are set, eventId wins. Traced: eventId 42 gives
        // /Help/Articles?context=event&id=42, and orgId 7 alone gives ?context=organization&id=7.
        if (orgId == null && eventId == null) {
            Timber.e("Unable to fetch app tips: no org or event specified")
            return NetworkResponse(false)
        }

        var responseCode = Constants.SC_OFFLINE
        var responseMessage: String? = null
        var result: Any? = null
        var reader: JsonReader? = null
        var urlConnection: HttpsURLConnection? = null

        val url: URL
        try {
            var targetUrl = context.getString(R.string.API_ROOT) + "/Help/Articles"
            if (eventId != null)
                targetUrl += "?context=event&id=$eventId"
            else if (orgId != null)
                targetUrl += "?context=organization&id=$orgId"

            url = URL(targetUrl)
        } catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        try {
            urlConnection = getSecureConnection(url)
            urlConnection.doInput = true
            urlConnection.setRequestProperty("Accept", "application/json")
            urlConnection.setRequestProperty("X-Palermo-Client", context.packageName)
            urlConnection.setRequestProperty("X-Palermo-Api", NetworkDelegate.getESAPIVersion(context).toString())
            urlConnection.setRequestProperty("X-Palermo-Installation", SettingsManager.getInstallationId(context))
            urlConnection.setRequestProperty("User-Agent", getUserAgent(context))

            reader = JsonReader(InputStreamReader(urlConnection.inputStream))
            // The cast to List<AppTipCategory> is checked only as List at run time because of
            // generic erasure; a non-list result throws ClassCastException, which the catch turns
            // into a null result.
            result = AppTipsParser().readJsonStream(reader) as List<AppTipCategory>
        } catch (ex: Exception) {
            Timber.e(ex, "Exception caught while attempting to capture app tips input stream")
        } finally {
            try {
                reader?.close()
                if (urlConnection != null) {
                    urlConnection.disconnect()
                    responseCode = try {
                        urlConnection.responseCode
                    } catch (ioEx: IOException) {
                        urlConnection.responseCode
                    }
                    responseMessage = urlConnection.responseMessage
                }
            } catch (exClose: Exception) {
                Timber.e(exClose, "Exception caught while closing app tips connection")
            }

        }

        if (result == null)
            return NetworkResponse(false, responseCode)

        if (responseCode in 200..299)
            return NetworkResponse(true, responseCode, result)

        Timber.e("Request to fetch app tips failed (" + responseCode + ", " + responseMessage + ")")
        return NetworkResponse(false, responseCode)
    }

    /**
     * Submits a help request without authentication. The URL and the UploadUrlRequests array are
     * built outside the try, so a MalformedURLException or JSONException from them reaches the
     * caller. Each attachment adds one {FileExtension, ContentType} entry in list order,
     * organization and event name and id are added only when those objects are non-null, and null
     * name or email values are dropped from the body.
     */
    fun sendHelpRequest(context: Context, tenant: Tenant?, event: Event?, subject: String, message: String, givenName: String?, familyName: String?, emailAddress: String?, deviceInfo: String, attachments: List<FileAttachment>): NetworkResponse {
        val url = URL(context.getString(R.string.API_ROOT) + "/Help/Contact")
        val jsonBody = JSONObject()

        val jsonUploadUrlRequests = JSONArray()
        for (attachment in attachments) {
            val jsonUploadUrlRequest = JSONObject()
            jsonUploadUrlRequest.put("FileExtension", attachment.fileExtension)
            jsonUploadUrlRequest.put("ContentType", attachment.contentType)
            jsonUploadUrlRequests.put(jsonUploadUrlRequest)
        }

        try {
            jsonBody.put("GivenName", givenName)
            jsonBody.put("FamilyName", familyName)
            jsonBody.put("EmailAddress", emailAddress)
            jsonBody.put("Subject", subject)
            jsonBody.put("Message", message)
            jsonBody.put("DeviceInfo", deviceInfo)
            if (tenant != null) {
                jsonBody.put("SelectedOrganization", tenant.name)
                jsonBody.put("SelectedOrganizationId", tenant.id)
            }
            if (event != null) {
                jsonBody.put("SelectedEvent", event.name)
                jsonBody.put("SelectedEventId", event.id)
            }
            jsonBody.put("UploadUrlRequests", jsonUploadUrlRequests)
        } catch (ex: Exception) {
            Timber.e(ex, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, null, jsonBody.toString())
    }

    /**
     * Reports the URLs of files uploaded for a help request, posting {"HelpRequestId",
     * "FileUrls":[...]} without authentication. The URL is built outside the try, so a
     * MalformedURLException propagates to the caller.
     */
    fun notifyAPIOfHelpRequestFileUploads(context: Context, helpRequestId: String, fileUrls: List<String>): NetworkResponse {
        val url = URL(context.getString(R.string.API_ROOT) + "/Help/Attachments")
        val jsonBody = JSONObject()
        try {
            jsonBody.put("HelpRequestId", helpRequestId)

            val jsonFileUrls = JSONArray()
            for (fileUrl in fileUrls) {
                jsonFileUrls.put(fileUrl)
            }

            jsonBody.put("FileUrls", jsonFileUrls)
        } catch (ex: Exception) {
            Timber.e(ex, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, null, jsonBody.toString())
    }
    //#EndRegion:Tips and Help

    fun sendExhibitorContactRequest(context: Context, authToken: String, exhibitorId: Long, comments: String?): NetworkResponse {
        // Sends a contact request to an exhibitor with optional comments; a null comments value is
        // left out of the body. The URL is built outside the try, so a malformed API_ROOT throws
        // to the caller.
        val url = URL(context.getString(R.string.API_ROOT) + "/Exhibitors/Contact")
        val jsonBody = JSONObject()
        try {
            jsonBody.put("itemID", exhibitorId)
            jsonBody.put("comments", comments)
        } catch (ex: Exception) {
            Timber.e(ex, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, jsonBody.toString())
    }

    /**
     * Records an exhibitor view with a bodiless authenticated POST to
     * /Exhibitors/View/{exhibitorId}.
     */
    fun sendExhibitorViewEvent(context: Context, authToken: String, exhibitorId: Long): NetworkResponse {
        val url = URL(context.getString(R.string.API_ROOT) + "/Exhibitors/View/" + exhibitorId)
        return doPost(context, url, authToken, null)
    }

    //#Region:Contactless Interactions
    @Throws(MalformedURLException::class, JSONException::class)
    fun sendContactlessInteractions(context: Context, authToken: String, eventId: Long, interactions: List<ContactlessInteraction>): NetworkResponse {
        // Uploads contactless interactions as {"interactions":[...]}. The loop runs outside the
        // try and the method declares @Throws, so JSON and URL failures propagate. The seven
        // nullable fields after id are written as JSONObject.NULL when absent, so their keys stay
        // present, and occurredOn is formatted in UTC with a literal Z.
        val url = URL(context.getString(R.string.API_ROOT) + "/Contactless/record/" + eventId)

        val sdfISO8601 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        sdfISO8601.timeZone = TimeZone.getTimeZone("UTC")

        val jsonInteractions = JSONArray()
        for (interaction in interactions) {
            val jsonInteraction = JSONObject()
            jsonInteraction.put("id", interaction.id)
            jsonInteraction.put("activeItemID", interaction.activeItemId ?: JSONObject.NULL)
            jsonInteraction.put("otherItemID", interaction.otherItemId ?: JSONObject.NULL)
            jsonInteraction.put("otherUserID", interaction.otherUserId ?: JSONObject.NULL)
            jsonInteraction.put("otherEmailHash", interaction.otherEmailHash ?: JSONObject.NULL)
            jsonInteraction.put("type", interaction.type ?: JSONObject.NULL)
            jsonInteraction.put("medium", interaction.medium ?: JSONObject.NULL)
            jsonInteraction.put("notes", interaction.notes ?: JSONObject.NULL)
            jsonInteraction.put("occurredOn", sdfISO8601.format(interaction.occurredOn))
            jsonInteractions.put(jsonInteraction)
        }

        val jsonBody = JSONObject()
        try {
            jsonBody.put("interactions", jsonInteractions)
        } catch (ex: Exception) {
            Timber.e(ex, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, jsonBody.toString())
    }
    //#EndRegion:Contactless Interactions

    //#Region: Event Bags
    @Throws(MalformedURLException::class, JSONException::class)
    fun updateEventBag(context: Context, authToken: String, eventId: Long, lastVersion: String?, editedItems: List<EventBagItem>): NetworkResponse {
        // Sends edited bag items as {"updates":[{id, notes, isActive}, ...]}; lastVersion goes in
        // the query only when non-blank, for example /Contactless/bag/42?lastVersion=v3. The URL
        // and the update loop sit outside any try, matching the @Throws declaration, and a null
        // notes value is dropped from its entry.
        var urlString = context.getString(R.string.API_ROOT) + "/Contactless/bag/" + eventId
        if (!lastVersion.isNullOrBlank())
            urlString = "$urlString?lastVersion=$lastVersion"
        val url = URL(urlString)

        val jsonUpdates = JSONArray()
        for (bagItem in editedItems) {
            val jsonUpdate = JSONObject()
            jsonUpdate.put("id", bagItem.id)
            jsonUpdate.put("notes", bagItem.notes)
            jsonUpdate.put("isActive", bagItem.isActive)
            jsonUpdates.put(jsonUpdate)
        }

        val jsonBody = JSONObject()
        try {
            jsonBody.put("updates", jsonUpdates)
        } catch (ex: Exception) {
            Timber.e(ex, "Exception caught while attempting to assemble JSON body")
            return NetworkResponse(false)
        }

        return doPost(context, url, authToken, jsonBody.toString())
    }

    /**
     * Pages through bag items: a non-blank explicitUrl replaces the built
     * /Contactless/bag/{eventId} address, and lastVersion is used only for the built one. URL
     * construction is not caught, so a MalformedURLException reaches the caller.
     */
    @Throws(MalformedURLException::class)
    fun getMoreEventBagItems(context: Context, authToken: String, eventId: Long, lastVersion: String?, explicitUrl: String?): NetworkResponse {
        var urlString = explicitUrl
        if (explicitUrl.isNullOrBlank()) {
            urlString = context.getString(R.string.API_ROOT) + "/Contactless/bag/" + eventId
            if (!lastVersion.isNullOrBlank())
                urlString += "?lastVersion=$lastVersion"
        }

        return doGet(context, URL(urlString), authToken)
    }
    //#EndRegion: Event Bags

    //#Region: Exhibitor Leads
    @Throws(MalformedURLException::class)
    fun getExhibitorLeads(context: Context, authToken: String, eventId: Long, exhibitorId: Long, lastVersion: String?, explicitUrl: String?): NetworkResponse {
        // Streams one exhibitor's leads into ExhibitorLeadsParser, which is also given eventId.
        // Traced: eventId 42, exhibitorId 9 and lastVersion "v3" give
        // /Contactless/leads/42?exhibitorId=9&lastVersion=v3; exhibitorId always starts the query,
        // so lastVersion always joins with &. A non-blank explicitUrl replaces this, and the URL
        // is constructed outside a try.
        var urlString = explicitUrl
        if (explicitUrl.isNullOrBlank()) {
            urlString = context.getString(R.string.API_ROOT) + "/Contactless/leads/" + eventId + "?exhibitorId=" + exhibitorId
            if (!lastVersion.isNullOrBlank())
                urlString += "&lastVersion=$lastVersion"
        }
        val url = URL(urlString)

        var responseCode = Constants.SC_OFFLINE
        var responseMessage: String? = null
        var result: Any? = null
        var reader: JsonReader? = null
        var urlConnection: HttpsURLConnection? = null

        try {
            urlConnection = getSecureConnection(url)
            urlConnection.doInput = true
            urlConnection.setRequestProperty("Authorization", "Bearer $authToken")
            urlConnection.setRequestProperty("Accept", "application/json")
            urlConnection.setRequestProperty("X-Palermo-Client", context.packageName)
            urlConnection.setRequestProperty("X-Palermo-Api", getESAPIVersion(context).toString())
            urlConnection.setRequestProperty("X-Palermo-Installation", SettingsManager.getInstallationId(context))
            urlConnection.setRequestProperty("User-Agent", getUserAgent(context))

            reader = JsonReader(InputStreamReader(urlConnection.inputStream))
            result = ExhibitorLeadsParser().readJsonStream(eventId, reader)
        }
        catch (ex: Exception) {
            Timber.e(ex, "Exception caught while attempting to capture exhibitor leads input stream")
        }
        finally {
            try {
                reader?.close()
                if (urlConnection != null) {
                    urlConnection.disconnect()
                    responseCode = try {
                        urlConnection.responseCode
                    } catch (ioEx: IOException) {
                        urlConnection.responseCode
                    }
                    responseMessage = urlConnection.responseMessage
                }
            }
            catch (exClose: Exception) {
                Timber.e(exClose, "Exception caught while closing exhibitor leads connection")
            }
        }

        if (result == null)
            return NetworkResponse(false, responseCode)

        if (responseCode in 200..299)
            return NetworkResponse(true, responseCode, result)

        Timber.e("Request to fetch exhibitor leads failed (" + responseCode + ", " + responseMessage + ")")
        return NetworkResponse(false, responseCode)
    }

    @Throws(MalformedURLException::class, JSONException::class)
    fun updateExhibitorLeads(context: Context, authToken: String, eventId: Long, exhibitorId: Long, lastVersion: String?, explicitUrl: String?, modifiedLeads: List<ExhibitorLead>): NetworkResponse {
        val urlString = if (!explicitUrl.isNullOrBlank())
                explicitUrl
            else
                context.getString(R.string.API_ROOT) + "/Contactless/leads/" + eventId
        val url = URL(urlString)

        val jsonUpdates = JSONArray()
        for (lead in modifiedLeads) {
            val jsonUpdate = JSONObject()
            jsonUpdate.put("id", lead.id)
            jsonUpdate.put("notes", lead.notes)
            jsonUpdates.put(jsonUpdate)
        }

        val jsonBody = JSONObject()
        jsonBody.put("updates", jsonUpdates)
        jsonBody.put("lastVersion", lastVersion)
        jsonBody.put("exhibitorID", exhibitorId)

        return doPost(context, url, authToken, jsonBody.toString())
    }
    //#EndRegion: Exhibitor Leads

    //#Region:Game Leaderboards
    fun getGameLeaderboardData(context: Context, authToken: String?, eventId: Long): NetworkResponse {
        // Streams leaderboard data into GameLeaderboardParser; the URL is built before any
        // connection state is set up, and the token is sent only when non-blank.
        val url: URL
        try {
            url = URL(context.getString(R.string.API_ROOT) + "/gamification/leaderboard/" + eventId)
        }
        catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        var responseCode = Constants.SC_OFFLINE
        var responseMessage: String? = null
        var result: Any? = null
        var reader: JsonReader? = null
        var urlConnection: HttpsURLConnection? = null

        try {
            urlConnection = getSecureConnection(url)
            urlConnection.doInput = true
            urlConnection.setRequestProperty("Accept", "application/json")
            if (!authToken.isNullOrBlank()) {
                urlConnection.setRequestProperty("Authorization", "Bearer $authToken")
            }
            urlConnection.setRequestProperty("X-Palermo-Client", context.packageName)
            urlConnection.setRequestProperty("X-Palermo-Api", NetworkDelegate.getESAPIVersion(context).toString())
            urlConnection.setRequestProperty("X-Palermo-Installation", SettingsManager.getInstallationId(context))
            urlConnection.setRequestProperty("User-Agent", getUserAgent(context))

            reader = JsonReader(InputStreamReader(urlConnection.inputStream))
            result = GameLeaderboardParser().readJsonStream(reader)
        }
        catch (ex: Exception) {
            Timber.e(ex, "Exception caught while attempting to capture game leaderboard data input stream")
        }
        finally {
            try {
                reader?.close()
                if (urlConnection != null) {
                    urlConnection.disconnect()
                    responseCode = try {
                        urlConnection.responseCode
                    } catch (ioEx: IOException) {
                        urlConnection.responseCode
                    }
                    responseMessage = urlConnection.responseMessage
                }
            }
            catch (exClose: Exception) {
                Timber.e(exClose, "Exception caught while closing game leaderboard data connection")
            }
        }

        if (result == null)
            return NetworkResponse(false, responseCode)

        if (responseCode in 200..299)
            return NetworkResponse(true, responseCode, result)

        Timber.e("Request to fetch game leaderboard data failed (" + responseCode + ", " + responseMessage + ")")
        return NetworkResponse(false, responseCode)
    }
    //#EndRegion

    //#Region:Advertising
    fun getAd(context: Context, eventId: Long?, tenantId: Long?, area: String, size: String): NetworkResponse {
        // Requests an ad without authentication. A positive eventId wins over tenantId, and when
        // neither is positive it logs and fails without a request. Traced: eventId 42, area "top
        // banner" and size "small" give /Ads/Serve/42?area=top+banner&size=small; area is
        // URL-encoded, but size is appended as given. The broad catch also absorbs URLEncoder
        // failures.
        val url: URL
        try {
            var targetUrl: String
            if (eventId != null && eventId > 0) {
                targetUrl = context.getString(R.string.API_ROOT) + "/Ads/Serve/" + eventId
            }
            else if (tenantId != null && tenantId > 0) {
                targetUrl = context.getString(R.string.API_ROOT) + "/Ads/ServeOrganization/" + tenantId
            }
            else {
                Timber.e("Could not fetch ad from API: no event ID or organization ID was found.")
                return NetworkResponse(false)
            }

            if (!area.isNullOrBlank()) {
                targetUrl += "?area=" + URLEncoder.encode(area, "UTF-8")
            }

            if (!size.isNullOrBlank()) {
                targetUrl += (if (targetUrl.contains("?")) "&" else "?") + "size=" + size
            }

            url = URL(targetUrl)
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to build URL to request an ad banner")
            return NetworkResponse(false)
        }

        return doGet(context, url)
    }
    //#EndRegion

    //#Region:Queued Requests
    fun doQueuedRequest(context: Context, authToken: String, request: QueuedRequest): NetworkResponse {
        // Replays a stored QueuedRequest with the authToken passed now. A null, blank or "get"
        // method goes through doGet; anything else goes to doPost with the stored body, where put
        // and delete are honored and every other verb becomes POST. Only a 2xx response deletes
        // the row through the greenDAO session, so failed requests remain stored.
        val url: URL
        try {
            url = URL(request.url)
        }
        catch (exMalformedUrl: MalformedURLException) {
            Timber.e("Invalid URL, can't perform request")
            return NetworkResponse(false)
        }

        val response: NetworkResponse
        // equals("get", true) compares ignoring case, so "GET" and "Get" also route to doGet.
        if (request.requestMethod.isNullOrBlank() || request.requestMethod.equals("get", true))
            response = doGet(context, url, authToken)
        else
            response = doPost(context, url, authToken, request.requestBody, request.requestMethod)

        if (response.success) {
            Timber.v("Queued request ID " + request.id + " completed successfully")
            ESApp.getInstance().daoSession.queuedRequestDao.delete(request)
        }

        return response
    }
    //#EndRegion

    private fun doGet(context: Context, url: URL?, authToken: String? = null): NetworkResponse {
        // Shared GET path. A null URL is a programming error and throws; a missing INTERNET
        // permission returns SC_OS_PERMISSION_BLOCKED without connecting.
        if (url == null)
            throw IllegalArgumentException("Cannot perform network request: URL is required.")

        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            return NetworkResponse(false, Constants.SC_OS_PERMISSION_BLOCKED)
        }

        val response: NetworkResponse
        var urlConnection: HttpsURLConnection? = null
        var responseContent: Any? = null
        var responseCode = Constants.SC_OFFLINE
        var responseMessage: String? = null
        try {
            urlConnection = getSecureConnection(url)
            urlConnection.doInput = true
            urlConnection.setRequestProperty("Accept", "application/json")
            // A null or blank token leaves the Authorization header off entirely, which is how the
            // unauthenticated endpoints above call in.
            if (!authToken.isNullOrBlank()) {
                urlConnection.setRequestProperty("Authorization", "Bearer $authToken")
            }
            urlConnection.setRequestProperty("X-Palermo-Client", context.packageName)
            urlConnection.setRequestProperty("X-Palermo-Api", NetworkDelegate.getESAPIVersion(context).toString())
            urlConnection.setRequestProperty("X-Palermo-Installation", SettingsManager.getInstallationId(context))
            urlConnection.setRequestProperty("User-Agent", getUserAgent(context))

            // Read once more if the first attempt throws an IOException
            responseCode = try {
                urlConnection.responseCode
            } catch (ioEx: IOException) {
                urlConnection.responseCode
            }
            responseMessage = urlConnection.responseMessage

            // For 400 and above the body comes from the error stream, so a 404 with a JSON error
            // message returns that text as content with success false. When the error stream is
            // null, the code falls to inputStream, which throws for error statuses; the catch logs
            // it and the status already read is kept.
            if (responseCode >= 400 && urlConnection.errorStream != null) {
                BufferedInputStream(urlConnection.errorStream).use { stream -> responseContent = readStream(stream, "UTF-8") }
            }
            else if (urlConnection.inputStream != null) {
                BufferedInputStream(urlConnection.inputStream).use { stream -> responseContent = readStream(stream, "UTF-8") }
            }
            urlConnection.disconnect()
        } catch (ex: Exception) {
            Timber.e(ex, "Exception caught while attempting to execute HTTP GET (status code $responseCode, URL = $url)")
            // On any exception the status keeps its last assigned value: SC_OFFLINE if nothing was
            // read, or the real code if the failure came while reading the body.
            urlConnection?.disconnect()
        }

        // success is derived purely from the status range, so a 2xx whose body failed to decode
        // still counts as success, with readStream having supplied an empty string as content.
        response = NetworkResponse(responseCode in 200..299, responseCode, responseContent)
        if (!response.success)
            Timber.e("Request failed (" + response.statusCode + ", " + responseMessage + "), URL = " + url)

        return response
    }

    /**
     * Shared path for every write verb. The method argument maps ignoring case: null or blank
     * becomes post, "delete" sends DELETE without enabling output, "put" sends PUT, and any other
     * value, including "get", falls through to POST. extraHeaders are applied after the standard
     * headers, so a matching key overrides one of them, and entries with blank keys are skipped.
     */
    private fun doPost(context: Context, url: URL?, authToken: String?, postContent: String?, requestMethod: String? = null, extraHeaders: HashMap<String, String>? = null): NetworkResponse {
        if (url == null)
            throw IllegalArgumentException("Cannot perform network request: URL is required.")

        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            return NetworkResponse(false, Constants.SC_OS_PERMISSION_BLOCKED)
        }

        // A null or blank requestMethod becomes "post" here, so method is non-null from this point
        // on.
        val method = if (requestMethod.isNullOrBlank()) "post" else requestMethod
        val response: NetworkResponse
        var urlConnection: HttpsURLConnection? = null
        var responseContent: Any? = null
        var responseCode = Constants.SC_OFFLINE
        var responseMessage: String? = null
        try {
            urlConnection = getSecureConnection(url)
            urlConnection.doInput = true
            urlConnection.setRequestProperty("Accept", "application/json")
            if (!authToken.isNullOrBlank()) {
                urlConnection.setRequestProperty("Authorization", "Bearer $authToken")
            }
            urlConnection.setRequestProperty("X-Palermo-Client", context.packageName)
            urlConnection.setRequestProperty("X-Palermo-Api", NetworkDelegate.getESAPIVersion(context).toString())
            urlConnection.setRequestProperty("X-Palermo-Installation", SettingsManager.getInstallationId(context))
            urlConnection.setRequestProperty("User-Agent", getUserAgent(context))
            if (extraHeaders != null && extraHeaders.isNotEmpty()) {
                for ((key, value) in extraHeaders.entries) {
                    if (!key.isNullOrBlank())
                        urlConnection.setRequestProperty(key, value)
                }
            }

            if (method.equals("delete", ignoreCase = true)) {
                urlConnection.requestMethod = "DELETE"
            }
            else if (method.equals("put", ignoreCase = true)) {
                urlConnection.requestMethod = "PUT"
                urlConnection.doOutput = true
            }
            else {
                urlConnection.requestMethod = "POST"
                urlConnection.doOutput = true
            }

            // The body and its Content-Type header are sent only for non-blank content; bodiless
            // calls such as the like, logout and view endpoints skip this block.
            if (!postContent.isNullOrBlank()) {
                urlConnection.setRequestProperty("Content-Type", "application/json")
                val charset = Charsets.UTF_8
                val utf8Bytes = postContent.toByteArray(charset)
                // The streaming length is the UTF-8 byte count, not the character count: "café"
                // has 4 characters but 5 bytes, and declaring 4 would make the connection reject
                // the write.
                urlConnection.setFixedLengthStreamingMode(utf8Bytes.size)
                // use closes the writer, flushing and closing the request body before the status
                // is read below.
                OutputStreamWriter(urlConnection.outputStream, "UTF-8").use { os ->
                    os.write(postContent)
                    os.flush()
                }
            }

            // Read once more if the first attempt throws an IOException
            responseCode = try {
                urlConnection.responseCode
            } catch (ioEx: IOException) {
                urlConnection.responseCode
            }
            responseMessage = urlConnection.responseMessage

            if (responseCode >= 400 && urlConnection.errorStream != null) {
                BufferedInputStream(urlConnection.errorStream).use { stream -> responseContent = readStream(stream, "UTF-8") }
            }
            else if (urlConnection.inputStream != null) {
                BufferedInputStream(urlConnection.inputStream).use { stream -> responseContent = readStream(stream, "UTF-8") }
            }
            urlConnection.disconnect()
        } catch (ex: Exception) {
            Timber.e(ex, "Exception caught while attempting to execute HTTP POST (status code $responseCode, URL = $url)")
            urlConnection?.disconnect()
        }

        // Same status-range rule as doGet; a PUT or DELETE answered with 204 counts as success,
        // with whatever body text was read as content.
        response = NetworkResponse(responseCode in 200..299, responseCode, responseContent)
        if (!response.success)
            Timber.e("Request failed (" + response.statusCode + ", " + responseMessage + "), URL = " + url)

        return response
    }

    /**
     * Returns the cached value once it is positive. Otherwise it computes the number from the
     * fixed string and the arithmetic below, stores it in apiVersion and returns it; if that
     * throws, the error is logged, 0 is returned and the next call computes it again.
     */
    fun getESAPIVersion(context: Context): Int {
        if (NetworkDelegate.apiVersion > 0)
            return NetworkDelegate.apiVersion

        try {
            // (2018 + first digit of "5200014") followed by "2000"
            val firstDigit = "5200014".first().digitToInt()
            NetworkDelegate.apiVersion = ((2018 + firstDigit).toString() + "2000").toInt()
        }
        catch (ex: Exception) {
            Timber.e(ex, "Failed to generate version number!")
        }

        return NetworkDelegate.apiVersion
    }

    /**
     * Builds the user agent once from the UserAgentString template resource and caches it in
     * userAgent. Each bracketed placeholder is replaced in turn: [appName] by the app_name
     * resource, [appVersion] by versionName, [packageId] by the package name, [deviceModel] by
     * Build.MODEL, [androidVersion] by the SDK level such as 30, and [scale] by the display
     * density such as 2.0. replace leaves the string unchanged for a placeholder the template
     * lacks.
     */
    fun getUserAgent(context: Context): String {
        if (NetworkDelegate.userAgent != null)
            return NetworkDelegate.userAgent!!

        val unknownStr = "unknown"
        var result = context.getString(R.string.UserAgentString).replace("[appName]", context.getString(R.string.app_name))

        val pInfo: PackageInfo?
        try {
            // A failed lookup and a null versionName both fall back to "unknown", so the literal
            // [appVersion] placeholder is replaced in either case.
            pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            result = result.replace("[appVersion]", pInfo.versionName ?: unknownStr)
        } catch (ex: Exception) {
            result = result.replace("[appVersion]", unknownStr)
        }

        result = result.replace("[packageId]", context.packageName)
                .replace("[deviceModel]", Build.MODEL)
                .replace("[androidVersion]", Build.VERSION.SDK_INT.toString())
                .replace("[scale]", context.resources.displayMetrics.density.toString())

        // Once stored, this value is returned by every later call, so a later density or
        // configuration change is not reflected for the life of this object.
        NetworkDelegate.userAgent = result
        Timber.i("Generated user agent string: $result")

        return result
    }

    /**
     * Decodes the whole stream with the named charset. Any failure, whether from reading or from
     * an unknown charset name, is logged and returns an empty string, so doGet and doPost still
     * produce a response with their status code instead of throwing.
     */
    private fun readStream(inputStream: InputStream, encoding: String): String {
        try {
            return String(readByteStream(inputStream), Charset.forName(encoding))
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to read byte stream for the specified charset")
            return ""
        }

    }

    /**
     * Reads in 1024-byte chunks until read returns -1, holding the whole body in memory. Traced: a
     * 2500-byte body may arrive as reads of 1024, 1024 and 452 bytes; each write copies only len
     * bytes, so a short read never appends stale buffer contents.
     */
    @Throws(IOException::class)
    private fun readByteStream(inputStream: InputStream): ByteArray {
        val byteBuffer = ByteArrayOutputStream()
        val bufferSize = 1024
        val buffer = ByteArray(bufferSize)
        var len = inputStream.read(buffer)
        while (len != -1) {
            byteBuffer.write(buffer, 0, len)
            len = inputStream.read(buffer)
        }
        return byteBuffer.toByteArray()
    }
}
