/*
 * Reads an array of people from a stream into a list of TenantSocialProfile entities, one per
 * element, in array order. readJsonStream walks the root array, and readContact fills one profile
 * from each object. It matches keys regardless of case, consumes nulls and skips unknown keys
 * after a warning.
 */
package com.telrerix.eventsential.parser

import android.util.JsonReader
import android.util.JsonToken
import com.telrerix.eventsential.greendao.TenantSocialProfile
import timber.log.Timber
import java.io.IOException

/**
 * Streaming parser for an organization's contacts (known contacts and user search). The root is
 * an array of people; each becomes a TenantSocialProfile of that organization.
 */
class OrgContactsParser {
    @Throws(IOException::class)
    fun readJsonStream(reader: JsonReader): List<TenantSocialProfile> {
        val contacts: MutableList<TenantSocialProfile> = ArrayList()
        // The root must be an array: an object root makes beginArray throw, and an empty array
        // gives an empty list.
        reader.beginArray()
        while (reader.hasNext()) {
            // Nothing is deduplicated by userID, so two entries for the same user give two
            // profiles.
            contacts.add(readContact(reader))
        }
        reader.endArray()
        return contacts
    }

    @Throws(IOException::class)
    private fun readContact(reader: JsonReader): TenantSocialProfile {
        // Fields absent or null in the JSON keep the entity's defaults (null). The API sends no
        // favourite flag; a contact isn't a favourite until the user marks one.
        val contact = TenantSocialProfile()
        contact.isFavorite = false
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            // The JSON name organization is stored as company, while organizationID goes to
            // tenantId.
            if (key.equals("userID", ignoreCase = true)) {
                contact.userId = reader.nextString()
            } else if (key.equals("organizationID", ignoreCase = true)) {
                contact.tenantId = reader.nextLong()
            } else if (key.equals("emailHash", ignoreCase = true)) {
                contact.emailHash = reader.nextString()
            } else if (key.equals("emailAddress", ignoreCase = true)) {
                contact.emailAddress = reader.nextString()
            } else if (key.equals("givenName", ignoreCase = true)) {
                contact.givenName = reader.nextString()
            } else if (key.equals("familyName", ignoreCase = true)) {
                contact.familyName = reader.nextString()
            } else if (key.equals("title", ignoreCase = true)) {
                contact.title = reader.nextString()
            } else if (key.equals("organization", ignoreCase = true)) {
                contact.company = reader.nextString()
            } else if (key.equals("pictureURL", ignoreCase = true)) {
                contact.pictureUrl = reader.nextString()
            } else if (key.equals("messagingOption", ignoreCase = true)) {
                // messagingOption must be a JSON boolean; anything else makes nextBoolean throw,
                // and no list is returned at all.
                contact.messagingOption = reader.nextBoolean()
            } else {
                Timber.w("Unrecognized key '$key' in contact; skipping")
                reader.skipValue()
            }
        }
        reader.endObject()
        return contact
    }
}
