package com.telrerix.eventsential.activity

import android.net.Uri
import com.telrerix.eventsential.api.NetworkResponse
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * PUTs the image (from a file path or a content URI) to the S3-provided upload URL, then
 * handles the result on the main thread.
 */
internal suspend fun ProfileEditActivity.sendImageUpload(uploadUrl: String,
                                                         mimeType: String?,
                                                         filePath: String?,
                                                         fileUri: Uri?) {
    // Stays null unless a precheck fails; null at the status check lets the HTTP code decide the
    // result.
    var resp: NetworkResponse? = null

    var urlConnection: HttpURLConnection? = null
    try {
        val url = URL(uploadUrl)
        urlConnection = url
            .openConnection() as HttpURLConnection

        urlConnection.apply {
            doOutput = true
            requestMethod = "PUT"
            // Lets the server reject the request from its headers before the body is sent.
            addRequestProperty("Expect", "100-Continue")
            addRequestProperty("Content-Type", mimeType)
        }

        var inputStream: InputStream?
        if (filePath != null) {
            // filePath takes precedence; fileUri is used only when no path is given.
            val file = File(filePath)
            if (file.exists()) {
                inputStream = BufferedInputStream(FileInputStream(file))

                // Read from the file and write to the network socket
                val outputStream = BufferedOutputStream(urlConnection.outputStream)

                val buffer = ByteArray(1024)
                var bytesRead = inputStream.read(buffer)

                // Read from the file and write to the network socket
                while (bytesRead > 0) {
                    outputStream.write(buffer, 0, bytesRead)
                    bytesRead = inputStream.read(buffer)
                }
                outputStream.flush() // makes sure entire file is actually written to network
                // Closing the output completes the request body before the response code is read.
                outputStream.close()
                inputStream.close()
            } else {
                Timber.e("UploadImageTask failed: file does not exist")
                resp = NetworkResponse(false)
            }
        } else if (fileUri != null) {
            // The resolver can return null here, which is treated as a failed upload.
            inputStream = contentResolver.openInputStream(fileUri)
            if (inputStream == null) {
                resp = NetworkResponse(false)
            } else {
                val inputStream2 = BufferedInputStream(inputStream)

                // Read from the file and write to the network socket
                val outputStream = BufferedOutputStream(urlConnection.outputStream)

                val buffer = ByteArray(1024)
                var bytesRead = inputStream2.read(buffer)

                // Read from the file and write to the network socket
                while (bytesRead > 0) {
                    outputStream.write(buffer, 0, bytesRead)
                    bytesRead = inputStream2.read(buffer)
                }
                outputStream.flush() // makes sure entire file is actually written to network
                outputStream.close()
                inputStream2.close()
            }
        }
        // Read on every path; a failure already recorded for a missing file or null stream is
        // kept.
        val statusCode = urlConnection.responseCode
        if (resp == null) {
            // Only 2xx counts as success; redirects and error statuses both fail.
            resp = if (statusCode in 200..299) { // success
                NetworkResponse(true, statusCode)
            } else { // failure
                Timber.e(
                    "Received unknown status code ($statusCode); request failed."
                )
                NetworkResponse(false, statusCode)
            }
        }
    } catch (e: Exception) {
        Timber.e(e, "Error attempting to upload file to S3")
        // Any exception, such as a malformed URL or I/O error, yields a failure without a status
        // code.
        resp = NetworkResponse(false)
    } finally {
        // Runs on every path, including exceptions, to release the connection.
        urlConnection?.disconnect()
    }

    // The handler updates views, so it runs on the main thread.
    withContext(Dispatchers.Main) {
        handleUploadImageResult(resp, uploadUrl)
    }
}
