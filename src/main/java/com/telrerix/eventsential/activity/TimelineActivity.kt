/*
 * Titles the action bar from the stored session that matches the event item id, then finds or adds
 * the TimelineFragment and keeps a reference to it. The reference lets activity results reach the
 * fragment. The same id is passed to the fragment as its EventItemID argument.
 */
package com.telrerix.eventsential.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.TimelineFragment

/**
 * Hosts TimelineFragment narrowed to one event item, such as a session's posts. The item's id
 * arrives in the "EventItemID" extra.
 */
class TimelineActivity : EventBaseActivity() {

    /**
     * Filled in onCreate, either from a fragment restored under the tag or from the one newly
     * added; it is null only if onCreate finished early.
     */
    private var timelineFragment: TimelineFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)

        if (contextInvalid) {
            finish()
            return
        }

        // A missing extra becomes 0, which skips the session lookup below.
        val eventItemId = intent.getLongExtra("EventItemID", 0L)

        // Titled with the session's name under the event's; a missing session leaves the event's.
        val actionBar = setUpActionBar(findViewById<Toolbar>(R.id.toolbar), brandingColor, false)
        val event = ESApp.instance.selectedEvent
        // Ids of 0 or below never reach the database. load returns null for an id with no stored
        // session, and then the event name is used as the title instead.
        val session = if (eventItemId > 0) ESApp.instance.daoSession.sessionDao.load(eventItemId) else null
        if (session != null) {
            actionBar?.title = session.name
            actionBar?.subtitle = event?.name
        } else {
            actionBar?.title = event?.name
        }

        // Looking the fragment up by tag, rather than checking savedInstanceState, also reattaches
        // this reference to a fragment the system restored after recreation.
        timelineFragment = supportFragmentManager.findFragmentByTag("TimelineFragment") as? TimelineFragment
        if (timelineFragment == null) {
            val fragment = TimelineFragment()
            val args = Bundle()
            // The fragment reads the same EventItemID argument name, so the id passes through
            // unchanged.
            args.putLong("EventItemID", eventItemId)
            fragment.arguments = args
            timelineFragment = fragment
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.fragmentStub, fragment, "TimelineFragment")
                    .commit()
        }
    }

    /**
     * The fragment starts the post composer from this activity, so the composed post's result is
     * passed on to it here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The null-safe call skips forwarding if onCreate finished before a fragment was set.
        timelineFragment?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
