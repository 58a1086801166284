/*
 * Edits one event bag business card, loaded by the "id" extra, in a single notes field with save
 * and cancel buttons. Save writes the text into the stored row, flags it, updates it and finishes.
 * Cancel and the home button just finish. A missing item or an invalid context ends the screen
 * before the buttons are wired.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.ActivityEventbagBusinesscardEditBinding
import com.telrerix.eventsential.util.Extensions.hideKeyboard
import timber.log.Timber

/**
 * Edits the notes of one business card in the event bag (extra "id"). The card is marked modified,
 * so the next bag sync sends the notes.
 */
class EventBagBusinessCardEditActivity : EventBaseActivity() {

    private lateinit var binding: ActivityEventbagBusinesscardEditBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEventbagBusinesscardEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (contextInvalid) {
            finish()
            return
        }
        setUpActionBar(binding.toolbar.toolbar, brandingColor, false)
        title = getString(R.string.MenuItemEditNotes)

        // A missing extra becomes 0, which finds no row and ends the screen.
        val item = ESApp.instance.daoSession.eventBagItemDao.load(intent.getLongExtra("id", 0L))
        if (item == null) {
            Timber.e("Business card not found")
            finish()
            return
        }
        // Only a fresh start fills the field from the row, so text typed before a rotation
        // survives through the EditText's restored state.
        if (savedInstanceState == null) {
            binding.notes.setText(item.notes)
        }
        binding.cancel.setOnClickListener { finish() }
        binding.save.setOnClickListener {
            it.hideKeyboard()
            item.notes = binding.notes.text.toString()
            item.setIsModified(true)
            ESApp.instance.daoSession.eventBagItemDao.update(item)
            finish()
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
