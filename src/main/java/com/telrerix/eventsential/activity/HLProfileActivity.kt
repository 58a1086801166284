/*
 * Copies the ContactKey and Provider extras into an arguments Bundle for a new HLProfileFragment
 * and puts it in the stub container. This happens only on first creation. Missing extras are
 * passed on as null strings; this activity doesn't check them.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.HLProfileFragment

/**
 * Hosts HLProfileFragment for a community (HL) member, passing on the "ContactKey" and "Provider"
 * extras.
 */
class HLProfileActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)

        if (getContextInvalid()) {
            finish()
            return
        }

        setUpActionBar(findViewById<Toolbar>(R.id.toolbar), getBrandingColor(), false)

        if (savedInstanceState == null) {
            val f = HLProfileFragment()
            val args = Bundle()
            args.putString("ContactKey", intent.getStringExtra("ContactKey"))
            args.putString("Provider", intent.getStringExtra("Provider"))
            // Arguments are kept with the fragment across recreation, which is why it isn't
            // rebuilt when savedInstanceState is present.
            f.arguments = args
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragmentStub, f, "HLProfileFragment")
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
