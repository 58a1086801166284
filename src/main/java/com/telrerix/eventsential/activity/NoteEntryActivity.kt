/*
 * Loads the session by id and shows its name and current notes. It relies on onPause to write any
 * change back, so leaving by Back, by Up or by switching apps all save. There is no save button.
 * The comparison in saveNotesIfNecessary keeps unchanged notes from being written or flagged.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import java.util.Date

/**
 * Edits the notes of the session in the "SessionID" extra. The notes are saved to the session row
 * when the screen is left, as SessionDetailFragment saves its inline notes on tablets.
 */
class NoteEntryActivity : EventBaseActivity() {

    private var sessionId: Long = 0
    private lateinit var notes: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note_entry)

        if (getContextInvalid()) {
            finish()
            return
        }

        // If no session row has this id, the load below returns null and the screen closes.
        sessionId = intent.getLongExtra("SessionID", 0)
        val session = ESApp.instance.daoSession.sessionDao.load(sessionId)
        if (session == null) {
            finish()
            return
        }

        val actionBar = setUpActionBar(findViewById<Toolbar>(R.id.toolbar), getBrandingColor(), true)
        actionBar?.title = session.name
        actionBar?.subtitle = getString(R.string.NoteEntryTitle)

        notes = findViewById(R.id.notes)
        // A recreated activity keeps the text the EditText restored itself.
        if (savedInstanceState == null) {
            notes.setText(session.notes)
            // Puts the cursor after the existing text, so typing continues the notes instead of
            // starting at the front.
            notes.setSelection(notes.text.length)
        }
    }

    override fun onPause() {
        // Runs before super.onPause and on every pause, including the one that comes while
        // finishing, so no exit path skips the save.
        saveNotesIfNecessary()
        super.onPause()
    }

    /**
     * Writes changed notes to the session row and marks it interacted with, as
     * SessionDetailFragment does.
     */
    private fun saveNotesIfNecessary() {
        // onPause can follow an onCreate that returned early, before notes was assigned; this
        // guard skips the save in that case.
        if (!::notes.isInitialized) return
        // The row is reloaded instead of kept from onCreate, so the comparison is made against
        // what is stored now.
        val session = ESApp.instance.daoSession.sessionDao.load(sessionId) ?: return
        val text = notes.text.toString()
        // A null stored value counts as empty. For a session with no notes, leaving the box empty
        // writes nothing, while typing "a" stores "a" with a new timestamp and the modified flag.
        if (text != (session.notes ?: "")) {
            session.notes = text
            session.lastModified = Date()
            session.isModified = true
            ESApp.instance.daoSession.sessionDao.update(session)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
