/*
 * Follows the launch paths through AppLoaderActivity. On a first run the user searches for an
 * organization, confirms it, waits for its download and goes through widget onboarding. Later
 * launches skip those steps, or follow TenantID, EventID or magic-link intents. Helpers read the
 * screens the way a user would, by the text shown. started() drains Robolectric's record of
 * started activities, so a test can assert exactly which screens one launch opened. onboard chains
 * the first-run screens in the order they must appear. The main looper is idled after actions
 * whose effects are posted to it.
 */
package com.telrerix.eventsential

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.telrerix.eventsential.activity.AccountLoginMagicLinkVerifyActivity
import com.telrerix.eventsential.activity.AppLoaderActivity
import com.telrerix.eventsential.activity.EventLoaderActivity
import com.telrerix.eventsential.activity.EventMainActivity
import com.telrerix.eventsential.activity.EventSelectionActivity
import com.telrerix.eventsential.activity.EventsActivity
import com.telrerix.eventsential.activity.OnboardingConfirmActivity
import com.telrerix.eventsential.activity.OrgLoaderActivity
import com.telrerix.eventsential.activity.OrgMainActivity
import com.telrerix.eventsential.activity.OrgWidgetOnboardingActivity
import com.telrerix.eventsential.activity.WelcomeActivity
import com.telrerix.eventsential.fragment.AccessDeniedFragment
import com.telrerix.eventsential.fragment.CustomContentListFragment
import com.telrerix.eventsential.model.OrgMenuItemContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date

/** First run from the launcher to an organization's main screen, and the routes of later launches. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest : AppTest() {
    /**
     * A getter, so each launch builds a new intent. The tests that add extras still copy it with
     * Intent(launcher) first.
     */
    private val launcher get() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    /** Starts the app as the launcher does; with nothing chosen yet it ends in WelcomeActivity. */
    private fun welcome(): WelcomeActivity {
        // Under Robolectric a startActivity call is only recorded, not run, so the screen the
        // loader routes to is picked up with next().
        Robolectric.buildActivity(AppLoaderActivity::class.java, launcher).setup()
        return next(WelcomeActivity::class.java)
    }

    /** Types [term] in the search box and submits it from the keyboard. */
    private fun search(welcome: WelcomeActivity, term: String) {
        val box = welcome.findViewById<EditText>(R.id.search)
        box.setText(term)
        // Submits through the editor action, as the keyboard's search key does.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Runs the work the search posted to the main looper before any result is read.
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The organization names the result list shows. */
    private fun results(welcome: WelcomeActivity): Map<String, View> {
        val list = welcome.findViewById<RecyclerView>(R.id.results)
        // A hidden list counts as having no results, even if it still holds rows from an earlier
        // search.
        if (!list.isShown) return emptyMap()
        // Keyed by organization name; if two rows showed the same name, the last one would win.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .associateBy { it.findViewById<TextView>(R.id.orgName).text.toString() }
    }

    /**
     * First run: finds [name] by [term] in WelcomeActivity, confirms it, waits for its download and taps Done in the
     * widget onboarding, which leads to [home].
     */
    private fun <T : Activity> onboard(term: String, name: String, home: Class<T>): T {
        val welcome = welcome()
        search(welcome, term)
        // getValue throws when the name is not among the results, which fails the test at this
        // point.
        results(welcome).getValue(name).findViewById<View>(R.id.card).performClick()
        val confirm = next(OnboardingConfirmActivity::class.java)
        assertEquals(name, confirm.findViewById<TextView>(R.id.orgName).text.toString())
        confirm.findViewById<View>(R.id.okButton).performClick()
        // The loader is fetched and dropped; it must have been started before the widget
        // onboarding screen.
        next(OrgLoaderActivity::class.java)
        val widgets = next(OrgWidgetOnboardingActivity::class.java)
        widgets.findViewById<View>(R.id.next).performClick()
        return next(home)
    }

    /** The drawer's rows by the label they show, with their positions in the list. */
    private fun drawer(main: OrgMainActivity): Map<String, Int> {
        val list = main.findViewById<ListView>(R.id.nav_menu)
        // Header and footer rows are skipped. Each remaining position is drawn fresh through the
        // adapter, so rows off screen count too. Each label maps to its adapter position, which is
        // what performItemClick expects.
        return (list.headerViewsCount until list.count - list.footerViewsCount).associateBy { position ->
            val row = list.adapter.getView(position, null, list)
            row.findViewById<TextView>(R.id.label).text.toString()
        }
    }

    private fun tap(main: OrgMainActivity, label: String) {
        val list = main.findViewById<ListView>(R.id.nav_menu)
        // No row view and an id of 0 are passed; the position alone picks the drawer item.
        list.performItemClick(null, drawer(main).getValue(label), 0)
        idle()
    }

    /** The card of the event [name] in an event list, once the list shows it. */
    private fun card(list: RecyclerView, name: String): View {
        var card: View? = null
        // Tries again until a row's caption starts with the name. Because it is a prefix match, a
        // caption with a date or place added after the name still matches.
        waitUntil {
            card = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.caption).text.startsWith(name) }
            card != null
        }
        // Returns the inner card view, since that view takes the clicks.
        return card!!.findViewById(R.id.card)
    }

    /** Posts [json] to the stub server as the app's API client would; returns the status code. */
    private fun post(url: String, json: String): Int {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        // use closes the stream once the body is written.
        connection.outputStream.use { it.write(json.toByteArray()) }
        // Reading the response code sends the request and waits for the answer, so nothing else is
        // needed to complete the call.
        return connection.responseCode
    }

    private fun shownFragment(main: OrgMainActivity) = main.supportFragmentManager.findFragmentById(R.id.mainFragmentStub)

    /** The activities the app started since the last call, in the order it started them. */
    private fun started(): List<Intent> {
        // Each call drains the records it returns, so the next call sees only activities started
        // after it.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Robolectric hands out the newest first.
        return generateSequence { app.nextStartedActivity }.toList().reversed()
    }

    @Test
    fun searchByNameAndOpenByPreviewCode() {
        val welcome = welcome()
        search(welcome, "north")
        // "north" must match exactly one organization name.
        assertEquals(setOf("Northwind Engineers Guild"), results(welcome).keys)

        // A term under three characters searches nothing and says so; the results stay.
        search(welcome, "no")
        assertEquals("Enter at least 3 characters.", ShadowToast.getTextOfLatestToast())
        assertEquals(setOf("Northwind Engineers Guild"), results(welcome).keys)

        search(welcome, "zebra")
        assertTrue(results(welcome).isEmpty())
        // With no match, the list is hidden, so results() is empty and the no-results view shows
        // instead.
        assertTrue(welcome.findViewById<View>(R.id.noResults).isShown)

        // The preview organization is in no catalog search; its 8-character code asks the server for it.
        search(welcome, "9PREVIEW")
        // The code lookup asks the server, so the result arrives later than a catalog match.
        waitUntil { results(welcome).isNotEmpty() }
        results(welcome).getValue("Preview Society").findViewById<View>(R.id.card).performClick()
        val confirm = next(OnboardingConfirmActivity::class.java)
        assertEquals("Preview Society", confirm.findViewById<TextView>(R.id.orgName).text.toString())
    }

    @Test
    fun confirmDownloadAndWidgetOnboardingLeadToTheOrganization() {
        val main = onboard("harbor", "Harbor Medical Society", OrgMainActivity::class.java)
        assertEquals("Harbor Medical Society", main.supportActionBar!!.subtitle)
        // containsAll allows the drawer to hold more items than these four.
        assertTrue(drawer(main).keys.containsAll(listOf("Events", "Announcements", "News", "Code of conduct")))
    }

    @Test
    fun widgetOnboardingShowsOnlyTheFirstTime() {
        onboard("harbor", "Harbor Medical Society", OrgMainActivity::class.java)
        // Drains what onboarding started, so the check below sees only what the second load
        // starts.
        started()
        Robolectric.buildActivity(OrgLoaderActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), OrgLoaderActivity::class.java).putExtra("TenantID", 101L)).setup()
        // A second load of tenant 101 starts only OrgMainActivity: the widget onboarding screen is
        // not started again.
        assertEquals(listOf(OrgMainActivity::class.java.name), started().map { it.component!!.className })
    }

    @Test
    fun drawerOpensItemsLockedItemsAndUpdates() {
        val main = onboard("harbor", "Harbor Medical Society", OrgMainActivity::class.java)
        // every menu item that names an icon shows it (the app's own items name none)
        val list = main.findViewById<ListView>(R.id.nav_menu)
        for (position in 0 until list.adapter.count) {
            // Rows that are not menu-item containers, or whose item names no icon, are skipped.
            val item = (list.adapter.getItem(position) as? OrgMenuItemContainer)?.item?.takeIf { it.icon != null } ?: continue
            // The item's name is the failure message, so a failure shows which item lacks its
            // drawable.
            assertTrue(item.name, list.adapter.getView(position, null, list).findViewById<ImageView>(R.id.icon).drawable != null)
        }

        tap(main, "News")
        assertEquals("News", main.supportActionBar!!.title)
        // A custom-content list fragment fills the main area, not a separate activity.
        assertTrue(shownFragment(main) is CustomContentListFragment)

        // Resources needs the members role, which a visitor doesn't have.
        tap(main, "Resources")
        // The cast fails the test if any other fragment is shown.
        val denied = shownFragment(main) as AccessDeniedFragment
        assertEquals("You don't have access to Resources.", denied.requireView().findViewById<TextView>(R.id.largeText).text.toString())
        assertEquals("Link your Harbor membership to open this.", denied.requireView().findViewById<TextView>(R.id.smallText).text.toString())

        // Data two days old; the update button downloads the organization again.
        val org = ESApp.getInstance().selectedOrg
        // 2 * 24 * 3600 * 1000 = 172,800,000 ms, which is two days before now. The L keeps the
        // product in Long arithmetic.
        org.lastUpdated = Date(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L)
        // Stored so the screen reads the older date when working out its label.
        ESApp.getInstance().daoSession.tenantDao.update(org)
        val label = main.findViewById<TextView>(R.id.lastUpdatedLabel)
        val button = main.findViewById<View>(R.id.updateButton)
        button.performClick()
        // The button hides while the download runs and shows again when it ends, which the wait
        // below relies on.
        assertEquals(View.GONE, button.visibility)
        waitUntil { button.visibility == View.VISIBLE }
        // After the new download, the label no longer counts days. The label's text is the failure
        // message.
        assertFalse(label.text.toString(), label.text.contains("day"))
    }

    @Test
    fun organizationWithoutMainScreenOpensItsEvents() {
        val events = onboard("northwind", "Northwind Engineers Guild", EventsActivity::class.java)
        // An organization without a main screen lands on EventsActivity. Finding the event's card
        // is the check, since card() waits for it.
        card(events.findViewById(R.id.events), "Northwind TechSummit 2027")
    }

    @Test
    fun secondLaunchRestoresTheLastOrganizationAndEvent() {
        val main = onboard("harbor", "Harbor Medical Society", OrgMainActivity::class.java)
        tap(main, "Events")
        // The congress card opens the selection screen; choosing the event there starts its
        // loader.
        card(main.findViewById(R.id.recyclerView), "Harbor Annual Congress").performClick()
        next(EventSelectionActivity::class.java).findViewById<View>(R.id.select).performClick()
        val loaded = next(EventLoaderActivity::class.java).findViewById<View>(R.id.continueButton)
        // The continue button shows only when loading has finished, so this wait gets a larger
        // limit.
        waitUntil(60) { loaded.isShown }
        loaded.performClick()
        next(EventMainActivity::class.java)
        // Drains the first run's screens so the relaunch below is checked alone.
        started()

        // No welcome, confirmation or download this time: the organization, with the event on top.
        Robolectric.buildActivity(AppLoaderActivity::class.java, launcher).setup()
        val routes = started()
        // The order matters: the organization is started first, so the event ends up on top of it.
        assertEquals(listOf(OrgMainActivity::class.java.name, EventMainActivity::class.java.name),
            routes.map { it.component!!.className })
        // The event screen is reopened for event 1001, the one chosen before.
        assertEquals(1001L, routes[1].getLongExtra("EventID", 0))
    }

    @Test
    fun launchExtrasOpenTheirOrganizationOrEvent() {
        // An organization not downloaded yet is confirmed first.
        Robolectric.buildActivity(AppLoaderActivity::class.java, Intent(launcher).putExtra("TenantID", 101L)).setup()
        // Tenant 101 has no local data in this test, so the launch goes to confirmation instead of
        // the main screen.
        val confirm = next(OnboardingConfirmActivity::class.java)
        assertEquals("Harbor Medical Society", confirm.findViewById<TextView>(R.id.orgName).text.toString())

        // An event from the catalog opens its selection screen over its organization's events.
        started()
        Robolectric.buildActivity(AppLoaderActivity::class.java, Intent(launcher).putExtra("EventID", 2001L)).setup()
        // The route for an event ID is posted to the looper, so nothing is recorded until the
        // looper is idled.
        idle()
        // The events list is started before the selection screen, so the selection screen sits on
        // top of it.
        assertEquals(listOf(EventsActivity::class.java.name, EventSelectionActivity::class.java.name),
            started().map { it.component!!.className })
    }

    @Test
    fun magicLinkSignsInAndOpensTheLinksOrganization() {
        // Asks the server to mail a sign-in link for organization 102 to a new address.
        post("https://localhost:8443/api/Account/MagicLink/Generate",
            """{"emailAddress":"launch10@example.com","givenName":"Lena","familyName":"Launch","organizationId":102}""")
        val mail = URL("https://localhost:8443/_stub/outbox?to=launch10@example.com").readText()
        // Captures the quoted value of the last occurrence of the named field in the outbox text.
        // The newest mail comes last, so its link wins over older ones.
        fun field(name: String) = Regex("\"$name\"\\s*:\\s*\"([^\"]+)\"").findAll(mail).last().groupValues[1]

        // An ACTION_VIEW intent carrying the link, as a mail app would send when the link is
        // tapped.
        Robolectric.buildActivity(AppLoaderActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(field("link")))).setup()
        next(AccountLoginMagicLinkVerifyActivity::class.java)
        val events = next(EventsActivity::class.java)
        // The sign-in lands on the events of organization 102, the one named when the link was
        // made.
        assertEquals("Northwind Engineers Guild", events.findViewById<View>(R.id.orgLogo).contentDescription)
        // The server took the link's code: it signs in only once.
        assertEquals(404, post("https://localhost:8443/api/Account/MagicLink/Login/${field("linkCode")}", "{}"))
    }
}
