/*
 * Shows the selected event's active event bag items as rows of business cards, exhibitor check-ins
 * and session check-ins, plus a row for unsent contactless interactions, each with a count badge.
 * The fragment reloads counts from the greenDAO session and redraws on every onResume. The counts
 * are fields, so the click handlers read whatever the last resume stored. The binding exists only
 * between onCreateView and onDestroyView.
 */
package com.telrerix.eventsential.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.EventBagBusinessCardsActivity
import com.telrerix.eventsential.activity.EventBagExhibitorCheckinsActivity
import com.telrerix.eventsential.activity.EventBagPendingActivity
import com.telrerix.eventsential.activity.EventBagSessionCheckinsActivity
import com.telrerix.eventsential.databinding.FragmentEventbagBinding
import com.telrerix.eventsential.greendao.EventBagItem
import com.telrerix.eventsential.greendao.dao.ContactlessInteractionDao
import com.telrerix.eventsential.greendao.dao.EventBagItemDao
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIf
import java.util.Locale

class EventBagFragment : BaseFragment() {
    private var _binding: FragmentEventbagBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so only call it while the view
     * exists.
     */
    private val binding get() = _binding!!

    /**
     * These counts are never reset, so if the selected event has no id, onResume redraws with the
     * previous values.
     */
    private var numBusinessCards = 0
    private var numExhibitorCheckins = 0
    private var numSessionCheckins = 0
    private var numPending = 0
    private var items: List<EventBagItem> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentEventbagBinding.inflate(inflater, container, false)

        // Each handler reads the count fields when clicked, not when the listener is set.
        binding.businessCardsRow.setOnClickListener { openBusinessCards() }
        binding.exhibitorCheckinsRow.setOnClickListener { openExhibitorCheckins() }
        binding.sessionCheckinsRow.setOnClickListener { openSessionCheckins() }
        binding.pendingRow.setOnClickListener { openPending() }

        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // Returns before any binding access when the fragment is not attached.
        val activity = activity ?: return

        binding.businessCardsIcon.setColorFilter(brandingColor)
        binding.exhibitorCheckinsIcon.setColorFilter(brandingColor)
        binding.sessionCheckinsIcon.setColorFilter(brandingColor)
        binding.pendingIcon.setColorFilter(brandingColor)
        binding.businessCardsDisclosure.setColorFilter(brandingColor)
        binding.exhibitorCheckinsDisclosure.setColorFilter(brandingColor)
        binding.sessionCheckinsDisclosure.setColorFilter(brandingColor)
        binding.pendingDisclosure.setColorFilter(brandingColor)

        val selectedEvent = ESApp.instance.selectedEvent
        val eventId = selectedEvent?.id
        if (eventId != null) {
            // Loads every active item for the event into memory, replacing the previous list.
            items = ESApp.instance.daoSession.eventBagItemDao.queryBuilder()
                .where(EventBagItemDao.Properties.EventId.eq(eventId), EventBagItemDao.Properties.IsActive.eq(true))
                .list()
            // Types are matched exactly, and an item of any other type counts toward no row.
            numBusinessCards = items.count { it.type == "BusinessCard" }
            numExhibitorCheckins = items.count { it.type == "ExhibitorCheckin" }
            numSessionCheckins = items.count { it.type == "SessionCheckin" }

            // buildCount counts in the database without loading rows, and the Long result is
            // narrowed to Int.
            numPending = ESApp.instance.daoSession.contactlessInteractionDao.queryBuilder()
                .where(
                    ContactlessInteractionDao.Properties.EventId.eq(eventId),
                    ContactlessInteractionDao.Properties.Status.eq("unsent")
                ).buildCount().count().toInt()
        }

        binding.businessCardsRow.showIf(numBusinessCards > 0)
        // A divider shows only between two visible rows. For example, with cards 2, exhibitors 0
        // and sessions 3, divider1 shows and divider2 stays hidden.
        binding.divider1.showIf(numBusinessCards > 0 && (numExhibitorCheckins > 0 || numSessionCheckins > 0))
        binding.exhibitorCheckinsRow.showIf(numExhibitorCheckins > 0)
        binding.divider2.showIf(numExhibitorCheckins > 0 && numSessionCheckins > 0)
        binding.sessionCheckinsRow.showIf(numSessionCheckins > 0)
        // With ignoreCase false, the placeholder must match the string resource's case exactly or
        // no substitution happens.
        binding.exhibitorCheckinsLabel.text = getString(R.string.EventBagExhibitorCheckins).replace(
            "[Exhibitor]", EventTerminologyHelper.getExhibitorName(activity, EventTerminologyHelper.TerminologyStyle.SINGULAR), false)
        binding.sessionCheckinsLabel.text = getString(R.string.EventBagSessionCheckins).replace(
            "[Session]", EventTerminologyHelper.getSessionName(activity, EventTerminologyHelper.TerminologyStyle.SINGULAR), false)

        // Badges are filled even for hidden rows.
        binding.businessCardsBadge.text = numBusinessCards.toString()
        binding.exhibitorCheckinsBadge.text = numExhibitorCheckins.toString()
        binding.sessionCheckinsBadge.text = numSessionCheckins.toString()

        // Collective terms are lowercased in the default locale before they are placed in the help
        // text.
        binding.help.text = getString(R.string.EventBagHelp)
            .replace("[sessions]",
                EventTerminologyHelper.getSessionName(activity, EventTerminologyHelper.TerminologyStyle.COLLECTIVE).lowercase(
                    Locale.getDefault()
                ), false)
            .replace("[exhibitors]",
                EventTerminologyHelper.getExhibitorName(activity, EventTerminologyHelper.TerminologyStyle.COLLECTIVE).lowercase(
                    Locale.getDefault()
                ), false)

        // The pending badge is updated only when its row is shown.
        if (numPending > 0) {
            binding.pendingRow.show()
            binding.pendingHelp.show()
            binding.pendingBadge.text = numPending.toString()
        } else {
            binding.pendingRow.hide()
            binding.pendingHelp.hide()
        }
    }

    // Item row click handlers.

    private fun openBusinessCards() {
        val activity = activity ?: return
        // Repeats the visibility rule, so a click on an empty category opens nothing.
        if (numBusinessCards == 0) return
        startActivity(Intent(activity, EventBagBusinessCardsActivity::class.java))
    }

    private fun openExhibitorCheckins() {
        val activity = activity ?: return
        if (numExhibitorCheckins == 0) return
        startActivity(Intent(activity, EventBagExhibitorCheckinsActivity::class.java))
    }

    private fun openSessionCheckins() {
        val activity = activity ?: return
        if (numSessionCheckins == 0) return
        startActivity(Intent(activity, EventBagSessionCheckinsActivity::class.java))
    }

    private fun openPending() {
        val activity = activity ?: return
        if (numPending == 0) return
        startActivity(Intent(activity, EventBagPendingActivity::class.java))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment keeps no views once its view is destroyed.
        _binding = null
    }
}
