/*
 * Hosts a single fragment in a stub layout under a branded toolbar, copying the launching intent's
 * title and subtitle into the fragment's arguments. The up button simply closes the screen.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.AccessDeniedFragment

/**
 * The phone route of AccessDeniedFragment for locked items, passing on its "Title" and "Subtitle"
 * extras. Launched from event and organization content alike, so it needs no event context.
 */
class AccessDeniedActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)

        // When the base class reports an invalid context, the screen closes before any toolbar or
        // fragment setup runs.
        if (getContextInvalid()) {
            finish()
            return
        }

        val actionBar = setUpActionBar(findViewById<Toolbar>(R.id.toolbar), getBrandingColor(), false)
        actionBar?.title = intent.getStringExtra("Title")

        // This runs only on first creation. After a configuration change the fragment manager
        // restores the existing fragment, so adding another here would stack a duplicate.
        if (savedInstanceState == null) {
            val f = AccessDeniedFragment()
            val args = Bundle()
            args.putString("Title", intent.getStringExtra("Title"))
            args.putString("Subtitle", intent.getStringExtra("Subtitle"))
            f.arguments = args
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragmentStub, f, "AccessDeniedFragment")
                .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow acts as a plain close, returning to whatever launched this
        // screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
