/*
 * Turns one page of an exhibitor's lead list, read as a stream, into a PackedExhibitorLeadSet
 * holding the leads, the last version string and the URL of the next page. readJsonStream walks
 * the root object and hands each element of the leads array to readLead, which builds one
 * ExhibitorLead from a lead object. Both loops match keys without regard to case. They consume
 * JSON nulls so the field keeps its initial value, and they log and skip unknown keys together
 * with their whole value. The caller passes a reader positioned just before the root object, and
 * it is left just after that object.
 */
package com.telrerix.eventsential.parser

import android.util.JsonReader
import android.util.JsonToken
import com.telrerix.eventsential.greendao.ExhibitorLead
import com.telrerix.eventsential.model.PackedExhibitorLeadSet
import com.telrerix.eventsential.util.Tools
import timber.log.Timber
import java.io.IOException

/**
 * Streaming parser for a page of an exhibitor's leads: `{leads, lastVersion, nextPageURL}`.
 */
class ExhibitorLeadsParser {
    /**
     * Absent or null lastVersion and nextPageURL come back as null. A leads key that is absent,
     * null or an empty array gives an empty list. If leads appears twice, both arrays are appended
     * in order.
     */
    @Throws(IOException::class)
    fun readJsonStream(eventId: Long, reader: JsonReader): PackedExhibitorLeadSet {
        val leads: MutableList<ExhibitorLead> = ArrayList()
        var lastVersion: String? = null
        var nextPageUrl: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            // A null value has to be consumed before the next name can be read; skipping it this
            // way leaves the variable at its initial value.
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            if (key.equals("leads", ignoreCase = true)) {
                reader.beginArray()
                while (reader.hasNext()) {
                    leads.add(readLead(eventId, reader))
                }
                reader.endArray()
            } else if (key.equals("lastVersion", ignoreCase = true)) {
                lastVersion = reader.nextString()
            } else if (key.equals("nextPageURL", ignoreCase = true)) {
                nextPageUrl = reader.nextString()
            } else {
                Timber.w("Unrecognized key '$key' in root element; skipping")
                reader.skipValue()
            }
        }
        reader.endObject()
        return PackedExhibitorLeadSet(leads, lastVersion, nextPageUrl)
    }

    /**
     * A value of the wrong JSON type for its read makes the reader throw, which ends the whole
     * page rather than dropping just this lead.
     */
    @Throws(IOException::class)
    private fun readLead(eventId: Long, reader: JsonReader): ExhibitorLead {
        // Leads from the server carry no local edits. The event is the one requested unless the
        // lead names its own.
        val lead = ExhibitorLead()
        // Set before the loop so that an eventID key in the lead, when present and not null,
        // replaces it. With eventId 7 and "eventID": 9 the lead gets 9; with "eventID": null it
        // keeps 7.
        lead.eventId = eventId
        lead.isModified = false
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            when {
                // id and exhibitorID are read with nextLong, which takes a number or a numeric
                // string; anything else throws.
                key.equals("id", ignoreCase = true) -> lead.id = reader.nextLong()
                key.equals("eventID", ignoreCase = true) -> lead.eventId = reader.nextLong()
                key.equals("exhibitorID", ignoreCase = true) -> lead.exhibitorId = reader.nextLong()
                key.equals("givenName", ignoreCase = true) -> lead.givenName = reader.nextString()
                key.equals("familyName", ignoreCase = true) -> lead.familyName = reader.nextString()
                key.equals("title", ignoreCase = true) -> lead.title = reader.nextString()
                key.equals("organization", ignoreCase = true) -> lead.organization = reader.nextString()
                key.equals("websiteURL", ignoreCase = true) -> lead.websiteUrl = reader.nextString()
                key.equals("phoneNumber", ignoreCase = true) -> lead.phoneNumber = reader.nextString()
                key.equals("emailAddress", ignoreCase = true) -> lead.emailAddress = reader.nextString()
                key.equals("address1", ignoreCase = true) -> lead.address1 = reader.nextString()
                key.equals("address2", ignoreCase = true) -> lead.address2 = reader.nextString()
                key.equals("city", ignoreCase = true) -> lead.city = reader.nextString()
                key.equals("region", ignoreCase = true) -> lead.region = reader.nextString()
                key.equals("postalCode", ignoreCase = true) -> lead.postalCode = reader.nextString()
                key.equals("country", ignoreCase = true) -> lead.country = reader.nextString()
                key.equals("custom1", ignoreCase = true) -> lead.custom1 = reader.nextString()
                key.equals("custom2", ignoreCase = true) -> lead.custom2 = reader.nextString()
                key.equals("notes", ignoreCase = true) -> lead.notes = reader.nextString()
                key.equals("originatedOn", ignoreCase = true) -> lead.originatedOn = Tools.parseDateString(reader.nextString())
                key.equals("version", ignoreCase = true) -> lead.version = reader.nextString()
                else -> {
                    Timber.w("Unrecognized key '$key' in lead; skipping")
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return lead
    }
}
