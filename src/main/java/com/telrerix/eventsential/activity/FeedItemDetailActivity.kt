/*
 * Reads the feed item from the shared ContentStash, hands it to a FeedItemDetailFragment placed in
 * the stub container, and then titles the toolbar from the item. If the context check fails or no
 * item is stashed, the activity finishes before any fragment is added. The caller must therefore
 * set ContentStash.activeFeedItem before starting this activity.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.FeedItemDetailFragment
import com.telrerix.eventsential.model.ContentStash
import com.telrerix.eventsential.util.Tools
import timber.log.Timber

/**
 * An activity to show one item of a feed (the phone route; tablets show the fragment beside the
 * feed).
 */
class FeedItemDetailActivity : BaseActivity() {
    /**
     * Shows the feed item held in ContentStash; the Intent carries nothing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)
        if (getContextInvalid()) {
            finish()
            return
        }

        //Verify inputs.
        val feedItem = ContentStash.activeFeedItem
        if (feedItem == null) {
            Timber.e("No feed item found!")
            finish()
            return
        }

        //Create fragment.
        val f = FeedItemDetailFragment()
        // The fragment is replaced on every onCreate, recreation included, so each time it gets
        // the item again from the stash rather than from saved arguments.
        f.setItem(feedItem)
        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.fragmentStub, f, "FeedItemDetailFragment")
            .commit()

        //Set up action bar.
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        val actionBar = setUpActionBar(toolbar, brandingColor, false)
        actionBar?.let { bar ->
            val title = feedItem.title
            // A null or blank title leaves the action bar's existing title in place.
            if (!title.isNullOrBlank()) {
                // Feed titles may carry HTML markup; the toolbar shows plain text.
                bar.setTitle(Tools.fromHtml(title).toString())
            }
        }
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
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
