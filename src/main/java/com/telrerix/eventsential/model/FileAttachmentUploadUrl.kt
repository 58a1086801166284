/*
 * Ties an attachment to two URL strings: an authorized upload target and a file URL.
 */
package com.telrerix.eventsential.model

data class FileAttachmentUploadUrl(
    val attachment: FileAttachment,
    val authorizedUploadUrl: String,
    val fileUrl: String
)
