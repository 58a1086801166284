/*
 * Robolectric tests that drive the app's contactless features against the stub server at
 * localhost:8443: showing the badge QR code, scanning and confirming codes, exhibitor leads and
 * the event bag. Each test signs in through logIn, which also loads event 1001 and makes it the
 * selected event, so it must run before any screen opens. Scans go through the DeviceCamera
 * shadows: scan() feeds a payload to the camera, and next() picks up the confirm or list screen it
 * leads to. Results are checked in the greenDAO tables through interactions() and bag(), and
 * exports through shared(). Permissions are granted before each test and the camera is reset after
 * it.
 */
package com.telrerix.eventsential

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.telrerix.eventsential.activity.AttendeeQRScanActivity
import com.telrerix.eventsential.activity.EventBagBusinessCardEditActivity
import com.telrerix.eventsential.activity.EventBagBusinessCardsActivity
import com.telrerix.eventsential.activity.EventBagExhibitorCheckinsActivity
import com.telrerix.eventsential.activity.EventBagPendingActivity
import com.telrerix.eventsential.activity.EventMainActivity
import com.telrerix.eventsential.activity.EventBagSessionCheckinsActivity
import com.telrerix.eventsential.activity.ExhibitorModeLeadDetailActivity
import com.telrerix.eventsential.activity.ExhibitorModeLeadListActivity
import com.telrerix.eventsential.activity.ExhibitorModeLeadNoteEntryActivity
import com.telrerix.eventsential.activity.ExhibitorModeQRScanActivity
import com.telrerix.eventsential.activity.QRScanConfirmActivity
import com.telrerix.eventsential.activity.SessionDetailActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.greendao.dao.ContactlessInteractionDao
import com.telrerix.eventsential.greendao.dao.EventBagItemDao
import com.telrerix.eventsential.model.Constants
import org.junit.After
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
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import stubdevice.DeviceCamera
import java.time.Duration
import java.util.Date

/** My badge QR code, scanning and check-ins, exhibitor leads and the event bag. */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [DeviceCamera.ShadowProviderCompanion::class, DeviceCamera.ShadowProvider::class, DeviceCamera.ShadowImageAnalysis::class,
        DeviceCamera.ShadowBarcodeScanning::class, DeviceCamera.ShadowInputImage::class],
    instrumentedPackages = ["androidx.camera.lifecycle", "androidx.camera.core", "com.google.mlkit.vision.barcode", "com.google.mlkit.vision.common"]
)
/**
 * The Config swaps the CameraX and ML Kit barcode classes for DeviceCamera's shadows, so a payload
 * given to DeviceCamera.show reaches the scanner as a recognized code.
 */
class ContactlessTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val es get() = ESApp.getInstance()
    /**
     * Every payload the tests scan or expect to decode starts with this origin.
     */
    private val origin = "https://localhost:8443"

    /**
     * The scanner screens need CAMERA to open the camera, and the refused-scan test needs
     * POST_NOTIFICATIONS for the notification it counts.
     */
    @Before
    fun grantCameraAndNotifications() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Clears what DeviceCamera was given, so a payload shown in one test does not reach the next.
     */
    @After
    fun putCameraAway() = DeviceCamera.reset()

    /** Logs in through ESAccountManager (AccountTest covers the screens) and opens event 1001, as the event loader does. */
    private fun logIn(email: String, password: String) {
        // an earlier test's session lives on in the app's static token cache
        ESAccountManager.terminateUserSession(app, "next test")
        // Drains the queue of started activities, including any that ending the session started,
        // so that later next() and nextStartedActivity calls see only what this test starts.
        while (shadowOf(app).nextStartedActivity != null) continue
        var ok = false
        // the login screens call it off the main thread
        val t = Thread { ok = ESAccountManager.login(app, email, password, null).success }.apply { start() }
        waitUntil { !t.isAlive }
        assertTrue(ok)
        es.fetchEventDetails(null, 1001L, false, null, null, false, null, null)
        // A non-null hasSessionCheckin on the stored event is the sign that the download has been
        // written to the database.
        waitUntil { es.daoSession.eventDao.load(1001L)?.hasSessionCheckin != null }
        // Screens opened afterwards read the selected event, so it must be set before any of them
        // is opened.
        es.selectedEvent = es.daoSession.eventDao.load(1001L)
    }

    /**
     * setup() takes the activity through create, start and resume, so its views are laid out when
     * the caller gets it.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Points the camera at [payload] once the scanner recognizes codes (2 s after it starts), then lets its 1 s pause pass. */
    private fun scan(payload: String) {
        // Traced: 2 s of looper time lets the scanner start recognizing codes, show() hands it the
        // payload, idle() runs what the result posts, and the final 1 s lets the pause after a
        // recognized code pass, so each call advances the main looper by 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        DeviceCamera.show(payload)
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Scans [payload] on the attendee scanner, as a session's check-in button opens it, and confirms it. */
    private fun scanAndConfirm(payload: String): QRScanConfirmActivity {
        // The attendee scanner is opened directly rather than from a session's button.
        open(AttendeeQRScanActivity::class.java)
        scan(payload)
        val confirm = next(QRScanConfirmActivity::class.java)
        confirm.findViewById<View>(R.id.submit).performClick()
        // The confirm screen finishes once its submit is handled, so returning after this wait
        // means the send has been started.
        waitUntil { confirm.isFinishing }
        return confirm
    }

    private fun badge(userId: String, name: String) = "$origin/scan/participant/$userId?label=${name.replace(' ', '+')}&eventId=1001"

    private fun interactions(type: String) = es.daoSession.run {
        // clear() empties the session's entity cache, so the query returns what the app's own code
        // has written since, not entities cached by an earlier read.
        clear()
        contactlessInteractionDao.queryBuilder().where(ContactlessInteractionDao.Properties.EventId.eq(1001L),
            ContactlessInteractionDao.Properties.Type.eq(type)).list()
    }

    private fun bag(type: String) = es.daoSession.run {
        // Same cache clearing as interactions(); only items with IsActive true are returned, so a
        // card that is no longer active counts as gone.
        clear()
        eventBagItemDao.queryBuilder().where(EventBagItemDao.Properties.EventId.eq(1001L), EventBagItemDao.Properties.Type.eq(type),
            EventBagItemDao.Properties.IsActive.eq(true)).list()
    }

    private fun rows(activity: Activity): RecyclerView = activity.findViewById<RecyclerView>(R.id.recyclerView).also {
        // Callers read rows through getChildAt, so the wait is for laid-out children as well as a
        // non-empty adapter.
        waitUntil { it.adapter!!.itemCount > 0 && it.childCount > 0 }
    }

    /**
     * Collects text depth-first; EditText and Button are TextViews too, so their text is included.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The file or text an export hands to the share sheet. */
    private fun shared(): String {
        // The export must be the very next started activity, and it must be a chooser wrapping the
        // actual send intent.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The one-argument getParcelableExtra is deprecated on newer API levels, hence the
        // suppression.
        @Suppress("DEPRECATION")
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        // A file export arrives as EXTRA_STREAM and is read whole through the content resolver; a
        // plain-text export falls back to EXTRA_TEXT.
        return stream?.let { app.contentResolver.openInputStream(it)!!.bufferedReader().readText() } ?: send.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    fun badgeQrCodeShowsFullScreen() {
        logIn("hank@example.com", "hank-pass1")
        val screen = open(AttendeeQRScanActivity::class.java)
        // Tapping the small code opens the full-screen copy, whose bitmap is decoded back into its
        // payload.
        screen.findViewById<View>(R.id.qrCodeContainer).performClick()
        assertTrue(screen.findViewById<View>(R.id.fullscreenQrCodeContainer).isShown)
        val bitmap = (screen.findViewById<ImageView>(R.id.fullscreenQrCode).drawable as BitmapDrawable).bitmap
        assertEquals(badge("usr-hank", "Hank Hughes"), decode(bitmap))
    }

    private fun decode(bitmap: Bitmap): String {
        // getPixels fills the array row by row with ARGB values, using the bitmap width as the
        // stride, which RGBLuminanceSource expects.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // MultiFormatReader throws rather than returning null when no code is found, so a blank or
        // unreadable image fails the test here.
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }

    @Test
    fun scannedCardSessionAndExhibitorCodesAreRecorded() {
        logIn("hank@example.com", "hank-pass1")
        scanAndConfirm(badge("usr-carol", "Carol Chen"))
        // a registrant's badge carries the hash of their e-mail address
        val erin = java.security.MessageDigest.getInstance("MD5").digest("erin@example.com".toByteArray()).joinToString("") { "%02x".format(it) }
        scanAndConfirm("$origin/scan/registrant/$erin?label=Erin+Evans&eventId=1001")
        scanAndConfirm("$origin/scan/session/1101?label=Opening+keynote&eventId=1001")
        scanAndConfirm("$origin/scan/exhibitor/1301?label=MediTech+Devices&eventId=1001")
        // The participant badge and the registrant badge both record a BusinessCardExchange, so
        // two successful ones are expected.
        waitUntil { interactions("BusinessCardExchange").count { it.status == "successful" } == 2 }
        for (type in listOf("SessionCheckin", "ExhibitorLead"))
            // singleOrNull also fails the wait if a second record of the same type appears.
            waitUntil { interactions(type).singleOrNull()?.status == "successful" }
    }

    /** At an event that checks in by scanning, an open session's check-in opens the scanner for the sign at its door. */
    @Test
    fun sessionCheckInScansTheSessionsSign() {
        logIn("hank@example.com", "hank-pass1")
        val detail = open(SessionDetailActivity::class.java, Intent(app, SessionDetailActivity::class.java)
            .putExtra("SessionID", 1102L).putExtra("ContextEventID", 1001L))
        // The last line of the detail's date text is compared with the confirm screen's subtitle,
        // so both screens must show the session's time in the same form.
        val detailTimes = detail.findViewById<TextView>(R.id.date).text.lines().last()
        detail.findViewById<View>(R.id.checkinButton).performClick()
        next(AttendeeQRScanActivity::class.java)
        scan("$origin/scan/session/1102?label=Research+symposium&eventId=1001")
        val confirm = next(QRScanConfirmActivity::class.java)
        assertEquals(detailTimes, confirm.findViewById<TextView>(R.id.itemSubtitle1).text.toString())
        confirm.findViewById<View>(R.id.submit).performClick()
        // The record is matched by session id 1102, the one whose sign was scanned.
        waitUntil { interactions("SessionCheckin").any { it.otherItemId == 1102L && it.status == "successful" } }
    }

    @Test
    fun refusedScanIsMarkedFailedAndNotified() {
        logIn("hank@example.com", "hank-pass1")
        // The stub server refuses this badge, so the record is kept with status failed rather than
        // being dropped.
        scanAndConfirm(badge("usr-nobody", "No Body"))
        waitUntil { interactions("BusinessCardExchange").any { it.otherUserId == "usr-nobody" && it.status == "failed" } }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitUntil { notifications.allNotifications.isNotEmpty() }
        // single() also requires that the refusal posts exactly one notification.
        assertEquals(app.getString(R.string.QRScanFailedNotificationTitle),
            shadowOf(notifications.allNotifications.single()).contentTitle)
    }

    @Test
    fun unrecognizedCodeIsRefusedByTheScanner() {
        logIn("hank@example.com", "hank-pass1")
        val screen = open(AttendeeQRScanActivity::class.java)
        // A link under /pages rather than /scan is not a code the scanner accepts.
        scan("$origin/pages/help/1")
        assertEquals(app.getString(R.string.QRScanConfirmErrorNotRecognized), screen.findViewById<TextView>(R.id.message).text.toString())
        assertFalse(screen.isFinishing)
        // The refusal shows a message in place: the screen stays open and nothing else is started.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /** Bob, at MediTech's stand, opens exhibitor mode as the exhibitor's page does. */
    private fun openExhibitorMode(): ExhibitorModeQRScanActivity {
        logIn("bob@example.com", "bob-pass1")
        // The extras are the ones exhibitor mode reads: the exhibitor's id and name and the event
        // it belongs to.
        return open(ExhibitorModeQRScanActivity::class.java, Intent(app, ExhibitorModeQRScanActivity::class.java)
            .putExtra("ExhibitorID", 1301L).putExtra("Name", "MediTech Devices").putExtra("ContextEventID", 1001L))
    }

    @Test
    fun exhibitorModeWithNoLeadsShowsNoRecentLeads() {
        val scanner = openExhibitorMode()
        // With no leads yet, the list header, the first recent lead and the view-all link are all
        // hidden.
        assertFalse(scanner.findViewById<View>(R.id.listHeader).isShown)
        assertFalse(scanner.findViewById<View>(R.id.recentLead1).isShown)
        assertFalse(scanner.findViewById<View>(R.id.viewAllLeads).isShown)
    }

    /** Bob scans Hank's badge in exhibitor mode and opens the lead. */
    private fun scanLeadAndOpenIt(): ExhibitorModeLeadDetailActivity {
        val scanner = openExhibitorMode()
        scanner.findViewById<View>(R.id.scanToggle).performClick()
        scan(badge("usr-hank", "Hank Hughes"))
        val recent = scanner.findViewById<View>(R.id.recentLead1)
        // The scanned lead shows first among the recent leads once its record is stored.
        waitUntil { recent.isShown && recent.findViewById<TextView>(R.id.name).text.toString() == "Hank Hughes" }

        scanner.findViewById<View>(R.id.viewAllLeads).performClick()
        val list = next(ExhibitorModeLeadListActivity::class.java)
        // The row is found by its text rather than by position, since the list order is not
        // asserted.
        val row = rows(list).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) }.first { "Hank Hughes" in texts(it) } }
        row.findViewById<View>(R.id.container).performClick()
        return next(ExhibitorModeLeadDetailActivity::class.java)
    }

    @Test
    fun exhibitorStaffScanLeadsAndAddNotes() {
        val detail = scanLeadAndOpenIt()
        detail.findViewById<View>(R.id.notesContainer).performClick()
        val notes = next(ExhibitorModeLeadNoteEntryActivity::class.java)
        notes.findViewById<EditText>(R.id.notes).setText("Wants a demo")
        notes.findViewById<View>(R.id.save).performClick()
        // isModified false after the save means the notes have been uploaded and the record marked
        // as sent.
        waitUntil { es.daoSession.clear(); es.daoSession.exhibitorLeadDao.loadAll().any { it.notes == "Wants a demo" && it.isModified == false } }

        // what the server kept comes back on a fresh download of the leads
        es.daoSession.exhibitorLeadDao.deleteAll()
        assertTrue(ESAccountManager.updateExhibitorLeads(app, 1001L, 1301L, null, null, null).success)
        assertEquals("Wants a demo", es.daoSession.exhibitorLeadDao.loadAll().single { it.givenName == "Hank" }.notes)
    }

    /** The upload marks a scan when it starts; while that mark is fresh, the scan's notes can't be edited. */
    @Test
    fun notesOfAScanBeingUploadedCannotBeEdited() {
        // The lead is scanned offline so its upload fails and its record stays pending.
        val scanner = openExhibitorMode()
        scanner.findViewById<View>(R.id.scanToggle).performClick()
        offline { tried ->
            scan(badge("usr-hank", "Hank Hughes"))
            // The wait needs both the attempted upload and an unset startedRecordingOn, so the
            // failed attempt has cleared or never set its mark.
            waitUntil { "/api/Contactless/record/1001" in tried && interactions("ExhibitorLead").single().startedRecordingOn == null }
        }
        // Setting startedRecordingOn to now stands for an upload that has just begun, which is the
        // state that locks the notes.
        val pending = interactions("ExhibitorLead").single().apply { startedRecordingOn = Date() }
        es.daoSession.contactlessInteractionDao.update(pending)
        // ContentType Pending with the interaction's id opens the detail for the unsent scan
        // rather than for a stored lead.
        val detail = open(ExhibitorModeLeadDetailActivity::class.java, Intent(app, ExhibitorModeLeadDetailActivity::class.java)
            .putExtra("ContentType", "Pending").putExtra("id", pending.id).putExtra("ContextEventID", 1001L))
        detail.findViewById<View>(R.id.notesContainer).performClick()
        assertEquals(app.getString(R.string.ExhibitorModeCantEditNotesForUploadingRecord), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun leadExportsAsCsv() {
        val detail = scanLeadAndOpenIt()
        shadowOf(detail).clickMenuItem(R.id.exportAsCsv)
        val csv = shared()
        // The CSV itself is the assertion message, so a failure prints what was exported.
        assertTrue(csv, csv.contains("Hank") && csv.contains("Hughes") && csv.contains("hank@example.com"))
    }

    @Test
    fun eventBagListsCardsAndCheckins() {
        logIn("hank@example.com", "hank-pass1")
        scanAndConfirm(badge("usr-carol", "Carol Chen"))
        scanAndConfirm("$origin/scan/session/1101?label=Opening+keynote&eventId=1001")
        scanAndConfirm("$origin/scan/exhibitor/1301?label=MediTech+Devices&eventId=1001")
        // An exhibitor scan by an attendee is recorded as an ExhibitorLead interaction but appears
        // in the bag as an ExhibitorCheckin item.
        waitUntil { bag("BusinessCard").isNotEmpty() && bag("SessionCheckin").isNotEmpty() && bag("ExhibitorCheckin").isNotEmpty() }

        assertTrue("Carol Chen" in texts(rows(open(EventBagBusinessCardsActivity::class.java))))
        assertTrue("MediTech Devices" in texts(rows(open(EventBagExhibitorCheckinsActivity::class.java))))
        // The session row's text may carry more than the title, so only its start is matched.
        assertTrue(texts(rows(open(EventBagSessionCheckinsActivity::class.java))).any { it.startsWith("Opening keynote") })
    }

    @Test
    fun scanMadeOfflineWaitsInPendingScansAndIsSentWithTheNext() {
        logIn("hank@example.com", "hank-pass1")
        offline { tried ->
            scanAndConfirm("$origin/scan/session/1101?label=Opening+keynote&eventId=1001")
            // the bag sync comes after the confirm screen's send and its retry of every unsent scan
            waitUntil { "/api/Contactless/bag/1001" in tried }
        }
        val main = open(EventMainActivity::class.java, Intent(app, EventMainActivity::class.java).putExtra("EventID", 1001L).putExtra("ContextEventID", 1001L))
        main.selectItem(Constants.MENU_ITEM_EVENT_BAG)
        var row: View? = null
        waitUntil { row = main.findViewById(R.id.pendingRow); row?.isShown == true }
        // The badge counts the single scan that failed to send.
        assertEquals("1", main.findViewById<TextView>(R.id.pendingBadge).text.toString())
        row!!.performClick()
        assertTrue("Opening keynote: The heart in 2030" in texts(rows(next(EventBagPendingActivity::class.java))))

        // back online, the next scan takes the pending one along
        scanAndConfirm("$origin/scan/exhibitor/1301?label=MediTech+Devices&eventId=1001")
        // After the online scan, the earlier check-in's record turns successful and stays the only
        // one of its type.
        waitUntil { interactions("SessionCheckin").single().status == "successful" }
    }

    /** Picks [itemId] from the menu of Dave's card. */
    private fun cardMenu(cards: EventBagBusinessCardsActivity, itemId: Int) {
        val rv = rows(cards)
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { "Dave Diaz" in texts(it) }.findViewById<View>(R.id.contextMenu).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's listener is called directly with the chosen item, as a tap on that item
        // would call it.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(itemId))
    }

    @Test
    fun businessCardNotesExportsAndDelete() {
        logIn("hank@example.com", "hank-pass1")
        scanAndConfirm(badge("usr-dave", "Dave Diaz"))
        waitUntil { bag("BusinessCard").any { it.otherUserId == "usr-dave" } }
        // The controller is kept so the list screen can be paused and resumed around the edit
        // screen, as when another activity covers it.
        val screen = Robolectric.buildActivity(EventBagBusinessCardsActivity::class.java, Intent(app, EventBagBusinessCardsActivity::class.java)).setup()
        val cards = screen.get()

        cardMenu(cards, R.id.editNotes)
        screen.pause()
        val edit = next(EventBagBusinessCardEditActivity::class.java)
        edit.findViewById<EditText>(R.id.notes).setText("Night shift lead")
        edit.findViewById<View>(R.id.save).performClick()
        // Saving closes the edit screen at once; the notes reach the server only with a later
        // sync.
        assertTrue(edit.isFinishing)
        screen.resume()
        // the next sync (here a session check-in) takes the notes to the server, which sends the card back
        scanAndConfirm("$origin/scan/session/1105?label=Workshop&eventId=1001")
        // Only the card sent back from the server has isModified false, so this proves the notes
        // went up and came back.
        waitUntil { bag("BusinessCard").any { it.notes == "Night shift lead" && it.isModified == false } }

        cardMenu(cards, R.id.exportAsText)
        assertTrue(shared().contains("Dave Diaz"))
        // The screen's menu exports every card, and the plain-text form puts name, title and
        // organization on separate lines.
        shadowOf(cards).clickMenuItem(R.id.exportAsText)
        assertTrue(shared().contains("Dave Diaz\nNurse\nHarbor General\n"))
        shadowOf(cards).clickMenuItem(R.id.exportAsCsv)
        assertTrue(shared().contains("Night shift lead"))
        cardMenu(cards, R.id.addToContacts)
        // Add to contacts starts the system's insert screen with the card holder's name filled in.
        assertEquals("Dave Diaz", shadowOf(app).nextStartedActivity.getStringExtra(ContactsContract.Intents.Insert.NAME))

        cardMenu(cards, R.id.delete)
        shadowOf(Looper.getMainLooper()).idle()
        // The delete confirmation is the YesNoDialogFragment; its positive button carries out the
        // delete.
        val prompt = (cards as FragmentActivity).supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as DialogFragment
        (prompt.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The card must be gone both from the active bag items and from the list on screen.
        assertTrue(bag("BusinessCard").none { it.otherUserId == "usr-dave" })
        assertFalse("Dave Diaz" in texts(cards.findViewById(R.id.recyclerView)))
    }
}
