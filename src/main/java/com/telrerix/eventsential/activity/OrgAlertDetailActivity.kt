/*
 * Reads the AlertID extra, passes it in the arguments of a new OrgAlertDetailFragment, and puts
 * that fragment in the stub container under a fixed toolbar title. The fragment is replaced on
 * each onCreate. The context check runs at creation and again on every resume.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.OrgAlertDetailFragment

/**
 * An activity to show one of the organization's announcements (the phone route; tablets show the
 * fragment beside the list).
 */
class OrgAlertDetailActivity : OrgBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)
        if (getContextInvalid()) {
            finish()
            return
        }

        // A missing AlertID becomes 0, which the fragment treats as no alert.
        val alertId = intent.getLongExtra("AlertID", 0)

        //Set up action bar.
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        val actionBar = setUpActionBar(toolbar, brandingColor, false)
        actionBar?.setTitle(R.string.OrgNotificationSingleTitle)

        //Create fragment.
        val f = OrgAlertDetailFragment()
        val args = Bundle()
        // Because the id travels in arguments, a fragment restored after recreation still has it.
        args.putLong("AlertID", alertId)
        f.setArguments(args)
        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.fragmentStub, f, "OrgAlertDetailFragment")
            .commit()
    }

    override fun onResume() {
        super.onResume()
        // Repeats the onCreate context check each time the activity returns to the foreground.
        if (getContextInvalid()) {
            finish()
            return
        }
    }

    /**
     * Up only finishes this activity; no parent screen is started here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
