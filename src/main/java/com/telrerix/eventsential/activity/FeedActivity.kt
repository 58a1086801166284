/*
 * Hosts a FeedFragment inside the shared fragment-stub layout and passes it the card ID from the
 * launching intent. The activity only starts when ContentStash holds non-blank active feed JSON;
 * otherwise it finishes. The toolbar title comes from the "Name" extra with its HTML rendered to
 * plain text.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.FeedFragment
import com.telrerix.eventsential.model.ContentStash
import com.telrerix.eventsential.util.Tools
import timber.log.Timber

/**
 * An activity to show a feed of posts.
 */
class FeedActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)
        // Checked after setContentView, so an invalid context finishes before any fragment is
        // added.
        if (getContextInvalid()) {
            finish()
            return
        }

        //Verify inputs.
        val feedJson = ContentStash.getActiveFeedJson()
        // Only the presence of the JSON is checked here; the JSON itself is not put into the
        // fragment arguments.
        if (feedJson.isNullOrBlank()) {
            Timber.e("No feed JSON found!")
            finish()
            return
        }
        // A missing InfoID extra is forwarded as 0.
        val cardID = this.intent.getLongExtra("InfoID", 0)
        val cardName = this.intent.getStringExtra("Name")

        //Create fragment.
        val f: FeedFragment = FeedFragment()
        val args = Bundle()
        args.putLong("InfoID", cardID)
        f.setArguments(args)
        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.fragmentStub, f, "FeedFragment")
            .commit()

        //Set up action bar.
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        val branding = brandingColor
        val actionBar = setUpActionBar(toolbar, branding, false)
        // setUpActionBar may return null, in which case no title is set. A blank or missing name
        // keeps the default title.
        actionBar?.let { bar ->
            if (!cardName.isNullOrBlank()) {
                bar.setTitle(Tools.fromHtml(cardName).toString())
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-checked on every resume, so returning to a screen whose context has become invalid
        // closes it.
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
