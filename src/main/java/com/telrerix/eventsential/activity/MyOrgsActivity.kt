/*
 * Hosts a MyOrgsFragment in the stub container and passes it the AllowClose flag from the Intent,
 * so the activity and the fragment agree on whether the screen may be left. The same flag decides
 * whether the Up button is shown and whether a home press closes the screen. The context check
 * runs at creation and again on every resume.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.MyOrgsFragment

/**
 * An activity to show the user's organizations, from which one is chosen.
 */
class MyOrgsActivity : BaseActivity() {

    /**
     * False when there is nothing to go back to (first run with several organizations); choosing
     * the organization already selected then doesn't close the screen either. Callers that put no
     * extra can close it.
     */
    private var allowClose = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)
        if (getContextInvalid()) {
            finish()
            return
        }

        // Only an explicit false locks the screen; the value is read once and used by the action
        // bar, the fragment and the home handler.
        allowClose = intent.getBooleanExtra("AllowClose", true)

        //Set up action bar.
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        val actionBar = setUpActionBar(toolbar, brandingColor, false)
        actionBar?.let { bar ->
            bar.setTitle(R.string.MyOrgsTitle)
            // Without AllowClose there is no Up button to leave by.
            bar.setDisplayHomeAsUpEnabled(allowClose)
            bar.setHomeButtonEnabled(allowClose)
        }

        //Create fragment.
        val f = MyOrgsFragment()
        val args = Bundle()
        args.putBoolean("AllowClose", allowClose)
        f.setArguments(args)
        // Replaced on every onCreate, so after recreation a new fragment carrying the current flag
        // takes the place of any restored one.
        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.fragmentStub, f, "MyOrgsFragment")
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

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // With allowClose false, a home press falls through to the superclass instead of
        // finishing.
        if (item.itemId == android.R.id.home && allowClose) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
