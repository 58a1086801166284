/*
 * Places a GameLeaderboardContainerFragment in the stub container under a fixed toolbar title. The
 * context check runs when the activity is created and again on every resume, and closes the screen
 * whenever it fails.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.GameLeaderboardContainerFragment

/**
 * Hosts the event game's leaderboard tabs (GameLeaderboardContainerFragment) outside the event
 * menu, as the dashboard's leaderboard card opens it.
 */
class GameLeaderboardActivity : EventBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)

        if (getContextInvalid()) {
            finish()
            return
        }

        val actionBar = setUpActionBar(findViewById<Toolbar>(R.id.toolbar), getBrandingColor(), false)
        actionBar?.title = getString(R.string.GameLeaderboardTitle)

        // Skipped after recreation because the fragment manager restores the tagged fragment
        // itself; replacing it again would build a second instance.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragmentStub, GameLeaderboardContainerFragment(), "LeaderboardFragment")
                .commit()
        }
    }

    override fun onResume() {
        super.onResume()
        // Unlike onCreate, no return follows, because nothing else in onResume remains to be
        // skipped.
        if (getContextInvalid()) {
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
