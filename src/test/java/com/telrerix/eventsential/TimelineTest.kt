/*
 * Drives the app's event timeline, session timelines, attendee directory and social profiles end
 * to end under Robolectric, against a stub API server reached over HTTPS on localhost. Each test
 * logs in and downloads an event through openEvent, opens a screen on EventMainActivity, then
 * follows taps into the next activity with next. It checks both what the screen shows and what the
 * server now reports. Other users act by calling the API directly with their own tokens, so their
 * changes reach the app only through its polling or refreshes. Row helpers inflate every adapter
 * row afresh, so checks also see rows that are off screen.
 */
package com.telrerix.eventsential

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import com.telrerix.eventsential.activity.AccountLoginChooserActivity
import com.telrerix.eventsential.activity.EventMainActivity
import com.telrerix.eventsential.activity.PhotoViewerActivity
import com.telrerix.eventsential.activity.ReportContentActivity
import com.telrerix.eventsential.activity.SessionPickerActivity
import com.telrerix.eventsential.activity.SocialProfileActivity
import com.telrerix.eventsential.activity.TimelineActivity
import com.telrerix.eventsential.activity.TimelineCommentComposeActivity
import com.telrerix.eventsential.activity.TimelinePostComposeActivity
import com.telrerix.eventsential.activity.TimelinePostDetailActivity
import com.telrerix.eventsential.activity.ConversationDetailActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.greendao.dao.EventDirectoryEntryDao
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * The event timeline, the attendee directory and social profiles at event 1001. June posts, likes and
 * reports; Iris browses the directory and acts on profiles; Iris's own posts come through the API as from her device.
 */
@RunWith(RobolectricTestRunner::class)
class TimelineTest : SocialTest() {
    /** Opens the timeline as [email], or logged out when it is null. */
    private fun timeline(email: String?): Pair<EventMainActivity, ListView> {
        val main = openEvent(email, email?.substringBefore('@') + "-pass1")
        main.selectItem("screen://timeline")
        val list = mainList(main)
        // Waiting for this known post confirms the first load has filled the list before the
        // caller inspects it.
        waitUntil { listShows(list, "Looking forward to the keynote!") }
        return main to list
    }

    /** The caller's view of [postId] on the server. */
    private fun serverPost(postId: String): JSONObject {
        // Reads event 1001's posts with the app's own token, so flags such as likedByUser describe
        // the app's user.
        val posts = JSONObject(api("GET", "/Timeline/Updates/1001", myToken())).getJSONArray("posts")
        // single throws when no post, or more than one post, has this id, so a missing post fails
        // the test here.
        return (0 until posts.length()).map { posts.getJSONObject(it) }.single { it.getString("id") == postId }
    }

    /**
     * Covers the new-activity button after another user's post, a post's detail with its comments,
     * and a session timeline that holds only that session's posts.
     */
    @Test
    fun timelineShowsNewActivityAPostAndASessionsPosts() {
        val (main, list) = timeline("june@example.com")
        // Iris posts from her device; the timeline's next check finds it
        api("POST", "/Timeline", token("iris@example.com"), """{"eventID":1001,"content":"Iris: coffee at the east hall"}""")
        // Advances the main looper's clock by 61 seconds, so delayed tasks due within that span
        // run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        val newActivity = main.findViewById<View>(R.id.newActivityButtonContainer)
        waitUntil { newActivity.isShown }
        newActivity.performClick()
        waitUntil { listShows(list, "Iris: coffee at the east hall") }

        clickRow(list, "Looking forward to the keynote!")
        val post = next(TimelinePostDetailActivity::class.java)
        waitUntil { shows(post, "Me too!") }

        // A session timeline is its own activity, keyed by the session's item id 1102 with event
        // 1001 as its context.
        val session = Robolectric.buildActivity(TimelineActivity::class.java, Intent(app, TimelineActivity::class.java)
            .putExtra("EventItemID", 1102L).putExtra("ContextEventID", 1001L)).setup().get()
        waitUntil { shows(session, "Who is going to the research symposium?") }
        // The event-level post must not appear in the session's list.
        assertFalse(shows(session, "Looking forward to the keynote!"))
    }

    /**
     * Checks that an empty session timeline, paused while the event timeline saw more than a page
     * of new posts, offers new activity on resume and then shows the newest post.
     */
    @Test
    fun newActivityAfterAGapOnAnEmptySessionTimelineShowsTheNewPosts() {
        // the summit's timeline opens on its dashboard's post; Olive's comes as new activity
        val olive = token("olive@example.com")
        api("POST", "/Timeline", olive, """{"eventID":2001,"content":"Olive: hello summit"}""")
        // Event 2001 belongs to organization 102, so both defaults of openEvent are overridden.
        val main = openEvent("carol@example.com", "carol-pass1", 2001L, 102L)
        main.selectItem("screen://timeline")
        val list = mainList(main)
        val mainNewActivity = main.findViewById<View>(R.id.newActivityButtonContainer)
        waitUntil { mainNewActivity.isShown }
        mainNewActivity.performClick()
        waitUntil { listShows(list, "Olive: hello summit") }
        // its embedded Rust session has no posts yet
        val session = Robolectric.buildActivity(TimelineActivity::class.java, Intent(app, TimelineActivity::class.java)
            .putExtra("EventItemID", 2112L).putExtra("ContextEventID", 2001L)).setup()
        // The empty-list text confirms that the session list starts empty.
        waitUntil { session.get().findViewById<View>(R.id.noItemsText).isShown }

        // back on the event's timeline, more than a page of posts arrives: its next check records a gap
        session.pause()
        // The posts are numbered 0 to 20 and all are tagged with session 2112, so the newest one
        // reads "Olive: rust note 20".
        repeat(21) { api("POST", "/Timeline", olive, """{"eventID":2001,"eventItemID":2112,"content":"Olive: rust note $it"}""") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        waitUntil { mainNewActivity.isShown }

        session.resume()
        val newActivity = session.get().findViewById<View>(R.id.newActivityButtonContainer)
        // This is asserted at once rather than awaited, because the button must already show when
        // the session screen resumes.
        assertTrue(newActivity.isShown)
        newActivity.performClick()
        waitUntil { shows(session.get(), "Olive: rust note 20") }
    }

    /**
     * Tries to post with no text first, then posts text with a tagged session and a gallery photo,
     * and checks that the server kept both.
     */
    @Test
    fun postWithPhotoAndTaggedSessionAfterAnEmptyOneIsRefused() {
        val (main, list) = timeline("june@example.com")
        main.findViewById<View>(R.id.fabCompose).performClick()
        val compose = next(TimelinePostComposeActivity::class.java)
        shadowOf(compose).clickMenuItem(R.id.post)
        // Confirming with empty content must give the enter-a-message toast instead of sending the
        // post.
        confirmDialog(compose)
        assertEquals(app.getString(R.string.ErrorEnterAMessage), ShadowToast.getTextOfLatestToast())

        compose.findViewById<EditText>(R.id.content).setText("June: our poster is up")
        compose.findViewById<View>(R.id.sessionRow).performClick()
        val picker = next(SessionPickerActivity::class.java)
        clickRow(picker.findViewById(R.id.listView), "Opening keynote")
        // Delivers the picker's result to the compose screen so that it shows the chosen session.
        returnResult(compose, picker)
        assertTrue(shows(compose, "Opening keynote"))

        // the gallery hands back a PNG
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES)
        compose.findViewById<View>(R.id.galleryRow).performClick()
        // Drains the started-for-result queue up to the chooser intent. If no chooser was started,
        // the sequence ends at null and first throws.
        val gallery = generateSequence { shadowOf(compose).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_CHOOSER }
        // The file goes under filesDir/images so FileProvider can hand out a content URI for it
        // under the package-name authority.
        val png = File(app.filesDir, "images/poster.png").apply { parentFile!!.mkdirs(); writeBytes(pngBytes()) }
        shadowOf(compose).receiveResult(gallery.intent, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", png)))
        shadowOf(compose).clickMenuItem(R.id.post)
        confirmDialog(compose)
        waitUntil { compose.isFinishing }
        // Passes the compose result back so the main screen reloads its timeline.
        returnResult(main, compose)
        waitUntil { listShows(list, "June: our poster is up") }

        val posts = JSONObject(api("GET", "/Timeline/Updates/1001", myToken())).getJSONArray("posts")
        val mine = (0 until posts.length()).map { posts.getJSONObject(it) }.single { it.optString("content") == "June: our poster is up" }
        // The URL doubles as the failure message, so a wrong upload path shows in the report.
        assertTrue(mine.getString("photoURL"), mine.getString("photoURL").contains("/uploads/timeline/"))
        // The tagged session comes back as the post's eventItem, with the id of the session picked
        // above.
        assertEquals(1101L, mine.getJSONObject("eventItem").getLong("id"))
    }

    /**
     * The same compose button sends a logged-out user to the login chooser and a user awaiting
     * approval to a yes/no prompt, never to the compose screen.
     */
    @Test
    fun composeSendsALoggedOutUserToLoginAndAnUnapprovedOneToTheApprovalPrompt() {
        val (guest, _) = timeline(null)
        guest.findViewById<View>(R.id.fabCompose).performClick()
        val chooser = next(AccountLoginChooserActivity::class.java)
        assertTrue(shows(chooser, app.getString(R.string.SalesPitchRiderTimelineCompose)))

        // Nora's participation waits for an organizer's approval
        val (main, _) = timeline("nora@example.com")
        // Waits until the participation record for event 1001 is stored locally before tapping
        // compose.
        waitUntil { ESApp.getInstance().daoSession.socialParticipationDao.load(1001L) != null }
        main.findViewById<View>(R.id.fabCompose).performClick()
        waitUntil { true }
        // The prompt is found by its fragment tag, and the cast fails the test if another kind of
        // fragment is there.
        val prompt = main.supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as DialogFragment
        assertEquals(app.getString(R.string.DialogUnapprovedMessageTimeline),
            prompt.dialog!!.findViewById<TextView>(android.R.id.message).text.toString())
        // Reads started activities until the queue is empty; none of them may be the compose
        // screen.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.component?.className == TimelinePostComposeActivity::class.java.name })
        // "check status" asks the server again: still waiting
        confirmDialog(main, positive = false)
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.NotYetApprovedForSocialFeatures) }
    }

    /**
     * Likes another user's post from its row, then opens the liker's profile and a comment from
     * the detail screen. It then unlikes the post there, checking the server after each step.
     */
    @Test
    fun likeCommentSeeWhoLikedAndUnlike() {
        // The server's reply carries the new post's id, which is used to look the post up later.
        val posted = JSONObject(api("POST", "/Timeline", token("iris@example.com"), """{"eventID":1001,"content":"Iris: slides are online"}"""))
        val postId = posted.getString("id")
        val (_, list) = timeline("june@example.com")
        waitUntil { listShows(list, "Iris: slides are online") }
        rowWith(list, "Iris: slides are online").findViewById<View>(R.id.likeButtonContainer).performClick()
        waitUntil { serverPost(postId).getBoolean("likedByUser") }

        clickRow(list, "Iris: slides are online")
        val detail = next(TimelinePostDetailActivity::class.java)
        // the likes strip shows each liker's face; June's opens her profile
        // the post's fragment may still be on its way when the activity has resumed, and the strip fills its faces
        // once a layout pass has measured it
        val strip = { detail.findViewById<ViewGroup?>(R.id.likesPhotosContainer) }
        // Each check idles the main looper for 100 ms so pending layout and fragment work can run.
        // The strip may be null until the fragment is attached.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); strip()?.let { it.isShown && it.childCount > 0 } == true }
        strip()!!.getChildAt(0).performClick()
        val liker = next(SocialProfileActivity::class.java)
        waitUntil { shows(liker, "June Jones") }

        detail.findViewById<View>(R.id.commentButtonContainer).performClick()
        val comment = next(TimelineCommentComposeActivity::class.java)
        comment.findViewById<EditText>(R.id.content).setText("June: thanks!")
        shadowOf(comment).clickMenuItem(R.id.post)
        waitUntil { comment.isFinishing }
        // Once the compose screen finishes, the comment must be the post's first comment on the
        // server.
        assertEquals("June: thanks!", serverPost(postId).getJSONArray("comments").getJSONObject(0).getString("content"))

        detail.findViewById<View>(R.id.likeButtonContainer).performClick()
        // The detail screen's own like button toggles the like off.
        waitUntil { !serverPost(postId).getBoolean("likedByUser") }
    }

    /**
     * Opens a post's photo and shares it, then reports the post as spam with its author muted, and
     * checks the report and the mute on the server.
     */
    @Test
    fun viewAndShareAPhotoThenReportThePostAndMuteItsAuthor() {
        val (_, list) = timeline("june@example.com")
        rowWith(list, "Who is going to the research symposium?").findViewById<View>(R.id.photoContent).performClick()
        val photo = next(PhotoViewerActivity::class.java)
        var shared: Intent? = null
        // Repeats the share tap, each time after 100 ms of idling, until the tap has started an
        // activity.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); photo.findViewById<View>(R.id.share).performClick(); shared = shadowOf(app).nextStartedActivity; shared != null }
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does, and the
        // send must carry the image as a stream.
        val send = shared!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.hasExtra(Intent.EXTRA_STREAM))

        rowWith(list, "Who is going to the research symposium?").findViewById<View>(R.id.flag).performClick()
        val report = next(ReportContentActivity::class.java)
        report.findViewById<View>(R.id.reasonSpam).performClick()
        report.findViewById<View>(R.id.mute).performClick()
        report.findViewById<View>(R.id.submit).performClick()
        waitUntil { report.isFinishing }
        // The server must mark the post as reported by the app's user.
        assertTrue(serverPost("post-0002").getBoolean("hasBeenReportedByUser"))
        // the mute goes up with the next profile sync
        ESAccountManager.updateProfile(app, null)
        waitUntil { api("GET", "/SocialParticipation/Muted", myToken()).contains("ros-gina") }
    }

    /**
     * Lists the directory, makes one attendee a favourite and checks that this attendee moves to
     * the top. It then searches by name and opens the match.
     */
    @Test
    fun directoryListsFavouritesFirstSearchesAndOpensAProfile() {
        val main = openEvent("iris@example.com", "iris-pass1")
        main.selectItem("screen://directory")
        val list = mainList(main)
        waitUntil { listShows(list, "Erin Evans") && listShows(list, "Gina Garcia") }
        // The row's directoryId tag holds the entry id, which finds Gina's entry and its email
        // hash in the local database.
        val gina = rows(list).first { texts(it).contains("Gina Garcia") }.getTag(R.id.directoryId) as String
        // arranged: Gina is a favourite
        ESAccountManager.setIsFavoriteEmailHash(ESApp.getInstance().daoSession.eventDirectoryEntryDao.queryBuilder()
            .where(EventDirectoryEntryDao.Properties.Id.eq(gina)).list().first().emailHash, true)
        // Selecting the screen again rebuilds the list with the new favourite in place.
        main.selectItem("screen://directory")
        val favs = mainList(main)
        waitUntil { favs.adapter != null && texts(rows(favs).first()).contains("Gina Garcia") }

        // Rebuilds the options menu so that the search item can be looked up.
        main.invalidateOptionsMenu()
        waitUntil { true }
        val search = shadowOf(main).optionsMenu.findItem(R.id.search)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("erin", true)
        // Filtering by "erin" must keep Erin and drop Gina.
        waitUntil { listShows(favs, "Erin Evans") && !listShows(favs, "Gina Garcia") }
        clickRow(favs, "Erin Evans")
        val profile = next(SocialProfileActivity::class.java)
        waitUntil { shows(profile, "Erin Evans") }
    }

    /**
     * From a profile, marks a person as a favourite and as muted, adds them to contacts, shares
     * them as text and opens a message thread with them.
     */
    @Test
    fun favouriteMuteMessageAddAndShareAPerson() {
        // Henry takes part in the congress's social features, so he is in its directory
        api("GET", "/SocialParticipation/Options/1001", token("henry@example.com"))
        val main = openEvent("iris@example.com", "iris-pass1")
        main.selectItem("screen://directory")
        val list = mainList(main)
        waitUntil { listShows(list, "Henry Hughes") }
        clickRow(list, "Henry Hughes")
        val profile = next(SocialProfileActivity::class.java)
        // Waiting for "Pharmacist" confirms that the profile's details have loaded.
        waitUntil { shows(profile, "Pharmacist") }

        shadowOf(profile).clickMenuItem(R.id.favorite)
        shadowOf(profile).clickMenuItem(R.id.mute)
        // Muting asks for confirmation, and the positive button accepts it.
        confirmDialog(profile)
        // both go up with the next profile sync, which the profile screen runs when it resumes
        ESAccountManager.updateProfile(app, null)
        waitUntil { JSONObject(api("GET", "/SocialParticipation/Favorites", myToken())).getJSONArray("favoritePeople").length() > 0 }
        waitUntil { api("GET", "/SocialParticipation/Muted", myToken()).contains("usr-henry") }

        shadowOf(profile).clickMenuItem(R.id.addToContacts)
        val contact = shadowOf(app).nextStartedActivity
        // The contacts insert intent carries the person's name in its NAME extra.
        assertEquals("Henry Hughes", contact.getStringExtra(android.provider.ContactsContract.Intents.Insert.NAME))

        shadowOf(profile).clickMenuItem(R.id.shareAsText)
        waitUntil { true }
        // The share-format dialog is the last one added, and its plain-text button picks text
        // sharing.
        profile.supportFragmentManager.fragments.filterIsInstance<com.telrerix.eventsential.dialog.ShareFormatDialog>().last()
            .dialog!!.findViewById<View>(R.id.buttonPlaintext).performClick()
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Henry Hughes"))

        profile.findViewById<View>(R.id.sendMessage).performClick()
        val thread = next(ConversationDetailActivity::class.java)
        // The thread opens with the same user id that the mute list reported.
        assertEquals("usr-henry", thread.intent.getStringExtra("UserID"))
    }
}

/** What the social tests share: a logged-in user with a downloaded organization and event, lists and the API. */
abstract class SocialTest : AppTest() {
    /**
     * Sends Android log output to standard output so the app's logs appear with the test results.
     */
    @Before
    fun appLogs() { ShadowLog.stream = System.out }

    /**
     * Looked up on each access from Robolectric's current application.
     */
    protected val app get() = RuntimeEnvironment.getApplication()

    /**
     * Logs in through ESAccountManager (unless [email] is null), downloads organization [orgId] and [eventId] as the
     * app does, opens the event.
     */
    protected fun openEvent(email: String?, password: String, eventId: Long = 1001L, orgId: Long = 101L): EventMainActivity {
        val es = ESApp.getInstance()
        if (email != null) {
            val login = ESAccountManager.login(es, email, password, null)
            // A failed login fails the test with its status code and data.
            assertTrue("login ${login.statusCode} ${login.data}", login.success)
        }
        es.fetchOrganizationDetails(orgId, null)
        // Event details are fetched only after the organization download has stored the event row.
        waitUntil { es.daoSession.eventDao.load(eventId) != null }
        es.fetchEventDetails(null, eventId, false, null, null, true, null, null)
        // A set lastVersionTimestamp marks the event's details as downloaded, and the activity
        // opens only after that.
        waitUntil { es.daoSession.eventDao.load(eventId)?.lastVersionTimestamp != null }
        val intent = Intent(es, EventMainActivity::class.java).putExtra("EventID", eventId).putExtra("ContextEventID", eventId)
        // setup takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(EventMainActivity::class.java, intent).setup().get()
    }

    /** The list of the screen [main] shows, once its fragment is in place. */
    protected fun mainList(main: Activity): ListView {
        var list: ListView? = null
        // The lookup is null until the screen's fragment has been inflated into mainFragmentStub,
        // so it is retried.
        waitUntil { list = main.findViewById<View>(R.id.mainFragmentStub)?.findViewById(R.id.listView); list != null }
        return list!!
    }

    /** Each row of [list] as the user sees it when scrolled to. */
    protected fun rows(list: AbsListView): List<View> = (0 until (list.adapter?.count ?: 0)).map { list.adapter.getView(it, null, list) }

    /** The visible texts of [v] and its children. */
    protected fun texts(v: View): String = when {
        // A hidden or gone view adds nothing, and neither do its children.
        v.visibility != View.VISIBLE -> ""
        // Each text ends in a newline, so texts of separate views never join. For example, "June"
        // and "Jones" in two views give "June\nJones\n", which does not contain "June Jones".
        v is TextView -> v.text.toString() + "\n"
        // Children are read in order, depth first.
        v is ViewGroup -> (0 until v.childCount).joinToString("") { texts(v.getChildAt(it)) }
        else -> ""
    }

    protected fun listShows(list: AbsListView, text: String) = rows(list).any { texts(it).contains(text) }

    /**
     * Throws NoSuchElementException when no row contains the text.
     */
    protected fun rowWith(list: AbsListView, text: String) = rows(list).first { texts(it).contains(text) }

    /** Taps the row of [list] that shows [text]. */
    protected fun clickRow(list: AdapterView<*>, text: String) {
        // Passing null as convertView inflates a new view for each position, so rows beyond the
        // screen are found too.
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        val i = rows.indexOfFirst { texts(it).contains(text) }
        check(i >= 0) { "no row shows $text" }
        // performItemClick calls the list's item click listener with the fresh row, its position
        // and the adapter's id for it.
        list.performItemClick(rows[i], i, list.adapter.getItemId(i))
    }

    /** Whether [activity] shows [text], in a view or in a row of a list. */
    protected fun shows(activity: Activity, text: String): Boolean {
        // A list matches when one of its adapter rows or attached children shows the text.
        // Invisible subtrees are skipped.
        fun find(v: View): Boolean = v.visibility == View.VISIBLE && when (v) {
            is AbsListView -> rows(v).any { texts(it).contains(text) } || (0 until v.childCount).any { find(v.getChildAt(it)) }
            is TextView -> v.text.toString().contains(text)
            is ViewGroup -> (0 until v.childCount).any { find(v.getChildAt(it)) }
            else -> false
        }
        // The search starts from the activity's decor view, so dialogs, which have their own
        // windows, are not searched.
        return find(activity.window.decorView)
    }

    /** Hands [started]'s result back to [caller], as the system does when it finishes. */
    protected fun returnResult(caller: Activity, started: Activity) {
        // The started activity must have called finish before its result is read.
        waitUntil { started.isFinishing }
        // Its own intent is passed back so the caller's shadow can match the pending request.
        shadowOf(caller).receiveResult(started.intent, shadowOf(started).resultCode, shadowOf(started).resultIntent)
        waitUntil { true }
    }

    /** Taps the positive (or negative) button of the dialog [activity] shows. */
    protected fun confirmDialog(activity: Activity, positive: Boolean = true) {
        waitUntil { true }
        // The last DialogFragment is the most recently added one. The cast requires a
        // FragmentActivity.
        val dialog = (activity as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments
            .filterIsInstance<androidx.fragment.app.DialogFragment>().last().dialog!!
        // -1 and -2 are DialogInterface's positive and negative button ids. The platform
        // AlertDialog is tried first, then the AppCompat one, and any other dialog fails the cast.
        val button = (dialog as? android.app.AlertDialog)?.getButton(if (positive) -1 else -2)
            ?: (dialog as androidx.appcompat.app.AlertDialog).getButton(if (positive) -1 else -2)
        button.performClick()
        waitUntil { true }
    }

    /** The app's own access token. */
    protected fun myToken(): String = ESAccountManager.getToken(app, false)!!.authToken!!

    /** An access token of another account, as its own device would hold. */
    protected fun token(email: String): String = JSONObject(api("POST", "/Account/Login", null,
        """{"emailAddress":"$email","password":"${email.substringBefore('@')}-pass1"}""")).getJSONObject("token").getString("access_token")

    /** Calls the stub API server at [path] under /api. */
    protected fun api(method: String, path: String, token: String?, body: String? = null): String {
        // Every path is placed below /api on the stub server at localhost port 8443, over HTTPS.
        val c = URL("https://localhost:8443/api$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        // Without a token, the request goes out with no Authorization header.
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            // A body is sent as UTF-8 JSON, and use closes the output stream afterwards.
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        // Any status outside 200 to 299 fails with the method, path and code.
        check(c.responseCode in 200..299) { "$method $path: ${c.responseCode}" }
        return c.inputStream.bufferedReader().readText()
    }

    /** A 1x1 PNG. */
    protected fun pngBytes(): ByteArray = java.util.Base64.getDecoder()
        .decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
}
