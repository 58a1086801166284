/*
 * Shows the detail screen for either a saved exhibitor lead or a pending contactless interaction,
 * chosen by the "ContentType" intent extra. onCreate stores the matching id, and onResume calls
 * loadDetails, which fetches the record from the DAO session and renders it through showLead or
 * showInteraction. Both renderers fill the same layout and differ only in which sections they
 * show. Tapping notes goes through openNotes, which can refuse interactions whose recording
 * started recently. The options menu offers CSV export only for saved leads; exportAsCsv writes a
 * temp file under filesDir/share and shares it through a FileProvider URI.
 */
package com.telrerix.eventsential.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.opencsv.bean.StatefulBeanToCsv
import com.opencsv.bean.StatefulBeanToCsvBuilder
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.ActivityExhibitorModeLeadDetailBinding
import com.telrerix.eventsential.greendao.ContactlessInteraction
import com.telrerix.eventsential.greendao.ExhibitorLead
import com.telrerix.eventsential.model.ExhibitorLeadMapping
import com.telrerix.eventsential.model.ExhibitorLeadMappingStrategy
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.configureDividers
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.Extensions.showIfNot
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools.configureContactlessInteractionStatusIcon
import timber.log.Timber
import java.io.File
import java.io.FileWriter
import java.io.Writer
import java.text.DateFormat
import java.util.Calendar

class ExhibitorModeLeadDetailActivity(
) : BaseActivity() {
    private lateinit var binding: ActivityExhibitorModeLeadDetailBinding

    /**
     * Set only when the type is "Lead". A missing extra yields 0, and loadDetails, exportAsCsv and
     * the menu all require a value above 0, so 0 counts as no lead.
     */
    private var intentLeadId: Long? = null
    /**
     * Set only when the type is "Pending". A missing extra falls back to "invalid-id", a non-blank
     * value, so loadDetails still attempts a lookup instead of skipping the interaction branch.
     */
    private var intentInteractionId: String? = null
    private var intentType: String? = null
    /**
     * Medium date with short time, used for both lead.originatedOn and interaction.occurredOn.
     */
    private var df: DateFormat = DateFormat.getDateTimeInstance(
        DateFormat.MEDIUM,
        DateFormat.SHORT
    )

    /**
     * These three colors are passed to configureContactlessInteractionStatusIcon. errorIconColor
     * is replaced in onCreate by R.color.SystemRed, so Color.RED applies only until then.
     */
    private var pendingIconColor = Color.LTGRAY
    private var successIconColor = Color.BLACK
    private var errorIconColor = Color.RED

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityExhibitorModeLeadDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar?.let { setUpActionBar(it, getBrandingColor(), false) }

        // The type decides which id field is filled. For example, "Pending" with id "abc" sets
        // intentInteractionId, while "Lead" with id 42 sets intentLeadId. Any other type logs,
        // toasts and calls finish(), but the rest of onCreate below still runs in this call.
        intentType = intent.getStringExtra("ContentType")
        if (intentType == "Pending") {
            intentInteractionId =
                intent.getStringExtra("id") ?: "invalid-id"
        }  else if (intentType == "Lead") {
            intentLeadId = intent.getLongExtra("id", 0)
        } else {
            Timber.e("Unrecognized lead type from intent: ${intentType}")
            toast(this, R.string.ErrorFailedToLoadExhibitorLead)
            finish()
        }

        errorIconColor = ContextCompat.getColor(this, R.color.SystemRed)

        binding.notesDisclosure.setColorFilter(getBrandingColor())
        binding.emailDisclosure.setColorFilter(getBrandingColor())
        binding.phoneDisclosure.setColorFilter(getBrandingColor())
        binding.websiteDisclosure.setColorFilter(getBrandingColor())
        // The lambda reads the fields when clicked, not when registered, so it passes whatever
        // values onCreate stored.
        binding.notesContainer.setOnClickListener {
            openNotes(intentType, intentLeadId, intentInteractionId)
        }
    }

    /**
     * Reloading on every resume makes notes edited in the note entry activity appear when the user
     * returns here.
     */
    override fun onResume() {
        super.onResume()
        loadDetails()
    }

    /**
     * Only one of the two ids is set per screen, so in practice only one branch renders. A missing
     * record ends the activity in either branch.
     */
    private fun loadDetails() {
        if (intentLeadId != null && intentLeadId!! > 0L) {
            var lead =
                ESApp.instance.daoSession.exhibitorLeadDao.load(intentLeadId!!)
            if (lead == null) {
                Timber.e("Failed to locate exhibitor lead record ${intentLeadId}")
                toast(this, R.string.ErrorFailedToLoadExhibitorLead)
                finish()
                return
            }
            showLead(lead)
        }

        if (!intentInteractionId.isNullOrBlank()) {
            val interaction =
                ESApp.instance.daoSession.contactlessInteractionDao.load(intentInteractionId)
            if (interaction == null) {
                Timber.e("Failed to locate contactless interaction record ${intentInteractionId}")
                toast(this, R.string.ErrorFailedToLoadExhibitorLead)
                finish()
                return
            }
            showInteraction(interaction)
        }
    }

    private fun showLead(lead: ExhibitorLead) {
        // The custom field labels below come from the selected event, so nothing is rendered when
        // no event is selected.
        val selectedEvent = ESApp.instance.selectedEvent ?: return

        title = StringBuilder()
            .append(lead.givenName)
            .append(" ")
            .append(lead.familyName)
            .toString()

        // Saved leads get a fixed cloud-done icon tinted black, whereas interactions get a
        // status-dependent icon.
        binding.uploadStatus.setImageResource(R.drawable.cloud_done)
        binding.uploadStatus.setColorFilter(Color.BLACK)
        binding.name.showText(StringBuilder()
            .append(lead.givenName)
            .append(" ")
            .append(lead.familyName)
            .toString())
        binding.title.showText(lead.title)
        binding.company.showText(lead.organization)
        binding.pendingLabel.hide()
        binding.timestamp.showText(df.format(lead.originatedOn))
        if (lead.notes.isNullOrBlank()) {
            binding.notesLink.setText(R.string.NotesLinkEmpty)
            binding.notesLink.setTextColor(Color.GRAY)
        } else {
            binding.notesLink.text = lead.notes
            binding.notesLink.setTextColor(Color.BLACK)
        }
        binding.pendingText.hide()
        binding.leadInfoContainer.show()

        // Each row is hidden when its value is blank, but its text is still assigned, so a hidden
        // row never shows stale text if it becomes visible later.
        binding.emailRow.showIfNot(lead.emailAddress.isNullOrBlank())
        binding.email.setText(lead.emailAddress)

        binding.phoneRow.showIfNot(lead.phoneNumber.isNullOrBlank())
        binding.phone.setText(lead.phoneNumber)

        binding.websiteRow.showIfNot(lead.websiteUrl.isNullOrBlank())
        binding.website.setText(lead.websiteUrl)

        binding.custom1Row.showIfNot(lead.custom1.isNullOrBlank())
        binding.custom1.text = lead.custom1
        binding.custom1Label.showText(selectedEvent.socialDirectoryCustom1Label)

        binding.custom2Row.showIfNot(lead.custom2.isNullOrBlank())
        binding.custom2.text = lead.custom2
        binding.custom2Label.showText(selectedEvent.socialDirectoryCustom2Label)

        // Runs after every contact row's visibility has been decided above.
        binding.contactInfoContainer.configureDividers()

        // Parts are joined with line breaks, then "city, region country postal". For example,
        // address1 "1 Main St", city "Springfield", region "IL" and postal "62701" give "1 Main
        // St\nSpringfield, IL 62701". trim() removes trailing spaces or newlines, so a lone
        // country "France " becomes "France". An empty result hides both the header and the
        // address.
        var address = ""
        if (!lead.address1.isNullOrBlank()) {
            address += lead.address1 + "\n"
        }
        if (!lead.address2.isNullOrBlank()) {
            address += lead.address2 + "\n"
        }
        if (!lead.city.isNullOrBlank()) {
            address += lead.city + ", "
        }
        if (!lead.region.isNullOrBlank()) {
            address += lead.region + " "
        }
        if (!lead.country.isNullOrBlank()) {
            address += lead.country + " "
        }
        if (!lead.postalCode.isNullOrBlank()) {
            address += lead.postalCode
        }
        address = address.trim()
        if (address.isBlank()) {
            binding.addressHeader.hide()
            binding.address.hide()
        } else {
            binding.addressHeader.show()
            binding.address.showText(address)
        }
    }

    private fun showInteraction(interaction: ContactlessInteraction) {
        // This is only a guard; unlike showLead, the event's values are not used here.
        ESApp.instance.selectedEvent ?: return

        title = if (!interaction.label.isNullOrBlank())
            interaction.label
        else
            getString(R.string.ActivityTitleExhibitorModeLeadDetail)

        interaction.configureContactlessInteractionStatusIcon(
            binding.uploadStatus,
            pendingIconColor,
            successIconColor,
            errorIconColor
        )

        // Interactions have no title or company, so those views are hidden and the label stands in
        // as the name.
        binding.name.showText(interaction.label)
        binding.title.hide()
        binding.company.hide()
        binding.pendingLabel.show()
        binding.timestamp.showText(df.format(interaction.occurredOn))
        if (interaction.notes.isNullOrBlank()) {
            binding.notesLink.setText(R.string.NotesLinkEmpty)
            binding.notesLink.setTextColor(Color.GRAY)
        } else {
            binding.notesLink.text = interaction.notes
            binding.notesLink.setTextColor(Color.BLACK)
        }
        // The pending explanation appears only for status "unsent"; other statuses hide it.
        binding.pendingText.showIf(interaction.status == "unsent")
        binding.leadInfoContainer.hide()
    }

    /**
     * Opens note entry for the current record. For interactions it first reloads the record to
     * check the recording-time lock.
     */
    private fun openNotes(type: String?, leadId: Long?, interactionId: String?) {
        val selectedEvent = ESApp.instance.selectedEvent
        // Without a selected event there is no ContextEventID to pass, so nothing opens.
        val contextEventId = selectedEvent?.id ?: return

        if (interactionId != null) {
            val contactlessInteraction = ESApp.instance.daoSession.contactlessInteractionDao.load(interactionId)
            if (contactlessInteraction == null) {
                // This should never happen unless the record is deleted from the local db while
                // this activity has focus
                toast(this, R.string.ErrorFailedToLoadExhibitorLead)
                return
            }

            if (contactlessInteraction.startedRecordingOn != null) {
                // The cutoff is now minus 15 minutes. Editing is refused while a recording that
                // started later than that is uploading. At 10:00 the cutoff is 9:45, so a start of
                // 9:50 is blocked and an older, stale mark of 9:40 is allowed.
                val cutoff = Calendar.getInstance()
                cutoff.add(Calendar.MINUTE, -15)

                val timeContactlessInteractionCanBeEdited = cutoff.time

                // after() is strict, so a recording that started exactly at the cutoff is not
                // blocked.
                if (contactlessInteraction.startedRecordingOn.after(timeContactlessInteractionCanBeEdited)) {
                    Timber.w(
                        "This interaction's startedRecordingOn time is " +
                                contactlessInteraction.startedRecordingOn +
                                ", which is after the cutoff window of " +
                                timeContactlessInteractionCanBeEdited +
                                ". Preventing the user from editing the notes."
                    )

                    toast(
                        this,
                        R.string.ExhibitorModeCantEditNotesForUploadingRecord
                    )
                    return
                }
            }
        }

        // The id extra is a Long for leads and a String for pending interactions. ContentType is
        // passed along so the receiving activity can tell which one it got.
        val intent = Intent(this, ExhibitorModeLeadNoteEntryActivity::class.java)
        if (type == "Lead")
            intent.putExtra("id", leadId)
        else if (type == "Pending")
            intent.putExtra("id", interactionId)

        intent.putExtra("ContentType", type)
        intent.putExtra("ContextEventID", contextEventId)
        startActivity(intent)
    }

    /**
     * Exports the single saved lead shown here. The lead is reloaded from the DAO, so the file
     * reflects the current stored values, including recently edited notes.
     */
    private fun exportAsCsv() {
        val selectedEvent = ESApp.instance.selectedEvent ?: return

        // The menu already hides export unless intentLeadId is above 0; this check repeats that
        // rule for any other caller.
        if (intentLeadId == null || intentLeadId!! <= 0L) {
            Timber.w("Can't export pending interactions")
            toast(this, R.string.ExhibitorModeCantExportPending)
            return
        }

        var lead =
            ESApp.instance.daoSession.exhibitorLeadDao.load(intentLeadId!!)
        if (lead == null) {
            Timber.e("Failed to locate exhibitor lead record ${intentLeadId}")
            toast(this, R.string.ErrorFailedToLoadExhibitorLead)
            finish()
            return
        }

        Analytics.logEvent_shared_content(
            null,
            selectedEvent,
            "Exhibitor Leads",
            "csv"
        )

        // Temp files are created in a fixed subdirectory of internal storage, which mkdirs creates
        // on first use. createTempFile adds a unique suffix, so repeated exports never overwrite
        // each other.
        val shareDirectory = File(filesDir, "/share")
        if (!shareDirectory.exists()) {
            shareDirectory.mkdirs()
        }

        val tmp: File =
            File.createTempFile("exhibitor_lead_", ".csv", shareDirectory)
        val writer: Writer = FileWriter(tmp)
        val mapping = ExhibitorLeadMapping.fromLead(lead)

        // The custom strategy is given the bean class before building the writer, so the strategy
        // decides the columns for ExhibitorLeadMapping.
        val mappingStrategy = ExhibitorLeadMappingStrategy()
        mappingStrategy.setType(ExhibitorLeadMapping::class.java)

        val beanToCsv: StatefulBeanToCsv<ExhibitorLeadMapping?> =
            StatefulBeanToCsvBuilder<ExhibitorLeadMapping?>(writer)
                .withMappingStrategy(mappingStrategy)
                .build()

        beanToCsv.write(mapping)
        // Closing before sharing ensures the CSV content is written to the file before another app
        // reads it through the URI.
        writer.close()

        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.type = "text/plain"

        shareIntent.putExtra(
            Intent.EXTRA_STREAM,
            FileProvider.getUriForFile(
                this,
                ESApp.instance.packageName + ".fileprovider",
                tmp
            )
        )
        // Without this flag the receiving app could not open the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Any failure starting the chooser is logged and reported with the export error toast
        // instead of crashing.
        try {
            startActivity(Intent.createChooser(shareIntent, getString(R.string.MenuItemShareAsCSV)))
        } catch (e: Exception) {
            Timber.e(e, "Failed to export exhibitor leads as CSV")
            toast(this, R.string.ErrorExportTooLarge)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        menuInflater.inflate(R.menu.exhibitor_mode_lead_detail, menu)

        // Export is both hidden and disabled unless a saved lead id above 0 is present, so pending
        // interactions never offer it.
        menu.findItem(R.id.exportAsCsv).isVisible =
            (intentLeadId != null && intentLeadId!! > 0L)
        menu.findItem(R.id.exportAsCsv).isEnabled =
            (intentLeadId != null && intentLeadId!! > 0L)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's home arrow simply closes this screen.
            android.R.id.home -> {
                finish()
                true
            }
            R.id.exportAsCsv -> {
                exportAsCsv()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
