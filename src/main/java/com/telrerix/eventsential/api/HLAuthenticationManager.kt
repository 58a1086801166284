/*
 * Obtains and renews per-provider auth tokens from the HL API over a blocking HTTP request.
 * getToken sends the stored credentials as query parameters along with the IAM key header, reads
 * the JSON body, wraps its "Token" field in an HLAuthToken stamped with the current time, and
 * stores it through HLUserDataManager. validateSession checks that timestamp and calls back into
 * getToken when the token is old. Both methods share one lock, so token requests from the single
 * shared instance run one at a time.
 */
package com.telrerix.eventsential.api

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.telrerix.eventsential.R
import com.telrerix.eventsential.model.HLAccountInfo
import com.telrerix.eventsential.model.HLAuthToken
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.Date
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONObject
import timber.log.Timber

class HLAuthenticationManager private constructor() {

    /**
     * Non-fair and reentrant: validateSession holds it while calling getToken, which locks again
     * without deadlocking.
     */
    private val lock: ReentrantLock = ReentrantLock(false)

    /**
     * Gets an authentication token from the server.
     * @param context           Caller context.
     * @param iamKey            The IAMKey representing the keys in use for the app.
     * @param provider          The name of the Provider the user is signing-in on behalf of.
     * @param creds             An `HLAccountInfo` object, containing valid credentials.
     * @return A valid `HLAuthToken` object, based on the provided creds. Null if the request failed.
     */
    fun getToken(context: Context, iamKey: String?, provider: String?, creds: HLAccountInfo?): HLAuthToken? {

        // These checks throw IllegalArgumentException before any lock or network work, so invalid
        // input never reaches the server.
        requireNotNull(creds) { "Credentials are required." }
        require(creds.isValid) { "Credentials are required." }
        requireNotNull(iamKey) { "An IAMKey is required." }
        requireNotNull(provider) { "A provider code is required." }

        val permission = ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET)
        // Without the INTERNET permission the method returns null without attempting a connection.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            return null
        }

        try {
            lock.lock()
            // Username and password are form-encoded into the query, so a space becomes "+" and
            // "&" becomes "%26", which keeps them from splitting the parameter list.
            val request = context.getString(R.string.HL_API_ROOT) + "Authentication/GetLogin?username=${URLEncoder.encode("${creds.username}", "UTF-8")}&password=${URLEncoder.encode("${creds.password}", "UTF-8")}"
            val url = URL(request)
            var urlConnection: HttpURLConnection? = null
            var rawResponse: String? = null
            // Stays -1 when the connection cannot be opened, which sends the request down the
            // failure branch below.
            var responseCode = -1
            try {
                urlConnection = url.openConnection() as HttpURLConnection
                try {
                    urlConnection.setRequestProperty("Accept", "application/json")
                    urlConnection.setRequestProperty("HLIAMKey", iamKey)
                    val agentString = context.getString(R.string.UserAgentString)
                    urlConnection.setRequestProperty("User-Agent", agentString)
                    urlConnection.useCaches = false
                    urlConnection.doInput = true
                    // The body is read before the status code; an error status makes inputStream
                    // throw, the inner catch logs it, and rawResponse stays null.
                    val inputStream = BufferedInputStream(urlConnection.inputStream)
                    rawResponse = readStream(inputStream, "UTF-8")
                    responseCode = urlConnection.responseCode
                    inputStream.close()
                } catch (e: Exception) {
                    Timber.e(e, "Exception caught while attempting to open connection to obtain new auth token")
                }
            } catch (e: Exception) {
                Timber.e(e, "Exception caught while attempting to open connection to obtain new auth token")
            } finally {
                urlConnection?.disconnect()
            }
            val response = if (rawResponse == null)
                NetworkResponse(false, responseCode)
            else when (responseCode) {
                // Only these four success codes count; a 200 with an empty body yields a success
                // without data, which the token parsing below skips, so the method returns null.
                HttpURLConnection.HTTP_NO_CONTENT, HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_ACCEPTED, HttpURLConnection.HTTP_OK -> try {
                    if (rawResponse.isNotEmpty())
                        NetworkResponse(true, responseCode, rawResponse)
                    else
                        NetworkResponse(true)
                } catch (e: Exception) {
                    Timber.w(e, "Request returned OK, but couldn't parse the response")
                    NetworkResponse(false, responseCode)
                }
                else -> {
                    Timber.e("Received unknown status code ($responseCode); request failed.")
                    NetworkResponse(false, responseCode)
                }
            }

            // A token is built only from a successful response whose body is JSON with a "Token"
            // key; anything else is logged and falls through to null.
            if (response.success && response.data != null)
                try {
                    val jsonObject = JSONObject(response.data as String)
                    if (jsonObject.has("Token")) {
                        // The creation date recorded here is what validateSession later measures
                        // the token's age against.
                        val authToken = HLAuthToken(jsonObject.getString("Token"), iamKey, provider, Date())
                        HLUserDataManager.setAuthToken(context, provider, authToken)
                        Timber.v("Acquired token successfully")
                        return authToken
                    } else
                        Timber.e("Token request succeeded, but response was invalid")
                } catch (e: Exception) {
                    Timber.e(e, "Token request succeeded, but failed to parse server response")
                }

        } catch (e: Exception) {
            Timber.e(e, "Token acquisition failed")
        } finally {
            lock.unlock()
        }

        // Every failure path (bad status, unreadable body, missing key or exception) ends here
        // with null.
        return null
    }

    /**
     * Checks to ensure an existing auth token is valid, and updates it if its too "old".
     * @param context               Content of caller
     * @param token                 Existing auth token to be validated.
     * @return A valid `HLAuthToken` object. If `token` was valid, the same token is returned, without modification.
     * Otherwise, a new token will be obtained and returned. Null may be returned if the new token reqest fails.
     */
    fun validateSession(context: Context, token: HLAuthToken): HLAuthToken? {
        try {
            lock.lock()

            // A token without a provider cannot be renewed, because credentials are stored per
            // provider.
            if (token.provider.isBlank())
                return null

            // Tokens older than 22 hours are renewed
            if (token.createdOn.before(Date(Date().time - (22 * 60 * 60 * 1000)))) {
                // If no valid credentials are stored, getToken throws IllegalArgumentException,
                // the catch below logs it, and null is returned.
                val credentials = HLUserDataManager.getCredentials(context, token.provider)
                return getToken(context, token.iamKey, token.provider, credentials)
            }

        } catch (e: Exception) {
            Timber.e(e, "Token acquisition failed")
            return null
        } finally {
            lock.unlock()
        }
        // Reached only when the token is fresh enough; the same instance is returned unmodified.
        return token
    }

    companion object {

        /**
         * The singleton instance of the `HLAuthenticationManager` class.
         */
        private val instance: HLAuthenticationManager = HLAuthenticationManager()

        /**
         * Always returns the one instance created eagerly in the companion; the private
         * constructor prevents others.
         */
        fun getInstance() = instance
    }

    /**
     * Decodes the whole body at once with the named charset, so multi-byte characters are never
     * split across buffer reads.
     */
    private fun readStream(inStream: InputStream, name: String): String {
        val data = readByteStream(inStream)
        val charSet = Charset.forName(name)
        return String(data, charSet)
    }

    /**
     * Reads input stream to a byte array.
     * @param inStream  The input stream to read.
     * @return Byte array representing contents of `inStream`
     */
    private fun readByteStream(inStream: InputStream): ByteArray {
        // Copies in 1024-byte chunks until read returns -1; the stream is left open for the caller
        // to close.
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        var len = inStream.read(buffer)
        while (len != -1) {
            output.write(buffer, 0, len)
            len = inStream.read(buffer)
        }
        return output.toByteArray()
    }
}
