/*
 * Sets up a plain action bar and, on first creation only, puts a SocialProfileFragment into the
 * fragment stub, with all of the intent's extras as its arguments.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.SocialProfileFragment

/**
 * Hosts SocialProfileFragment. Every extra the callers send (UserID, id, EventID,
 * HideSendMessageButton and the GivenName, FamilyName, Title, Company, URL and EmailHash
 * fallbacks) has the argument name the fragment reads, so the extras are handed over as they are.
 */
class SocialProfileActivity : EventBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)

        // When the event context is invalid, the screen closes before any fragment is created.
        if (contextInvalid) {
            finish()
            return
        }

        // The fragment sets the title to the person's name once the profile is loaded.
        setUpActionBar(findViewById<Toolbar>(R.id.toolbar), brandingColor, false)

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            val fragment = SocialProfileFragment()
            // Bundle(...) copies the extras into a new bundle, so the fragment's arguments stay
            // separate from the intent. With no extras, the fragment gets an empty bundle.
            fragment.arguments = Bundle(intent.extras ?: Bundle())
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.fragmentStub, fragment, "SocialProfileFragment")
                    .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow finishes, returning to the screen that opened this profile.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
