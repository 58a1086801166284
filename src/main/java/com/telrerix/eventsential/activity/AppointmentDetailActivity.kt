/*
 * Hosts AppointmentDetailFragment full-screen in the shared fragment-stub layout and passes it the
 * appointment id from the launching intent. onCreate checks the context and finishes before any
 * toolbar or fragment work when it is invalid, onResume repeats that check, and the toolbar's home
 * button closes the activity.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.AppointmentDetailFragment

/**
 * The phone route of AppointmentDetailFragment: hosts it for the "AppointmentID" extra.
 */
class AppointmentDetailActivity : EventBaseActivity() {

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
            val f = AppointmentDetailFragment()
            val args = Bundle()
            // A missing extra becomes 0, and that 0 is handed to the fragment as it is.
            args.putLong("AppointmentID", intent.getLongExtra("AppointmentID", 0))
            f.arguments = args
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragmentStub, f, "AppointmentDetailFragment")
                .commit()
        }
    }

    override fun onResume() {
        super.onResume()
        if (getContextInvalid()) {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow finishes this activity, returning to whatever screen launched it, instead
        // of navigating to a declared parent.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
