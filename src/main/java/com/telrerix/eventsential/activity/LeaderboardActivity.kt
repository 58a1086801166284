/*
 * Opens a leaderboard for a dashboard card. The card's "id" extra selects the toolbar title and a
 * ranking-metric label by substring match, tested in a fixed order where the first hit wins. For
 * example, "MostSelectedExhibitor" fails the "MostSelectedSession" test and lands in the fourth
 * branch. The content type must be one of four known values, otherwise the activity finishes. The
 * type, the metric and the title and content extras then go to LeaderboardFragment.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.LeaderboardFragment
import com.telrerix.eventsential.util.EventTerminologyHelper
import timber.log.Timber

/**
 * An activity to show a ranking of the top most-popular items of the event.
 */
class LeaderboardActivity : EventBaseActivity() {
    /**
     * Only assigned inside the action-bar block, so it stays null when the action bar is null or
     * no id pattern matches, and the fragment then receives null.
     */
    private var rankingMetric: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragmentstub)
        if (getContextInvalid()) {
            finish()
            return
        }

        val id = this.intent.getStringExtra("id")
        val contentType = this.intent.getStringExtra("ContentType")
        val title = this.intent.getStringExtra("Title")
        val content = this.intent.getStringExtra("Content")

        //Set up action bar.
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        val branding = brandingColor
        val actionBar = setUpActionBar(toolbar, branding, false)
        actionBar?.let { bar ->
            if (!id.isNullOrEmpty()) {
                // contains() lets ids with extra prefixes or suffixes still match.
                if (id.contains("MostSelectedSession")) {
                    // The "[Session]" placeholder is replaced with the event's singular session
                    // term.
                    bar.setTitle(
                        getString(R.string.DashboardCardTitleMostSelectedSession)
                            .replace(
                                "[Session]", EventTerminologyHelper.getSessionName(
                                    ESApp.getInstance(),
                                    EventTerminologyHelper.TerminologyStyle.SINGULAR
                                )
                            )
                    )
                    rankingMetric = "Most Selected"
                }
                else if (id.contains("MostDiscussedSession")) {
                    bar.setTitle(
                        getString(R.string.DashboardCardTitleMostDiscussedSession)
                            .replace(
                                "[Session]", EventTerminologyHelper.getSessionName(
                                    ESApp.getInstance(),
                                    EventTerminologyHelper.TerminologyStyle.SINGULAR
                                )
                            )
                    )
                    rankingMetric = "Most Discussed"
                }
                else if (id.contains("MostLikedSessions")) {
                    bar.setTitle(
                        getString(R.string.DashboardCardTitleMostLikedSession)
                            .replace(
                                "[Session]", EventTerminologyHelper.getSessionName(
                                    ESApp.getInstance(),
                                    EventTerminologyHelper.TerminologyStyle.SINGULAR
                                )
                            )
                    )
                    rankingMetric = "Most Liked"
                }
                else if (id.contains("MostSelectedExhibitor")) {
                    // The "[Exhibitor]" placeholder is replaced with the event's singular
                    // exhibitor term. The metric label is the same as for sessions; the content
                    // type tells the two apart.
                    bar.setTitle(
                        getString(R.string.DashboardCardTitleMostSelectedExhibitor)
                            .replace(
                                "[Exhibitor]", EventTerminologyHelper.getExhibitorName(
                                    ESApp.getInstance(),
                                    EventTerminologyHelper.TerminologyStyle.SINGULAR
                                )
                            )
                    )
                    rankingMetric = "Most Selected"
                }
                else if (id.contains("TopContributor")) {
                    bar.setTitle(getString(R.string.DashboardCardTitleTopContributor))
                    rankingMetric = "Top Contributor"
                }
                else if (id.contains("EventGamification")) {
                    bar.setTitle(getString(R.string.DashboardCardTitleTopContributor))
                    rankingMetric = "Game Score"
                }
            }
        }

        //Verify inputs.
        if (contentType.isNullOrEmpty()) {
            Timber.e("Item type is required.")
            finish()
            return
        }
        // Exact, case-sensitive match against the four accepted type strings.
        when (contentType) {
            "Session", "Exhibitor", "Contributor", "Game Participant" -> {
                //Known
            }
            else -> {
                Timber.e("Item type was unrecognized: $contentType")
                finish()
                return
            }
        }

        //Create fragment.
        val f = LeaderboardFragment()
        val args = Bundle()
        args.putString("ContentType", contentType)
        args.putString("RankingMetric", rankingMetric)
        args.putString("Title", title)
        args.putString("Content", content)
        f.setArguments(args)
        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.fragmentStub, f, "LeaderboardFragment")
            .commit()
    }

    override fun onResume() {
        super.onResume()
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
