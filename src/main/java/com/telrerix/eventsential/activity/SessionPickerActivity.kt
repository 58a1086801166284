/*
 * Sets up an action bar titled for tagging a session, with the event name as subtitle. On first
 * creation only, it places ScheduleFragment in picker mode into the fragment stub. Picking the
 * session and returning the result happen in the fragment.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.ScheduleFragment
import com.telrerix.eventsential.util.EventTerminologyHelper
import java.util.Locale

/**
 * Lets the user pick a session to tag a timeline post with. ScheduleFragment in picker mode
 * returns the pick itself, as the "SessionID" and "SessionName" extras, and finishes this activity.
 */
class SessionPickerActivity : EventBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)

        if (contextInvalid) {
            finish()
            return
        }

        val actionBar = setUpActionBar(findViewById<Toolbar>(R.id.toolbar), brandingColor, true)
        // The [session] placeholder is filled with the event's singular term for a session,
        // lowercased in the device locale. For example, a term of Workshop puts workshop into the
        // title.
        actionBar?.title = getString(R.string.TimelinePostComposeTagSession)
                .replace("[session]",
                        EventTerminologyHelper.getSessionName(this,
                                EventTerminologyHelper.TerminologyStyle.SINGULAR).lowercase(Locale.getDefault()))
        // With no selected event, the subtitle is set to null.
        actionBar?.subtitle = ESApp.instance.selectedEvent?.name

        // Skipped after recreation, because the fragment manager has already restored the
        // fragment.
        if (savedInstanceState == null) {
            val fragment = ScheduleFragment()
            val args = Bundle()
            // This flag is the only argument that switches the schedule into picker behaviour.
            args.putBoolean("IsPickerMode", true)
            fragment.arguments = args
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.fragmentStub, fragment, "ScheduleFragment")
                    .commit()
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
