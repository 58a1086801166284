/*
 * Reads the agenda JSON in one forward pass with android.util.JsonReader. Keys are matched
 * ignoring case, and null values are consumed and skipped. Unknown root keys are logged and
 * skipped, and unknown selection keys are skipped without logging. Selections without an itemID
 * are dropped. For {"selections":[{"itemID":5,"interestLevel":2},{"interestLevel":1}]} the result
 * is {5=2}. Malformed JSON, or a value of the wrong type, raises the reader's IOException or
 * IllegalStateException to the caller.
 */
package com.telrerix.eventsential.parser

import android.util.JsonReader
import android.util.JsonToken
import timber.log.Timber
import java.io.IOException

/**
 * Streaming parser for the agenda reconciliation response: the server's agenda for the event as
 * `{selections:[{itemID, interestLevel}]}`, returned as item id to interest level.
 */
class AgendaParser {
    @Throws(IOException::class)
    fun readJsonStream(reader: JsonReader): Map<Long, Int> {
        val selections = HashMap<Long, Int>()
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            // A null value must be consumed before the next name can be read, so it is taken with
            // nextNull and skipped.
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            if (key.equals("selections", ignoreCase = true)) {
                reader.beginArray()
                while (reader.hasNext()) {
                    // A repeated itemID overwrites the earlier entry, so the last selection wins.
                    readSelection(reader)?.let { selections[it.first] = it.second }
                }
                reader.endArray()
            } else {
                Timber.w("Unrecognized key '$key' in root element; skipping")
                reader.skipValue()
            }
        }
        reader.endObject()
        return selections
    }

    @Throws(IOException::class)
    private fun readSelection(reader: JsonReader): Pair<Long, Int>? {
        var itemId: Long? = null
        // A missing or null interestLevel leaves 0.
        var interestLevel = 0
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            if (key.equals("itemID", ignoreCase = true)) {
                itemId = reader.nextLong()
            } else if (key.equals("interestLevel", ignoreCase = true)) {
                interestLevel = reader.nextInt()
            } else {
                reader.skipValue()
            }
        }
        reader.endObject()
        // Without an itemID the selection has no key in the map, so null is returned and the
        // caller drops it.
        return itemId?.let { Pair(it, interestLevel) }
    }
}
