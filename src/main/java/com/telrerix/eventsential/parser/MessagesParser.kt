/*
 * Reads a set of message conversations from a stream into a PackedConversationSet. readJsonStream
 * handles the root and hands each conversation object to readConversation. That method reads the
 * conversation's own fields, the other user through readOtherUser and each message through
 * readMessage. Once a conversation's object is closed, its identifying fields are copied onto
 * every message it holds. Keys match regardless of case, JSON nulls are consumed and leave
 * defaults, and unknown keys are skipped with their whole value.
 */
package com.telrerix.eventsential.parser

import android.util.JsonReader
import android.util.JsonToken
import com.telrerix.eventsential.greendao.Message
import com.telrerix.eventsential.model.PackedConversation
import com.telrerix.eventsential.model.PackedConversationSet
import com.telrerix.eventsential.util.Tools
import timber.log.Timber
import java.io.IOException

/**
 * Streaming parser for messages grouped by conversation:
 * `{currentThrough, conversations:[{eventID, organizationID, otherUserID, currentThrough,
 * nextPageURL, discontinuity, otherUser:{…}, messages:[{id, content, sentOn, timestamp,
 * isOutgoing, isRead}]}]}`.
 */
class MessagesParser {
    @Throws(IOException::class)
    fun readJsonStream(reader: JsonReader): PackedConversationSet {
        // Conversations are added to the set's own list, so an absent or null conversations key
        // leaves that list exactly as PackedConversationSet created it.
        val set = PackedConversationSet()
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            if (key.equals("currentThrough", ignoreCase = true)) {
                // The root currentThrough is stored apart from each conversation's own
                // currentThrough; neither is compared with the other here.
                set.currentThrough = reader.nextLong()
            } else if (key.equals("conversations", ignoreCase = true)) {
                reader.beginArray()
                while (reader.hasNext()) {
                    set.conversations.add(readConversation(reader))
                }
                reader.endArray()
            } else {
                Timber.w("Unrecognized key '$key' in root element; skipping")
                reader.skipValue()
            }
        }
        reader.endObject()
        return set
    }

    /**
     * Fields may come in any order, because nothing is copied onto the messages until the whole
     * object has been read.
     */
    @Throws(IOException::class)
    private fun readConversation(reader: JsonReader): PackedConversation {
        val c = PackedConversation()
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            when {
                key.equals("eventID", ignoreCase = true) -> c.eventId = reader.nextLong()
                key.equals("organizationID", ignoreCase = true) -> c.tenantId = reader.nextLong()
                key.equals("otherUserID", ignoreCase = true) -> c.otherUserId = reader.nextString()
                key.equals("currentThrough", ignoreCase = true) -> c.currentThrough = reader.nextLong()
                key.equals("nextPageURL", ignoreCase = true) -> c.nextPageUrl = reader.nextString()
                key.equals("discontinuity", ignoreCase = true) -> c.discontinuity = reader.nextLong()
                // otherUser is flattened into the conversation's otherUser fields instead of being
                // built as its own entity.
                key.equals("otherUser", ignoreCase = true) -> readOtherUser(reader, c)
                key.equals("messages", ignoreCase = true) -> {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        // Messages are kept in array order; none are dropped or deduplicated, even
                        // when two share an id.
                        c.messages.add(readMessage(reader))
                    }
                    reader.endArray()
                }
                else -> {
                    Timber.w("Unrecognized key '$key' in conversation; skipping")
                    reader.skipValue()
                }
            }
        }
        // Closing the object first means the copy below applies otherUserID, organizationID and
        // eventID wherever they appeared. If one was absent or null, the conversation's unset
        // value is copied onto the messages as well.
        reader.endObject()
        // The messages belong to this conversation's other party and context, whatever the key
        // order was in the JSON.
        for (m in c.messages) {
            m.otherPartyId = c.otherUserId
            m.tenantId = c.tenantId
            m.eventId = c.eventId
        }
        return c
    }

    /**
     * Unlike the other readers, it skips unknown keys without a warning. A key repeated here
     * overwrites the earlier value, so the last one wins.
     */
    @Throws(IOException::class)
    private fun readOtherUser(reader: JsonReader, c: PackedConversation) {
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            when {
                key.equals("emailHash", ignoreCase = true) -> c.otherUserEmailHash = reader.nextString()
                key.equals("givenName", ignoreCase = true) -> c.otherUserGivenName = reader.nextString()
                key.equals("familyName", ignoreCase = true) -> c.otherUserFamilyName = reader.nextString()
                key.equals("title", ignoreCase = true) -> c.otherUserTitle = reader.nextString()
                key.equals("organization", ignoreCase = true) -> c.otherUserOrganization = reader.nextString()
                key.equals("pictureURL", ignoreCase = true) -> c.otherUserPictureUrl = reader.nextString()
                key.equals("messagingOption", ignoreCase = true) -> c.isOtherUserMessagingOption = reader.nextBoolean()
                else -> reader.skipValue()
            }
        }
        reader.endObject()
    }

    @Throws(IOException::class)
    private fun readMessage(reader: JsonReader): Message {
        val m = Message()
        // The API sends no read flag; a message is unread until the app marks it read.
        m.isRead = false
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            when {
                // The message id is read as text. timestamp is read as a Long next to the parsed
                // sentOn date, and both are kept as sent.
                key.equals("id", ignoreCase = true) -> m.id = reader.nextString()
                key.equals("content", ignoreCase = true) -> m.content = reader.nextString()
                key.equals("sentOn", ignoreCase = true) -> m.sentOn = Tools.parseDateString(reader.nextString())
                key.equals("timestamp", ignoreCase = true) -> m.timestamp = reader.nextLong()
                key.equals("isOutgoing", ignoreCase = true) -> m.isOutgoing = reader.nextBoolean()
                // A present, non-null isRead replaces the false default set above; an absent or
                // null one keeps false.
                key.equals("isRead", ignoreCase = true) -> m.isRead = reader.nextBoolean()
                else -> {
                    Timber.w("Unrecognized key '$key' in message; skipping")
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return m
    }
}
