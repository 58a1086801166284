/*
 * Robolectric tests that drive the app's event screens against a local stub server and check both
 * what the screens show and what the server stored. The private helpers do the setup the real
 * screens would do first: loading an organization's catalog and events into the ESApp DAO session,
 * signing in or creating an account, and loading the profile. Other helpers read the stub's API
 * and mail outbox directly, and find views by the text they show. Each test then moves through
 * events list, selection, login, loader and EventMainActivity, as a person would. Most screens
 * read rows that orgEvents stored, so orgEvents runs before any of them.
 */
package com.telrerix.eventsential

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.telrerix.eventsential.activity.AccountLoginAccessCodeActivity
import com.telrerix.eventsential.activity.AccountLoginChooserActivity
import com.telrerix.eventsential.activity.AccountLoginMagicLinkActivity
import com.telrerix.eventsential.activity.AccountLoginMagicLinkSuccessActivity
import com.telrerix.eventsential.activity.AccountLoginMagicLinkVerifyActivity
import com.telrerix.eventsential.activity.AccountLoginPasswordActivity
import com.telrerix.eventsential.activity.AppLoaderActivity
import com.telrerix.eventsential.activity.EventAuthAddEmailActivity
import com.telrerix.eventsential.activity.EventAuthExternalActivity
import com.telrerix.eventsential.activity.EventConversationsActivity
import com.telrerix.eventsential.activity.EventInfoDetailActivity
import com.telrerix.eventsential.activity.EventLoaderActivity
import com.telrerix.eventsential.activity.EventMainActivity
import com.telrerix.eventsential.activity.EventSelectionActivity
import com.telrerix.eventsential.activity.EventsActivity
import com.telrerix.eventsential.activity.LeaderboardActivity
import com.telrerix.eventsential.activity.OrgMainActivity
import com.telrerix.eventsential.activity.TimelinePostDetailActivity
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.greendao.NavMenuItem
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.greendao.dao.TenantNavMenuItemDao
import org.altbeacon.beacon.BeaconManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import stubdevice.DeviceLocation

/** The events of an organization, the event download and EventMainActivity with the event's home. */
@RunWith(RobolectricTestRunner::class)
class EventsTest : AppTest() {
    /**
     * A getter rather than a stored value, so every use returns the application Robolectric
     * created for the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The ESApp singleton; its daoSession is where orgEvents waits for the fetched tenant and
     * event rows.
     */
    private val es get() = ESApp.getInstance()

    /** ESAccountManager keeps the session in memory for the whole JVM; each test here starts signed out. */
    @Before
    fun signedOut() {
        // Only an active session is ended; otherwise a login or account from an earlier test would
        // let restricted events skip their login screens.
        if (ESAccountManager.isLoggedIn(app)) ESAccountManager.terminateUserSession(app, "test")
    }

    /** Loads the catalog and [orgId]'s events, as the organization screens do before their events list. */
    private fun orgEvents(orgId: Long) {
        // The fetch is given no callback and stores its result later, so the next step waits for
        // the tenant row rather than trusting the return.
        es.fetchOrganizationCatalog(es, null)
        waitUntil { es.daoSession.tenantDao.load(orgId) != null }
        // Details are asked for only once the tenant row exists; the wait then needs more than one
        // stored event of that organization, so a single row does not end it.
        es.fetchOrganizationDetails(orgId, null)
        waitUntil { es.daoSession.eventDao.queryBuilder().where(EventDao.Properties.TenantId.eq(orgId)).count() > 1 }
    }

    /** Logs in and loads the profile, as the login screens do. */
    private fun login(email: String, password: String) {
        // Asserting the result stops the test at a failed login, rather than at some later screen
        // that only behaves as if signed out.
        assertTrue(ESAccountManager.login(es, email, password, null).success)
        // The profile arrives later, so getMyProfile is polled until it is no longer null.
        ESAccountManager.updateProfile(es, null)
        waitUntil { ESAccountManager.getMyProfile(es) != null }
    }

    /** Signs up a new account of this class's own, so its server state is nobody else's. */
    private fun newAccount(): String {
        // The nanoTime suffix makes every call's address different, so createAccount never meets
        // an account made by an earlier run.
        val email = "events12-${System.nanoTime()}@example.com"
        // The profile wait below can end only once the new account is signed in, which the
        // following tests rely on.
        assertTrue(ESAccountManager.createAccount(es, email, "events12-pass", "Eve", "Events").success)
        ESAccountManager.updateProfile(es, null)
        waitUntil { ESAccountManager.getMyProfile(es) != null }
        return email
    }

    /** Calls the stub API directly (what the server stored), as a person with the given bearer token would. */
    private fun api(method: String, path: String, body: String? = null, token: String? = null): String {
        // The path is appended to the stub's API root, so callers pass paths such as
        // "/Account/Login".
        val c = URL("https://localhost:8443/api$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Content-Type", "application/json")
        // The bearer header is sent only when a token is given; the login call itself sends none.
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        // Output is turned on only with a body, so bodiless GET and DELETE calls send nothing.
        if (body != null) {
            c.doOutput = true
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        // Reading the input stream sends the request, and HttpURLConnection throws for an error
        // status, so a failing call fails the test unless it is wrapped, as the DELETE in the
        // email test is.
        return c.inputStream.bufferedReader().readText()
    }

    /**
     * Returns the first value after "key": anywhere in the text, quoted or not, up to a quote,
     * comma or closing brace; for {"messagingOption":false} it gives "false". A missing key makes
     * the !! throw.
     */
    private fun json(text: String, key: String) =
        Regex("\"$key\"\\s*:\\s*\"?([^\",}]+)").find(text)!!.groupValues[1]

    /** The stub server's mail outbox: the newest [field] sent to [to]. */
    private fun mail(to: String, field: String) = Regex("\"$field\"\\s*:\\s*\"([^\"]+)\"")
        .findAll(URL("https://localhost:8443/_stub/outbox?to=$to").readText()).last().groupValues[1]

    /** Every text shown under [view]. */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.isShown) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The view under [root] that shows [text], or one of its ancestors that takes clicks. */
    private fun clickable(root: View, text: String): View {
        // Depth first, the first shown TextView whose text contains the wanted words (a substring,
        // not an exact match) wins.
        fun find(v: View): View? = when {
            v is TextView && v.isShown && v.text.toString().contains(text) -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        // Fails at once with the text it looked for, rather than letting a null reach the click.
        var v: View = find(root) ?: error("\"$text\" not shown")
        // Climbs to the nearest ancestor with a click listener, so asking for a row's label
        // returns the row that handles the tap.
        while (!v.hasOnClickListeners()) v = v.parent as View
        return v
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so its
     * views can be searched at once.
     */
    private fun eventsList(orgId: Long) = Robolectric.buildActivity(EventsActivity::class.java,
        Intent(app, EventsActivity::class.java).putExtra("TenantID", orgId)).setup().get()

    /** Downloads [eventId] with the loader, as the events list sends it for an event to open, and lands in its home. */
    private fun openEvent(orgId: Long, eventId: Long): EventMainActivity {
        // The organization's events are loaded first, as the events list would have them before
        // sending an event to the loader.
        orgEvents(orgId)
        // The same id is passed as both the event to download and the context event.
        val loader = Robolectric.buildActivity(EventLoaderActivity::class.java,
            Intent(app, EventLoaderActivity::class.java).putExtra("EventID", eventId).putExtra("ContextEventID", eventId))
            .setup().get()
        return continueToEvent(loader)
    }

    /** Waits for [loader] to finish the download, continues, and lands in the event's home. */
    private fun continueToEvent(loader: EventLoaderActivity): EventMainActivity {
        // The continue button becomes visible only once the download is done.
        val cont = loader.findViewById<View>(R.id.continueButton)
        // The download is the slowest step, so this wait gets a limit of 60 instead of the
        // default.
        waitUntil(60) { cont.visibility == View.VISIBLE }
        cont.performClick()
        return next(EventMainActivity::class.java)
    }

    /** Taps the drawer's menu item titled [title]. */
    private fun tapMenu(main: EventMainActivity, title: String) {
        val list = main.findViewById<ListView>(R.id.nav_menu)
        // Items that are not a NavMenuItem give a null title and never match; first() throws when
        // no item has the title.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? NavMenuItem)?.title == title }
        // No row view and an id of 0 are passed; the drawer's click handling is reached through
        // the position.
        list.performItemClick(null, position, 0)
        // Waits for the fragment in the main stub to be resumed, so checks that follow read the
        // screen the tap opened.
        waitUntil { main.supportFragmentManager.findFragmentById(R.id.mainFragmentStub)?.isResumed == true }
    }

    /** The unread badge on the drawer's item titled [title], "" when none shows. */
    private fun badge(main: EventMainActivity, title: String): String {
        val list = main.findViewById<ListView>(R.id.nav_menu)
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? NavMenuItem)?.title == title }
        // getView with no view to reuse inflates a fresh row, so the badge reflects the adapter's
        // data now rather than a row drawn earlier.
        val badge = list.adapter.getView(position, null, list).findViewById<TextView>(R.id.badgeLabel)
        // A hidden badge reads as "", so callers compare against counts such as "2" and then "1".
        return if (badge.visibility == View.VISIBLE) badge.text.toString() else ""
    }

    /**
     * The events list opens on upcoming events, and its past tab swaps in the past ones; each tab
     * excludes the other's events.
     */
    @Test
    fun eventsListShowsUpcomingAndPastEvents() {
        orgEvents(102L)
        val screen = eventsList(102L)
        val list = screen.findViewById<View>(R.id.events)
        waitUntil { texts(list).any { "TechSummit" in it } }
        // Checked only after the upcoming event has shown, so an empty list that has not loaded
        // yet cannot pass.
        assertFalse(texts(list).any { "Meetup 2025" in it })

        // The past tab reuses the same list view, so the same view is searched again.
        screen.findViewById<View>(R.id.tabPast).performClick()
        waitUntil { texts(list).any { "Meetup 2025" in it } }
        assertFalse(texts(list).any { "TechSummit" in it })
    }

    /**
     * The organization's own events screen filters its events by the text typed into the toolbar
     * search.
     */
    @Test
    fun searchFiltersTheOrganizationsEvents() {
        orgEvents(101L)
        // The organization screen builds its screens from the tenant's nav menu rows, so it is not
        // opened until they are stored; SelectedItemHref picks its events screen.
        waitUntil { es.daoSession.tenantNavMenuItemDao.queryBuilder().where(TenantNavMenuItemDao.Properties.TenantId.eq(101L)).count() > 0 }
        val org = Robolectric.buildActivity(OrgMainActivity::class.java, Intent(app, OrgMainActivity::class.java)
            .putExtra("ContextTenantID", 101L).putExtra("TenantID", 101L).putExtra("SelectedItemHref", "screen://events")).setup().get()
        // The recycler view may not exist until the events screen is attached, hence the
        // null-tolerant lookup compared with true.
        waitUntil { org.findViewById<View>(R.id.recyclerView)?.let { list -> texts(list).any { "Annual Congress" in it } } == true }
        val list = org.findViewById<View>(R.id.recyclerView)

        val search = org.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.search)
        search.expandActionView()
        // the screen's own refresh may land after the search and reload the whole list (a reload applies no search
        // text), so the search is typed again, as a person would
        waitUntil {
            (search.actionView as SearchView).apply { setQuery("", false); setQuery("Workshop", false) }
            // Both halves must hold, so a list that still holds the non-matching event, or has
            // lost every event, keeps the wait going.
            texts(list).none { "Annual Congress" in it } && texts(list).any { "Clinical Workshop" in it }
        }
    }

    /** An event code entered with no network says the preview can't be loaded and closes the loading dialog. */
    @Test
    fun eventCodeOfflineSaysSoAndClosesTheLoadingDialog() {
        orgEvents(101L)
        val screen = eventsList(101L)
        // The preview button opens a popup menu, and the popup's listener is called with its
        // preview item as a tap on it would be.
        screen.findViewById<View>(R.id.previewButton).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.preview))
        // The latest dialog is the event-code entry dialog the preview item opened.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.editText)!!.setText("HARBOR28")

        // Only the confirm tap and the wait for the error toast run with the network cut.
        offline {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.ErrorUnableToLoadPreviewEvent) }
        }
        // Checked after the toast, so a loading dialog left open by the failed request would still
        // be found.
        assertNull(screen.supportFragmentManager.findFragmentByTag("LoadingDialogFragment"))
    }

    /** Select an event, download it choosing no messaging, land in its home; the next tap opens it directly. */
    @Test
    fun selectsAndDownloadsAnEventThenOpensItDirectly() {
        // A fresh account, so the messaging choice read back from the server belongs to this test
        // alone.
        val email = newAccount()
        orgEvents(102L)
        clickable(eventsList(102L).findViewById(R.id.events), "TechSummit").performClick()
        // Selecting the event sends it to the loader as a new download.
        next(EventSelectionActivity::class.java).findViewById<View>(R.id.select).performClick()

        val loader = next(EventLoaderActivity::class.java)
        val cont = loader.findViewById<View>(R.id.continueButton)
        waitUntil(60) { cont.visibility == View.VISIBLE }
        // One tap toggles messaging before continuing; the server is then expected to hold false
        // for it.
        loader.findViewById<View>(R.id.messagingSwitch).performClick()
        cont.performClick()
        val main = next(EventMainActivity::class.java)
        assertEquals("Northwind TechSummit 2027", main.supportActionBar!!.subtitle)

        // The server keeps the choice.
        val token = json(api("POST", "/Account/Login", """{"emailAddress":"$email","password":"events12-pass"}"""), "access_token")
        // The app sends the choice in the background, so the stored option is polled rather than
        // read once.
        waitUntil { json(api("GET", "/SocialParticipation/Options/2001", token = token), "messagingOption") == "false" }

        clickable(eventsList(102L).findViewById(R.id.events), "TechSummit").performClick()
        // Peeking leaves the started intent in place for the assertion below, which takes it.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        // A downloaded event opens its home directly, without the selection and loader screens.
        assertEquals(EventMainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /** An organizer's access code signs in and opens the event it was issued for. */
    @Test
    fun accessCodeFromTheEventsListUnlocksItsEvent() {
        // Both organizations are loaded: the code is issued for an event of the first, while the
        // list used to enter it is the second's.
        orgEvents(101L)
        orgEvents(102L)
        // Asking the stub for a link for an email and event mails an access code, which the screen
        // then takes.
        api("POST", "/Account/MagicLink/Generate", """{"emailAddress":"dave@example.com","eventId":1002}""")
        eventsList(102L).findViewById<View>(R.id.accessCode).performClick()
        val screen = next(AccountLoginAccessCodeActivity::class.java)
        // The newest "accessCode" value mailed to that address, as a person would copy it from the
        // mail.
        screen.findViewById<EditText>(R.id.codeInput).setText(mail("dave@example.com", "accessCode"))
        screen.findViewById<View>(R.id.submitButton).performClick()
        val selection = next(EventSelectionActivity::class.java)
        // The selection screen opens on the event the code was issued for, not on an event of the
        // list's own organization.
        assertEquals(1002L, selection.intent.getLongExtra("EventID", 0))
    }

    /** A sign-in link asked for at a restricted event's login opens that event once followed. */
    @Test
    fun magicLinkFromARestrictedEventOpensThatEvent() {
        orgEvents(101L)
        // Opened as the restricted event's login would be, so the event id travels through the
        // link flow.
        Robolectric.buildActivity(AccountLoginChooserActivity::class.java, Intent(app, AccountLoginChooserActivity::class.java)
            .putExtra("LoginMessage", "RestrictedEvent").putExtra("EventID", 1002L)).setup().get()
            .findViewById<View>(R.id.flowEmailLink).performClick()
        val screen = next(AccountLoginMagicLinkActivity::class.java)
        screen.findViewById<EditText>(R.id.emailInput).setText("dave@example.com")
        screen.findViewById<View>(R.id.sendLink).performClick()
        // Sending the link only shows the success screen; signing in happens when the link is
        // opened.
        next(AccountLoginMagicLinkSuccessActivity::class.java)

        // The mailed link enters as a VIEW intent through AppLoaderActivity, as when the system
        // opens it, and is routed to the verify screen and then to selection.
        Robolectric.buildActivity(AppLoaderActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(mail("dave@example.com", "link")))).setup()
        next(AccountLoginMagicLinkVerifyActivity::class.java)
        assertEquals(1002L, next(EventSelectionActivity::class.java).intent.getLongExtra("EventID", 0))
    }

    /** A login-restricted event sends a signed-out user to log in, then downloads. */
    @Test
    fun loginRestrictedEventAsksForLoginThenDownloads() {
        orgEvents(101L)
        // A signed-out select on a login-restricted event starts the loader, which in turn sends
        // the user to the login chooser.
        Robolectric.buildActivity(EventSelectionActivity::class.java,
            Intent(app, EventSelectionActivity::class.java).putExtra("EventID", 1002L)).setup().get()
            .findViewById<View>(R.id.select).performClick()
        next(EventLoaderActivity::class.java)
        val chooser = next(AccountLoginChooserActivity::class.java)
        // The chooser explains why login is needed, using the restricted-event text.
        assertTrue(texts(chooser.window.decorView).contains(chooser.getString(R.string.SalesPitchRiderRestrictedEvent)))

        // The password flow is chosen; a successful login returns to a new loader for the same
        // event.
        chooser.findViewById<View>(R.id.flowPassword).performClick()
        val password = next(AccountLoginPasswordActivity::class.java)
        password.findViewById<EditText>(R.id.emailInput).setText("alice@example.com")
        password.findViewById<EditText>(R.id.passwordInput).setText("alice-pass1")
        password.findViewById<View>(R.id.submitButton).performClick()

        // The event's name in the home's subtitle shows that the loader downloaded the event that
        // asked for login.
        assertEquals("Harbor Clinical Workshop", continueToEvent(next(EventLoaderActivity::class.java)).supportActionBar!!.subtitle)
    }

    /**
     * An email-restricted event the account isn't listed for asks for the registered address; once it is sent the
     * screen shows the verify step in place of the add step, the link mailed to it confirms it, and after Verify the
     * event downloads.
     */
    @Test
    fun emailRestrictedEventDownloadsOnceTheRegisteredAddressIsConfirmed() {
        // arranged: an earlier run's confirmation is undone, so the address is new to the account
        val token = json(api("POST", "/Account/Login", """{"emailAddress":"mia@example.com","password":"mia-pass1"}"""), "access_token")
        // Deleting fails when the address is not on the account, and runCatching ignores that, so
        // the test starts the same either way.
        runCatching { api("DELETE", "/Profile/Email?emailAddress=workshop.guest@example.com", token = token) }
        login("mia@example.com", "mia-pass1")
        orgEvents(101L)
        // Started with no context event; the loader sends the account, which is not listed for
        // this event, to the add-email screen.
        Robolectric.buildActivity(EventLoaderActivity::class.java,
            Intent(app, EventLoaderActivity::class.java).putExtra("EventID", 1002L)).setup()
        val screen = next(EventAuthAddEmailActivity::class.java)
        screen.findViewById<EditText>(R.id.emailInput).setText("workshop.guest@example.com")
        screen.findViewById<View>(R.id.addEmailButton).performClick()
        // Waits until the account manager's own record holds the new address before looking at the
        // screen.
        waitUntil { ESAccountManager.hasEmailAddress("workshop.guest@example.com") }
        val verify = screen.findViewById<View>(R.id.verifyButton)
        waitUntil { verify.isShown }
        // Runs a further second of main-thread work, so a delayed change back to the add step
        // would have shown before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(screen.findViewById<View>(R.id.emailInput).isShown)
        assertFalse(screen.findViewById<View>(R.id.addEmailButton).isShown)
        // Verify before the link is opened says so and stays
        verify.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.ErrorEmailNotConfirmed) }
        // An unconfirmed address keeps the screen open for another try.
        assertFalse(screen.isFinishing)
        // the person opens the mail's link in a browser
        URL(mail("workshop.guest@example.com", "text").substringAfter("Open ")).readText()
        verify.performClick()

        val selection = next(EventSelectionActivity::class.java)
        // Selection is the only screen started; the add-email screen does not also open something
        // else.
        assertNull(shadowOf(app).nextStartedActivity)
        selection.findViewById<View>(R.id.select).performClick()
        assertEquals("Harbor Clinical Workshop", continueToEvent(next(EventLoaderActivity::class.java)).supportActionBar!!.subtitle)
    }

    /** An externally authenticated event opens its sign-in page; signing in there sends the user back to download it. */
    @Test
    fun externallyAuthenticatedEventDownloadsAfterSigningInOnItsPage() {
        // A signed-in account, since external sign-in is reached only by a signed-in user.
        newAccount()
        orgEvents(102L)
        Robolectric.buildActivity(EventLoaderActivity::class.java,
            Intent(app, EventLoaderActivity::class.java).putExtra("EventID", 2003L)).setup()
        val screen = next(EventAuthExternalActivity::class.java)
        val web = screen.findViewById<WebView>(R.id.webView)
        // The URL the screen loaded into its web view is the event's partner sign-in page.
        val url = shadowOf(web).lastLoadedUrl
        assertTrue(url, url.startsWith("https://localhost:8443/pages/partner-login"))

        // the page's form, filled in and posted as the web view would; the provider answers with a redirect
        assertTrue(URL(url).readText().contains("<form method=\"post\">"))
        val form = URL(url).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location the provider answers with can be handed to
        // the web view's client.
        form.instanceFollowRedirects = false
        form.requestMethod = "POST"
        form.doOutput = true
        form.outputStream.use { it.write("username=eve&password=partner-pass".toByteArray()) }
        assertEquals(302, form.responseCode)
        // Reporting the redirect target as a page start is what a web view would do on following
        // it; the screen reacts by sending the user back to download.
        shadowOf(web).webViewClient.onPageStarted(web, form.getHeaderField("Location"), null)

        assertEquals("Northwind Partner Day 2027", continueToEvent(next(EventLoaderActivity::class.java)).supportActionBar!!.subtitle)
    }

    /** Each item of the event's menu shows its screen under the item's title. */
    @Test
    fun menuOpensEachScreenOfTheEvent() {
        val main = openEvent(101L, 1001L)
        val list = main.findViewById<ListView>(R.id.nav_menu)
        val titles = (0 until list.adapter.count).mapNotNull { (list.adapter.getItem(it) as? NavMenuItem)?.title }
        // More than ten titles, so the loop covers a full menu rather than an empty or partial
        // one.
        assertTrue(titles.size > 10)
        for (title in titles) {
            tapMenu(main, title)
            // Each item's title becomes the action bar title once its fragment is resumed.
            assertEquals(title, main.supportActionBar!!.title)
        }
    }

    /**
     * The dashboard shows the event's cards; a link card opens its URL in the web view screen, and
     * refresh reports that the update began.
     */
    @Test
    fun dashboardShowsItsCardsOpensThemAndRefreshes() {
        val main = openEvent(101L, 1001L)
        val root = main.findViewById<View>(R.id.mainFragmentStub)
        waitUntil { texts(root).contains("Visit MediTech at A12") }
        clickable(root, "Visit MediTech at A12").performClick()
        // The card's target arrives as the URL extra of the web view screen.
        assertEquals("https://localhost:8443/pages/meditech", next(WebViewActivity::class.java).intent.getStringExtra("URL"))

        // The refresh item is tapped through the activity's options menu; the toast shows that the
        // update started.
        shadowOf(main).clickMenuItem(R.id.refresh)
        assertEquals(main.getString(R.string.UpdateStarted), ShadowToast.getTextOfLatestToast())
    }

    /** The latest tweet, highlights, agenda and timeline post cards show their data, and each tap opens its screen. */
    @Test
    fun dashboardsOtherCardsOpenTheirScreens() {
        val main = openEvent(102L, 2001L)
        val root = main.findViewById<View>(R.id.mainFragmentStub)
        // A substring check, since the card shows the tweet among other text.
        waitUntil { texts(root).any { "Doors open at 8:00 tomorrow" in it } }
        assertTrue(texts(root).contains("Building reliable systems"))
        // Tapping the top contributor's name opens the leaderboard under that card's title.
        clickable(root, "Ivan Ivanov").performClick()
        assertEquals(main.getString(R.string.DashboardCardTitleTopContributor),
            next(LeaderboardActivity::class.java).supportActionBar!!.title)

        // The stack turns every 8 seconds, bringing the timeline post forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        clickable(root, "Slides from the firmware track are up.").performClick()
        val post = next(TimelinePostDetailActivity::class.java)
        assertTrue(texts(post.window.decorView).contains("Slides from the firmware track are up."))

        // The empty agenda card switches the home to its schedule screen instead of starting
        // another activity.
        clickable(root, main.getString(R.string.DashboardCardAgendaEmpty)).performClick()
        assertEquals("Schedule", main.supportActionBar!!.title)
    }

    /** Signed in to an event with social features, the conversations card counts the user's conversations and opens them. */
    @Test
    fun dashboardConversationsCardOpensTheConversations() {
        newAccount()
        val main = openEvent(101L, 1001L)
        val root = main.findViewById<View>(R.id.mainFragmentStub)
        // The total text has an "[n]" slot; a new account has no conversations, so 0 is expected.
        val none = main.getString(R.string.DirectoryConversationsTotal).replace("[n]", "0")
        waitUntil { texts(root).contains(none) }
        clickable(root, none).performClick()
        // Only that the conversations screen starts is checked.
        next(EventConversationsActivity::class.java)
    }

    /**
     * The About screen lists information pages that open in a detail screen; the venue page shows
     * its text in the home itself.
     */
    @Test
    fun eventDetailsAndInformationPages() {
        val main = openEvent(101L, 1001L)
        tapMenu(main, "About")
        val root = main.findViewById<View>(R.id.mainFragmentStub)
        waitUntil { texts(root).contains("Wi-Fi") }
        clickable(root, "Wi-Fi").performClick()
        val wifi = next(EventInfoDetailActivity::class.java)
        // The page's HTML reaches the detail screen's web view as loaded data, not as a URL.
        assertTrue(shadowOf(wifi.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data.contains("HarborGuest"))

        tapMenu(main, "Venue and travel")
        // The venue page loads into a web view inside the home, not a separate activity.
        assertTrue(shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data.contains("Bayside station"))
    }

    /**
     * Announcements count unread items in the drawer badge; opening one shows its text and lowers
     * the count by one.
     */
    @Test
    fun announcementsListOpenMarkSeenAndUnreadCount() {
        val main = openEvent(101L, 1001L)
        // Both announcements are unread before the screen opens.
        waitUntil { badge(main, "Announcements") == "2" }
        tapMenu(main, "Announcements")
        val root = main.findViewById<View>(R.id.mainFragmentStub)
        waitUntil { texts(root).contains("Registration desk open") }
        val list = main.findViewById<ListView>(R.id.listView)
        // The row is found by its title view, since the adapter's items are read through the rows
        // they inflate.
        val position = (0 until list.adapter.count).first {
            list.adapter.getView(it, null, list).findViewById<TextView>(R.id.alertTitle).text == "Registration desk open"
        }
        // The real row view, position and item id are passed, as a touch on that row would pass
        // them.
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
        // The announcement's body is loaded into a web view, which may not exist yet.
        waitUntil { main.findViewById<WebView>(R.id.webView)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }?.contains("The desk opens at 7:30") == true }
        // Seeing the announcement marks it read, so the badge drops from 2 to 1.
        waitUntil { badge(main, "Announcements") == "1" }
    }

    /**
     * The phone is at the venue while the event is on, with Bluetooth LE and location allowed; the scanner (the
     * device's part) reports the region the app registered for the event's beacon. The app fetches the beacon's
     * message, shows it in a dialog and a notification, and the dialog's Yes opens the announcements.
     */
    @Test
    @Config(shadows = [DeviceLocation.ShadowPlayServices::class, DeviceLocation.ShadowClientBuilder::class,
        DeviceLocation.ShadowLocationServices::class])
    fun beaconMessageShowsADialogAndNotificationLeadingToTheAnnouncements() {
        // The app registers beacon regions only on a device with Bluetooth LE, fine location
        // allowed and a position near the venue.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        DeviceLocation.at(42.35, -71.05)
        // The app scans only from 10 days before the event to 10 days after it: the event is on today.
        val main = openEvent(101L, 1001L)
        // The app and the test share this manager, so the test sees the regions the app
        // registered.
        val beacons = BeaconManager.getInstanceForApplication(app)
        waitUntil { beacons.monitoredRegions.isNotEmpty() }
        // single() holds the event to exactly one region, and every notifier hears the entry as
        // the scanner would report it.
        beacons.monitoringNotifiers.forEach { it.didEnterRegion(beacons.monitoredRegions.single()) }

        // The screen's beacon pass runs 5 seconds after it opened, then every minute.
        waitUntil(90) { main.supportFragmentManager.findFragmentByTag("YesNoDialogFragment") != null }
        // Exactly one notification, titled with the beacon message's title.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Welcome to the exhibit hall", shadowOf(notification).contentTitle)
        val dialog = (main.supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as DialogFragment).dialog as AlertDialog
        assertTrue(texts(dialog.window!!.decorView).contains("Visit booth A12 for a demo."))
        // Yes leads to the announcements through AppLoaderActivity and a new event home.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        next(AppLoaderActivity::class.java)
        val alerts = next(EventMainActivity::class.java)
        assertEquals("Announcements", alerts.supportActionBar!!.title)
        // The beacon message is shown among the event's announcements.
        waitUntil { texts(alerts.findViewById(R.id.mainFragmentStub)).contains("Welcome to the exhibit hall") }
    }
}
