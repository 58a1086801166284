/*
 * Loads one record into one of the two fields in onCreate: either a lead or a pending contactless
 * interaction. It fills the notes box from that record. The Save button passes the typed text to
 * save, which writes it to whichever record was loaded and then closes the screen. At most one
 * field is ever set, because the ContentType switch takes a single branch. Cancel, the Up button
 * and a failed load all close the screen without writing anything.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import android.widget.EditText
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.greendao.ContactlessInteraction
import com.telrerix.eventsential.greendao.ExhibitorLead
import com.telrerix.eventsential.util.Extensions.hideKeyboard
import com.telrerix.eventsential.util.Extensions.toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Edits the notes of a lead ("ContentType" "Lead", a Long "id") or of a scan still waiting to
 * upload ("Pending", a String "id"). A lead's notes are marked modified and synced with the
 * leads; a pending scan's notes go with its upload.
 */
class ExhibitorModeLeadNoteEntryActivity : BaseActivity() {

    /**
     * Set in onCreate only when ContentType is "Lead"; while it is null, save skips the lead
     * branch.
     */
    private var lead: ExhibitorLead? = null
    private var interaction: ContactlessInteraction? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exhibitor_mode_lead_note_entry)

        if (getContextInvalid()) {
            finish()
            return
        }
        setUpActionBar(findViewById<Toolbar>(R.id.toolbar), getBrandingColor(), false)
        title = getString(R.string.ListNotesLabel)

        val daoSession = ESApp.instance.daoSession
        // Any other ContentType, or none, leaves both fields null, and the check below closes the
        // screen. A missing Long id reads as 0L, while a missing String id skips the load
        // altogether.
        when (intent.getStringExtra("ContentType")) {
            "Lead" -> lead = daoSession.exhibitorLeadDao.load(intent.getLongExtra("id", 0L))
            "Pending" -> interaction = intent.getStringExtra("id")?.let { daoSession.contactlessInteractionDao.load(it) }
        }
        if (lead == null && interaction == null) {
            Timber.e("Failed to locate the lead to edit")
            toast(R.string.ErrorFailedToLoadExhibitorLead)
            finish()
            return
        }

        val notes = findViewById<EditText>(R.id.notes)
        // On recreation the EditText restores the unsaved text itself, so the stored notes are
        // filled in only on first creation.
        if (savedInstanceState == null) {
            notes.setText(lead?.notes ?: interaction?.notes)
        }
        findViewById<AppCompatButton>(R.id.cancel).setOnClickListener { finish() }
        findViewById<AppCompatButton>(R.id.save).setOnClickListener {
            it.hideKeyboard()
            save(notes.text.toString())
        }
    }

    private fun save(text: String) {
        val daoSession = ESApp.instance.daoSession
        lead?.let {
            it.notes = text
            it.setIsModified(true)
            daoSession.exhibitorLeadDao.update(it)
            // The sync runs on an IO coroutine that nobody waits for, so finish() below closes the
            // screen before the upload ends.
            val eventId = it.eventId
            CoroutineScope(Dispatchers.IO).launch {
                ESAccountManager.updateExhibitorLeads(ESApp.instance, eventId)
            }
        }
        // A pending interaction gets no modified flag and starts no sync here; only its row is
        // updated.
        interaction?.let {
            it.notes = text
            daoSession.contactlessInteractionDao.update(it)
        }
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
