/*
 * Holds one conversation: the other user's profile, its messages, the newest message time and an
 * unread count; everything starts empty or zero.
 */
package com.telrerix.eventsential.model

import com.telrerix.eventsential.greendao.Message
import java.util.Date

class Conversation(
    var otherUserProfile: SocialProfileContainer? = null,
    var latestMessageTimestamp: Date? = null,
    var unreadMessageCount: Int = 0,
    var messages: MutableList<Message> = ArrayList()
)
