/*
 * Lists the selected event's active event bag items of one type, newest first, as one grouped list
 * with dates in the event's display time zone. Subclasses choose only the stored type, the icon,
 * the title and the intent a row opens. The base class owns the query, the grouping and the
 * adapter. onCreate builds the toolbar and RecyclerView, and onResume refills the shared items
 * list from the database and notifies the adapter, so changes made elsewhere show on return.
 */
package com.telrerix.eventsential.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.greendao.EventBagItem
import com.telrerix.eventsential.greendao.dao.EventBagItemDao
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools
import java.text.DateFormat
import java.util.TimeZone

/**
 * The event bag's check-ins of one type (bagItemType), newest first, rebuilt on every resume.
 * A row opens the checked-in item.
 */
abstract class EventBagCheckinsActivity : EventBaseActivity() {

    /**
     * The stored Type value the query filters on, such as "ExhibitorCheckin".
     */
    protected abstract val bagItemType: String
    protected abstract val iconResId: Int
    protected abstract fun screenTitle(): String
    /**
     * Builds the screen a row opens for its check-in's otherItemId; eventId is the check-in's own
     * event.
     */
    protected abstract fun detailIntent(itemId: Long, eventId: Long): Intent

    /**
     * Filled only in onResume and read directly by the adapter, so every refill must be followed
     * by a notify.
     */
    private val items = ArrayList<GroupedListItem<EventBagItem>>()
    private val adapter = ItemsAdapter()
    /**
     * Set in onResume before rows bind, because both the formatter and the per-row time zone label
     * use it.
     */
    private var displayTimeZone = TimeZone.getDefault()
    /**
     * One formatter, with a medium date and a short time, shared by all rows; its time zone is
     * reassigned in onResume.
     */
    private val df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eventbag_checkins)

        if (contextInvalid) {
            finish()
            return
        }
        setUpActionBar(findViewById<Toolbar>(R.id.toolbar), brandingColor, false)
        title = screenTitle()

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        if (contextInvalid) {
            finish()
            return
        }
        // Without a selected event, the list keeps its previous contents and nothing is queried.
        val event = ESApp.getInstance().selectedEvent ?: return
        displayTimeZone = Tools.getEventDisplayTimezone(this, event)
        df.timeZone = displayTimeZone

        // Cleared first so repeated resumes do not append duplicate rows.
        items.clear()
        // Only active rows of this event and type are shown. In the descending sort, rows with no
        // addedOn come after all dated ones.
        val checkins = ESApp.getInstance().daoSession.eventBagItemDao.queryBuilder()
            .where(
                EventBagItemDao.Properties.EventId.eq(event.id),
                EventBagItemDao.Properties.Type.eq(bagItemType),
                EventBagItemDao.Properties.IsActive.eq(true)
            )
            .list()
            .sortedByDescending { it.addedOn }
        for (checkin in checkins) {
            // The first row starts the group and every later row is a middle row. For three
            // check-ins that gives FIRST, MIDDLE, MIDDLE before Tools adjusts the group's end.
            items.add(GroupedListItem(
                if (items.isEmpty()) GroupedListItemType.FIRST_IN_GROUP else GroupedListItemType.MIDDLE_OF_GROUP,
                checkin))
        }
        Tools.terminatePreviousGroupIfNecessary(items)
        adapter.notifyDataSetChanged()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private inner class ItemsAdapter : RecyclerView.Adapter<ItemHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ItemHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.listitem_eventbag_pending, parent, false))

        /**
         * Binding reads the shared list by position, so the list and the adapter's count always
         * agree after a notify.
         */
        override fun onBindViewHolder(holder: ItemHolder, position: Int) = holder.bindResult(items[position])

        override fun getItemCount(): Int = items.size
    }

    private inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val name: TextView = itemView.findViewById(R.id.name)
        private val details: TextView = itemView.findViewById(R.id.details)
        private val icon: ImageView = itemView.findViewById(R.id.icon)
        private val disclosure: ImageView = itemView.findViewById(R.id.selectionArrow)
        private val backgroundTop: View = itemView.findViewById(R.id.backgroundTop)
        private val backgroundBottom: View = itemView.findViewById(R.id.backgroundBottom)
        private val divider: View = itemView.findViewById(R.id.divider)
        private val topPadding: View = itemView.findViewById(R.id.topPadding)

        fun bindResult(newItem: GroupedListItem<EventBagItem>) {
            Tools.setGroupedListItemViews(newItem.type, backgroundTop, backgroundBottom, divider, topPadding)
            // Icon and arrow are tinted on every bind, because recycled holders may come from any
            // row.
            icon.setImageResource(iconResId)
            icon.setColorFilter(brandingColor)
            disclosure.setColorFilter(brandingColor)

            val checkin = newItem.item
            name.text = checkin.name
            val addedOn = checkin.addedOn
            // Shown or hidden explicitly on each bind, so a recycled holder never keeps another
            // row's time.
            if (addedOn != null) {
                Extensions.showText(details, df.format(addedOn) + " " + Tools.getTimeZoneLabel(displayTimeZone, addedOn))
            } else {
                Extensions.hide(details)
            }
            itemView.setOnClickListener {
                // A check-in with no linked item stays clickable but opens nothing.
                val itemId = checkin.otherItemId ?: return@setOnClickListener
                startActivity(detailIntent(itemId, checkin.eventId))
            }
        }
    }
}

/**
 * Exhibitors the user checked in at.
 */
class EventBagExhibitorCheckinsActivity : EventBagCheckinsActivity() {
    override val bagItemType = "ExhibitorCheckin"
    override val iconResId = R.drawable.nav_exhibitors

    /**
     * The literal "[Exhibitor]" placeholder, matched case-sensitively, is swapped for the event's
     * singular exhibitor term.
     */
    override fun screenTitle(): String = getString(R.string.EventBagExhibitorCheckins).replace("[Exhibitor]",
        EventTerminologyHelper.getExhibitorName(this, EventTerminologyHelper.TerminologyStyle.SINGULAR), false)

    override fun detailIntent(itemId: Long, eventId: Long): Intent =
        Intent(this, ExhibitorDetailActivity::class.java)
            .putExtra("ExhibitorID", itemId)
            .putExtra("ContextEventID", eventId)
}

/**
 * Sessions the user checked in to.
 */
class EventBagSessionCheckinsActivity : EventBagCheckinsActivity() {
    override val bagItemType = "SessionCheckin"
    override val iconResId = R.drawable.nav_schedule

    /**
     * The literal "[Session]" placeholder is swapped for the event's singular session term.
     */
    override fun screenTitle(): String = getString(R.string.EventBagSessionCheckins).replace("[Session]",
        EventTerminologyHelper.getSessionName(this, EventTerminologyHelper.TerminologyStyle.SINGULAR), false)

    override fun detailIntent(itemId: Long, eventId: Long): Intent =
        Intent(this, SessionDetailActivity::class.java)
            .putExtra("SessionID", itemId)
            .putExtra("ContextEventID", eventId)
}
