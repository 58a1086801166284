/*
 * Shows the prize heading and HTML prize text from the stored game leaderboard configuration for
 * the selected event, falling back to string resources when either field is blank. loadData reads
 * the configuration and renders the text in a WebView; it runs on every onResume and again when a
 * broadcast reports a successful update for the selected event. The receiver is registered in
 * onResume and unregistered in onPause, so updates are heard only while the page is resumed.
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
import com.telrerix.eventsential.databinding.FragmentGameLeaderboardPrizesBinding
import com.telrerix.eventsential.util.Tools

class GameLeaderboardPrizesFragment: BaseFragment() {

    private var _binding: FragmentGameLeaderboardPrizesBinding? = null

    // This property is only valid between onCreateView and onDestroyView
    private val binding get() = _binding!!

    /**
     * See [DataUpdateReceiver].
     */
    private var receiver: DataUpdateReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(false)

        // One receiver instance is made per fragment and reused across every resume and pause, so
        // unregister gets the same object that was registered.
        receiver = DataUpdateReceiver()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentGameLeaderboardPrizesBinding.inflate(inflater, container, false)
        val root: View = binding.root
        return root
    }

    override fun onResume() {
        super.onResume()

        val activity = this.activity ?: return

        // Register for results from the game leaderboard configuration sync.
        activity.registerReceiver(receiver, IntentFilter("RD_Palermo_GameLeaderboardUpdated"))

        loadData()
    }

    /**
     * Refreshes all of the UI elements with the latest data from
     * the database.
     */
    override fun loadData() {
        // The id may be null here; it is passed to load as it is.
        val eventId = ESApp.instance.selectedEvent?.id

        // With no stored configuration the current view content is left unchanged.
        val config = ESApp.instance.daoSession.gameLeaderboardConfigurationDao
            .load(eventId) ?: return

        binding.prizesHeading.text = if (!config.prizesTitle.isNullOrBlank()) {
            config.prizesTitle
        } else {
            getString(R.string.GameLeaderboardPrizesHeading)
        }

        val html = if (!config.prizesText.isNullOrBlank()) {
            config.prizesText
        } else {
            getString(R.string.GameLeaderboardDefaultPrizes)
        }!!

        binding.rulesWebView.settings.setSupportZoom(false)
        // The HTML is loaded as UTF-8 text/html with a null base URL after passing through
        // Tools.limitHtmlImageWidth.
        binding.rulesWebView?.loadDataWithBaseURL(
            null, Tools.limitHtmlImageWidth(html), "text/html", "UTF-8", null
        )
    }

    override fun onPause() {
        val activity = this.activity ?: return

        // Don't listen for results from the game leaderboard configuration sync.
        activity.unregisterReceiver(receiver)
        // The receiver is removed before the superclass pause runs.
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Refreshes all UI elements. Should be used when data is refreshed
     * in `onResume()` and the UI should be synced with the data.
     */
    inner class DataUpdateReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            if (this@GameLeaderboardPrizesFragment.activity == null) {
                return
            }

            if (ESApp.instance.selectedEvent == null) {
                return
            }

            val isForSelectedEvent = ESApp.instance.selectedEvent.let { curEvent ->
                val intentEventId = intent.getLongExtra("EventID", 0L)
                curEvent != null && curEvent.id != null && intentEventId == curEvent.id
            }

            if (isForSelectedEvent == false) {
                return
            }

            // A missing Success extra counts as a failure, so loadData is not called.
            val dataUpdateSuccess = intent.getBooleanExtra("Success", false)

            if (dataUpdateSuccess) {
                this@GameLeaderboardPrizesFragment.loadData()
            }
        }
    }

}
