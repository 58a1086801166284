/*
 * Shows the sessions related to the current item as one grouped list. Each row has a toggle that
 * adds the session to or removes it from the user's schedule, and a lock icon when the user lacks
 * the roles the session requires. loadData reads the cached related sessions and the user's roles
 * for the selected event, wraps each session as a grouped list item and hands that list to
 * SessionsAdapter. onActivityCreated must run first, because it builds the tinted toggle and lock
 * drawables that the adapter draws. Toggle clicks write interest levels through ESApp; a parent
 * session asks for confirmation and then also updates its visible child sessions.
 */
package com.telrerix.eventsential.fragment

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.collection.LongSparseArray
import androidx.core.content.ContextCompat

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.greendao.Appointment
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Tools

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray

import timber.log.Timber

class RelatedSessionsFragment : RelatedContentListFragment() {
    /**
     * Created on the first loadData and kept afterwards; later loads only call
     * notifyDataSetChanged, so the adapter must keep referring to the same items list.
     */
    private var adapter: SessionsAdapter? = null
    /**
     * Parent-session toggle icons, null until onActivityCreated; only parentSelected gets the
     * branding tint.
     */
    private var parentUnselected: Drawable? = null
    private var parentSelected: Drawable? = null
    /**
     * Both lock drawables come from the same resource and are mutated, so tinting lockSelected
     * gives it its own state apart from lockUnselected.
     */
    private var lockUnselected: Drawable? = null
    private var lockSelected: Drawable? = null
    /**
     * Shared by reference with the adapter; loadData clears and refills it in place, so a
     * notifyDataSetChanged is enough to show new content.
     */
    private val items = ArrayList<GroupedListItem<Session>>()
    /**
     * The user's roles for the selected event, refilled on every loadData; used both to unlock
     * rows and to filter child sessions before a bulk update.
     */
    private val userRoles = HashSet<String>()
    /**
     * Looked up by each row's parentSessionId; a missing or blank entry hides the relationship
     * label.
     */
    private val parentSessionNames = LongSparseArray<String>()
    /**
     * Together with dfTime and dfDayOfWeek this builds lines such as "Tue 3 Mar 10:00 – 11:00"
     * plus a zone label, all in the default locale.
     */
    private val dfDate = SimpleDateFormat("d MMM", Locale.getDefault())
    private val dfTime = DateFormat.getTimeInstance(DateFormat.SHORT)
    private val dfDayOfWeek = SimpleDateFormat("E", Locale.getDefault())

    /**
     * Replaces the "[sub-sessions]" placeholder in the parent confirmation message; it is
     * lowercased because it sits mid-sentence.
     */
    private val childSessionsLabel =
            EventTerminologyHelper.getSubSessionNameCollective(ESApp.instance).lowercase(Locale.getDefault())

    /**
     * Only passed to Tools.getTimeZoneLabel to build the zone label at the end of each date line.
     */
    private var displayTimeZone: TimeZone = TimeZone.getDefault()

    /**
     * Holds a row's child views; getView stores it on the row under R.id.viewHolder so a recycled
     * row skips the findViewById lookups.
     */
    private inner class SessionViewHolder(val toggle: ImageView, val lock: ImageView,
                                          val sessionRelationship: TextView, val title: TextView,
                                          val date: TextView, val location: TextView,
                                          val arrow: ImageView, val backgroundTop: View,
                                          val backgroundBottom: View, val divider: View,
                                          val topPadding: View)

    /**
     * resource is the row layout, inflated into a new FrameLayout for every row that is not
     * recycled.
     */
    private inner class SessionsAdapter(private val ctx: Context, private val resource: Int,
                                        val items: ArrayList<GroupedListItem<Session>>) :
            ArrayAdapter<GroupedListItem<Session>>(ctx, resource, items) {
        // Event-wide fallback text for locked rows whose own session has no locked-item
        // instructions; loadData sets it when it creates the adapter.
        var lockedItemInstructions: String? = null
        private val inflater = ctx.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Binds one session row. Besides the visible fields it stores the locked flag, the
        // instructions, the session id and the session name as tags on the row root, and the
        // session id and interest level as tags on the toggle.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val layout: View
            val sessionToggle: ImageView
            val lock: ImageView
            val sessionRelationship: TextView
            val sessionName: TextView
            val sessionDate: TextView
            val sessionLocation: TextView
            val selectionArrow: ImageView
            val backgroundTop: View
            val backgroundBottom: View
            val divider: View
            val topPadding: View
            val viewHolder: SessionViewHolder

            val groupedListItem: GroupedListItem<Session>
            val item: Session
            try {
                // A null item, a bad position or any other failure gives a blank FrameLayout
                // instead of throwing, so the list still draws.
                groupedListItem = getItem(position) ?: return FrameLayout(context)
                item = groupedListItem.item
            } catch (npe: NullPointerException) {
                Timber.e("List item was null (position: $position)")
                return FrameLayout(context)
            } catch (e: IndexOutOfBoundsException) {
                Timber.e(e, "Index out of bounds")
                return FrameLayout(context)
            } catch (e: Exception) {
                Timber.e(e, "Unknown exception")
                return FrameLayout(context)
            }

            // A recycled view is reused only if it is a FrameLayout like the ones built here; any
            // other view type gets a blank frame instead.
            if (convertView == null) {
                layout = FrameLayout(context)
                val vi: LayoutInflater
                vi = inflater
                vi.inflate(resource, layout, true)
            } else {
                if (convertView !is FrameLayout) {
                    return FrameLayout(context)
                }

                layout = convertView
            }

            // A holder tag means the row was bound before, so its child views are already known.
            if (layout.getTag(R.id.viewHolder) != null) {
                viewHolder = layout.getTag(R.id.viewHolder) as SessionViewHolder

                sessionToggle = viewHolder.toggle
                lock = viewHolder.lock
                sessionRelationship = viewHolder.sessionRelationship
                sessionName = viewHolder.title
                sessionDate = viewHolder.date
                sessionLocation = viewHolder.location
                selectionArrow = viewHolder.arrow
                backgroundTop = viewHolder.backgroundTop
                backgroundBottom = viewHolder.backgroundBottom
                divider = viewHolder.divider
                topPadding = viewHolder.topPadding
            } else {
                sessionToggle = layout.findViewById(R.id.sessionToggle)
                lock = layout.findViewById(R.id.lock)
                sessionRelationship = layout.findViewById(R.id.sessionRelationship)
                sessionName = layout.findViewById(R.id.sessionName)
                sessionDate = layout.findViewById(R.id.sessionDate)
                sessionLocation = layout.findViewById(R.id.sessionLocation)
                selectionArrow = layout.findViewById(R.id.selectionArrow)
                // The disclosure arrow is the same for every session, so it is set only once, when
                // the holder is first created.
                selectionArrow.setImageDrawable(disclosureDrawable)
                backgroundTop = layout.findViewById(R.id.backgroundTop)
                backgroundBottom = layout.findViewById(R.id.backgroundBottom)
                divider = layout.findViewById(R.id.divider)
                topPadding = layout.findViewById(R.id.topPadding)

                viewHolder = SessionViewHolder(sessionToggle, lock, sessionRelationship, sessionName, sessionDate, sessionLocation, selectionArrow, backgroundTop, backgroundBottom, divider, topPadding)

                layout.setTag(R.id.viewHolder, viewHolder)
            }

            // Sets the row's top and bottom backgrounds, divider and padding from its position in
            // the group.
            Tools.setGroupedListItemViews(groupedListItem.type, backgroundTop, backgroundBottom, divider, topPadding)

            item?.let {
                val itemName = it.name
                // The "Parent" match is case-sensitive, unlike the "Locked" check below.
                val isParent = it.relationshipType != null && it.relationshipType.equals("Parent")

                // Hidden first because a recycled row may still show the lock from its previous
                // session.
                lock.hide()

                val visibility = it.visibility
                var isLocked = false

                // A locked item stays locked unless the user holds one of its required roles
                if (!visibility.isNullOrBlank()) {
                    // Example: visibility "locked" with requirements ["speaker","staff"] and user
                    // roles {"staff"} sets isLocked and clears it again at "staff". An empty array
                    // or an unparsable string leaves the row locked, and blank requirements leave
                    // it unlocked.
                    if (visibility.equals("Locked", ignoreCase = true)) {
                        val accessRequirements = it.accessRequirements

                        if (!accessRequirements.isNullOrBlank()) {
                            isLocked = true

                            try {
                                val reqs = JSONArray(accessRequirements)

                                if (reqs.length() > 0) {
                                    for (i in 0 until reqs.length()) {
                                        val role = Tools.optString(reqs, i)

                                        if (userRoles.contains(role)) {
                                            isLocked = false
                                            break
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                Timber.e(e, "Failed to check user roles against restricted item ${it.name}")
                            }
                        }
                    }
                }

                // A session's own instructions win; blank ones fall back to the event-wide text.
                if (isLocked) {
                    lock.show()
                    var instructions = it.lockedItemInstructions

                    if (instructions.isNullOrBlank()) {
                        instructions = this.lockedItemInstructions
                    }

                    layout.setTag(R.id.locked, true)
                    layout.setTag(R.id.instructions, instructions)
                } else {
                    layout.setTag(R.id.locked, false)
                    layout.setTag(R.id.instructions, null)
                }

                // Interest level 1 shows the selected icon; any other value shows the unselected
                // one, and the lock icon is tinted the same way.
                if (isParent) {
                    if (it.interestLevel != 1) {
                        sessionToggle.setImageDrawable(parentUnselected)

                        if (isLocked) {
                            lock.setImageDrawable(lockUnselected)
                        }
                    } else {
                        sessionToggle.setImageDrawable(parentSelected)

                        if (isLocked) {
                            lock.setImageDrawable(lockSelected)
                        }
                    }
                } else {
                    if (it.interestLevel != 1) {
                        sessionToggle.setImageDrawable(unselected)

                        if (isLocked) {
                            lock.setImageDrawable(lockUnselected)
                        }
                    } else {
                        sessionToggle.setImageDrawable(selected)

                        if (isLocked) {
                            lock.setImageDrawable(lockSelected)
                        }
                    }
                }

                // The click handlers read the id and state from these tags at click time and write
                // the new state back, so the icon can flip without rebinding the row.
                sessionToggle.setTag(R.id.scheduleListItemId, it.id)
                sessionToggle.setTag(R.id.scheduleListItemIsSelected, it.interestLevel)

                sessionToggle.show()

                if (isParent) {
                    // Parent sessions go through a confirmation dialog because the change also
                    // applies to their child sessions.
                    sessionToggle.setOnClickListener {
                        try {
                            val activity = activity ?: return@setOnClickListener

                            val sessionId = it.getTag(R.id.scheduleListItemId) as Long
                            val currentSelectionState = it.getTag(R.id.scheduleListItemIsSelected) as Int

                            // State 0 becomes 1 and every other value becomes 0, and the dialog
                            // text follows the current state: 1 gives the remove wording, anything
                            // else the add wording.
                            val newSelectionState = if (currentSelectionState == 0) 1 else 0
                            var message = if (currentSelectionState == 1)
                                resources.getString(R.string.RemoveChildSessions)
                            else
                                resources.getString(R.string.AddChildSessions)
                            // Fills the placeholders in the localized string, e.g.
                            // "[parentSessionName]" becomes this session's name.
                            message = message.replace("[sub-sessions]", childSessionsLabel)
                            message = message.replace("[parentSessionName]", itemName)
                            val confirmationTextRes = if (currentSelectionState == 1) R.string.Remove else R.string.Add

                            val builder = AlertDialog.Builder(activity)
                            builder.setMessage(message)
                            builder.setNegativeButton(R.string.Cancel) { _, _ -> }
                            val imageView = it as ImageView
                            // Only on confirm: writes the parent's flag, then the flags of its
                            // visible active children, then updates the icon and tag in place
                            // without reloading the list.
                            builder.setPositiveButton(confirmationTextRes) { _, _ ->
                                updateSessionSelection(sessionId, newSelectionState)
                                updateChildSessionSelections(sessionId, newSelectionState)

                                imageView.setImageDrawable(if (newSelectionState == 1) parentSelected else parentUnselected)
                                imageView.setTag(R.id.scheduleListItemIsSelected, newSelectionState)
                                imageView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                            }

                            builder.show()
                        } catch (e: Exception) {
                            Timber.e(e, "Exception caught while attempting to update session selection")
                        }
                    }
                } else {
                    // A plain session flips at once: state 1 becomes 0 and any other value becomes
                    // 1, with no dialog.
                    sessionToggle.setOnClickListener {
                        try {
                            val sessionId = it.getTag(R.id.scheduleListItemId) as Long
                            val currentSelectionState = it.getTag(R.id.scheduleListItemIsSelected) as Int
                            val newSelectionState = if (currentSelectionState == 1) 0 else 1
                            updateSessionSelection(sessionId, newSelectionState)
                            val imageView = it as ImageView
                            imageView.setImageDrawable(if (newSelectionState == 1) selected else unselected)
                            imageView.setTag(R.id.scheduleListItemIsSelected, newSelectionState)
                            imageView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                        } catch (e: Exception) {
                            Timber.e(e, "Exception caught while attempting to update session selection")
                        }
                    }
                }
            }

            sessionName.showText(item.name)

            // LongSparseArray.get returns null for an id that has no entry, which then hides the
            // label.
            val parentSessionName = parentSessionNames.get(item.parentSessionId)

            if (!parentSessionName.isNullOrBlank()) {
                val labelText = resources.getString(R.string.ParentSessionIdentifier)
                val relationshipText = labelText.replace("[parentSessionName]", parentSessionName)
                sessionRelationship.showText(relationshipText)
                sessionRelationship.setTextColor(ContextCompat.getColor(ctx, R.color.MaterialSecondaryTextColor))
            } else {
                if (item.relationshipType != null && item.relationshipType.equals("Parent")) {
                    sessionRelationship.hide()
                } else {
                    sessionRelationship.hide()
                }
            }

            val dayOfWeek = dfDayOfWeek.format(item.startTime)
            val date = dfDate.format(item.startTime)
            val startTime = dfTime.format(item.startTime)
            val endTime = dfTime.format(item.endTime)

            // For example "Tue" + "3 Mar" + "10:00" + "11:00" gives "Tue 3 Mar 10:00 &ndash;
            // 11:00" followed by the zone label.
            val dateString = "$dayOfWeek $date $startTime &ndash; $endTime ${Tools.getTimeZoneLabel(displayTimeZone, item.startTime)}"

            // The &ndash; entity in dateString is turned into a dash only because the text goes
            // through fromHtml.
            sessionDate.text = Tools.fromHtml(dateString)

            sessionLocation.showText(item.location)

            // The list's item click listener reads this id tag to open the session details.
            layout.setTag(R.id.scheduleListItemId, item.id)
            layout.setTag(R.id.scheduleListItemName, item.name)
            return layout
        }
    }

    /**
     * Builds the toggle and lock drawables before any row is bound and wires row clicks to the
     * session detail screen.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = activity ?: return

        parentUnselected = AppCompatResources.getDrawable(activity, R.drawable.parent_session_unselected)
        parentSelected = AppCompatResources.getDrawable(activity, R.drawable.parent_session_selected)
        // Only the selected variants get brandingColor, so a chosen session stands out in the
        // event's colour.
        parentSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)

        lockUnselected = AppCompatResources.getDrawable(activity, R.drawable.ic_menu_locked)?.mutate()
        lockSelected = AppCompatResources.getDrawable(activity, R.drawable.ic_menu_locked)?.mutate()
        lockSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)

        unselected = AppCompatResources.getDrawable(activity, R.drawable.schedule_unselected)
        selected = AppCompatResources.getDrawable(activity, R.drawable.schedule_selected)
        selected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)

        // The blank fallback rows from getView carry no id tag, so the safe cast gives null and a
        // click on them does nothing.
        binding.listView.onItemClickListener = AdapterView.OnItemClickListener { _, view, _, _ ->
            val sessionId = view.getTag(R.id.scheduleListItemId) as? Long

            if (sessionId != null) {
                openSessionDetails(sessionId)
            }
        }
    }

    /**
     * Rebuilds the rows from ESApp.instance.relatedSessionsCache; nothing happens when the
     * fragment is detached or no event is selected.
     */
    override fun loadData() {
        val activity = activity ?: return
        val selectedEvent = ESApp.instance.selectedEvent ?: return

        // Roles are reloaded before the rows are rebuilt so lock checks and child filtering use
        // the current roles.
        userRoles.clear()
        userRoles.addAll(Tools.getUserRoles(selectedEvent.id))

        val sessions = ESApp.instance.relatedSessionsCache

        items.clear()

        // All sessions form one group: the first is FIRST_IN_GROUP and the rest are
        // MIDDLE_OF_GROUP, in cache order.
        for (session in sessions) {
            if (items.isEmpty()) {
                items.add(GroupedListItem(GroupedListItemType.FIRST_IN_GROUP, session))
            } else {
                items.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, session))
            }
        }

        // The grouped list is then passed to Tools.terminatePreviousGroupIfNecessary before any
        // row is bound.
        Tools.terminatePreviousGroupIfNecessary(items)

        // lockedItemInstructions is read from the event only when the adapter is created, not on
        // later reloads.
        if (adapter == null) {
            adapter = SessionsAdapter(activity, R.layout.listitem_schedule, items)
            adapter?.lockedItemInstructions = selectedEvent.lockedItemInstructions
            binding.listView.adapter = adapter
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Writes one session's interest level for the selected event; nothing happens when no event is
     * selected.
     */
    private fun updateSessionSelection(sessionId: Long, interestLevel: Int) {
        val selectedEvent = ESApp.instance.selectedEvent ?: return
        ESApp.instance.updateSessionFlag(sessionId, selectedEvent.id, interestLevel)
    }

    /**
     * Loads the active sessions whose parent is parentSessionId, drops those hidden from the
     * user's roles, and bulk-writes the same interest level to the rest.
     */
    private fun updateChildSessionSelections(parentSessionId: Long, interestLevel: Int) {
        val selectedEvent = ESApp.instance.selectedEvent ?: return

        val childSessions = ESApp.instance.daoSession.sessionDao.queryBuilder()
                .where(SessionDao.Properties.ParentSessionId.eq(parentSessionId), SessionDao.Properties.IsActive.eq(true)).list()

        val visibleChildSessions = Extensions.removeHidden(childSessions, userRoles)

        ESApp.instance.bulkUpdateSessionFlags(visibleChildSessions, parentSessionId, selectedEvent.id, interestLevel)
    }

    /**
     * Orders Sessions and Appointments by start time and falls back to their names when a date is
     * missing or both dates are equal; any other type has neither date nor name.
     */
    private inner class SessionsComparator : Comparator<Any> {
        override fun compare(lhs: Any, rhs: Any): Int {
            var leftDate: Date? = null
            var rightDate: Date? = null
            var leftName: String? = null
            var rightName: String? = null

            if (lhs is Session) {
                leftDate = lhs.startTime
                // trim with it <= ' ' strips spaces and control characters, so " Keynote" and
                // "keynote" compare as equal names.
                leftName = lhs.name.trim { it <= ' ' }.lowercase(Locale.getDefault())
            } else if (lhs is Appointment) {
                leftDate = lhs.startTime
                leftName = lhs.name.trim { it <= ' ' }.lowercase(Locale.getDefault())
            }

            if (rhs is Session) {
                rightDate = rhs.startTime
                rightName = rhs.name.trim { it <= ' ' }.lowercase(Locale.getDefault())
            } else if (rhs is Appointment) {
                rightDate = rhs.startTime
                rightName = rhs.name.trim { it <= ' ' }.lowercase(Locale.getDefault())
            }

            // Example: two sessions both starting at 10:00, named "Beta" and "alpha", sort with
            // "alpha" first by name.
            return if (leftDate == null || rightDate == null || leftDate == rightDate) {
                if (leftName != null && rightName != null) {
                    leftName.compareTo(rightName, ignoreCase = true)
                } else compare(lhs.hashCode(), rhs.hashCode())

            } else {
                leftDate.compareTo(rightDate)
            }

        }
    }
}
