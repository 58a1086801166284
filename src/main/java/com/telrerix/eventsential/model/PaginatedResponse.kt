/*
 * Pairs a success flag with a nullable next-page URL.
 */
package com.telrerix.eventsential.model

data class PaginatedResponse(
    val success: Boolean,
    val nextPageUrl: String?
)
