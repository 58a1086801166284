/*
 * Shows the cached list of related exhibitors as a grouped list. Each row shows the name, optional
 * booth text, a disclosure arrow and a toggle icon for the exhibitor's interest level.
 * onActivityCreated prepares the icons and makes a row tap open exhibitor details through the id
 * stored as the row's tag. loadData refills the shared items list from
 * ESApp.instance.relatedExhibitorsCache, then either attaches a new adapter or notifies the
 * existing one. The adapter binds reused FrameLayout rows through a view holder, and a toggle tap
 * cycles the interest level, saves it through updateExhibitorSelection and swaps the icon.
 */
package com.telrerix.eventsential.fragment

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.greendao.Appointment
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools

import java.util.Comparator
import java.util.Date
import java.util.Locale

import timber.log.Timber

class RelatedExhibitorsFragment : RelatedContentListFragment() {

    /**
     * Built on the first loadData that gets past its early returns and kept, so later loads only
     * call notifyDataSetChanged.
     */
    private var adapter: ExhibitorsAdapter? = null
    /**
     * The adapter is given this same list instance, so clearing and refilling it in loadData
     * changes what the adapter shows.
     */
    private val items: ArrayList<GroupedListItem<Exhibitor>> = ArrayList()

    /**
     * Icon for interest level 2; unlike selected, it gets no branding tint.
     */
    private var visited: Drawable? = null

    public override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = activity ?: return
        val context = activity as Context

        // selected and unselected are fields of the parent class; selected is tinted with
        // SRC_ATOP, so the icon keeps its shape and alpha but takes the branding colour.
        unselected = AppCompatResources.getDrawable(context, R.drawable.exhibitor_unselected)
        selected = AppCompatResources.getDrawable(context, R.drawable.exhibitor_selected)
        selected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)

        visited = AppCompatResources.getDrawable(context, R.drawable.exhibitor_visited)

        // getView stores the exhibitor id as the row view's tag; a tag that is not a Long makes
        // the safe cast yield null, and the tap does nothing.
        binding.listView.setOnItemClickListener { _, view, _, _ ->
            val tag = view.tag
            val id = tag as? Long?
            if (id != null)
                openExhibitorDetails(id)
        }

    }

    override fun loadData(): Unit {

        val activity = activity ?: return

        // With no selected event the list keeps its previous contents and the adapter is left as
        // it was.
        if (ESApp.instance.selectedEvent == null)
            return

        val matches = ESApp.instance.relatedExhibitorsCache

        items.clear()
        // The first match is marked FIRST_IN_GROUP and every later one MIDDLE_OF_GROUP; three
        // matches give FIRST, MIDDLE, MIDDLE before the whole list goes to the Tools call. An
        // empty cache leaves an empty list.
        for(match in matches){
            if(items.isEmpty())
                items.add(GroupedListItem(GroupedListItemType.FIRST_IN_GROUP, match))
            else
                items.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, match))
        }
        Tools.terminatePreviousGroupIfNecessary(items)

        // A new adapter is built only when none exists; otherwise the fresh one is discarded and
        // the old adapter is notified.
        val _adapter = adapter ?: ExhibitorsAdapter(activity, R.layout.listitem_exhibitors, items)
        if (adapter == null) {
            adapter = _adapter
            binding.listView.adapter = adapter
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    private inner class ExhibitorsAdapter(private val ctx: Context, private val resource: Int, val items: ArrayList<GroupedListItem<Exhibitor>>) : ArrayAdapter<GroupedListItem<Exhibitor>>(ctx, resource, items) {

        private val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        /**
         * Returns a bare View when reading the item throws, an unbound empty FrameLayout for a
         * reused view that is not a FrameLayout, and otherwise the bound row.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)
            val listItem: Exhibitor?

            try {
                // item?.item gives a null exhibitor when getItem returned null, which the null
                // check further down handles.
                listItem = item?.item
            }
            catch(ex : NullPointerException){
                Timber.e("List item was null (position: ${position})")
                // Uses the activity when the fragment is attached, else the application context,
                // so a placeholder can still be created after detaching.
                return if(activity != null) {
                    View(activity)
                }
                else{
                    View(ESApp.instance.applicationContext)
                }
            }
            catch(ex : IndexOutOfBoundsException ){
                Timber.e(ex, "Index out of bounds")
                return if(activity != null) {
                    View(activity)
                }
                else{
                    View(ESApp.instance.applicationContext)
                }
            }
            catch(ex : Exception){
                Timber.e(ex, "Unknown exception")
                return if(activity != null) {
                    View(activity)
                }
                else{
                    View(ESApp.instance.applicationContext)
                }
            }

            val view: FrameLayout

            // The layout is inflated into a new FrameLayout with attachToRoot true, so the
            // FrameLayout is the row root that carries the holder and id tags.
            if (convertView == null) {
                view = FrameLayout(ctx)
                inflater.inflate(resource, view, true)
            } else {
                if (convertView is FrameLayout) {
                    view = convertView
                } else {
                    return FrameLayout(ctx)
                }
            }

            // If the item or its exhibitor is null, the view is returned unbound, so a reused row
            // keeps its old content and tags.
            if (item != null && !(listItem == null)) {

                val viewHolder: ExhibitorViewHolder
                val toggle: ImageView
                val name: TextView
                val details: TextView
                val arrow: ImageView
                val sectionTop: View
                val sectionBottom: View
                val divider: View
                val sectionHeader: TextView
                val topPadding: View

                // The holder is cached on the row under R.id.viewHolder, so the findViewById
                // lookups run once per row view, not on every bind.
                if (view.getTag(R.id.viewHolder) != null) {
                    viewHolder = view.getTag(R.id.viewHolder) as ExhibitorViewHolder
                    toggle = viewHolder.toggle
                    name = viewHolder.title
                    details = viewHolder.details
                    arrow = viewHolder.arrow
                    sectionTop = viewHolder.backgroundTop
                    sectionBottom = viewHolder.backgroundBottom
                    divider = viewHolder.divider
                    sectionHeader = viewHolder.sectionHeader
                    topPadding = viewHolder.topPadding
                } else {
                    toggle = view.findViewById(R.id.exhibitorToggle) as ImageView
                    name = view.findViewById(R.id.exhibitorName) as TextView
                    details = view.findViewById(R.id.exhibitorDetails) as TextView
                    arrow = view.findViewById(R.id.selectionArrow) as ImageView
                    sectionTop = view.findViewById(R.id.backgroundTop) as View
                    sectionBottom = view.findViewById(R.id.backgroundBottom) as View
                    divider = view.findViewById(R.id.divider) as View
                    sectionHeader = view.findViewById(R.id.sectionHeader) as TextView
                    topPadding = view.findViewById(R.id.topPadding) as View

                    viewHolder = ExhibitorViewHolder(toggle, arrow, name, details, sectionTop, sectionBottom, divider, sectionHeader, topPadding)

                    view.setTag(R.id.viewHolder, viewHolder)
                }

                // The group type from loadData chooses how the top and bottom backgrounds, divider
                // and top padding look.
                Tools.setGroupedListItemViews(item.type, viewHolder.backgroundTop, viewHolder.backgroundBottom, viewHolder.divider, viewHolder.topPadding)
                Extensions.hide(sectionHeader)
                // Level 1 shows selected, 2 visited, and any other value, including 0, unselected.
                when (listItem.interestLevel) {
                    1 -> toggle.setImageDrawable(selected)
                    2 -> toggle.setImageDrawable(visited)
                    else -> toggle.setImageDrawable(unselected)
                }
                // Id and level go into tags instead of being captured, so the listener reads the
                // toggle's current state; the listener is set again on every bind.
                toggle.setTag(R.id.exhibitorListItemExhibitorId, listItem.id)
                toggle.setTag(R.id.exhibitorListItemInterestLevel, listItem.interestLevel)
                toggle.setOnClickListener { v ->
                    try {
                        val listItemExhibitorId = v.getTag(R.id.exhibitorListItemExhibitorId) as? Long ?: return@setOnClickListener
                        val listItemInterestLevel = v.getTag(R.id.exhibitorListItemInterestLevel) as? Int ?: return@setOnClickListener

                        // Cycle: unselected (0) -> selected (1) -> visited (2) -> unselected
                        var targetInterestLevel = listItemInterestLevel
                        // Levels 0 and 1 step up by one; 2 or any value outside 0..2, such as 5 or
                        // -1, goes back to 0.
                        if (listItemInterestLevel in 0..1)
                            targetInterestLevel++
                        else
                            targetInterestLevel = 0

                        // Saved before the icon changes; if saving throws, the catch below skips
                        // the icon and tag update.
                        updateExhibitorSelection(listItemExhibitorId, targetInterestLevel)

                        if (targetInterestLevel == 1)
                            (v as? ImageView)?.setImageDrawable(selected)
                        else if(targetInterestLevel == 2)
                            (v as? ImageView)?.setImageDrawable(visited)
                        else
                            (v as ImageView).setImageDrawable(unselected)



                        // Only the tag is updated here, so a second tap before any rebind goes on
                        // from the new level, for example 1 to 2 to 0.
                        v.setTag(R.id.exhibitorListItemInterestLevel, targetInterestLevel)
                        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    } catch (ex: Exception) {
                        Timber.e(ex, "Exception caught while attempting to update exhibitor selection")
                    }
                }

                name.text = listItem.name

                // A booth that is null, blank or the literal text "null" hides the details line.
                if (listItem.booth.isNullOrBlank() || listItem.booth == "null")
                    Extensions.makeInvisible(details)
                else {
                    // Fills the [Booth] and [boothNumber] placeholders; a template "[Booth]
                    // [boothNumber]" with the term "Stand" and booth "A12" gives "Stand A12".
                    val boothDetailText =
                            getString(R.string.ExhibitorBooth).replace("[Booth]", EventTerminologyHelper.getExhibitorPropertyBooth(ESApp.instance)).replace("[boothNumber]", listItem.booth)

                    details.text = boothDetailText
                    Extensions.show(details)
                }

                arrow.setImageDrawable(disclosureDrawable)

                // This id is what the list's item click listener reads to open the exhibitor.
                view.tag = listItem.id
            }

            return view
        }
    }

    /**
     * Does nothing when no event is selected, since the flag is stored per event id.
     */
    private fun updateExhibitorSelection(exhibitorId: Long, interestLevel: Int) {
        val event = ESApp.instance.selectedEvent
        if (event != null)
            ESApp.instance.updateExhibitorFlag(exhibitorId, event.id, interestLevel)
    }

    private class ExhibitorViewHolder(val toggle: ImageView, val arrow: ImageView, val title: TextView, val details: TextView, val backgroundTop: View, val backgroundBottom: View, val divider: View, val sectionHeader: TextView, val topPadding: View) {

    }

    /**
     * Orders Session and Appointment objects by start time, then by trimmed, lower-cased name,
     * then by hash code.
     */
    private inner class SessionsComparator : Comparator<Any> {
        override fun compare(lhs: Any, rhs: Any): Int {

            var startTime1: Date? = null
            var normalizedName1: String? = null
            var startTime2: Date? = null
            var normalizedName2: String? = null

            if (lhs is Session) {
                startTime1 = lhs.startTime
                // Trimming drops every char up to and including space, and lower-casing uses the
                // default locale.
                normalizedName1 = lhs.name.trim { it <= ' ' }.lowercase(Locale.getDefault())
            } else if (lhs is Appointment) {
                startTime1 = lhs.startTime
                normalizedName1 = lhs.name.trim { it <= ' ' }.lowercase(Locale.getDefault())
            }

            if (rhs is Session) {
                startTime2 = rhs.startTime
                normalizedName2 = rhs.name.trim { it <= ' ' }.lowercase(Locale.getDefault())

            } else if (rhs is Appointment) {
                startTime2 = rhs.startTime
                normalizedName2 = rhs.name.trim { it <= ' ' }.lowercase(Locale.getDefault())
            }

            // Different start times decide the order. Equal or missing times fall back to the
            // names, compared ignoring case, so "alpha" comes before "Beta". An argument that is
            // neither type has no time or name and is ordered by hash code.
            return if (startTime1 != null && startTime2 != null && startTime1 != startTime2)
                startTime1.compareTo(startTime2)
            else if (normalizedName1 != null && normalizedName2 != null)
                normalizedName1.compareTo(normalizedName2, true)
            else
                lhs.hashCode().compareTo(rhs.hashCode())
        }

    }
}
