/*
 * Builds a plain-text diagnostic report and shares it. The report holds the app identity, the
 * signed-in profile, the selected event and organization, device and OS details and, if the switch
 * is on, the pending barcode scans from the local database. The button wired in onCreate runs
 * doExport synchronously on the UI thread. doExport writes the report to a new file under the
 * app's private files directory and offers it to other apps through a FileProvider content URI in
 * a share chooser.
 */
package com.telrerix.eventsential.activity

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.ActivityExportDiagnosticsBinding
import com.telrerix.eventsential.greendao.dao.ContactlessInteractionDao
import com.telrerix.eventsential.util.Extensions.toast
import java.io.File
import java.io.FileWriter
import timber.log.Timber

class ExportDiagnosticsActivity : BaseActivity() {
    /**
     * Assigned in onCreate before the click listener exists, so doExport can always read the
     * switch through it.
     */
    private lateinit var binding: ActivityExportDiagnosticsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityExportDiagnosticsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The same branding color tints the toolbar and the export button.
        val branding = brandingColor
        setUpActionBar(toolbar, branding, true)
        ViewCompat.setBackgroundTintList(binding.export, ColorStateList.valueOf(branding))

        binding.export.setOnClickListener {
            doExport()
        }
    }

    private fun doExport() {
        val data = StringBuilder()
        data.append("App: ${getString(R.string.app_name)}\n")
        data.append("Identifier: com.telrerix.eventsential.branded.aae\n")
        data.append("Version: 2023.v2.0 (5200014)\n")
        data.append("\n")
        // The profile may be null; the safe calls then print the literal text "null" for each
        // profile line.
        val user = ESAccountManager.getMyProfile(this)
        data.append("UserID: ${user?.getId()}\n")
        data.append("Email Address: ${user?.getEmailAddress()}\n")
        data.append("Given Name: ${user?.getGivenName()}\n")
        data.append("Family Name: ${user?.getFamilyName()}\n")
        data.append("\n")
        // The selected event is fetched twice; with no selection the line reads "Selected Event:
        // null - null".
        data.append("Selected Event: ${ESApp.getInstance().getSelectedEvent()?.getId()} - ${ESApp.getInstance().getSelectedEvent()?.getName()}\n")
        data.append("Selected Organization: ${ESApp.getInstance().getSelectedOrg()?.getId()} - ${ESApp.getInstance().getSelectedOrg()?.getName()}\n")
        data.append("\n")
        data.append("Device Brand: ${Build.BRAND}\n")
        data.append("Device Manufacturer: ${Build.MANUFACTURER}\n")
        data.append("Device Model: ${Build.MODEL}\n")
        // Uses dp sizes from the current configuration, so the values swap when the device is
        // rotated.
        data.append("Main Screen: ${resources.configuration.screenWidthDp}w ${resources.configuration.screenHeightDp}h\n")
        // RELEASE_OR_PREVIEW_DISPLAY only exists from API 33, so older devices fall back to
        // RELEASE.
        val osVersionDescription = if (Build.VERSION.SDK_INT >= 33)
            Build.VERSION.RELEASE_OR_PREVIEW_DISPLAY
        else
            Build.VERSION.RELEASE
        data.append("OS: Android ${osVersionDescription} (SDK ${Build.VERSION.SDK_INT})\n")
        data.append("\n")

        // The switch is read at the moment of export, not when it is toggled.
        if (binding.pendingScansSwitch.isChecked) {
            // greenDAO ANDs the two where conditions, so only unsent BarcodeScan interactions
            // match, newest OccurredOn first.
            val pendingList = ESApp.getInstance().getDaoSession().getContactlessInteractionDao().queryBuilder().where(
                ContactlessInteractionDao.Properties.Status.eq("unsent"),
                ContactlessInteractionDao.Properties.Medium.eq("BarcodeScan")
            ).orderDesc(ContactlessInteractionDao.Properties.OccurredOn).list()

            data.append("--------------- Pending Scans ---------------\n")
            if (pendingList.isEmpty()) {
                data.append("(none)\n")
            } else {
                // Each scan becomes a brace-delimited block; nullable IDs go through ?.toString()
                // and appear as "null".
                for (item in pendingList) {
                    data.append("{\n")
                    data.append("  id: ${item.id}\n")
                    data.append("  type: ${item.type}\n")
                    data.append("  medium: ${item.medium}\n")
                    data.append("  eventID: ${item.eventId?.toString()}\n")
                    data.append("  label: ${item.label}\n")
                    data.append("  activeItemID: ${item.activeItemId?.toString()}\n")
                    data.append("  otherItemID: ${item.otherItemId?.toString()}\n")
                    data.append("  otherUserID: ${item.otherUserId}\n")
                    data.append("  otherEmailHash: ${item.otherEmailHash}\n")
                    data.append("  occurredOn: ${item.occurredOn}\n")
                    data.append("  notes: ${item.notes}\n")
                    data.append("}\n")
                }
            }
        }

        // java.io.File treats the leading slash as part of a child path, so this resolves to the
        // "share" folder inside filesDir.
        val shareDir = File(filesDir, "/share")
        if (!shareDir.exists()) {
            shareDir.mkdirs()
        }
        // createTempFile inserts a generated part between the prefix and the suffix, so repeated
        // exports never overwrite each other.
        val tmpFile = File.createTempFile("aae_diagnostics_", ".csv", shareDir)
        val writer = FileWriter(tmpFile)
        writer.write(data.toString())
        writer.close()

        val shareIntent = Intent()
        shareIntent.setAction(Intent.ACTION_SEND)
        shareIntent.setType("text/plain")
        // FileProvider throws IllegalArgumentException for a file outside its configured roots.
        // The authority must equal the provider authority registered for this package.
        val uri = FileProvider.getUriForFile(
            this, ESApp.getInstance().getPackageName() + ".fileprovider",
            tmpFile
        )
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        // Without this grant the receiving app could not open the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // A failure to start the chooser is logged and reported with a toast instead of crashing
        // the activity.
        try {
            startActivity(
                Intent.createChooser(shareIntent, getString(R.string.MenuItemExportDiagnosticInfo))
            )
        }
        catch (e: Exception) {
            Timber.e(e, "Failed to export diagnostic info")
            this.toast(R.string.ErrorExportTooLarge)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow closes this screen rather than navigating elsewhere.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
