/*
 * Shows one timeline post by hosting TimelinePostDetailFragment after checking that the post
 * exists. onCreate requires a non-blank "PostID" extra and a selected event, then looks the post
 * up in the local greenDAO store. Any failure shows an error toast and finishes before the toolbar
 * or fragment is set up. The toolbar title names the poster from the event's user profile, and the
 * subtitle names the selected event.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.TimelinePostDetailFragment
import com.telrerix.eventsential.greendao.dao.TimelinePostDao
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools

class TimelinePostDetailActivity : EventBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragmentstub);

        if (getContextInvalid()) {
            finish();
            return;
        }

        val postId = getIntent().getStringExtra("PostID");
        val eventId = ESApp.instance.selectedEvent?.id;
        // Both are needed: the post id for the lookup, and the event id for finding the poster's
        // profile.
        if (postId.isNullOrBlank() || eventId == null) {
            Extensions.toast(this, R.string.ErrorUnableToLoadItem);
            finish();
            return;
        }
        
        //Validate Id
        val post = ESApp.instance.daoSession.timelinePostDao
                .queryBuilder()
                .where(TimelinePostDao.Properties.Id.eq(postId)).unique();
        // unique() yields null when no post has this id, so an unknown id ends here instead of
        // reaching the fragment.
        if (post == null) {
            Extensions.toast(this, R.string.ErrorUnableToLoadItem);
            finish();
            return;
        }
        
        //Toolbar
        val abar = setUpActionBar(findViewById<Toolbar>(R.id.toolbar), getBrandingColor(), false)
        if (abar != null) {
            
            //Title (posted by)
            val profile = Tools.locateEventUserProfile(ESApp.instance.daoSession, eventId, post.userId);
            // The title is the prefix string, a space, then given and family name; for example,
            // given name "A" and family name "B" end the title with " A B". Without a matching
            // profile the title is not set here.
            if (profile != null) {
                abar.setTitle(getString(R.string.TimelinePostToolbarTitle)
                        + " " + profile.profile.givenName
                        + " " + profile.profile.familyName);
            }
            
            //Subtitle
            val selectedEvent = ESApp.instance.selectedEvent;
            // A null selected event leaves the subtitle unset.
            if (selectedEvent != null) {
                abar.setSubtitle(
                        selectedEvent.name
                );
            }
        }
        
        //Post Detail
        val postDetailFragment = TimelinePostDetailFragment()
        var args = Bundle()
        args.putString("PostID", postId);
        // The "Refresh" flag is copied from the intent and defaults to false when absent.
        args.putBoolean("Refresh", getIntent().getBooleanExtra("Refresh", false));
        postDetailFragment.setArguments(args);
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragmentStub, postDetailFragment, "TimelinePostDetailFragment")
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
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
