/*
 * Runs the app-wide data layer. onCreate opens the greenDAO database, creates notification
 * channels, runs one-time resets and replays queued requests; the other methods download
 * organization, event and personal data on a background pool and write it through the shared
 * DaoSession. Event downloads go page by page: fetchEventDetails records an EventRequest, a Kotlin
 * coroutine loads a page, and fetchEventDetailsMain or fetchEventUpdatesMain passes it to
 * handleEventPage, which stores it in one transaction and asks for the next page until nextPageURL
 * is empty. JSON becomes entities by reflection over each DAO's properties (fillEntity,
 * jsonValue). Screens learn of changes only through package-scoped broadcasts, and task ids let a
 * periodic update know when its last piece has finished.
 */
package com.telrerix.eventsential;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.JsonReader;

import com.telrerix.eventsential.api.ESAccountManager;
import com.telrerix.eventsential.api.NetworkDelegate;
import com.telrerix.eventsential.api.NetworkResponse;
import com.telrerix.eventsential.greendao.Alert;
import com.telrerix.eventsential.greendao.Appointment;
import com.telrerix.eventsential.greendao.Beacon;
import com.telrerix.eventsential.greendao.BeaconMessage;
import com.telrerix.eventsential.greendao.ContactlessInteraction;
import com.telrerix.eventsential.greendao.CustomListDefinition;
import com.telrerix.eventsential.greendao.CustomListItem;
import com.telrerix.eventsential.greendao.DashboardItem;
import com.telrerix.eventsential.greendao.Event;
import com.telrerix.eventsential.greendao.EventTerminology;
import com.telrerix.eventsential.greendao.Exhibitor;
import com.telrerix.eventsential.greendao.ExhibitorBooth;
import com.telrerix.eventsential.greendao.ExhibitorTag;
import com.telrerix.eventsential.greendao.Floorplan;
import com.telrerix.eventsential.greendao.Handout;
import com.telrerix.eventsential.greendao.IdentitySource;
import com.telrerix.eventsential.greendao.Information;
import com.telrerix.eventsential.greendao.NavMenuItem;
import com.telrerix.eventsential.greendao.QueuedRequest;
import com.telrerix.eventsential.greendao.Session;
import com.telrerix.eventsential.greendao.SessionExhibitor;
import com.telrerix.eventsential.greendao.SessionSpeaker;
import com.telrerix.eventsential.greendao.SessionTag;
import com.telrerix.eventsential.greendao.Speaker;
import com.telrerix.eventsential.greendao.SpeakerDesignation;
import com.telrerix.eventsential.greendao.SpeakerExhibitor;
import com.telrerix.eventsential.greendao.Tag;
import com.telrerix.eventsential.greendao.TagGroup;
import com.telrerix.eventsential.greendao.Tenant;
import com.telrerix.eventsential.greendao.TenantAlert;
import com.telrerix.eventsential.greendao.TenantCustomListItemTag;
import com.telrerix.eventsential.greendao.TenantNavMenuItem;
import com.telrerix.eventsential.greendao.TenantNavMenuItemGroup;
import com.telrerix.eventsential.greendao.TenantResource;
import com.telrerix.eventsential.greendao.TenantTag;
import com.telrerix.eventsential.greendao.TenantTagGroup;
import com.telrerix.eventsential.greendao.UserRole;
import com.telrerix.eventsential.greendao.dao.AlertDao;
import com.telrerix.eventsential.greendao.dao.AppointmentDao;
import com.telrerix.eventsential.greendao.dao.ContactlessInteractionDao;
import com.telrerix.eventsential.greendao.dao.CustomListDefinitionDao;
import com.telrerix.eventsential.greendao.dao.DaoMaster;
import com.telrerix.eventsential.greendao.dao.DaoSession;
import com.telrerix.eventsential.greendao.dao.DashboardItemDao;
import com.telrerix.eventsential.greendao.dao.EventBagItemDao;
import com.telrerix.eventsential.greendao.dao.ExhibitorBoothDao;
import com.telrerix.eventsential.greendao.dao.FloorplanDao;
import com.telrerix.eventsential.greendao.dao.IdentitySourceDao;
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao;
import com.telrerix.eventsential.greendao.dao.SessionDao;
import com.telrerix.eventsential.greendao.dao.TenantCustomListItemTagDao;
import com.telrerix.eventsential.greendao.dao.TenantDao;
import com.telrerix.eventsential.greendao.dao.TenantNavMenuItemDao;
import com.telrerix.eventsential.greendao.dao.TenantNavMenuItemGroupDao;
import com.telrerix.eventsential.greendao.dao.UserRoleDao;
import com.telrerix.eventsential.model.AppTipCategory;
import com.telrerix.eventsential.model.Constants;
import com.telrerix.eventsential.model.ICustomMenuItem;
import com.telrerix.eventsential.model.PackedOrganizationContentSet;
import com.telrerix.eventsential.model.PackedTenant;
import com.telrerix.eventsential.parser.OrganizationsParser;
import com.telrerix.eventsential.util.AlarmScheduler;
import com.telrerix.eventsential.util.AirshipPushListener;
import com.telrerix.eventsential.util.SettingsManager;
import com.telrerix.eventsential.util.Tools;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.urbanairship.push.PushListenerRegistry;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlin.coroutines.EmptyCoroutineContext;
import timber.log.Timber;

/**
 * The application: holds the database session and the selected organization and event, and fetches, parses and
 * stores the organization and event data. Kotlin reaches it as ESApp.instance, ESApp.Companion.instance and
 * ESApp.getInstance().
 *
 * Event details and updates, event announcements, beacon messages and agenda selections use the greenDAO entity
 * property names as JSON keys:
 * details/updates = {Event properties..., "terminology": {EventTerminology}, "userRoles": [UserRole],
 * "appointments": [Appointment], one array per child list ("tagGroups", "tags", "speakerDesignations", "sessions",
 * "speakers", "exhibitors", "exhibitorBooths", "sessionSpeakers", "sessionExhibitors", "speakerExhibitors",
 * "sessionTags", "exhibitorTags", "handouts", "information", "navMenuItems", "floorplans", "beacons",
 * "dashboardItems"), "lastVersion", "catchUpFrom" (this page), "nextPageURL" (null on the last page),
 * "caughtUpThrough", "remainingPages" (optional)}; announcements = {"announcements": [Alert]};
 * beacon message = {BeaconMessage}.
 */
public class ESApp extends Application {

    /**
     * Set as the first step of onCreate and never cleared, so it is null only before the
     * Application object has been created; getInstance and the Companion accessor both read this
     * one field.
     */
    public static ESApp instance;

    private static AirshipPushListener pushListener;

    /** Lets Kotlin code written against a companion object say ESApp.Companion.instance. */
    public static final CompanionAccess Companion = new CompanionAccess();

    public static ESApp getInstance() {
        return instance;
    }

    /**
     * Has a private constructor, so the Companion field holds the only instance; it keeps no state
     * of its own and reads the static instance field on every call.
     */
    public static final class CompanionAccess {
        private CompanionAccess() {
        }

        public ESApp getInstance() {
            return instance;
        }
    }

    /** The greenDAO database file; DaoMaster.DevOpenHelper recreates the tables when the schema version changes. */
    static final String DATABASE_NAME = "eventsential-db";

    /**
     * An ARGB int given to events that storeEventPage creates, and passed to parseHexColor in
     * jsonValue as the value to use when a brandingColor string can't be read.
     */
    private static final int DEFAULT_BRANDING_COLOR = 0xFF1F7697;

    /** Properties the app keeps itself: a null from the server doesn't clear them. */
    private static final Set<String> LOCAL_PROPERTIES = new HashSet<>(Arrays.asList("interestLevel", "notes",
            "isModified", "lastModified", "lastDetected", "filePath", "seen", "isRead", "hasShownNotification",
            "isSelected", "updatedOn"));

    /** Event properties that are the app's own sync state; set from the page fields, never copied from JSON. */
    private static final Set<String> EVENT_SYNC_PROPERTIES = new HashSet<>(Arrays.asList("isSelected", "lastVersion",
            "lastVersionTimestamp", "catchUpFrom", "caughtUpThrough", "lastDirectoryVersion", "lastEventBagVersion",
            "lastExhibitorLeadsVersion", "socialTimelineCursor", "lastSocialTimelineDiscontinuity"));

    /**
     * Created once in onCreate and shared by every thread in this class; resetDatabase clears its
     * identity scope but keeps the same object, so references to it stay usable.
     */
    private DaoSession daoSession;
    /**
     * Kept so that resetDatabase can drop and recreate the tables directly on the open database.
     */
    private Database database;
    /**
     * A plain field with no synchronization; getSelectedEventTerminology copies it into a local
     * first, so its null check and its load use the same event.
     */
    private Event selectedEvent;
    private Tenant selectedOrg;
    private boolean isTabletMode;
    private boolean rebuildNavMenu;
    /**
     * fetchEventDetails reads this only when prepareCodes is true; it then clears the flag and
     * starts a catalog download with no task id, so that download never holds back the
     * periodic-update broadcast.
     */
    private boolean shouldUpdateOrgCatalogOnNextEventOpened;
    /**
     * Only setBeaconNotificationId changes this value; nothing in this class advances it.
     */
    private int beaconNotificationId = 500000;
    /**
     * Final and without a setter, so callers fill it through the returned reference; resetDatabase
     * empties it in place.
     */
    private final List<AppTipCategory> appTipsCache = new ArrayList<>();
    /**
     * Replaced wholesale by its setter; resetDatabase swaps in a new empty list rather than
     * clearing the old one, so a list a caller still holds keeps its contents.
     */
    private List<Session> relatedSessionsCache = new ArrayList<>();
    private List<Exhibitor> relatedExhibitorsCache = new ArrayList<>();
    /**
     * Built on first use by getCustomOrgMenuItems; resetDatabase leaves it alone because it holds
     * no database rows.
     */
    private List<ICustomMenuItem> customOrgMenuItems;

    /** Background work: network calls and the database writes that follow them. */
    private final ExecutorService worker = Executors.newCachedThreadPool();
    /**
     * Ids opened by startTask and closed by updateTaskFinished. It is a concurrent set because
     * worker threads remove ids while callers add them.
     */
    private final Set<UUID> runningTasks = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Event downloads in progress, so each page's handler knows how the next page is asked for. */
    private final Map<UUID, EventRequest> eventRequests = new ConcurrentHashMap<>();
    /**
     * Keyed by event id rather than by operation, so a second update for the same event replaces
     * the first one's entry, and later pages of either download find the newer request.
     */
    private final Map<Long, EventRequest> updateRequests = new ConcurrentHashMap<>();

    /**
     * An immutable record of one download's parameters, carried from page to page so every
     * following page is asked for with the same preview code, version and progress mode;
     * finishEventRequest closes its taskId.
     */
    private static final class EventRequest {
        final long eventId;
        final boolean isPreview;
        final String previewCode;
        final String lastVersion;
        final boolean prepareCodes;
        final UUID taskId;

        EventRequest(long eventId, boolean isPreview, String previewCode, String lastVersion, boolean prepareCodes,
                     UUID taskId) {
            this.eventId = eventId;
            this.isPreview = isPreview;
            this.previewCode = previewCode;
            this.lastVersion = lastVersion;
            this.prepareCodes = prepareCodes;
            this.taskId = taskId;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the database is opened so that getInstance already returns the app during the
        // rest of start-up.
        instance = this;
        // Planting only when no tree exists keeps log lines from being printed twice if a tree was
        // planted earlier in the process.
        if (Timber.treeCount() == 0) Timber.plant(new Timber.DebugTree());
        // Crashlytics (OrgMainActivity, EventMainActivity) needs the default FirebaseApp; this build has no
        // google-services file, so the app's own options are given here.
        if (FirebaseApp.getApps(this).isEmpty()) {
            // Placeholders in the formats Firebase checks; no Firebase server is reached from here.
            FirebaseApp.initializeApp(this, new FirebaseOptions.Builder().setApplicationId("1:0:android:0")
                    .setProjectId("eventsential").setApiKey("A" + "0".repeat(38)).build());
        }

        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, DATABASE_NAME);
        database = helper.getWritableDb();
        daoSession = new DaoMaster(database).newSession();

        // The order matters: the channels, the migrations and the queue replay come after the
        // database is opened because the last two read it. The replay is handed to the worker, so
        // start-up doesn't wait for the network.
        createNotificationChannels();
        runMigrations();
        replayQueuedRequestsInBackground();

        // Pushes are turned into notifications by AirshipPushListener (registered once per process).
        if (pushListener == null) {
            pushListener = new AirshipPushListener();
            PushListenerRegistry.addPushListener(pushListener);
        }
    }

    // ------------------------------------------------------------------ state

    public DaoSession getDaoSession() {
        return daoSession;
    }

    public Event getSelectedEvent() {
        return selectedEvent;
    }

    public void setSelectedEvent(Event event) {
        selectedEvent = event;
    }

    public Tenant getSelectedOrg() {
        return selectedOrg;
    }

    public void setSelectedOrg(Tenant org) {
        selectedOrg = org;
    }

    /** The selected event's wording overrides, read fresh each time; null means the resource defaults. */
    public EventTerminology getSelectedEventTerminology() {
        // Read once into a local so that a concurrent setSelectedEvent can't change the event
        // between the null checks and the load. The terminology row is found by the event's id.
        Event event = selectedEvent;
        if (event == null || event.getId() == null) return null;
        return daoSession.getEventTerminologyDao().load(event.getId());
    }

    public boolean isTabletMode() {
        return isTabletMode;
    }

    public void setTabletMode(boolean tabletMode) {
        isTabletMode = tabletMode;
    }

    public boolean isRebuildNavMenu() {
        return rebuildNavMenu;
    }

    public boolean getRebuildNavMenu() {
        return rebuildNavMenu;
    }

    public void setRebuildNavMenu(boolean rebuild) {
        rebuildNavMenu = rebuild;
    }

    /** Test builds offer diagnostics and a session-invalidation button; release builds don't. */
    public boolean isProduction() {
        // Any build type other than exactly "release" counts as a test build.
        return "release".equals(BuildConfig.BUILD_TYPE);
    }

    public boolean getShouldUpdateOrgCatalogOnNextEventOpened() {
        return shouldUpdateOrgCatalogOnNextEventOpened;
    }

    public void setShouldUpdateOrgCatalogOnNextEventOpened(boolean shouldUpdate) {
        shouldUpdateOrgCatalogOnNextEventOpened = shouldUpdate;
    }

    public int getBeaconNotificationId() {
        return beaconNotificationId;
    }

    public void setBeaconNotificationId(int id) {
        beaconNotificationId = id;
    }

    public float getDisplayScaleFactor() {
        return getResources().getDisplayMetrics().density;
    }

    public List<AppTipCategory> getAppTipsCache() {
        return appTipsCache;
    }

    public List<Session> getRelatedSessionsCache() {
        return relatedSessionsCache;
    }

    public void setRelatedSessionsCache(List<Session> sessions) {
        relatedSessionsCache = sessions;
    }

    public List<Exhibitor> getRelatedExhibitorsCache() {
        return relatedExhibitorsCache;
    }

    public void setRelatedExhibitorsCache(List<Exhibitor> exhibitors) {
        relatedExhibitorsCache = exhibitors;
    }

    /** The current ES access token, or null when logged out or the session can't be validated. */
    public String getEsAuthToken() {
        // Checking login first avoids asking for a token when no account is signed in; getToken
        // may still return null, and the callers here treat a null token as a reason to skip the
        // network call.
        if (!ESAccountManager.INSTANCE.isLoggedIn(this)) return null;
        com.telrerix.eventsential.model.ESAuthToken token = ESAccountManager.INSTANCE.getToken(this, false);
        return token == null ? null : token.getAuthToken();
    }

    /** TLS 1.2 is what the API needs. */
    public boolean deviceSupportsRequiredTLSVersions(boolean allowProviderUpdate) {
        // Scans the protocols of the default SSLContext, and either TLS 1.2 or 1.3 is enough. An
        // exception while reading them is logged and treated as unsupported, so callers get false
        // instead of a crash.
        try {
            for (String protocol : SSLContext.getDefault().getSupportedSSLParameters().getProtocols()) {
                if (protocol.equals("TLSv1.2") || protocol.equals("TLSv1.3")) return true;
            }
        } catch (Exception ex) {
            Timber.e(ex, "Unable to read the supported TLS versions");
        }
        return false;
    }

    public boolean deviceSupportsBeacons() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /** Items the app adds to every organization's menu: the organization switcher and the shortcut info. */
    public List<ICustomMenuItem> getCustomOrgMenuItems() {
        // Built once and cached. The labels are read from the resources on the first call, so a
        // later locale change isn't reflected for the rest of the process.
        if (customOrgMenuItems == null) {
            List<ICustomMenuItem> items = new ArrayList<>();
            items.add(customMenuItem(-3L, getString(R.string.MainMenuMyOrganizationsLabel), "screen://my-organizations"));
            items.add(customMenuItem(-4L, getString(R.string.MainMenuOrgShortcutLabel), "screen://org-shortcut"));
            customOrgMenuItems = items;
        }
        return customOrgMenuItems;
    }

    /**
     * Wraps the row in an ICustomMenuItem placed relative to the end of the menu, with offset 0
     * and no anchoring href.
     */
    private static ICustomMenuItem customMenuItem(long id, String name, String href) {
        // Negative ids never match a stored item; a null tenant puts the item in every organization's menu.
        TenantNavMenuItem item = new TenantNavMenuItem(id, null, name, null, href, null, null, null, null, null,
                false, null, null, null, false);
        return new ICustomMenuItem() {
            @Override
            public TenantNavMenuItem getMenuItem() {
                return item;
            }

            @Override
            public ListPositionType getListPositionType() {
                return ListPositionType.RELATIVE_TO_END;
            }

            @Override
            public int getListPositionOffset() {
                return 0;
            }

            @Override
            public String getListPositionHref() {
                return null;
            }
        };
    }

    // ------------------------------------------------------------------ start-up

    private void createNotificationChannels() {
        // Notification channels exist only from Android O (API 26); earlier versions post without
        // a channel, so nothing is created there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        // Channel ids are the push types the notifications are posted under.
        manager.createNotificationChannel(new NotificationChannel("privateMessage",
                getString(R.string.NotificationMessageSingleTitle), NotificationManager.IMPORTANCE_HIGH));
        // Creating a channel whose id already exists updates its name but doesn't reset the
        // settings the user chose, so repeating this at every start keeps each channel's title
        // current without undoing the user's changes.
        manager.createNotificationChannel(new NotificationChannel("announcement",
                getString(R.string.EventNotificationSingleTitle), NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel("org-announce",
                getString(R.string.OrgNotificationSingleTitle), NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel("registrant-bag",
                getString(R.string.RegistrantBagNotificationTitle), NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel("community-activity",
                getString(R.string.OrgDiscussionNotificationTitle), NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel("status",
                getString(R.string.QRScanFailedNotificationTitle), NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel(Constants.NOTIFICATION_TYPE_SESSION_REMINDER,
                getString(R.string.SessionReminderTitle), NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** One-time data resets after upgrades; each runs once and is then remembered in SettingsManager. */
    private void runMigrations() {
        // Each step sets its flag only after its work is done, and a single try covers all the
        // steps. An exception therefore stops the remaining steps and leaves their flags false, so
        // they run again at the next start.
        SettingsManager settings = SettingsManager.INSTANCE;
        try {
            // Two flags guard one block. If either is unset, the reset runs and both flags are
            // set; for example, a device that has only the first flag still resets every event
            // once.
            if (!settings.getHasResetEventDataForES_2019_4(this) || !settings.getHasResetEventDataForES_2020_2(this)) {
                // Without a version or menu the event downloads in full the next time it opens.
                for (Event event : daoSession.getEventDao().loadAll()) {
                    event.setLastVersion(null);
                    event.setCatchUpFrom(1);
                    event.setCaughtUpThrough(null);
                    daoSession.getEventDao().update(event);
                }
                daoSession.getNavMenuItemDao().deleteAll();
                settings.setHasResetEventDataForES_2019_4(this, true);
                settings.setHasResetEventDataForES_2020_2(this, true);
            }
            if (!settings.getHasResetOrgContentForES_2020_2(this)) {
                // The content rows are cleared together with each tenant's
                // latestServerContentVersion, so the next fetchOrganizationContent asks for the
                // content from the beginning and the deleted rows come back.
                daoSession.getCustomListItemDao().deleteAll();
                daoSession.getTenantResourceDao().deleteAll();
                daoSession.getTenantCustomListItemTagDao().deleteAll();
                for (Tenant tenant : daoSession.getTenantDao().loadAll()) {
                    tenant.setLatestServerContentVersion(null);
                    daoSession.getTenantDao().update(tenant);
                }
                settings.setHasResetOrgContentForES_2020_2(this, true);
            }
            if (!settings.getHasResetOrgAlertsForES_2021_6(this)) {
                // Announcement rows and each tenant's alertsLatestVersion are cleared together, so
                // no stored version remains that refers to deleted rows.
                daoSession.getTenantAlertDao().deleteAll();
                for (Tenant tenant : daoSession.getTenantDao().loadAll()) {
                    tenant.setAlertsLatestVersion(null);
                    daoSession.getTenantDao().update(tenant);
                }
                settings.setHasResetOrgAlertsForES_2021_6(this, true);
            }
            if (!settings.getHasRedownloadedMapsForES_2022_v3_2(this)) {
                // Floorplan files download again after the next event update. Floorplan rows have no key,
                // so they are cleared in place.
                daoSession.getDatabase().execSQL("UPDATE " + FloorplanDao.TABLENAME + " SET "
                        + FloorplanDao.Properties.FilePath.columnName + " = NULL");
                settings.setHasRedownloadedMapsForES_2022_v3_2(this, true);
            }
        } catch (Exception ex) {
            Timber.e(ex, "Unable to run the data migrations");
        }
    }

    // ------------------------------------------------------------------ broadcasts and tasks

    /** Tells the app's receivers that data changed; extras TenantID, EventID (when known) and Success. */
    public void sendUpdateBroadcast(String action, Long tenantId, Long eventId, boolean success) {
        // The explicit package limits delivery to this app's own receivers. TenantID and EventID
        // are added only when given, so a missing extra means no id was passed; Success is always
        // present.
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        if (tenantId != null) intent.putExtra("TenantID", tenantId.longValue());
        if (eventId != null) intent.putExtra("EventID", eventId.longValue());
        intent.putExtra("Success", success);
        sendBroadcast(intent);
    }

    /**
     * The event loader gets this twice for a successful details download: once after the first
     * page with EventDetailsLoaded set, and once at the end without it. A failure carries a Reason
     * when the status code is recognised.
     */
    private void sendEventLoaded(long eventId, boolean success, boolean detailsLoaded, String reason) {
        Intent intent = new Intent("RD_Palermo_EventLoaded");
        intent.setPackage(getPackageName());
        intent.putExtra("EventID", eventId);
        intent.putExtra("Success", success);
        if (detailsLoaded) intent.putExtra("EventDetailsLoaded", true);
        if (reason != null) intent.putExtra("Reason", reason);
        sendBroadcast(intent);
    }

    /** Closes a task started with an id; when the last one ends, the periodic update has finished. */
    public void updateTaskFinished(UUID taskId) {
        // The checks run in order, so a null id, or an id that wasn't open (already finished, or
        // never passed to startTask), never sends the broadcast; only the removal that empties the
        // set does. Example: with A and B open, A finishing sends nothing, and B finishing then
        // sends PeriodicUpdateJobFinished once.
        if (taskId != null && runningTasks.remove(taskId) && runningTasks.isEmpty()) {
            sendUpdateBroadcast("RD_Palermo_PeriodicUpdateJobFinished", null, null, true);
        }
    }

    /**
     * Null ids are accepted and simply not tracked. That is how the catalog refresh started inside
     * fetchEventDetails stays out of the count.
     */
    private void startTask(UUID taskId) {
        if (taskId != null) runningTasks.add(taskId);
    }

    /** Logout: every table is emptied and nothing stays selected. */
    public void resetDatabase() {
        // Drops and recreates every greenDAO table in place. The DaoSession is cleared afterwards
        // so its identity scope can't return entities of deleted rows. Running tasks, work already
        // queued on the worker and the SettingsManager migration flags are left as they are.
        DaoMaster.dropAllTables(database, true);
        DaoMaster.createAllTables(database, true);
        daoSession.clear();
        selectedEvent = null;
        selectedOrg = null;
        appTipsCache.clear();
        relatedSessionsCache = new ArrayList<>();
        relatedExhibitorsCache = new ArrayList<>();
    }

    // ------------------------------------------------------------------ organizations

    /** Downloads the organization catalog (with the preview organizations stored here) into Tenant and Event rows. */
    public void fetchOrganizationCatalog(Context context, UUID taskId) {
        // Registered before the work is queued, so the task counts as open even while it waits for
        // a worker thread.
        startTask(taskId);
        worker.execute(() -> {
            boolean success = false;
            try {
                List<String> codes = new ArrayList<>();
                // Only tenants with a non-blank preview code are sent, joined by commas. For
                // example, codes "AB", "  " and "CD" give "AB,CD"; when there are none, the
                // parameter is null rather than an empty string.
                for (Tenant tenant : daoSession.getTenantDao().queryBuilder()
                        .where(TenantDao.Properties.PreviewCode.isNotNull()).list()) {
                    if (!tenant.getPreviewCode().trim().isEmpty()) codes.add(tenant.getPreviewCode());
                }
                NetworkResponse response = NetworkDelegate.INSTANCE.getOrganizations(context, getEsAuthToken(),
                        codes.isEmpty() ? null : android.text.TextUtils.join(",", codes));
                if (response.getSuccess() && response.getData() instanceof String) {
                    List<PackedTenant> packedTenants = new OrganizationsParser()
                            .parseOrganizationList(new JsonReader(new StringReader((String) response.getData())));
                    // All tenants are stored in one transaction, so a failure partway stores none
                    // of them and the exception reaches the catch below. The catalog timestamp is
                    // saved only after the commit.
                    daoSession.runInTx(() -> {
                        for (PackedTenant packed : packedTenants) storeTenant(packed, false);
                    });
                    SettingsManager.INSTANCE.setLastUpdatedOrgCatalog(context, new Date().getTime());
                    success = true;
                } else {
                    Timber.e("Organization catalog request failed: %d", response.getStatusCode());
                }
            } catch (Exception ex) {
                Timber.e(ex, "Unable to update the organization catalog");
            }
            // Sent on both paths, with Success false after any failure. The task is closed
            // afterwards, so the data broadcast goes out before any PeriodicUpdateJobFinished.
            sendUpdateBroadcast("RD_Palermo_TenantsUpdated", null, null, success);
            updateTaskFinished(taskId);
        });
    }

    /**
     * Downloads an organization's details (menu, list definitions, roles, identity sources, events), then its
     * announcements and its year-round content, page by page.
     */
    public void fetchOrganizationDetails(Long orgId, UUID taskId) {
        // A null id returns before startTask, so no task is opened and no broadcast is sent.
        if (orgId == null) return;
        startTask(taskId);
        worker.execute(() -> {
            Tenant tenant = null;
            try {
                Tenant stored = daoSession.getTenantDao().load(orgId);
                // The stored tenant's preview code is passed along; an organization not yet stored
                // is asked for without one.
                String previewCode = stored == null ? null : stored.getPreviewCode();
                NetworkResponse response = NetworkDelegate.INSTANCE.getOrganizationDetails(this, getEsAuthToken(),
                        orgId, previewCode);
                if (response.getSuccess() && response.getData() instanceof String) {
                    PackedTenant packed = new OrganizationsParser()
                            .parseOrganization(new JsonReader(new StringReader((String) response.getData())));
                    // A one-element array because the transaction lambda can't assign the local
                    // variable tenant.
                    Tenant[] result = new Tenant[1];
                    daoSession.runInTx(() -> result[0] = storeTenant(packed, true));
                    tenant = result[0];
                } else {
                    Timber.e("Organization details request for %d failed: %d", orgId, response.getStatusCode());
                }
            } catch (Exception ex) {
                Timber.e(ex, "Unable to update organization %d", orgId);
            }
            // Success means a tenant row was stored. A parsed organization without an id makes
            // storeTenant return null, and that counts as a failure here.
            boolean success = tenant != null;
            sendUpdateBroadcast("RD_Palermo_OrgLoaded", orgId, null, success);
            sendUpdateBroadcast("RD_Palermo_EventsUpdated", orgId, null, success);
            // Announcements and year-round content are fetched only for tenants whose hasBologna
            // is true. This happens after the two broadcasts and on this same worker thread, so
            // the task is closed only once every content page has been handled.
            if (success && Boolean.TRUE.equals(tenant.getHasBologna())) {
                // Broadcasts RD_Palermo_TenantAlertsUpdated when done.
                ESAccountManager.INSTANCE.fetchOrganizationAnnouncements(this, orgId);
                fetchOrganizationContent(tenant);
            }
            updateTaskFinished(taskId);
        });
    }

    /** Year-round content changed since the version stored on the tenant, following nextPageURL to the end. */
    private void fetchOrganizationContent(Tenant tenant) {
        long orgId = tenant.getId();
        String nextUrl = null;
        Set<String> changedLists = new HashSet<>();
        boolean success = false;
        try {
            // The first call passes no URL and the stored version; each page that names a next URL
            // is followed, and a null or blank next URL ends the loop. Each page commits in its
            // own transaction and moves the stored version, so if page 3 fails, pages 1 and 2 stay
            // stored and the next run resumes after them.
            do {
                NetworkResponse response = NetworkDelegate.INSTANCE.getOrganizationContent(this, getEsAuthToken(),
                        orgId, tenant.getPreviewCode(), tenant.getLatestServerContentVersion(), null, nextUrl);
                if (!response.getSuccess() || !(response.getData() instanceof PackedOrganizationContentSet)) {
                    Timber.e("Organization content request for %d failed: %d", orgId, response.getStatusCode());
                    success = false;
                    break;
                }
                PackedOrganizationContentSet content = (PackedOrganizationContentSet) response.getData();
                daoSession.runInTx(() -> storeOrganizationContent(tenant, content, changedLists));
                nextUrl = content.getNextPageUrl();
                success = true;
            } while (nextUrl != null && !nextUrl.trim().isEmpty());
        } catch (Exception ex) {
            Timber.e(ex, "Unable to update content of organization %d", orgId);
            success = false;
        }
        // Every list definition of the organization is added to the changed set, so each of its
        // list screens gets a broadcast even when no item changed, with Success false after any
        // failure.
        for (CustomListDefinition definition : daoSession.getCustomListDefinitionDao().queryBuilder()
                .where(CustomListDefinitionDao.Properties.TenantId.eq(orgId)).list()) {
            changedLists.add(definition.getId());
        }
        for (String listId : changedLists) {
            sendUpdateBroadcast("RD_CustomListID_" + listId, orgId, null, success);
        }
    }

    /**
     * Runs inside the page's transaction. The stored user fields are copied onto the incoming
     * items before the bulk insertOrReplace, which would otherwise overwrite interestLevel,
     * isModified and updatedOn with whatever the server sent.
     */
    private void storeOrganizationContent(Tenant tenant, PackedOrganizationContentSet content, Set<String> changedLists) {
        for (CustomListItem item : content.getItems()) {
            CustomListItem existing = daoSession.getCustomListItemDao().load(item.getId());
            if (existing != null) {
                // The user's selection is kept across content updates.
                item.setInterestLevel(existing.getInterestLevel());
                item.setIsModified(existing.getIsModified());
                item.setUpdatedOn(existing.getUpdatedOn());
            }
            if (item.getListDefinitionId() != null) changedLists.add(item.getListDefinitionId());
        }
        daoSession.getCustomListItemDao().insertOrReplaceInTx(content.getItems());
        daoSession.getTenantResourceDao().insertOrReplaceInTx(content.getResources());
        daoSession.getTenantTagGroupDao().insertOrReplaceInTx(content.getTagGroups());
        daoSession.getTenantTagDao().insertOrReplaceInTx(content.getTags());
        // For each item in the map, its tag links are replaced as a whole: the old links are
        // deleted and the page's list is inserted. An item missing from the map keeps its links.
        for (Long itemId : content.getItemTagRelationships().keySet()) {
            List<TenantCustomListItemTag> tags = content.getItemTagRelationships().get(itemId);
            deleteTagsOfItem(itemId);
            daoSession.getTenantCustomListItemTagDao().insertInTx(tags);
        }
        for (Long id : content.getDeletedItemIds()) {
            // The item is loaded before it is deleted so its list definition can still be marked
            // as changed. The delete also removes the resource stored under the same key and the
            // item's tag links.
            CustomListItem item = daoSession.getCustomListItemDao().load(id);
            if (item != null && item.getListDefinitionId() != null) changedLists.add(item.getListDefinitionId());
            daoSession.getCustomListItemDao().deleteByKey(id);
            daoSession.getTenantResourceDao().deleteByKey(id);
            deleteTagsOfItem(id);
        }
        // The stored version says how far this device is caught up.
        String version = content.getLatestVersionInThisPage();
        if (version != null) {
            tenant.setLatestServerContentVersion(version);
            daoSession.getTenantDao().update(tenant);
        }
    }

    private void deleteTagsOfItem(Long itemId) {
        // One DELETE statement removes every tag link of the item; entities already loaded in the
        // session aren't detached by it.
        daoSession.getTenantCustomListItemTagDao().queryBuilder()
                .where(TenantCustomListItemTagDao.Properties.CustomListItemId.eq(itemId))
                .buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * Stores a parsed organization over the stored one: what the server sent replaces the stored value, the rest
     * stays. With full details the menu, list definitions, roles and identity sources are replaced too.
     */
    private Tenant storeTenant(PackedTenant packed, boolean fullDetails) {
        Tenant parsed = packed.getTenant();
        // A parsed tenant without an id isn't stored, and callers receive null.
        if (parsed == null || parsed.getId() == null) return null;
        long orgId = parsed.getId();
        TenantDao dao = daoSession.getTenantDao();
        Tenant tenant = dao.load(orgId);
        if (tenant == null) {
            tenant = parsed;
            // A new tenant is incomplete until a full-details download has stored its menu.
            if (tenant.getIsComplete() == null) tenant.setIsComplete(false);
            // No content is on this device yet, so its download starts from the beginning.
            tenant.setLatestServerContentVersion(null);
            dao.insert(tenant);
        } else {
            // The content version is how far this device is caught up, so only the content download moves it.
            copyNonNull(dao, parsed, tenant, Arrays.asList("latestServerContentVersion", "isComplete"));
        }
        // With fullDetails true but bolognaContentIsOmitted set, the fields and events are still
        // merged, while isComplete, lastUpdated and the menu keep their stored values.
        if (fullDetails && !packed.getBolognaContentIsOmitted()) {
            tenant.setIsComplete(true);
            tenant.setLastUpdated(new Date());
            replaceOrgMenu(orgId, packed);
        }
        // Also runs right after an insert, so that the completeness fields set after the insert
        // are written.
        dao.update(tenant);

        // Each event without a tenant id gets this organization's id and is then merged the same
        // way parseAbbreviatedEvent stores one.
        if (packed.getEvents() != null) {
            for (Event event : packed.getEvents()) {
                if (event.getTenantId() == null) event.setTenantId(orgId);
                storeAbbreviatedEvent(event);
            }
        }
        return tenant;
    }

    private void replaceOrgMenu(long orgId, PackedTenant packed) {
        // Each part is replaced only when the parsed tenant carries it: a null list leaves the
        // stored rows alone, while an empty list deletes them all. The tenant id is forced onto
        // every incoming row.
        if (packed.getMenuItems() != null) {
            daoSession.getTenantNavMenuItemDao().queryBuilder().where(TenantNavMenuItemDao.Properties.TenantId.eq(orgId))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
            for (TenantNavMenuItem item : packed.getMenuItems()) item.setTenantId(orgId);
            daoSession.getTenantNavMenuItemDao().insertOrReplaceInTx(packed.getMenuItems());
        }
        if (packed.getMenuItemGroups() != null) {
            daoSession.getTenantNavMenuItemGroupDao().queryBuilder()
                    .where(TenantNavMenuItemGroupDao.Properties.TenantId.eq(orgId))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
            for (TenantNavMenuItemGroup group : packed.getMenuItemGroups()) group.setTenantId(orgId);
            daoSession.getTenantNavMenuItemGroupDao().insertOrReplaceInTx(packed.getMenuItemGroups());
        }
        if (packed.getCustomListDefinitions() != null) {
            // Only organization-level definitions (eventId null) are deleted, so lists that belong
            // to the organization's events survive an organization refresh.
            daoSession.getCustomListDefinitionDao().queryBuilder()
                    .where(CustomListDefinitionDao.Properties.TenantId.eq(orgId),
                            CustomListDefinitionDao.Properties.EventId.isNull())
                    .buildDelete().executeDeleteWithoutDetachingEntities();
            for (CustomListDefinition definition : packed.getCustomListDefinitions()) definition.setTenantId(orgId);
            daoSession.getCustomListDefinitionDao().insertOrReplaceInTx(packed.getCustomListDefinitions());
        }
        if (packed.getUserRoles() != null) {
            // Roles follow the same rule: event roles stay. Organization roles arrive as plain
            // strings and are turned into new rows.
            daoSession.getUserRoleDao().queryBuilder()
                    .where(UserRoleDao.Properties.TenantId.eq(orgId), UserRoleDao.Properties.EventId.isNull())
                    .buildDelete().executeDeleteWithoutDetachingEntities();
            List<UserRole> roles = new ArrayList<>();
            for (String role : packed.getUserRoles()) roles.add(new UserRole(null, orgId, role));
            daoSession.getUserRoleDao().insertInTx(roles);
        }
        if (packed.getIdentitySources() != null) {
            daoSession.getIdentitySourceDao().queryBuilder().where(IdentitySourceDao.Properties.TenantId.eq(orgId))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
            for (IdentitySource source : packed.getIdentitySources()) source.setTenantId(orgId);
            daoSession.getIdentitySourceDao().insertOrReplaceInTx(packed.getIdentitySources());
        }
    }

    /** Parses an organization object (the catalog's form), stores it with its events and returns it. */
    public Tenant parseOrganization(String json, String previewCode) {
        // Null or blank input returns null without logging.
        if (json == null || json.trim().isEmpty()) return null;
        try {
            PackedTenant packed = new OrganizationsParser().parseOrganization(new JsonReader(new StringReader(json)));
            // A preview code given by the caller replaces the parsed one, so the stored tenant
            // remembers how it was reached.
            if (packed.getTenant() != null && previewCode != null) packed.getTenant().setPreviewCode(previewCode);
            Tenant[] result = new Tenant[1];
            // Stored in the catalog form (fullDetails false), so its menu and completeness state
            // are left as they are.
            daoSession.runInTx(() -> result[0] = storeTenant(packed, false));
            return result[0];
        } catch (Exception ex) {
            Timber.e(ex, "Unable to parse organization");
            return null;
        }
    }

    /** Parses an event in the organization list's short form, stores it and returns the stored row. */
    public Event parseAbbreviatedEvent(JSONObject json, Long orgId) {
        if (json == null) return null;
        try {
            // OrganizationsParser reads the short form inside an organization's "events".
            JSONObject wrapper = new JSONObject().put("events", new JSONArray().put(json));
            // Parsing through the organization reader means the short-form event is read by the
            // same code as the events of a catalog entry.
            PackedTenant packed = new OrganizationsParser().parseOrganization(new JsonReader(new StringReader(wrapper.toString())));
            if (packed.getEvents() == null || packed.getEvents().isEmpty()) return null;
            Event event = packed.getEvents().get(0);
            // An orgId of 0 is treated like null, so it never becomes an event's tenant id.
            if (event.getTenantId() == null && orgId != null && orgId != 0L) event.setTenantId(orgId);
            return storeAbbreviatedEvent(event);
        } catch (Exception ex) {
            Timber.e(ex, "Unable to parse event");
            return null;
        }
    }

    private Event storeAbbreviatedEvent(Event parsed) {
        // An event without an id isn't stored, and null is returned.
        if (parsed.getId() == null) return null;
        Event event = daoSession.getEventDao().load(parsed.getId());
        if (event == null) {
            daoSession.getEventDao().insert(parsed);
            return parsed;
        }
        // An existing event gets only the non-null fields of the parsed one, and its sync state is
        // never copied, so a short-form refresh can't reset download progress. A new event is
        // inserted exactly as parsed.
        copyNonNull(daoSession.getEventDao(), parsed, event, EVENT_SYNC_PROPERTIES);
        daoSession.getEventDao().update(event);
        return event;
    }

    // ------------------------------------------------------------------ event details and updates

    /**
     * Downloads an event: in full (lastVersion null) or from lastVersion on, page by page from catchUpFrom.
     * prepareCodes is set by the event loader, which shows the page progress; a refresh with a version and
     * without it fetches the updates instead.
     */
    public void fetchEventDetails(UUID taskId, Long eventId, Boolean isPreview, String previewCode, String lastVersion,
                                  boolean prepareCodes, Integer catchUpFrom, String caughtUpThrough) {
        // A null id returns before any task is opened.
        if (eventId == null) return;
        startTask(taskId);
        if (prepareCodes && shouldUpdateOrgCatalogOnNextEventOpened) {
            shouldUpdateOrgCatalogOnNextEventOpened = false;
            fetchOrganizationCatalog(this, null);
        }
        EventRequest request = new EventRequest(eventId, Boolean.TRUE.equals(isPreview), previewCode, lastVersion,
                prepareCodes, taskId);
        // Routing example: lastVersion "v5" with prepareCodes false takes the update path,
        // starting at catchUpFrom or at page 1. lastVersion null or blank, or prepareCodes true,
        // takes the details path, where lastVersion still travels in the request and decides
        // fullLoad in handleEventPage.
        if (!prepareCodes && lastVersion != null && !lastVersion.trim().isEmpty()) {
            updateRequests.put(eventId, request);
            launchEventUpdatesPage(request, catchUpFrom == null ? 1 : catchUpFrom, caughtUpThrough, null);
        } else {
            // Without a task id a random id keys the request, so every page of this download still
            // finds its own parameters.
            UUID operationId = taskId != null ? taskId : UUID.randomUUID();
            eventRequests.put(operationId, request);
            launchEventDetailsPage(operationId, request, catchUpFrom, caughtUpThrough);
        }
    }

    private void launchEventDetailsPage(UUID operationId, EventRequest request, Integer catchUpFrom, String caughtUpThrough) {
        // isPreview is passed in a Kotlin Ref holder, the parameter type loadEventDetails takes.
        // The other values come from the request, so later pages reuse the first page's preview
        // code and version.
        Ref.ObjectRef<Boolean> isPreview = new Ref.ObjectRef<>();
        isPreview.element = request.isPreview;
        // Each page gets a new coroutine on the IO dispatcher in a scope with no parent; nothing
        // here cancels it.
        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE,
                CoroutineStart.DEFAULT, (scope, continuation) -> ESAppFetchEventDetailsKt.loadEventDetails(this,
                        isPreview, request.previewCode, request.lastVersion, catchUpFrom, caughtUpThrough,
                        request.eventId, request.prepareCodes, operationId, continuation));
    }

    /**
     * pageUrl is null for the first update page and is the server's nextPageURL for the ones after
     * it.
     */
    private void launchEventUpdatesPage(EventRequest request, int catchUpFrom, String caughtUpThrough, String pageUrl) {
        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE,
                CoroutineStart.DEFAULT, (scope, continuation) -> ESAppFetchEventUpdatesKt.loadEventUpdates(this,
                        request.isPreview, request.previewCode, request.lastVersion, pageUrl, catchUpFrom,
                        caughtUpThrough, request.eventId, continuation));
    }

    /** Handles one page of an event download (called on the main thread; the storing runs in the background). */
    public void fetchEventDetailsMain(NetworkResponse response, long eventId, boolean prepareCodes, UUID operationId) {
        // An unknown operation id falls back to a request with no version and no task id, which
        // handleEventPage treats as a full download that closes no task.
        EventRequest known = eventRequests.get(operationId);
        EventRequest request = known != null ? known
                : new EventRequest(eventId, false, null, null, prepareCodes, null);
        worker.execute(() -> handleEventPage(response, request, operationId, false));
    }

    /** Handles one page of event updates (called on the main thread; the storing runs in the background). */
    public void fetchEventUpdatesMain(NetworkResponse response, long eventId, boolean isPreview, String previewCode) {
        // The same fallback for updates, keeping the preview values the caller passed.
        EventRequest known = updateRequests.get(eventId);
        EventRequest request = known != null ? known
                : new EventRequest(eventId, isPreview, previewCode, null, false, null);
        worker.execute(() -> handleEventPage(response, request, null, true));
    }

    /**
     * Runs on a worker thread, one call per page, and decides whether to fail, continue with the
     * next page or finish.
     */
    private void handleEventPage(NetworkResponse response, EventRequest request, UUID operationId, boolean isUpdate) {
        long eventId = request.eventId;
        JSONObject page = null;
        try {
            if (response.getSuccess() && response.getData() instanceof String) {
                page = new JSONObject((String) response.getData());
                JSONObject json = page;
                // Only a details download without a version is a full load; that decides whether
                // storeEventPage deletes keyless rows on the first page.
                boolean fullLoad = !isUpdate && (request.lastVersion == null || request.lastVersion.trim().isEmpty());
                // The whole page is stored in one transaction, so a page that fails partway is
                // rolled back. The catch then sets page to null and the failure path below runs.
                daoSession.callInTx(() -> {
                    storeEventPage(eventId, json, fullLoad);
                    return null;
                });
            }
        } catch (Exception ex) {
            Timber.e(ex, "Unable to store event %d", eventId);
            page = null;
        }

        // Failure path. For a details download the loader gets a reason: "LoginRequired" for 401,
        // "AuthFailed" for 403 and none otherwise, for example for 500. Updates don't signal the
        // loader, but both kinds broadcast EventDetailsUpdated with Success false and close their
        // request.
        if (page == null) {
            int status = response.getStatusCode();
            Timber.e("Event %d download failed: %d", eventId, status);
            if (!isUpdate) {
                // 401: the event needs a signed-in user; 403: this user isn't admitted to it.
                sendEventLoaded(eventId, false, false, status == 401 ? "LoginRequired" : status == 403 ? "AuthFailed" : null);
            }
            sendUpdateBroadcast("RD_Palermo_EventDetailsUpdated", null, eventId, false);
            finishEventRequest(request, operationId, isUpdate);
            return;
        }

        // The page number comes from the page's own catchUpFrom, defaulting to 1, and not from the
        // request.
        int pageNumber = page.optInt("catchUpFrom", 1);
        String nextPageUrl = Tools.INSTANCE.optString(page, "nextPageURL");
        Event event = daoSession.getEventDao().load(eventId);
        boolean firstPage = pageNumber <= 1;

        // Only the first page of a details download notifies the loader with EventDetailsLoaded,
        // while the remaining pages go on in the background.
        if (firstPage && !isUpdate) {
            // The participation record the loader shows may have changed with the event.
            if (event != null && Boolean.TRUE.equals(event.getHasSocial()) && ESAccountManager.INSTANCE.isLoggedIn(this)) {
                ESAccountManager.INSTANCE.pullSocialParticipationFromAPI(this, eventId);
            }
            sendEventLoaded(eventId, true, true, null);
        }

        // A middle page: the next page number is saved on the event before it is requested, so if
        // the download stops it resumes there.
        if (nextPageUrl != null && !nextPageUrl.trim().isEmpty()) {
            if (event != null) {
                // An interrupted download resumes from the next page.
                event.setCatchUpFrom(pageNumber + 1);
                daoSession.getEventDao().update(event);
            }
            if (request.prepareCodes) {
                Intent progress = new Intent("RD_Palermo_PreloadPageCompleted");
                progress.setPackage(getPackageName());
                progress.putExtra("EventID", eventId);
                // Sends the server's remainingPages when the page has it, and 1 otherwise.
                progress.putExtra("PreloadPagesLeft", page.has("remainingPages") ? page.optInt("remainingPages") : 1);
                sendBroadcast(progress);
            }
            // The next page is pageNumber + 1, so page 2 of 4 asks for 3. Updates follow the
            // server's nextPageURL, while details pass only the number; caughtUpThrough is sent
            // only for the first page.
            if (isUpdate) launchEventUpdatesPage(request, pageNumber + 1, null, nextPageUrl);
            else launchEventDetailsPage(operationId, request, pageNumber + 1, null);
            return;
        }

        // The last page records the version and the moment it was reached, sets catchUpFrom back
        // to 1 so the next download starts at the first page, and keeps caughtUpThrough for the
        // next update request.
        if (event != null) {
            event.setLastVersion(Tools.INSTANCE.optString(page, "lastVersion"));
            event.setLastVersionTimestamp(new Date());
            event.setCatchUpFrom(1);
            event.setCaughtUpThrough(Tools.INSTANCE.optString(page, "caughtUpThrough"));
            daoSession.getEventDao().update(event);
        }
        if (!isUpdate) sendEventLoaded(eventId, true, false, null);
        for (String action : new String[]{"RD_Palermo_EventDetailsUpdated", "RD_Palermo_ScheduleUpdated",
                "RD_Palermo_SpeakersUpdated", "RD_Palermo_ExhibitorsUpdated"}) {
            sendUpdateBroadcast(action, null, eventId, true);
        }
        // The request is closed before the follow-up work, so PeriodicUpdateJobFinished isn't held
        // up by the agenda sync, the directory and the floorplans; those then run on this same
        // worker thread.
        finishEventRequest(request, operationId, isUpdate);

        if (ESAccountManager.INSTANCE.isLoggedIn(this)) {
            syncAgenda(eventId);
            if (event != null && Boolean.TRUE.equals(event.getHasSocial())) {
                NetworkResponse directory = ESAccountManager.INSTANCE.pullEventDirectoryFromAPI(this, eventId, null);
                sendUpdateBroadcast("RD_Palermo_Directory", null, eventId, directory.getSuccess());
            }
        }
        // Runs after every finished download, updates included; floorplans already on disk are
        // skipped.
        downloadFloorplans(eventId);
    }

    private void finishEventRequest(EventRequest request, UUID operationId, boolean isUpdate) {
        // Updates are keyed by event id and details by operation id, matching how each map was
        // filled in fetchEventDetails.
        if (isUpdate) updateRequests.remove(request.eventId);
        else if (operationId != null) eventRequests.remove(operationId);
        updateTaskFinished(request.taskId);
    }

    /** One list of an event's JSON: its entity, and for entities without a key the properties that identify a row. */
    private static final class EventList {
        /**
         * The JSON array key under which the page sends this list.
         */
        final String name;
        final AbstractDao<?, ?> dao;
        final Class<?> type;
        /**
         * Empty for entities with a primary key. For keyless entities these are the properties
         * whose values match an incoming row to stored rows.
         */
        final Property[] naturalKey;

        EventList(String name, AbstractDao<?, ?> dao, Class<?> type, Property... naturalKey) {
            this.name = name;
            this.dao = dao;
            this.type = type;
            this.naturalKey = naturalKey;
        }
    }

    /**
     * Builds a new list on each call; storeEventPage stores the lists in this order.
     */
    private List<EventList> eventLists() {
        DaoSession s = daoSession;
        return Arrays.asList(
                new EventList("tagGroups", s.getTagGroupDao(), TagGroup.class),
                new EventList("tags", s.getTagDao(), Tag.class),
                new EventList("speakerDesignations", s.getSpeakerDesignationDao(), SpeakerDesignation.class),
                new EventList("sessions", s.getSessionDao(), Session.class),
                new EventList("speakers", s.getSpeakerDao(), Speaker.class),
                new EventList("exhibitors", s.getExhibitorDao(), Exhibitor.class),
                new EventList("exhibitorBooths", s.getExhibitorBoothDao(), ExhibitorBooth.class,
                        ExhibitorBoothDao.Properties.ExhibitorId, ExhibitorBoothDao.Properties.Booth),
                new EventList("sessionSpeakers", s.getSessionSpeakerDao(), SessionSpeaker.class),
                new EventList("sessionExhibitors", s.getSessionExhibitorDao(), SessionExhibitor.class),
                new EventList("speakerExhibitors", s.getSpeakerExhibitorDao(), SpeakerExhibitor.class),
                new EventList("sessionTags", s.getSessionTagDao(), SessionTag.class),
                new EventList("exhibitorTags", s.getExhibitorTagDao(), ExhibitorTag.class),
                new EventList("handouts", s.getHandoutDao(), Handout.class),
                new EventList("information", s.getInformationDao(), Information.class),
                new EventList("navMenuItems", s.getNavMenuItemDao(), NavMenuItem.class,
                        NavMenuItemDao.Properties.EventId, NavMenuItemDao.Properties.Href),
                new EventList("floorplans", s.getFloorplanDao(), Floorplan.class,
                        FloorplanDao.Properties.EventId, FloorplanDao.Properties.MapId),
                new EventList("beacons", s.getBeaconDao(), Beacon.class),
                new EventList("dashboardItems", s.getDashboardItemDao(), DashboardItem.class,
                        DashboardItemDao.Properties.EventId, DashboardItemDao.Properties.Id));
    }

    /** Stores one page of event details or updates (inside a transaction). */
    private void storeEventPage(long eventId, JSONObject page, boolean fullLoad) throws Exception {
        // A new event is created with its id and the default branding color, then filled from the
        // page like an existing one.
        Event event = daoSession.getEventDao().load(eventId);
        boolean isNew = event == null;
        if (isNew) {
            event = new Event();
            event.setId(eventId);
            event.setBrandingColor(DEFAULT_BRANDING_COLOR);
        }
        // keepLocal is used only for stored events. The sync properties are skipped because
        // handleEventPage sets them from the page's own fields.
        fillEntity(daoSession.getEventDao(), event, page, !isNew, EVENT_SYNC_PROPERTIES);
        // Set again after filling, so an id value inside the JSON can't move the row to another
        // key.
        event.setId(eventId);
        if (isNew) daoSession.getEventDao().insert(event);
        else daoSession.getEventDao().update(event);

        // Only the first page of a full download clears the keyless lists whose first key is
        // eventId: nav menu items, floorplans and dashboard items. Exhibitor booths are keyed by
        // exhibitor, so they aren't cleared and rely on the natural-key replace in storeEventItem.
        // Later pages add to what the first page began.
        if (fullLoad && page.optInt("catchUpFrom", 1) <= 1) {
            // A full download replaces the rows that can't be matched by key.
            for (EventList list : eventLists()) {
                if (list.naturalKey.length > 0 && list.naturalKey[0].name.equals("eventId")) {
                    list.dao.queryBuilder().where(list.naturalKey[0].eq(eventId))
                            .buildDelete().executeDeleteWithoutDetachingEntities();
                }
            }
        }
        for (EventList list : eventLists()) {
            // A list missing from the page is left as stored, so an update touches only the lists
            // it includes.
            JSONArray items = page.optJSONArray(list.name);
            if (items == null) continue;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) storeEventItem(list, item, eventId);
            }
        }

        JSONObject terminology = page.optJSONObject("terminology");
        if (terminology != null) {
            // Built fresh, so fields the page leaves out become null instead of keeping their old
            // values; insertOrReplace overwrites the event's previous row.
            EventTerminology wording = new EventTerminology();
            fillEntity(daoSession.getEventTerminologyDao(), wording, terminology, false, Collections.emptySet());
            wording.setEventId(eventId);
            daoSession.getEventTerminologyDao().insertOrReplace(wording);
        }

        JSONArray roles = page.optJSONArray("userRoles");
        if (roles != null) {
            // The event's roles are replaced whenever the page has the array, even an empty one;
            // organization roles are left as they are.
            daoSession.getUserRoleDao().queryBuilder().where(UserRoleDao.Properties.EventId.eq(eventId))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
            for (int i = 0; i < roles.length(); i++) {
                JSONObject role = roles.optJSONObject(i);
                if (role == null) continue;
                UserRole userRole = new UserRole();
                fillEntity(daoSession.getUserRoleDao(), userRole, role, false, Collections.emptySet());
                userRole.setEventId(eventId);
                daoSession.getUserRoleDao().insert(userRole);
            }
        }

        JSONArray appointments = page.optJSONArray("appointments");
        if (appointments != null) {
            for (int i = 0; i < appointments.length(); i++) {
                JSONObject json = appointments.optJSONObject(i);
                if (json != null) storeServerAppointment(json, eventId);
            }
        }

        // The event object may be a cached instance from the session, so its to-many lists are
        // reset and the next getter queries the rows just stored.
        event.resetNavMenuItems();
        event.resetBeacons();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void storeEventItem(EventList list, JSONObject json, long eventId) throws Exception {
        // A raw type because the lists mix entity types and the reflection below works on any of
        // them.
        AbstractDao dao = list.dao;
        Property pk = dao.getPkProperty();
        Object entity = null;
        if (pk != null) {
            // The key is looked up case-insensitively; an item with a missing or null key is
            // skipped without an error.
            String key = findKey(json, pk.name);
            if (key == null || json.isNull(key)) return;
            Object id = jsonValue(pk, json.get(key));
            entity = dao.load(id);
            // A selection made here and not yet synced beats the server's.
            boolean keepSelection = entity instanceof Session && Boolean.TRUE.equals(((Session) entity).getIsModified());
            // Uses the entity's public no-argument constructor when the row isn't stored yet.
            if (entity == null) entity = list.type.newInstance();
            fillEntity(dao, entity, json, true, keepSelection ? Collections.singleton("interestLevel") : Collections.emptySet());
            // eventId is filled only when the JSON gave none and the entity has that property.
            setIfEmpty(entity, "eventId", eventId);
            // Rows the server gives no selection for start unselected: the screens read interestLevel as a number.
            if (entity instanceof Session && ((Session) entity).getInterestLevel() == null) ((Session) entity).setInterestLevel(0);
            if (entity instanceof Exhibitor && ((Exhibitor) entity).getInterestLevel() == null) ((Exhibitor) entity).setInterestLevel(0);
            dao.insertOrReplace(entity);
            return;
        }
        // A keyless row is built first to learn the values of its natural key.
        Object fresh = list.type.newInstance();
        fillEntity(dao, fresh, json, false, Collections.emptySet());
        setIfEmpty(fresh, "eventId", eventId);
        QueryBuilder query = dao.queryBuilder();
        for (Property property : list.naturalKey) {
            Object value = getProperty(fresh, property.name);
            // A null key value is matched with IS NULL, so rows with a missing booth or href still
            // find their stored counterpart.
            query.where(value == null ? property.isNull() : property.eq(value));
        }
        List existing = query.list();
        // Example: two stored booths for exhibitor 7 at booth "A12" and one incoming: the first
        // match is refilled from the JSON, then both are deleted and one row is inserted, so
        // duplicates collapse into one.
        if (!existing.isEmpty()) {
            entity = existing.get(0);
            fillEntity(dao, entity, json, true, Collections.emptySet());
            setIfEmpty(entity, "eventId", eventId);
        } else {
            entity = fresh;
        }
        // Deletes every match, including the one about to be inserted again; the insert below then
        // writes it as a new row.
        query.buildDelete().executeDeleteWithoutDetachingEntities();
        dao.insert(entity);
    }

    private void storeServerAppointment(JSONObject json, long eventId) throws Exception {
        // clientIdentifier is the match key between device and server; an appointment without it
        // is ignored.
        String clientIdentifier = Tools.INSTANCE.optString(json, "clientIdentifier");
        if (clientIdentifier == null) return;
        AppointmentDao dao = daoSession.getAppointmentDao();
        Appointment appointment = dao.queryBuilder()
                .where(AppointmentDao.Properties.ClientIdentifier.eq(clientIdentifier)).limit(1).unique();
        // An appointment changed on this device and not yet synced is left entirely alone, so the
        // server can't undo the local edit.
        if (appointment != null && Boolean.TRUE.equals(appointment.getIsModified())) return;
        if (appointment == null) appointment = new Appointment();
        // The row id is local; the server's id is apiId.
        fillEntity(dao, appointment, json, true, Collections.singleton("id"));
        if (appointment.getEventId() == null) appointment.setEventId(eventId);
        // Marked unmodified because the row now matches what the server sent.
        appointment.setIsModified(false);
        dao.insertOrReplace(appointment);
    }

    /** Downloads the static floorplan files an event lists (a dynamic map is a web page). */
    private void downloadFloorplans(long eventId) {
        FloorplanDao dao = daoSession.getFloorplanDao();
        List<Floorplan> floorplans = dao.queryBuilder().where(FloorplanDao.Properties.EventId.eq(eventId)).list();
        for (Floorplan floorplan : floorplans) {
            String url = floorplan.getUrl();
            // A floorplan without a URL, or of type "Dynamic", has nothing to download.
            if (url == null || url.trim().isEmpty() || "Dynamic".equals(floorplan.getType())) continue;
            // A recorded path whose file still exists means the floorplan is already on disk; a
            // path whose file is gone is downloaded again.
            if (floorplan.getFilePath() != null && new File(floorplan.getFilePath()).exists()) continue;
            try {
                String path = new URL(url).getPath();
                int dot = path.lastIndexOf('.');
                // The extension is taken only when the last dot comes after the last slash:
                // "/maps/hall.png" gives ".png", while "/maps.v2/hall" gives "".
                String extension = dot >= 0 && dot > path.lastIndexOf('/') ? path.substring(dot) : "";
                File folder = new File(getFilesDir(), "floorplans");
                if (!folder.exists() && !folder.mkdirs()) throw new IllegalStateException("No floorplan folder");
                // The name depends only on event and map, so a new download overwrites the earlier
                // file.
                File file = new File(folder, eventId + "_" + floorplan.getMapId() + extension);
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Both streams close when the block ends and the connection is disconnected in
                // finally. Any error skips only this floorplan.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                } finally {
                    connection.disconnect();
                }
                // The path is recorded only after the copy finishes, so a failed copy leaves no
                // path and the floorplan is tried again after the next download.
                floorplan.setFilePath(file.getAbsolutePath());
                // Floorplan rows have no key, so the row is found again by event and map.
                daoSession.getDatabase().execSQL("UPDATE " + FloorplanDao.TABLENAME + " SET "
                                + FloorplanDao.Properties.FilePath.columnName + " = ? WHERE "
                                + FloorplanDao.Properties.EventId.columnName + " = ? AND "
                                + FloorplanDao.Properties.MapId.columnName + " = ?",
                        new Object[]{file.getAbsolutePath(), eventId, floorplan.getMapId()});
            } catch (Exception ex) {
                Timber.e(ex, "Unable to download floorplan %s", url);
            }
        }
    }

    // ------------------------------------------------------------------ messages, announcements, beacons

    public void fetchEventMessages(Context context, Long eventId) {
        if (eventId == null) return;
        worker.execute(() -> {
            // Fetching and storing are left to ESAccountManager; this only moves the call off the
            // caller's thread and broadcasts the result with the event id.
            NetworkResponse response = ESAccountManager.INSTANCE.getMessagesForEvent(context, eventId);
            sendUpdateBroadcast("RD_Palermo_Messages", null, eventId, response.getSuccess());
        });
    }

    public void fetchOrgMessages(Context context, Long orgId) {
        if (orgId == null) return;
        worker.execute(() -> {
            // The same for an organization, with the id sent as TenantID instead of EventID.
            NetworkResponse response = ESAccountManager.INSTANCE.getMessagesForOrganization(context, orgId);
            sendUpdateBroadcast("RD_Palermo_Messages", orgId, null, response.getSuccess());
        });
    }

    /** Stores the event's announcements as Alert rows; whether each was seen stays as it was. */
    public void fetchEventAnnouncements(Long eventId) {
        if (eventId == null) return;
        worker.execute(() -> {
            boolean success = false;
            try {
                Event event = daoSession.getEventDao().load(eventId);
                // The preview code is sent only for an event marked as a preview.
                String previewCode = event != null && Boolean.TRUE.equals(event.getIsPreview()) ? event.getPreviewCode() : null;
                NetworkResponse response = NetworkDelegate.INSTANCE.getEventAnnouncements(this, getEsAuthToken(), eventId, previewCode);
                if (response.getSuccess() && response.getData() instanceof String) {
                    JSONArray announcements = new JSONObject((String) response.getData()).optJSONArray("announcements");
                    AlertDao dao = daoSession.getAlertDao();
                    // A response without the array stores nothing but still counts as success.
                    for (int i = 0; announcements != null && i < announcements.length(); i++) {
                        JSONObject json = announcements.optJSONObject(i);
                        // Entries without an id are skipped, since the id is what matches a stored
                        // alert.
                        if (json == null || json.isNull("id")) continue;
                        Alert alert = dao.load(json.getLong("id"));
                        if (alert == null) {
                            alert = new Alert();
                            // A new alert starts unseen. For stored ones, fillEntity with
                            // keepLocal means a null seen from the server keeps the stored value.
                            alert.setSeen(false);
                        }
                        fillEntity(dao, alert, json, true, Collections.emptySet());
                        if (alert.getEventId() == null) alert.setEventId(eventId);
                        dao.insertOrReplace(alert);
                    }
                    success = true;
                }
            } catch (Exception ex) {
                Timber.e(ex, "Unable to update announcements of event %d", eventId);
            }
            sendUpdateBroadcast("RD_Palermo_AlertsUpdated", null, eventId, success);
        });
    }

    /** Stores the message of a beacon the device came near; a message already stored keeps its shown/read state. */
    public void fetchBeaconMessage(Long eventId, String uuid, Integer major, Integer minor) {
        if (eventId == null || uuid == null) return;
        worker.execute(() -> {
            try {
                NetworkResponse response = NetworkDelegate.INSTANCE.getBeaconMessage(this, getEsAuthToken(), eventId, uuid, major, minor);
                // Failures return without a broadcast, so receivers hear only of stored messages.
                if (!response.getSuccess() || !(response.getData() instanceof String)) return;
                JSONObject json = new JSONObject((String) response.getData());
                if (json.isNull("id")) return;
                BeaconMessage message = daoSession.getBeaconMessageDao().load(json.getLong("id"));
                if (message == null) {
                    message = new BeaconMessage();
                    message.setIsRead(false);
                    message.setHasShownNotification(false);
                }
                fillEntity(daoSession.getBeaconMessageDao(), message, json, true, Collections.emptySet());
                if (message.getEventId() == null) message.setEventId(eventId);
                daoSession.getBeaconMessageDao().insertOrReplace(message);
                sendUpdateBroadcast("RD_Palermo_BeaconMessageReceived", null, eventId, true);
            } catch (Exception ex) {
                Timber.e(ex, "Unable to fetch the beacon message");
            }
        });
    }

    public void updateAlertFlag(Long alertId, Boolean seen) {
        if (alertId == null) return;
        // Runs on the calling thread. A missing row or null id does nothing and sends no
        // broadcast.
        Alert alert = daoSession.getAlertDao().load(alertId);
        if (alert == null) return;
        alert.setSeen(seen);
        daoSession.getAlertDao().update(alert);
        // The broadcast carries the alert's own event id, which may be null.
        sendUpdateBroadcast("RD_Palermo_AlertsUpdated", null, alert.getEventId(), true);
    }

    public void updateTenantAlertFlag(Long alertId, Boolean seen) {
        if (alertId == null) return;
        TenantAlert alert = daoSession.getTenantAlertDao().load(alertId);
        if (alert == null) return;
        alert.setSeen(seen);
        // Sent with the alert's tenant id, so only that organization's screens react.
        daoSession.getTenantAlertDao().update(alert);
        sendUpdateBroadcast("RD_Palermo_TenantAlertsUpdated", alert.getTenantId(), null, true);
    }

    public void updateBeaconMessageFlag(Long messageId, Boolean isRead) {
        if (messageId == null) return;
        BeaconMessage message = daoSession.getBeaconMessageDao().load(messageId);
        if (message == null) return;
        // Beacon messages share the event announcements' broadcast, so one receiver refreshes
        // both.
        message.setIsRead(isRead);
        daoSession.getBeaconMessageDao().update(message);
        sendUpdateBroadcast("RD_Palermo_AlertsUpdated", null, message.getEventId(), true);
    }

    // ------------------------------------------------------------------ selections and personal data

    /** Stars or unstars a session; logged-in users' selections go to /AgendaSelections. */
    public void updateSessionFlag(Long sessionId, Long eventId, Integer interestLevel) {
        // A null id or a missing row is a no-op: no broadcast and no sync.
        Session session = sessionId == null ? null : daoSession.getSessionDao().load(sessionId);
        if (session == null) return;
        markSelected(session, interestLevel);
        daoSession.getSessionDao().update(session);
        sendUpdateBroadcast("RD_Palermo_ScheduleUpdated", null, eventId, true);
        pushSelections(Collections.singletonList(session));
        // AlarmScheduler is rerun from the current time after each change to the selected
        // sessions.
        AlarmScheduler.INSTANCE.schedule(this, new Date());
    }

    /** The same for a parent's child sessions, sent in one request. */
    public void bulkUpdateSessionFlags(List<Session> sessions, Long parentSessionId, Long eventId, Integer interestLevel) {
        if (sessions == null || sessions.isEmpty()) return;
        // All rows are marked, written in one call and sent in one request; the list is copied
        // before being handed to the worker.
        for (Session session : sessions) markSelected(session, interestLevel);
        daoSession.getSessionDao().updateInTx(sessions);
        sendUpdateBroadcast("RD_Palermo_ScheduleUpdated", null, eventId, true);
        pushSelections(new ArrayList<>(sessions));
        AlarmScheduler.INSTANCE.schedule(this, new Date());
    }

    /**
     * isModified makes storeEventItem keep this interestLevel and makes syncAgenda send it;
     * lastModified becomes the updatedOn sent to the server.
     */
    private static void markSelected(Session session, Integer interestLevel) {
        session.setInterestLevel(interestLevel);
        session.setIsModified(true);
        session.setLastModified(new Date());
    }

    /** 0 = none, 1 = selected, 2 = visited; kept on this device. */
    public void updateExhibitorFlag(Long exhibitorId, Long eventId, Integer interestLevel) {
        Exhibitor exhibitor = exhibitorId == null ? null : daoSession.getExhibitorDao().load(exhibitorId);
        if (exhibitor == null) return;
        // Exhibitor interest is neither marked modified nor sent to the server; only the broadcast
        // follows.
        exhibitor.setInterestLevel(interestLevel);
        daoSession.getExhibitorDao().update(exhibitor);
        sendUpdateBroadcast("RD_Palermo_ExhibitorsUpdated", null, eventId, true);
    }

    /** Stars a custom content item; the row is marked modified with the time of the change. */
    public void updateCustomItemFlag(Long itemId, Long eventId, Integer interestLevel) {
        CustomListItem item = itemId == null ? null : daoSession.getCustomListItemDao().load(itemId);
        if (item == null) return;
        item.setInterestLevel(interestLevel);
        item.setIsModified(true);
        item.setUpdatedOn(new Date());
        daoSession.getCustomListItemDao().update(item);
        if (item.getListDefinitionId() != null) {
            // Receivers match the ids they're given, so an event's list is told only the event.
            sendUpdateBroadcast("RD_CustomListID_" + item.getListDefinitionId(), eventId == null ? item.getTenantId() : null,
                    eventId, true);
        }
    }

    private void pushSelections(List<Session> sessions) {
        if (!ESAccountManager.INSTANCE.isLoggedIn(this)) return; // synced by syncAgenda after login
        // On the worker, queued requests are replayed before this one, so the server receives
        // older changes first.
        worker.execute(() -> {
            try {
                JSONArray body = new JSONArray();
                for (Session session : sessions) body.put(selectionJson(session));
                String token = getEsAuthToken();
                // Without a token the sessions stay marked modified and are picked up by a later
                // syncAgenda.
                if (token == null) return;
                replayQueuedRequests(token);
                NetworkResponse response = NetworkDelegate.INSTANCE.updateAgendaItem(this, token, body.toString());
                // Success and a retryable failure both clear the flag, the latter because the
                // queued body now carries the change. Any other failure leaves the sessions
                // modified, so syncAgenda sends them again.
                if (response.getSuccess()) {
                    clearModified(sessions);
                } else if (isRetryable(response)) {
                    queueRequest("/AgendaSelections", "post", body.toString());
                    clearModified(sessions);
                }
            } catch (Exception ex) {
                Timber.e(ex, "Unable to send the agenda selections");
            }
        });
    }

    private void clearModified(List<Session> sessions) {
        for (Session session : sessions) session.setIsModified(false);
        daoSession.getSessionDao().updateInTx(sessions);
    }

    /**
     * A session with no interestLevel is sent as 0, and one never changed here is stamped with the
     * current time.
     */
    private static JSONObject selectionJson(Session session) throws Exception {
        return new JSONObject()
                .put("sessionId", session.getId())
                .put("eventId", session.getEventId())
                .put("interestLevel", session.getInterestLevel() == null ? 0 : session.getInterestLevel())
                .put("updatedOn", isoDate(session.getLastModified() != null ? session.getLastModified() : new Date()));
    }

    /**
     * org.json drops a key whose value is null, so appointments without times, notes or an active
     * flag are sent without those keys.
     */
    private static JSONObject appointmentJson(Appointment appointment) throws Exception {
        return new JSONObject()
                .put("clientIdentifier", appointment.getClientIdentifier())
                .put("eventId", appointment.getEventId())
                .put("name", appointment.getName())
                .put("aboutContent", appointment.getAboutContent())
                .put("location", appointment.getLocation())
                .put("startTime", isoDate(appointment.getStartTime()))
                .put("endTime", isoDate(appointment.getEndTime()))
                .put("notes", appointment.getNotes())
                .put("isActive", appointment.getIsActive());
    }

    /**
     * Sends this device's unsynced selections and appointments for an event to /Agenda/{eventId} (after login, or
     * after a request that failed), replaying queued requests first.
     */
    private void syncAgenda(long eventId) {
        // Runs on the caller's worker thread. Any exception is logged and leaves the flags set for
        // the next attempt.
        try {
            String token = getEsAuthToken();
            if (token == null) return;
            replayQueuedRequests(token);
            List<Session> sessions = daoSession.getSessionDao().queryBuilder()
                    .where(SessionDao.Properties.EventId.eq(eventId), SessionDao.Properties.IsModified.eq(true)).list();
            List<Appointment> appointments = daoSession.getAppointmentDao().queryBuilder()
                    .where(AppointmentDao.Properties.EventId.eq(eventId), AppointmentDao.Properties.IsModified.eq(true)).list();
            // With nothing modified no request is sent.
            if (sessions.isEmpty() && appointments.isEmpty()) return;
            JSONArray selections = new JSONArray();
            for (Session session : sessions) selections.put(selectionJson(session));
            JSONArray appts = new JSONArray();
            for (Appointment appointment : appointments) appts.put(appointmentJson(appointment));
            // Example body: {"selections":[{"sessionId":12,...}],"appointments":[]}, with both
            // arrays always present.
            String body = new JSONObject().put("selections", selections).put("appointments", appts).toString();
            NetworkResponse response = NetworkDelegate.INSTANCE.reconcileAgenda(this, eventId, token, body);
            // Flags are cleared only on success; a failed request leaves everything to be sent
            // again next time.
            if (response.getSuccess()) {
                clearModified(sessions);
                for (Appointment appointment : appointments) appointment.setIsModified(false);
                daoSession.getAppointmentDao().updateInTx(appointments);
            }
        } catch (Exception ex) {
            Timber.e(ex, "Unable to reconcile the agenda of event %d", eventId);
        }
    }

    /** Saves a personal appointment and sends it to /Appointments. */
    public void addOrUpdateAppointment(Appointment appointment) {
        appointment.setIsModified(true);
        appointment.setUpdatedOn(new Date());
        // Marked modified before sending, so an appointment that can't be sent now is still picked
        // up by syncAgenda.
        daoSession.getAppointmentDao().insertOrReplace(appointment);
        sendUpdateBroadcast("RD_Palermo_ScheduleUpdated", null, appointment.getEventId(), true);
        pushAppointment(appointment, false);
    }

    /** Removes a personal appointment: the row stays inactive, and the server is told to delete it. */
    public void deactivateAppointment(Appointment appointment) {
        // The row is kept, inactive and modified; storeServerAppointment won't overwrite it while
        // it stays modified.
        appointment.setIsActive(false);
        appointment.setIsModified(true);
        appointment.setUpdatedOn(new Date());
        daoSession.getAppointmentDao().insertOrReplace(appointment);
        sendUpdateBroadcast("RD_Palermo_ScheduleUpdated", null, appointment.getEventId(), true);
        pushAppointment(appointment, true);
    }

    private void pushAppointment(Appointment appointment, boolean delete) {
        // When logged out or without a client identifier the appointment stays modified for a
        // later syncAgenda.
        if (!ESAccountManager.INSTANCE.isLoggedIn(this) || appointment.getClientIdentifier() == null) return;
        worker.execute(() -> {
            try {
                String token = getEsAuthToken();
                if (token == null) return;
                replayQueuedRequests(token);
                NetworkResponse response;
                String body = null;
                if (delete) {
                    // UUID.fromString throws for an identifier that isn't a UUID; the catch below
                    // logs it and the appointment stays modified.
                    response = NetworkDelegate.INSTANCE.deleteAppointment(this, token,
                            UUID.fromString(appointment.getClientIdentifier()));
                } else {
                    body = appointmentJson(appointment).toString();
                    response = NetworkDelegate.INSTANCE.createOrUpdateAppointment(this, token, body);
                }
                if (response.getSuccess()) {
                    // A saved appointment stores the server's apiId and version when the response
                    // body has them.
                    if (!delete && response.getData() instanceof String && !((String) response.getData()).trim().isEmpty()) {
                        JSONObject saved = new JSONObject((String) response.getData());
                        if (saved.has("apiId") && !saved.isNull("apiId")) appointment.setApiId(saved.getLong("apiId"));
                        appointment.setVersion(Tools.INSTANCE.optString(saved, "version"));
                    }
                } else if (isRetryable(response)) {
                    // A delete is queued to its own path with a null body, and a save to
                    // /Appointments with the JSON that failed.
                    queueRequest(delete ? "/Appointments/" + appointment.getClientIdentifier() : "/Appointments",
                            delete ? "delete" : "post", body);
                } else {
                    // A refused request returns early, leaving the appointment modified.
                    return;
                }
                // Reached after success or after queueing; either way the server has or will get
                // the change, so the flag is cleared.
                appointment.setIsModified(false);
                daoSession.getAppointmentDao().update(appointment);
            } catch (Exception ex) {
                Timber.e(ex, "Unable to send the appointment");
            }
        });
    }

    /** No connection or a server fault: worth sending again later. */
    private static boolean isRetryable(NetworkResponse response) {
        // Example: a 503 or no connection is retried later, while a 404 or 400 isn't.
        return response.getStatusCode() == Constants.SC_OFFLINE || response.getStatusCode() == -1 || response.getStatusCode() >= 500;
    }

    private void queueRequest(String path, String method, String body) {
        // The full URL is stored with the API root from the resources; the null id lets the DAO
        // assign the key.
        daoSession.getQueuedRequestDao().insert(new QueuedRequest(null, getString(R.string.API_ROOT) + path, method, body));
    }

    /** Sends the requests kept while offline, oldest first; stops at the first that fails again. */
    private synchronized void replayQueuedRequests(String token) {
        // synchronized so that two workers (a push and the start-up replay) can't send the same
        // stored requests at once. A retryable failure stops the loop and leaves that request and
        // the rest stored.
        for (QueuedRequest request : daoSession.getQueuedRequestDao().loadAll()) {
            NetworkResponse response = NetworkDelegate.INSTANCE.doQueuedRequest(this, token, request);
            if (!response.getSuccess()) {
                if (isRetryable(response)) break;
                // The server refused it; sending it again won't change that.
                daoSession.getQueuedRequestDao().delete(request);
            }
        }
    }

    private void replayQueuedRequestsInBackground() {
        worker.execute(() -> {
            try {
                // Returns before asking for a token when nothing is queued.
                if (daoSession.getQueuedRequestDao().count() == 0) return;
                String token = getEsAuthToken();
                if (token != null) replayQueuedRequests(token);
            } catch (Exception ex) {
                Timber.e(ex, "Unable to replay queued requests");
            }
        });
    }

    /**
     * Sends the unsent check-ins and scans, tells the user of each one the server refused, then syncs the event bag
     * with the notes and removals made on the device.
     */
    public void updateContactlessInteractions(Context context, Long eventId, String lastEventBagVersion,
                                              List<ContactlessInteraction> interactions) {
        if (eventId == null) return;
        // The caller's list is copied before the work is queued, so later changes to it don't
        // affect this run.
        List<ContactlessInteraction> items = interactions == null ? new ArrayList<>() : new ArrayList<>(interactions);
        worker.execute(() -> {
            try {
                // The steps run in order: send the interactions, notify each one stored as
                // "failed" for this event, then send the event-bag items still marked modified
                // together with the last known bag version.
                ESAccountManager.INSTANCE.sendContactlessInteractions(context, eventId, items, false);
                // one notification per interaction (tagged by its id), so a repeat only replaces it
                for (ContactlessInteraction failed : daoSession.getContactlessInteractionDao().queryBuilder()
                        .where(ContactlessInteractionDao.Properties.EventId.eq(eventId),
                                ContactlessInteractionDao.Properties.Status.eq("failed")).list())
                    ESAccountManager.INSTANCE.createContactlessInteractionFailureNotification(context, failed);
                ESAccountManager.INSTANCE.updateEventBag(context, eventId, lastEventBagVersion,
                        daoSession.getEventBagItemDao().queryBuilder().where(EventBagItemDao.Properties.EventId.eq(eventId),
                                EventBagItemDao.Properties.IsModified.eq(true)).list());
            } catch (Exception ex) {
                Timber.e(ex, "Unable to send contactless interactions for event %d", eventId);
            }
        });
    }

    public void updateGameLeaderboard(Context context, Long eventId) {
        if (eventId == null) return;
        // The application context is used when one is given, so the background work holds no
        // activity.
        Context ctx = context != null ? context.getApplicationContext() : this;
        worker.execute(() -> {
            NetworkResponse response = ESAccountManager.INSTANCE.fetchGameLeaderboardData(ctx, eventId);
            sendUpdateBroadcast("RD_Palermo_GameLeaderboardUpdated", null, eventId, response.getSuccess());
        });
    }

    /**
     * Push targeting: which events and organizations this device follows and which notices it wants
     * (EventPushPreferences / TenantPushPreferences), under the logged-in account.
     */
    public void updateUAProperties(Context context) {
        // The push service is outside code, like analytics: its tags are only logged here.
        Set<String> tags = new HashSet<>();
        // Each enabled preference adds one tag with its id; for example, event 42 with
        // announcements and private messages on gives "event-announce-42" and "event-messages-42".
        for (com.telrerix.eventsential.greendao.EventPushPreferences prefs : daoSession.getEventPushPreferencesDao().loadAll()) {
            if (Boolean.TRUE.equals(prefs.getAnnouncements())) tags.add("event-announce-" + prefs.getEventId());
            if (Boolean.TRUE.equals(prefs.getPrivateMessages())) tags.add("event-messages-" + prefs.getEventId());
        }
        for (com.telrerix.eventsential.greendao.TenantPushPreferences prefs : daoSession.getTenantPushPreferencesDao().loadAll()) {
            if (Boolean.TRUE.equals(prefs.getAnnouncements())) tags.add("org-announce-" + prefs.getTenantId());
            if (Boolean.TRUE.equals(prefs.getPrivateMessages())) tags.add("org-messages-" + prefs.getTenantId());
        }
        Timber.v("Push tags: %s", tags);
    }

    // ------------------------------------------------------------------ JSON to entity

    /** Case-insensitive lookup of a JSON key. */
    private static String findKey(JSONObject json, String name) {
        // An exact match is tried first; otherwise the first key matching case-insensitively in
        // iteration order wins, so "eventId" also finds "EventID".
        if (json.has(name)) return name;
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.equalsIgnoreCase(name)) return key;
        }
        return null;
    }

    /**
     * Sets each entity property the JSON names (the property name is the key). keepLocal: a JSON null leaves the
     * app's own fields (LOCAL_PROPERTIES) as they are.
     */
    private static void fillEntity(AbstractDao<?, ?> dao, Object entity, JSONObject json, boolean keepLocal,
                                   Collection<String> skip) throws Exception {
        // Only properties the JSON names are touched; properties it leaves out keep their values.
        for (Property property : dao.getProperties()) {
            if (skip.contains(property.name)) continue;
            String key = findKey(json, property.name);
            if (key == null) continue;
            // A JSON null, or a value jsonValue can't convert, becomes null.
            Object value = json.isNull(key) ? null : jsonValue(property, json.get(key));
            // Example: with keepLocal true, "notes": null keeps the stored notes, while "name":
            // null clears the name.
            if (value == null && keepLocal && LOCAL_PROPERTIES.contains(property.name)) continue;
            // The setter is found by name with the property's type as its parameter; a missing
            // setter throws and ends the whole fill, which rolls back the page in storeEventPage.
            entity.getClass().getMethod("set" + capitalize(property.name), property.type).invoke(entity, value);
        }
    }

    /** Copies what a parser set (the non-null properties) onto the stored entity. */
    private static void copyNonNull(AbstractDao<?, ?> dao, Object from, Object to, Collection<String> skip) {
        // An error is logged, and the properties copied before it stay copied.
        try {
            for (Property property : dao.getProperties()) {
                if (skip.contains(property.name)) continue;
                Object value = getProperty(from, property.name);
                if (value != null) {
                    to.getClass().getMethod("set" + capitalize(property.name), property.type).invoke(to, value);
                }
            }
        } catch (Exception ex) {
            Timber.e(ex, "Unable to copy %s", from.getClass().getSimpleName());
        }
    }

    private static Object getProperty(Object entity, String name) throws Exception {
        return entity.getClass().getMethod("get" + capitalize(name)).invoke(entity);
    }

    /**
     * Only a null value is replaced. NoSuchMethodException is ignored, and any other failure
     * reaches the caller.
     */
    private static void setIfEmpty(Object entity, String name, Long value) throws Exception {
        try {
            if (getProperty(entity, name) == null) {
                entity.getClass().getMethod("set" + capitalize(name), Long.class).invoke(entity, value);
            }
        } catch (NoSuchMethodException ignored) {
            // This entity has no such property.
        }
    }

    /**
     * "eventId" becomes "EventId", giving getEventId and setEventId.
     */
    private static String capitalize(String name) {
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Converts a JSON value to the property's boxed type: numbers convert directly and text is
     * parsed.
     */
    private static Object jsonValue(Property property, Object raw) {
        try {
            Class<?> type = property.type;
            if (type == String.class) return raw.toString();
            if (type == Long.class) return raw instanceof Number ? ((Number) raw).longValue() : Long.parseLong(raw.toString());
            if (type == Integer.class) {
                if (raw instanceof Number) return ((Number) raw).intValue();
                // A brandingColor given as text is read as a hex color, falling back to the
                // default branding color.
                if (property.name.equals("brandingColor")) return Tools.INSTANCE.parseHexColor(raw.toString(), DEFAULT_BRANDING_COLOR);
                return Integer.parseInt(raw.toString());
            }
            if (type == Boolean.class) return raw instanceof Boolean ? raw : Boolean.parseBoolean(raw.toString());
            if (type == Double.class) return raw instanceof Number ? ((Number) raw).doubleValue() : Double.parseDouble(raw.toString());
            if (type == Date.class) {
                // A number is read as milliseconds since the epoch.
                if (raw instanceof Number) return new Date(((Number) raw).longValue());
                String text = raw.toString();
                // Ten characters in the form yyyy-MM-dd are read as midnight UTC; longer text goes
                // to Tools' general date parser.
                if (text.length() == 10) {
                    // A date without a time, such as an event's start date.
                    return Tools.INSTANCE.parseDateString(text, new SimpleDateFormat("yyyy-MM-dd", Locale.US), null,
                            TimeZone.getTimeZone("UTC"));
                }
                return Tools.INSTANCE.parseDateString(text);
            }
        } catch (Exception ex) {
            // A failed conversion is logged as a warning and returns null, which fillEntity then
            // writes like a JSON null.
            Timber.w("Unable to read %s from %s", property.name, raw);
        }
        return null;
    }

    private static String isoDate(Date date) {
        if (date == null) return null;
        // A new formatter is made per call because SimpleDateFormat isn't thread-safe and this
        // runs on worker threads. The output is UTC with a literal Z, in the form
        // yyyy-MM-ddTHH:mm:ssZ.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
