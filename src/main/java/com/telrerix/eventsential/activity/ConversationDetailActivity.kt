/*
 * Shows a conversation with one user inside a fragment stub, using the user, organization and
 * event IDs from the launching intent. onCreate and onNewIntent both copy those extras into
 * fields, set up the branded action bar and rebuild the fragment from them, so a new intent
 * replaces the conversation on screen. Back and Up both go through close. When the screen was
 * opened from a notification, close first opens the event or organization screen on its
 * conversations list.
 */
package com.telrerix.eventsential.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar

import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.ConversationDetailFragment
import com.telrerix.eventsential.util.Extensions

import timber.log.Timber

class ConversationDetailActivity : BaseActivity() {

    private var userId: String? = null
    /**
     * Zero means the ID wasn't supplied; close acts only on positive values.
     */
    private var orgId: Long = 0L
    private var eventId: Long = 0L
    private var fromNotification: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)

        userId = intent.getStringExtra("UserID")
        orgId = intent.getLongExtra("TenantID", 0L)
        eventId = intent.getLongExtra("EventID", 0L)
        fromNotification = intent.getBooleanExtra("FromNotification", false)

        // A user ID plus at least one context ID is required; for example, TenantID 5 with EventID
        // 0 passes.
        if (userId.isNullOrBlank() || (orgId == 0L && eventId == 0L)) {
            // Either the user ID or both of the IDs that provide the context we need
            // weren't given.
            Timber.e("Unable to open conversation! userId: $userId, orgId: $orgId, eventId: $eventId")
            Extensions.toast(this, R.string.ErrorUnableToLoadConversation)
            finish()
        }

        setUpActionBar(findViewById<Toolbar>(R.id.toolbar), brandingColor, false)
        setUpFragment()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        userId = intent.getStringExtra("UserID")
        orgId = intent.getLongExtra("TenantID", 0L)
        eventId = intent.getLongExtra("EventID", 0L)
        fromNotification = intent.getBooleanExtra("FromNotification", false)

        setUpActionBar(findViewById<Toolbar>(R.id.toolbar), brandingColor, false)
        setUpFragment()
    }

    private fun setUpFragment() {
        val conversationFragment = ConversationDetailFragment()
        val args = Bundle()
        args.putString("UserID", userId)
        args.putLong("TenantID", orgId)
        args.putLong("EventID", eventId)
        conversationFragment.arguments = args

        // replace swaps out any fragment already in the stub, so repeated calls leave a single
        // conversation fragment.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentStub, conversationFragment, "ConversationDetailFragment")
            .commit()
    }

    private fun close() {
        // The event screen wins when both IDs are set. The Context extras give BaseActivity's
        // context check the ID it verifies on the new screen, and CLEAR_TOP clears activities
        // above an existing copy of that screen.
        if (fromNotification) {
            if (eventId > 0) {
                val intent = Intent(this, EventMainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra("EventID", eventId)
                intent.putExtra("ContextEventID", eventId)
                intent.putExtra("SelectedItemHref", "screen://conversations")
                startActivity(intent)
            } else if (orgId > 0) {
                val intent = Intent(this, OrgMainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra("TenantID", orgId)
                intent.putExtra("ContextTenantID", orgId)
                intent.putExtra("SelectedItemHref", "screen://conversations")
                startActivity(intent)
            }
        }
        finish()
    }

    /**
     * Back behaves like the Up button, including the notification redirect.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        close()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            close()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
