/*
 * Holds the display summary of one conversation thread: its name, the latest message's text, date
 * and direction, and an unread count.
 */
package com.telrerix.eventsential.model

import android.graphics.Color
import java.util.Date

class OrgConversationThread(threadId: Long?, threadName: String, brandingColor: Int?, latestMessageContent: String, latestMessageDate: Date, latestMessageIsOutgoing: Boolean, unreadMessageCount: Long) {
    var threadId: Long? = threadId
    var threadName: String = threadName
    /**
     * A null branding color falls back to a fixed default parsed from a hex string, so this
     * property is never null.
     */
    var brandingColor: Int = brandingColor ?: Color.parseColor("#1f7697")
    var latestMessageContent: String = latestMessageContent
    var latestMessageDate: Date = latestMessageDate
    var isLatestMessageIsOutgoing: Boolean = latestMessageIsOutgoing
    var unreadMessageCount : Long = unreadMessageCount
}
