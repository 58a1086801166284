/*
 * Shows a four-page tabbed game leaderboard for the selected event and keeps it in step with a
 * background sync. onActivityCreated builds the pager adapter once, links it to the tab strip and
 * tints the header and tab outline with brandingColor. onResume registers a broadcast receiver,
 * asks ESApp to update the leaderboard, then fills the sponsor header from the stored
 * configuration. When a successful update arrives for the same event, the receiver reruns
 * setUpHeader and calls notifyDataSetChanged, which rebinds pages so each page fragment reloads
 * its data; onPause unregisters the receiver.
 */
package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.adapter.FragmentViewHolder

import com.google.android.material.tabs.TabLayoutMediator
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.FragmentGameLeaderboardContainerBinding
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools

class GameLeaderboardContainerFragment : BaseFragment() {

    private var _binding: FragmentGameLeaderboardContainerBinding? = null

    // This property is only valid between onCreateView & onDestroyView
    private val binding get() = _binding!!

    /**
     * Created in onActivityCreated; the null check there means the pager setup and tab mediator
     * run only while this is still null.
     */
    private var tabsAdapter: TabsAdapter? = null

    /**
     * See [DataUpdateReceiver].
     */
    private var receiver = DataUpdateReceiver()

    /**
     * Records whether onResume got as far as registerReceiver, since it returns early without
     * registering when there is no activity or no selected event id; onPause only unregisters
     * after a matching register.
     */
    private var isReceiverRegistered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentGameLeaderboardContainerBinding.inflate(inflater, container, false)
        val root: View = binding.root
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = this.activity ?: return

        if (tabsAdapter == null) {
            tabsAdapter = TabsAdapter(activity)
            // Swiping is turned off, so pages change only by tapping a tab.
            binding.pager.isUserInputEnabled = false
            binding.pager.adapter = tabsAdapter

            // Titles follow the same position order as TabsAdapter.createFragment; with four items
            // the else branch covers position 3, the prizes page.
            TabLayoutMediator(binding.tabs, binding.pager) { tab, position ->
                tab.text = when (position) {
                    0 -> getString(R.string.GameLeaderboardTabRanking)
                    1 -> getString(R.string.GameLeaderboardTabMyStats)
                    2 -> getString(R.string.GameLeaderboardTabRules)
                    else -> getString(R.string.GameLeaderboardTabPrizes)
                }
            }.attach()
        }

        // Style header.

        val colorFilter = PorterDuffColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        // The header drawable is tinted with SRC_ATOP, which keeps its shape and alpha but paints
        // it in brandingColor.
        val ctx = activity as Context

        val backgroundDrawable =
            AppCompatResources.getDrawable(ctx, R.drawable.game_leaderboard_header_background)
        backgroundDrawable?.colorFilter = colorFilter
        binding.header.background = backgroundDrawable

        // Style tabs.

        binding.tabs.setSelectedTabIndicatorColor(brandingColor)

        val tabsBackgroundDrawable =
            AppCompatResources.getDrawable(ctx, R.drawable.game_leaderboard_tabs_outline)
        // If the resource is not a GradientDrawable the cast gives null, so no stroke is set and
        // the tabs background becomes null.
        val tabsBackgroundGradientDrawable = (tabsBackgroundDrawable as? GradientDrawable)
        // The outline stroke is 1 dp wide, converted to pixels for this device.
        tabsBackgroundGradientDrawable?.setStroke(
            Tools.convertDipsIntoPx(ctx, 1), brandingColor
        )
        binding.tabs.background = tabsBackgroundGradientDrawable
    }

    override fun onResume() {
        super.onResume()

        val activity = this.activity ?: return

        // Without a selected event id, nothing is registered, no update is requested and the
        // header is left as it is.
        val eventId = ESApp.instance.selectedEvent?.id ?: return

        // Register for results from the game leaderboard sync.
        activity.registerReceiver(
            receiver, IntentFilter("RD_Palermo_GameLeaderboardUpdated")
        )
        isReceiverRegistered = true

        // Refresh game leaderboard data for the selected event.
        ESApp.instance.updateGameLeaderboard(activity, eventId)

        // Fills the header from whatever configuration is stored now; the receiver calls it again
        // once the sync succeeds.
        setUpHeader()
    }

    /**
     * Built from the activity, so page fragments live in the activity's supportFragmentManager,
     * which is where onBindViewHolder looks them up.
     */
    private inner class TabsAdapter(ctx: FragmentActivity) :
        FragmentStateAdapter(ctx) {

        /**
         * Any position outside 0 to 3, or an exception while constructing a page, falls back to a
         * ranking page.
         */
        override fun createFragment(position: Int): Fragment {
            return try {
                when (position) {
                    0 -> GameLeaderboardRankingFragment()
                    1 -> GameLeaderboardMyStatsFragment()
                    2 -> GameLeaderboardRulesFragment()
                    3 -> GameLeaderboardPrizesFragment()
                    else -> GameLeaderboardRankingFragment()
                }
            } catch (ex: Exception) {
                GameLeaderboardRankingFragment()
            }
        }

        override fun getItemCount(): Int {
            return 4
        }

        /**
         * Item ids equal positions, so containsItem accepts ids 0 to itemCount minus 1; for
         * example id 3 is kept and id 4 is not.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun onBindViewHolder(
            holder: FragmentViewHolder, position: Int, payloads: MutableList<Any>
        ) {
            super.onBindViewHolder(holder, position, payloads)

            // Sync data in each tab with any that may have changed.
            val activity = this@GameLeaderboardContainerFragment.activity ?: return
            val manager = activity.supportFragmentManager
            // FragmentStateAdapter tags each page "f" plus its item id, and ids equal positions,
            // so "f2" finds the rules page; if no fragment is found or it is not a BaseFragment,
            // loadData is skipped.
            val fragment = manager.findFragmentByTag("f$position") as? BaseFragment
            fragment?.loadData()
        }

        override fun containsItem(itemId: Long): Boolean {
            val target = itemId.toInt()
            return 0 <= target && target < itemCount
        }
    }

    private fun setUpHeader() {
        val activity = this.activity ?: return
        val eventId = ESApp.instance.selectedEvent?.id ?: return

        val config = ESApp.instance.daoSession.gameLeaderboardConfigurationDao
            .load(eventId) ?: return

        // The header is hidden when the sponsor image URL and title are both null or blank.
        if (config.sponsorImageUrl.isNullOrBlank() && config.sponsorTitle.isNullOrBlank()) {
            Extensions.hide(binding.header)
            return
        }

        Extensions.show(binding.header)

        Extensions.showText(binding.sponsorText, config.sponsorTitle)

        if (!config.sponsorImageUrl.isNullOrBlank()) {

            val picasso = PicassoHttp.getInstance(activity)

            // If no Picasso instance is returned the image is not loaded, but the image view is
            // still shown.
            picasso?.load(config.sponsorImageUrl)?.into(binding.sponsorImage)

            Extensions.show(binding.sponsorImage)
        } else {
            Extensions.hide(binding.sponsorImage)
        }
    }

    override fun onPause() {
        super.onPause()

        val activity = this.activity ?: return

        // Don't listen for results from the game leaderboard sync.
        if (isReceiverRegistered) {
            activity.unregisterReceiver(receiver)
            isReceiverRegistered = false
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this the binding getter throws, so view access must stay between onCreateView and
        // onDestroyView.
        _binding = null
    }

    /**
     * Refreshes all UI elements. Should be used when data is refreshed
     * in `onResume()` and the UI should be synced with the data.
     */
    inner class DataUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            if (this@GameLeaderboardContainerFragment.activity == null) {
                return
            }

            if (ESApp.instance.selectedEvent == null) {
                return
            }

            val isForSelectedEvent = ESApp.instance.selectedEvent.let { curEvent ->
                val longExtra = intent.getLongExtra("EventID", 0L)
                curEvent != null && curEvent.id != null && longExtra == curEvent.id
            }

            if (isForSelectedEvent == false) {
                return
            }

            // A missing Success extra counts as a failure, so nothing is refreshed.
            val dataUpdateSuccess = intent.getBooleanExtra("Success", false)

            if (dataUpdateSuccess) {
                this@GameLeaderboardContainerFragment.setUpHeader()

                // Notify tabs adapter that content has changed so that tab fragments can reload.
                this@GameLeaderboardContainerFragment.tabsAdapter?.notifyDataSetChanged()
            }
        }
    }
}
