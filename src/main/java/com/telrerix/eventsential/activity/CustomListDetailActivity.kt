/*
 * Shows one custom content list item full-screen by passing the "id" extra to
 * CustomContentDetailFragment in the shared fragment-stub layout. The action bar is titled with
 * the item's name, read from the local database. An invalid context ends the activity in onCreate
 * before any view or database work, and the toolbar's home button finishes it.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.CustomContentDetailFragment

/**
 * An activity to show one item of a custom content list (the phone route; tablets show the
 * fragment beside the list).
 */
class CustomListDetailActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)
        if (getContextInvalid()) {
            finish()
            return
        }

        // A missing id becomes 0 and is passed to the fragment unchanged.
        val itemId = intent.getLongExtra("id", 0)

        //Set up action bar.
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        val actionBar = setUpActionBar(toolbar, brandingColor, false)
        // The title keeps whatever setUpActionBar gave it when there is no action bar, no stored
        // item for the id, or a blank name.
        actionBar?.let { bar ->
            val name = ESApp.instance.daoSession.customListItemDao.load(itemId)?.name
            if (!name.isNullOrBlank()) {
                bar.setTitle(name)
            }
        }

        //Create fragment.
        val f = CustomContentDetailFragment()
        val args = Bundle()
        args.putLong("id", itemId)
        f.setArguments(args)
        // The fragment is added on every onCreate, replacing whatever occupies the stub under the
        // same tag.
        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.fragmentStub, f, "CustomListDetailFragment")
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
        // Home finishes this activity, returning to the screen that launched it.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
