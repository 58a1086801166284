/*
 * Hosts EventInfoDetailFragment in the shared fragment-stub layout for the "InfoID" extra. The
 * action bar is titled from the selected event or from the stored information row. The fragment is
 * added only on a fresh start, and an invalid context finishes the activity in onCreate and again
 * in onResume.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.EventInfoDetailFragment

/**
 * Shows one of the event's information pages ("InfoID"), or the event's own description when
 * InfoID is -1.
 */
class EventInfoDetailActivity : EventBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)

        if (getContextInvalid()) {
            finish()
            return
        }

        // A missing extra defaults to -1, which means the event's description page.
        val infoId = intent.getLongExtra("InfoID", -1L)
        val actionBar = setUpActionBar(findViewById<Toolbar>(R.id.toolbar), getBrandingColor(), false)
        // The description page is titled with the event's name, other pages with their own.
        actionBar?.title = if (infoId == -1L) {
            ESApp.instance.selectedEvent?.name
        } else {
            // An id with no stored row leaves the title null.
            ESApp.instance.daoSession.informationDao.load(infoId)?.name
        }

        if (savedInstanceState == null) {
            val f = EventInfoDetailFragment()
            val args = Bundle()
            // The fragment gets the same id that chose the title, including -1.
            args.putLong("InfoID", infoId)
            f.arguments = args
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragmentStub, f, "EventInfoDetailFragment")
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
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
