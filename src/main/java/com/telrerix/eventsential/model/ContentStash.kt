/*
 * Process-wide singleton holding the last feed JSON, HTML text and feed item. One screen sets them
 * and the next reads them. Each value stays until it is overwritten or the process ends. Nothing
 * clears it automatically, so a reader may see a value left by an earlier hand-off.
 */
package com.telrerix.eventsential.model

/**
 * Hands large content (feed JSON, an HTML body, the opened feed item) from one screen to the next
 * without putting it in an Intent or Bundle.
 */
object ContentStash {
    var activeFeedJson: String? = null
    var activeTextBlob: String? = null
    var activeFeedItem: FeedItem? = null

    // Getter/setter forms as callers write them; renamed on the JVM so they don't clash with the
    // properties' accessors.
    @JvmName("activeFeedJsonValue")
    fun getActiveFeedJson() = activeFeedJson

    @JvmName("activeFeedJsonUpdate")
    fun setActiveFeedJson(json: String?) {
        activeFeedJson = json
    }

    @JvmName("activeTextBlobValue")
    fun getActiveTextBlob() = activeTextBlob

    @JvmName("activeTextBlobUpdate")
    fun setActiveTextBlob(text: String?) {
        activeTextBlob = text
    }

    @JvmName("activeFeedItemValue")
    fun getActiveFeedItem() = activeFeedItem
}
