/*
 * Holds one message page's conversations plus its currentThrough value, both filled in after
 * construction.
 */
package com.telrerix.eventsential.model

/**
 * A page of messages grouped by conversation, as MessagesParser reads it.
 */
class PackedConversationSet {
    var currentThrough: Long? = null
    var conversations: ArrayList<PackedConversation> = ArrayList()
}
