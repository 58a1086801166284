/*
 * Hosts TimelineCommentComposeFragment for writing a comment on the timeline post whose id arrives
 * as the "PostID" extra, which is passed unchanged into the fragment's arguments. The fragment is
 * kept in f so that back presses and the toolbar home button both go through attemptToClose. That
 * method asks the fragment about unsaved changes before the activity finishes.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.TimelineCommentComposeFragment

class TimelineCommentComposeActivity : EventBaseActivity() {
    
    internal var postId: String? = null
    /**
     * Set in onCreate before the transaction. It stays null if onCreate returns early, and then
     * attemptToClose just finishes.
     */
    internal var f: TimelineCommentComposeFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragmentstub);

        if (getContextInvalid()) {
            finish();
            return;
        }

        postId = getIntent().getStringExtra("PostID");
        val f2 = TimelineCommentComposeFragment()
        f = f2
        val args = Bundle()
        args.putString("PostID", postId);
        f2.arguments = args;

        val brandingColor = getBrandingColor();
        setUpActionBar(findViewById<Toolbar>(R.id.toolbar), brandingColor, true);

        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragmentStub, f2, "TimelinePostComposeFragment")
                .commit();

    }

    override fun onResume() {
        super.onResume();

        if (getContextInvalid()) {
            finish();
            return;
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == android.R.id.home) {
            attemptToClose();
            return true;
        }

        when (item.getItemId()) {
            android.R.id.home -> {
                attemptToClose();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    override fun onBackPressed() {
        attemptToClose();
    }

    /**
     * With unsaved changes the fragment shows its cancel prompt and the activity stays open.
     * Otherwise the activity finishes without calling the default back handling.
     */
    private fun attemptToClose() {
        val f = f
        if (f != null && f.hasUnsavedChanges()) {
            f.displayCancelPrompt()
            return
        }

        finish();
    }

}
