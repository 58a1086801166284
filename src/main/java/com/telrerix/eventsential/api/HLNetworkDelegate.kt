package com.telrerix.eventsential.api

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.HLAuthToken
import timber.log.Timber
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.Locale

/**
 * This class handles the underlying network requests to the Higher Logic API.
 */
internal object HLNetworkDelegate {

    /**
     * Whole thing. Checks the INTERNET permission, validates the session token, makes API call, returns response content.
     *
     * @param context        The Application Context
     * @param url            The API endpoint URL
     * @param requestMethod  The HTTP method (e.g. "GET", "POST)
     * @param iamKey         The IAMKey
     * @param token          An auth token, if available
     * @param postContent    The body content of a POST, if available
     *
     * @return A NetworkResponse object, with a success flag and any response body
     */
    private fun doAPIRequest(
        context: Context,
        url: URL?,
        requestMethod: String?,
        iamKey: String,
        token: HLAuthToken?,
        postContent: String?
    ): NetworkResponse {
        // getHlApiUrl returns null for a blank endpoint path or a malformed URL, so those cases
        // throw here instead of returning a failed response.
        if (url == null) {
            throw IllegalArgumentException("Cannot perform network request: URL is required.")
        }
        // Without the INTERNET permission no connection is opened and the caller gets status -996
        // instead of an HTTP code.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            return NetworkResponse(false, Constants.SC_OS_PERMISSION_BLOCKED) // NO INTERNET permission
        }

        // The token passed to validateSession may be replaced by what it returns, and the returned
        // one is what gets sent in the HLAuthToken header.
        var token = token
        if (token != null) {
            // Ensure token is not expired prior to submitting request
            token = HLAuthenticationManager.getInstance().validateSession(context, token)
        }

        var connection: HttpURLConnection? = null
        // Stays -1 when an exception happens before a response code is read, so the request lands
        // in the failure branch with -1.
        var statusCode = -1
        var responseContent: String? = null
        var errorResponse: String? = null

        try {
            // Prepare request
            connection = url.openConnection() as HttpURLConnection
            // The key header is sent trimmed, and only when the key is non-blank.
            if (!iamKey.isBlank()) {
                connection.setRequestProperty("HLIAMKey", iamKey.trim())
            }
            if (token?.token != null) {
                connection.setRequestProperty("HLAuthToken", token.token)
                Timber.v("Including token with auth request")
            }
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", NetworkDelegate.getUserAgent(context))
            connection.doInput = true
            connection.useCaches = false // (Do not attempt cache retrieval by default)
            // A null or blank method leaves HttpURLConnection's default method, GET.
            if (!requestMethod.isNullOrBlank()) {
                connection.requestMethod = requestMethod.toUpperCase(Locale.US)
            }
            // A body is written only for non-blank content. The fixed length is the UTF-8 byte
            // count, not the character count: "é" is 1 char but 2 bytes. The writer encodes the
            // same string as UTF-8, so the two counts match.
            if (!postContent.isNullOrBlank()) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val postContentBytes = postContent.toByteArray(Charset.forName("UTF-8"))
                // Must be called before connection.outputStream, because streaming mode can't be
                // changed once the connection is open.
                connection.setFixedLengthStreamingMode(postContentBytes.size)
                val outputStreamWriter = OutputStreamWriter(connection.outputStream, "UTF-8")
                outputStreamWriter.write(postContent)
                outputStreamWriter.flush()
                outputStreamWriter.close()
            }

            // Actual request
            statusCode = connection.responseCode
            Timber.v("Status code: $statusCode")
            // Codes of 400 and above are read from errorStream, since inputStream throws for error
            // responses.
            if (statusCode < 400) {
                var inputStream: InputStream? = null
                inputStream = connection.inputStream
                if (inputStream != null) {
                    val bufferedStream = BufferedInputStream(inputStream)
                    responseContent = readStream(bufferedStream, "UTF-8")
                    bufferedStream.close()
                    Timber.v("Response body: $responseContent")
                }
            } else {
                var errorStream: InputStream? = null
                errorStream = connection.errorStream
                if (errorStream != null) {
                    val bufferedStream = BufferedInputStream(errorStream)
                    errorResponse = readStream(bufferedStream, "UTF-8")
                    bufferedStream.close()
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to open connection for API request")
        }

        // Runs whether or not the request succeeded.
        try {
            connection?.disconnect()
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to terminate API request connection")
        }

        // The error body is only logged. Callers receive the status code alone.
        if (!errorResponse.isNullOrBlank()) {
            Timber.e("Error response: $errorResponse")
        }

        // Only these four codes count as success. Other 2xx and all 3xx codes fall into the
        // failure branch.
        when (statusCode) {
            200, 201, 202, 204 ->
                // SUCCESS codes; we'll let the parsing code figure out whether the server actually returned valid content
                return try {
                    // A blank body yields a success response that carries no content.
                    if (!responseContent.isNullOrBlank()) {
                        NetworkResponse(true, statusCode, responseContent)
                    } else {
                        NetworkResponse(true)
                    }
                } catch (e: Exception) {
                    // In case we failed to parse the response
                    Timber.w(e, "Request returned OK, but couldn't parse the response")
                    NetworkResponse(false, statusCode)
                }

            // Returns the same failure as the else branch, and only the log message differs.
            401 // UNAUTHENTICATED
            -> {
                //TODO: If needed, implement handling for specific response codes
                Timber.e("INVALID CREDENTIALS for request: " + url!!)
                // Not sure what to do here; Perhaps prompt for credentials?
                // Alternatively, maybe if we get a 401 or 403 it means we should re-do a quick ValidateSession test, in case the token expired?
                return NetworkResponse(false, statusCode)
            }
            else -> {
                Timber.e("Received unknown status code ($statusCode); request failed.")
                return NetworkResponse(false, statusCode)
            }
        }
    }

    /* **********************************************************
     *
     * API FUNCTIONS
     *
     */

    fun getMyProfile(context: Context, iamKey: String, token: HLAuthToken): NetworkResponse {
        return doAPIRequest(context, getHlApiUrl("Contacts/GetWhoAmI", null), "GET", iamKey, token, null)
    }

    fun getUserProfile(context: Context, iamKey: String, contactKey: String, token: HLAuthToken?): NetworkResponse {
        // The leading "&" is removed by getHlApiUrl before it is appended as the query string.
        val params = "&contactKey=$contactKey"
        return doAPIRequest(context, getHlApiUrl("Contacts/GetContact", params), null, iamKey, token, null)
    }

    /* **********************************************************
     *
     * UTILITY METHODS
     *
     */

    /**
     * Generates a URL to access the specified endpoint via the HL REST API directly (i.e. the URL path ends with the endpoint itself).
     */
    private fun getHlApiUrl(endpointPath: String, params: String?): URL? {
        // A null return here makes doAPIRequest throw.
        if (endpointPath.isBlank()) {
            return null
        }

        var url: String? = null

        url = ESApp.instance.getString(R.string.HL_API_ROOT) + endpointPath
        var parameters = params
        if (!parameters.isNullOrBlank()) {
            // Only one leading "&" is stripped, e.g. "&contactKey=abc" gives
            // "<base>Contacts/GetContact?contactKey=abc".
            if (parameters.startsWith("&")) {
                parameters = parameters.substring(1)
            }
            url = "$url?$parameters"
        }

        try {
            return URL(url)
        } catch (e: Exception) {
            Timber.e("Malformed URL")
            return null
        }

    }

    //TODO: Move this method somewhere else, where it can be shared with the NetworkDelegate (maybe put it in utils?)
    @Throws(IOException::class)
    private fun readStream(inputStream: InputStream, encoding: String): String {
        // All bytes are collected before decoding, so a multi-byte character split across two
        // 1024-byte reads still decodes correctly.
        return String(readByteStream(inputStream), Charset.forName(encoding))
    }

    //TODO: Move this method somewhere else, where it can be shared with the NetworkDelegate (maybe put it in utils?)
    @Throws(IOException::class)
    private fun readByteStream(`is`: InputStream): ByteArray {
        val baos = ByteArrayOutputStream()
        // Reads in 1024-byte chunks until read() returns -1, and the whole stream is held in
        // memory.
        val buffer = ByteArray(1024)
        var length = 0
        length = `is`.read(buffer)
        while (length != -1) {
            baos.write(buffer, 0, length)
            length = `is`.read(buffer)
        }
        return baos.toByteArray()
    }

}
