/*
 * Reads a directory JSON document from an android.util.JsonReader in one forward pass and returns
 * a PackedDirectoryEntrySet. readJsonStream walks the root object and hands the "entries" array to
 * readProfiles, which calls readProfile for each element. readProfile fills an EventDirectoryEntry
 * and collects the nested "social" objects through readExternalIdentity, then stamps each identity
 * with the entry's id and eventId. Keys match case-insensitively, explicit JSON nulls are consumed
 * and leave the field at its default, and unknown keys are logged and skipped so the reader stays
 * aligned. Every helper expects the reader to sit just before its array or object and leaves it
 * just past the end.
 */
package com.telrerix.eventsential.parser

import android.util.JsonReader
import android.util.JsonToken
import com.telrerix.eventsential.greendao.EventDirectoryEntry
import com.telrerix.eventsential.greendao.SocialExternalIdentity
import com.telrerix.eventsential.model.PackedDirectoryEntrySet
import com.telrerix.eventsential.model.PackedEventDirectoryEntry
import com.telrerix.eventsential.util.Tools
import timber.log.Timber
import java.io.IOException
import java.util.Date
import java.util.Locale

class DirectoryParser {
    /**
     * Reads the root object, so the reader must be positioned before its opening brace. Anything
     * absent or null in the JSON keeps its starting value: eventId 0, empty profile and deleted-ID
     * lists, and null strings. If a key appears twice, the later value wins, because each branch
     * overwrites its variable.
     */
    @Throws(IOException::class)
    fun readJsonStream(reader: JsonReader): PackedDirectoryEntrySet {
        var eventId = 0.toLong()
        var profiles: MutableList<PackedEventDirectoryEntry> = ArrayList()
        var deletedIds: List<String> = ArrayList()
        var custom1Label: String? = null
        var custom2Label: String? = null
        var lastVersion: String? = null
        var nextPageUrl: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            // The NULL check runs before the key dispatch, so nextString, nextLong and the other
            // typed reads are never called on a null token, which JsonReader would reject.
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            if (key.equals("custom1Label", ignoreCase = true)) {
                custom1Label = reader.nextString()
            } else if (key.equals("custom2Label", ignoreCase = true)) {
                custom2Label = reader.nextString()
            } else if (key.equals("entries", ignoreCase = true)) {
                profiles = readProfiles(reader)
            } else if (key.equals("eventID", ignoreCase = true)) {
                eventId = reader.nextLong()
            } else if (key.equals("deletedIDs", ignoreCase = true)) {
                deletedIds = readDeletedIds(reader)
            } else if (key.equals("lastVersion", ignoreCase = true)) {
                lastVersion = reader.nextString()
            } else if (key.equals("nextPageURL", ignoreCase = true)) {
                nextPageUrl = reader.nextString()
            } else {
                Timber.w("Unrecognized key '$key' in root element; skipping")
                // skipValue consumes the whole value, including any nested arrays or objects,
                // which leaves the stream at the next name.
                reader.skipValue()
            }
        }
        reader.endObject()
        return PackedDirectoryEntrySet(eventId, profiles, deletedIds, custom1Label, custom2Label, lastVersion, nextPageUrl)
    }

    /**
     * Reads an array of profiles.
     */
    @Throws(IOException::class)
    private fun readProfiles(reader: JsonReader): MutableList<PackedEventDirectoryEntry> {
        val profiles: MutableList<PackedEventDirectoryEntry> = ArrayList()
        reader.beginArray()
        while (reader.hasNext()) {
            try {
                // A profile whose parsing throws is logged and left out of the list. The remaining
                // profiles are still read.
                profiles.add(readProfile(reader))
            } catch (ex: Exception) {
                Timber.e(ex, "Unable to parse profile")
            }
        }
        reader.endArray()
        return profiles
    }

    /**
     * Reads an individual profile object.
     */
    @Throws(IOException::class)
    private fun readProfile(reader: JsonReader): PackedEventDirectoryEntry {
        // Identities are gathered apart from the entry because "social" may come before "id" or
        // "eventID" within the object. They are linked only after the whole object has been read.
        val entry = EventDirectoryEntry()
        val identities: MutableList<SocialExternalIdentity> = ArrayList()
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            // A RuntimeException raised inside this try, such as the IllegalStateException
            // JsonReader throws when a string is found where nextBoolean expects a boolean, is
            // logged and that value is skipped. The rest of the profile is still kept. IOException
            // is not caught here.
            try {
                if (key.equals("eventID", ignoreCase = true)) {
                    entry.eventId = reader.nextLong()
                } else if (key.equals("id", ignoreCase = true)) {
                    entry.id = reader.nextString()
                } else if (key.equals("type", ignoreCase = true)) {
                    entry.type = reader.nextString()
                } else if (key.equals("emailAddress", ignoreCase = true)) {
                    // Stored lowercased using the device's default locale, so mixed-case input is
                    // saved in lower case.
                    entry.emailAddress = reader.nextString().lowercase(Locale.getDefault())
                } else if (key.equals("emailHash", ignoreCase = true)) {
                    entry.emailHash = reader.nextString()
                } else if (key.equals("givenName", ignoreCase = true)) {
                    entry.givenName = reader.nextString()
                } else if (key.equals("familyName", ignoreCase = true)) {
                    entry.familyName = reader.nextString()
                } else if (key.equals("title", ignoreCase = true)) {
                    entry.title = reader.nextString()
                } else if (key.equals("organization", ignoreCase = true)) {
                    entry.organization = reader.nextString()
                } else if (key.equals("websiteURL", ignoreCase = true)) {
                    entry.websiteUrl = reader.nextString()
                } else if (key.equals("phoneNumber", ignoreCase = true)) {
                    entry.phoneNumber = reader.nextString()
                } else if (key.equals("bio", ignoreCase = true)) {
                    entry.bio = reader.nextString()
                } else if (key.equals("pictureURL", ignoreCase = true)) {
                    entry.pictureUrl = reader.nextString()
                } else if (key.equals("custom1", ignoreCase = true)) {
                    entry.custom1 = reader.nextString()
                } else if (key.equals("custom2", ignoreCase = true)) {
                    entry.custom2 = reader.nextString()
                } else if (key.equals("messagingOption", ignoreCase = true)) {
                    entry.messagingOption = reader.nextBoolean()
                } else if (key.equals("hideEmail", ignoreCase = true)) {
                    entry.hideEmail = reader.nextBoolean()
                } else if (key.equals("alternateIDs", ignoreCase = true)) {
                    // The array is flattened into one comma-joined string. For example,
                    // ["a","b","c"] becomes "a,b,c", and an empty array becomes "".
                    entry.alternateIds = concatenateStringArray(reader)
                } else if (key.equals("version", ignoreCase = true)) {
                    entry.version = reader.nextString()
                } else if (key.equals("updatedOn", ignoreCase = true)) {
                    val updatedOn = reader.nextString()
                    try {
                        // If parsing fails, the error is logged and updatedOn is left as it was.
                        // The rest of the profile is unaffected.
                        entry.updatedOn = Tools.parseDateString(updatedOn, null, Date())
                    } catch (ex: Exception) {
                        Timber.e(ex, "Error attempting to parse updatedOn")
                    }
                } else if (key.equals("social", ignoreCase = true)) {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        // Each array element must be an object, which readExternalIdentity
                        // consumes in full.
                        identities.add(readExternalIdentity(reader))
                    }
                    reader.endArray()
                } else {
                    Timber.w("Unrecognized key '$key' in profile; skipping")
                    reader.skipValue()
                }
            } catch (ex: RuntimeException) {
                Timber.e(ex, "Unexpected value type for '$key' in profile; skipping")
                reader.skipValue()
            }
        }
        reader.endObject()
        // Each identity is given the entry's id and eventId here, after the object is complete,
        // whatever order the keys arrived in.
        for (identity in identities) {
            identity.userId = entry.id
            identity.eventId = entry.eventId
        }
        return PackedEventDirectoryEntry(entry, identities)
    }

    /**
     * Joins the string elements with commas and places a separator only between elements.
     * JsonReader.nextString also accepts numeric tokens and returns their text.
     */
    @Throws(IOException::class)
    private fun concatenateStringArray(reader: JsonReader): String {
        val sb = StringBuilder()
        reader.beginArray()
        while (reader.hasNext()) {
            if (sb.isNotEmpty()) {
                sb.append(',')
            }
            sb.append(reader.nextString())
        }
        reader.endArray()
        return sb.toString()
    }


    /**
     * Reads one social identity object. userId and eventId are not set here; readProfile fills
     * them in afterward.
     */
    @Throws(IOException::class)
    private fun readExternalIdentity(reader: JsonReader): SocialExternalIdentity {
        val s = SocialExternalIdentity()
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            if (key.equals("source", ignoreCase = true)) {
                s.source = reader.nextString()
            } else if (key.equals("name", ignoreCase = true)) {
                s.name = reader.nextString()
            } else if (key.equals("value", ignoreCase = true)) {
                s.value = reader.nextString()
            } else if (key.equals("key", ignoreCase = true)) {
                s.key = reader.nextString()
            } else if (key.equals("provider", ignoreCase = true)) {
                s.provider = reader.nextString()
            } else if (key.equals("url", ignoreCase = true)) {
                s.url = reader.nextString()
            } else {
                Timber.w("Unrecognized key '$key' in external identity; skipping")
                reader.skipValue()
            }
        }
        reader.endObject()
        return s
    }

    /**
     * Reads an array of strings listing IDs of deleted profiles.
     */
    @Throws(IOException::class)
    private fun readDeletedIds(reader: JsonReader): List<String> {
        val ids: MutableList<String> = ArrayList()
        reader.beginArray()
        while (reader.hasNext()) {
            // Each element must be a string or a number. A JSON null or an object here throws, and
            // the error reaches readJsonStream's caller.
            ids.add(reader.nextString())
        }
        reader.endArray()
        return ids
    }
}
