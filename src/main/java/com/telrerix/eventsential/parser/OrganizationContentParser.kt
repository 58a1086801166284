/*
 * Turns one page of organization content JSON into a PackedOrganizationContentSet, filling that
 * set in place as the stream is read. readContent walks the root object. It sends "items" to
 * parseItems, which reads each item's fields into locals, routes "custom" items to content.items
 * and "resource" items to content.resources, and records which tags each item carries. parseTags
 * adds every tag to content.tags and returns link rows, which parseItems completes with the item's
 * id. parseTagGroups returns groups that readContent appends. Keys match case-insensitively, JSON
 * nulls are skipped, and unknown keys are logged and skipped. Once the root closes,
 * latestVersionInThisPage is taken from the last custom item, or falls back to the server's
 * lastVersion.
 */
package com.telrerix.eventsential.parser

import android.util.JsonReader
import android.util.JsonToken
import com.telrerix.eventsential.greendao.CustomListItem
import com.telrerix.eventsential.greendao.TenantCustomListItemTag
import com.telrerix.eventsential.greendao.TenantResource
import com.telrerix.eventsential.greendao.TenantTag
import com.telrerix.eventsential.greendao.TenantTagGroup
import com.telrerix.eventsential.model.PackedOrganizationContentSet
import com.telrerix.eventsential.util.Tools
import timber.log.Timber
import java.io.IOException
import java.util.Date

/**
 * Parser for content downloaded from the Year-Round Content service.
 */
class OrganizationContentParser {
    /**
     * Returns content information packaged with the organization information.
     */
    @Throws(IOException::class)
    fun readContent(tenantId: Long, previewCode: String?, reader: JsonReader): PackedOrganizationContentSet {
        // tenantId and previewCode come from the caller rather than from the JSON. They are set
        // before any key is read.
        val content = PackedOrganizationContentSet().apply {
            this.tenantId = tenantId
            this.previewCode = previewCode
        }
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            if (key.equals("items", ignoreCase = true)) {
                // The list parseItems returns is ignored here. Its items, resources, tags and tag
                // links reach the caller only through the content object that parseItems changes
                // in place.
                parseItems(content, reader)
            } else if (key.equals("deletedItemIDs", ignoreCase = true)) {
                reader.beginArray()
                while (reader.hasNext()) {
                    // Every element is read with nextLong. JsonReader accepts a quoted number
                    // here, but a non-numeric string throws and the error leaves readContent.
                    content.deletedItemIds.add(reader.nextLong())
                }
                reader.endArray()
            } else if (key.equals("tagGroups", ignoreCase = true)) {
                // hasTagInfo is set as soon as the key is present, even when the array is empty.
                // This distinguishes a response that carried tag data from one that did not.
                content.hasTagInfo = true
                content.tagGroups.addAll(parseTagGroups(reader))
            } else if (key.equals("lastVersion", ignoreCase = true)) {
                content.latestVersionOnServer = reader.nextString()
            } else if (key.equals("changesAfterVersion", ignoreCase = true)) {
                content.changesAfterVersion = reader.nextString()
            } else if (key.equals("nextPageURL", ignoreCase = true)) {
                content.nextPageUrl = reader.nextString()
            } else if (key.equals("remainingPages", ignoreCase = true)) {
                content.remainingPages = reader.nextInt()
            } else {
                Timber.w("Unrecognized key '$key' in root; skipping")
                reader.skipValue()
            }
        }
        reader.endObject()

        // Only content.items is looked at, so resources never supply the page version. For
        // example, custom items with versions "5" then "7" give "7". A page holding only
        // resources, or no items at all, takes latestVersionOnServer, which stays null if
        // lastVersion was absent or null.
        if (!content.items.isEmpty()) {
            content.latestVersionInThisPage = content.items.last().version
        } else {
            content.latestVersionInThisPage = content.latestVersionOnServer
        }

        return content
    }

    @Throws(IOException::class)
    private fun parseItems(content: PackedOrganizationContentSet, reader: JsonReader): List<CustomListItem> {
        val results: List<CustomListItem> = ArrayList()

        // The items array
        reader.beginArray()
        while (reader.hasNext()) {
            // Individual Item
            var itemTags: MutableList<TenantCustomListItemTag> = ArrayList()
            reader.beginObject()

            // Item details
            var itemId: Long? = null
            var itemType: String? = null
            var name: String? = null
            var aboutContent: String? = null
            var custom1: String? = null
            var custom2: String? = null
            var logoImageUrl: String? = null
            var photoImageUrl: String? = null
            var itemUrl: String? = null
            var startTime: Date? = null
            var endTime: Date? = null
            var overrideTimeZone: String? = null
            var tenantId: Long? = null
            var isActive: Boolean? = null
            var phone: String? = null
            var email: String? = null
            var version: String? = null
            var createdOn: Date? = null
            var updatedOn: Date? = null
            var isGateway = false
            var relatedItemIds: String? = null
            var listDefinitionId: String? = null
            var keywords: String? = null
            var sorting: String? = null
            var associatedAssetUrl: String? = null

            while (reader.hasNext()) {
                val key = reader.nextName()
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    continue
                }
                if (key.equals("itemType", ignoreCase = true)) {
                    itemType = reader.nextString()
                } else if (key.equals("id", ignoreCase = true)) {
                    itemId = reader.nextLong()
                } else if (key.equals("organizationID", ignoreCase = true)) {
                    tenantId = reader.nextLong()
                } else if (key.equals("name", ignoreCase = true)) {
                    name = reader.nextString()
                } else if (key.equals("aboutContent", ignoreCase = true)) {
                    aboutContent = reader.nextString()
                } else if (key.equals("custom1", ignoreCase = true)) {
                    custom1 = reader.nextString()
                } else if (key.equals("custom2", ignoreCase = true)) {
                    custom2 = reader.nextString()
                } else if (key.equals("isActive", ignoreCase = true)) {
                    isActive = reader.nextBoolean()
                } else if (key.equals("createdOn", ignoreCase = true)) {
                    // Unlike DirectoryParser, this date parse has no try around it. Any exception
                    // Tools.parseDateString throws here ends the whole readContent call.
                    createdOn = Tools.parseDateString(reader.nextString(), null)
                } else if (key.equals("updatedOn", ignoreCase = true)) {
                    updatedOn = Tools.parseDateString(reader.nextString(), null)
                } else if (key.equals("version", ignoreCase = true)) {
                    version = reader.nextString()
                } else if (key.equals("relatedItemIDs", ignoreCase = true)) {
                    val ids: MutableList<Long?> = ArrayList()
                    reader.beginArray()
                    while (reader.hasNext()) {
                        ids.add(reader.nextLong())
                    }
                    reader.endArray()
                    // The ids are joined with "|". For example, [12, 40, 7] becomes "12|40|7", and
                    // an empty array becomes "".
                    relatedItemIds = ids.joinToString("|")
                } else if (key.equals("listDefinitionID", ignoreCase = true)) {
                    listDefinitionId = reader.nextString()
                } else if (key.equals("photoImageURL", ignoreCase = true)) {
                    photoImageUrl = reader.nextString()
                } else if (key.equals("logoImageURL", ignoreCase = true)) {
                    logoImageUrl = reader.nextString()
                } else if (key.equals("startTime", ignoreCase = true)) {
                    startTime = Tools.parseDateString(reader.nextString(), null)
                } else if (key.equals("endTime", ignoreCase = true)) {
                    endTime = Tools.parseDateString(reader.nextString(), null)
                } else if (key.equals("overrideTimeZone", ignoreCase = true)) {
                    overrideTimeZone = reader.nextString()
                } else if (key.equals("websiteURL", ignoreCase = true)) {
                    itemUrl = reader.nextString()
                } else if (key.equals("phone", ignoreCase = true)) {
                    phone = reader.nextString()
                } else if (key.equals("email", ignoreCase = true)) {
                    email = reader.nextString()
                } else if (key.equals("sorting", ignoreCase = true)) {
                    sorting = reader.nextString()
                } else if (key.equals("keywords", ignoreCase = true)) {
                    keywords = reader.nextString()
                } else if (key.equals("tags", ignoreCase = true)) {
                    // Not formally an object in our model
                    content.hasTagInfo = true
                    // parseTags also appends each tag to content.tags. The returned rows only hold
                    // tag ids until the item's id is known.
                    itemTags.addAll(parseTags(content, reader))
                } else if (key.equals("associatedAssetURL", ignoreCase = true)) {
                    associatedAssetUrl = reader.nextString()
                } else if (key.equals("isGateway", ignoreCase = true)) {
                    isGateway = reader.nextBoolean()
                } else {
                    Timber.w("Unrecognized key '$key' in custom content item; skipping")
                    reader.skipValue()
                }
            }
            reader.endObject()

            // Tag links are stored only for items that have an id, and they are keyed by that id,
            // so a repeated id replaces the earlier list. This step runs before the type check, so
            // items of an unrecognized type still get their links recorded.
            if (itemId != null) {
                for (itemTag in itemTags) {
                    itemTag.customListItemId = itemId
                }
                content.itemTagRelationships[itemId] = itemTags
            }

            // The type is compared case-sensitively, unlike the keys. "Custom" or a missing
            // itemType falls through to the warning branch and the item is dropped.
            if (itemType == "custom") {
                // Arguments are positional, and many neighbouring parameters are String?. The
                // order must match the CustomListItem constructor exactly, because a swap would
                // still compile. websiteURL is passed in the itemUrl slot.
                content.items.add(
                    CustomListItem(
                        itemId,
                        listDefinitionId,
                        null,
                        tenantId,
                        itemType,
                        name,
                        aboutContent,
                        custom1,
                        custom2,
                        photoImageUrl,
                        startTime,
                        endTime,
                        overrideTimeZone,
                        logoImageUrl,
                        itemUrl,
                        phone,
                        email,
                        keywords,
                        sorting,
                        relatedItemIds,
                        isActive,
                        version,
                        null,
                        null,
                        null,
                        updatedOn,
                        false
                    )
                )
            } else if (itemType == "resource") {
                // Arguments are positional as well. This branch uses associatedAssetUrl, createdOn
                // and isGateway, and does not pass the time or contact fields.
                content.resources.add(
                    TenantResource(
                        itemId,
                        tenantId,
                        name,
                        associatedAssetUrl,
                        aboutContent,
                        custom1,
                        custom2,
                        isActive,
                        createdOn,
                        updatedOn,
                        version,
                        relatedItemIds,
                        isGateway
                    )
                )
            } else {
                Timber.w("Unrecognized custom content type '$itemType'; skipping")
            }
        }
        reader.endArray()
        return results
    }

    /**
     * Reads an array of tags attached to a content item.
     */
    @Throws(IOException::class)
    private fun parseTags(content: PackedOrganizationContentSet, reader: JsonReader): List<TenantCustomListItemTag> {
        // Each tag object yields two records: a TenantTag added to the shared content.tags, and a
        // link row returned to parseItems.
        val results: MutableList<TenantCustomListItemTag> = ArrayList()

        // Array of Tag
        reader.beginArray()
        while (reader.hasNext()) {
            // Individual tag
            reader.beginObject()

            // Reset for each tag. Any missing key leaves its value null, and that null is passed
            // on to TenantTag.
            var tagId: Long? = null
            var tagGroupId: Long? = null
            var tagLabel: String? = null
            var sortLabel: String? = null
            while (reader.hasNext()) {
                val key = reader.nextName()
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    continue
                }
                if (key.equals("id", ignoreCase = true)) {
                    tagId = reader.nextLong()
                } else if (key.equals("name", ignoreCase = true)) {
                    tagLabel = reader.nextString()
                } else if (key.equals("sortLabel", ignoreCase = true)) {
                    sortLabel = reader.nextString()
                } else if (key.equals("groupID", ignoreCase = true)) {
                    tagGroupId = reader.nextLong()
                } else {
                    Timber.w("Unrecognized key '$key' in year-round tag; skipping")
                    reader.skipValue()
                }
            }
            reader.endObject()

            // Add to overall tag set
            content.tags.add(TenantTag(tagId, tagGroupId, tagLabel, sortLabel))

            // Store the relationship between the tag detail for later (once we know the item's ID)
            results.add(TenantCustomListItemTag(null, null, tagId))
        }
        reader.endArray()
        return results
    }

    /**
     * Reads the "tagGroups" array and builds one TenantTagGroup per object. Any missing key leaves
     * its value null.
     */
    @Throws(IOException::class)
    private fun parseTagGroups(reader: JsonReader): List<TenantTagGroup> {
        val tagGroups: MutableList<TenantTagGroup> = ArrayList()

        // Array of Tag Group
        reader.beginArray()
        while (reader.hasNext()) {
            // Individual tag group
            reader.beginObject()

            var tagGroupId: Long? = null
            var tag: String? = null
            var organizationId: Long? = null
            var itemType: String? = null
            var sortOrder: Long? = null
            while (reader.hasNext()) {
                val key = reader.nextName()
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    continue
                }
                if (key.equals("id", ignoreCase = true)) {
                    tagGroupId = reader.nextLong()
                } else if (key.equals("name", ignoreCase = true)) {
                    tag = reader.nextString()
                } else if (key.equals("itemType", ignoreCase = true)) {
                    itemType = reader.nextString()
                } else if (key.equals("sortOrder", ignoreCase = true)) {
                    sortOrder = reader.nextLong()
                } else if (key.equals("organizationID", ignoreCase = true)) {
                    organizationId = reader.nextLong()
                } else {
                    Timber.w("Unrecognized key '$key' in year-round tag group; skipping")
                    reader.skipValue()
                }
            }
            reader.endObject()

            // Add to the list of tag groups
            tagGroups.add(TenantTagGroup(tagGroupId, organizationId, itemType, tag, null, sortOrder))
        }
        reader.endArray()
        return tagGroups
    }
}
