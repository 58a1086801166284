/*
 * Collects the app's shared literal values in one object: string keys and type tags, integer and
 * long identifiers, request and result codes, notification ids and tag templates, date patterns,
 * and two small enums. No logic runs here. Each `const val` is a compile-time constant whose value
 * is copied into every place that reads it, so changing a value means recompiling those callers.
 * Several unrelated groups hold the same string or number, so a value on its own does not show
 * which group it came from.
 */
package com.telrerix.eventsential.model

/**
 * Reading a `const` member does not initialise this object, because the value is inlined at the
 * call site. The two nested enums are separate types and need no instance of it either.
 */
object Constants {

    // Misc

    const val ACCESS_CONTROL_HIDDEN = "Hidden"
    /**
     * Matching is exact and case-sensitive, so "Locked" and "locked" are different values to `==`
     * and to a `when` branch.
     */
    const val ACCESS_CONTROL_LOCKED = "Locked"
    const val ACCESS_CONTROL_VISIBLE = "Visible"
    /**
     * "URL" is also the value of CONTENT_TYPE_URL and INTENT_EXTRA_URL. A `when` over strings from
     * mixed sources therefore cannot tell these apart by value.
     */
    const val ADDITIONAL_INFORMATION_TYPE_RSS = "RSS"
    const val ADDITIONAL_INFORMATION_TYPE_URL = "URL"
    const val ADDITIONAL_INFORMATION_TYPE_WYSIWYG = "WYSIWYG"
    const val AD_SIZE_BANNER = "banner"
    const val AD_SIZE_LEADERBOARD = "leaderboard"
    /**
     * This is the only value here written as a dotted, package-style name, which keeps it distinct
     * from every short tag in this object.
     */
    const val ALARM_SESSION_REMINDER = "com.telrerix.eventsential.SessionReminder"
    /**
     * Area names contain spaces and capitals ("About This App", "My Community") and must be
     * matched verbatim. "Directory", "Events", "Messaging", "Dashboard", "Exhibitors" and
     * "Announcements" each also appear as values in other groups below.
     */
    const val BANNER_AD_AREA_ABOUTTHISAPP = "About This App"
    const val BANNER_AD_AREA_ANNOUNCEMENTS = "Announcements"
    const val BANNER_AD_AREA_COMMUNITY = "My Community"
    const val BANNER_AD_AREA_CONVERSATION = "Conversation"
    const val BANNER_AD_AREA_CUSTOM_LIST = "Custom List"
    const val BANNER_AD_AREA_DASHBOARD = "Dashboard"
    const val BANNER_AD_AREA_DIRECTORY = "Directory"
    const val BANNER_AD_AREA_EVENTDETAILS = "Event Details"
    const val BANNER_AD_AREA_EVENTS = "Events"
    /**
     * The constant name says event bag, but the value is "Registrant Bag", and MENU_ITEM_EVENT_BAG
     * likewise holds "registrant-bag". When tracing it, search by the value as well as by the
     * name.
     */
    const val BANNER_AD_AREA_EVENT_BAG = "Registrant Bag"
    const val BANNER_AD_AREA_EXHIBITORS = "Exhibitors"
    const val BANNER_AD_AREA_FEED = "Feed"
    const val BANNER_AD_AREA_FLOORPLAN = "Floorplan"
    const val BANNER_AD_AREA_HTML_CONTENT = "HTML Content"
    const val BANNER_AD_AREA_MAPS = "Maps"
    const val BANNER_AD_AREA_MESSAGING = "Messaging"
    const val BANNER_AD_AREA_RESOURCES = "Resources"
    const val BANNER_AD_AREA_SCHEDULE = "Schedule"
    const val BANNER_AD_AREA_SPEAKERS = "Speakers"
    const val BANNER_AD_AREA_TIMELINE = "Timeline"
    const val BANNER_AD_AREA_TWITTER = "Twitter"
    /**
     * These content and menu-item types are lowercase single words. "custom", "html" and "url"
     * differ from the values "Custom", "HTML" and "URL" elsewhere in this object only by case.
     */
    const val BOLOGNA_CONTENT_TYPE_CUSTOM = "custom"
    const val BOLOGNA_CONTENT_TYPE_RESOURCE = "resource"
    const val BOLOGNA_MENU_ITEM_TYPE_FEED = "feed"
    const val BOLOGNA_MENU_ITEM_TYPE_HTML = "html"
    const val BOLOGNA_MENU_ITEM_TYPE_LIST = "list"
    const val BOLOGNA_MENU_ITEM_TYPE_STOCK = "stock"
    const val BOLOGNA_MENU_ITEM_TYPE_URL = "url"
    /**
     * Contactless values form three sets: the medium of an interaction, its type, and an item
     * status. Only the status values are lowercase. "SessionCheckin" is also the value of
     * EVENT_BAG_ITEM_TYPE_SESSION_CHECKIN, so the same string appears in both groups.
     */
    const val CONTACTLESS_INTERACTION_MEDIUM_BARCODE_SCAN = "BarcodeScan"
    const val CONTACTLESS_INTERACTION_MEDIUM_CHECKIN = "Checkin"
    const val CONTACTLESS_INTERACTION_MEDIUM_CODE_ENTRY = "CodeEntry"
    const val CONTACTLESS_INTERACTION_TYPE_BUSINESS_CARD_EXCHANGE = "BusinessCardExchange"
    const val CONTACTLESS_INTERACTION_TYPE_EXHIBITOR_LEAD = "ExhibitorLead"
    const val CONTACTLESS_INTERACTION_TYPE_SESSION_CHECKIN = "SessionCheckin"
    const val CONTACTLESS_ITEM_STATUS_FAILED = "failed"
    const val CONTACTLESS_ITEM_STATUS_SUCCESSFUL = "successful"
    const val CONTACTLESS_ITEM_STATUS_UNSENT = "unsent"
    const val CONTACT_SEARCH_TYPE_DIRECTORY = "Directory"
    const val CONTACT_SEARCH_TYPE_MESSAGING = "Messaging"
    const val CONTENT_TYPE_CONTRIBUTOR = "Contributor"
    const val CONTENT_TYPE_FEED_ITEM = "FeedItem"
    const val CONTENT_TYPE_GAME_PARTICIPANT = "GameParticipant"
    const val CONTENT_TYPE_HTML = "HTML"
    const val CONTENT_TYPE_TIMELINE_COMMENT = "TimelineComment"
    const val CONTENT_TYPE_TIMELINE_POST = "TimelinePost"
    const val CONTENT_TYPE_URL = "URL"
    /**
     * The value "eventId" equals QR_PROPERTY_EVENTID, so the same key text appears in two
     * unrelated groups.
     */
    const val CRASHLYTICS_CUSTOM_KEY_EVENTID = "eventId"
    const val CRASHLYTICS_CUSTOM_KEY_ORGID = "organizationId"
    /**
     * These four strings match the DateStyle enum names only when case is ignored: "DateTime"
     * against DATETIME, "None" against NONE. Kotlin's `enumValueOf` is case-sensitive and throws
     * IllegalArgumentException on them as written. Uppercasing first gives DATE, DATETIME, NONE
     * and SPAN, which do match.
     */
    const val CUSTOM_DATE_STYLE_DATE = "Date"
    const val CUSTOM_DATE_STYLE_DATETIME = "DateTime"
    const val CUSTOM_DATE_STYLE_NONE = "None"
    const val CUSTOM_DATE_STYLE_SPAN = "Span"
    /**
     * Field keys are PascalCase. "Date" and "Name" are also the values of CUSTOM_DATE_STYLE_DATE
     * and INTENT_EXTRA_NAME.
     */
    const val CUSTOM_FIELD_ABOUT_CONTENT = "AboutContent"
    const val CUSTOM_FIELD_CUSTOM1 = "Custom1"
    const val CUSTOM_FIELD_CUSTOM2 = "Custom2"
    const val CUSTOM_FIELD_DATE = "Date"
    const val CUSTOM_FIELD_EMAIL = "Email"
    const val CUSTOM_FIELD_LOGO_IMAGE = "LogoImage"
    const val CUSTOM_FIELD_NAME = "Name"
    const val CUSTOM_FIELD_PHONE = "Phone"
    const val CUSTOM_FIELD_PHOTO_IMAGE = "PhotoImage"
    const val CUSTOM_FIELD_SORTING = "Sorting"
    const val CUSTOM_FIELD_WEBSITE_URL = "WebsiteUrl"
    /**
     * Each tab group (custom, directory, events) starts at 0 and counts up by one. The same
     * numbers 0 and 1 name different tabs in each group, so a tab index means something only
     * together with its group.
     */
    const val CUSTOM_TAB_ALL = 0
    const val CUSTOM_TAB_SELECTED = 1
    /**
     * UNDEFINED is 0 and the real kinds take 1 to 6, declared out of numeric order. Each number is
     * used once, which is what lets an Int alone pick the kind. A new kind needs an unused number,
     * so 7 or higher.
     */
    const val DASHBOARD_ITEM_AGENDA = 2
    const val DASHBOARD_ITEM_CONVERSATIONS = 3
    const val DASHBOARD_ITEM_HIGHLIGHTS = 6
    const val DASHBOARD_ITEM_LATEST_TWEET = 4
    const val DASHBOARD_ITEM_PROMOTED_POST = 1
    const val DASHBOARD_ITEM_TIMELINE_POST = 5
    const val DASHBOARD_ITEM_UNDEFINED = 0
    const val DASHBOARD_WIDGET_ITEM_ANNOUNCEMENTS = "Announcements"
    const val DASHBOARD_WIDGET_ITEM_CONVERSATIONS = "Conversations"
    const val DASHBOARD_WIDGET_ITEM_EVENTS = "Events"
    /**
     * Dialog and fragment tags are plain strings that only look like class names. Renaming a class
     * leaves them unchanged.
     */
    const val DIALOG_ALERT = "AlertDialogFragment"
    const val DIALOG_DATEPICKER = "DatePickerDialogFragment"
    const val DIALOG_ERROR = "ErrorDialogFragment"
    const val DIALOG_LOADING = "LoadingDialogFragment"
    const val DIALOG_LOGINPROMPT = "LoginPromptDialogFragment"
    const val DIALOG_TIMEPICKER = "TimePickerDialogFragment"
    const val DIALOG_YESNO = "YesNoDialogFragment"
    /**
     * This value, LOAD_MORE_STR and TIMELINE_OLD_CONTENT are the only strings starting with
     * "__ID_". That prefix keeps them apart from ordinary words such as the "Conversations" of
     * DIRECTORY_TYPE_CONVERSATIONS.
     */
    const val DIRECTORY_CONVERSATIONS = "__ID_CONVERSATIONS"
    const val DIRECTORY_ITEM_TYPE_PROFILE = "Profile"
    const val DIRECTORY_ITEM_TYPE_ROSTER = "Roster"
    const val DIRECTORY_TAB_ORGANIZATIONS = 1
    const val DIRECTORY_TAB_PEOPLE = 0
    const val DIRECTORY_TYPE_CONVERSATIONS = "Conversations"
    /**
     * This is one of four negative Long markers, along with LOAD_MORE_LONG (-3864), MENU_ITEM_HERO
     * (-4214) and PAST_EVENTS (-5112). All four are distinct, so equality alone separates each
     * from the others and from any non-negative number.
     */
    const val EVENTDETAILS_DESCRIPTION = -1L
    const val EVENTS_TAB_PAST = 1
    const val EVENTS_TAB_UPCOMING = 0
    const val EVENT_BAG_ITEM_TYPE_BUSINESS_CARD = "BusinessCard"
    const val EVENT_BAG_ITEM_TYPE_EXHIBITOR_CHECKIN = "ExhibitorCheckin"
    const val EVENT_BAG_ITEM_TYPE_SESSION_CHECKIN = "SessionCheckin"
    const val EXHIBITOR_LEAD_TYPE_LEAD = "Lead"
    const val EXHIBITOR_LEAD_TYPE_PENDING = "Pending"
    const val EXTERNAL_IDENTITY_AUTH_FACEBOOK = "Facebook"
    const val EXTERNAL_IDENTITY_AUTH_HIGHERLOGIC = "HigherLogic"
    const val EXTERNAL_IDENTITY_AUTH_LINKEDIN = "LinkedIn"
    const val EXTERNAL_IDENTITY_AUTH_TWITTER = "Twitter"
    const val FATAL_ERROR_UNSUPPORTED_TLS_VERSION = "FatalErrorTLSUnsupported"
    /**
     * The leading dot means appending this needs no separator: "x" + this gives "x.fileprovider".
     */
    const val FILE_PROVIDER_SUFFIX = ".fileprovider"
    /**
     * Several names differ from their values. For example, FRAGMENT_INFO holds
     * "EventInfoDetailFragment", FRAGMENT_RESOURCES holds "SessionResourcesFragment", and
     * FRAGMENT_TENANT_ALERTS holds "OrgAlertsFragment". Every value in this group is distinct.
     */
    const val FRAGMENT_ABOUT_THIS_APP = "AboutThisAppFragment"
    const val FRAGMENT_ACCESS_DENIED = "AccessDeniedFragment"
    const val FRAGMENT_ALERTS = "AlertsFragment"
    const val FRAGMENT_ALERT_DETAIL = "AlertDetailFragment"
    const val FRAGMENT_APPOINTMENT_DETAIL = "AppointmentDetailFragment"
    const val FRAGMENT_COMMUNITY = "CommunityFragment"
    const val FRAGMENT_CONVERSATIONS = "ConversationsFragment"
    const val FRAGMENT_CONVERSATION_DETAIL = "ConversationDetailFragment"
    const val FRAGMENT_CUSTOM = "CustomFragment"
    const val FRAGMENT_CUSTOM_LIST = "CustomListFragment"
    const val FRAGMENT_CUSTOM_LIST_DETAIL = "CustomListDetailFragment"
    const val FRAGMENT_DASHBOARD = "DashboardFragment"
    const val FRAGMENT_DIRECTORY = "DirectoryFragment"
    const val FRAGMENT_EVENTS = "EventsFragment"
    const val FRAGMENT_EVENT_BAG = "EventBagFragment"
    const val FRAGMENT_EVENT_DETAIL = "EventDetailFragment"
    const val FRAGMENT_EXHIBITORS = "ExhibitorsFragment"
    const val FRAGMENT_EXHIBITOR_DETAIL = "ExhibitorDetailFragment"
    const val FRAGMENT_FEED = "FeedFragment"
    const val FRAGMENT_FEED_ITEM_DETAIL = "FeedItemDetailFragment"
    const val FRAGMENT_HELP = "HelpFragment"
    const val FRAGMENT_HELP_APP_TIPS = "AppTipsFragment"
    const val FRAGMENT_HIGHER_LOGIC_PROFILE = "HLProfileFragment"
    const val FRAGMENT_INFO = "EventInfoDetailFragment"
    const val FRAGMENT_LEADERBOARD = "LeaderboardFragment"
    const val FRAGMENT_MAPS = "MapsFragment"
    const val FRAGMENT_MY_ORGANIZATIONS = "MyOrgsFragment"
    const val FRAGMENT_ORG_SHORTCUT_INFO = "OrgShortcutInfoFragment"
    const val FRAGMENT_RESOURCES = "SessionResourcesFragment"
    const val FRAGMENT_SCHEDULE = "ScheduleFragment"
    const val FRAGMENT_SESSION_DETAIL = "SessionDetailFragment"
    const val FRAGMENT_SESSION_PICKER = "SessionPickerFragment"
    const val FRAGMENT_SETTINGS = "SettingsFragment"
    const val FRAGMENT_SOCIAL_LIKES = "SocialLikesFragment"
    const val FRAGMENT_SOCIAL_PROFILE = "SocialProfileFragment"
    const val FRAGMENT_SPEAKERS = "SpeakersFragment"
    const val FRAGMENT_SPEAKER_DETAIL = "SpeakerDetailFragment"
    const val FRAGMENT_TENANT_ALERTS = "OrgAlertsFragment"
    const val FRAGMENT_TENANT_ALERT_DETAIL = "OrgAlertDetailFragment"
    const val FRAGMENT_TIMELINE = "TimelineFragment"
    const val FRAGMENT_TIMELINE_POST_COMPOSE = "TimelinePostComposeFragment"
    const val FRAGMENT_TIMELINE_POST_DETAIL = "TimelinePostDetailFragment"
    const val FRAGMENT_TWITTER = "TwitterFragment"
    const val FRAGMENT_WEBVIEW = "WebViewFragment"
    const val FRAGMENT_WIDGET_INFO = "WidgetInfoFragment"
    /**
     * Stat ids are the Longs 1 to 6, each used once and declared out of order. 0 is not among
     * them.
     */
    const val GAME_LEADERBOARD_STAT_BUSINESS_CARDS = 5L
    const val GAME_LEADERBOARD_STAT_EXHIBITOR_CHECKINS = 3L
    const val GAME_LEADERBOARD_STAT_EXHIBITOR_SCANS = 4L
    const val GAME_LEADERBOARD_STAT_SESSION_CHECKINS = 1L
    const val GAME_LEADERBOARD_STAT_SESSION_EVALUATIONS = 2L
    const val GAME_LEADERBOARD_STAT_TIMELINE_LIKES = 6L
    /**
     * Each key is its string value, not the constant's name. Where these are stored in one Bundle,
     * two equal keys would replace each other. The ACCOUNT_ACTION_* and FLOORPLANTYPE_* entries in
     * this group read as values to store under a key rather than as keys themselves.
     */
    const val INTENT_EXTRA_ACCOUNT_ACTION = "AccountAction"
    const val INTENT_EXTRA_ACCOUNT_ACTION_LOGIN = "AccountLogin"
    const val INTENT_EXTRA_ACCOUNT_ACTION_RESET = "AccountReset"
    const val INTENT_EXTRA_ACCOUNT_ACTION_SIGNUP = "AccountSignup"
    const val INTENT_EXTRA_ALERTID = "AlertID"
    const val INTENT_EXTRA_ALLOW_CLOSE = "AllowClose"
    const val INTENT_EXTRA_ALLOW_RESELECTION = "AllowReselection"
    const val INTENT_EXTRA_APPOINTMENTID = "AppointmentID"
    const val INTENT_EXTRA_ATTENDEEID = "AttendeeID"
    const val INTENT_EXTRA_AUTH = "Auth"
    const val INTENT_EXTRA_AUTOSCROLL = "Autoscroll"
    const val INTENT_EXTRA_AUTOSCROLL_EMAILS = "AutoscrollToEmails"
    const val INTENT_EXTRA_AUTO_LINK_PROFILE = "AutoLinkProfile"
    const val INTENT_EXTRA_BEACON_MESSAGE_ID = "BeaconMessageID"
    const val INTENT_EXTRA_BIO = "Bio"
    const val INTENT_EXTRA_BOOTHS = "Booths"
    const val INTENT_EXTRA_COMPANY = "Company"
    const val INTENT_EXTRA_CONTACT_KEY = "ContactKey"
    const val INTENT_EXTRA_CONTENT = "Content"
    const val INTENT_EXTRA_CONTENT_IS_HTML = "ContentIsHtml"
    const val INTENT_EXTRA_CONTENT_TYPE = "ContentType"
    const val INTENT_EXTRA_CONTEXT_EVENT_ID = "ContextEventID"
    const val INTENT_EXTRA_CONTEXT_TENANT_ID = "ContextTenantID"
    const val INTENT_EXTRA_DISABLE_NESTED_SCROLLING = "DisableNestedScrolling"
    const val INTENT_EXTRA_EMAIL_ADDRESS = "EmailAddress"
    const val INTENT_EXTRA_EMAIL_HASH = "EmailHash"
    const val INTENT_EXTRA_ERROR = "Error"
    const val INTENT_EXTRA_EVENT_DETAILS_LOADED = "EventDetailsLoaded"
    const val INTENT_EXTRA_EVENT_ITEM_ID = "EventItemID"
    const val INTENT_EXTRA_EVENT_PRELOAD_PAGES_LEFT = "PreloadPagesLeft"
    const val INTENT_EXTRA_EVENTID = "EventID"
    const val INTENT_EXTRA_EXHIBITORID = "ExhibitorID"
    const val INTENT_EXTRA_FAMILY_NAME = "FamilyName"
    const val INTENT_EXTRA_FIT = "Fit"
    const val INTENT_EXTRA_FLOORPLANTYPE = "FloorplanType"
    const val INTENT_EXTRA_FLOORPLANTYPE_EXHIBITORS = "Exhibitors"
    const val INTENT_EXTRA_FLOORPLANTYPE_OTHER = "Other"
    const val INTENT_EXTRA_FLOORPLANTYPE_SESSIONS = "Sessions"
    const val INTENT_EXTRA_FLOORPLANTYPE_UNKNOWN = "unknown"
    const val INTENT_EXTRA_FORCE_UPDATE = "ForceUpdate"
    const val INTENT_EXTRA_FROM_NOTIFICATION = "FromNotification"
    const val INTENT_EXTRA_GIVEN_NAME = "GivenName"
    const val INTENT_EXTRA_HELP = "Help"
    const val INTENT_EXTRA_HIDE_SEND_MESSAGE_BUTTON = "HideSendMessageButton"
    const val INTENT_EXTRA_IAMKEY = "IAMKey"
    const val INTENT_EXTRA_ID = "id"
    const val INTENT_EXTRA_INFOID = "InfoID"
    /**
     * The key text "MapFilter" does not follow the constant's name, so search by the value when
     * tracing it.
     */
    const val INTENT_EXTRA_INTEREST_LEVEL = "MapFilter"
    const val INTENT_EXTRA_IN_RESPONSE_TO_ALERT_ID = "InResponseToAlertId"
    const val INTENT_EXTRA_ISPRIMARY = "IsPrimary"
    const val INTENT_EXTRA_ISVERIFIED = "IsVerified"
    const val INTENT_EXTRA_IS_ADDING_SECONDARY_ORG = "IsAddingSecondaryOrg"
    const val INTENT_EXTRA_IS_AUTHENTICATING_FOR_RESTRICTED_EVENT = "IsAuthenticatingForRestricted"
    const val INTENT_EXTRA_IS_LINK = "IsLink"
    const val INTENT_EXTRA_IS_ONE_TIME_UPGRADE = "IsOneTimeUpgrade"
    const val INTENT_EXTRA_IS_PICKER_MODE = "IsPickerMode"
    const val INTENT_EXTRA_IS_RELOGIN_PROMPT = "IsReloginPrompt"
    const val INTENT_EXTRA_JUST_DOWNLOADED = "JustDownloaded"
    const val INTENT_EXTRA_LINK_CODE = "LinkCode"
    const val INTENT_EXTRA_LOADING = "Loading"
    const val INTENT_EXTRA_LOADING_FINISHED = "LoadingFinished"
    const val INTENT_EXTRA_LOGIN_MESSAGE = "LoginMessage"
    const val INTENT_EXTRA_MAP_IDS = "MapIds"
    const val INTENT_EXTRA_MESSAGE_TYPE = "MessageType"
    const val INTENT_EXTRA_NAME = "Name"
    const val INTENT_EXTRA_POSTID = "PostID"
    const val INTENT_EXTRA_PREVIEWCODE = "PreviewCode"
    const val INTENT_EXTRA_PRODUCT_FLAVOR = "ProductFlavor"
    const val INTENT_EXTRA_PRODUCT_FLAVOR_ENGAGEFULLY = "Engagefully"
    const val INTENT_EXTRA_PRODUCT_FLAVOR_EVENTSENTIAL = "Eventsential"
    const val INTENT_EXTRA_PROVIDER = "Provider"
    const val INTENT_EXTRA_RANKING_METRIC = "RankingMetric"
    const val INTENT_EXTRA_REASON = "Reason"
    const val INTENT_EXTRA_REASON_AUTHFAILED = "AuthFailed"
    const val INTENT_EXTRA_REFRESH = "Refresh"
    const val INTENT_EXTRA_SCHEMA_CHANGE_FORCE_UPDATE = "SchemaChangeForceUpdate"
    const val INTENT_EXTRA_SEARCH_PERFORMED = "SearchPerformed"
    const val INTENT_EXTRA_SELECTED_ITEM_HREF = "SelectedItemHref"
    const val INTENT_EXTRA_SELECTED_ITEM_ID = "SelectedItemId"
    const val INTENT_EXTRA_SESSIONID = "SessionID"
    const val INTENT_EXTRA_SESSION_NAME = "SessionName"
    const val INTENT_EXTRA_SHOW_PAST_EVENTS = "ShowPastEvents"
    const val INTENT_EXTRA_SOCIAL_PROFILE = "SocialProfile"
    const val INTENT_EXTRA_SOURCE_ID = "SourceID"
    const val INTENT_EXTRA_SPEAKERID = "SpeakerID"
    const val INTENT_EXTRA_SUBTITLE = "Subtitle"
    const val INTENT_EXTRA_SUCCESS = "Success"
    const val INTENT_EXTRA_SUMMARY = "Summary"
    const val INTENT_EXTRA_SUMMARY_IS_HTML = "SummaryIsHtml"
    const val INTENT_EXTRA_TENANTID = "TenantID"
    const val INTENT_EXTRA_TIMESTAMP = "Timestamp"
    const val INTENT_EXTRA_TITLE = "Title"
    const val INTENT_EXTRA_TRANSITION = "OverrideTransition"
    const val INTENT_EXTRA_URL = "URL"
    const val INTENT_EXTRA_USERID = "UserID"
    /**
     * Every action string here shares the "RD_" prefix. INTENT_FILTER_CUSTOM_LIST is the only one
     * that holds a placeholder.
     */
    const val INTENT_FILTER_BEACON_MESSAGE_RECEIVED = "RD_Palermo_BeaconMessageReceived"
    /**
     * "[id]" is literal placeholder text. Replacing it with 42 through String.replace gives
     * "RD_CustomListID_42", so each list id gets its own string. Left unreplaced, every list would
     * use the same value.
     */
    const val INTENT_FILTER_CUSTOM_LIST = "RD_CustomListID_[id]"
    const val INTENT_FILTER_DIRECTORY = "RD_Palermo_Directory"
    const val INTENT_FILTER_EVENTS = "RD_Palermo_EventsUpdated"
    const val INTENT_FILTER_EVENT_ALERTS = "RD_Palermo_AlertsUpdated"
    const val INTENT_FILTER_EVENT_DETAILS = "RD_Palermo_EventDetailsUpdated"
    const val INTENT_FILTER_EVENT_LOADED = "RD_Palermo_EventLoaded"
    const val INTENT_FILTER_EVENT_PRELOAD_PAGE_COMPLETED = "RD_Palermo_PreloadPageCompleted"
    const val INTENT_FILTER_EXHIBITORS = "RD_Palermo_ExhibitorsUpdated"
    const val INTENT_FILTER_EXHIBITOR_LEADS_UPDATED = "RD_Palermo_ExhibitorLeadsUpdated"
    const val INTENT_FILTER_FORCE_DESTINATION = "RD_Palermo_ForceDestination"
    const val INTENT_FILTER_GAME_LEADERBOARD = "RD_Palermo_GameLeaderboardUpdated"
    const val INTENT_FILTER_INSTALL_REFERRER_UPDATED = "RD_Palermo_InstallReferrerUpdated"
    const val INTENT_FILTER_MESSAGES = "RD_Palermo_Messages"
    const val INTENT_FILTER_ORG_LOADED = "RD_Palermo_OrgLoaded"
    const val INTENT_FILTER_PERIODIC_UPDATE_JOB_FINISHED = "RD_Palermo_PeriodicUpdateJobFinished"
    const val INTENT_FILTER_PREVIEW_EVENT_LOADED = "RD_Palermo_PreviewEventLoaded"
    const val INTENT_FILTER_PREVIEW_ORG_LOADED = "RD_Palermo_PreviewOrgLoaded"
    const val INTENT_FILTER_PROFILE = "RD_Palermo_Profile"
    const val INTENT_FILTER_SCHEDULE = "RD_Palermo_ScheduleUpdated"
    const val INTENT_FILTER_SPEAKERS = "RD_Palermo_SpeakersUpdated"
    const val INTENT_FILTER_TENANTS = "RD_Palermo_TenantsUpdated"
    const val INTENT_FILTER_TENANT_ALERTS = "RD_Palermo_TenantAlertsUpdated"
    const val INTENT_FILTER_TIMELINE = "RD_Palermo_Timeline"
    const val INTENT_FILTER_UPDATE_STREAM = "RD_Palermo_UpdateStreamUpdated"
    /**
     * Levels are per kind: custom and schedule use 0 and 1, and exhibitors add 2. The numbers
     * overlap across kinds, so a level is meaningful only together with its kind.
     */
    const val INTEREST_LEVEL_CUSTOM_DEFAULT = 0
    const val INTEREST_LEVEL_CUSTOM_SELECTED = 1
    const val INTEREST_LEVEL_EXHIBITOR_DEFAULT = 0
    const val INTEREST_LEVEL_EXHIBITOR_SELECTED = 1
    const val INTEREST_LEVEL_EXHIBITOR_VISITED = 2
    const val INTEREST_LEVEL_SCHEDULE_DEFAULT = 0
    const val INTEREST_LEVEL_SCHEDULE_SELECTED = 1
    /**
     * Checks against this sentinel are plain string equality. An identical string from any other
     * source compares equal to it.
     */
    const val INVALIDATED = "!INVALIDATED!"
    const val JOB_ID_PERIODIC_UPDATE = 876748
    /**
     * Item types and ranking metrics contain spaces ("Game Participant", "Most Liked").
     * "Contributor" equals CONTENT_TYPE_CONTRIBUTOR, and "Exhibitor" and "Session" equal
     * RELATED_ITEM_TYPE values.
     */
    const val LEADERBOARD_ITEM_TYPE_CONTRIBUTOR = "Contributor"
    const val LEADERBOARD_ITEM_TYPE_EXHIBITOR = "Exhibitor"
    const val LEADERBOARD_ITEM_TYPE_GAME_PARTICIPANT = "Game Participant"
    const val LEADERBOARD_ITEM_TYPE_SESSION = "Session"
    const val LEADERBOARD_RANKING_METRIC_GAME_SCORE = "Game Score"
    const val LEADERBOARD_RANKING_METRIC_MOST_DISCUSSED = "Most Discussed"
    const val LEADERBOARD_RANKING_METRIC_MOST_LIKED = "Most Liked"
    const val LEADERBOARD_RANKING_METRIC_MOST_SELECTED = "Most Selected"
    const val LEADERBOARD_RANKING_METRIC_TOP_CONTRIBUTOR = "Top Contributor"
    const val LOAD_MORE_LONG = -3864L
    const val LOAD_MORE_STR = "__ID_LOAD_MORE"
    /**
     * NONE is lowercase "none" while the others are PascalCase. TIMELINE_COMPOSE holds
     * "TimelinePost", and "Messaging" repeats values from other groups.
     */
    const val LOGIN_MESSAGE_LIKE_OR_COMMENT = "LikeOrComment"
    const val LOGIN_MESSAGE_MESSAGING = "Messaging"
    const val LOGIN_MESSAGE_NONE = "none"
    const val LOGIN_MESSAGE_REPORT = "ReportContent"
    const val LOGIN_MESSAGE_RESTRICTED_EVENT = "RestrictedEvent"
    const val LOGIN_MESSAGE_TIMELINE_COMPOSE = "TimelinePost"
    const val MAP_TYPE_DYNAMIC = "Dynamic"
    const val MAP_TYPE_IMAGE = "Image"
    const val MAP_TYPE_PDF = "PDF"
    const val MENU_ITEM_ABOUT = "screen://about"
    const val MENU_ITEM_ANNOUNCEMENTS = "screen://announcements"
    const val MENU_ITEM_COMMUNITY = "screen://community"
    const val MENU_ITEM_CONVERSATIONS = "screen://conversations"
    const val MENU_ITEM_CUSTOM_LIST = "screen://custom-list"
    const val MENU_ITEM_DASHBOARD = "screen://dashboard"
    const val MENU_ITEM_DASHBOARD_WIDGET = "screen://widget-dashboard"
    const val MENU_ITEM_DIRECTORY = "screen://directory"
    const val MENU_ITEM_EVENTS = "screen://events"
    const val MENU_ITEM_EVENT_BAG = "screen://registrant-bag"
    const val MENU_ITEM_EVENT_DETAILS = "screen://event-details"
    const val MENU_ITEM_EVENT_INFO_ITEM = "screen://info/"
    const val MENU_ITEM_EXHIBITORS = "screen://exhibitors"
    const val MENU_ITEM_FEED_INFO_ITEM = "screen://feed.info/"
    const val MENU_ITEM_HELP = "screen://help"
    const val MENU_ITEM_HERO = -4214L
    const val MENU_ITEM_LEADERBOARD = "screen://leaderboard"
    const val MENU_ITEM_MAPS = "screen://maps"
    const val MENU_ITEM_MY_ORGANIZATIONS = "screen://my-organizations"
    const val MENU_ITEM_ORG_SHORTCUT = "screen://org-shortcut"
    const val MENU_ITEM_SCHEDULE = "screen://schedule"
    const val MENU_ITEM_SPEAKERS = "screen://speakers"
    const val MENU_ITEM_TIMELINE = "screen://timeline"
    const val MENU_ITEM_TOP_CONTRIBUTOR = "screen://top-contributor"
    const val MENU_ITEM_TWITTER = "screen://twitter"
    const val NEW_ACTIVITY_BUTTON_ANIMATION_DURATION = 500L
    const val NOTIFICATION_FREQUENCY_DAILY = "Daily"
    const val NOTIFICATION_FREQUENCY_NEVER = "Never"
    const val NOTIFICATION_FREQUENCY_WEEKLY = "Weekly"
    /**
     * Ids 999992 to 999999 are each used once. Android's NotificationManager keys a notification
     * by tag and id together. One id with different tags can therefore show several notifications
     * at once, while posting again with the same tag and id replaces the earlier one.
     */
    const val NOTIFICATION_ID_CONTACTLESS_STATUS = 999995
    const val NOTIFICATION_ID_DISCUSSION_ACTIVITY = 999992
    const val NOTIFICATION_ID_EVENT_ALERTS = 999999
    const val NOTIFICATION_ID_MESSAGES = 999997
    const val NOTIFICATION_ID_ORG_ALERTS = 999996
    const val NOTIFICATION_ID_REGISTRANT_BAG = 999994
    const val NOTIFICATION_ID_SESSION_REMINDERS = 999993
    const val NOTIFICATION_ID_UPCOMING = 999998
    /**
     * Bracketed parts are literal placeholders to substitute. For example, replacing "[orgId]"
     * with 5 and "[senderId]" with 9 in the org form gives "O=5/S=9". The leading letters keep
     * that apart from the event form "E=…/S=9" for the same sender.
     */
    const val NOTIFICATION_TAG_CONTACTLESS_STATUS = "I=[interactionId]"
    const val NOTIFICATION_TAG_PRIVATE_MESSAGE_COMMUNITY = "C/O=[orgId]"
    const val NOTIFICATION_TAG_PRIVATE_MESSAGE_EVENT = "E=[eventId]/S=[senderId]"
    const val NOTIFICATION_TAG_PRIVATE_MESSAGE_GLOBAL = "S=[senderId]"
    const val NOTIFICATION_TAG_PRIVATE_MESSAGE_ORG = "O=[orgId]/S=[senderId]"
    const val NOTIFICATION_TAG_SESSION_REMINDER = "S=[sessionId]"
    /**
     * Type values mix styles: hyphenated ("org-announce"), camelCase ("privateMessage") and single
     * words ("status"). Any check must use the exact string.
     */
    const val NOTIFICATION_TYPE_COMMUNITY_ACTIVITY = "community-activity"
    const val NOTIFICATION_TYPE_EVENT_ANNOUNCEMENT = "announcement"
    const val NOTIFICATION_TYPE_INVALIDATE_SESSION = "invalidateSession"
    const val NOTIFICATION_TYPE_ORG_ANNOUNCEMENT = "org-announce"
    const val NOTIFICATION_TYPE_PRIVATE_MESSAGE = "privateMessage"
    const val NOTIFICATION_TYPE_REGISTRANT_BAG = "registrant-bag"
    const val NOTIFICATION_TYPE_SESSION_REMINDER = "session-reminder"
    const val NOTIFICATION_TYPE_STATUS = "status"
    /**
     * The two prefixes differ ("ds-" against "ps-"), so an id built with one is identified by its
     * first three characters.
     */
    const val ORG_DYNAMIC_SHORTCUT_PREFIX = "ds-"
    const val ORG_IDENTITY_LINK_METHOD_AUTH = "Authentication"
    const val ORG_IDENTITY_LINK_METHOD_EMAIL = "EmailLookup"
    const val ORG_PINNED_SHORTCUT_PREFIX = "ps-"
    const val ORIGIN_X = "OriginX"
    const val ORIGIN_Y = "OriginY"
    const val PAST_EVENTS = -5112L
    const val PRIVACY_POLICY_URL = "https://vendor.example/p/privacy"
    /**
     * QR types are lowercase words. The property names are camelCase keys, and "eventId" and "id"
     * also occur as values of the eventId key above and of INTENT_EXTRA_ID.
     */
    const val QR_CODE_TYPE_EXHIBITOR = "exhibitor"
    const val QR_CODE_TYPE_PARTICIPANT = "participant"
    const val QR_CODE_TYPE_REGISTRANT = "registrant"
    const val QR_CODE_TYPE_SESSION = "session"
    /**
     * Lead-generation and session-checkin modes both use "None", so the value alone does not show
     * which setting it came from. "ScanningOrVirtual" is one combined value, not two flags.
     */
    const val QR_LEAD_GENERATION_ALL = "All"
    const val QR_LEAD_GENERATION_NONE = "None"
    const val QR_LEAD_GENERATION_SELECTED = "Selected"
    const val QR_PROPERTY_EVENTID = "eventId"
    const val QR_PROPERTY_ID = "id"
    const val QR_PROPERTY_LABEL = "label"
    const val QR_PROPERTY_TYPE = "type"
    const val QR_SESSION_CHECKINS_NONE = "None"
    const val QR_SESSION_CHECKINS_SCANNING = "Scanning"
    const val QR_SESSION_CHECKINS_SCANNING_OR_VIRTUAL = "ScanningOrVirtual"
    const val REASON_LOGINREQUIRED = "LoginRequired"
    /**
     * RESOURCE holds "Handout" and CUSTOM_LIST_ITEM holds "Custom". Comparisons see only these
     * values, not the constant names.
     */
    const val RELATED_ITEM_TYPE_CUSTOM_LIST_ITEM = "Custom"
    const val RELATED_ITEM_TYPE_EXHIBITOR = "Exhibitor"
    const val RELATED_ITEM_TYPE_RESOURCE = "Handout"
    const val RELATED_ITEM_TYPE_SESSION = "Session"
    const val RELATED_ITEM_TYPE_SPEAKER = "Speaker"
    /**
     * Activity requests use 1001 to 1014 and permission requests use 201 to 203, each distinct and
     * declared out of order. Unique codes let one result callback tell requests apart. Small
     * positive values stay within the lower 16 bits that AndroidX fragment request routing
     * accepts.
     */
    const val REQUEST_CODE_ATTACHMENT = 1013
    const val REQUEST_CODE_AVATAR = 1004
    const val REQUEST_CODE_BIO = 1005
    const val REQUEST_CODE_CAMERA = 1002
    const val REQUEST_CODE_CHOOSE_ORG = 1011
    const val REQUEST_CODE_CHOOSE_RECIPIENT = 1010
    const val REQUEST_CODE_COMPOSE_COMMENT = 1009
    const val REQUEST_CODE_COMPOSE_POST = 1008
    const val REQUEST_CODE_EDIT = 1001
    const val REQUEST_CODE_EMAIL = 1007
    const val REQUEST_CODE_FILE_CHOOSER = 1014
    const val REQUEST_CODE_GALLERY = 1003
    const val REQUEST_CODE_PERMISSION_CAMERA = 203
    const val REQUEST_CODE_PERMISSION_EXTERNAL_STORAGE = 202
    const val REQUEST_CODE_PERMISSION_LOCATION = 201
    const val REQUEST_CODE_SESSION = 1006
    const val REQUEST_CODE_SHARE = 1012
    /**
     * These negative values sit below Android's RESULT_OK (-1) and RESULT_CANCELED (0), so they
     * never equal those platform result codes.
     */
    const val RESULT_CODE_CHANGED_TO_PRIMARY = -556
    const val RESULT_CODE_DELETED = -555
    /**
     * The SC_ values are the negative Ints -999 to -995, one each. Being negative keeps them apart
     * from any positive status number they are compared with.
     */
    const val SC_FORBIDDEN = -997
    const val SC_IN_BACKOFF_STATE = -995
    const val SC_NOT_LOGGED_IN = -998
    const val SC_OFFLINE = -999
    const val SC_OS_PERMISSION_BLOCKED = -996
    const val SESSION_RELATIONSHIP_CHILD = "Child"
    const val SESSION_RELATIONSHIP_PARENT = "Parent"
    const val SESSION_RELATIONSHIP_STANDALONE = "Standalone"
    const val SNACKBAR_ANIMATION_DURATION = 200L
    /**
     * Theme styles are lowercase, while the session relationships above them are title case.
     * Matching is by exact case in both groups.
     */
    const val THEME_STYLE_CLASSIC = "classic"
    const val THEME_STYLE_GEOMETRIC = "geometric"
    const val THEME_STYLE_RIBBONS = "ribbons"
    const val THEME_STYLE_SCALLOPED = "scalloped"
    const val TIMELINE_OLD_CONTENT = "__ID_OLD_CONTENT"
    /**
     * This pattern has no zone field. Text formatted with it carries no offset and is read in
     * whatever time zone the formatter is set to.
     */
    const val TIMEZONE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"
    const val TIME_DISPLAY_EVENT_IN_PERSON = "InPerson"
    const val TIME_DISPLAY_EVENT_VIRTUAL = "Virtual"
    const val TIME_DISPLAY_PREF_EVENT_TIME_ZONE = "EventTimeZone"
    const val TIME_DISPLAY_PREF_USER_TIME_ZONE = "UserTimeZone"
    const val TRANSITION_REVEAL = "Reveal"
    const val TRANSITION_SLIDE = "Slide"
    /**
     * The quoted 'Z' is literal text, not a zone field. Output always ends in the letter Z
     * whatever the formatter's zone, so only a formatter set to UTC makes that suffix accurate.
     */
    const val UTC_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'"
    /**
     * Here the five unquoted Z letters form a zone-offset field. Unlike the two patterns above,
     * the offset is written into the text and read back from it.
     */
    const val UTC_DATE_FORMAT_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ssZZZZZ"
    const val WIDGET_TYPE_DASHBOARD = "Dashboard"

    // Enums

    enum class ESContext {
        /**
         * Ordinals follow declaration order: EVENT is 0 and ORGANIZATION is 1. Inserting a value
         * before the end shifts the ordinal of every later one.
         */
        EVENT,
        ORGANIZATION
    }

    /**
     * Ordinals run NONE 0, DATE 1, DATETIME 2, SPAN 3. This differs from the alphabetical order of
     * the CUSTOM_DATE_STYLE_ strings, so lining the two up by position would pair them wrongly.
     */
    enum class DateStyle {
        NONE,
        DATE,
        DATETIME,
        SPAN
    }

}
