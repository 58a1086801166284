/*
 * Hosts ExhibitorDetailFragment for the exhibitor given by the "ExhibitorID" intent extra and
 * shows that exhibitor's name and booth in the action bar. It finishes during creation, and again
 * on any resume, whenever getContextInvalid() returns true. The toolbar's home button simply
 * closes the screen.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.ExhibitorDetailFragment
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.util.EventTerminologyHelper

class ExhibitorDetailActivity : EventBaseActivity() {

    private var exhibitorId: Long = 0
    private var _exhibitor: Exhibitor? = null
    /**
     * Loads the exhibitor from the DAO on first read and caches it. A null result is not cached,
     * so later reads retry the load.
     */
    private val exhibitor: Exhibitor?
        get() {
            if (_exhibitor == null) {
                _exhibitor = ESApp.instance.daoSession.exhibitorDao.load(exhibitorId)
            }

            return _exhibitor
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_fragmentstub)

        // Checked after the layout is set but before the fragment is added, so an invalid context
        // never creates the fragment.
        if (getContextInvalid()) {
            finish()
            return
        }

        exhibitorId = intent.getLongExtra("ExhibitorID", 0)
        val brandingColor = brandingColor
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val actionBar = setUpActionBar(toolbar, brandingColor, false)

        val exhibitorDetailFragment = ExhibitorDetailFragment()
        val args = Bundle()
        // The fragment gets only the id, under the same "ExhibitorID" key, and not the Exhibitor
        // object.
        args.putLong("ExhibitorID", exhibitorId)
        exhibitorDetailFragment.arguments = args

        val transaction = supportFragmentManager.beginTransaction()
        // replace with a fixed tag leaves the stub holding a single detail fragment.
        transaction.replace(R.id.fragmentStub, exhibitorDetailFragment, "ExhibitorDetailFragment").commit()

        // Set the ActionBar title and subtitle after we know the exhibitor is valid.
        exhibitor?.let {
            actionBar?.title = it.name
            // A blank booth, or the literal string "null", clears the subtitle. Otherwise a booth
            // term of "Booth" and a number "12" fill [Booth] and [boothNumber] in the
            // ExhibitorBooth string.
            if (!it.booth.isNullOrBlank() && it.booth != "null") {
                actionBar?.subtitle = getString(R.string.ExhibitorBooth).replace("[Booth]", EventTerminologyHelper.getExhibitorPropertyBooth(ESApp.instance)).replace("[boothNumber]", it.booth)
            } else {
                actionBar?.subtitle = null
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Rechecked on each resume, so the screen closes if the context became invalid while it was in
     * the background.
     */
    public override fun onResume() {
        super.onResume()
        if (getContextInvalid()) {
            finish()
        }
    }
}
