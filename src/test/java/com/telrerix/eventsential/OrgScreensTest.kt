/*
 * Exercises the screens OrgMainActivity leads to for organization 101, without going through
 * onboarding. downloadHarbor fetches and stores the organization through ESApp and marks it
 * selected. openHarbor then builds the main screen with the extras a launch would carry. Drawer
 * taps, list rows and menu items drive each screen. Results are checked in local storage, in the
 * views the adapters build, in intents Robolectric records as started, or on the server through
 * serverSelectedOrgs. logIn runs the account login on its own thread and then refreshes the
 * profile, which the organization-sync checks rely on. settle waits a fixed time for tests that
 * assert something did not happen.
 */
package com.telrerix.eventsential

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ShortcutManager
import android.os.Looper
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.telrerix.eventsential.activity.CustomListDetailActivity
import com.telrerix.eventsential.activity.EventsActivity
import com.telrerix.eventsential.activity.FeedItemDetailActivity
import com.telrerix.eventsential.activity.OrgAddActivity
import com.telrerix.eventsential.activity.OrgAlertDetailActivity
import com.telrerix.eventsential.activity.OrgLoaderActivity
import com.telrerix.eventsential.activity.OrgMainActivity
import com.telrerix.eventsential.activity.ProfileActivity
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.fragment.OrgShortcutInfoFragment
import com.telrerix.eventsential.greendao.SelectedTenant
import com.telrerix.eventsential.model.FilterListItem
import com.telrerix.eventsential.model.OrgMenuItemContainer
import com.telrerix.eventsential.util.SettingsManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.util.Date
import javax.net.ssl.HttpsURLConnection
import kotlin.concurrent.thread

/** The organization's screens, reached from OrgMainActivity's menu as the user reaches them. */
@RunWith(RobolectricTestRunner::class)
class OrgScreensTest : AppTest() {
    /**
     * Getters read the current instances on every use, not ones captured when the test object was
     * built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val es get() = ESApp.getInstance()

    /**
     * Harbor as OrgLoaderActivity leaves it: details, content and announcements stored, and chosen. With [catalog],
     * the other organizations the app lists are stored too.
     */
    private fun downloadHarbor(catalog: Boolean = false) {
        // Starts the fetch with no callback; the wait below is how the test learns that it
        // finished.
        es.fetchOrganizationDetails(101L, null)
        if (catalog) es.fetchOrganizationCatalog(app, null)
        // Stored custom list items and announcements mark the download as finished. With the
        // catalog, the stored tenant 102 marks it too.
        waitUntil {
            es.daoSession.customListItemDao.count() > 0 && es.daoSession.tenantAlertDao.count() > 0 &&
                (!catalog || es.daoSession.tenantDao.load(102L) != null)
        }
        // The selection is recorded only after the data is stored. insertOrReplace overwrites any
        // earlier record for 101.
        es.daoSession.selectedTenantDao.insertOrReplace(SelectedTenant(101L, true, Date(), false, true))
    }

    /** OrgMainActivity with the extras AppLoaderActivity sends. */
    private fun openHarbor(vararg extras: Pair<String, Any>): OrgMainActivity {
        // TenantID and ContextTenantID both name 101.
        val intent = Intent(app, OrgMainActivity::class.java).putExtra("TenantID", 101L).putExtra("ContextTenantID", 101L)
        // Only String and Boolean extras are handled; any other value type makes the Boolean cast
        // throw.
        extras.forEach { (k, v) -> if (v is String) intent.putExtra(k, v) else intent.putExtra(k, v as Boolean) }
        return Robolectric.buildActivity(OrgMainActivity::class.java, intent).setup().get()
    }

    /** Taps the drawer row named [name]. */
    private fun openMenuItem(main: OrgMainActivity, name: String) {
        val drawer = main.findViewById<ListView>(R.id.nav_menu)
        // Only rows backed by a menu-item container can match. first() throws when no item has the
        // name, which fails the test here.
        val position = (0 until drawer.adapter.count)
            .first { (drawer.adapter.getItem(it) as? OrgMenuItemContainer)?.item?.name == name }
        drawer.performItemClick(null, position, 0)
        // The screen change the tap causes is posted, so the looper is idled before any check.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The text each row of [list] shows in its [id] view, as its adapter draws it. */
    private fun rowTexts(list: ListView, id: Int): List<String> = (0 until list.adapter.count).mapNotNull {
        // Each row is drawn fresh, so rows off screen count too. Rows without the view, hidden
        // views and blank text are dropped, which leaves header and loading rows out.
        list.adapter.getView(it, null, list).findViewById<TextView>(id)?.takeIf { v -> v.visibility == View.VISIBLE }
            ?.text?.toString()?.takeIf { text -> text.isNotBlank() }
    }

    /** The rows [list] shows, laid out. */
    private fun rows(list: RecyclerView): List<View> {
        // A RecyclerView creates its children only during layout. Measuring and laying it out at
        // 1080 by 1920 creates the rows that fit that area.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Gives background work that would change the screen two seconds to do so. */
    private fun settle() = repeat(40) {
        // 40 passes of idling plus a 50 ms sleep add up to about 2,000 ms, the two seconds its
        // comment gives.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }

    /** The organization names [list] shows. */
    private fun names(list: RecyclerView) = rows(list).map { it.findViewById<TextView>(R.id.name).text.toString() }

    private fun logIn(email: String, password: String) {
        var ok = false
        // The login blocks, so it runs on its own thread. If it has not finished within the 30,000
        // ms join, ok stays false and the assertion fails.
        thread { ok = ESAccountManager.login(app, email, password, null).success }.join(30_000)
        assertTrue(ok)
        // as the login screens do; it also builds the query updateSelectedOrgs reads the changes from
        ESAccountManager.updateProfile(app, null)
    }

    /** What the stub server holds as the logged-in user's chosen organizations: organizationID to isActive. */
    private fun serverSelectedOrgs(): Map<Long, Boolean> {
        // The !! fails the test at once if no token is held, for example when no login took place.
        val token = ESAccountManager.getToken(app, true)!!.authToken
        val connection = URL("https://localhost:8443/api/Profile/Organizations").openConnection() as HttpsURLConnection
        connection.setRequestProperty("Authorization", "Bearer $token")
        val orgs = JSONObject(connection.inputStream.reader().readText()).getJSONArray("selectedOrgs")
        // Keyed by organization ID; for the same ID appearing twice, the last entry's isActive
        // wins.
        return (0 until orgs.length()).map { orgs.getJSONObject(it) }
            .associate { it.getLong("organizationID") to it.getBoolean("isActive") }
    }

    @Test
    fun switchToAnotherOfMyOrganizations() {
        downloadHarbor(catalog = true)
        // Marks 102 as chosen on the device as well, so the list below holds two organizations.
        es.daoSession.selectedTenantDao.insertOrReplace(SelectedTenant(102L, true, Date(), false, false))
        val main = openHarbor()
        openMenuItem(main, app.getString(R.string.MainMenuMyOrganizationsLabel))

        // The expected order puts the open organization, 101, first.
        assertEquals(listOf("Harbor Medical Society", "Northwind Engineers Guild"), names(main.findViewById(R.id.orgs)))
        // Row 1 is organization 102 in the order just checked.
        rows(main.findViewById(R.id.orgs))[1].performClick()
        // Northwind has no organization menu, so its events open
        assertEquals(102L, next(EventsActivity::class.java).intent.getLongExtra("TenantID", 0))
        // Choosing the row also changes the app's selected organization, not only the screen
        // shown.
        assertEquals(102L, es.selectedOrg.id)
    }

    @Test
    fun addAnOrganizationBySearchOrPreviewCode() {
        downloadHarbor(catalog = true)
        // The login lets an added organization be sent to the server, which the last wait checks.
        logIn("erin@example.com", "erin-pass1")
        val main = openHarbor()
        openMenuItem(main, app.getString(R.string.MainMenuMyOrganizationsLabel))
        main.findViewById<View>(R.id.add).performClick()
        val add = next(OrgAddActivity::class.java)
        val search = add.findViewById<EditText>(R.id.search)
        fun find(text: String) {
            search.setText(text)
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            shadowOf(Looper.getMainLooper()).idle()
        }

        // a search with no match takes the rows of the one before off the screen
        find("north")
        // Searching "north" first gives the "nomatch" search earlier rows that it must remove.
        find("nomatch")
        assertTrue(add.findViewById<View>(R.id.noResults).isShown)
        assertEquals(0, add.findViewById<RecyclerView>(R.id.results).childCount)
        find("9PREVIEW")
        // The preview code is looked up on the server, so the test waits for the activity's result
        // list to fill before reading rows.
        waitUntil { add.searchResults.isNotEmpty() }
        assertEquals(listOf("Preview Society"), names(add.findViewById(R.id.results)))

        find("north")
        assertEquals(listOf("Northwind Engineers Guild"), names(add.findViewById(R.id.results)))
        rows(add.findViewById(R.id.results))[0].performClick()
        // Choosing a result starts the loader for 102.
        assertEquals(102L, next(OrgLoaderActivity::class.java).intent.getLongExtra("TenantID", 0))
        // The server's record of the user's organizations then lists 102 as active.
        waitUntil { serverSelectedOrgs()[102L] == true }
    }

    @Test
    fun removeOrganizationsInEditMode() {
        downloadHarbor(catalog = true)
        // arranged: Northwind was chosen on this device too, so logging in tells the server
        es.daoSession.selectedTenantDao.insertOrReplace(SelectedTenant(102L, true, Date(), false, false))
        logIn("erin@example.com", "erin-pass1")
        // The precondition holds before anything is removed: after login the server lists 102 as
        // active.
        assertEquals(true, serverSelectedOrgs()[102L])

        val main = openHarbor()
        openMenuItem(main, app.getString(R.string.MainMenuMyOrganizationsLabel))
        // In edit mode a row tap selects the row for deletion instead of opening it; row 1 is 102.
        shadowOf(main).clickMenuItem(R.id.edit)
        rows(main.findViewById(R.id.orgs))[1].performClick()
        main.findViewById<View>(R.id.delete).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("Harbor Medical Society"), names(main.findViewById(R.id.orgs)))
        // A removed organization stays in the server's list but is marked inactive.
        waitUntil { serverSelectedOrgs()[102L] == false }
    }

    @Test
    fun linkAccountPromptAfterDownloadWhenLoggedIn() {
        downloadHarbor()
        logIn("erin@example.com", "erin-pass1")
        // JustDownloaded set to true with a signed-in user leads to the prompt to link a
        // membership.
        val main = openHarbor("JustDownloaded" to true)
        waitUntil { main.supportFragmentManager.findFragmentByTag("YesNoDialogFragment") != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Link your membership to open members-only content.",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Accepting the prompt opens the profile screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        next(ProfileActivity::class.java)
    }

    @Test
    fun announcementsOpenMarkSeenFilterAndLoadOlder() {
        downloadHarbor()
        // arranged: this device has only the newest announcement so far
        es.daoSession.tenantAlertDao.deleteByKey(6001L)
        val main = openHarbor("SelectedItemHref" to "screen://announcements")
        val list = main.findViewById<ListView>(R.id.listView)
        // reaching the end of the list loads the older ones (a loading row stands at the end until they come)
        waitUntil { rowTexts(list, R.id.alertTitle) == listOf("Congress early rate ends soon", "Welcome to the Harbor app") }

        // Opening the first row marks it as read.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val detail = next(OrgAlertDetailActivity::class.java)
        assertEquals("Congress early rate ends soon", detail.findViewById<TextView>(R.id.title).text.toString())

        // the menu switches to unread ones only: the one just read is left out
        shadowOf(main).clickMenuItem(R.id.showAll)
        // The row just opened is left out, so only the older, unread one remains.
        assertEquals(listOf("Welcome to the Harbor app"), rowTexts(list, R.id.alertTitle))
    }

    @Test
    fun feedItemAndItsLink() {
        downloadHarbor()
        val main = openHarbor()
        openMenuItem(main, "Harbor Journal")
        val list = main.findViewById<ListView>(R.id.listView)
        // Feed items are listed newest first.
        assertEquals(listOf("Harbor Journal: December issue", "Harbor Journal: November issue"), rowTexts(list, R.id.title))

        // A position alone opens the item; no row view is needed.
        list.performItemClick(null, 0, 0)
        val item = next(FeedItemDetailActivity::class.java)
        item.findViewById<View>(R.id.linkButton).performClick()
        val web = next(WebViewActivity::class.java)
        // The link button opens the item's URL in the app's own web view.
        assertEquals("https://localhost:8443/pages/journal/december",
            shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun htmlAndGatewayUrlContent() {
        downloadHarbor()
        logIn("erin@example.com", "erin-pass1")
        val main = openHarbor()
        openMenuItem(main, "Code of conduct")
        // HTML content is loaded as data with a base URL, so the page is read from that call and
        // not from the last loaded URL.
        val page = shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data
        assertTrue(page.contains("Be kind and respectful."))

        openMenuItem(main, "Member portal")
        val token = ESAccountManager.getToken(app, true)!!.authToken
        // A gateway URL item gets the signed-in user's token appended as a query parameter.
        assertEquals("https://localhost:8443/pages/member-portal?token=$token",
            shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun customListSortFilterSearchAndOpen() {
        downloadHarbor()
        val main = openHarbor()
        openMenuItem(main, "News")
        val list = main.findViewById<ListView>(R.id.listView)
        // newest first, as the list definition sorts
        assertEquals(listOf("New clinical guidelines", "Congress registration is open"), rowTexts(list, R.id.title))

        main.findViewById<View>(R.id.filtersContainer).performClick()
        val filters = main.findViewById<ListView>(R.id.filterListView)
        // first() fails the test when no filter has the label "Practice".
        val practice = (0 until filters.adapter.count)
            .first { (filters.adapter.getItem(it) as FilterListItem).label == "Practice" }
        filters.performItemClick(filters.adapter.getView(practice, null, filters), practice, 0)
        main.findViewById<View>(R.id.filterCloseButton).performClick()
        // The filter applies when the panel closes, leaving only the items that carry it.
        assertEquals(listOf("New clinical guidelines"), rowTexts(list, R.id.title))
        // Clears the filter so the search below works on the whole list.
        main.findViewById<View>(R.id.filterClearButton).performClick()

        val search = main.findViewById<EditText>(R.id.search)
        search.setText("Congress")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The search applies in the same step: no looper idle comes between submitting it and this
        // check.
        assertEquals(listOf("Congress registration is open"), rowTexts(list, R.id.title))

        // the first row past the list's header
        val row = (0 until list.adapter.count)
            .first { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.title) != null }
        list.performItemClick(list.adapter.getView(row, null, list), row, 0)
        val detail = next(CustomListDetailActivity::class.java)
        assertEquals("Congress registration is open", detail.findViewById<TextView>(R.id.name).text.toString())
    }

    @Test
    fun customItemShareAndCalendar() {
        downloadHarbor()
        // Item 9004 is opened directly by its id extra, with no list in between.
        val detail = Robolectric.buildActivity(CustomListDetailActivity::class.java,
            Intent(app, CustomListDetailActivity::class.java).putExtra("id", 9004L)).setup().get()
        shadowOf(detail).clickMenuItem(R.id.shareAsText)
        shadowOf(Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonPlaintext).performClick()
        // Sharing goes through a chooser, so the real send intent is the chooser's EXTRA_INTENT.
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Member benefits"))

        val news = Robolectric.buildActivity(CustomListDetailActivity::class.java,
            Intent(app, CustomListDetailActivity::class.java).putExtra("id", 9001L)).setup().get()
        shadowOf(news).clickMenuItem(R.id.addToCalendar)
        // The calendar insert also goes through a chooser.
        val calendar = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Congress registration is open", calendar.getStringExtra(CalendarContract.Events.TITLE))
        // The start time passed to the calendar must equal item 9001's stored start time.
        assertEquals(es.daoSession.customListItemDao.load(9001L).startTime.time,
            calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
    }

    @Test
    fun communityOpensItsStoreListingWhenTheAppIsMissing() {
        downloadHarbor()
        val main = openHarbor()
        openMenuItem(main, "Community")
        main.findViewById<View>(R.id.googlePlayBadge).performClick()
        // The community app is not installed in this test, so the tap opens its store listing by
        // package ID.
        assertEquals("market://details?id=com.example.harborcommunity", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun communityLaunchesTheInstalledApp() {
        val pm = shadowOf(app.packageManager)
        val launcher = ComponentName("com.example.harborcommunity", "com.example.harborcommunity.Main")
        // Registers the community package with a launcher activity, so its launch intent resolves.
        pm.installPackage(PackageInfo().apply {
            packageName = launcher.packageName
            applicationInfo = ApplicationInfo().apply { packageName = launcher.packageName }
        })
        pm.addActivityIfNotPresent(launcher)
        pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        downloadHarbor()
        val main = openHarbor()
        openMenuItem(main, "Community")
        // With the app installed, opening the menu item launches it straight away; no badge tap is
        // needed.
        val launched = shadowOf(app).nextStartedActivity
        assertEquals(launcher, launched.component)
        // The organization's code is passed to the launched app as TenantCode.
        assertEquals("HARBOR", launched.getStringExtra("TenantCode"))
    }

    /** A branded organization's shortcut screen makes a home-screen shortcut to it with its icon. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the icon as a device does, so an icon that is no bitmap fails
    fun shortcutScreenMakesTheOrganizationsShortcut() {
        downloadHarbor()
        val main = openHarbor()
        // The fragment is placed directly in the main area; commitNow makes its views exist before
        // the next line.
        main.supportFragmentManager.beginTransaction().replace(R.id.mainFragmentStub, OrgShortcutInfoFragment()).commitNow()
        val create = main.findViewById<View>(R.id.createShortcut)
        assertTrue(create.isShown)
        create.performClick()
        val shortcuts = main.getSystemService(ShortcutManager::class.java)
        // Either kind of shortcut counts, since the screen may make the shortcut either way.
        waitUntil { shortcuts.pinnedShortcuts.isNotEmpty() || shortcuts.dynamicShortcuts.isNotEmpty() }
        // single() fails if more than one shortcut was made.
        val made = (shortcuts.pinnedShortcuts + shortcuts.dynamicShortcuts).single()
        assertEquals("ds-101", made.id)
        assertEquals("Harbor Medical Society", made.shortLabel)
    }

    @Test
    fun twitterMenuItemShowsTheTimeline() {
        downloadHarbor()
        val main = openHarbor()
        openMenuItem(main, "Twitter")
        val tweets = main.findViewById<ListView>(R.id.twitterListView)
        // The timeline loads after the screen opens, so the test waits for rows.
        waitUntil { tweets.adapter.count > 0 }
        val first = tweets.adapter.getView(0, null, tweets) as ViewGroup
        // Only the direct children of the first row are searched for the text.
        assertTrue((0 until first.childCount)
            .any { (first.getChildAt(it) as? TextView)?.text?.contains("Doors open at 8:00") == true })
    }

    @Test
    fun adBannerShownAndOpensItsLink() {
        downloadHarbor()
        val main = openHarbor()
        val banner = main.findViewById<View>(R.id.adbanner)
        // The content description is set once the banner's ad has loaded, so the wait also covers
        // the loading.
        waitUntil { banner.contentDescription == "Harbor Journal - subscribe" }
        assertTrue(banner.isShown)
        banner.performClick()
        val web = next(WebViewActivity::class.java)
        assertEquals("https://localhost:8443/pages/ad/harbor-journal",
            shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun storeUpdateCheckReportsNoUpdate() {
        downloadHarbor()
        val main = openHarbor()
        // the store client is asked, and answers that there is no store here to offer an update
        waitUntil { ShadowLog.getLogsForTag("PlayCore").isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idle()
        // After the answer is handled on the main looper, the update bar stays hidden.
        assertFalse(main.findViewById<View>(R.id.appUpdateBar).isShown)
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    fun announcementsOnTabletOpenBesideTheList() {
        downloadHarbor()
        val main = openHarbor("SelectedItemHref" to "screen://announcements")
        val list = main.findViewById<ListView>(R.id.listView)
        // On a large landscape screen the detail opens in this container beside the list, not in a
        // new activity.
        val detail = main.findViewById<View>(R.id.detailFragmentStub)
        fun open(row: Int): String {
            list.performItemClick(list.adapter.getView(row, null, list), row, 0)
            shadowOf(Looper.getMainLooper()).idle()
            return detail.findViewById<TextView>(R.id.title).text.toString()
        }
        // Waits for both announcements before opening either.
        waitUntil { rowTexts(list, R.id.alertTitle).size == 2 }
        assertEquals("Congress early rate ends soon", open(0))
        assertEquals("Welcome to the Harbor app", open(1))
        // Opening 6001 beside the list marks it as seen in storage.
        assertTrue(es.daoSession.tenantAlertDao.load(6001L).seen)
    }

    @Test
    fun theOrganizationInUseCannotBeRemoved() {
        downloadHarbor()
        val main = openHarbor()
        openMenuItem(main, app.getString(R.string.MainMenuMyOrganizationsLabel))
        shadowOf(main).clickMenuItem(R.id.edit)
        // Row 0 is the organization in use, 101. Selecting it in edit mode is refused with a
        // toast.
        rows(main.findViewById(R.id.orgs))[0].performClick()
        // The string's [orgName] placeholder is filled with the organization's name.
        assertEquals(app.getString(R.string.MyOrgsCantDeleteSelected).replace("[orgName]", "Harbor Medical Society"),
            ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun linkPromptIsOfferedOncePerOrganization() {
        downloadHarbor()
        logIn("erin@example.com", "erin-pass1")
        val first = openHarbor("JustDownloaded" to true)
        waitUntil { first.supportFragmentManager.findFragmentByTag("YesNoDialogFragment") != null }

        // A second open for the same organization, with the same extra, does not offer the prompt
        // again.
        val again = openHarbor("JustDownloaded" to true)
        // A missing dialog can only be asserted after background work has had time to show one.
        settle()
        assertEquals(null, again.supportFragmentManager.findFragmentByTag("YesNoDialogFragment"))
    }

    @Test
    fun storeIsAskedAtMostOnceADay() {
        // Records a check at the current time, so the once-a-day limit is in force when the screen
        // opens.
        SettingsManager.setLastCheckedForAppUpdates(app, Date().time)
        downloadHarbor()
        openHarbor()
        settle()
        // No PlayCore log lines after settling means the store was not asked.
        assertTrue(ShadowLog.getLogsForTag("PlayCore").isEmpty())
    }
}
