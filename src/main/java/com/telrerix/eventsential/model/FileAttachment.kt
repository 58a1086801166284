/*
 * Pairs a local content URI with the file's optional extension and content type.
 */
package com.telrerix.eventsential.model

import android.net.Uri

data class FileAttachment(
    val fileExtension: String?,
    val contentType: String?,
    val localContentUri: Uri
)
