/*
 * Places a SessionDetailFragment in the single fragment stub on first creation, passing the
 * session id from the intent as its argument. The screen closes whenever the event context is
 * invalid, both at creation and on every resume.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.SessionDetailFragment

/**
 * The phone route of SessionDetailFragment: hosts it for the "SessionID" extra.
 */
class SessionDetailActivity : EventBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)

        if (getContextInvalid()) {
            finish()
            return
        }

        setUpActionBar(findViewById<Toolbar>(R.id.toolbar), getBrandingColor(), false)

        // Recreated activities keep the fragment the system restored.
        if (savedInstanceState == null) {
            val f = SessionDetailFragment()
            val args = Bundle()
            // A missing extra becomes session id 0.
            args.putLong("SessionID", intent.getLongExtra("SessionID", 0))
            f.arguments = args
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragmentStub, f, "SessionDetailFragment")
                .commit()
        }
    }

    override fun onResume() {
        super.onResume()
        // Checked again on each resume, because the context can become invalid while this screen
        // sits in the background.
        if (getContextInvalid()) {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow only finishes, returning to whatever screen opened this one.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
