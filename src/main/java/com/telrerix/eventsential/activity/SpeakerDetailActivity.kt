/*
 * Shows one speaker's details by hosting SpeakerDetailFragment in the stub layout and titling the
 * toolbar from the speaker record. onCreate reads the speaker and session ids from the launching
 * intent and passes both unchanged to the fragment. It then reads the lazy speaker property to
 * fill in the toolbar title and subtitle. The ids must be set before speaker is first read,
 * because the lazy load runs only once. The toolbar home button finishes the activity.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.SpeakerDetailFragment
import com.telrerix.eventsential.greendao.Speaker

class SpeakerDetailActivity : EventBaseActivity() {

    private var speakerId: Long = 0;
    private var sessionId: Long = 0;
    /**
     * Loaded on first access and then cached, so reading it before speakerId is set would keep the
     * result for id 0. It is null when no row matches.
     */
    private val speaker: Speaker? by lazy {ESApp.instance.daoSession.speakerDao.load(speakerId) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragmentstub)
        
        // Checked right after setContentView, so the activity ends before any intent or database
        // work when getContextInvalid() reports true.
        if (getContextInvalid()) {
            finish()
            return
        }

        // A missing extra yields 0, which is forwarded as is to the fragment and used for the
        // lookup.
        speakerId = getIntent().getLongExtra("SpeakerID", 0)
        sessionId = getIntent().getLongExtra("SessionID", 0)
        
        //Tool bar
        val brandingColor = getBrandingColor();
        val abar = setUpActionBar(findViewById<Toolbar>(R.id.toolbar), brandingColor, false)
        
        val f = SpeakerDetailFragment()
        val args = Bundle()
        args.putLong("SpeakerID", speakerId);
        args.putLong("SessionID", sessionId);
        f.arguments = args;

        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragmentStub, f, "SpeakerDetailFragment")
                .commit();

        //Title
        if (abar != null) {
            // Copied to a local val so the null check can smart-cast it, which a delegated
            // property does not allow.
            val speaker = speaker;
            if (speaker != null) {
                abar.title = speaker.name;
                
                var subtitle: String = ""
                // The subtitle is "title, company", or whichever one exists, and blank values or
                // the literal text "null" count as absent. Example: title "CTO" with a blank
                // company gives "CTO"; title "null" with company "Lab" gives "Lab".
                if (!speaker.title.isNullOrBlank() && speaker.title != "null") {
                    subtitle = speaker.title
                    if (!speaker.company.isNullOrBlank() && speaker.company != "null") {
                        subtitle += ", " + speaker.company
                    }
                } else if (!speaker.company.isNullOrBlank() && speaker.company != "null") {
                    subtitle = speaker.company
                }
                
                // When neither part is present the subtitle is set to null rather than to an empty
                // string.
                if (!subtitle.isNullOrEmpty()) {
                    abar.subtitle = subtitle;
                } else {
                    abar.subtitle = null;
                }
            }
        }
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
