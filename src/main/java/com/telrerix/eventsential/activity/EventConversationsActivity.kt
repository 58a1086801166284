/*
 * Hosts the conversations list, whose fragment comes from the layout, behind a branded toolbar. It
 * passes a recipient picked in another activity to that fragment so the matching conversation
 * opens. The activity closes whenever the context is invalid, both on create and on each resume.
 */
package com.telrerix.eventsential.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar

import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.EventConversationsFragment
import com.telrerix.eventsential.model.Constants

import timber.log.Timber

class EventConversationsActivity : EventBaseActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversations)
        if (contextInvalid) {
            finish()
            return
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setUpActionBar(toolbar, brandingColor, false)
    }

    override fun onResume() {
        super.onResume()
        // No return is needed here, since nothing follows the finish call.
        if (contextInvalid) {
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled picks and results without an Intent are ignored.
        if (resultCode == Activity.RESULT_OK && data != null) {
            // A user was picked; open the conversation with them
            if (requestCode == Constants.REQUEST_CODE_CHOOSE_RECIPIENT) {
                try {
                    val selectedUserId = data.getStringExtra("UserID")
                    // A missing or blank "UserID" extra opens nothing.
                    if (!selectedUserId.isNullOrBlank()) {
                        // The nullable cast yields null when no fragment has this id, so the call
                        // below is skipped. A fragment of another type throws, and the error is
                        // caught and logged below instead of crashing.
                        val conversationsFragment = supportFragmentManager.findFragmentById(R.id.conversationsFragment) as EventConversationsFragment?
                        conversationsFragment?.openConversation(selectedUserId, true)
                    }
                } catch (e: Exception) {
                    Timber.e(e, "Failed to find EventConversationsFragment")
                }
            }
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
