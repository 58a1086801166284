package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.FragmentAlertsBinding
import com.telrerix.eventsential.greendao.dao.AlertDao
import com.telrerix.eventsential.greendao.dao.BeaconMessageDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools

import java.text.DateFormat
import java.util.Date

import timber.log.Timber

/**
 * The event's announcements: its active Alert rows and the beacon messages received at the
 * venue, newest first, with EventAlertDetailFragment as the detail (over the list on phones, in
 * the detail pane on tablets).
 */
class AlertsFragment : BaseFragment() {
    private var _binding: FragmentAlertsBinding? = null
    private val binding: FragmentAlertsBinding
        get() = _binding!!

    /**
     * One announcement row: an alert (alertId) or a beacon message (beaconMessageId), the other
     * id 0.
     */
    private class AlertRow(
        val alertId: Long,
        val beaconMessageId: Long,
        val title: String?,
        val date: Date?,
        val seen: Boolean
    )

    private var autoOpenItemId: Long? = null
    private var showUnreadOnly: Boolean = false
    private var showUnreadButton: MenuItem? = null
    private var showAllButton: MenuItem? = null
    private val alerts: ArrayList<GroupedListItem<AlertRow>> = arrayListOf()
    private var adapter: AlertsAdapter? = null
    private lateinit var receiver: AlertsUpdateReceiver
    private var unreadDrawable: Drawable? = null
    private var disclosureDrawable: Drawable? = null
    private var disclosureDrawableFilled: Drawable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An announcement a notification answered is opened once it shows in the list.
        val id = arguments?.getLong("InResponseToAlertId", 0L) ?: 0L
        if (id > 0L) {
            autoOpenItemId = id
        }
        setHasOptionsMenu(true)
        receiver = AlertsUpdateReceiver()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentAlertsBinding.inflate(inflater, container, false)
        binding.listView.setOnItemClickListener { _, _, position, _ ->
            val row = alerts.getOrNull(position)?.item ?: return@setOnItemClickListener
            adapter?.selected = row
            adapter?.notifyDataSetChanged()
            openAlertDetails(row.alertId, row.beaconMessageId)
        }
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity ?: return
        unreadDrawable = AppCompatResources.getDrawable(activity, R.drawable.unread_normal)
        disclosureDrawable = AppCompatResources.getDrawable(activity, R.drawable.ic_disclosure)
        disclosureDrawableFilled = AppCompatResources.getDrawable(activity, R.drawable.ic_disclosure_filled)
    }

    override fun onStart() {
        super.onStart()
        ESApp.instance.selectedEvent?.let {
            Analytics.logView_announcements(null, it)
        }
    }

    override fun onResume() {
        super.onResume()
        activity?.registerReceiver(receiver, IntentFilter("RD_Palermo_AlertsUpdated"))

        val color = brandingColor
        unreadDrawable?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        disclosureDrawable?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        disclosureDrawableFilled?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)

        loadAlerts()
    }

    override fun onPause() {
        try {
            activity?.unregisterReceiver(receiver)
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to unregister receiver")
        }
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        // A view made again (back from the phone detail) needs its adapter set again.
        adapter = null
    }

    override fun loadData() {
        loadAlerts()
    }

    private fun loadAlerts() {
        val activity = activity ?: return
        val event = ESApp.instance.selectedEvent ?: return
        if (_binding == null) return

        try {
            val daoSession = ESApp.instance.daoSession
            val alertQuery = daoSession.alertDao.queryBuilder()
                .where(AlertDao.Properties.EventId.eq(event.id), AlertDao.Properties.IsActive.eq(true))
            val messageQuery = daoSession.beaconMessageDao.queryBuilder()
                .where(BeaconMessageDao.Properties.EventId.eq(event.id))
            if (showUnreadOnly) {
                alertQuery.where(AlertDao.Properties.Seen.eq(false))
                messageQuery.where(BeaconMessageDao.Properties.IsRead.eq(false))
            }

            val rows = ArrayList<AlertRow>()
            alertQuery.list().forEach {
                rows.add(AlertRow(it.id, 0L, it.title, it.datestamp, it.seen == true))
            }
            messageQuery.list().forEach {
                rows.add(AlertRow(0L, it.id, it.title, it.timestamp, it.isRead == true))
            }
            rows.sortByDescending { it.date?.time ?: 0L }

            alerts.clear()
            rows.forEach { alerts.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, it)) }
            when {
                alerts.size == 1 -> alerts.single().type = GroupedListItemType.ONLY_ITEM_IN_GROUP
                alerts.size > 1 -> {
                    alerts.first().type = GroupedListItemType.FIRST_IN_GROUP
                    alerts.last().type = GroupedListItemType.LAST_IN_GROUP
                }
            }

            if (alerts.isNotEmpty()) {
                adapter?.notifyDataSetChanged() ?: run {
                    adapter = AlertsAdapter(activity, alerts)
                    binding.listView.adapter = adapter
                }
                Extensions.hide(binding.noItems)
                Extensions.show(binding.listView)
                autoOpenItemIfNecessary()
            } else {
                Extensions.hide(binding.listView)
                Extensions.show(binding.noItems)
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception caught")
            Extensions.toast(activity, R.string.ErrorUnableToLoadNonspecific)
        }
    }

    private fun autoOpenItemIfNecessary() {
        val itemId = autoOpenItemId ?: return
        if (alerts.any { it.item.alertId == itemId }) {
            // Opened only once.
            autoOpenItemId = null
            openAlertDetails(itemId, 0L)
        }
    }

    private fun openAlertDetails(alertId: Long, beaconMessageId: Long) {
        val fm = fragmentManager ?: return
        if (ESApp.instance.isTabletMode) {
            // An existing detail pane is pointed at the new item and reloaded.
            val prevFrag = fm.findFragmentByTag(Constants.FRAGMENT_ALERT_DETAIL) as? EventAlertDetailFragment
            if (prevFrag != null) {
                prevFrag.setAlertId(alertId)
                prevFrag.setBeaconMessageId(beaconMessageId)
                prevFrag.loadDetails()
                return
            }
        }

        val fragment = EventAlertDetailFragment()
        val data = Bundle()
        data.putLong("AlertID", alertId)
        data.putLong("BeaconMessageID", beaconMessageId)
        fragment.arguments = data
        if (ESApp.instance.isTabletMode) {
            fm.beginTransaction()
                .replace(R.id.detailFragmentStub, fragment, Constants.FRAGMENT_ALERT_DETAIL)
                .commit()
        } else {
            // Phones have no detail activity for event announcements: the detail covers the list
            // and Back returns to it.
            fm.beginTransaction()
                .replace(R.id.mainFragmentStub, fragment, Constants.FRAGMENT_ALERT_DETAIL)
                .addToBackStack(Constants.FRAGMENT_ALERT_DETAIL)
                .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.alerts, menu)
        showUnreadButton = menu.findItem(R.id.showUnread)
        showAllButton = menu.findItem(R.id.showAll)
        showUnreadButton?.let { Extensions.showIf(it, showUnreadOnly) }
        showAllButton?.let { Extensions.showIf(it, !showUnreadOnly) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.showUnread) {
            // showUnread leaves unread-only mode; showAll enters it, as in OrgAlertsFragment.
            showUnreadOnly = false
            showUnreadButton?.isVisible = false
            showAllButton?.isVisible = true
            loadAlerts()
            activity?.let { Extensions.toast(it, R.string.ToastShowingAllItems) }
        } else if (item.itemId == R.id.showAll) {
            showUnreadOnly = true
            showUnreadButton?.isVisible = true
            showAllButton?.isVisible = false
            loadAlerts()
            activity?.let { Extensions.toast(it, R.string.ToastShowingUnreadItems) }
        }
        return super.onOptionsItemSelected(item)
    }

    private inner class AlertsAdapter(ctx: Context, items: ArrayList<GroupedListItem<AlertRow>>) :
        ArrayAdapter<GroupedListItem<AlertRow>>(ctx, R.layout.listitem_alerts, items) {
        var selected: AlertRow? = null

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val result = convertView as? LinearLayout
                ?: LinearLayout(context).also { LayoutInflater.from(context).inflate(R.layout.listitem_alerts, it, true) }
            val item = getItem(position) ?: return result
            val row = item.item

            Tools.setGroupedListItemViews(
                item.type,
                result.findViewById(R.id.backgroundTop),
                result.findViewById(R.id.backgroundBottom),
                result.findViewById(R.id.divider),
                result.findViewById(R.id.topPadding)
            )
            Extensions.hide(result.findViewById<View>(R.id.progress))
            Extensions.hide(result.findViewById<View>(R.id.alertImportant))
            result.findViewById<TextView>(R.id.alertTitle).text = row.title

            val details = result.findViewById<TextView>(R.id.alertDatestamp)
            val event = ESApp.instance.selectedEvent
            if (row.date != null && event != null) {
                val formatter = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT)
                formatter.timeZone = Tools.getEventDisplayTimezone(context, event)
                details.text = "${formatter.format(row.date)} ${Tools.getTimeZoneLabel(formatter.timeZone, row.date)}"
            } else {
                details.text = null
            }

            // The unread marker keeps its space when hidden, so the titles stay aligned.
            val unread = result.findViewById<ImageView>(R.id.alertUnread)
            unread.setImageDrawable(unreadDrawable)
            if (row.seen) Extensions.makeInvisible(unread) else Extensions.show(unread)

            val arrow = result.findViewById<ImageView>(R.id.selectionArrow)
            arrow.setImageDrawable(
                if (ESApp.instance.isTabletMode && row === selected) disclosureDrawableFilled else disclosureDrawable
            )
            return result
        }
    }

    inner class AlertsUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, data: Intent) {
            val event = ESApp.instance.selectedEvent ?: return
            if (data.getLongExtra("EventID", 0L) == event.id && data.getBooleanExtra("Success", false)) {
                loadAlerts()
            }
        }
    }
}
