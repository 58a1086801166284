/*
 * Turns server JSON describing organizations into PackedTenant bundles, each holding a Tenant plus
 * its events, menu items, menu groups, custom list definitions, user roles and identity sources,
 * all streamed through one android.util.JsonReader. Control goes from parseOrganizationList into
 * parseOrganization for each array element, which hands nested sections to the private helpers,
 * and each helper leaves the reader just past the value it was given. Every object loop follows
 * the same rules: key names match case-insensitively, a JSON null is consumed and the field is
 * left as it was, and unknown keys are logged and skipped. Each branch must consume exactly one
 * value, or the reader falls out of step with the document. Reader exceptions for malformed JSON
 * or mismatched token types are not caught here and reach the caller.
 */
package com.telrerix.eventsential.parser

import android.util.JsonReader
import android.util.JsonToken
import com.telrerix.eventsential.greendao.CustomListDefinition
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.IdentitySource
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.TenantNavMenuItem
import com.telrerix.eventsential.greendao.TenantNavMenuItemGroup
import com.telrerix.eventsential.model.PackedTenant
import com.telrerix.eventsential.util.Tools
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

/**
 * Parser for JSON describing organization lists
 */
class OrganizationsParser {
    /**
     * Shared by every instance: the date pattern used for event start and end dates, and a default
     * branding color kept as a Long because the literal is larger than Int.MAX_VALUE.
     */
    companion object {
        /**
         * Locale.US keeps digit parsing of the "yyyy-MM-dd" strings the same whatever the device
         * locale is.
         */
        private val ymdFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

        /**
         * The default branding color the app uses if it isn't set by the server.
         */
        private const val DEFAULT_BRANDING_COLOR = 0xFF1F7697
    }

    /**
     * Parses a JSON reader for an object holding an array of packed organization objects
     */
    fun parseOrganizationList(reader: JsonReader): List<PackedTenant> {
        // Stays empty, and is returned empty, when the object has no "organizations" key or that
        // key holds null.
        val packedTenants = ArrayList<PackedTenant>()

        // The top level must be an object; a bare array here makes JsonReader throw, because
        // beginObject only accepts an object start.
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()

            // Peeking before the switch lets every branch below assume a non-null value, so
            // nextString or nextBoolean never meets a null token.
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }

            when {
                // Each array element becomes one PackedTenant, in array order, with no
                // de-duplication by id.
                name.equals("organizations", ignoreCase = true) -> {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        packedTenants.add(parseOrganization(reader))
                    }
                    reader.endArray()
                }
                else -> {
                    // skipValue steps over a whole nested object or array, so unknown keys of any
                    // shape leave the reader positioned at the next name.
                    Timber.w("Unrecognized key '$name' in organization list; skipping")
                    reader.skipValue()
                }
            }
        }
        // endObject confirms that the object closed; trailing content after it is left for the
        // caller to deal with.
        reader.endObject()

        // The list is mutable but is returned through the read-only List type.
        return packedTenants
    }

    /**
     * Parses a JSON reader for a packed organization object
     */
    fun parseOrganization(reader: JsonReader): PackedTenant {
        // The Tenant is filled field by field and attached to packedTenant only after the object
        // closes, so the related lists and the tenant come from the same JSON object.
        val packedTenant = PackedTenant()
        val org = Tenant()
        // Records whether a "bolognaContent" key with a non-null value was seen; a null value is
        // skipped earlier and leaves this false.
        var hasBolognaContent = false

        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()

            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }

            when {
                // Listed explicitly so it is consumed without the unrecognized-key warning; the
                // tenant's identity comes from "id" instead.
                name.equals("organizationID", ignoreCase = true) -> {
                    // Don't need this.
                    reader.skipValue()
                }
                name.equals("id", ignoreCase = true) -> {
                    // nextLong also accepts a numeric string such as "42", since JsonReader parses
                    // string tokens when a long is requested.
                    org.id = reader.nextLong()
                }
                name.equals("name", ignoreCase = true) -> {
                    org.name = reader.nextString()
                }
                name.equals("logoURL", ignoreCase = true) -> {
                    org.logoUrl = reader.nextString()
                }
                name.equals("iconURL", ignoreCase = true) -> {
                    org.iconUrl = reader.nextString()
                }
                name.equals("brandingColor", ignoreCase = true) -> {
                    // toInt keeps only the low 32 bits of the Long default, which turns the 0xFF
                    // high byte into the sign bit and gives the negative Int form of that ARGB
                    // value. Unlike events, the tenant gets no preset color, so a missing or null
                    // key leaves Tenant's own default.
                    org.brandingColor = Tools.parseHexColor(reader.nextString(), DEFAULT_BRANDING_COLOR.toInt())
                }
                name.equals("searchKeywords", ignoreCase = true) -> {
                    // Lowercased with the device's default locale, so the stored keywords depend
                    // on that locale's case rules.
                    org.searchKeywords = reader.nextString()?.lowercase(Locale.getDefault())
                }
                name.equals("complete", ignoreCase = true) -> {
                    org.isComplete = reader.nextBoolean()
                }
                name.equals("isActive", ignoreCase = true) -> {
                    org.isActive = reader.nextBoolean()
                }
                name.equals("isPreview", ignoreCase = true) -> {
                    org.isPreview = reader.nextBoolean()
                }
                name.equals("events", ignoreCase = true) -> {
                    // Events are parsed in full here, so they are ready whatever order they appear
                    // in relative to the tenant's other keys.
                    packedTenant.events = parseEvents(reader)
                }
                name.equals("hasBologna", ignoreCase = true) -> {
                    org.hasBologna = reader.nextBoolean()
                }
                name.equals("bolognaContent", ignoreCase = true) -> {
                    // This call writes into both org and packedTenant (menu, list definitions),
                    // which is why both are passed rather than a value being returned.
                    parseBolognaContent(packedTenant, org, reader)
                    hasBolognaContent = true
                }
                name.equals("isBranded", ignoreCase = true) -> {
                    org.isBranded = reader.nextBoolean()
                }
                name.equals("appIconIdentifier", ignoreCase = true) -> {
                    org.appIconIdentifier = reader.nextString()
                }
                name.equals("userRoles", ignoreCase = true) -> {
                    // Roles are collected into a set; repeated role strings collapse to one entry.
                    packedTenant.userRoles = parseUserRoles(reader)
                }
                name.equals("identitySources", ignoreCase = true) -> {
                    packedTenant.identitySources = parseIdentitySources(reader)
                }
                name.equals("userHasIdentities", ignoreCase = true) -> {
                    org.userHasIdentities = reader.nextBoolean()
                }
                else -> {
                    Timber.w("Unrecognized key '$name' in organization object; skipping")
                    reader.skipValue()
                }
            }
        }
        // endObject has to come before the checks below, because only the whole object tells
        // whether "bolognaContent" appeared.
        reader.endObject()

        packedTenant.tenant = org

        // Checked after the loop so the result does not depend on key order. For example,
        // "hasBologna": true with no "bolognaContent" key sets the omitted flag; "hasBologna":
        // false, a null or a missing value does not, because only an exact true passes the == true
        // test.
        if (org.hasBologna == true && !hasBolognaContent) {
            // The JSON doesn't fully describe this tenant object
            packedTenant.bolognaContentIsOmitted = true
        }

        return packedTenant
    }

    /**
     * Parses the bolognaContent section of a tenant
     */
    private fun parseBolognaContent(packedTenant: PackedTenant, org: Tenant, reader: JsonReader) {
        // Fills both tenant fields and packedTenant collections from one nested object; keys
        // follow the same null-skip and warn-and-skip rules as the top level.
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()

            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }

            when {
                name.equals("organizationID", ignoreCase = true) -> {
                    // Don't need this.
                    reader.skipValue()
                }
                // Nested configuration objects are handed to helpers that write straight into org,
                // since they have no separate result type.
                name.equals("hasTwitter", ignoreCase = true) -> {
                    org.hasTwitter = reader.nextBoolean()
                }
                name.equals("twitterTimelineConfig", ignoreCase = true) -> {
                    parseTwitterTimelineConfig(org, reader)
                }
                name.equals("hasMemberCentric", ignoreCase = true) -> {
                    org.hasMemberCentric = reader.nextBoolean()
                }
                name.equals("memberCentricApp", ignoreCase = true) -> {
                    parseMemberCentricConfig(org, reader)
                }
                name.equals("hasAdvertising", ignoreCase = true) -> {
                    org.hasAdvertising = reader.nextBoolean()
                }
                name.equals("menu", ignoreCase = true) -> {
                    // parseMenu sets menuItems and menuItemGroups on packedTenant; a menu object
                    // without those keys leaves them unset.
                    parseMenu(packedTenant, reader)
                }
                name.equals("latestContentVersion", ignoreCase = true) -> {
                    org.latestServerContentVersion = reader.nextString()
                }
                name.equals("listDefinitions", ignoreCase = true) -> {
                    // A repeated "listDefinitions" key replaces the earlier list instead of adding
                    // to it.
                    packedTenant.customListDefinitions = parseListDefinitions(reader)
                }
                name.equals("lockedMenuInstructions", ignoreCase = true) -> {
                    org.lockedMenuInstructions = reader.nextString()
                }
                else -> {
                    Timber.w("Unrecognized key '$name' in bolognaContent object; skipping")
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
    }

    /**
     * Parses a JSON reader for an array of event objects
     */
    private fun parseEvents(reader: JsonReader): MutableList<Event> {
        // Each array element produces exactly one Event, in array order, even when the element is
        // an empty object.
        val events = ArrayList<Event>()

        reader.beginArray()
        while (reader.hasNext()) {
            // A fresh Event per element means fields never carry over from the previous event.
            val evt = Event()

            // Preset so that a missing or null "brandingColor" key still leaves the event with the
            // default color, because the null check skips the assignment below.
            evt.brandingColor = DEFAULT_BRANDING_COLOR.toInt()

            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()

                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    continue
                }

                when {
                    name.equals("id", ignoreCase = true) -> {
                        evt.id = reader.nextLong()
                    }
                    name.equals("organizationID", ignoreCase = true) -> {
                        // Links the event to its tenant using the server's value; the parser does
                        // not cross-check it against the enclosing organization's id.
                        evt.tenantId = reader.nextLong()
                    }
                    name.equals("name", ignoreCase = true) -> {
                        evt.name = reader.nextString()
                    }
                    name.equals("isActive", ignoreCase = true) -> {
                        evt.isActive = reader.nextBoolean()
                    }
                    name.equals("isPreview", ignoreCase = true) -> {
                        evt.isPreview = reader.nextBoolean()
                    }
                    name.equals("startDate", ignoreCase = true) -> {
                        // Both dates go through Tools.parseDateString with the shared "yyyy-MM-dd"
                        // format, and a new current-time Date is passed as the third argument.
                        evt.startDate = Tools.parseDateString(reader.nextString(), ymdFormat, Date())
                    }
                    name.equals("endDate", ignoreCase = true) -> {
                        evt.endDate = Tools.parseDateString(reader.nextString(), ymdFormat, Date())
                    }
                    name.equals("authentication", ignoreCase = true) -> {
                        evt.authentication = reader.nextString()
                    }
                    name.equals("authInstructions", ignoreCase = true) -> {
                        evt.authInstructions = reader.nextString()
                    }
                    name.equals("externalAuthLoginURL", ignoreCase = true) -> {
                        evt.externalAuthLoginUrl = reader.nextString()
                    }
                    name.equals("externalAuthSuccessURL", ignoreCase = true) -> {
                        evt.externalAuthSuccessUrl = reader.nextString()
                    }
                    name.equals("timeZoneName", ignoreCase = true) -> {
                        evt.timeZoneName = reader.nextString()
                    }
                    name.equals("searchKeywords", ignoreCase = true) -> {
                        // Unlike the tenant's keywords this has no safe call, which is possible
                        // because a null token was already skipped above; the lowercasing again
                        // uses the device's default locale.
                        evt.searchKeywords = reader.nextString().lowercase(Locale.getDefault())
                    }
                    name.equals("venue", ignoreCase = true) -> {
                        evt.venue = reader.nextString()
                    }
                    name.equals("locality", ignoreCase = true) -> {
                        evt.locality = reader.nextString()
                    }
                    name.equals("aboutContent", ignoreCase = true) -> {
                        evt.aboutContent = reader.nextString()
                    }
                    name.equals("logoURL", ignoreCase = true) -> {
                        evt.logoUrl = reader.nextString()
                    }
                    name.equals("authentication", ignoreCase = true) -> {
                        evt.authentication = reader.nextString()
                    }
                    name.equals("brandingColor", ignoreCase = true) -> {
                        // The same default as the preset above is passed to parseHexColor as its
                        // second argument.
                        evt.brandingColor = Tools.parseHexColor(reader.nextString(), DEFAULT_BRANDING_COLOR.toInt())
                    }
                    name.equals("eventCode", ignoreCase = true) -> {
                        // The JSON key "eventCode" is stored in the previewCode field.
                        evt.previewCode = reader.nextString()
                    }
                    name.equals("selectedByUser", ignoreCase = true) -> {
                        // Stores whether the server reports the user as having selected this
                        // event.
                        evt.isSelectedInApi = reader.nextBoolean()
                    }
                    name.equals("hasSocial", ignoreCase = true) -> {
                        evt.hasSocial = reader.nextBoolean()
                    }
                    name.equals("socialDefaults", ignoreCase = true) -> {
                        // Parsed inline: the three social default flags go straight onto the
                        // event, and unknown or null inner keys are handled by the same skip
                        // rules.
                        reader.beginObject()
                        while (reader.hasNext()) {
                            val innerName = reader.nextName()

                            if (reader.peek() == JsonToken.NULL) {
                                reader.nextNull()
                                continue
                            }

                            when {
                                innerName.equals("directoryOption", ignoreCase = true) -> {
                                    evt.socialDirectoryDefault = reader.nextBoolean()
                                }
                                innerName.equals("messagingOption", ignoreCase = true) -> {
                                    evt.socialMessagingDefault = reader.nextBoolean()
                                }
                                innerName.equals("showEmail", ignoreCase = true) -> {
                                    evt.socialShowEmailDefault = reader.nextBoolean()
                                }
                                else -> {
                                    Timber.w("Unrecognized key '$innerName' in socialDefaults object; skipping")
                                    reader.skipValue()
                                }
                            }
                        }
                        reader.endObject()
                    }
                    name.equals("timeDisplay", ignoreCase = true) -> {
                        evt.timeDisplay = reader.nextString()
                    }
                    name.equals("hasGamification", ignoreCase = true) -> {
                        evt.hasGamification = reader.nextBoolean()
                    }
                    else -> {
                        Timber.w("Unrecognized key '$name' in event object; skipping")
                        reader.skipValue()
                    }
                }
            }
            reader.endObject()

            // Added after endObject, so a malformed element throws before a half-filled event
            // reaches the list.
            events.add(evt)
        }
        reader.endArray()

        return events
    }

    /**
     * Parses the twitterTimelineConfig section of a tenant
     */
    private fun parseTwitterTimelineConfig(org: Tenant, reader: JsonReader) {
        // Writes the timeline settings straight onto the tenant; keys absent from the JSON leave
        // the tenant's existing values.
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()

            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }

            when {
                name.equals("type", ignoreCase = true) -> {
                    org.twitterTimelineType = reader.nextString()
                }
                name.equals("screenName", ignoreCase = true) -> {
                    // "screenName" and "searchQuery" both write twitterTimelineKeyword, so the one
                    // that comes last in the object wins. For example,
                    // {"screenName":"a","searchQuery":"b"} stores "b".
                    org.twitterTimelineKeyword = reader.nextString()
                }
                name.equals("searchQuery", ignoreCase = true) -> {
                    org.twitterTimelineKeyword = reader.nextString()
                }
                name.equals("includeReplies", ignoreCase = true) -> {
                    org.twitterTimelineIncludeReplies = reader.nextBoolean()
                }
                name.equals("includeRetweets", ignoreCase = true) -> {
                    org.twitterTimelineIncludeRetweets = reader.nextBoolean()
                }
                name.equals("resultsType", ignoreCase = true) -> {
                    org.twitterTimelineResultsType = reader.nextString()
                }
                else -> {
                    Timber.w("Unrecognized key '$name' in twitterTimelineConfig object; skipping")
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
    }

    /**
     * Parses the memberCentricApp section of a tenant
     */
    private fun parseMemberCentricConfig(org: Tenant, reader: JsonReader) {
        // Only the code, name, icon, store URL and package id are kept; the remaining known keys
        // are read and dropped.
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()

            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }

            when {
                // Listed explicitly so these known keys are skipped quietly instead of falling to
                // the else branch, which would log an unrecognized-key warning for each one.
                name.equals("communityName", ignoreCase = true) -> {
                    reader.skipValue()
                }
                name.equals("tenantCode", ignoreCase = true) -> {
                    org.memberCentricTenantCode = reader.nextString()
                }
                name.equals("appName", ignoreCase = true) -> {
                    org.memberCentricAppName = reader.nextString()
                }
                name.equals("iconURL", ignoreCase = true) -> {
                    org.memberCentricIconUrl = reader.nextString()
                }
                name.equals("playStoreURL", ignoreCase = true) -> {
                    org.memberCentricPlayStoreUrl = reader.nextString()
                }
                name.equals("launchPackage", ignoreCase = true) -> {
                    org.memberCentricPackageId = reader.nextString()
                }
                name.equals("appStoreURL", ignoreCase = true) -> {
                    reader.skipValue()
                }
                name.equals("launchURL", ignoreCase = true) -> {
                    reader.skipValue()
                }
                else -> {
                    Timber.w("Unrecognized key '$name' in memberCentricApp object; skipping")
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
    }

    /**
     * Parses the menu section of a tenant
     */
    private fun parseMenu(packedTenant: PackedTenant, reader: JsonReader) {
        // The two keys are independent, and either can be absent, in which case the matching
        // PackedTenant collection is not assigned here.
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()

            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }

            when {
                name.equals("items", ignoreCase = true) -> {
                    // Items and groups are linked only by each item's groupId value; no pairing
                    // between the two lists is done here.
                    packedTenant.menuItems = parseMenuItems(reader)
                }
                name.equals("groups", ignoreCase = true) -> {
                    packedTenant.menuItemGroups = parseMenuItemGroups(reader)
                }
                else -> {
                    Timber.w("Unrecognized key '$name' in menu object; skipping")
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
    }

    /**
     * Parses an array of menu item objects
     */
    private fun parseMenuItems(reader: JsonReader): MutableList<TenantNavMenuItem> {
        // Items are kept in JSON order; "sortOrder" is stored but the list is not sorted here.
        val items = ArrayList<TenantNavMenuItem>()

        reader.beginArray()
        while (reader.hasNext()) {
            val mi = TenantNavMenuItem()

            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()

                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    continue
                }

                when {
                    name.equals("type", ignoreCase = true) -> {
                        // Not used
                        reader.skipValue()
                    }
                    name.equals("id", ignoreCase = true) -> {
                        // The same server id is stored as both the entity id and orgItemId.
                        val id = reader.nextLong()
                        mi.id = id
                        mi.orgItemId = id
                    }
                    name.equals("name", ignoreCase = true) -> {
                        mi.name = reader.nextString()
                    }
                    name.equals("icon", ignoreCase = true) -> {
                        mi.icon = reader.nextString()
                    }
                    name.equals("sortOrder", ignoreCase = true) -> {
                        // nextInt throws if the number has a fractional part or lies outside the
                        // Int range.
                        mi.sortOrder = reader.nextInt()
                    }
                    name.equals("isEntry", ignoreCase = true) -> {
                        mi.isEntry = reader.nextBoolean()
                    }
                    name.equals("groupID", ignoreCase = true) -> {
                        mi.groupId = reader.nextLong()
                    }
                    name.equals("organizationID", ignoreCase = true) -> {
                        mi.tenantId = reader.nextLong()
                    }
                    name.equals("itemType", ignoreCase = true) -> {
                        mi.itemType = reader.nextString()
                    }
                    name.equals("href", ignoreCase = true) -> {
                        mi.href = reader.nextString()
                    }
                    name.equals("content", ignoreCase = true) -> {
                        mi.content = reader.nextString()
                    }
                    name.equals("listDefinitionID", ignoreCase = true) -> {
                        mi.listDefinitionId = reader.nextString()
                    }
                    name.equals("accessRequirements", ignoreCase = true) -> {
                        // Joins the string array with "|". For example, ["a","b"] becomes "a|b"
                        // and an empty array becomes "", so an individual value containing "|"
                        // cannot be told apart after joining.
                        val joinedString = ArrayList<String>()
                        reader.beginArray()
                        while (reader.hasNext()) {
                            joinedString.add(reader.nextString())
                        }
                        reader.endArray()
                        mi.accessRequirements = joinedString.joinToString("|")
                    }
                    name.equals("visibility", ignoreCase = true) -> {
                        mi.visibility = reader.nextString()
                    }
                    name.equals("isGateway", ignoreCase = true) -> {
                        mi.isGateway = reader.nextBoolean()
                    }
                    else -> {
                        Timber.w("Unrecognized key '$name' in menu item; skipping")
                        reader.skipValue()
                    }
                }
            }
            reader.endObject()

            // Avoid adding menu content items that exceed 1 million characters
            val contentLength = mi.content?.length ?: 0
            // The check runs after the whole object is read, because the content string has to be
            // fully consumed to keep the reader in step. A null content counts as length 0,
            // exactly 1,000,000 characters is kept, and 1,000,001 is dropped with a warning.
            if (contentLength > 1000000) {
                Timber.w("Omitting menu item ${mi.name} because its length is ${contentLength} characters, which exceeds the allowed limit of 1,000,000 characters")
            } else {
                // All other items are allowed to be added
                items.add(mi)
            }
        }
        reader.endArray()

        return items
    }

    /**
     * Parses an array of menu item group objects
     */
    private fun parseMenuItemGroups(reader: JsonReader): MutableList<TenantNavMenuItemGroup> {
        // Each group element becomes one TenantNavMenuItemGroup; only id, name and tenant id are
        // kept.
        val groups = ArrayList<TenantNavMenuItemGroup>()

        reader.beginArray()
        while (reader.hasNext()) {
            val mig = TenantNavMenuItemGroup()

            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()

                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    continue
                }

                when {
                    name.equals("type", ignoreCase = true) -> {
                        // Not used
                        reader.skipValue()
                    }
                    name.equals("id", ignoreCase = true) -> {
                        // Groups are matched to menu items through this id and the items' groupId.
                        mig.id = reader.nextLong()
                    }
                    name.equals("name", ignoreCase = true) -> {
                        mig.name = reader.nextString()
                    }
                    name.equals("organizationID", ignoreCase = true) -> {
                        mig.tenantId = reader.nextLong()
                    }
                    else -> {
                        Timber.w("Unrecognized key '$name' in menu item group; skipping")
                        reader.skipValue()
                    }
                }
            }
            reader.endObject()

            groups.add(mig)
        }
        reader.endArray()

        return groups
    }

    /**
     * Parses an array of custom list definition objects
     */
    private fun parseListDefinitions(reader: JsonReader): MutableList<CustomListDefinition> {
        // One CustomListDefinition per array element, in array order; the array fields are
        // flattened into "|"-joined strings.
        val definitions = ArrayList<CustomListDefinition>()

        reader.beginArray()
        while (reader.hasNext()) {
            val def = CustomListDefinition()

            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()

                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    continue
                }

                when {
                    name.equals("id", ignoreCase = true) -> {
                        // Read with nextString, so a numeric JSON id is stored in its string form,
                        // unlike the numeric ids used elsewhere in this parser.
                        def.id = reader.nextString()
                    }
                    name.equals("name", ignoreCase = true) -> {
                        def.name = reader.nextString()
                    }
                    name.equals("organizationID", ignoreCase = true) -> {
                        def.tenantId = reader.nextLong()
                    }
                    name.equals("headerImageURL", ignoreCase = true) -> {
                        def.headerImageUrl = reader.nextString()
                    }
                    name.equals("headerText", ignoreCase = true) -> {
                        def.headerText = reader.nextString()
                    }
                    name.equals("includedFields", ignoreCase = true) -> {
                        val fields = ArrayList<String>()
                        reader.beginArray()
                        while (reader.hasNext()) {
                            fields.add(reader.nextString())
                        }
                        reader.endArray()
                        // Same flattening as accessRequirements: ["x","y"] becomes "x|y" and an
                        // empty array becomes "".
                        def.includedFields = fields.joinToString("|")
                    }
                    name.equals("listDisplayFields", ignoreCase = true) -> {
                        val fields = ArrayList<String>()
                        reader.beginArray()
                        while (reader.hasNext()) {
                            fields.add(reader.nextString())
                        }
                        reader.endArray()
                        def.listDisplayFields = fields.joinToString("|")
                    }
                    name.equals("sortByFields", ignoreCase = true) -> {
                        // The sort spec is encoded into a single string by parseSortByFields.
                        def.sortByFields = parseSortByFields(reader)
                    }
                    name.equals("dateStyle", ignoreCase = true) -> {
                        def.dateStyle = reader.nextString()
                    }
                    name.equals("hideTimeComponents", ignoreCase = true) -> {
                        def.hideTimeComponents = reader.nextBoolean()
                    }
                    name.equals("defaultTimeZone", ignoreCase = true) -> {
                        def.defaultTimeZone = reader.nextString()
                    }
                    name.equals("custom1Label", ignoreCase = true) -> {
                        def.custom1Label = reader.nextString()
                    }
                    name.equals("custom2Label", ignoreCase = true) -> {
                        def.custom2Label = reader.nextString()
                    }
                    name.equals("relatedItemTypes", ignoreCase = true) -> {
                        val types = ArrayList<String>()
                        reader.beginArray()
                        while (reader.hasNext()) {
                            types.add(reader.nextString())
                        }
                        reader.endArray()
                        def.relatedItemTypes = types.joinToString("|")
                    }
                    name.equals("resourceRequirementID", ignoreCase = true) -> {
                        def.resourceRequirementId = reader.nextString()
                    }
                    name.equals("isSelectable", ignoreCase = true) -> {
                        def.isSelectable = reader.nextBoolean()
                    }
                    name.equals("sortOrder", ignoreCase = true) -> {
                        def.sortOrder = reader.nextInt()
                    }
                    name.equals("isGrouped", ignoreCase = true) -> {
                        def.isGrouped = reader.nextBoolean()
                    }
                    name.equals("hideDetails", ignoreCase = true) -> {
                        def.hideDetails = reader.nextBoolean()
                    }
                    name.equals("resourceRequirementID", ignoreCase = true) -> {
                        def.resourceRequirementId = reader.nextString()
                    }
                    name.equals("resourceAccessInstructions", ignoreCase = true) -> {
                        def.resourceAccessInstructions = reader.nextString()
                    }
                    else -> {
                        Timber.w("Unrecognized key '$name' in custom list definition; skipping")
                        reader.skipValue()
                    }
                }
            }
            reader.endObject()

            definitions.add(def)
        }
        reader.endArray()

        return definitions
    }

    /**
     * Parses an array of sort-by field objects into a "field^isDescending" list joined by "|"
     */
    private fun parseSortByFields(reader: JsonReader): String {
        // Produces one string so the sort spec fits a single text field on CustomListDefinition.
        val fields = ArrayList<String>()

        reader.beginArray()
        while (reader.hasNext()) {
            reader.beginObject()

            // Reset for each element, so a missing "isDescending" means ascending and a missing
            // field never inherits the previous entry's name.
            var field: String? = null
            var isDescending = false

            while (reader.hasNext()) {
                val name = reader.nextName()

                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    continue
                }

                when {
                    name.equals("field", ignoreCase = true) -> {
                        field = reader.nextString()
                    }
                    name.equals("isDescending", ignoreCase = true) -> {
                        isDescending = reader.nextBoolean()
                    }
                    else -> {
                        Timber.w("Unrecognized key '$name' in custom list definition; skipping")
                        reader.skipValue()
                    }
                }
            }
            reader.endObject()

            // Entries whose field is null, empty or whitespace are dropped, while their
            // isDescending value is still consumed.
            if (!field.isNullOrBlank()) {
                // Found sort by field
                fields.add("${field}^${isDescending}")
            }
        }
        reader.endArray()

        // For example, [{"field":"name","isDescending":true},{"field":"date"}] gives
        // "name^true|date^false", and an empty array gives "".
        return fields.joinToString("|")
    }

    /**
     * Parses an array of String objects
     */
    private fun parseUserRoles(reader: JsonReader): MutableSet<String> {
        // A HashSet drops duplicates and does not keep the JSON order.
        val roles = HashSet<String>()

        reader.beginArray()
        while (reader.hasNext()) {
            // A null element in the array is not skipped here, so nextString would throw on it.
            roles.add(reader.nextString())
        }
        reader.endArray()

        return roles
    }

    /**
     * Parses an array of identitySource objects
     */
    private fun parseIdentitySources(reader: JsonReader): MutableList<IdentitySource> {
        // Builds one IdentitySource per array element, using the same null-skip and warn-and-skip
        // rules as the other object loops.
        val sources = ArrayList<IdentitySource>()

        reader.beginArray()
        while (reader.hasNext()) {
            val source = IdentitySource()
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()

                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    continue
                }

                when {
                    name.equals("sourceId", ignoreCase = true) -> {
                        // "sourceId" and "organizationId" use nextLong, which also accepts numeric
                        // strings.
                        source.sourceId = reader.nextLong()
                    }
                    name.equals("organizationId", ignoreCase = true) -> {
                        source.tenantId = reader.nextLong()
                    }
                    name.equals("supportsAuthentication", ignoreCase = true) -> {
                        source.supportsAuthentication = reader.nextBoolean()
                    }
                    name.equals("supportsEmailLookup", ignoreCase = true) -> {
                        source.supportsEmailLookup = reader.nextBoolean()
                    }
                    name.equals("profileCardTitle", ignoreCase = true) -> {
                        source.profileCardTitle = reader.nextString()
                    }
                    name.equals("cardDescriptionUnlinked", ignoreCase = true) -> {
                        source.cardDescriptionUnlinked = reader.nextString()
                    }
                    name.equals("cardDescriptionLinked", ignoreCase = true) -> {
                        source.cardDescriptionLinked = reader.nextString()
                    }
                    name.equals("emailInstructions", ignoreCase = true) -> {
                        source.emailInstructions = reader.nextString()
                    }
                    else -> {
                        Timber.w("Unrecognized key '$name' in identitySource object; skipping")
                        reader.skipValue()
                    }
                }
            }
            reader.endObject()
            // Added only once the object has closed, so every source in the list has been read
            // completely.
            sources.add(source)
        }
        reader.endArray()

        return sources
    }
}
