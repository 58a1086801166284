/*
 * Shows a confirmation screen for a scanned QR code and, once the user taps submit, records the
 * resulting contactless interaction. onCreate validates the intent extras, and decodeBarcodeData
 * then picks one of four confirm methods by barcode type. Each confirm method checks the event's
 * feature settings, fills the shared layout and wires the submit button to saveInteraction.
 * saveInteraction stores the record locally as unsent and uploads it on a background coroutine;
 * back on the main thread, exitAndUpdateEventBag hands all unsent records for the event to the app
 * object and closes the screen. Validation failures go through exitWithError, which shows a toast
 * and finishes, while back and up both ask before leaving.
 */
package com.telrerix.eventsential.activity

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.ActivityQrScanConfirmBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.greendao.ContactlessInteraction
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.dao.ContactlessInteractionDao
import com.telrerix.eventsential.greendao.dao.EventDirectoryEntryDao
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools

import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import timber.log.Timber

/**
 * Each instance handles one scan: the screen closes through exitWithError, the cancel prompt's Yes
 * button or the upload callback.
 */
class QRScanConfirmActivity : BaseActivity() {

    /**
     * Assigned in onCreate before any other method touches a view. Every confirm method and
     * saveInteraction read and write the same views through it.
     */
    private lateinit var binding: ActivityQrScanConfirmBinding
    /**
     * Short time format used for session times. Its time zone is reassigned right before each use
     * in confirmSessionCheckin, so session times are shown in the event's display zone rather than
     * the device zone.
     */
    private val dfTime: DateFormat = DateFormat.getTimeInstance(
        DateFormat.SHORT
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityQrScanConfirmBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Only non-null on recreation; a fresh launch always goes on to decode the intent below.
        if (savedInstanceState != null) {
            // An upload started before recreation finishes on its own and closes the scan.
            (supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as? LoadingDialogFragment)?.let {
                // Dismissing the restored dialog and finishing before the intent is read keeps a
                // second confirm screen for the same scan from appearing.
                it.dismiss()
                finish()
                return
            }
        }

        // Customize
        findViewById<Toolbar>(R.id.toolbar)?.let {
            setUpActionBar(
                toolbar = it,
                brandingColor = brandingColor,
                actionBarEnabled = true
            )
        }
        // Title colour and submit tint are set once here. The session path sets the title colour
        // again, and the other paths keep this one.
        binding.title.setTextColor(brandingColor)
        ViewCompat.setBackgroundTintList(binding.submit, ColorStateList.valueOf(brandingColor))

        // Read barcode information
        val type = intent.getStringExtra("type")
        val id = intent.getStringExtra("id")
        val label = intent.getStringExtra("label")
        val eventId = intent.getStringExtra("eventId")
        // Only type and id are required, and blank values count as missing. label is a fallback
        // display name, used when no local record is found. eventId only matters for business card
        // exchanges.
        if (type.isNullOrBlank() || id.isNullOrBlank()) {
            Timber.e("Invalid barcode data")
            exitWithError()
        } else {
            decodeBarcodeData(
                type = type,
                id = id,
                label = label,
                eventId = eventId
            )
        }
    }

    /**
     * Dispatches on the barcode type to one confirm method. Registrant and participant badges both
     * become either an exhibitor lead scan or a business card exchange, depending on whether the
     * scanning user represents an exhibitor with lead generation. The two types differ only in how
     * id is passed on: as an email hash for a registrant, or as a user id for a participant.
     */
    private fun decodeBarcodeData(
        type: String,
        id: String,
        label: String?,
        eventId: String?
    ) {
        // JSONObject throws on a malformed exhibitorRepresentation. That exception, like any other
        // thrown here, lands in the catch below and closes the screen with the generic error.
        try {
            val event = ESApp.instance.selectedEvent
            if (event == null) {
                Timber.e("Invalid event")
                exitWithError()
                return
            }

            // Type strings are matched exactly and case-sensitively; anything else falls to the
            // else branch.
            when (type) {
                "registrant" -> {
                    var exhibitorId = 0L
                    event.exhibitorRepresentation?.let {
                        val json = JSONObject(it)
                        // && binds tighter than ||, so this reads All || (Selected && flag).
                        // Example: "Selected" with {"hasLeadGeneration":true,"exhibitorID":42}
                        // gives 42 and a lead scan. The same with the flag false leaves 0, which
                        // leads to a business card exchange. optLong also yields 0 when
                        // exhibitorID is absent.
                        if (event.hasLeadGeneration.equals("All") || event.hasLeadGeneration.equals("Selected") && json.optBoolean("hasLeadGeneration")) {
                            exhibitorId = json.optLong("exhibitorID")
                        }
                    }
                    // Zero or a negative id means the scanner is not treated as an exhibitor
                    // representative, so the scanned person is offered as a card exchange instead.
                    if (exhibitorId > 0L) {
                        confirmExhibitorLeadScan(
                            exhibitorId = exhibitorId,
                            userId = null,
                            emailHash = id,
                            element = label
                        )
                    } else {
                        // eventId from the barcode is parsed leniently: a non-numeric value
                        // becomes null, and the selected event is used instead.
                        confirmBusinessCardExchange(
                            userId = null,
                            emailHash = id,
                            element = label,
                            eventId = eventId?.toLongOrNull()
                        )
                    }
                }
                "participant" -> {
                    // Same representative check as the registrant branch; only the identifier
                    // passed on differs.
                    var exhibitorId = 0L
                    event.exhibitorRepresentation?.let {
                        val json = JSONObject(it)
                        if (event.hasLeadGeneration.equals("All") || event.hasLeadGeneration.equals("Selected") && json.optBoolean("hasLeadGeneration")) {
                            exhibitorId = json.optLong("exhibitorID")
                        }
                    }
                    if (exhibitorId > 0L) {
                        confirmExhibitorLeadScan(
                            exhibitorId = exhibitorId,
                            userId = id,
                            emailHash = null,
                            element = label
                        )
                    } else {
                        confirmBusinessCardExchange(
                            userId = id,
                            emailHash = null,
                            element = label,
                            eventId = eventId?.toLongOrNull()
                        )
                    }
                }
                "exhibitor" -> {
                    // For an exhibitor badge the scanning user is the visitor, so the user id
                    // comes from the local profile rather than the barcode. A non-numeric badge id
                    // becomes null and is rejected by confirmExhibitorCheckin.
                    val profile = ESAccountManager.getMyProfile(this)
                    confirmExhibitorCheckin(
                        exhibitorId = id.toLongOrNull(),
                        userId = profile?.id,
                        element = label
                    )
                }
                "session" -> {
                    // A non-numeric id becomes null and is rejected inside confirmSessionCheckin.
                    confirmSessionCheckin(
                        sessionId = id.toLongOrNull(),
                        element = label
                    )
                }
                else -> {
                    Timber.e("Unrecognized barcode type: $type")
                    exitWithError()
                }
            }
        } catch (ex: Exception) {
            Timber.e(ex, "Exception caught while attempting to parse barcode data")
            exitWithError()
        }
    }
    
    /**
     * Shows a session check-in confirmation. Session check-in must be switched on for the selected
     * event, meaning any value other than null, blank or exactly "None". The user also needs a
     * profile id, although only the session id is stored. When the session exists locally, its
     * name and time range replace the barcode label. Otherwise the label, or an empty title, is
     * shown with an empty time line.
     */
    private fun confirmSessionCheckin(sessionId: Long?, element: String?) {
        val event = ESApp.instance.selectedEvent
        if (sessionId == null || sessionId <= 0L || event == null) {
            Timber.e("Tried to display session confirmation: $sessionId")
            exitWithError()
        } else if (event.hasSessionCheckin.isNullOrBlank() || event.hasSessionCheckin == "None") {
            Timber.e("Session check-ins are not enabled for event ${event.id}")
            exitWithError()
        } else {
            val context: Context = this
            val profile = ESAccountManager.getMyProfile(context)
            val userId = profile?.id
            if (userId.isNullOrBlank()) {
                exitWithError(getString(R.string.ErrorInvalidSession))
            } else {
                var title = element ?: ""
                var subtitle1 = ""

                // Get session
                val session = ESApp.instance.daoSession.sessionDao.load(sessionId)
                if (session != null) {
                    title = session.name
                    // The &ndash; entity only renders because this string goes through
                    // Tools.fromHtml below. The result is, for example, "9:00 AM – 10:30 AM"
                    // in the event's display time zone, followed by that zone's label.
                    dfTime.timeZone = Tools.getEventDisplayTimezone(context, event)
                    subtitle1 = "${dfTime.format(session.startTime)} &ndash; ${dfTime.format(session.endTime)} ${Tools.getTimeZoneLabel(Tools.getEventDisplayTimezone(context, event), session.startTime!!)}"
                }

                binding.icon.setImageResource(R.drawable.nav_schedule)

                // Session and exhibitor check-ins show an icon in place of the avatar; the
                // person-based paths do the reverse.
                show(binding.icon)
                hide(binding.avatar.avatarLayout)
                // [Session] in the string resource is replaced by the event's own singular term
                // for a session.
                binding.title.showText(
                    text = getString(R.string.QRScanConfirmSessionCheckinTitle).replace("[Session]", EventTerminologyHelper.getSessionName(context, EventTerminologyHelper.TerminologyStyle.SINGULAR))
                )
                binding.title.setTextColor(brandingColor)
                binding.subtitle.showText(
                    text = getString(R.string.QRScanConfirmSessionCheckinMessage)
                )
                binding.icon.setImageResource(R.drawable.schedule_selected_selector_small)
                ViewCompat.setBackgroundTintList(binding.icon, ColorStateList.valueOf(brandingColor))
                binding.itemTitle.showText(
                    text = title
                )
                binding.itemSubtitle1.showText(
                    text = Tools.fromHtml(subtitle1)
                )
                hide(binding.itemSubtitle2)
                // Check-ins carry no notes, so the notes area is hidden and saveInteraction
                // receives null.
                hide(binding.notesLayout)

                // Generated once when the screen is set up, not on each tap. Every submit from
                // this screen therefore writes the same id, and insertOrReplace replaces the row
                // rather than duplicating it.
                val interactionId = UUID.randomUUID().toString()
                binding.submit.setOnClickListener {
                    saveInteraction(
                        id = interactionId,
                        event = event,
                        activeItemId = null,
                        otherUserId = null,
                        otherEmailHash = null,
                        otherItemId = sessionId,
                        type = "SessionCheckin",
                        title = title,
                        notes = null
                    )
                }
            }
        }
    }
    
    /**
     * Confirms exchanging business cards with a scanned person. The event is the one named in the
     * barcode when it exists locally, otherwise the selected event, so profiles are matched
     * against that event. At least one of userId or emailHash must be non-blank, and the event
     * must have business cards switched on.
     */
    private fun confirmBusinessCardExchange(userId: String?, emailHash: String?, element: String?, eventId: Long?) {
        val event = eventId?.let { ESApp.instance.daoSession.eventDao.load(it) } ?: ESApp.instance.selectedEvent
        if ((userId.isNullOrBlank() && emailHash.isNullOrBlank()) || event == null) {
            Timber.e("Tried to display business card information, some required parameters were missing")
            exitWithError()
        } else if (event.hasBusinessCards == true) {
            val profile = ESAccountManager.getMyProfile(this)
            // Compared ignoring case, so scanning one's own participant badge is refused.
            if (userId.equals(profile?.id, true)) {
                exitWithError(getString(R.string.QRScanConfirmBusienssCardExchangeCantScanSelf))
            } else {
                var title = element
                var subtitle1: String? = null
                var subtitle2: String? = null
                // userId takes precedence, and the email hash is looked up only when no user id
                // was given. If neither lookup finds a record, the avatar shows the placeholder
                // photo and the title stays the barcode label.
                if (!userId.isNullOrBlank()) {
                    // User is a real account
                    val locatedProfile = Tools.locateEventUserProfile(ESApp.instance.daoSession, event.id, userId)
                    if (locatedProfile == null) {
                        binding.avatar.avatarLayout.setAvatar(R.drawable.nophoto)
                    } else {
                        title = "${locatedProfile.profile.givenName} ${locatedProfile.profile.familyName}"
                        subtitle1 = locatedProfile.profile.title
                        subtitle2 = locatedProfile.profile.organization
                        binding.avatar.avatarLayout.setAvatar(
                            url = locatedProfile.profile.pictureUrl,
                            givenName = locatedProfile.profile.givenName,
                            familyName = locatedProfile.profile.familyName,
                            brandingColor = brandingColor
                        )
                    }
                } else if (!emailHash.isNullOrBlank()) {
                    // User is a contactless profile
                    val directoryEntries = ESApp.instance.daoSession.eventDirectoryEntryDao.queryBuilder()
                        .where(EventDirectoryEntryDao.Properties.EmailHash.eq(emailHash), EventDirectoryEntryDao.Properties.EventId.eq(event.id))
                        .list()
                    // The query can match several entries for one hash; only the first is used.
                    val directoryEntry = directoryEntries.firstOrNull()
                    if (directoryEntry == null) {
                        binding.avatar.avatarLayout.setAvatar(R.drawable.nophoto)
                    } else {
                        title = "${directoryEntry.givenName} ${directoryEntry.familyName}"
                        subtitle1 = directoryEntry.title
                        subtitle2 = directoryEntry.organization
                        binding.avatar.avatarLayout.setAvatar(
                            url = directoryEntry.pictureUrl,
                            givenName = directoryEntry.givenName,
                            familyName = directoryEntry.familyName,
                            brandingColor = brandingColor
                        )
                    }
                }
                
                // From here the view setup matches confirmExhibitorLeadScan apart from the
                // strings.
                show(binding.avatar.avatarLayout)
                hide(binding.icon)
                binding.title.showText(
                    text = getString(R.string.QRScanConfirmBusinessCardExchangeTitle)
                )
                binding.subtitle.showText(
                    text = getString(R.string.QRScanConfirmBusinessCardExchangeMessage)
                )
                ViewCompat.setBackgroundTintList(binding.icon, ColorStateList.valueOf(brandingColor))
                binding.itemTitle.showText(
                    text = title
                )
                binding.itemSubtitle1.showText(
                    text = subtitle1
                )
                binding.itemSubtitle2.showText(
                    text = subtitle2
                )
                binding.notesHelp.showText(
                    text = getString(R.string.QRScanConfirmBusinessCardExchangeNotes)
                )

                val interactionId = UUID.randomUUID().toString()
                // Notes are read from the text field when submit is tapped, not when the screen is
                // built, so edits made up to the tap are saved.
                binding.submit.setOnClickListener {
                    saveInteraction(
                        id = interactionId,
                        event = event,
                        activeItemId = null,
                        otherUserId = userId,
                        otherEmailHash = emailHash,
                        otherItemId = null,
                        type = "BusinessCardExchange",
                        title = title,
                        notes = binding.notes.text.toString()
                    )
                }
            }
        } else {
            // Reached when hasBusinessCards is false or null. Unlike most rejections, this one
            // shows a specific message.
            Timber.e("Business cards are not enabled for event ${event.id}")
            exitWithError(getString(R.string.QRScanConfirmErrorBusinessCardExchangeDisabled))
        }
    }
    
    /**
     * Confirms recording the scanned person as a lead for the scanning user's exhibitor. It
     * repeats the lead-generation checks of decodeBarcodeData with stricter rules. "None" is
     * matched ignoring case. Under "Selected", both the representation flag and the exhibitor's
     * stored hasLeadGeneration must be true, so a missing exhibitor row fails the != true test.
     * Under "All" neither is checked.
     */
    private fun confirmExhibitorLeadScan(exhibitorId: Long?, userId: String?, emailHash: String?, element: String?) {
        val event = ESApp.instance.selectedEvent
        if (exhibitorId == null || exhibitorId <= 0L || (userId.isNullOrBlank() && emailHash.isNullOrBlank()) || event == null) {
            Timber.e("Tried to display lead scan information, but user ID was invalid: $userId")
            exitWithError()
        } else if (event.hasLeadGeneration == null || event.hasLeadGeneration.equals("None", ignoreCase = true)) {
            Timber.e("Lead generation is not enabled for event ${event.id}")
            exitWithError()
        } else if (event.hasLeadGeneration == "Selected" && 
                (event.exhibitorRepresentation == null || !JSONObject(event.exhibitorRepresentation).optBoolean("hasLeadGeneration") || ESApp.instance.daoSession.exhibitorDao.load(JSONObject(event.exhibitorRepresentation).optLong("exhibitorID"))?.hasLeadGeneration != true)) {
            Timber.e("User is not a representative for a qualified exhibitor")
            exitWithError()
        } else {
            var title = element
            var subtitle1: String? = null
            var subtitle2: String? = null
            // Same lookup order and placeholder handling as in confirmBusinessCardExchange.
            if (!userId.isNullOrBlank()) {
                // User is a real account
                val locatedProfile = Tools.locateEventUserProfile(ESApp.instance.daoSession, event.id, userId)
                if (locatedProfile == null) {
                    binding.avatar.avatarLayout.setAvatar(R.drawable.nophoto)
                } else {
                    title = "${locatedProfile.profile.givenName} ${locatedProfile.profile.familyName}"
                    subtitle1 = locatedProfile.profile.title
                    subtitle2 = locatedProfile.profile.organization
                    binding.avatar.avatarLayout.setAvatar(
                        url = locatedProfile.profile.pictureUrl,
                        givenName = locatedProfile.profile.givenName,
                        familyName = locatedProfile.profile.familyName,
                        brandingColor = brandingColor
                    )
                }
            } else if (!emailHash.isNullOrBlank()) {
                // User is a contactless profile
                val directoryEntries = ESApp.instance.daoSession.eventDirectoryEntryDao.queryBuilder()
                    .where(EventDirectoryEntryDao.Properties.EmailHash.eq(emailHash), EventDirectoryEntryDao.Properties.EventId.eq(event.id))
                    .list()
                val directoryEntry = directoryEntries.firstOrNull()
                if (directoryEntry == null) {
                    binding.avatar.avatarLayout.setAvatar(R.drawable.nophoto)
                } else {
                    title = "${directoryEntry.givenName} ${directoryEntry.familyName}"
                    subtitle1 = directoryEntry.title
                    subtitle2 = directoryEntry.organization
                    binding.avatar.avatarLayout.setAvatar(
                        url = directoryEntry.pictureUrl,
                        givenName = directoryEntry.givenName,
                        familyName = directoryEntry.familyName,
                        brandingColor = brandingColor
                    )
                }
            }
            
            show(binding.avatar.avatarLayout)
            hide(binding.icon)
            // [Exhibitor] is replaced by the event's singular term for an exhibitor.
            binding.title.showText(
                text = getString(R.string.QRScanConfirmExhibitorLeadScanTitle).replace("[Exhibitor]", EventTerminologyHelper.getExhibitorName(this, EventTerminologyHelper.TerminologyStyle.SINGULAR))
            )
            binding.subtitle.showText(
                text = getString(R.string.QRScanConfirmExhibitorLeadScanMessage)
            )
            ViewCompat.setBackgroundTintList(binding.icon, ColorStateList.valueOf(brandingColor))
            binding.itemTitle.showText(
                text = title
            )
            binding.itemSubtitle1.showText(
                text = subtitle1
            )
            binding.itemSubtitle2.showText(
                text = subtitle2
            )
            binding.notesHelp.showText(
                text = getString(R.string.QRScanConfirmExhibitorLeadScanNotes)
            )

            val interactionId = UUID.randomUUID().toString()
            binding.submit.setOnClickListener {
                // activeItemId carries the representative's exhibitor id. Because otherItemId
                // stays null, saveInteraction picks the lead-scan success message.
                saveInteraction(
                    id = interactionId,
                    event = event,
                    activeItemId = exhibitorId,
                    otherUserId = userId,
                    otherEmailHash = emailHash,
                    otherItemId = null,
                    type = "ExhibitorLead",
                    title = title,
                    notes = binding.notes.text.toString()
                )
            }
        }
    }
    
    /**
     * Confirms a visit to an exhibitor whose badge the user scanned. Lead generation must be on
     * for the event, and under "Selected" the scanned exhibitor's stored flag must be true. Under
     * "All", an exhibitor missing from the local table still passes, and the label is shown. The
     * record is saved with type "ExhibitorLead" like a lead scan, but with the exhibitor id in
     * otherItemId, which saveInteraction uses to pick the check-in message.
     */
    private fun confirmExhibitorCheckin(exhibitorId: Long?, userId: String?, element: String?) {
        val event = ESApp.instance.selectedEvent
        if (exhibitorId == null || exhibitorId <= 0L || userId.isNullOrBlank() || event == null) {
            Timber.e("Tried to display lead scan information, but user ID was invalid: $userId")
            exitWithError()
        } else if (event.hasLeadGeneration == null || event.hasLeadGeneration.equals("None", ignoreCase = true)) {
            Timber.e("Lead generation is not enabled for event ${event.id}")
            exitWithError()
        } else if (event.hasLeadGeneration == "Selected" && ESApp.instance.daoSession.exhibitorDao.load(exhibitorId)?.hasLeadGeneration != true) {
            Timber.e("This exhibitor does not have lead generation enabled")
            exitWithError()
        } else {
            var title = element
            var subtitle: String? = null
            val exhibitor = ESApp.instance.daoSession.exhibitorDao.load(exhibitorId)
            if (exhibitor != null) {
                title = exhibitor.name
                val booth = exhibitor.booth
                // Example: booth "B12" turns the ExhibitorBooth string's [Booth] into the event's
                // term for a booth and [boothNumber] into B12. A blank booth leaves no subtitle
                // text.
                subtitle = if (booth.isNullOrBlank()) null else {
                    getString(R.string.ExhibitorBooth)
                        .replace("[Booth]", EventTerminologyHelper.getExhibitorPropertyBooth(ESApp.instance))
                        .replace("[boothNumber]", exhibitor.booth)
                }
            } 

            binding.icon.setImageResource(R.drawable.nav_exhibitors)

            show(binding.icon)
            hide(binding.avatar.avatarLayout)
            binding.title.showText(
                text = getString(R.string.QRScanConfirmExhibitorCheckinTitle).replace("[Exhibitor]", EventTerminologyHelper.getExhibitorName(this, EventTerminologyHelper.TerminologyStyle.SINGULAR))
            )
            binding.subtitle.showText(
                text = getString(R.string.QRScanConfirmExhibitorCheckinMessage)
            )
            ViewCompat.setBackgroundTintList(binding.icon, ColorStateList.valueOf(brandingColor))
            binding.itemTitle.showText(
                text = title
            )
            binding.itemSubtitle1.showText(
                text = subtitle
            )
            hide(binding.itemSubtitle2)
            // The exhibitor term is lowercased with the device locale so it reads correctly
            // mid-sentence.
            binding.notesHelp.showText(
                text = getString(R.string.QRScanConfirmExhibitorCheckinNotes).replace("[exhibitor]", EventTerminologyHelper.getExhibitorName(this, EventTerminologyHelper.TerminologyStyle.SINGULAR).lowercase(Locale.getDefault()))
            )

            val interactionId = UUID.randomUUID().toString()
            binding.submit.setOnClickListener {
                saveInteraction(
                    id = interactionId,
                    event = event,
                    activeItemId = null,
                    otherUserId = null,
                    otherEmailHash = null,
                    otherItemId = exhibitorId,
                    type = "ExhibitorLead",
                    title = title,
                    notes = binding.notes.text.toString()
                )
            }
        }
    }

    /**
     * Saves a confirmed scan and tries to upload it, in a set order. The button is disabled first,
     * so a second tap cannot start a second upload. The record is written locally as unsent before
     * any network call, so it survives a failed or interrupted upload. The screen closes only
     * after the upload call returns.
     */
    private fun saveInteraction(
        id: String,
        event: Event,
        activeItemId: Long?,
        otherUserId: String?,
        otherEmailHash: String?,
        otherItemId: Long?,
        type: String,
        title: String?,
        notes: String?
    ) {
        binding.submit.isEnabled = false
        // Pick the success message for this interaction type
        val confirmationMessage = when (type) {
            "SessionCheckin" -> getString(R.string.QRScanConfirmSessionCheckinSuccessful)
            "BusinessCardExchange" -> getString(R.string.QRScanConfirmBusinessCardExchangeSuccessful)
            "ExhibitorLead" -> if (otherItemId != null) getString(R.string.QRScanConfirmExhibitorCheckinSuccessful) else getString(R.string.QRScanConfirmExhibitorLeadScanSuccessful)
            else -> null
        }
        // An unknown type stops here, before anything is saved.
        if (confirmationMessage.isNullOrBlank()) {
            Timber.e("Unrecognzied contactless interaction type: $type")
            exitWithError()
        } else {
            // Save interaction record locally
            val interaction = ContactlessInteraction(
                id,
                event.id,
                activeItemId,
                otherUserId,
                otherEmailHash,
                otherItemId,
                type,
                "BarcodeScan",
                title,
                notes,
                Date(),
                "unsent",
                null,
                null
            )
            val dao = ESApp.instance.daoSession.contactlessInteractionDao
            // Keyed by the id generated in the confirm method, so a repeated save overwrites the
            // row instead of adding one.
            dao.insertOrReplace(interaction)
            
            // Try to sync
            val progressDialog = LoadingDialogFragment.newInstance(getString(R.string.DialogMessageUploading))
            // This tag must match the one onCreate looks for after recreation and the one used to
            // dismiss the dialog below.
            progressDialog.show(supportFragmentManager, "LoadingDialogFragment")
            // A standalone IO scope, not cancelled when the activity is destroyed, so the upload
            // call runs to completion either way. The dialog is looked up by tag rather than
            // through progressDialog.
            CoroutineScope(Dispatchers.IO).launch {
                ESAccountManager.sendContactlessInteractions(this@QRScanConfirmActivity, event.id, listOf(interaction))
                withContext(Dispatchers.Main) {
                    (supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as? LoadingDialogFragment)?.dismissAllowingStateLoss()
                    toast(this@QRScanConfirmActivity, confirmationMessage, Toast.LENGTH_LONG)
                    // Runs whether or not the upload succeeded, since no result from
                    // sendContactlessInteractions is inspected.
                    exitAndUpdateEventBag(event)
                }
            }
        }
    }

    /**
     * Collects every interaction for the event still marked unsent, including ones left from
     * earlier scans. It passes them, with the event's last event bag version, to the app object,
     * then closes the screen. Whether this scan is among them depends on the status the upload
     * call left behind.
     */
    fun exitAndUpdateEventBag(event: Event) {
        val interactionsToSync = ESApp.instance.daoSession.contactlessInteractionDao.queryBuilder()
            .where(ContactlessInteractionDao.Properties.EventId.eq(event.id), ContactlessInteractionDao.Properties.Status.eq("unsent"))
            .list()
        ESApp.instance.updateContactlessInteractions(
            applicationContext,
            event.id,
            event.lastEventBagVersion,
            interactionsToSync
        )
        finish()
    }

    /**
     * finish() does not stop the caller, so every caller puts this call in its own branch or
     * returns right after it. A blank message counts as none and shows the generic scan-failure
     * text.
     */
    private fun exitWithError(message: String? = null) {
        if (!message.isNullOrBlank()) {
            toast(this, message, Toast.LENGTH_LONG)
        } else {
            toast(this, R.string.QRScanFailedMessage, Toast.LENGTH_LONG)
        }
        finish()
    }

    /**
     * Back always goes through the confirmation prompt instead of closing the screen directly.
     */
    override fun onBackPressed() {
        displayCancelPrompt()
    }

    /**
     * Builds a yes/no dialog whose title, message and button labels are passed as fragment
     * arguments. The tag "YesNoDialogFragment" must match the lookups in both listener callbacks,
     * or the dialog is not dismissed there.
     */
    private fun displayCancelPrompt() {
        val dialog = MultiButtonDialogFragment.newInstance()
        val args = Bundle()
        args.putInt("iconId", 0)
        args.putString("title", getString(android.R.string.cancel))
        args.putString("message", getString(R.string.QRScanConfirmCancelMessage))
        args.putString("yesButtonText", getString(R.string.Yes))
        args.putString("noButtonText", getString(R.string.No))
        dialog.arguments = args
        dialog.setListener(object : MultiButtonDialogFragmentListener {
            override fun onNeutralActionSelected() { }
            // No keeps the user on the screen with the scan still unconfirmed. A failure to find
            // or dismiss the dialog is only logged.
            override fun onNegativeActionSelected() {
                try {
                    val yesNoDialog = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                    yesNoDialog?.dismiss()
                } catch (e: Exception) {
                    Timber.w("Could not close dialog fragment")
                }
            }

            // Yes closes the screen without calling saveInteraction, so nothing is recorded for a
            // scan that was not yet submitted.
            override fun onPositiveActionSelected() {
                try {
                    val yesNoDialog = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                    yesNoDialog?.dismiss()
                } catch (e: Exception) {
                    Timber.w("Could not close dialog fragment")
                }
                finish()
            }
        })
        dialog.show(supportFragmentManager, "YesNoDialogFragment")
    }

    /**
     * The toolbar's home button gets the same cancel prompt as the back button; every other item
     * goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            displayCancelPrompt()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

}
