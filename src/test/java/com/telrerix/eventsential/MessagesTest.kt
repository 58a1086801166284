/*
 * Drives the messaging screens as one signed-in user, whose login through henry() must have stored
 * at least two messages before any list opens. Each test then opens an organization or event
 * conversation list, a thread picker or a thread, and checks what the rows show. Other users act
 * only through api() calls made with tokens from token(). A message sent from a thread is checked
 * by reading that thread back as the other party. Screens started by a click are fetched in start
 * order with next(), and a picker's choice is passed back with returnResult before the caller's
 * next screen can be fetched.
 */
package com.telrerix.eventsential

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.telrerix.eventsential.activity.ConversationDetailActivity
import com.telrerix.eventsential.activity.EventConversationsActivity
import com.telrerix.eventsential.activity.EventMessageComposePickerActivity
import com.telrerix.eventsential.activity.OrgContactSearchActivity
import com.telrerix.eventsential.activity.OrgConversationThreadPickerActivity
import com.telrerix.eventsential.activity.OrgMainActivity
import com.telrerix.eventsential.activity.OrgMessageComposePickerActivity
import com.telrerix.eventsential.greendao.dao.EventDirectoryEntryDao
import com.telrerix.eventsential.greendao.dao.MessageDao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Organization and event conversations. Henry has messages from Erin and Gina at event 1001; Iris writes
 * to him through the API, as from her device.
 */
@RunWith(RobolectricTestRunner::class)
class MessagesTest : SocialTest() {
    /** Henry logs in with Harbor and its congress downloaded; the login fetches his messages. */
    private fun henry() {
        // Only the login matters here, so the screen openEvent returns is finished straight away.
        openEvent("henry@example.com", "henry-pass1").finish()
        // Two matches the two contacts whose rows orgConversations waits for; more stored messages
        // also pass the check.
        waitUntil { ESApp.getInstance().daoSession.messageDao.count() >= 2 }
    }

    /** Henry on the organization's conversations. */
    private fun orgConversations(): Pair<OrgMainActivity, ListView> {
        henry()
        // TenantID 101 picks the organization, and SelectedItemHref makes its conversations screen
        // the one shown on start, with no drawer tap needed.
        val intent = Intent(app, OrgMainActivity::class.java).putExtra("TenantID", 101L)
            .putExtra("SelectedItemHref", "screen://conversations")
        val org = Robolectric.buildActivity(OrgMainActivity::class.java, intent).setup().get()
        val list = mainList(org)
        // Both names are required, because the sort test compares their positions and a missing
        // row would break that comparison.
        waitUntil { listShows(list, "Erin Evans") && listShows(list, "Gina Garcia") }
        return org to list
    }

    /**
     * Returns -1 when no row shows the text, so a missing name would sort ahead of every present
     * one in the comparisons below.
     */
    private fun indexOf(list: ListView, text: String) = rows(list).indexOfFirst { texts(it).contains(text) }

    @Test
    fun orgConversationsSortByNameOrRecencyAndOpenAContactsThreads() {
        val (org, list) = orgConversations()
        // By name, Erin comes before Gina. By recency the order flips, so the order depends on the
        // fetched data having Gina's message as the newer one.
        shadowOf(org).clickMenuItem(R.id.sortName)
        assertTrue(indexOf(list, "Erin Evans") < indexOf(list, "Gina Garcia"))
        shadowOf(org).clickMenuItem(R.id.sortRecent)
        assertTrue(indexOf(list, "Gina Garcia") < indexOf(list, "Erin Evans"))

        // A contact with threads in more than one context gets a picker that lists each one: here
        // the congress event and the organization itself.
        clickRow(list, "Gina Garcia")
        val picker = next(OrgConversationThreadPickerActivity::class.java)
        waitUntil { shows(picker, "Harbor Annual Congress") && shows(picker, "Harbor Medical Society") }
        // Choosing the event row opens that event's thread, whose question the wait below looks
        // for.
        clickRow(picker.findViewById(R.id.listView), "Harbor Annual Congress")
        val thread = next(ConversationDetailActivity::class.java)
        waitUntil { shows(thread, "Henry, are you presenting?") }
    }

    @Test
    fun newOrgConversationWithAKnownContactOrOneFoundBySearch() {
        val (org, _) = orgConversations()
        org.findViewById<View>(R.id.compose).performClick()
        val known = next(OrgMessageComposePickerActivity::class.java)
        clickRow(known.findViewById(R.id.listView), "Erin Evans")
        // The picked contact goes back to OrgMainActivity as an activity result, and that result
        // starts the thread picker. The picker is finished so the second compose begins from the
        // main screen again.
        returnResult(org, known)
        next(OrgConversationThreadPickerActivity::class.java).finish()

        org.findViewById<View>(R.id.compose).performClick()
        val picker = next(OrgMessageComposePickerActivity::class.java)
        shadowOf(picker).clickMenuItem(R.id.search)
        val search = next(OrgContactSearchActivity::class.java)
        search.findViewById<View>(R.id.search).performClick()
        // Searching with an empty box is refused with a toast and no request, and the instructions
        // stay visible.
        assertEquals(app.getString(R.string.ErrorEnterASearchTerm), ShadowToast.getTextOfLatestToast())
        assertTrue(search.findViewById<View>(R.id.instructions).isShown)
        search.findViewById<EditText>(R.id.searchBox).setText("gina")
        search.findViewById<View>(R.id.search).performClick()
        waitUntil { shows(search, "Gina Garcia") }
        clickRow(search.findViewById(R.id.listView), "Gina Garcia")
        // The chosen search row hands back the contact's user ID in the UserID extra, the same
        // extra ConversationDetailActivity is opened with in the next test.
        assertEquals("ros-gina", shadowOf(search).resultIntent.getStringExtra("UserID"))
    }

    @Test
    fun threadPagesOlderAndNewerMessagesAndASentOneReachesTheOtherParty() {
        // A page size of 2 with three notes means the thread first loads only notes 2 and 3, so
        // note 1 appears only after paging to older messages. The finally block clears the
        // property for other tests.
        System.setProperty("stub.messagePageSize", "2")
        try {
            val iris = token("iris@example.com")
            // The three notes are sent before the login, so the login's fetch finds them in
            // organization 101.
            for (n in 1..3) api("POST", "/Messages/Send", iris, """{"organizationID":101,"receiverUserID":"usr-henry","content":"Iris note $n"}""")
            henry()
            // The login's fetch stores Iris's profile before her messages
            val notes = ESApp.getInstance().daoSession.messageDao.queryBuilder().where(MessageDao.Properties.OtherPartyId.eq("usr-iris"))
            // The query is built once and counted again on each check, so it sees rows that are
            // stored after it was built.
            waitUntil { notes.count() > 0 }
            // The thread is opened directly with the other party's user ID and the tenant, not
            // through a list.
            val thread = Robolectric.buildActivity(ConversationDetailActivity::class.java, Intent(app, ConversationDetailActivity::class.java)
                .putExtra("UserID", "usr-iris").putExtra("TenantID", 101L)).setup().get()
            val list = thread.findViewById<ListView>(R.id.listView)
            // Note 3 is the newest, so it is on the first page.
            waitUntil { listShows(list, "Iris note 3") }
            // The user scrolls up to the top, where the older page loads
            list.setSelection(0)
            waitUntil { listShows(list, "Iris note 1") }

            api("POST", "/Messages/Send", iris, """{"organizationID":101,"receiverUserID":"usr-henry","content":"Iris note 4"}""")
            // Note 4 is sent while the thread is open and must show up with no user action. The
            // larger limit given to waitUntil allows for that.
            waitUntil(45) { listShows(list, "Iris note 4") }

            thread.findViewById<EditText>(R.id.messageInput).setText("Henry: see you at noon")
            thread.findViewById<View>(R.id.send).performClick()
            // Right after the tap, the row exists with its sending spinner visible.
            val pending = rowWith(list, "Henry: see you at noon")
            assertTrue(pending.findViewById<View>(R.id.sendingSpinner).visibility == View.VISIBLE)
            // The row is looked up again on every check instead of reusing pending. A visible sent
            // timestamp marks the send as complete.
            waitUntil { rowWith(list, "Henry: see you at noon").findViewById<View>(R.id.sentTimestamp).visibility == View.VISIBLE }

            // The thread is read back as Iris through the organization endpoint, which shows the
            // message reached the other party on the server.
            assertTrue(api("GET", "/Organizations/Messages/Thread/101/usr-henry", iris).contains("Henry: see you at noon"))
        } finally {
            // Runs even if an assertion failed, so the page size of 2 never carries into other
            // tests.
            System.clearProperty("stub.messagePageSize")
        }
    }

    @Test
    fun eventConversationStartedWithARecipientFromTheDirectory() {
        // Iris takes part in the congress's social features, so she is in its directory
        val iris = token("iris@example.com")
        // The response is ignored; only the call's effect on the server matters.
        api("GET", "/SocialParticipation/Options/1001", iris)
        henry()
        // The directory the picker lists downloads after the event's details
        val entries = ESApp.getInstance().daoSession.eventDirectoryEntryDao.queryBuilder()
            .where(EventDirectoryEntryDao.Properties.EventId.eq(1001L), EventDirectoryEntryDao.Properties.Id.eq("usr-iris"))
        // Waits for the stored directory row that pairs event 1001 with usr-iris, so the picker
        // has her to list.
        waitUntil { entries.count() > 0 }
        val conversations = Robolectric.buildActivity(EventConversationsActivity::class.java, Intent(app, EventConversationsActivity::class.java)
            .putExtra("ContextEventID", 1001L)).setup().get()
        val list = conversations.findViewById<ListView>(R.id.listView)
        waitUntil { listShows(list, "Gina Garcia") && listShows(list, "Erin Evans") }

        conversations.findViewById<View>(R.id.compose).performClick()
        val picker = next(EventMessageComposePickerActivity::class.java)
        val people = picker.findViewById<ListView>(R.id.listView)
        waitUntil { listShows(people, "Iris Ito") }
        clickRow(people, "Iris Ito")
        // As with the organization picker, the chosen person comes back as a result, and the
        // conversation list then opens the thread.
        returnResult(conversations, picker)
        val thread = next(ConversationDetailActivity::class.java)
        thread.findViewById<EditText>(R.id.messageInput).setText("Henry: which room is the keynote in?")
        thread.findViewById<View>(R.id.send).performClick()
        val sent = thread.findViewById<ListView>(R.id.listView)
        // Only the start of the text is matched, which is enough to find the row.
        waitUntil { rowWith(sent, "Henry: which room").findViewById<View>(R.id.sentTimestamp).visibility == View.VISIBLE }
        // Event threads are read through a different endpoint from the organization threads, keyed
        // by event ID 1001.
        assertTrue(api("GET", "/Messages/Thread/1001/usr-henry", iris).contains("Henry: which room is the keynote in?"))
    }
}
