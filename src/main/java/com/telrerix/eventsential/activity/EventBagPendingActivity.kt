/*
 * Lists the selected event's contactless interactions whose status is "unsent", as one grouped
 * list. Each onResume re-reads them from the DAO session, rebuilds `items` with group-position
 * types and refreshes the adapter. `ItemsAdapter` and `ItemHolder` read the activity's `items`,
 * `df`, `displayTimeZone` and `brandingColor` directly, so the list and formatter must be set
 * before binding. `setTimeZone` runs before each rebuild, so rows show times in the event's
 * display zone rather than the device's.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.ActivityEventbagPendingBinding
import com.telrerix.eventsential.greendao.ContactlessInteraction
import com.telrerix.eventsential.greendao.dao.ContactlessInteractionDao
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools

import java.text.DateFormat
import java.util.ArrayList
import java.util.TimeZone

class EventBagPendingActivity : EventBaseActivity() {

    private lateinit var binding: ActivityEventbagPendingBinding
    /**
     * Shared with the adapter, which indexes into it by position, so every change must be followed
     * by a notify call, as in onResume.
     */
    private val items = ArrayList<GroupedListItem<ContactlessInteraction>>()
    private val adapter = ItemsAdapter()
    /**
     * Starts as the device zone and is replaced in setTimeZone. It feeds the zone label next to
     * each formatted time.
     */
    private var displayTimeZone = TimeZone.getDefault()
    /**
     * Medium date with short time. Its time zone is overwritten in setTimeZone so the formatted
     * text and the zone label agree.
     */
    private val df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityEventbagPendingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Checked after the layout is set, so an invalid context closes the screen before the
        // toolbar and list are configured.
        if (contextInvalid) {
            finish()
            return
        }

        setUpActionBar(binding.toolbar.toolbar, brandingColor, false)

        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.itemAnimator = DefaultItemAnimator()
    }

    override fun onResume() {
        super.onResume()

        // Checked again on every resume, so returning to an invalid context closes the screen
        // instead of querying.
        if (contextInvalid) {
            finish()
            return
        }

        // Without a selected event this returns before `items` is cleared, so the previous rows
        // stay on screen.
        val eventId = ESApp.getInstance().selectedEvent?.id ?: return
        setTimeZone()

        items.clear()

        val session = ESApp.getInstance().daoSession
        // Filters only by event id and the literal status "unsent". No ordering is requested, so
        // rows appear in the order `list()` returns.
        val unsentInteractions = session.contactlessInteractionDao
                .queryBuilder()
                .where(
                        ContactlessInteractionDao.Properties.EventId.eq(eventId),
                        ContactlessInteractionDao.Properties.Status.eq("unsent")
                )
                .list()

        // The first row opens the group and the rest continue it. For example, three interactions
        // give FIRST_IN_GROUP, MIDDLE_OF_GROUP, MIDDLE_OF_GROUP. No interactions give no rows.
        for (interaction in unsentInteractions) {
            if (items.isEmpty()) {
                items.add(GroupedListItem(GroupedListItemType.FIRST_IN_GROUP, interaction))
            } else {
                items.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, interaction))
            }
        }

        // Runs on the finished list, including an empty one, before the adapter redraws.
        Tools.terminatePreviousGroupIfNecessary(items)
        adapter.notifyDataSetChanged()
    }

    private fun setTimeZone() {
        // With no selected event, the previous zone and formatter setting are kept.
        val event = ESApp.getInstance().selectedEvent ?: return
        displayTimeZone = Tools.getEventDisplayTimezone(this, event)
        df.timeZone = displayTimeZone
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private inner class ItemsAdapter : RecyclerView.Adapter<ItemHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.listitem_eventbag_pending, parent, false)
            return ItemHolder(view)
        }

        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            holder.bindResult(items[position])
        }

        override fun getItemId(position: Int): Long = items[position].hashCode().toLong()

        override fun getItemCount(): Int = items.size
    }

    private inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var item: GroupedListItem<ContactlessInteraction>? = null
        private val name: TextView = itemView.findViewById(R.id.name)
        private val details: TextView = itemView.findViewById(R.id.details)
        private val icon: ImageView = itemView.findViewById(R.id.icon)
        private val disclosure: ImageView = itemView.findViewById(R.id.selectionArrow)
        private val backgroundTop: View = itemView.findViewById(R.id.backgroundTop)
        private val backgroundBottom: View = itemView.findViewById(R.id.backgroundBottom)
        private val divider: View = itemView.findViewById(R.id.divider)
        private val topPadding: View = itemView.findViewById(R.id.topPadding)

        fun bindResult(newItem: GroupedListItem<ContactlessInteraction>) {
            item = newItem

            // The row's background halves, divider and top padding are chosen from its position
            // type in the group.
            Tools.setGroupedListItemViews(newItem.type, backgroundTop, backgroundBottom, divider, topPadding)

            icon.setColorFilter(brandingColor)
            disclosure.setColorFilter(brandingColor)

            // A null, empty or whitespace-only label falls back to the default title string.
            name.text = newItem.item.label?.takeIf { it.isNotBlank() }
                ?: getString(R.string.EventBagPendingDefaultTitle)

            val occurredOn = newItem.item.occurredOn
            if (occurredOn != null) {
                // The zone label is computed for the interaction's own instant, so the text reads
                // as the formatted date and time followed by a space and that label.
                val occurredText = df.format(occurredOn) + " " + Tools.getTimeZoneLabel(displayTimeZone, occurredOn)
                Extensions.showText(details, occurredText)
            } else {
                Extensions.hide(details)
            }

            // Matches on exact type strings. Any other value, including null, shows the QR scan
            // icon.
            val iconResId = when (newItem.item.type) {
                "ExhibitorLead" -> R.drawable.nav_exhibitors
                "SessionCheckin" -> R.drawable.nav_schedule
                "BusinessCardExchange" -> R.drawable.ic_business_card
                else -> R.drawable.ic_qr_scan
            }
            icon.setImageResource(iconResId)
        }
    }
}
