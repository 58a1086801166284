/*
 * Shows the selected event's exhibitor leads in a grouped list. onCreate starts a lead sync on the
 * IO dispatcher without waiting for it. onResume rebuilds the list from the local database and
 * then listens for the update broadcast, and onPause stops listening. loadLeads is the only place
 * that fills the shared items list, merging unfinished barcode scans with stored server leads; the
 * adapter and row holder both read that list. Tapping a row opens the detail screen with the row's
 * kind and id.
 */
package com.telrerix.eventsential.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.ListitemExhibitorModeLeadBinding
import com.telrerix.eventsential.greendao.dao.ContactlessInteractionDao
import com.telrerix.eventsential.greendao.dao.ExhibitorLeadDao
import com.telrerix.eventsential.model.ExhibitorLeadScanListItem
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Tools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import timber.log.Timber
import java.text.DateFormat

/**
 * All of the exhibitor's leads for the selected event: scans still waiting to upload and the leads
 * the server holds, newest first. Opening the screen syncs the leads; the list follows the
 * "RD_Palermo_ExhibitorLeadsUpdated" broadcast.
 */
class ExhibitorModeLeadListActivity : BaseActivity() {

    /**
     * The adapter and the holders read this list. loadLeads replaces it as a whole and then calls
     * notifyDataSetChanged, so the row count and the contents change together.
     */
    private var items: List<GroupedListItem<ExhibitorLeadScanListItem>> = emptyList()
    private val adapter = LeadsAdapter()
    /**
     * Medium date with short time. loadLeads sets its time zone to the event's display zone on
     * each load, so rows show event-local times.
     */
    private val dateFormatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
    /**
     * Stays red until onCreate reads the SystemRed colour. It is passed as the error colour for
     * the status icons of pending scans.
     */
    private var errorIconColor = Color.RED
    /**
     * One instance lives for the whole activity, so onPause unregisters the same object that
     * onResume registered.
     */
    private val receiver = LeadsReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exhibitor_mode_lead_list)

        if (getContextInvalid()) {
            finish()
            return
        }
        setUpActionBar(findViewById<Toolbar>(R.id.toolbar), getBrandingColor(), false)
        errorIconColor = ContextCompat.getColor(this, R.color.SystemRed)

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // With no selected event no sync starts, and loadLeads also returns early, so the list
        // stays empty.
        val eventId = ESApp.instance.selectedEvent?.id ?: return
        // The sync result is not awaited here. The list only changes through loadLeads in onResume
        // or in the receiver.
        CoroutineScope(Dispatchers.IO).launch {
            ESAccountManager.updateExhibitorLeads(this@ExhibitorModeLeadListActivity, eventId)
        }
    }

    override fun onResume() {
        super.onResume()
        if (getContextInvalid()) {
            finish()
            return
        }
        // Loading before registering means every return to the screen shows current data, even if
        // no broadcast arrives.
        loadLeads()
        registerReceiver(receiver, IntentFilter("RD_Palermo_ExhibitorLeadsUpdated"))
    }

    override fun onPause() {
        super.onPause()
        // If onResume finished the activity before registering, unregisterReceiver throws; the
        // catch logs it instead of crashing the pause.
        try {
            unregisterReceiver(receiver)
        } catch (e: Exception) {
            Timber.e(e, "Failed to unregister leads update receiver")
        }
    }

    private fun loadLeads() {
        val selectedEvent = ESApp.instance.selectedEvent ?: return
        // This must be set before rows bind, because LeadHolder formats timestamps with this
        // formatter.
        dateFormatter.timeZone = Tools.getEventDisplayTimezone(this, selectedEvent)
        // The exhibitor is the one the user represents at this event; 0 matches no leads.
        val exhibitorId = try {
            // optLong gives 0 when the key is absent, and malformed JSON is caught below. For
            // example, {"exhibitorID":42} yields 42.
            selectedEvent.exhibitorRepresentation?.let { JSONObject(it).optLong("exhibitorID") } ?: 0L
        } catch (e: Exception) {
            Timber.e(e, "Failed to parse exhibitor representation object")
            0L
        }

        // Pending means any status other than "successful", so failed scans stay listed beside
        // queued ones. Only exhibitor-lead barcode scans of this event count.
        val pendingScans = ESApp.instance.daoSession.contactlessInteractionDao.queryBuilder()
            .where(
                ContactlessInteractionDao.Properties.EventId.eq(selectedEvent.id),
                ContactlessInteractionDao.Properties.Status.notEq("successful"),
                ContactlessInteractionDao.Properties.Type.eq("ExhibitorLead"),
                ContactlessInteractionDao.Properties.Medium.eq("BarcodeScan")
            )
            .list()
        val serverLeads = ESApp.instance.daoSession.exhibitorLeadDao.queryBuilder()
            .where(
                ExhibitorLeadDao.Properties.EventId.eq(selectedEvent.id),
                ExhibitorLeadDao.Properties.ExhibitorId.eq(exhibitorId)
            )
            .list()
        // Merges both sources sorted by timestamp, with both trailing arguments passed as null.
        // Each result carries a group type that LeadHolder uses for row backgrounds.
        items = ExhibitorLeadScanListItem.combine(pendingScans, serverLeads,
            ExhibitorLeadScanListItem.Companion.SortMode.TIMESTAMP, null, null)
        adapter.notifyDataSetChanged()
    }

    private fun openLeadDetail(item: ExhibitorLeadScanListItem) {
        val intent = Intent(this, ExhibitorModeLeadDetailActivity::class.java)
        // The detail screen reads the id as a String for pending scans and a Long for leads.
        val pending = item.pendingScan
        if (pending != null) {
            intent.putExtra("ContentType", "Pending")
            intent.putExtra("id", pending.id)
        } else {
            intent.putExtra("ContentType", "Lead")
            // A row with neither a pending scan nor a lead sends 0 as the id.
            intent.putExtra("id", item.lead?.id ?: 0L)
        }
        intent.putExtra("ContextEventID", ESApp.instance.selectedEvent?.id)
        startActivity(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow simply closes this screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private inner class LeadsAdapter : RecyclerView.Adapter<LeadHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            LeadHolder(ListitemExhibitorModeLeadBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        /**
         * Indexes items directly, which relies on items and notifyDataSetChanged staying in step.
         */
        override fun onBindViewHolder(holder: LeadHolder, position: Int) = holder.bind(items[position])

        override fun getItemCount() = items.size
    }

    private inner class LeadHolder(val row: ListitemExhibitorModeLeadBinding) : RecyclerView.ViewHolder(row.root) {
        fun bind(groupedItem: GroupedListItem<ExhibitorLeadScanListItem>) {
            val item = groupedItem.item
            row.name.showText(item.name)
            row.title.showText(item.title)
            row.company.showText(item.organization)
            val timestamp = item.timestamp
            // Rows without a timestamp hide the field. Otherwise the "[time]" placeholder in the
            // string is replaced with the formatted time.
            if (timestamp != null) {
                row.timestamp.showText(getString(R.string.ExhibitorModeScannedOn)
                    .replace("[time]", dateFormatter.format(timestamp)))
            } else {
                row.timestamp.hide()
            }
            val pending = item.pendingScan
            // A pending scan gets a status icon from Tools, using gray, black and the error
            // colour. A server lead always shows a black cloud-done icon and no pending label.
            if (pending != null) {
                Tools.configureContactlessInteractionStatusIcon(pending, row.uploadStatus, Color.LTGRAY, Color.BLACK, errorIconColor)
                row.pendingLabel.show()
            } else {
                row.uploadStatus.setImageResource(R.drawable.cloud_done)
                row.uploadStatus.setColorFilter(Color.BLACK)
                row.pendingLabel.hide()
            }
            row.disclosure.setColorFilter(getBrandingColor())
            // The group type decides which top and bottom backgrounds, divider and padding show,
            // so rows in one group look joined.
            Tools.setGroupedListItemViews(groupedItem.type, row.backgroundTop, row.backgroundBottom, row.divider, row.topPadding)
            // The listener is set again on every bind, so a recycled row opens the item it
            // currently shows.
            row.container.setOnClickListener { openLeadDetail(item) }
        }
    }

    inner class LeadsReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only a successful update for the selected event changes the list.
            if (intent.getLongExtra("EventID", 0L) == ESApp.instance.selectedEvent?.id &&
                intent.getBooleanExtra("Success", false)) {
                // Receivers registered without a handler run on the main thread, so the list can
                // be rebuilt and redrawn here.
                loadLeads()
            }
        }
    }
}
