/*
 * Drives the app's help, diagnostics, widget, shortcut, reminder, push and contact screens under
 * Robolectric, mostly against organization 101. Most tests start with openOrg, which fetches the
 * organization through ESApp, waits for its menu rows, selects it and builds OrgMainActivity at a
 * chosen menu href. Asynchronous results are awaited with waitUntil, and started screens are taken
 * with next, both from AppTest. Widget tests share widgetId: addWidget sets it before the
 * configuration screen reads it, and shown reads it afterwards.
 */
package com.telrerix.eventsential

import android.app.AlarmManager
import android.os.Looper
import android.appwidget.AppWidgetManager
import android.content.pm.ShortcutManager
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.telrerix.eventsential.greendao.dao.TenantAlertDao
import com.telrerix.eventsential.widget.DashboardWidgetConfigurationActivity
import com.telrerix.eventsential.widget.DashboardWidgetProvider
import org.robolectric.annotation.Config
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.app.Activity
import android.widget.CompoundButton
import android.widget.EditText
import com.telrerix.eventsential.activity.AppLoaderActivity
import com.telrerix.eventsential.activity.ContactUsActivity
import org.robolectric.shadows.ShadowToast
import java.io.File
import com.telrerix.eventsential.activity.ExportDiagnosticsActivity
import org.robolectric.Robolectric
import com.telrerix.eventsential.activity.ConversationDetailActivity
import com.telrerix.eventsential.activity.EventBagBusinessCardsActivity
import com.telrerix.eventsential.activity.EventMainActivity
import com.telrerix.eventsential.activity.OrgMainActivity
import com.telrerix.eventsential.activity.WebViewActivity
import com.urbanairship.push.PushListenerRegistry
import com.urbanairship.push.PushMessage
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Tools
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** Help, about, diagnostics, widget, shortcut, push notifications and session reminders. */
@RunWith(RobolectricTestRunner::class)
class HelpAndSystemTest : AppTest() {
    /**
     * A getter rather than a stored value, so each test reads the application Robolectric created
     * for that test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Downloads organization 101 as OrgLoaderActivity does, then opens it at [href] with the intent the loader sends. */
    private fun openOrg(href: String): OrgMainActivity {
        val es = ESApp.getInstance()
        es.fetchOrganizationDetails(101L, null)
        // The first navigation menu row marks the download as far enough along to build the org
        // screen; 60 overrides waitUntil's default bound.
        waitUntil(60) { es.daoSession.tenantNavMenuItemDao.count() > 0 }
        // Selected before the activity starts; the diagnostics CSV later reports this organization
        // as the selected one.
        es.selectedOrg = es.daoSession.tenantDao.load(101L)
        // SelectedItemHref picks the menu item the screen opens on, for example
        // Constants.MENU_ITEM_HELP in the tips tests.
        val intent = Intent(app, OrgMainActivity::class.java).putExtra("TenantID", 101L)
            .putExtra("ContextTenantID", 101L).putExtra("JustDownloaded", true).putExtra("SelectedItemHref", href)
        val org = Robolectric.buildActivity(OrgMainActivity::class.java, intent).setup().get()
        // the screen's fragment transaction runs on the main looper
        shadowOf(Looper.getMainLooper()).idle()
        return org
    }

    @Test
    fun appTipsBrowseAndOpenOne() {
        val org = openOrg(Constants.MENU_ITEM_HELP)
        val list = org.findViewById<ListView>(R.id.listView)
        // the tips, then the contact-us footer
        waitUntil { (list.adapter?.count ?: 0) > 1 }
        // Builds row 0 straight from the adapter so the click below has a view to pass, and so its
        // title can be checked.
        val row = list.adapter.getView(0, null, list)
        assertEquals("Signing in", row.findViewById<TextView>(R.id.title).text.toString())
        // Runs the list's item click listener, which must start WebViewActivity with the tip's
        // title and URL.
        list.performItemClick(row, 0, list.adapter.getItemId(0))
        val page = next(WebViewActivity::class.java)
        assertEquals("Signing in", page.supportActionBar!!.title)
        // Only the path suffix is checked, so the host part of the URL may differ.
        assertTrue(page.intent.getStringExtra("URL")!!.endsWith("/pages/help/4001"))
    }

    @Test
    fun diagnosticsExportAsCsvThroughTheFileProvider() {
        val org = openOrg(Constants.MENU_ITEM_HELP)
        // Dispatches the options item as if the user chose it from the menu.
        shadowOf(org).clickMenuItem(R.id.diagnostics)
        val screen = next(ExportDiagnosticsActivity::class.java)
        screen.findViewById<View>(R.id.export).performClick()
        // Export starts a chooser, and the actual share intent rides inside its EXTRA_INTENT.
        val chooser = shadowOf(screen).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream must use the app's FileProvider authority; reading it back through
        // contentResolver shows the provider serves the file.
        assertEquals("com.telrerix.eventsential.fileprovider", uri.authority)
        assertTrue(uri.path!!.endsWith(".csv"))
        val text = app.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        // Passing text as the message makes a failure print the whole CSV.
        assertTrue(text, text.contains("Selected Organization: 101 - Harbor Medical Society"))
    }

    /**
     * Config swaps in NonProductionApp, so isProduction() is false for this test only.
     */
    @Test
    @Config(application = NonProductionApp::class)
    fun aboutOffersItsDiagnosticsInANonProductionBuild() {
        // arranged: an API request failed earlier, which a non-production build records
        Tools.logDiagnosticEvent(app, "onAPIRequestFailed")
        val org = openOrg(Constants.MENU_ITEM_ABOUT)
        // Checked before clicking; aboutOffersNoDiagnosticsInAProductionBuild checks that the same
        // item is absent under the default application.
        assertNotNull(shadowOf(org).optionsMenu.findItem(R.id.exportDiagnosticInfo))
        shadowOf(org).clickMenuItem(R.id.exportDiagnosticInfo)
        val chooser = shadowOf(org).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The logged event name appears in EXTRA_TEXT, so this log is shared as plain text, unlike
        // the CSV stream of the Help screen.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("onAPIRequestFailed"))
    }

    /**
     * A shadow built on each access, over the single AppWidgetManager of the application.
     */
    private val host get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Zero until addWidget creates a widget.
     */
    private var widgetId = 0

    /** The launcher adds the widget and opens its configuration screen. */
    private fun addWidget(): Activity {
        // Registers a widget instance for DashboardWidgetProvider and returns its id, which the
        // configure intent must carry.
        widgetId = host.createWidget(DashboardWidgetProvider::class.java, R.layout.widget_dashboard)
        val configure = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        // The configuration screen reads EXTRA_APPWIDGET_ID and answers with RESULT_OK or
        // RESULT_CANCELED, which the tests check.
        return Robolectric.buildActivity(DashboardWidgetConfigurationActivity::class.java, configure).setup().get()
    }

    @Test
    fun widgetConfiguredForTheOrgShowsItsBadgesRefreshedByTheOrg() {
        // Opening announcements loads the org's alerts. At least two unseen are awaited, so
        // marking one read leaves a count that is nonzero and has changed.
        openOrg(Constants.MENU_ITEM_ANNOUNCEMENTS)
        val alerts = ESApp.getInstance().daoSession.tenantAlertDao.queryBuilder()
            .where(TenantAlertDao.Properties.TenantId.eq(101L), TenantAlertDao.Properties.Seen.eq(false))
        waitUntil { alerts.count() > 1 }
        // With 3 unread, for example, the badge must first show 3 and then 2.
        val unread = alerts.count()

        val screen = addWidget()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // Looks up the widget's current view on each call, so waitUntil below sees updates that
        // arrive after the first render.
        fun shown(id: Int) = host.getViewFor(widgetId).findViewById<TextView>(id).text.toString()
        assertEquals("Harbor Medical Society", shown(R.id.orgName))
        assertEquals(unread.toString(), shown(R.id.announcementsCount))

        // reading an announcement: the open organization refreshes the widget's badge
        ESApp.getInstance().updateTenantAlertFlag(alerts.list().first().id, true)
        // Awaited rather than asserted, since the refresh may land after updateTenantAlertFlag
        // returns.
        waitUntil { shown(R.id.announcementsCount) == (unread - 1).toString() }
    }

    @Test
    fun widgetNotAddedWithoutAChosenOrganization() {
        // No openOrg runs here, so no organization is selected and configuration must refuse.
        val screen = addWidget()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)
        // The message template holds an [appName] placeholder, so the expected text is filled the
        // same way with app_name.
        val expected = app.getString(R.string.ErrorDashboardWidgetNoSelectedOrgs).replace("[appName]", app.getString(R.string.app_name))
        assertEquals(expected, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aboutOffersNoDiagnosticsInAProductionBuild() {
        val org = openOrg(Constants.MENU_ITEM_ABOUT)
        // Under the default application isProduction() holds, so the menu never gets this item.
        assertNull(shadowOf(org).optionsMenu.findItem(R.id.exportDiagnosticInfo))
    }

    @Test
    fun orgShortcutPinnedOpeningTheOrg() {
        val org = openOrg(Constants.MENU_ITEM_ORG_SHORTCUT)
        // Robolectric's ShortcutManager records pin requests. They are polled because the pin may
        // complete after the click.
        org.findViewById<View>(R.id.createShortcut).performClick()
        val shortcuts = app.getSystemService(ShortcutManager::class.java)
        waitUntil { shortcuts.pinnedShortcuts.isNotEmpty() }
        val shortcut = shortcuts.pinnedShortcuts.single()
        // The id carries the tenant id 101.
        assertEquals("ds-101", shortcut.id)
        assertEquals("Harbor Medical Society", shortcut.shortLabel)
        assertEquals(101L, shortcut.intent!!.getLongExtra("TenantID", 0L))
        // The shortcut launches AppLoaderActivity with a TenantID extra rather than opening
        // OrgMainActivity directly.
        assertEquals(AppLoaderActivity::class.java.name, shortcut.intent!!.component?.className)
    }

    @Test
    fun sessionReminderScheduledFiredAndCancelledAtLogout() {
        val es = ESApp.getInstance()
        // Fetches event 2001 so that its sessions land in SessionDao.
        es.fetchEventDetails(null, 2001L, false, null, null, false, null, null)
        val sessions = es.daoSession.sessionDao.queryBuilder().where(SessionDao.Properties.EventId.eq(2001L))
        waitUntil { sessions.count() > 0 }
        // arranged: the session starts in ten minutes
        val session = sessions.list().first()
        // With the start 10 minutes ahead, the assertion below that the trigger is at or before
        // now means the reminder leads the start by at least ten minutes.
        session.startTime = Date(System.currentTimeMillis() + 10 * 60_000L)
        // Saved so that updateSessionFlag reads the new start time from the database.
        es.daoSession.sessionDao.update(session)

        // Setting this flag to 1 is what schedules the alarm checked next.
        es.updateSessionFlag(session.id, 2001L, 1)
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
            .single { shadowOf(it.operation).savedIntent.action == Constants.ALARM_SESSION_REMINDER }
        assertTrue(alarm.triggerAtTime <= System.currentTimeMillis())
        // Fires the PendingIntent as the alarm manager would at trigger time.
        alarm.operation!!.send()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The tag template's [sessionId] placeholder is filled with this session's id.
        val tag = Constants.NOTIFICATION_TAG_SESSION_REMINDER.replace("[sessionId]", session.id.toString())
        waitUntil { nm.activeNotifications.any { it.tag == tag } }
        // From Android 8 a notification on a channel the app never created is dropped.
        assertNotNull(nm.getNotificationChannel(nm.activeNotifications.first { it.tag == tag }.notification.channelId))

        // Logging out must also remove posted reminders, which is checked at once, with no wait.
        ESAccountManager.terminateUserSession(app, "test")
        assertTrue(nm.activeNotifications.none { it.tag == tag })
    }

    @Test
    fun eachPushTypePostsItsNotificationOpeningItsScreen() {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Delivers one push of the given type, always for event 1001 and organization 101, then
        // checks that the notification with this id opens the given screen.
        fun push(type: String, id: Int, screen: Class<*>, vararg extras: Pair<String, String>) {
            val bundle = Bundle().apply {
                putString("type", type)
                putString("eventId", "1001")
                putString("organizationId", "101")
                extras.forEach { putString(it.first, it.second) }
            }
            // Airship hands pushes in off the main thread
            val t = Thread { PushListenerRegistry.deliver(PushMessage("Ann: Hello there", bundle), false) }
            // Waits up to 30 seconds for delivery, so the notification is posted before the
            // lookup.
            t.start(); t.join(30_000)
            // single requires exactly one notification with the id; each type below posts under
            // its own fixed id.
            val posted = nm.activeNotifications.single { it.id == id }.notification
            // last() takes the final intent the content PendingIntent wraps, which is the screen
            // shown on opening.
            val opens = shadowOf(posted.contentIntent!!).savedIntents.last()
            // type is the assertion message, so a failure names the push type.
            assertEquals(type, screen.name, opens.component?.className)
        }
        // A privateMessage push carries sender and conversation ids; a community-activity push
        // carries the url of its page.
        push("privateMessage", 999997, ConversationDetailActivity::class.java, "senderId" to "u-carol", "conversationId" to "c1")
        push("announcement", 999999, EventMainActivity::class.java)
        push("org-announce", 999996, OrgMainActivity::class.java)
        push("registrant-bag", 999994, EventBagBusinessCardsActivity::class.java)
        push("community-activity", 999992, WebViewActivity::class.java, "url" to "https://localhost:8443/pages/x")
    }

    @Test
    fun contactSupportWithTwoImageAttachments() {
        val screen = Robolectric.buildActivity(ContactUsActivity::class.java, Intent(app, ContactUsActivity::class.java)).setup().get()
        screen.findViewById<EditText>(R.id.firstNameInput).setText("Pat")
        screen.findViewById<EditText>(R.id.lastNameInput).setText("Support")
        screen.findViewById<EditText>(R.id.emailInput).setText("pat18@example.com")
        // Names and email are filled but the message is empty, so sending must stop with
        // ErrorEnterAMessage.
        screen.findViewById<View>(R.id.send).performClick()
        assertEquals(app.getString(R.string.ErrorEnterAMessage), ShadowToast.getTextOfLatestToast())

        screen.findViewById<EditText>(R.id.message).setText("The map does not load.")
        screen.findViewById<CompoundButton>(R.id.typeTechnicalSupport).isChecked = true
        // the two images the picker returns
        for (n in 1..2) {
            // Writes 64 bytes under filesDir; the file only has to exist and be readable for the
            // attachment to upload.
            val image = File(app.filesDir, "share/screen18-$n.png").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64) { it.toByte() }) }
            screen.findViewById<View>(R.id.addAttachment).performClick()
            // The add button starts a picker for a result, and receiveResult returns the image's
            // file Uri as that picker's answer.
            val picker = shadowOf(screen).nextStartedActivityForResult
            shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                Intent().setData(Uri.fromFile(image)))
        }
        // The toast count before sending, used below to show that exactly one toast follows.
        val toasts = ShadowToast.shownToastCount()
        screen.findViewById<View>(R.id.send).performClick()
        // Waits for any toast other than the earlier error, then requires it to be the success
        // message.
        waitUntil(60) { ShadowToast.getTextOfLatestToast() != app.getString(R.string.ErrorEnterAMessage) }
        assertEquals(app.getString(R.string.ContactUsTechSupportRequestSuccessful), ShadowToast.getTextOfLatestToast())
        // the server's record of the request lists both files; the app tells it once, with the one success message
        waitUntil { helpRequestFiles("The map does not load.")?.size() == 2 }
        // toasts + 1 rules out any further toast, such as one per attachment.
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
    }

    /** The file URLs of the stub server's last help request with [message]; the server keeps its requests to itself. */
    private fun helpRequestFiles(message: String): JsonArray? {
        // Reads the private static helpRequests field of stubserver.Store by reflection.
        val requests = Class.forName("stubserver.Store").getDeclaredField("helpRequests")
            .apply { isAccessible = true }.get(null) as JsonArray
        // Picks the newest request with a matching Message and returns its FileUrls, or null until
        // such a request exists, which keeps waitUntil polling.
        return requests.map { it.asJsonObject }.lastOrNull { it.get("Message")?.asString == message }?.getAsJsonArray("FileUrls")
    }
}

/** A test (non-release) build of the app, where diagnostics are offered. */
class NonProductionApp : ESApp() {
    /**
     * This is the check the diagnostics test relies on, for both the menu item and the event
     * logging.
     */
    override fun isProduction() = false
}
