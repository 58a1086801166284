/*
 * Builds the likes screen: an action bar titled with the likes string over the event name, then,
 * on first creation only, a SocialLikesFragment in the fragment stub.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.SocialLikesFragment

/**
 * Hosts SocialLikesFragment, the people who liked a post. The likers' ids arrive as the
 * "UserID" string list extra, which is also the argument the fragment reads.
 */
class SocialLikesActivity : EventBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)

        // When the event context is invalid, the screen closes before touching the action bar or
        // the fragments.
        if (contextInvalid) {
            finish()
            return
        }

        val actionBar = setUpActionBar(findViewById<Toolbar>(R.id.toolbar), brandingColor, false)
        actionBar?.title = getString(R.string.SocialLikesTitle)
        actionBar?.subtitle = ESApp.instance.selectedEvent?.name

        // After recreation, the restored fragment keeps the list it was first given.
        if (savedInstanceState == null) {
            val fragment = SocialLikesFragment()
            val args = Bundle()
            // A missing extra becomes an empty list, so the fragment always gets a non-null list
            // to read.
            args.putStringArrayList("UserID", intent.getStringArrayListExtra("UserID") ?: ArrayList())
            fragment.arguments = args
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.fragmentStub, fragment, "SocialLikesFragment")
                    .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow finishes, returning to the screen that showed the post.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
