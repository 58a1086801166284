/*
 * Shows a floorplan in a MapsFragment hosted in the fragment-stub layout. The floorplan type, map
 * IDs and exhibitor IDs are copied from the intent into the fragment's arguments. The floorplan
 * type also picks the toolbar title: the exhibitor floorplan title, or the schedule floorplan
 * title with the event's session term.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.MapsFragment
import com.telrerix.eventsential.util.EventTerminologyHelper

/**
 * An activity to show a floorplan or location map, and optionally points-of-interest.
 */
class MapsActivity : EventBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)
        if (getContextInvalid()) {
            finish()
            return
        }

        // A missing or empty type defaults to "Exhibitors". Any other value gets the
        // schedule-style title.
        var floorplanType = this.intent.getStringExtra("FloorplanType")
        if (floorplanType.isNullOrEmpty()) {
            floorplanType = "Exhibitors"
        }
        // May be null, and is forwarded to the fragment as null.
        val mapIdsList = this.intent.getStringArrayExtra("MapIds")
        // The set removes duplicate IDs but not their order: [5, 5, 7] becomes two IDs in
        // unspecified order.
        val exhibitorIdsSet = HashSet<Long>()
        this.intent.getLongArrayExtra("ExhibitorID")
            ?.forEach { id ->
                exhibitorIdsSet.add(id)
            }

        //Set up action bar.
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        val branding = brandingColor
        val actionBar = setUpActionBar(toolbar, branding, false)
        actionBar?.let { bar ->
            if (floorplanType == "Exhibitors") {
                bar.setTitle(R.string.ExhibitorFloorplanTitle)
            }
            else {
                // Substitutes the event's singular session term for the "[Session]" placeholder.
                bar.setTitle(getString(R.string.ScheduleFloorplanTitle).replace(
                    "[Session]", EventTerminologyHelper.getSessionName(
                        this,
                        EventTerminologyHelper.TerminologyStyle.SINGULAR
                    )
                ))
            }
        }

        //Create fragment.
        val f: MapsFragment = MapsFragment()
        val args = Bundle()
        args.putString("FloorplanType", floorplanType)
        args.putStringArray("MapIds", mapIdsList)
        // When no ExhibitorID extra was sent, this is an empty array rather than null.
        args.putLongArray("ExhibitorID", exhibitorIdsSet.toLongArray())
        f.setArguments(args)
        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.fragmentStub, f, "MapsFragment")
            .commit()
    }

    override fun onResume() {
        super.onResume()
        if (getContextInvalid()) {
            finish()
            return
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
