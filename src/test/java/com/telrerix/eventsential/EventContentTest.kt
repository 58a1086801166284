package com.telrerix.eventsential

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.tabs.TabLayout
import com.telrerix.eventsential.activity.AccessDeniedActivity
import com.telrerix.eventsential.activity.AppointmentDetailActivity
import com.telrerix.eventsential.activity.AppointmentEditActivity
import com.telrerix.eventsential.activity.EventMainActivity
import com.telrerix.eventsential.activity.ExhibitorContactActivity
import com.telrerix.eventsential.activity.ExhibitorDetailActivity
import com.telrerix.eventsential.activity.LeaderboardActivity
import com.telrerix.eventsential.activity.NoteEntryActivity
import com.telrerix.eventsential.activity.SessionDetailActivity
import com.telrerix.eventsential.activity.SpeakerDetailActivity
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.greendao.Floorplan
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.FilterListItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
import java.util.Date

/** The event's content screens, reached from EventMainActivity's menu. */
@RunWith(RobolectricTestRunner::class)
class EventContentTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val es get() = ESApp.getInstance()

    /** Downloads [eventId] through ESApp and opens its home the way the loader does. */
    private fun openEvent(eventId: Long = 1001L): EventMainActivity {
        es.fetchEventDetails(null, eventId, false, null, null, true, 1, null)
        waitUntil(60) { es.daoSession.eventDao.load(eventId)?.navMenuItems?.isNotEmpty() == true }
        es.selectedEvent = es.daoSession.eventDao.load(eventId)
        val intent = Intent(app, EventMainActivity::class.java)
            .putExtra("EventID", eventId).putExtra("ContextEventID", eventId)
        return Robolectric.buildActivity(EventMainActivity::class.java, intent).setup().get()
    }

    /** Leaves no signed-in user behind for the next test (the account manager outlives a test). */
    @After
    fun logout() {
        if (ESAccountManager.isLoggedIn(app)) ESAccountManager.terminateUserSession(app, "test")
    }

    /** Signs in as the account these tests change on the server. */
    private fun login() = assertTrue(ESAccountManager.login(app, "frank@example.com", "frank-pass1", null).success)

    /** GET or POST on the stub API as the signed-in user. */
    private fun api(path: String, body: String? = null): String {
        val c = URL("https://localhost:8443/api$path").openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer " + ESAccountManager.getToken(app, true)!!.authToken)
        if (body != null) {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        return c.inputStream.bufferedReader().readText()
    }

    private fun serverInterestLevel(sessionId: Long) =
        Regex("\"interestLevel\"\\s*:\\s*(\\d+)").find(api("/AgendaSelections/$sessionId"))?.groupValues?.get(1)?.toInt()

    /** Opens [href] from the event menu and waits for its list to fill. */
    private fun menuList(main: EventMainActivity, href: String, listId: Int = R.id.listView): ListView {
        main.selectItem(href)
        var list: ListView? = null
        waitUntil { list = main.findViewById(listId); (list?.adapter?.count ?: 0) > 0 }
        return list!!
    }

    /** The list's rows as the adapter draws them, by the text of [textId]. */
    private fun rowTexts(list: ListView, textId: Int) = (0 until list.adapter.count).mapNotNull {
        list.adapter.getView(it, null, list).findViewById<TextView>(textId)?.text?.toString()
    }

    private fun rowView(list: ListView, textId: Int, text: String): View =
        list.adapter.getView(rowTexts(list, textId).indexOf(text), null, list)

    /** Taps the row whose [textId] reads [text]. */
    private fun tapRow(list: ListView, textId: Int, text: String) {
        val position = rowTexts(list, textId).indexOf(text)
        assertTrue("no row $text", position >= 0)
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
    }

    /** Waits for the share chooser the app starts and returns the intent it offers. */
    private fun shared(): Intent {
        var chooser: Intent? = null
        waitUntil { chooser = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }; chooser != null }
        @Suppress("DEPRECATION")
        return chooser!!.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /** Picks a format in the ShareFormatDialog the screen shows and returns the shared text. */
    private fun shareAs(activity: FragmentActivity, plain: Boolean): String {
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as DialogFragment
        dialog.dialog!!.findViewById<View>(if (plain) R.id.buttonPlaintext else R.id.buttonFormatted).performClick()
        return shared().getStringExtra(Intent.EXTRA_TEXT)!!
    }

    private fun openSession(sessionId: Long, eventId: Long = 1001L): SessionDetailActivity {
        val intent = Intent(app, SessionDetailActivity::class.java).putExtra("SessionID", sessionId).putExtra("ContextEventID", eventId)
        return Robolectric.buildActivity(SessionDetailActivity::class.java, intent).setup().get()
    }

    /** the schedule narrows by tag and by search, a session opens, and a locked one is refused. */
    @Test
    fun browsesTheScheduleByTagAndSearchAndOpensSessions() {
        val main = openEvent()
        val list = menuList(main, Constants.MENU_ITEM_SCHEDULE)
        assertEquals(listOf("Opening keynote: The heart in 2030", "Research symposium", "Members' workshop"), rowTexts(list, R.id.sessionName))

        main.findViewById<View>(R.id.filtersContainer).performClick()
        val filters = main.findViewById<ListView>(R.id.filterListView)
        val research = (0 until filters.adapter.count).first { (filters.adapter.getItem(it) as FilterListItem).label == "Research" }
        filters.performItemClick(filters.adapter.getView(research, null, filters), research, 0)
        main.findViewById<View>(R.id.filterCloseButton).performClick()
        waitUntil { rowTexts(list, R.id.sessionName) == listOf("Research symposium", "Talk: Biomarkers", "Talk: Imaging") }

        val search = main.findViewById<EditText>(R.id.search)
        search.setText("imaging")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { rowTexts(list, R.id.sessionName) == listOf("Talk: Imaging") }
        tapRow(list, R.id.sessionName, "Talk: Imaging")
        val detail = next(SessionDetailActivity::class.java)
        assertEquals(1104L, detail.intent.getLongExtra("SessionID", 0))

        main.findViewById<View>(R.id.searchCancel).performClick()
        main.findViewById<View>(R.id.filtersContainer).performClick()
        main.findViewById<View>(R.id.filterClearButton).performClick()
        waitUntil { rowTexts(list, R.id.sessionName).contains("Members' workshop") }
        tapRow(list, R.id.sessionName, "Members' workshop")
        val denied = next(AccessDeniedActivity::class.java)
        assertEquals("Link your membership to join.", denied.intent.getStringExtra("Subtitle"))
    }

    /** Jump-to-now: when the next session is out of sight the schedule offers to scroll to it, and does. */
    @Test
    fun jumpsToTheNextSession() {
        val main = openEvent()
        // arranged: the keynote and the symposium are over, so the workshop, third in the list, is up next
        val sessions = es.daoSession.sessionDao
        for (id in listOf(1101L, 1102L)) sessions.update(sessions.load(id).apply { startTime = Date(System.currentTimeMillis() - 7_200_000L) })
        val list = menuList(main, Constants.MENU_ITEM_SCHEDULE)
        val jump = main.findViewById<View>(R.id.jumpToNowBottom)
        waitUntil { list.lastVisiblePosition in 0..1 && jump.isShown }
        jump.performClick()
        waitUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            list.lastVisiblePosition == 2 && !jump.isShown
        }
    }

    /** starring a parent session stars its talks too, and the server keeps all three. */
    @Test
    fun favouritesASessionAndItsTalksOnTheServer() {
        login()
        val main = openEvent()
        val list = menuList(main, Constants.MENU_ITEM_SCHEDULE)
        rowView(list, R.id.sessionName, "Research symposium").findViewById<View>(R.id.sessionToggle).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { listOf(1102L, 1103L, 1104L).all { serverInterestLevel(it) == 1 } }
    }

    /** a note written on a session shows in the exported notes; the schedule exports as text or HTML. */
    @Test
    fun takesNotesAndExportsTheSchedule() {
        val main = openEvent()
        val list = menuList(main, Constants.MENU_ITEM_SCHEDULE)
        rowView(list, R.id.sessionName, "Opening keynote: The heart in 2030").findViewById<View>(R.id.sessionToggle).performClick()
        tapRow(list, R.id.sessionName, "Opening keynote: The heart in 2030")
        val detail = next(SessionDetailActivity::class.java)
        detail.findViewById<View>(R.id.notesLink).performClick()
        val notes = nextController(NoteEntryActivity::class.java)
        notes.get().findViewById<EditText>(R.id.notes).setText("Ask about imaging budgets")
        notes.pause().stop().destroy()

        shadowOf(main).clickMenuItem(R.id.shareAllNotes)
        assertTrue(shareAs(main, plain = true).contains("Ask about imaging budgets"))
        shadowOf(main).clickMenuItem(R.id.shareMySchedule)
        val mine = shareAs(main, plain = true)
        assertTrue(mine.contains("Opening keynote") && !mine.contains("Research symposium"))
        shadowOf(main).clickMenuItem(R.id.shareAllSessions)
        val all = shareAs(main, plain = false)
        // a blank line parts one session from the next
        assertTrue(all, all.contains("<br/><br/><b>Research symposium</b>"))

        // the starred keynote, a session without parent or talks, shows among the selected ones
        main.findViewById<View>(R.id.agenda).performClick()
        waitUntil { rowTexts(list, R.id.sessionName) == listOf("Opening keynote: The heart in 2030") }
    }

    /** a session shares as text and as a calendar event, and opens its handout and video. */
    @Test
    fun sharesASessionAndOpensItsResourceAndVideo() {
        openEvent()
        val detail = openSession(1101L)
        shadowOf(detail).clickMenuItem(R.id.shareAsText)
        assertTrue(shareAs(detail, plain = true).contains("Main Hall"))
        shadowOf(detail).clickMenuItem(R.id.shareAsEvent)
        assertEquals("Opening keynote: The heart in 2030", shared().getStringExtra("title"))

        detail.findViewById<ViewGroup>(R.id.resourcesContainer).getChildAt(0).performClick()
        val handout = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, handout.action)
        assertTrue(handout.dataString!!.contains("/pages/handouts/keynote-slides"))
        detail.findViewById<View>(R.id.embeddedVideoButton).performClick()
        assertTrue(next(WebViewActivity::class.java).intent.getStringExtra("URL")!!.endsWith("/pages/video/keynote"))
    }

    /** a speaker linked with no designation shows under the generic speakers header. */
    @Test
    fun showsASpeakerWithNoDesignation() {
        openEvent(2001L)
        val speakers = openSession(2111L, 2001L).findViewById<ViewGroup>(R.id.speakersContainer)
        assertTrue(speakers.isShown)
        assertEquals("Hiro Tanaka", speakers.findViewById<TextView>(R.id.name).text.toString())
    }

    /** Without the event's resource role a session's handouts and video stay closed, and say why. */
    @Test
    fun sessionResourcesNeedTheEventsResourceRole() {
        openEvent()
        // The event screen refreshes the event in the background, which takes its settings from the server again
        // (into this same object): arrange after that refresh, the event's second details broadcast.
        waitUntil { shadowOf(app).broadcastIntents.count { it.action == "RD_Palermo_EventDetailsUpdated" } >= 2 }
        // arranged: the event asks for the members role to open session resources
        es.selectedEvent.sessionResourceRequirementId = "members"
        val detail = openSession(1101L)
        assertTrue(detail.findViewById<TextView>(R.id.resourcesNoItemsMainText).text.startsWith("Log in to view these"))
        val video = detail.findViewById<TextView>(R.id.embeddedVideoButton)
        assertEquals(app.getString(R.string.EmbeddedVideoViewAccessRestricted), video.text.toString())
        video.performClick()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /** Contacting an exhibitor needs an account: a logged-out user is told to log in and the form closes. */
    @Test
    fun contactingAnExhibitorNeedsLogin() {
        openEvent()
        val intent = Intent(app, ExhibitorContactActivity::class.java).putExtra("ExhibitorID", 1301L).putExtra("ContextEventID", 1001L)
        val contact = Robolectric.buildActivity(ExhibitorContactActivity::class.java, intent).setup().get()
        assertTrue(contact.isFinishing)
        assertEquals(app.getString(R.string.ErrorLoginRequired), ShadowToast.getTextOfLatestToast())
    }

    /** A custom list in the event's menu stars its items for the event. */
    @Test
    fun starsAnItemOfTheEventsCustomList() {
        es.fetchOrganizationDetails(101L, null)
        waitUntil { es.daoSession.customListItemDao.load(9005L) != null }
        val main = openEvent()
        val list = menuList(main, "screen://custom-list/list-tours")
        // the list's header comes first
        (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
            .first { it.findViewById<TextView>(R.id.title)?.text?.toString() == "Harbor boat tour" }.findViewById<View>(R.id.toggle).performClick()
        assertEquals(1, es.daoSession.customListItemDao.load(9005L).interestLevel)
    }

    /** Presses [which] on the alert dialog shown last (framework or AppCompat). */
    private fun pressDialogButton(which: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        when (val d = ShadowDialog.getLatestDialog()) {
            is androidx.appcompat.app.AlertDialog -> d.getButton(which).performClick()
            is android.app.AlertDialog -> d.getButton(which).performClick()
            else -> error("no alert dialog: $d")
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Picks [day] of April 2027 in the date picker that [button] opens. */
    private fun pickDay(activity: Activity, button: Int, day: Int) {
        activity.findViewById<View>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).updateDate(2027, 3, day)
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
    }

    /** The user's appointments for event 1001 as the server keeps them. */
    private fun serverAppointments() = api("/Agenda/1001", "{}")

    /** an appointment is added, edited, shared and deleted, on the server too; an end before the start is refused. */
    @Test
    fun addsEditsSharesAndDeletesAnAppointment() {
        login()
        val main = openEvent()
        val list = menuList(main, Constants.MENU_ITEM_SCHEDULE)
        shadowOf(main).clickMenuItem(R.id.add)
        val editor = nextController(AppointmentEditActivity::class.java)
        // the screen turns while the start picker shows: the day picked in it still counts
        editor.get().findViewById<View>(R.id.startButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val edit = editor.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).updateDate(2027, 3, 13)
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(edit.findViewById<TextView>(R.id.startLabel).text.startsWith("Apr 13, 2027"))
        edit.findViewById<EditText>(R.id.title).setText("Lunch with Omar")
        edit.findViewById<EditText>(R.id.location).setText("Harbor Cafe")
        pickDay(edit, R.id.endButton, 12)
        shadowOf(edit).clickMenuItem(R.id.save)
        assertEquals(app.getString(R.string.ErrorSwappedTimes), ShadowToast.getTextOfLatestToast())
        pickDay(edit, R.id.endButton, 13)
        shadowOf(edit).clickMenuItem(R.id.save)
        waitUntil { serverAppointments().contains("Lunch with Omar") }

        waitUntil { rowTexts(list, R.id.sessionName).contains("Lunch with Omar") }
        tapRow(list, R.id.sessionName, "Lunch with Omar")
        val detail = next(AppointmentDetailActivity::class.java)
        shadowOf(detail).clickMenuItem(R.id.shareAsText)
        assertTrue(shareAs(detail, plain = true).contains("Harbor Cafe"))
        detail.findViewById<View>(R.id.edit).performClick()
        val change = next(AppointmentEditActivity::class.java)
        change.findViewById<EditText>(R.id.title).setText("Lunch with Omar and Ines")
        shadowOf(change).clickMenuItem(R.id.save)
        waitUntil { serverAppointments().contains("Lunch with Omar and Ines") }

        detail.findViewById<View>(R.id.delete).performClick()
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitUntil { Regex("\"isActive\"\\s*:\\s*false").containsMatchIn(serverAppointments()) }
    }

    /** speakers sort by family name, given name or organization, and one opens. */
    @Test
    fun sortsSpeakersAndOpensOne() {
        val main = openEvent()
        val list = menuList(main, Constants.MENU_ITEM_SPEAKERS)
        fun sortBy(id: Int): List<String> {
            main.findViewById<View>(R.id.sortContainer).performClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
            shadowOf(Looper.getMainLooper()).idle()
            return rowTexts(list, R.id.speakerName)
        }
        assertEquals(listOf("Ines Duarte", "Dr. Omar Farouk", "Dr. Grace Hopper-Lin"), rowTexts(list, R.id.speakerName))
        assertEquals(listOf("Dr. Grace Hopper-Lin", "Ines Duarte", "Dr. Omar Farouk"), sortBy(R.id.sortByGivenName))
        assertEquals(listOf("Dr. Grace Hopper-Lin", "Dr. Omar Farouk", "Ines Duarte"), sortBy(R.id.sortByOrganization))
        tapRow(list, R.id.speakerName, "Dr. Omar Farouk")
        val detail = next(SpeakerDetailActivity::class.java)
        assertEquals("Omar Farouk", detail.findViewById<TextView>(R.id.name).text.toString())
        // His session's date names its weekday once ("Mon 12 Apr", not "Mon Mon 12 Apr").
        val date = detail.findViewById<TextView>(R.id.sessionDate).text.toString().split(" ")
        assertNotEquals(date[0], date[1])
    }

    /** On a tablet each speaker tapped opens beside the list, in place of the one shown before. */
    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    fun speakersOnTabletOpenBesideTheList() {
        val main = openEvent()
        val list = menuList(main, Constants.MENU_ITEM_SPEAKERS)
        val detail = main.findViewById<View>(R.id.detailFragmentStub)
        tapRow(list, R.id.speakerName, "Dr. Omar Farouk")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Omar Farouk", detail.findViewById<TextView>(R.id.name).text.toString())
        tapRow(list, R.id.speakerName, "Ines Duarte")
        assertEquals("Ines Duarte", detail.findViewById<TextView>(R.id.name).text.toString())
    }

    /** The stub server's count of [name] (its own bookkeeping). */
    private fun serverCounter(name: String) =
        Regex("\"value\"\\s*:\\s*(\\d+)").find(URL("https://localhost:8443/_stub/counter?name=$name").readText())!!.groupValues[1].toLong()

    /** exhibitors are starred and marked visited, opened (the view logged), noted and contacted. */
    @Test
    fun marksOpensNotesAndContactsExhibitors() {
        login()
        val main = openEvent()
        val list = menuList(main, Constants.MENU_ITEM_EXHIBITORS)
        rowView(list, R.id.exhibitorName, "CardioPharm").findViewById<View>(R.id.exhibitorToggle).performClick()
        rowView(list, R.id.exhibitorName, "MediTech Devices").findViewById<View>(R.id.exhibitorToggle).apply { performClick(); performClick() }
        assertEquals(listOf(1, 2), listOf(1302L, 1301L).map { es.daoSession.exhibitorDao.load(it).interestLevel })

        val views = serverCounter("exhibitorView/1301")
        tapRow(list, R.id.exhibitorName, "MediTech Devices")
        val detail = nextController(ExhibitorDetailActivity::class.java)
        waitUntil { serverCounter("exhibitorView/1301") == views + 1 }
        detail.get().findViewById<EditText>(R.id.notes).setText("Ask for the monitor price list")
        detail.get().findViewById<View>(R.id.contactRow).performClick()
        val contact = next(ExhibitorContactActivity::class.java)
        contact.findViewById<EditText>(R.id.message).setText("Please send the brochure")
        contact.findViewById<View>(R.id.send).performClick()
        waitUntil { contact.isFinishing }
        assertTrue(URL("https://localhost:8443/_stub/outbox?to=sales@example.com").readText().contains("Please send the brochure"))
        detail.pause().stop().destroy()

        shadowOf(main).clickMenuItem(R.id.shareAllNotes)
        assertTrue(shareAs(main, plain = true).contains("Ask for the monitor price list"))
    }

    /** maps open from the menu (a static image through the FileProvider), and the exhibitor map marks the selected booth. */
    @Test
    fun opensMapsAndTheSelectedBooths() {
        val main = openEvent()
        // arranged: a second session map that has no name
        es.daoSession.floorplanDao.insert(Floorplan().apply {
            eventId = 1001L; mapId = "map-annex"; area = "Sessions"; type = "Image"; url = "/img/bdc3c7.png?w=512&h=512"; isActive = true
        })
        val maps = menuList(main, Constants.MENU_ITEM_MAPS)
        assertEquals(listOf("Image Map", "Session rooms", "Exhibit hall"), rowTexts(maps, R.id.label))
        tapRow(maps, R.id.label, "Session rooms")
        val image = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, image.action)
        assertEquals("image/png", image.type)
        assertEquals("com.telrerix.eventsential.fileprovider", image.data!!.authority)

        val list = menuList(main, Constants.MENU_ITEM_EXHIBITORS)
        rowView(list, R.id.exhibitorName, "CardioPharm").findViewById<View>(R.id.exhibitorToggle).performClick()
        main.findViewById<View>(R.id.agenda).performClick()
        waitUntil { rowTexts(list, R.id.exhibitorName) == listOf("CardioPharm") }
        shadowOf(main).clickMenuItem(R.id.floorplan)
        assertTrue(next(WebViewActivity::class.java).intent.getStringExtra("URL")!!.endsWith("?booths=B03"))
    }

    /** What the web views under [view] were given to show. */
    private fun pageTexts(view: View): List<String> = when (view) {
        is WebView -> listOfNotNull(shadowOf(view).lastLoadDataWithBaseURL?.data)
        is ViewGroup -> (0 until view.childCount).flatMap { pageTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** A popularity leaderboard, opened as the dashboard's highlights card opens it, ranks its sessions. */
    @Test
    fun showsAPopularityLeaderboard() {
        openEvent()
        val intent = Intent(app, LeaderboardActivity::class.java)
            .putExtra("id", "dashboard://org.eventsential.MostSelectedSession").putExtra("EventID", 1001L)
            .putExtra("ContextEventID", 1001L).putExtra("ContentType", "Session").putExtra("Title", "Most selected session")
            .putExtra("Content", "{\"items\": [{\"id\": 1102}, {\"id\": 1101}]}")
        val board = Robolectric.buildActivity(LeaderboardActivity::class.java, intent).setup().get()
        assertEquals(listOf("Research symposium", "Opening keynote: The heart in 2030"), rowTexts(board.findViewById(R.id.listView), R.id.title))
    }

    /** The event game from the menu: ranking, my stats, rules and prizes from /gamification/leaderboard. */
    @Test
    fun showsTheEventGame() {
        login()
        val main = openEvent()
        main.selectItem(Constants.MENU_ITEM_LEADERBOARD)
        waitUntil { main.findViewById<ListView>(R.id.listView)?.let { rowTexts(it, R.id.tpName).contains("Erin Evans") } == true }
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        tabs.getTabAt(1)!!.select()
        // The pager's tab fragments are tagged "f" plus their position; a signed-in player sees points, not the login card.
        waitUntil {
            val stats = main.supportFragmentManager.findFragmentByTag("f1")?.view
            stats?.findViewById<View>(R.id.header)?.isShown == true && stats.findViewById<TextView>(R.id.points).text.toString() == "0"
        }
        for ((tab, text) in listOf(2 to "Earn points for check-ins", 3 to "A tablet for the winner.")) {
            tabs.getTabAt(tab)!!.select()
            waitUntil { pageTexts(main.window.decorView).any { it.contains(text) } }
        }
    }
}
