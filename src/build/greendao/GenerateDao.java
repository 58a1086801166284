/*
 * Builds the schema of the app's SQLite database in memory as greenDAO Entity objects, then hands
 * it to DaoGenerator, which writes the entity classes and DAOs. main declares one entity after
 * another. The helpers at the bottom add runs of same-typed properties in argument order, and that
 * order becomes the order of fields, columns and constructor arguments. Relations and unique
 * indexes take Property objects kept in locals, so a foreign key has to be declared, and its
 * Property kept, before the relation that uses it. Entities carrying hand-written members name a
 * base class that the generated class extends.
 */
import java.io.File;

import org.greenrobot.greendao.generator.DaoGenerator;
import org.greenrobot.greendao.generator.Entity;
import org.greenrobot.greendao.generator.Index;
import org.greenrobot.greendao.generator.Property;
import org.greenrobot.greendao.generator.Schema;

/**
 * Schema of the app's greenDAO database. The build runs this file with greendao-generator 3.3.0
 * (and freemarker) on the class path, passing the output folder as args[0]:
 * entities go to package greendao, DAOs, DaoSession and DaoMaster to greendao.dao.
 *
 * Each block adds one entity's properties in the order of its all-properties constructor, which
 * the call sites use positionally, so keep the order when adding a property. Names give the
 * getter/setter (getIsActive), the DAO constant (Properties.IsActive) and the column (IS_ACTIVE).
 * Members the generator can't make live in the hand-written classes of greendao.base.
 */
public class GenerateDao {

    /**
     * Entities go straight into this package; the DAOs go into its dao subpackage, set just below.
     */
    static final String PKG = "com.telrerix.eventsential.greendao";
    /**
     * Ends with a dot, so BASE + "TenantBase" names the class TenantBase in the base subpackage.
     */
    static final String BASE = PKG + ".base.";

    // Bump when the schema changes: the open helper then drops and recreates the tables.
    static final int SCHEMA_VERSION = 1;

    public static void main(String[] args) throws Exception {
        // No property below is marked notNull, so every generated field and getter has a boxed or
        // object type such as Long, Integer or Boolean that can be null; code unboxing them must
        // allow for that.
        Schema schema = new Schema(SCHEMA_VERSION, PKG);
        // Without this call the DAOs would be generated into the entity package.
        schema.setDefaultJavaPackageDao(PKG + ".dao");

        // ---- Organisation (tenant) level ----

        Entity tenant = schema.addEntity("Tenant");
        // Only the name is used, in the generated extends clause, so TenantBase has to exist under
        // exactly this name when the generated code compiles.
        tenant.setSuperclass(BASE + "TenantBase");
        // Active entities get refresh, update and delete methods that go through the DaoSession
        // the entity is attached to, such as one loaded through its DAO; on a detached entity they
        // throw.
        tenant.setActive(true); // callers use tenant.refresh()
        // Tenant's key is this Long id; Event's tenantId refers to it through the to-one relation
        // declared in the Event block.
        tenant.addLongProperty("id").primaryKey();
        // strings() adds in argument order, so after id the constructor takes name,
        // searchKeywords, iconUrl, logoUrl and appIconIdentifier in that order.
        strings(tenant, "name", "searchKeywords", "iconUrl", "logoUrl", "appIconIdentifier");
        tenant.addIntProperty("brandingColor");
        booleans(tenant, "isActive", "isPreview", "isComplete", "isBranded", "hasBologna", "hasAdvertising",
                "hasMemberCentric", "hasTwitter", "twitterTimelineIncludeReplies", "twitterTimelineIncludeRetweets",
                "userHasIdentities");
        // A Date property: greenDAO stores it as milliseconds in an integer column and hands back
        // a java.util.Date.
        tenant.addDateProperty("lastUpdated");
        strings(tenant, "previewCode", "alertsLatestVersion", "latestServerContentVersion", "lockedMenuInstructions",
                "memberCentricAppName", "memberCentricIconUrl", "memberCentricPackageId", "memberCentricPlayStoreUrl",
                "memberCentricTenantCode", "twitterTimelineKeyword", "twitterTimelineResultsType", "twitterTimelineType");

        Entity selectedTenant = schema.addEntity("SelectedTenant");
        // The tenant id itself is the key, so there is at most one row per tenant.
        selectedTenant.addLongProperty("tenantId").primaryKey();
        selectedTenant.addBooleanProperty("isActive");
        selectedTenant.addDateProperty("updatedOn");
        booleans(selectedTenant, "isModified", "hasShownWidgetOnboarding");

        Entity tenantAlert = schema.addEntity("TenantAlert");
        tenantAlert.addLongProperty("id").primaryKey();
        tenantAlert.addLongProperty("tenantId");
        tenantAlert.addStringProperty("title");
        tenantAlert.addDateProperty("datestamp");
        tenantAlert.addStringProperty("text");
        booleans(tenantAlert, "isUrgent", "seen", "isActive");
        // TenantAlert keeps both a Date datestamp and this separate Long timestamp.
        tenantAlert.addLongProperty("timestamp");
        strings(tenantAlert, "version", "accessRequirements");

        Entity tenantNavMenuItemGroup = schema.addEntity("TenantNavMenuItemGroup");
        tenantNavMenuItemGroup.addLongProperty("id").primaryKey();
        tenantNavMenuItemGroup.addStringProperty("name");
        // No relation runs from a group to its items; only the group to-one on TenantNavMenuItem
        // links the two.
        tenantNavMenuItemGroup.addLongProperty("tenantId");

        Entity tenantNavMenuItem = schema.addEntity("TenantNavMenuItem");
        tenantNavMenuItem.addLongProperty("id").primaryKey();
        tenantNavMenuItem.addLongProperty("tenantId");
        strings(tenantNavMenuItem, "name", "icon", "href", "content", "itemType", "listDefinitionId",
                "accessRequirements", "visibility");
        tenantNavMenuItem.addBooleanProperty("isEntry");
        // Kept as a Property so the to-one relation at the end of this block can use groupId as
        // its foreign key.
        Property tenantNavMenuItemGroupId = tenantNavMenuItem.addLongProperty("groupId").getProperty();
        tenantNavMenuItem.addLongProperty("orgItemId");
        tenantNavMenuItem.addIntProperty("sortOrder");
        tenantNavMenuItem.addBooleanProperty("isGateway");
        // getGroup() loads the TenantNavMenuItemGroup whose id equals this item's groupId and
        // returns null when groupId is null; setGroup() also writes groupId.
        tenantNavMenuItem.addToOne(tenantNavMenuItemGroup, tenantNavMenuItemGroupId, "group");

        Entity tenantPushPreferences = schema.addEntity("TenantPushPreferences");
        // Keyed by tenantId, one row of push settings per tenant.
        tenantPushPreferences.addLongProperty("tenantId").primaryKey();
        booleans(tenantPushPreferences, "announcements", "privateMessages");

        Entity tenantResource = schema.addEntity("TenantResource");
        tenantResource.addLongProperty("id").primaryKey();
        tenantResource.addLongProperty("tenantId");
        strings(tenantResource, "name", "associatedAssetUrl", "aboutContent", "custom1", "custom2");
        tenantResource.addBooleanProperty("isActive");
        dates(tenantResource, "createdOn", "updatedOn");
        strings(tenantResource, "version", "relatedItemIds");
        tenantResource.addBooleanProperty("isGateway");

        Entity tenantSocialProfile = schema.addEntity("TenantSocialProfile");
        tenantSocialProfile.addLongProperty("id").primaryKey();
        Property tenantSocialProfileUserId = tenantSocialProfile.addStringProperty("userId").getProperty();
        // Both are kept so the unique index below can cover them; its columns run userId, then
        // tenantId.
        Property tenantSocialProfileTenantId = tenantSocialProfile.addLongProperty("tenantId").getProperty();
        // One profile per person and organization: rows stored again without their key replace it.
        unique(tenantSocialProfile, tenantSocialProfileUserId, tenantSocialProfileTenantId);
        strings(tenantSocialProfile, "emailHash", "givenName", "familyName", "title", "company", "pictureUrl",
                "emailAddress");
        booleans(tenantSocialProfile, "messagingOption", "isFavorite", "isKnownContact");
        tenantSocialProfile.addDateProperty("lastViewedConversation");

        Entity tenantTag = schema.addEntity("TenantTag");
        tenantTag.addLongProperty("id").primaryKey();
        // groupId is the foreign key that TenantTagGroup's tags list reads; TenantTag has no
        // to-one back to its group.
        Property tenantTagGroupId = tenantTag.addLongProperty("groupId").getProperty();
        strings(tenantTag, "name", "sortLabel");

        Entity tenantTagGroup = schema.addEntity("TenantTagGroup");
        tenantTagGroup.addLongProperty("id").primaryKey();
        tenantTagGroup.addLongProperty("tenantId");
        strings(tenantTagGroup, "itemType", "name", "role");
        // sortOrder here is a Long, unlike the Integer sortOrder of most other entities.
        tenantTagGroup.addLongProperty("sortOrder");
        // getTags() returns the TenantTag rows whose groupId equals this group's id. The list is
        // loaded on the first call and then kept, and resetTags() drops it so the next call
        // reloads.
        tenantTagGroup.addToMany(tenantTag, tenantTagGroupId, "tags");

        Entity widget = schema.addEntity("Widget");
        widget.addLongProperty("id").primaryKey();
        widget.addStringProperty("widgetType");
        widget.addLongProperty("tenantId");

        Entity identitySource = schema.addEntity("IdentitySource");
        // Keyed by sourceId; OrgExternalIdentity has a sourceId column too, but no relation is
        // declared between the two.
        identitySource.addLongProperty("sourceId").primaryKey();
        identitySource.addLongProperty("tenantId");
        strings(identitySource, "profileCardTitle", "cardDescriptionLinked", "cardDescriptionUnlinked",
                "emailInstructions");
        booleans(identitySource, "supportsAuthentication", "supportsEmailLookup");

        Entity orgExternalIdentity = schema.addEntity("OrgExternalIdentity");
        // A String primary key, so ids come from the code that stores the row rather than from the
        // database.
        orgExternalIdentity.addStringProperty("id").primaryKey();
        longs(orgExternalIdentity, "sourceId", "tenantId");
        strings(orgExternalIdentity, "linkMethod", "externalKey", "authIdentifier", "emailAddress");
        orgExternalIdentity.addBooleanProperty("isActive");

        // ---- Custom content lists ----

        Entity customListDefinition = schema.addEntity("CustomListDefinition");
        customListDefinition.setSuperclass(BASE + "CustomListDefinitionBase");
        // The key is a String; the listDefinitionId columns of TenantNavMenuItem and
        // CustomListItem are Strings as well, with no relation declared to this entity.
        customListDefinition.addStringProperty("id").primaryKey();
        longs(customListDefinition, "tenantId", "eventId");
        strings(customListDefinition, "name", "dateStyle", "defaultTimeZone", "headerImageUrl", "headerText",
                "custom1Label", "custom2Label", "includedFields", "listDisplayFields", "sortByFields",
                "relatedItemTypes", "resourceAccessInstructions", "resourceRequirementId");
        customListDefinition.addIntProperty("sortOrder");
        booleans(customListDefinition, "hideDetails", "hideTimeComponents", "isGrouped", "isSelectable");

        Entity customListItemTag = schema.addEntity("CustomListItemTag");
        customListItemTag.addLongProperty("id").primaryKey();
        // Foreign key for CustomListItem's tags list; tagId is a plain column.
        Property customListItemTagItemId = customListItemTag.addLongProperty("customListItemId").getProperty();
        customListItemTag.addLongProperty("tagId");

        Entity tenantCustomListItemTag = schema.addEntity("TenantCustomListItemTag");
        tenantCustomListItemTag.addLongProperty("id").primaryKey();
        // Foreign key for CustomListItem's tenantTags list; both tag tables hang off the same
        // CustomListItem id.
        Property tenantCustomListItemTagItemId = tenantCustomListItemTag.addLongProperty("customListItemId").getProperty();
        tenantCustomListItemTag.addLongProperty("tenantTagId");

        Entity customListItem = schema.addEntity("CustomListItem");
        // Like the other base classes, CustomListItemBase must exist under this exact name for the
        // generated class to compile.
        customListItem.setSuperclass(BASE + "CustomListItemBase");
        customListItem.addLongProperty("id").primaryKey();
        strings(customListItem, "listDefinitionId", "subType");
        customListItem.addLongProperty("tenantId");
        strings(customListItem, "itemType", "name", "aboutContent", "custom1", "custom2", "photoImageUrl");
        dates(customListItem, "startTime", "endTime");
        strings(customListItem, "overrideTimeZone", "logoImageUrl", "websiteUrl", "phone", "email", "keywords",
                "sorting", "relatedItemIds");
        customListItem.addBooleanProperty("isActive");
        customListItem.addStringProperty("version");
        customListItem.addIntProperty("interestLevel");
        strings(customListItem, "handoutIds", "sortKey");
        customListItem.addDateProperty("updatedOn");
        customListItem.addBooleanProperty("isModified");
        customListItem.addToMany(customListItemTag, customListItemTagItemId, "tags");
        // getTags() and getTenantTags() each load their own rows by customListItemId and cache
        // them separately, so each needs its own reset call to reload.
        customListItem.addToMany(tenantCustomListItemTag, tenantCustomListItemTagItemId, "tenantTags");

        // ---- Events ----

        Entity beacon = schema.addEntity("Beacon");
        beacon.addLongProperty("id").primaryKey();
        // Foreign key for Event's beacons list.
        Property beaconEventId = beacon.addLongProperty("eventId").getProperty();
        beacon.addStringProperty("uuid");
        ints(beacon, "major", "minor");
        beacon.addDateProperty("lastDetected");

        Entity navMenuItem = schema.addEntity("NavMenuItem");
        // NavMenuItem declares no primary key, so its rows are told apart only by their column
        // values; eventId links them into Event's navMenuItems list.
        Property navMenuItemEventId = navMenuItem.addLongProperty("eventId").getProperty();
        navMenuItem.addLongProperty("eventItemId");
        strings(navMenuItem, "href", "icon", "title");

        // Property order follows the field-by-field copy in EventsFragment.
        Entity event = schema.addEntity("Event");
        event.setSuperclass(BASE + "EventBase");
        event.addLongProperty("id").primaryKey();
        // Kept for the tenant to-one declared at the end of this block.
        Property eventTenantId = event.addLongProperty("tenantId").getProperty();
        event.addStringProperty("name");
        dates(event, "startDate", "endDate");
        strings(event, "venue", "locality", "timeZoneName", "aboutContent", "logoUrl", "secondaryImageUrl", "hashtag",
                "twitterContentUrl");
        event.addIntProperty("brandingColor");
        strings(event, "searchKeywords", "authentication", "authInstructions", "externalAuthLoginUrl",
                "externalAuthSuccessUrl");
        booleans(event, "hasSessions", "hasExhibitors", "hasSpeakerArea", "hasTwitter", "hasConcierge");
        strings(event, "conciergeEmail", "conciergeSms");
        event.addBooleanProperty("hasAdvertising");
        event.addStringProperty("adSpaceUrl");
        event.addBooleanProperty("hasMemberCentric");
        strings(event, "memberCentricAppName", "memberCentricPackageId", "memberCentricTenantCode",
                "memberCentricLabel", "memberCentricIconUrl", "memberCentricPlayStoreUrl");
        event.addBooleanProperty("hasBeacons");
        // Three Double properties in this order: latitude, longitude, radius.
        doubles(event, "venueLatitude", "venueLongitude", "venueRegionRadius");
        event.addBooleanProperty("isActive");
        event.addStringProperty("lastVersion");
        event.addDateProperty("lastVersionTimestamp");
        booleans(event, "isSelected", "syncEnabled");
        event.addStringProperty("previewCode");
        event.addBooleanProperty("isPreview");
        event.addStringProperty("defaultMap");
        event.addBooleanProperty("hasSocial");
        // EventsFragment writes these three as socialDirectoryVisibleByDefault, socialMessagingAvailable
        // and socialEmailVisible (aliases in EventBase).
        booleans(event, "socialDirectoryDefault", "socialMessagingDefault", "socialShowEmailDefault");
        strings(event, "socialDirectoryCustom1Label", "socialDirectoryCustom2Label", "sessionCustom1Label",
                "sessionCustom2Label", "speakerCustom1Label", "speakerCustom2Label", "exhibitorCustom1Label",
                "exhibitorCustom2Label");
        event.addBooleanProperty("isSelectedInApi");
        strings(event, "twitterTimelineType", "twitterTimelineKeyword", "twitterTimelineResultsType");
        booleans(event, "twitterTimelineIncludeReplies", "twitterTimelineIncludeRetweets");
        event.addIntProperty("socialTimelinePageSize");
        // Two Long properties; unlike the Date fields, these are plain numbers.
        longs(event, "socialTimelineCursor", "lastSocialTimelineDiscontinuity");
        strings(event, "lockedMenuInstructions", "lockedItemInstructions", "sessionResourceRequirementId",
                "speakerResourceRequirementId", "exhibitorResourceRequirementId", "sessionResourceAccessInstructions",
                "speakerResourceAccessInstructions", "exhibitorResourceAccessInstructions");
        event.addIntProperty("catchUpFrom");
        strings(event, "caughtUpThrough", "childSessionsLabel", "profileAccessRoleId", "lastDirectoryVersion",
                "themeIdentifier", "signaturePhotoIdentifier", "timeDisplay");
        event.addBooleanProperty("showExhibitorCustomSorting");
        event.addStringProperty("exhibitorCustomSortingLabel");
        booleans(event, "hideSectionsExhibitorCustomSorting", "hasBusinessCards");
        // hasSessionCheckin and hasLeadGeneration are Strings here, not Booleans, so their getters
        // return String.
        strings(event, "hasSessionCheckin", "hasLeadGeneration", "userBarcodePayload", "exhibitorRepresentation",
                "lastEventBagVersion");
        event.addBooleanProperty("hasGamification");
        event.addStringProperty("lastExhibitorLeadsVersion");
        // getTenant() loads the Tenant whose id equals tenantId; setTenant() writes tenantId as
        // well.
        event.addToOne(tenant, eventTenantId, "tenant");
        // The beacons and navMenuItems lists are loaded on first access and cached, each with its
        // own reset method.
        event.addToMany(beacon, beaconEventId, "beacons");
        event.addToMany(navMenuItem, navMenuItemEventId, "navMenuItems");

        Entity eventItemType = schema.addEntity("EventItemType");
        // Keyed by itemId, one item type per item.
        eventItemType.addLongProperty("itemId").primaryKey();
        eventItemType.addStringProperty("itemType");

        Entity eventPushPreferences = schema.addEntity("EventPushPreferences");
        // Keyed by eventId, one row of push settings per event.
        eventPushPreferences.addLongProperty("eventId").primaryKey();
        booleans(eventPushPreferences, "announcements", "privateMessages", "sessionReminders", "beaconMessages");

        Entity alert = schema.addEntity("Alert");
        alert.addLongProperty("id").primaryKey();
        // eventId is a plain column; no relation ties Alert to Event.
        alert.addLongProperty("eventId");
        strings(alert, "title", "text");
        alert.addDateProperty("datestamp");
        booleans(alert, "seen", "isActive");

        Entity beaconMessage = schema.addEntity("BeaconMessage");
        beaconMessage.addLongProperty("id").primaryKey();
        beaconMessage.addLongProperty("eventId");
        strings(beaconMessage, "title", "content");
        beaconMessage.addDateProperty("timestamp");
        booleans(beaconMessage, "isRead", "hasShownNotification");

        Entity floorplan = schema.addEntity("Floorplan");
        // Floorplan declares no primary key; its mapId is a String, like ExhibitorBooth's mapId.
        floorplan.addLongProperty("eventId");
        strings(floorplan, "mapId", "name", "area", "type", "url", "filePath");
        floorplan.addBooleanProperty("isActive");

        Entity information = schema.addEntity("Information");
        information.addLongProperty("id").primaryKey();
        information.addLongProperty("eventId");
        strings(information, "name", "aboutContent", "contentUrl", "extractedContent", "informationType");
        booleans(information, "isGateway", "isActive");

        Entity dashboardItem = schema.addEntity("DashboardItem");
        dashboardItem.setSuperclass(BASE + "DashboardItemBase");
        dashboardItem.addLongProperty("eventId");
        // DashboardItem's id is an ordinary String column, not a key; the entity declares no
        // primary key.
        dashboardItem.addStringProperty("id");
        ints(dashboardItem, "sortOrder", "itemType");
        dashboardItem.addStringProperty("contentJson");

        // Event wording overrides, one row per event.
        Entity eventTerminology = schema.addEntity("EventTerminology");
        eventTerminology.addLongProperty("eventId").primaryKey();
        strings(eventTerminology, "sessionNameSingular", "sessionNameCollective", "subSessionNameCollective",
                "speakerNameSingular", "speakerNameCollective", "speakerPropertyOrganization", "exhibitorNameSingular",
                "exhibitorNameCollective", "exhibitorPropertyBooth", "exhibitorPropertyContact", "resourceNameSingular",
                "resourceNameCollective");

        Entity userRole = schema.addEntity("UserRole");
        // UserRole has no primary key; a row is only the combination of eventId, tenantId and
        // roleId.
        longs(userRole, "eventId", "tenantId");
        userRole.addStringProperty("roleId");

        // ---- Sessions, speakers, exhibitors and their tags ----

        Entity tag = schema.addEntity("Tag");
        tag.addLongProperty("id").primaryKey();
        // This one groupId serves two relations: TagGroup's tags list and each Tag's tagGroup
        // to-one.
        Property tagGroupId = tag.addLongProperty("groupId").getProperty();
        strings(tag, "name", "sortLabel");

        Entity tagGroup = schema.addEntity("TagGroup");
        tagGroup.addLongProperty("id").primaryKey();
        tagGroup.addLongProperty("eventId");
        strings(tagGroup, "itemType", "name");
        tagGroup.addIntProperty("sortOrder");
        tagGroup.addStringProperty("role");
        tagGroup.addToMany(tag, tagGroupId, "tags");
        // A to-one back over the same groupId, so getTagGroup() loads the group whose id matches.
        // It is declared here because it names tagGroup, which only exists after the line above
        // it.
        tag.addToOne(tagGroup, tagGroupId, "tagGroup");

        Entity sessionTag = schema.addEntity("SessionTag");
        sessionTag.addLongProperty("id").primaryKey();
        // Foreign key for Session's tags list; tagId is a plain column.
        Property sessionTagSessionId = sessionTag.addLongProperty("sessionId").getProperty();
        sessionTag.addLongProperty("tagId");

        Entity session = schema.addEntity("Session");
        session.setSuperclass(BASE + "SessionBase");
        session.addLongProperty("id").primaryKey();
        session.addLongProperty("eventId");
        // Kept for the self-referencing parent relation at the end of this block.
        Property sessionParentId = session.addLongProperty("parentSessionId").getProperty();
        strings(session, "name", "aboutContent", "location");
        dates(session, "startTime", "endTime");
        session.addStringProperty("notes");
        session.addIntProperty("interestLevel");
        strings(session, "custom1", "custom2", "relationshipType", "visibility", "accessRequirements",
                "lockedItemInstructions", "childSessionIds", "relatedCustomItemIds", "videoContentUrl",
                "videoButtonLabel", "videoAdditionalText");
        booleans(session, "isActive", "isModified");
        session.addDateProperty("lastModified");
        // A to-one from Session to Session: getParent() loads the session whose id equals
        // parentSessionId and returns null when that is null, as for a session without a parent.
        session.addToOne(session, sessionParentId, "parent");
        session.addToMany(sessionTag, sessionTagSessionId, "tags");

        Entity speaker = schema.addEntity("Speaker");
        speaker.addLongProperty("id").primaryKey();
        speaker.addLongProperty("eventId");
        // Eighteen String properties in this order; inserting one in the middle shifts every later
        // constructor argument.
        strings(speaker, "name", "firstName", "lastName", "company", "title", "bio", "email", "phone", "photoUrl",
                "websiteUrl", "twitter", "facebookUrl", "instagramUrl", "linkedinUrl", "youtubeUrl", "custom1",
                "custom2", "relatedCustomItemIds");
        speaker.addBooleanProperty("isActive");

        Entity speakerDesignation = schema.addEntity("SpeakerDesignation");
        speakerDesignation.addLongProperty("id").primaryKey();
        speakerDesignation.addLongProperty("eventId");
        strings(speakerDesignation, "name", "groupName");
        speakerDesignation.addIntProperty("sortOrder");

        Entity sessionSpeaker = schema.addEntity("SessionSpeaker");
        sessionSpeaker.addLongProperty("id").primaryKey();
        // A join row holding sessionId, speakerId and speakerDesignationId as plain Long columns,
        // with no relation declared.
        longs(sessionSpeaker, "sessionId", "speakerId", "speakerDesignationId");
        sessionSpeaker.addIntProperty("sortOrder");

        Entity exhibitorTag = schema.addEntity("ExhibitorTag");
        exhibitorTag.addLongProperty("id").primaryKey();
        // Foreign key for Exhibitor's tags list; tagId is a plain column.
        Property exhibitorTagExhibitorId = exhibitorTag.addLongProperty("exhibitorId").getProperty();
        exhibitorTag.addLongProperty("tagId");

        Entity exhibitorBooth = schema.addEntity("ExhibitorBooth");
        exhibitorBooth.addLongProperty("eventId");
        // ExhibitorBooth has no primary key; exhibitorId feeds Exhibitor's booths list.
        Property exhibitorBoothExhibitorId = exhibitorBooth.addLongProperty("exhibitorId").getProperty();
        strings(exhibitorBooth, "booth", "mapId");

        Entity exhibitor = schema.addEntity("Exhibitor");
        exhibitor.setSuperclass(BASE + "ExhibitorBase");
        exhibitor.addLongProperty("id").primaryKey();
        exhibitor.addLongProperty("eventId");
        // booth and boothNumber are Strings on the exhibitor itself, apart from the ExhibitorBooth
        // rows.
        strings(exhibitor, "name", "booth", "boothNumber", "sorting", "notes", "aboutContent", "custom1", "custom2",
                "email", "phone", "fax", "url", "facebookUrl", "twitterUrl", "linkedinUrl", "youtubeUrl");
        exhibitor.addIntProperty("interestLevel");
        booleans(exhibitor, "isActive", "isFeatured", "hasLeadGeneration");
        exhibitor.addToMany(exhibitorTag, exhibitorTagExhibitorId, "tags");
        // getBooths() loads the ExhibitorBooth rows whose exhibitorId equals this exhibitor's id,
        // so an exhibitor can have several booths, each with its own mapId.
        exhibitor.addToMany(exhibitorBooth, exhibitorBoothExhibitorId, "booths");

        Entity sessionExhibitor = schema.addEntity("SessionExhibitor");
        sessionExhibitor.addLongProperty("id").primaryKey();
        // A join row with two plain Long columns and no relation; SpeakerExhibitor below has the
        // same shape.
        longs(sessionExhibitor, "sessionId", "exhibitorId");

        Entity speakerExhibitor = schema.addEntity("SpeakerExhibitor");
        speakerExhibitor.addLongProperty("id").primaryKey();
        longs(speakerExhibitor, "speakerId", "exhibitorId");

        Entity handout = schema.addEntity("Handout");
        handout.addLongProperty("id").primaryKey();
        handout.addLongProperty("sessionId");
        strings(handout, "name", "aboutContent", "fileUrl");
        handout.addIntProperty("sortOrder");
        handout.addBooleanProperty("isActive");

        Entity appointment = schema.addEntity("Appointment");
        appointment.setSuperclass(BASE + "AppointmentBase");
        appointment.addLongProperty("id").primaryKey();
        appointment.addStringProperty("clientIdentifier");
        // Appointment keeps three identifiers: the Long primary key, the String clientIdentifier
        // above and the Long apiId here.
        longs(appointment, "apiId", "eventId");
        strings(appointment, "name", "aboutContent", "location");
        dates(appointment, "startTime", "endTime");
        strings(appointment, "version", "notes");
        booleans(appointment, "isActive", "isReadOnly");
        appointment.addDateProperty("updatedOn");
        appointment.addBooleanProperty("isModified");

        // ---- Leads, event bag and contactless interactions ----

        Entity exhibitorLead = schema.addEntity("ExhibitorLead");
        exhibitorLead.addLongProperty("id").primaryKey();
        // Two Long columns; no relation ties a lead to its event or exhibitor.
        longs(exhibitorLead, "eventId", "exhibitorId");
        strings(exhibitorLead, "givenName", "familyName", "title", "organization", "websiteUrl", "phoneNumber",
                "emailAddress", "address1", "address2", "city", "region", "postalCode", "country", "custom1",
                "custom2", "notes");
        exhibitorLead.addDateProperty("originatedOn");
        exhibitorLead.addStringProperty("version");
        exhibitorLead.addBooleanProperty("isModified");

        Entity eventBagItem = schema.addEntity("EventBagItem");
        eventBagItem.addLongProperty("id").primaryKey();
        eventBagItem.addLongProperty("eventId");
        strings(eventBagItem, "type", "otherUserId", "otherEmailHash");
        // otherItemId is a Long, placed between the String run above and the one below, so the
        // constructor interleaves the types in this order.
        eventBagItem.addLongProperty("otherItemId");
        strings(eventBagItem, "name", "content", "notes");
        eventBagItem.addDateProperty("addedOn");
        eventBagItem.addStringProperty("version");
        booleans(eventBagItem, "isActive", "isModified");

        Entity contactlessInteraction = schema.addEntity("ContactlessInteraction");
        // A String primary key, so ids come from the code that stores the row.
        contactlessInteraction.addStringProperty("id").primaryKey();
        longs(contactlessInteraction, "eventId", "activeItemId");
        strings(contactlessInteraction, "otherUserId", "otherEmailHash");
        contactlessInteraction.addLongProperty("otherItemId");
        strings(contactlessInteraction, "type", "medium", "label", "notes");
        contactlessInteraction.addDateProperty("occurredOn");
        contactlessInteraction.addStringProperty("status");
        dates(contactlessInteraction, "startedRecordingOn", "startedEditingOn");

        // ---- Messages, social profiles and the social timeline ----

        Entity message = schema.addEntity("Message");
        // A String key; a message carries both a tenantId and an eventId.
        message.addStringProperty("id").primaryKey();
        message.addStringProperty("otherPartyId");
        longs(message, "tenantId", "eventId");
        message.addBooleanProperty("isOutgoing");
        message.addStringProperty("content");
        message.addDateProperty("sentOn");
        // sentOn is a Date and timestamp a separate Long, both kept per message.
        message.addLongProperty("timestamp");
        message.addBooleanProperty("isRead");

        Entity mutedUser = schema.addEntity("MutedUser");
        mutedUser.setSuperclass(BASE + "MutedUserBase");
        // Keyed by the muted user's String id, one row per user.
        mutedUser.addStringProperty("userId").primaryKey();
        mutedUser.addStringProperty("name");
        mutedUser.addBooleanProperty("isActive");
        mutedUser.addDateProperty("updatedOn");
        mutedUser.addBooleanProperty("isModified");

        Entity favoritePerson = schema.addEntity("FavoritePerson");
        // Keyed by emailHash, so there is at most one row per hash.
        favoritePerson.addStringProperty("emailHash").primaryKey();
        favoritePerson.addBooleanProperty("isActive");
        favoritePerson.addDateProperty("updatedOn");
        favoritePerson.addBooleanProperty("isModified");

        Entity eventDirectoryEntry = schema.addEntity("EventDirectoryEntry"); // rows keyed by (eventId, id)
        eventDirectoryEntry.setSuperclass(BASE + "EventDirectoryEntryBase");
        // id is an ordinary String column; EventDirectoryEntry declares no primary key, and the
        // unique index below covers id then eventId.
        Property eventDirectoryEntryId = eventDirectoryEntry.addStringProperty("id").getProperty();
        Property eventDirectoryEntryEventId = eventDirectoryEntry.addLongProperty("eventId").getProperty();
        // Two directory pulls of one event may land together: rows stored again replace theirs.
        unique(eventDirectoryEntry, eventDirectoryEntryId, eventDirectoryEntryEventId);
        strings(eventDirectoryEntry, "type", "emailAddress", "emailHash", "givenName", "familyName", "title",
                "organization", "websiteUrl", "phoneNumber", "pictureUrl", "bio", "custom1", "custom2");
        booleans(eventDirectoryEntry, "messagingOption", "hideEmail");
        strings(eventDirectoryEntry, "alternateIds", "version");
        eventDirectoryEntry.addDateProperty("updatedOn");

        Entity socialProfile = schema.addEntity("SocialProfile"); // rows keyed by (eventId, userId)
        // id is a plain String here; SocialProfile declares no primary key.
        socialProfile.addStringProperty("id");
        Property socialProfileEventId = socialProfile.addLongProperty("eventId").getProperty();
        socialProfile.addStringProperty("type");
        Property socialProfileUserId = socialProfile.addStringProperty("userId").getProperty();
        // The index columns run eventId, then userId, and with no primary key this index is what
        // holds rows to one per event and user.
        unique(socialProfile, socialProfileEventId, socialProfileUserId);
        strings(socialProfile, "emailAddress", "emailHash", "givenName", "familyName", "title",
                "organization", "websiteUrl", "phoneNumber", "bio", "pictureUrl", "custom1", "custom2",
                "alternateIds");
        booleans(socialProfile, "messagingOption", "hideEmail", "isStub");
        socialProfile.addDateProperty("updatedOn");

        Entity socialParticipation = schema.addEntity("SocialParticipation");
        // Keyed by eventId, one participation row per event.
        socialParticipation.addLongProperty("eventId").primaryKey();
        booleans(socialParticipation, "isApproved", "directoryOption", "messagingOption", "showEmail");
        socialParticipation.addDateProperty("lastUpdate");
        socialParticipation.addStringProperty("version");

        Entity socialExternalIdentity = schema.addEntity("SocialExternalIdentity");
        // SocialExternalIdentity declares no primary key, and neither does
        // ExternalIdentityProvider below.
        socialExternalIdentity.addLongProperty("eventId");
        strings(socialExternalIdentity, "userId", "source", "key", "value", "url", "name", "provider");

        Entity userExternalIdentity = schema.addEntity("UserExternalIdentity");
        userExternalIdentity.addStringProperty("id").primaryKey();
        strings(userExternalIdentity, "name", "auth", "provider", "externalName", "externalKey", "profileUrl");

        Entity externalIdentityProvider = schema.addEntity("ExternalIdentityProvider");
        strings(externalIdentityProvider, "name", "auth", "provider", "helpUrl");

        Entity userProfile = schema.addEntity("UserProfile");
        // A String key, like UserExternalIdentity above.
        userProfile.addStringProperty("id").primaryKey();
        strings(userProfile, "emailAddress", "emailHash", "givenName", "familyName", "name", "title", "company",
                "websiteUrl", "phoneNumber", "bio", "pictureUrl", "displayPictureUrl", "version");

        Entity timelinePost = schema.addEntity("TimelinePost");
        timelinePost.addStringProperty("id").primaryKey();
        timelinePost.addLongProperty("eventId");
        strings(timelinePost, "userId", "content", "photoUrl");
        timelinePost.addLongProperty("eventItemId");
        strings(timelinePost, "eventItemType", "eventItemName");
        timelinePost.addDateProperty("postedOn");
        timelinePost.addLongProperty("timestamp");
        timelinePost.addDateProperty("latestContentOn");
        ints(timelinePost, "commentsCount", "likesCount");
        booleans(timelinePost, "likedByUser", "isRemoved", "hasBeenReportedByUser");

        Entity timelineComment = schema.addEntity("TimelineComment");
        timelineComment.addStringProperty("id").primaryKey();
        // timelinePostId is a String, like TimelinePost's id; no relation is declared between
        // them.
        strings(timelineComment, "timelinePostId", "userId", "content");
        timelineComment.addDateProperty("postedOn");
        booleans(timelineComment, "isRemoved", "hasBeenReportedByUser");

        Entity timelineLike = schema.addEntity("TimelineLike");
        // TimelineLike has a Long key, while post and comment ids are Strings.
        timelineLike.addLongProperty("id").primaryKey();
        strings(timelineLike, "timelinePostId", "userId");

        Entity timelineSnapshot = schema.addEntity("TimelineSnapshot");
        timelineSnapshot.addLongProperty("id").primaryKey();
        // Five Long columns in this order; the three timestamps are plain numbers, not Dates.
        longs(timelineSnapshot, "eventId", "eventItemId", "mostRecentActivityTimestamp", "oldestPostTimestamp",
                "oldContentMarkerTimestamp");
        timelineSnapshot.addBooleanProperty("isOutdated");

        Entity timelineSnapshotPost = schema.addEntity("TimelineSnapshotPost");
        timelineSnapshotPost.addLongProperty("id").primaryKey();
        // snapshotId ties each snapshot post to a TimelineSnapshot row; no relation is declared.
        timelineSnapshotPost.addLongProperty("snapshotId");
        // postId holds the post's String id, while the snapshot post has its own Long key.
        strings(timelineSnapshotPost, "postId", "userId", "content", "photoUrl");
        timelineSnapshotPost.addLongProperty("eventItemId");
        strings(timelineSnapshotPost, "eventItemType", "eventItemName");
        timelineSnapshotPost.addDateProperty("postedOn");
        timelineSnapshotPost.addLongProperty("timestamp");
        timelineSnapshotPost.addDateProperty("latestContentOn");
        ints(timelineSnapshotPost, "commentsCount", "likesCount");
        booleans(timelineSnapshotPost, "likedByUser", "isRemoved", "hasBeenReportedByUser");

        Entity timelineSnapshotComment = schema.addEntity("TimelineSnapshotComment");
        timelineSnapshotComment.addLongProperty("id").primaryKey();
        timelineSnapshotComment.addLongProperty("snapshotId");
        // snapshotPostId is a String, while TimelineSnapshotPost's key is a Long.
        strings(timelineSnapshotComment, "snapshotPostId", "commentId", "userId", "content");
        timelineSnapshotComment.addDateProperty("postedOn");
        booleans(timelineSnapshotComment, "isRemoved", "hasBeenReportedByUser");

        Entity timelineSnapshotLike = schema.addEntity("TimelineSnapshotLike");
        timelineSnapshotLike.addLongProperty("id").primaryKey();
        timelineSnapshotLike.addLongProperty("snapshotId");
        strings(timelineSnapshotLike, "snapshotPostId", "userId");

        // ---- Game leaderboard ----

        Entity gameLeaderboardConfiguration = schema.addEntity("GameLeaderboardConfiguration");
        // Keyed by eventId, one configuration per event.
        gameLeaderboardConfiguration.addLongProperty("eventId").primaryKey();
        // Adds a Boolean and an Integer per item, interleaved: includeTimelineLike,
        // pointsPerTimelineLike, includeSessionEvaluation, pointsPerSessionEvaluation and so on,
        // twelve in all, with columns such as INCLUDE_TIMELINE_LIKE. Inserting an item into the
        // array shifts every later constructor argument.
        for (String item : new String[]{"TimelineLike", "SessionEvaluation", "BusinessCard", "SessionCheckin",
                "ExhibitorScan", "ExhibitorCheckin"}) {
            gameLeaderboardConfiguration.addBooleanProperty("include" + item);
            gameLeaderboardConfiguration.addIntProperty("pointsPer" + item);
        }
        gameLeaderboardConfiguration.addDateProperty("endDate");
        strings(gameLeaderboardConfiguration, "sponsorTitle", "sponsorImageUrl", "rulesTitle", "rulesText",
                "prizesTitle", "prizesText");

        Entity gameLeaderboardUserScores = schema.addEntity("GameLeaderboardUserScores");
        gameLeaderboardUserScores.addLongProperty("eventId").primaryKey();
        // Count and score pair up per item. Here exhibitorCheckin comes before exhibitorScan, the
        // reverse of the configuration array above, and the constructor follows this list.
        ints(gameLeaderboardUserScores, "timelineLikeCount", "timelineLikeScore", "sessionEvaluationCount",
                "sessionEvaluationScore", "businessCardCount", "businessCardScore", "sessionCheckinCount",
                "sessionCheckinScore", "exhibitorCheckinCount", "exhibitorCheckinScore", "exhibitorScanCount",
                "exhibitorScanScore", "totalScore", "rank");
        gameLeaderboardUserScores.addBooleanProperty("isActive");

        Entity gameLeaderboardRanking = schema.addEntity("GameLeaderboardRanking");
        // Long key; eventId and tenantId are plain columns.
        gameLeaderboardRanking.addLongProperty("id").primaryKey();
        longs(gameLeaderboardRanking, "eventId", "tenantId");
        ints(gameLeaderboardRanking, "score", "rank");
        strings(gameLeaderboardRanking, "userId", "givenName", "familyName", "title", "organization", "pictureUrl",
                "emailHash");
        gameLeaderboardRanking.addBooleanProperty("messagingOption");

        // ---- Diagnostics and the offline request queue ----

        Entity diagnosticEvent = schema.addEntity("DiagnosticEvent");
        diagnosticEvent.addLongProperty("id").primaryKey();
        longs(diagnosticEvent, "tenantId", "eventId");
        strings(diagnosticEvent, "accountId", "message");
        diagnosticEvent.addDateProperty("timestamp");

        Entity queuedRequest = schema.addEntity("QueuedRequest");
        // A Long key and three Strings: url, requestMethod and requestBody.
        queuedRequest.addLongProperty("id").primaryKey();
        strings(queuedRequest, "url", "requestMethod", "requestBody");

        new java.io.File(args[0]).mkdirs(); // the generator wants an existing folder
        new File(args[0]).mkdirs(); // the generator refuses a missing output folder
        // The classes go under args[0] in folders that follow the two packages. args[0] is only
        // read just above this call, so a missing argument fails after the whole schema is built.
        new DaoGenerator().generateAll(schema, args[0]);
    }

    /** A unique index over the key's properties: a row stored again with the same key replaces the old one. */
    static void unique(Entity e, Property... key) {
        // Properties join the index in argument order, so unique(socialProfile, eventId, userId)
        // indexes EVENT_ID, then USER_ID.
        Index index = new Index();
        for (Property p : key) index.addProperty(p);
        index.makeUnique();
        e.addIndex(index);
    }

    /**
     * Each helper adds properties in array order with the generator's defaults, so the array order
     * is the field, column and constructor order; this one adds String properties.
     */
    static void strings(Entity e, String... names) {
        for (String n : names) e.addStringProperty(n);
    }

    /**
     * Adds Long properties, nullable like every property here.
     */
    static void longs(Entity e, String... names) {
        for (String n : names) e.addLongProperty(n);
    }

    /**
     * Adds Integer properties.
     */
    static void ints(Entity e, String... names) {
        for (String n : names) e.addIntProperty(n);
    }

    /**
     * Adds Boolean properties, whose getters follow the name as given, e.g. isActive gives
     * getIsActive.
     */
    static void booleans(Entity e, String... names) {
        for (String n : names) e.addBooleanProperty(n);
    }

    /**
     * Adds Date properties, stored as milliseconds.
     */
    static void dates(Entity e, String... names) {
        for (String n : names) e.addDateProperty(n);
    }

    /**
     * Adds Double properties; only Event's venue coordinates and radius use this.
     */
    static void doubles(Entity e, String... names) {
        for (String n : names) e.addDoubleProperty(n);
    }
}
