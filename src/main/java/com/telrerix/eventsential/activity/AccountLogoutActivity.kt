/*
 * Runs a three-step logout screen: start, confirm (with an option to delete the account) and a
 * final account-deletion confirmation. When the screen is created, it counts sessions and
 * exhibitors with non-empty notes and unsent barcode-scan interactions, and that one result sets
 * the messages and whether the export button is shown. The primary and cancel buttons move step
 * forward or back, and every change is followed by updateUI, which redraws the title, message,
 * button and visibility from step alone. Export writes the same local data to a text file and
 * offers it through a share chooser. Logout shows a loading dialog, ends the session on an IO
 * coroutine, and closes the screen only when that call returns true.
 */
package com.telrerix.eventsential.activity

import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.ActivityAccountLogoutBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.export.ExhibitorExporter
import com.telrerix.eventsential.export.SessionExporter
import com.telrerix.eventsential.greendao.dao.ContactlessInteractionDao
import com.telrerix.eventsential.greendao.dao.ExhibitorDao
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.ProductBranding
import java.io.File
import java.io.FileWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class AccountLogoutActivity : BaseActivity() {

    private lateinit var binding: ActivityAccountLogoutBinding
    /**
     * Current position in the flow, read by both click listeners and by updateUI. onCreate does
     * not read savedInstanceState, so a recreated screen starts again at START.
     */
    private var step: Steps = Steps.START
    /**
     * Computed once in onCreate and not recomputed afterwards, so an export does not change the
     * messages.
     */
    private var hasLocalData = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountLogoutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setUpStatusBar(ContextCompat.getColor(this, R.color.MaterialBackgroundColor))
        ProductBranding.setUpProductHeader(this, binding.header.header)
        binding.header.close.setOnClickListener { finish() }

        // Determines whether the dialog shows the export link and the data-present messages.
        val notesSessions = ESApp.getInstance().daoSession.sessionDao.queryBuilder()
            .where(SessionDao.Properties.Notes.isNotNull(), SessionDao.Properties.Notes.notEq(""))
            .count()
        val notesExhibitors = ESApp.getInstance().daoSession.exhibitorDao.queryBuilder()
            .where(ExhibitorDao.Properties.Notes.isNotNull(), ExhibitorDao.Properties.Notes.notEq(""))
            .count()
        val pendingScans = ESApp.getInstance().daoSession.contactlessInteractionDao
            .queryBuilder()
            .where(
                ContactlessInteractionDao.Properties.Status.eq("unsent"),
                ContactlessInteractionDao.Properties.Medium.eq("BarcodeScan")
            )
            .count()
        // For example, 0 session notes, 0 exhibitor notes and 2 unsent scans give 0 + 0 > 0 || 2 >
        // 0, which is true.
        hasLocalData = notesSessions + notesExhibitors > 0 || pendingScans > 0

        // From START the primary button only advances. From CONFIRM, the delete-account checkbox
        // decides between a further confirmation step and a plain logout. From
        // ACCOUNT_DELETION_CONFIRM it logs out and requests deletion.
        binding.button1.setOnClickListener {
            when (step) {
                Steps.START -> {
                    step = Steps.CONFIRM
                    updateUI()
                }
                Steps.CONFIRM -> {
                    if (binding.deleteAccount.isChecked) {
                        step = Steps.ACCOUNT_DELETION_CONFIRM
                        updateUI()
                    } else {
                        doLogout(false)
                    }
                }
                Steps.ACCOUNT_DELETION_CONFIRM -> {
                    doLogout(true)
                }
            }
        }

        binding.export.setOnClickListener { doExport() }
        // Cancel steps back one stage, and at START it closes the screen.
        binding.cancel.setOnClickListener {
            when (step) {
                Steps.START -> finish()
                Steps.CONFIRM -> {
                    step = Steps.START
                    updateUI()
                }
                Steps.ACCOUNT_DELETION_CONFIRM -> {
                    step = Steps.CONFIRM
                    updateUI()
                }
            }
        }

        // Draws the START state, because step is still at its initial value here.
        updateUI()
    }

    /**
     * Sets every view from step alone, so each listener only needs to change step and then call
     * this method.
     */
    private fun updateUI() {
        when (step) {
            Steps.START -> {
                binding.title.text = getString(R.string.DialogLogOutTitle)
                if (hasLocalData) {
                    binding.message.text = getString(R.string.DialogLogOutMessageDataPresent)
                } else {
                    binding.message.text = getString(R.string.DialogLogOutMessageNoData)
                }

                binding.button1Icon.setImageResource(R.drawable.logout_flow_logout)
                // START and CONFIRM use the same icon and label. Only the title, the message and
                // the checkbox differ between them.
                binding.button1Label.text = getString(R.string.DeleteAndLogOut)

                binding.export.showIf(hasLocalData)
                binding.deleteAccount.hide()
            }
            Steps.CONFIRM -> {
                if (hasLocalData) {
                    binding.title.text = getString(R.string.DialogLogOutConfirmTitle)
                    binding.message.text = getString(R.string.DialogLogOutMessageDataPresent)
                } else {
                    binding.title.text = getString(R.string.DialogLogOutTitle)
                    binding.message.text = getString(R.string.DialogLogOutMessageNoData)
                }

                binding.button1Icon.setImageResource(R.drawable.logout_flow_logout)
                binding.button1Label.text = getString(R.string.DeleteAndLogOut)

                binding.export.showIf(hasLocalData)
                // The checkbox is visible only in CONFIRM. Nothing here resets its checked state
                // when the user goes back to START and returns.
                binding.deleteAccount.show()
            }
            Steps.ACCOUNT_DELETION_CONFIRM -> {
                binding.title.text = getString(R.string.DialogDeleteAccountConfirmTitle)
                binding.message.text = getString(R.string.DialogDeleteAccountConfirmMessage)

                binding.button1Icon.setImageResource(R.drawable.logout_flow_deleteaccount)
                binding.button1Label.text = getString(R.string.DeleteMyAccount)

                binding.export.hide()
                binding.deleteAccount.hide()
            }
        }
    }

    /**
     * Builds one text in a fixed order: session notes, exhibitor notes, then pending scans. The
     * two notes sections appear only when their query returns rows, but the scans section is
     * always written.
     */
    private fun doExport() {
        var export = StringBuilder()
        val sessionsWithNotes = ESApp.getInstance().daoSession.sessionDao.queryBuilder()
            .where(SessionDao.Properties.Notes.isNotNull(), SessionDao.Properties.Notes.notEq(""))
            .list()
        if (sessionsWithNotes.isNotEmpty()) {
            // The exporter receives the builder with the section header already appended. Its
            // returned builder replaces export, so the next section appends to the combined text.
            export = SessionExporter(this).exportNotes(
                sessionsWithNotes,
                TextFormat.PLAINTEXT,
                export.append("\n\n--------------- Session Notes ---------------\n\n")
            )
        }
        val exhibitorsWithNotes = ESApp.getInstance().daoSession.exhibitorDao.queryBuilder()
            .where(ExhibitorDao.Properties.Notes.isNotNull(), ExhibitorDao.Properties.Notes.notEq(""))
            .list()
        if (exhibitorsWithNotes.isNotEmpty()) {
            export = ExhibitorExporter(this).exportNotes(
                exhibitorsWithNotes,
                TextFormat.PLAINTEXT,
                export.append("\n\n--------------- Exhibitor Notes ---------------\n\n")
            )
        }
        // Uses the same filter as the count in onCreate, ordered with the newest occurredOn first.
        val pendingInteractions = ESApp.getInstance().daoSession.contactlessInteractionDao
            .queryBuilder()
            .where(
                ContactlessInteractionDao.Properties.Status.eq("unsent"),
                ContactlessInteractionDao.Properties.Medium.eq("BarcodeScan")
            )
            .orderDesc(ContactlessInteractionDao.Properties.OccurredOn)
            .list()
        // Written even when there are no scans, in which case the section holds "(none)".
        export.append("\n\n--------------- Pending Scans ---------------\n\n\n")
        if (pendingInteractions.isEmpty()) {
            export.append("(none)\n")
        } else {
            for (interaction in pendingInteractions) {
                export.append("{\n  id: ").append(interaction.id)
                    .append("\n  type: ").append(interaction.type)
                    .append("\n  medium: ").append(interaction.medium)
                    .append("\n  eventID: ").append(interaction.eventId)
                    .append("\n  label: ").append(interaction.label)
                    .append("\n  activeItemID: ").append(interaction.activeItemId)
                    .append("\n  otherItemID: ").append(interaction.otherItemId)
                    .append("\n  otherUserID: ").append(interaction.otherUserId)
                    .append("\n  otherEmailHash: ").append(interaction.otherEmailHash)
                    .append("\n  occurredOn: ").append(interaction.occurredOn)
                    .append("\n  notes: ").append(interaction.notes)
                    .append("\n}\n")
            }
        }

        // The export is written under files/share and handed out through the FileProvider.
        val cacheDir = File(filesDir, "/share")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        // createTempFile inserts a unique part between the prefix and the suffix, so repeated
        // exports create new files instead of overwriting earlier ones.
        val filePath = File.createTempFile("aae_localdata_", ".txt", cacheDir)
        val out = FileWriter(filePath)
        out.write(export.toString())
        out.close()

        val share = Intent()
        share.action = Intent.ACTION_SEND
        share.type = "text/plain"
        // getUriForFile throws IllegalArgumentException if the file is outside the paths
        // configured for the packageName + ".fileprovider" authority.
        share.putExtra(
            Intent.EXTRA_STREAM,
            FileProvider.getUriForFile(
                this,
                "${ESApp.getInstance().packageName}.fileprovider",
                filePath
            )
        )
        // Lets the app chosen in the chooser read the content URI, which it could not open
        // otherwise.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Only a failure to start the chooser is caught here. Exceptions from writing the file
        // earlier propagate out of the click handler.
        try {
            startActivity(Intent.createChooser(share, getString(R.string.ExportLocalData)))
        } catch (e: Exception) {
            Timber.e(e, "Failed to export local data")
            toast(this, R.string.ErrorExportTooLargeFatal)
        }
    }

    /**
     * requestAccountDeletion is true only when the user arrives from the ACCOUNT_DELETION_CONFIRM
     * step.
     */
    private fun doLogout(requestAccountDeletion: Boolean) {
        val fragmentManager: FragmentManager = supportFragmentManager
        val message: String = getString(R.string.DialogMessageLoggingOut)
        val loadingDialog = LoadingDialogFragment.newInstance(message)
        // This tag is how the dialog is found again after the session call returns.
        loadingDialog.show(fragmentManager, "LoadingDialogFragment")
        // The session is terminated off the main thread; the result is handled back on it.
        CoroutineScope(Dispatchers.IO).launch {
            val loggedOut = ESAccountManager.terminateUserSession(
                this@AccountLogoutActivity,
                "User manually logged out",
                requestAccountDeletion
            )
            withContext(Dispatchers.Main) {
                (supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as? DialogFragment)
                    ?.dismissAllowingStateLoss()
                // When terminateUserSession returns false, the dialog is closed but the screen
                // stays at its current step, so the user can try again.
                if (loggedOut) {
                    finish()
                }
            }
        }
    }

    /**
     * The order of the constants matches the forward path through the flow, but the code never
     * uses their ordinal.
     */
    private enum class Steps {
        START,
        CONFIRM,
        ACCOUNT_DELETION_CONFIRM
    }
}
