/*
 * Runs a camera barcode scanner for an exhibitor representative and records scanned people as
 * leads for one exhibitor. onCreate resolves that exhibitor from intent extras, or from the
 * selected event's representation JSON, and finishes the screen if none is found. The scan toggle
 * switches between enableScanner and disableScanner. The inherited scanner hands each result to
 * finishProcessing, which either saves a lead or forwards the code to QRScanConfirmActivity. Saved
 * scans are inserted locally, uploaded on a background coroutine, and then the recent-leads panel
 * is redrawn. The same panel also refreshes on resume and on a leads-updated broadcast.
 */
package com.telrerix.eventsential.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.ActivityExhibitorModeQrScanBinding
import com.telrerix.eventsential.greendao.ContactlessInteraction
import com.telrerix.eventsential.greendao.ExhibitorLead
import com.telrerix.eventsential.greendao.dao.ContactlessInteractionDao
import com.telrerix.eventsential.greendao.dao.ExhibitorLeadDao
import com.telrerix.eventsential.model.ExhibitorLeadScanListItem
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.toggleVisibility
import com.telrerix.eventsential.util.Tools.configureContactlessInteractionStatusIcon
import com.telrerix.eventsential.util.Tools.generateQRCodeBitmap
import com.telrerix.eventsential.util.Tools.getEventDisplayTimezone
import com.telrerix.eventsential.util.Tools.setGroupedListItemViews

import java.text.DateFormat
import java.util.Date
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import timber.log.Timber

/**
 * Enables an exhibitor representative to scan a barcode that identifies an event registrant or
 * participant as a lead for their counterpart exhibitor. Scanned leads are stored on the device via
 * the [ContactlessInteraction] table until successfully uploaded. The three most recent leads,
 * combining pending scans with the leads stored in the local [ExhibitorLead] table, are shown
 * below the scanner.
 */
class ExhibitorModeQRScanActivity : BarcodeScannerActivity() {

    /**
     * Inflated in onCreate; every view access goes through it, so nothing may read it before
     * onCreate assigns it.
     */
    private lateinit var binding:ActivityExhibitorModeQrScanBinding

    /**
     * A value of 0 means no exhibitor could be resolved, and onCreate then finishes the activity.
     * The resolved id filters the stored-lead query and is written into every new interaction.
     */
    private var exhibitorId:Long = 0L
    /**
     * May stay blank; the heading then falls back to the event's generic exhibitor terminology.
     */
    private var exhibitorName:String = ""

    /**
     * Decides what a tap on the scan toggle does. enableScanner sets it true only after all its
     * steps succeed. disableScanner and showError set it false, so the next tap calls
     * enableScanner.
     */
    private var isScannerActive = false

    /**
     * These three colours are passed to configureContactlessInteractionStatusIcon for pending
     * rows. successIconColor also tints the cloud icon on stored-lead rows.
     */
    private var pendingIconColor:Int = Color.LTGRAY
    private var successIconColor:Int = Color.BLACK
    /**
     * Replaced in onCreate with the SystemRed colour resource.
     */
    private var errorIconColor:Int = Color.RED

    /**
     * Main-looper handler that holds only the delayed camera unbind, so enableScanner can cancel
     * it without touching other callbacks.
     */
    private var timeoutHandler:Handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        binding = ActivityExhibitorModeQrScanBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Hands the inflated views to the inherited scanner fields so the base class can show its
        // permission, camera-error and preview states.
        noPermissions = binding.noPermissions
        noPermissionsButton = binding.noPermissionsButton
        cameraError = binding.cameraError
        cameraErrorButton = binding.cameraErrorButton
        viewFinder = binding.viewFinder
        viewFinderFrame = binding.viewFinderFrame
        toastMessage = binding.message

        ViewCompat.setBackgroundTintList(
            binding.noPermissionsButton,
            ColorStateList.valueOf(brandingColor)
        )

        ViewCompat.setBackgroundTintList(
            binding.scanToggle,
            ColorStateList.valueOf(brandingColor)
        )

        // Resolved at runtime because a colour resource needs a Context.
        errorIconColor = ContextCompat.getColor(this, R.color.SystemRed)

        findViewById<Toolbar>(R.id.toolbar)?.let { toolbar ->
            setUpActionBar(toolbar, brandingColor, false)
        }

        // Without a selected event there is nothing to scan for. The return stops the rest of
        // setup from running on a finishing activity.
        val selectedEvent = ESApp.instance.selectedEvent

        if (selectedEvent == null) {
            toast(this, R.string.ExhibitorRepresentativeStatusRequired, Toast.LENGTH_LONG)
            finish()
            return
        }

        // Explicit extras take priority. Missing extras leave 0 and an empty string, which
        // triggers the JSON fallback below.
        exhibitorId = intent.getLongExtra("ExhibitorID", 0L)
        exhibitorName = intent.getStringExtra("Name") ?: ""

        // A malformed representation string is logged and treated as absent. If the extras were
        // also missing, the activity then finishes at the id check.
        val exhibitorRepresentation = try {
            selectedEvent.exhibitorRepresentation?.let { JSONObject(it) }
        } catch (e:Exception) {
            Timber.e(e, "Failed to parse exhibitor representation object")
            null
        }

        // The fallback runs when either extra is missing. Example: ExhibitorID=42 with no Name,
        // and hasLeadGeneration "All", replaces both fields with the JSON values. With "Selected"
        // and a JSON hasLeadGeneration of false, the extras are kept.
        if ((exhibitorId == 0L || exhibitorName.isBlank()) && exhibitorRepresentation != null) {

            val hasLeadGeneration =
                selectedEvent.hasLeadGeneration == "All" ||
                        (selectedEvent.hasLeadGeneration == "Selected" && (exhibitorRepresentation.optBoolean("hasLeadGeneration")))

            if (hasLeadGeneration) {
                exhibitorId = exhibitorRepresentation.optLong("exhibitorID")
                exhibitorName = exhibitorRepresentation.optString("exhibitorName")
            }
        }

        // Only the id is required; a blank name is tolerated here.
        if (exhibitorId == 0L) {
            Timber.e("Failed to locate exhibitor representation information for this user")
            toast(this, R.string.ExhibitorRepresentativeStatusRequired, Toast.LENGTH_LONG)
            finish()
            return
        }

        // Fills inherited fields; both stay null when no profile is stored.
        val me = ESAccountManager.getMyProfile(this)
        myUserId = me?.id
        myEmailHash = me?.emailHash

        // Swaps the placeholder token in the localized string, e.g. "[name]" becomes the
        // exhibitor's name.
        val exhibitorNameText = if (exhibitorName.isNotBlank()) {
            getString(R.string.ExhibitorRepresentative).replace("[name]", exhibitorName)
        } else {
            getString(R.string.ExhibitorRepresentativeDefault).replace("[exhibitor]", EventTerminologyHelper.getExhibitorName(this, EventTerminologyHelper.TerminologyStyle.SINGULAR))
        }

        showText(binding.exhibitorName, exhibitorNameText)
        binding.exhibitorName.setTextColor(brandingColor)
        binding.exhibitorName.compoundDrawableTintList = ColorStateList.valueOf(brandingColor)

        binding.recentLead1.disclosure.setColorFilter(brandingColor)
        binding.recentLead2.disclosure.setColorFilter(brandingColor)
        binding.recentLead3.disclosure.setColorFilter(brandingColor)

        // Reads the tags that updateRecentLeads writes on each row. "Lead" rows carry a Long
        // database id and "Pending" rows carry the interaction's String id. A row with no type tag
        // does nothing.
        val leadViewClickListener = View.OnClickListener { view ->
            when (val contentType = view.getTag(R.id.itemType) as? String) {
                "Lead" -> openLeadDetail(contentType, leadId = view.getTag(R.id.itemId) as? Long)
                "Pending" -> openLeadDetail(contentType, pendingId = view.getTag(R.id.itemId) as? String)
            }
        }

        binding.recentLead1.container.setOnClickListener(leadViewClickListener)
        binding.recentLead2.container.setOnClickListener(leadViewClickListener)
        binding.recentLead3.container.setOnClickListener(leadViewClickListener)

        binding.viewAllLeads.container.setOnClickListener {
            openLeadList()
        }

        binding.scanToggle.setOnClickListener {
            if (isScannerActive) disableScanner() else enableScanner()
        }

        // Renders the user's own barcode payload once, for the full-screen overlay that the qrCode
        // menu item toggles. A tap on the overlay hides it again.
        ESApp.instance.selectedEvent?.userBarcodePayload?.let { data ->
            if (data.isNotBlank()) {
                val fullscreenQrCodeBitmap = generateQRCodeBitmap(data)
                binding.fullscreenQrCode.setImageBitmap(fullscreenQrCodeBitmap)
            }
        }

        binding.fullscreenQrCodeContainer.setOnClickListener {
            hide(it)
        }
    }

    override fun onResume() {

        super.onResume()

        // Redraws on every resume so the panel reflects data that changed while the screen was
        // paused.
        updateRecentLeads()

        val leadsFilter = IntentFilter("RD_Palermo_ExhibitorLeadsUpdated")
        // Registered here and unregistered in onPause, so refresh broadcasts only act while the
        // screen is in the foreground.
        registerReceiver(receiver, leadsFilter)
    }

    override fun onPause() {

        super.onPause()

        // unregisterReceiver throws if the receiver is not registered, so a failure is only
        // logged.
        try {
            unregisterReceiver(receiver)
        } catch(e:Exception) {
            Timber.e(e, "Failed to unregister leads update receiver")
        }
    }

    /**
     * Callers reach this from onResume, the receiver and the upload coroutine. The lock serializes
     * overlapping redraws on this instance.
     */
    @Synchronized
    private fun updateRecentLeads() {

        val selectedEvent = ESApp.instance.selectedEvent ?: return

        // Shows a medium date with a short time, rendered in the event's display timezone rather
        // than the device's zone.
        val dateFormatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        dateFormatter.timeZone = getEventDisplayTimezone(this, selectedEvent)

        // Newest three barcode lead scans for this event that are not yet marked "successful".
        // This includes unsent and failed uploads, which are not filtered by exhibitor.
        val pendingScans = ESApp.instance.daoSession.contactlessInteractionDao
            .queryBuilder()
            .where(
                ContactlessInteractionDao.Properties.EventId.eq(selectedEvent.id),
                ContactlessInteractionDao.Properties.Status.notEq("successful"),
                ContactlessInteractionDao.Properties.Type.eq("ExhibitorLead"),
                ContactlessInteractionDao.Properties.Medium.eq("BarcodeScan")
            )
            .orderDesc(ContactlessInteractionDao.Properties.OccurredOn)
            .limit(3)
            .list()

        // Newest three stored leads for this event and exhibitor.
        val serverLeads = ESApp.instance.daoSession.exhibitorLeadDao
            .queryBuilder()
            .where(
                ExhibitorLeadDao.Properties.EventId.eq(selectedEvent.id),
                ExhibitorLeadDao.Properties.ExhibitorId.eq(exhibitorId)
            )
            .orderDesc(ExhibitorLeadDao.Properties.OriginatedOn)
            .limit(3)
            .list()

        // Each source is capped at three, which is enough to pick the three newest of their union
        // by timestamp. Each merged entry supplies the display item and the grouping type for row
        // styling.
        val mergedLeads = ExhibitorLeadScanListItem.combine(
            pendingScans,
            serverLeads,
            ExhibitorLeadScanListItem.Companion.SortMode.TIMESTAMP,
            null,
            3
        )

        // The panel depends only on stored leads. If there are pending scans but no stored leads,
        // it stays hidden.
        if (serverLeads.isEmpty()) {

            hide(binding.leadsContainer)

        } else {

            show(binding.leadsContainer)

            // Row 1 is filled unconditionally whenever the panel is visible.
            show(binding.recentLead1.container)

            showText(binding.recentLead1.name, mergedLeads[0].item.name)
            showText(binding.recentLead1.title, mergedLeads[0].item.title)
            showText(binding.recentLead1.company, mergedLeads[0].item.organization)
            showText(binding.recentLead1.timestamp,getString(R.string.ExhibitorModeScannedOn).replace("[time]", dateFormatter.format(mergedLeads[0].item.timestamp)))

            // A pending row shows its upload state and a pending label, and is tagged so a tap
            // opens the detail by interaction id. A stored lead shows a done cloud and is tagged
            // with its lead id.
            if (mergedLeads[0].item.pendingScan != null) {
                configureContactlessInteractionStatusIcon(
                    mergedLeads[0].item.pendingScan!!,
                    binding.recentLead1.uploadStatus,
                    pendingIconColor,
                    successIconColor,
                    errorIconColor
                )
                show(binding.recentLead1.pendingLabel)
                binding.recentLead1.container.setTag(R.id.itemType, "Pending")
                binding.recentLead1.container.setTag(R.id.itemId, mergedLeads[0].item.pendingScan?.id)
            } else {
                binding.recentLead1.uploadStatus.setImageResource(R.drawable.cloud_done)
                binding.recentLead1.uploadStatus.setColorFilter(successIconColor)
                hide(binding.recentLead1.pendingLabel)
                binding.recentLead1.container.setTag(R.id.itemType, "Lead")
                binding.recentLead1.container.setTag(R.id.itemId, mergedLeads[0].item.lead?.id)
            }

            // Passes the merged entry's type so the row draws the matching top or bottom
            // background, divider and padding.
            setGroupedListItemViews(
                mergedLeads[0].type,
                binding.recentLead1.backgroundTop,
                binding.recentLead1.backgroundBottom,
                binding.recentLead1.divider,
                binding.recentLead1.topPadding
            )

            // Rows 2 and 3 are hidden when there are fewer merged items; e.g. two items fill rows
            // 1 and 2 and hide row 3.
            if (mergedLeads.size >= 2) {

                show(binding.recentLead2.container)

                showText(binding.recentLead2.name, mergedLeads[1].item.name)
                showText(binding.recentLead2.title, mergedLeads[1].item.title)
                showText(binding.recentLead2.company, mergedLeads[1].item.organization)
                showText(binding.recentLead2.timestamp,getString(R.string.ExhibitorModeScannedOn).replace("[time]", dateFormatter.format(mergedLeads[1].item.timestamp)))

                if (mergedLeads[1].item.pendingScan != null) {
                    configureContactlessInteractionStatusIcon(
                        mergedLeads[1].item.pendingScan!!,
                        binding.recentLead2.uploadStatus,
                        pendingIconColor,
                        successIconColor,
                        errorIconColor
                    )
                    show(binding.recentLead2.pendingLabel)
                    binding.recentLead2.container.setTag(R.id.itemType, "Pending")
                    binding.recentLead2.container.setTag(R.id.itemId, mergedLeads[1].item.pendingScan?.id)
                } else {
                    binding.recentLead2.uploadStatus.setImageResource(R.drawable.cloud_done)
                    binding.recentLead2.uploadStatus.setColorFilter(successIconColor)
                    hide(binding.recentLead2.pendingLabel)
                    binding.recentLead2.container.setTag(R.id.itemType, "Lead")
                    binding.recentLead2.container.setTag(R.id.itemId, mergedLeads[1].item.lead?.id)
                }

                setGroupedListItemViews(
                    mergedLeads[1].type,
                    binding.recentLead2.backgroundTop,
                    binding.recentLead2.backgroundBottom,
                    binding.recentLead2.divider,
                    binding.recentLead2.topPadding
                )

            } else {
                hide(binding.recentLead2.container)
            }

            if (mergedLeads.size >= 3) {

                show(binding.recentLead3.container)

                showText(binding.recentLead3.name, mergedLeads[2].item.name)
                showText(binding.recentLead3.title, mergedLeads[2].item.title)
                showText(binding.recentLead3.company, mergedLeads[2].item.organization)
                showText(binding.recentLead3.timestamp,getString(R.string.ExhibitorModeScannedOn).replace("[time]", dateFormatter.format(mergedLeads[2].item.timestamp)))

                if (mergedLeads[2].item.pendingScan != null) {
                    configureContactlessInteractionStatusIcon(
                        mergedLeads[2].item.pendingScan!!,
                        binding.recentLead3.uploadStatus,
                        pendingIconColor,
                        successIconColor,
                        errorIconColor
                    )
                    show(binding.recentLead3.pendingLabel)
                    binding.recentLead3.container.setTag(R.id.itemType, "Pending")
                    binding.recentLead3.container.setTag(R.id.itemId, mergedLeads[2].item.pendingScan?.id)
                } else {
                    binding.recentLead3.uploadStatus.setImageResource(R.drawable.cloud_done)
                    binding.recentLead3.uploadStatus.setColorFilter(successIconColor)
                    hide(binding.recentLead3.pendingLabel)
                    binding.recentLead3.container.setTag(R.id.itemType, "Lead")
                    binding.recentLead3.container.setTag(R.id.itemId, mergedLeads[2].item.lead?.id)
                }

                setGroupedListItemViews(
                    mergedLeads[2].type,
                    binding.recentLead3.backgroundTop,
                    binding.recentLead3.backgroundBottom,
                    binding.recentLead3.divider,
                    binding.recentLead3.topPadding
                )

            } else {
                hide(binding.recentLead3.container)
            }
        }
    }

    /**
     * Three paths lead to detection. On the first call the scanner is created. If the preview
     * exists but is no longer bound (after the delayed unbind), the use cases are bound again.
     * Otherwise the camera is still bound. The last two paths wait 2000 ms before resuming
     * detection.
     */
    private fun enableScanner() {

        try {

            // Cancels a pending delayed unbind, so re-enabling within ten seconds keeps the camera
            // bound.
            timeoutHandler.removeCallbacksAndMessages(null)

            val existingPreview = previewUseCase

            if (barcodeScanner == null) {
                Timber.d("Preparing barcode scanner.")
                // QR code format
                prepareScanner(256)
            } else if (existingPreview != null && cameraProvider?.isBound(existingPreview) != true) {
                Timber.d("Re-binding existing camera use cases.")
                bindUseCases()
                startHandler.postDelayed({
                    setRecognizeBarcodes(true)
                    Timber.d("Now re-detecting barcodes.")
                }, 2000)
            } else {
                startHandler.postDelayed({
                    setRecognizeBarcodes(true)
                    Timber.d("Now re-detecting barcodes.")
                }, 2000)
            }

            // Clears any result icon left by the last scan and shows the live preview again.
            hide(binding.viewFinderFailureIcon)
            hide(binding.viewFinderSuccessIcon)
            show(binding.viewFinder)
            show(binding.viewFinderFrame)
            // While scanning, the toggle is red and reads "stop".
            ViewCompat.setBackgroundTintList(binding.scanToggle, ColorStateList.valueOf(getColor(R.color.SystemRed)))
            binding.scanToggle.text = getString(R.string.ExhibitorModeStopScan)
            // Set last, so an exception above leaves the flag false and the next tap retries.
            isScannerActive = true

        } catch (e:Exception) {

            Timber.e(e, "Failed to enable barcode scanner")
        }
    }

    /**
     * Stops detection and hides the preview at once. The camera stays bound for 10000 ms, so a
     * quick restart skips rebinding.
     */
    override fun disableScanner() {

        Timber.d("No longer detecting barcodes.")
        setRecognizeBarcodes(false)
        makeInvisible(binding.viewFinder)
        makeInvisible(binding.viewFinderFrame)
        ViewCompat.setBackgroundTintList(binding.scanToggle, ColorStateList.valueOf(brandingColor))
        binding.scanToggle.text = getString(R.string.ExhibitorModeStartScan)

        timeoutHandler.postDelayed({
            // Runs only if enableScanner has not cleared the handler first.
            unbindCamera()
        }, 10000)

        isScannerActive = false
    }

    private fun unbindCamera() {

        Timber.d("Un-binding camera.")

        // Releases every bound use case, which sends the next enableScanner call down the re-bind
        // path.
        cameraProvider?.unbindAll()
    }

    override fun finishProcessing(code: BarcodeResult) {

        // A result with a blank type counts as unreadable and shows the failure state.
        if (code.type.isBlank()) {

            val errorMessage = getString(R.string.QRScanFailedMessage)
            showError(errorMessage)

        } else {

            decodeBarcodeData(code.type, code.id, code.label, code.eventId)
        }
    }

    /**
     * "participant" and "registrant" codes become leads. Every other type, including null, goes to
     * QRScanConfirmActivity with all four fields.
     */
    private fun decodeBarcodeData(type: String?, id: String?, label: String?, eventId: String?) {

        try {

            if (type == "participant" || type == "registrant") {

                // The success icon is shown before the save. If no event is selected, the save
                // returns without writing anything.
                showSuccess()
                saveLeadScanInteraction(type, id, label)

            } else {

                val intent = Intent(this, QRScanConfirmActivity::class.java).also {
                    it.putExtra("type", type)
                    it.putExtra("id", id)
                    it.putExtra("label", label)
                    it.putExtra("eventId", eventId)
                }

                startActivity(intent)
            }

        } catch (e:Exception) {

            Timber.e(e, "Exception caught while attempting to parse barcode data")

            val errorMessage = getString(R.string.QRScanFailedMessage)
            showError(errorMessage)
        }
    }

    /**
     * The scanned id goes into the participant slot or the registrant slot depending on type, and
     * the other slot stays null. The record starts as "unsent".
     */
    private fun saveLeadScanInteraction(type: String?, id: String?, displayName: String?) {

        val argEventId:Long = ESApp.instance.selectedEvent?.id ?: return

        // A fresh random UUID key makes each scan its own row, even when the same person is
        // scanned twice.
        val leadScan = ContactlessInteraction(
            UUID.randomUUID().toString(),
            argEventId,
            exhibitorId,
            if (type == "participant") id else null,
            if (type == "registrant") id else null,
            null,
            "ExhibitorLead",
            "BarcodeScan",
            displayName,
            null,
            Date(),
            "unsent",
            null,
            null
        )

        // Stored before the upload so the scan is kept on the device if sending fails.
        ESApp.instance.daoSession.contactlessInteractionDao.insertOrReplace(leadScan)

        // The network send runs on the IO dispatcher. The redraw switches back to Main because it
        // touches views.
        CoroutineScope(Dispatchers.IO).launch {
            ESAccountManager.sendContactlessInteractions(this@ExhibitorModeQRScanActivity, argEventId, listOf(leadScan))
            withContext(Dispatchers.Main) {
                updateRecentLeads()
            }
        }
    }

    private fun showSuccess() {

        makeInvisible(binding.viewFinder)
        makeInvisible(binding.viewFinderFrame)
        hide(binding.viewFinderFailureIcon)
        show(binding.viewFinderSuccessIcon)
    }

    /**
     * Clearing the flag means the next toggle tap calls enableScanner.
     */
    private fun showError(msg: String) {

        isScannerActive = false
        makeInvisible(binding.viewFinder)
        makeInvisible(binding.viewFinderFrame)
        hide(binding.viewFinderSuccessIcon)
        show(binding.viewFinderFailureIcon)

        toast(this, msg)
    }

    private fun openLeadDetail(type: String?, leadId: Long? = null, pendingId: String? = null) {

        val argEventId:Long = ESApp.instance.selectedEvent?.id ?: return

        val intent = Intent(this, ExhibitorModeLeadDetailActivity::class.java)

        if (type == "Lead") {
            // The cast selects the Serializable overload of putExtra, which accepts a nullable
            // Long.
            intent.putExtra("id", leadId as java.io.Serializable?)
        } else if (type == "Pending") {
            intent.putExtra("id", pendingId)
        }

        // The detail screen needs ContentType to know whether "id" is a Long lead id or a String
        // interaction id.
        intent.putExtra("ContentType", type)
        intent.putExtra("ContextEventID", argEventId)
        startActivity(intent)
    }

    private fun openLeadList() {

        val argEventId:Long = ESApp.instance.selectedEvent?.id ?: return

        val intent = Intent(this, ExhibitorModeLeadListActivity::class.java)
        intent.putExtra("ContextEventID", argEventId)
        startActivity(intent)
    }

    /**
     * A single instance, so the object unregistered in onPause is the same one registered in
     * onResume.
     */
    private val receiver:LeadsReceiver = LeadsReceiver()

    inner class LeadsReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            if (ESApp.instance.selectedEvent == null) return

            // A missing EventID reads as 0, which never matches a selected event's id, so such
            // broadcasts are ignored.
            val eventId = intent.getLongExtra("EventID", 0L)
            val success = intent.getBooleanExtra("Success", false)

            val eventHasChanged = eventId != ESApp.instance.selectedEvent?.id

            // Redraws only for a successful update of the currently selected event.
            if (!eventHasChanged && success) {
                updateRecentLeads()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.exhibitor_mode, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up button simply closes this screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        // Toggles the full-screen QR overlay, then falls through to the superclass handler.
        if (item.itemId == R.id.qrCode) {
            toggleVisibility(binding.fullscreenQrCodeContainer)
        }

        return super.onOptionsItemSelected(item)
    }
}
