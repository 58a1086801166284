/*
 * Shows the selected event's game leaderboard rules in a web view, built from the stored
 * configuration as the rules text followed by an HTML table of the enabled point-earning
 * activities. The update receiver is registered in onResume and unregistered in onPause, so only
 * broadcasts that arrive while the fragment is resumed trigger a reload. Each load reads the
 * configuration afresh. The view binding is valid only between onCreateView and onDestroyView.
 */
package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.FragmentGameLeaderboardRulesBinding
import com.telrerix.eventsential.util.Tools

class GameLeaderboardRulesFragment : BaseFragment() {

    private var _binding: FragmentGameLeaderboardRulesBinding? = null
    /**
     * Throws if used outside the window between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!

    private lateinit var receiver: DataUpdateReceiver

    inner class DataUpdateReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // Reloads only when the broadcast's EventID matches the selected event's id and
            // Success is true; a missing EventID reads as 0.
            if (activity != null && ESApp.instance.selectedEvent != null) {
                val event = ESApp.instance.selectedEvent
                val selectedEventUpdated = (event != null && intent.getLongExtra("EventID", 0) == event.id)

                if (selectedEventUpdated) {
                    val success = intent.getBooleanExtra("Success", false)

                    if (success) {
                        loadData()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
        // One receiver per fragment instance, so the same object is registered in onResume and
        // unregistered in onPause.
        receiver = DataUpdateReceiver()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentGameLeaderboardRulesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        val currentActivity = activity ?: return
        currentActivity.registerReceiver(receiver, IntentFilter("RD_Palermo_GameLeaderboardUpdated"))
        // Loads on every resume, so changes made while paused still appear.
        loadData()
    }

    override fun loadData() {
        val eventId = ESApp.instance.selectedEvent?.id
        // With no configuration for the event id, returns and leaves the web view as it was.
        val config = ESApp.instance.daoSession.gameLeaderboardConfigurationDao.load(eventId) ?: return

        // Null or blank rules text falls back to the default string resource.
        val rules = if (config.rulesText.isNullOrBlank()) getString(R.string.GameLeaderboardDefaultRules) else config.rulesText

        // Each included activity adds a label and points pair; a null flag counts as excluded
        // because it is compared with true.
        val activities = mutableListOf<Pair<String, Int>>()
        if (config.includeSessionEvaluation == true) activities.add(Pair(getString(R.string.GameLeaderboardSessionEvaluations), config.pointsPerSessionEvaluation))
        if (config.includeExhibitorCheckin == true) activities.add(Pair(getString(R.string.GameLeaderboardExhibitorCheckins), config.pointsPerExhibitorCheckin))
        if (config.includeExhibitorScan == true) activities.add(Pair(getString(R.string.GameLeaderboardExhibitorScans), config.pointsPerExhibitorScan))
        if (config.includeBusinessCard == true) activities.add(Pair(getString(R.string.GameLeaderboardBusinessCards), config.pointsPerBusinessCard))
        if (config.includeSessionCheckin == true) activities.add(Pair(getString(R.string.GameLeaderboardSessionCheckins), config.pointsPerSessionCheckin))
        if (config.includeTimelineLike == true) activities.add(Pair(getString(R.string.GameLeaderboardTimelineLikes), config.pointsPerTimelineLike))

        // An empty list adds nothing, not even the disclaimer. Otherwise rows are sorted by
        // points, highest first, and joined with fold: (A,5), (B,10), (C,5) become B 10, A 5, C 5.
        val ptsTable =
            if (activities.isEmpty()) ""
            else "<hr style=\"border: none; border-top: 1px solid #D1D1D6; margin: 1.5em 0;\">\n" +
                "<table style=\"width:100%\">\n" +
                    "<tr>\n" +
                    "  <th style=\"font-weight: 600; text-align: left;\">Activity</th>\n" +
                    "  <th style=\"font-weight: 600; text-align: right;\">Points Each</th>\n" +
                    "</tr>" +
                    activities
                        // Highest point values first, ties ordered by activity name
                        .sortedWith(Comparator<Pair<String, Int>> { first, second -> second.second.compareTo(first.second) }.thenBy { it.first })
                        .fold("") { acc, act -> acc + """
          <tr>
            <td>${act.first}</td>
            <td align="right">${act.second}</td>
          </tr>
          """.trimIndent()
                        } +
                    """
        </table>
        <p style="margin-top: 2em; font-size: smaller; font-style: italic; color: #8E8E92;">${getString(R.string.GameLeaderboardProcessingDisclaimer)}</p>
        """.trimIndent()

        binding.rulesWebView.settings.setSupportZoom(false)
        // The rules and table are joined, passed through Tools.limitHtmlImageWidth and loaded as
        // UTF-8 HTML with no base URL.
        binding.rulesWebView.loadDataWithBaseURL(null, Tools.limitHtmlImageWidth(rules + ptsTable), "text/html", "UTF-8", null)
    }

    override fun onPause() {
        val currentActivity = activity ?: return
        // Matches the registration made in onResume.
        currentActivity.unregisterReceiver(receiver)
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view is not kept alive by the fragment.
        _binding = null
    }
}
