/*
 * Shows the selected event's sessions and appointments as one list, ordered by time and grouped by
 * start date, and lets the user select sessions, open details and share the schedule or notes.
 * loadData does the work on each refresh. It rebuilds the role, parent-name, child-count and
 * speaker-name caches. It then builds greenDAO queries from the agenda state, notes toggle and tag
 * filters, drops hidden sessions, applies the search, and sorts and groups the result into
 * scheduleItems. ScheduleAdapter renders that same list and writes id, name, appointment and lock
 * tags onto each row; the list's click listener reads those tags back to open a detail screen or,
 * in picker mode, return the session to the caller. onResume must call loadTags before loadData,
 * because loadData stops when the filter panel adapter does not exist yet.
 */
package com.telrerix.eventsential.fragment

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.collection.LongSparseArray
import androidx.core.content.ContextCompat

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.AccessDeniedActivity
import com.telrerix.eventsential.activity.AppointmentDetailActivity
import com.telrerix.eventsential.activity.AppointmentEditActivity
import com.telrerix.eventsential.activity.SessionDetailActivity
import com.telrerix.eventsential.databinding.FragmentScheduleBinding
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.dialog.ShareFormatDialog
import com.telrerix.eventsential.export.AppointmentExporter
import com.telrerix.eventsential.export.NotesExporter
import com.telrerix.eventsential.export.SessionExporter
import com.telrerix.eventsential.greendao.Appointment
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.greendao.SessionSpeaker
import com.telrerix.eventsential.greendao.Speaker
import com.telrerix.eventsential.greendao.Tag
import com.telrerix.eventsential.greendao.dao.AppointmentDao
import com.telrerix.eventsential.greendao.dao.ExhibitorDao
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.greendao.dao.SessionSpeakerDao
import com.telrerix.eventsential.greendao.dao.SessionTagDao
import com.telrerix.eventsential.greendao.dao.SpeakerDao
import com.telrerix.eventsential.greendao.dao.TagGroupDao
import com.telrerix.eventsential.model.FilterListItem
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Extensions.appendLinebreak
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone

import org.greenrobot.greendao.query.Query
import org.greenrobot.greendao.query.WhereCondition
import org.json.JSONArray

import timber.log.Timber

/**
 * The lifecycle steps build on each other. onCreate reads the arguments and creates the receivers.
 * onCreateView wires the list and filter views. onActivityCreated loads the row drawables and
 * configures the control panel. onResume tints the drawables, registers the receivers and loads
 * tags and data. Rows bound before onResume has run show untinted drawables.
 */
class ScheduleFragment : FilterableListFragment() {
    private var _binding: FragmentScheduleBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; _binding is set to null in onDestroyView,
     * so reading binding after that throws.
     */
    private val binding get() = _binding!!
    /**
     * This list is shared with ScheduleAdapter. loadData clears and refills this same instance, so
     * notifyDataSetChanged is enough to show new rows without building a new adapter. Indices in
     * this list are list positions, which upNextPosition relies on.
     */
    private val scheduleItems = arrayListOf<GroupedListItem<Any>>()
    /**
     * Holds the user's roles for the selected event and is refilled on every loadData.
     * Hidden-session filtering, lock checks in getView, child-selection updates and the exports
     * all read the set left by the latest load.
     */
    private val userRoles = HashSet<String>()
    /**
     * Set from the IsPickerMode argument. When true, a tap returns the session to the calling
     * activity instead of opening details, and the selection toggles get no click listeners.
     */
    private var isPickerMode: Boolean = false
    private var disableNestedScrolling: Boolean = false
    private var adapter: ScheduleAdapter? = null
    /**
     * Index in scheduleItems of the first item that starts after the moment of the last non-empty
     * load, or -1 when no item does. getView draws the up-next strip above that row, and both jump
     * buttons scroll to it.
     */
    private var upNextPosition = -1
    /**
     * The wanted visibility of each jump button. onScroll and loadData set these flags;
     * updateJumpControlsVisibility applies them.
     */
    private var shouldShowJumpControlsTop = true
    private var shouldShowJumpControlsBottom = true
    /**
     * Copied from Tools.shouldShowYear for the event on every load; when true, section headers use
     * the format that includes the year.
     */
    private var shouldShowYear: Boolean = false
    private var selected: Drawable?= null
    private var unselected: Drawable?= null
    private var parentSelected: Drawable?= null
    private var parentUnselected: Drawable?= null
    /**
     * Read once, when the fragment object is constructed, using the application instance as
     * context. The lowercase copy below fills the [sub-sessions] placeholders.
     */
    private val childSessionsLabel = EventTerminologyHelper.getSubSessionNameCollective(ESApp.instance)
    private val childSessionsLabelLowercase = childSessionsLabel.lowercase(Locale.getDefault())
    private var disclosureDrawable: Drawable? = null
    private var disclosureDrawableFilled: Drawable? = null
    private var skipArrowUp: Drawable? = null
    private var skipArrowDown: Drawable? = null
    private var getParentSession: Query<Session>? = null
    /**
     * Maps a parent session id to how many of its children pass removeHidden and are selected
     * (interest level 1). loadData rebuilds it; getView uses it to pick the parent artwork and
     * fill the selected count.
     */
    private val selectedChildCounts = LongSparseArray<Int>()
    /**
     * Maps a parent session id to its name, so a child row can name its parent.
     */
    private val parentSessionNames = LongSparseArray<String>()
    /**
     * Maps a session id to its speakers' names joined by spaces, for example "Ada Lovelace Alan
     * Turing", so a search can match a session by speaker.
     */
    private val sessionSpeakerNames = LongSparseArray<String>()
    private lateinit var eventReceiver: EventDataUpdateReceiver
    private lateinit var scheduleReceiver: ScheduleUpdateReceiver
    /**
     * The zone used by every formatter and time zone label. setTimeZone replaces it with the
     * event's display zone; the device default applies only until the first load.
     */
    private var displayTimeZone: TimeZone = TimeZone.getDefault()

    /**
     * The selected and unselected locks are two separate copies of one icon. Each is mutated in
     * onActivityCreated, so the two different color filters set in onResume do not land on shared
     * drawable state.
     */
    private var lockUnselected: Drawable? = null
    private var lockSelected: Drawable? = null
    private var check: Drawable? = null

    /**
     * Formats the current time on the jump buttons and the up-next strip; setTimeZone moves it
     * into displayTimeZone together with the other formatters.
     */
    private val shortTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
    /**
     * Besides its use in row subtitles, this formatter's output is the grouping key in loadData.
     * Items whose start times fall on the same calendar day in displayTimeZone therefore share a
     * section.
     */
    private val dfDate = DateFormat.getDateInstance(DateFormat.MEDIUM)
    private val dfTime = DateFormat.getTimeInstance(DateFormat.SHORT)
    private val dfDayOfWeek = SimpleDateFormat("E", Locale.getDefault())
    private val dfSectionHeader = SimpleDateFormat("EEE d MMM", Locale.getDefault())
    private val dfSectionHeaderWithYear = SimpleDateFormat("EEE d MMM yyyy", Locale.getDefault())
    /**
     * The full date format and this short time format are passed to the exporters, so shared text
     * spells out each date in full.
     */
    private val dfExportDate = DateFormat.getDateInstance(DateFormat.FULL)
    private val dfExportTime = DateFormat.getTimeInstance(DateFormat.SHORT)

    /**
     * Arguments are optional; without them both flags stay false. The two receivers are created
     * once here and reused for every register/unregister cycle in onResume and onPause.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
        if (arguments != null) {
            isPickerMode = requireArguments().getBoolean("IsPickerMode", false)
            disableNestedScrolling = requireArguments().getBoolean("DisableNestedScrolling", false)
        }
        eventReceiver = EventDataUpdateReceiver()
        scheduleReceiver = ScheduleUpdateReceiver()
    }

    /**
     * Inflates the layout and wires the list's click and scroll listeners and both jump buttons.
     * The filter panel views are attached before the root is returned.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        _binding = FragmentScheduleBinding.inflate(inflater, container, false)

        binding.listView.setOnItemClickListener { _, view, _, _ ->
            val id = view.getTag(R.id.scheduleListItemId) as? Long ?: return@setOnItemClickListener
            val name = view.getTag(R.id.scheduleListItemName) as? String ?: ""
            val isAppointment = view.getTag(R.id.scheduleListItemIsAppointment) as? Boolean ?: false
            val isLocked = view.getTag(R.id.locked) as? Boolean ?: false
            val instructions = view.getTag(R.id.instructions) as? String

            // In picker mode, appointments cannot be chosen and only show an error toast. A
            // session is returned as SessionID and SessionName with RESULT_OK, and the host
            // activity then finishes.
            if (isPickerMode) {
                if (isAppointment) {
                    activity?.let {
                        it.toast(R.string.ErrorTimelinePostTriedToTagAppointment)
                    }
                } else {
                    activity?.let {
                        val resultIntent = Intent()
                            .putExtra("SessionID", id)
                            .putExtra("SessionName", name)
                        it.setResult(Activity.RESULT_OK, resultIntent)
                        it.finish()
                    }
                }
            } else {
                // On tablets the tapped item is remembered and the list is redrawn, so getView
                // draws the filled disclosure arrow on that row.
                if (ESApp.instance.isTabletMode) {
                    adapter?.selectedId = id
                    adapter?.selectedItemIsAppointment = isAppointment
                    adapter?.notifyDataSetChanged()
                }

                // The lock check comes first: a locked session opens the access-denied screen with
                // its instructions instead of its details.
                if (isLocked) {
                    openAccessDeniedUI(name, instructions)
                } else if (isAppointment) {
                    openAppointmentDetails(id)
                } else {
                    openSessionDetails(id)
                }
            }
        }

        binding.listView.setOnScrollListener(object: AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
                //We're just looking for visible item count changes
            }

            // Compares upNextPosition with the visible window. Example: with the first visible row
            // at 10 and 8 rows visible, positions 10 to 17 are on screen; an up-next item at 4
            // asks for the top button and one at 20 asks for the bottom button. With no up-next
            // item, both flags are cleared but the method returns without applying them.
            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                if (upNextPosition == -1) {
                    shouldShowJumpControlsTop = false
                    shouldShowJumpControlsBottom = false
                    return
                } else if (upNextPosition < firstVisibleItem) {
                    //current session is above current visible range
                    shouldShowJumpControlsTop = true
                    shouldShowJumpControlsBottom = false
                } else if (upNextPosition >= firstVisibleItem + visibleItemCount) {
                    //current session is below current visible range
                    shouldShowJumpControlsTop = false
                    shouldShowJumpControlsBottom = true
                } else {
                    //current session is visible somewhere in current range
                    shouldShowJumpControlsTop = false
                    shouldShowJumpControlsBottom = false
                }

                updateJumpControlsVisibility()
            }
        })
        // Nested scrolling is off only when the host passes DisableNestedScrolling as true.
        binding.listView.isNestedScrollingEnabled = !disableNestedScrolling
        // Clears both flags and smooth-scrolls to the up-next row. onScroll recomputes the flags
        // as the list moves and applies them once that row is in view.
        binding.jumpToNowTop.setOnClickListener {
            shouldShowJumpControlsTop = false
            shouldShowJumpControlsBottom = false
            binding.listView.smoothScrollToPosition(upNextPosition)
        }
        binding.jumpToNowBottom.setOnClickListener {
            shouldShowJumpControlsBottom = false
            shouldShowJumpControlsTop = false
            binding.listView.smoothScrollToPosition(upNextPosition)
        }
        
        // The filter panel views must be assigned before setUpFilterControls configures them.
        assignFilterPanelViews(binding.root)
        setUpFilterControls()

        return binding.root
    }

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
        // Runs only when both an activity and a selected event exist. Otherwise every drawable
        // stays null and the control panel is left unconfigured.
        val activity = activity ?: return
		val event = ESApp.instance.selectedEvent ?: return

		unselected = AppCompatResources.getDrawable(activity, R.drawable.schedule_unselected)
        selected = AppCompatResources.getDrawable(activity, R.drawable.schedule_selected)
        parentUnselected = AppCompatResources.getDrawable(activity, R.drawable.parent_session_unselected)
        parentSelected = AppCompatResources.getDrawable(activity, R.drawable.parent_session_selected)
        lockUnselected = AppCompatResources.getDrawable(activity, R.drawable.ic_menu_locked)?.mutate()
        lockSelected = AppCompatResources.getDrawable(activity, R.drawable.ic_menu_locked)?.mutate()
        check = AppCompatResources.getDrawable(activity, R.drawable.check_simple)
        disclosureDrawable = AppCompatResources.getDrawable(activity, R.drawable.ic_disclosure)
        disclosureDrawableFilled = AppCompatResources.getDrawable(activity, R.drawable.ic_disclosure_filled)
        skipArrowUp = AppCompatResources.getDrawable(activity, R.drawable.skip_up)
        skipArrowDown = AppCompatResources.getDrawable(activity, R.drawable.skip_down)
        getParentSession = ESApp.instance.daoSession.sessionDao.queryBuilder()
                        .where(
                            SessionDao.Properties.Id.eq(0L),
                            SessionDao.Properties.IsActive.eq(true))
                        .build()

        // Control panel callback. Action 0 reloads. Action 1 opens or closes the filter panel.
        // Action 2 removes the tag whose id arrives as objectId from the selected filters, then
        // reloads. Any other code is logged and still triggers a reload.
        controlPanel?.configure({ action, objectId ->
            when (action) {
                0 -> {
                    loadData()
                }
                1 -> {
                    if (filterPanelOpen) {
                        closeFilterPanel()
                    } else {
                        openFilterPanel()
                    }
                }
                2 -> {
                    (objectId as? Long)?.let {
                        // selectedItems is keyed by tag id, the same key that loadData reads back
                        // as each filter's tag id.
                        filterPanelAdapter?.selectedItems?.remove(it)
                        filterPanelAdapter?.notifyDataSetChanged()
                    }
                    loadData()
                }
                else -> {
                    Timber.e("Received unrecognized event from control panel ($action)")
                    loadData()
                }
            }
        }, brandingColor, true, true, true, null,
        arrayListOf(
            Pair(0, getString(R.string.ListAgendaStateLabelSelected)),
            Pair(1, getString(R.string.ListAgendaStateLabelSelected)))
        )

        //if any sessions are already selected, default to showing only selected items
        if (ESApp.instance.daoSession.sessionDao.queryBuilder()
                .where(SessionDao.Properties.EventId.eq(event.id),
                        SessionDao.Properties.IsActive.eq(true),
                        SessionDao.Properties.InterestLevel.eq(1)).count() > 0) {
            // onActivityCreated runs before onResume, so the first loadData already uses the
            // selected-only view whenever at least one active session of the event is selected.
            controlPanel?.setAgendaState(Pair(1, getString(R.string.ListAgendaStateLabelSelected)))
        }
	}

    override fun onStart() {
        super.onStart()

        // Logs one schedule view each time the fragment starts while an event is selected.
        ESApp.instance.selectedEvent?.let {
            Analytics.logView_schedule(it)
        }
    }

    override fun onResume() {
        super.onResume()
        val activity = activity ?: return

        // Registered on every resume and removed in onPause, so broadcasts are handled only while
        // the fragment is resumed.
        activity.registerReceiver(eventReceiver, IntentFilter("RD_Palermo_EventDetailsUpdated"))
        activity.registerReceiver(scheduleReceiver, IntentFilter("RD_Palermo_ScheduleUpdated"))
        // All tints are reapplied on every resume from the current brandingColor. The exception is
        // the unselected lock, which uses the fixed default agenda toggle color.
        val color = brandingColor
        selected?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        parentSelected?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        check?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        disclosureDrawable?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        disclosureDrawableFilled?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        lockUnselected?.setColorFilter(ContextCompat.getColor(activity, R.color.DefaultAgendaToggleColor), PorterDuff.Mode.SRC_ATOP)
        lockSelected?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        skipArrowUp?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        skipArrowDown?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        binding.jumpToNowTopText.background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        binding.jumpToNowBottomText.background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        binding.jumpToNowTopButtonBackground.background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        binding.jumpToNowBottomButtonBackground.background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        binding.jumpToNowTopButton.setImageDrawable(skipArrowUp)
        binding.jumpToNowBottomButton.setImageDrawable(skipArrowDown)

        // loadTags must run first: on the first resume it creates the filter panel adapter, and
        // loadData returns early without it.
        loadTags()
        loadData()
    }

    override fun onPause() {
        // unregisterReceiver throws when the receiver is not registered, for example when onResume
        // returned early because there was no activity. The exception is only logged.
        try {
            activity?.unregisterReceiver(eventReceiver)
            activity?.unregisterReceiver(scheduleReceiver)
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to unregister receiver")
        }
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the reference to the destroyed view hierarchy; any read of binding after this
        // point throws.
        _binding = null
    }

    /**
     * Rebuilds scheduleItems from the database, then refreshes the list, the empty-state text and
     * the jump buttons. It needs an activity, a selected event and an existing filter panel
     * adapter, and changes nothing if one is missing. It runs on the calling thread and issues one
     * child query per parent session, plus chunked speaker queries.
     */
    override fun loadData() {
        val activity = activity ?: return
        val event = ESApp.instance.selectedEvent ?: return
        val eventId = event.id
        // The time zone is set first, because every date formatted below, including the grouping
        // key, depends on it.
        setTimeZone(activity)
        shouldShowYear = Tools.shouldShowYear(event)
        userRoles.clear()
        userRoles.addAll(Tools.getUserRoles(eventId))
        val sessionDao = ESApp.instance.daoSession.sessionDao
        val appointmentDao = ESApp.instance.daoSession.appointmentDao

        val stringConditions = mutableListOf<WhereCondition>()
        // selectedItems maps a tag id to its filter item. Its values become the control panel's
        // active filters, which later decide whether appointments appear at all.
        val filterStates = filterPanelAdapter?.selectedItems
                ?: run {
                    Timber.e("FilterPanelAdapter was null")
                    return
                }
        controlPanel?.setActiveFilters(filterStates.values.toList())

        val filterListEntries = filterStates.entries

        //iterate over all selected tags, consolidating by tag group ID
        val filtersByTagGroupId = HashMap<Long, ArrayList<Long>>()
        // Groups the selected tag ids by tag group. Example: tags 5 and 7 in group 1 and tag 9 in
        // group 2 give {1: [5, 7], 2: [9]}. Entries without a group id are skipped and add no
        // condition.
        for (entry in filterListEntries) {
            val tagId = entry.key
            val tagGroupId = entry.value.tagGroupId ?: continue
            if (filtersByTagGroupId.containsKey(tagGroupId)) {
                filtersByTagGroupId[tagGroupId]?.add(tagId)
            } else {
                filtersByTagGroupId[tagGroupId] = arrayListOf(tagId)
            }
        }
        val tagDictionaryEntries = filtersByTagGroupId.entries

        //pull all sessions so we can use them in lookups
        val allSessions = sessionDao.queryBuilder()
            .where(SessionDao.Properties.EventId.eq(eventId),
                SessionDao.Properties.IsActive.eq(true))
            .list()

        //cache all parent session names in a dictionary, so we can display them as the sessions' relationship modifiers
        parentSessionNames.clear()
        allSessions.filter { it.relationshipType == "Parent" }.forEach {
            this.parentSessionNames.put(it.id, it.name)
        }

        //cache counts for parent sessions
        selectedChildCounts.clear()
        // Only sessions with a non-blank childSessionIds string are counted. Their children are
        // fetched by ParentSessionId rather than by parsing that string, trimmed by removeHidden
        // with the user's roles, and then the selected ones are counted. Example: 4 active
        // children, 1 removed, 2 of the remaining 3 selected gives a count of 2.
        allSessions.forEach { session ->
            val childSessionIds = session.childSessionIds
            if (childSessionIds.isNullOrBlank()) return@forEach

            val childSessions = ESApp.instance.daoSession.sessionDao
                .queryBuilder()
                .where(SessionDao.Properties.ParentSessionId.eq(session.id),
                    SessionDao.Properties.IsActive.eq(true))
                .list()
            val childSessionsModified = Extensions.removeHidden(childSessions, userRoles)
            val selectedChildSessions = childSessionsModified.filter { it.interestLevel == 1 }
            selectedChildCounts.put(session.id, selectedChildSessions.size)
        }

        //cache space-delimited list of speaker names (formatted as [first] [last]) for all talks so we can id talks by speaker in search
        sessionSpeakerNames.clear()
        val allSessionIds = arrayListOf<Long>()
        allSessions.chunked(999).forEach { allSessionIds.addAll(it.map { session -> session.id }) }
        val allSessionSpeakers = arrayListOf<SessionSpeaker>()
        // Each IN query gets at most 999 ids, which bounds the number of bound values per
        // statement. Example: 2500 sessions produce three queries, with 999, 999 and 502 ids.
        allSessionIds.chunked(999).forEach {
            allSessionSpeakers.addAll(ESApp.instance.daoSession.sessionSpeakerDao.queryBuilder().where(SessionSpeakerDao.Properties.SessionId.`in`(it)).list())
        }
        val allSpeakers = arrayListOf<Speaker>()
        // Speakers are loaded in chunks of at most 999 join rows, using the speaker ids those rows
        // hold.
        allSessionSpeakers.chunked(999).forEach {
            allSpeakers.addAll(ESApp.instance.daoSession.speakerDao.queryBuilder().where(SpeakerDao.Properties.Id.`in`(it.map { ss -> ss.speakerId })).list())
        }
        // Matches each session to its join rows, then to speakers, and joins the names as first
        // and last name separated by spaces. A session without speakers gets no entry, which the
        // search treats as no speaker match.
        allSessions.forEach { session ->
            val currentSessionSpeakers = allSessionSpeakers.filter { it.sessionId == session.id }
            val speakersA = allSpeakers.filter { currentSessionSpeakers.map{ it.speakerId }.contains(it.id) }
            val speakerNames = speakersA.joinToString(separator = " ") { speaker -> "${speaker.firstName} ${speaker.lastName}" }
            if (speakerNames.isNotBlank()) {
                sessionSpeakerNames.put(session.id, speakerNames)
            }
        }

        //build query for all selected sessions / appointments (or some interest level, based on settings)
        val sessionQuery = if (controlPanel?.agendaState?.first == 1){
            //pull only selected Items
            sessionDao.queryBuilder()
                .where(SessionDao.Properties.EventId.eq(eventId),
                    SessionDao.Properties.InterestLevel.eq(1),
                    SessionDao.Properties.IsActive.eq(true))
                // In SQL, NULL <> 'Parent' is not true, so sessions with no relationship type
                // need a condition of their own
                .whereOr(SessionDao.Properties.RelationshipType.isNull,
                    SessionDao.Properties.RelationshipType.notEq("Parent"))
        } else {
            //pull all Items
            sessionDao.queryBuilder()
                .where(SessionDao.Properties.EventId.eq(eventId),
                    SessionDao.Properties.IsActive.eq(true))
        }
        // Appointments are limited only by event and active flag here. The agenda state never
        // touches this query, so appointments appear in both views whenever no filter is active.
        val appointmentQuery = appointmentDao.queryBuilder()
            .where(AppointmentDao.Properties.EventId.eq(eventId),
                AppointmentDao.Properties.IsActive.eq(true))

        //if no filters enabled, don't show child sessions
        if (controlPanel?.agendaState?.first == 0 && controlPanel?.activeSearch.isNullOrBlank() && filterListEntries.isEmpty()) {
            // Child sessions are hidden only in the all-items view with no search and no tag
            // filters; a null or 0 ParentSessionId both mean no parent. Once a search or filter is
            // active, children appear alongside their parents.
            sessionQuery.whereOr(SessionDao.Properties.ParentSessionId.isNull,
                SessionDao.Properties.ParentSessionId.eq(0L))
        }

        // notEq("") also drops rows whose notes are NULL, since a comparison with NULL is not true
        // in SQL. Both the session and the appointment queries are narrowed.
        if (controlPanel?.notesToggleState == true) {
            sessionQuery.where(SessionDao.Properties.Notes.notEq(""))
            appointmentQuery.where(AppointmentDao.Properties.Notes.notEq(""))
        }

        //iterate over all tag group IDs; if we have one or more matching tags (IDs) within the group, filter sessions by presence of any tag ID
        for (tagGroupFilter in tagDictionaryEntries) {
            // Tags within one group are ORed, and the groups are then ANDed together. Example:
            // group 1 with tags 5 and 7 and group 2 with tag 9 give (id IN sessions tagged 5 OR id
            // IN sessions tagged 7) AND id IN sessions tagged 9.
            val tagIDs = tagGroupFilter.value
            val conditionsForGroup = mutableListOf<WhereCondition>()

            for (id in tagIDs) {
                // A raw SQL subquery on SESSION_TAG that selects the ids of sessions carrying this
                // tag. The id inserted is a Long key from the selected items, so only a number
                // goes into the string.
                conditionsForGroup.add(WhereCondition.StringCondition("${SessionDao.Properties.Id.columnName} IN (SELECT ${SessionTagDao.Properties.SessionId.columnName} FROM SESSION_TAG WHERE ${SessionTagDao.Properties.TagId.columnName} = $id)"))
            }

            // greenDAO's or takes two conditions plus varargs, hence the separate branches for
            // one, two, and three or more. With three or more, the first two are passed explicitly
            // and the rest as varargs.
            if (conditionsForGroup.size == 1) {
                stringConditions.add(conditionsForGroup[0])
            } else if (conditionsForGroup.size == 2) {
                stringConditions.add(sessionQuery.or(conditionsForGroup[0], conditionsForGroup[1]))
            } else if (conditionsForGroup.size >= 3) {
                val conditionList = ArrayList(conditionsForGroup)
                conditionList.removeAt(0)
                conditionList.removeAt(0)
                stringConditions.add(sessionQuery.or(conditionsForGroup[0], conditionsForGroup[1], *conditionList.toTypedArray()))
            }
        }


        // where also takes one condition plus varargs, so the list is split into its head and the
        // rest. The same conditions are added to the appointment query.
        if (stringConditions.size == 1) {
            sessionQuery.where(stringConditions[0])
            appointmentQuery.where(stringConditions[0])
        } else if (stringConditions.size >= 2) {
            val rest = ArrayList(stringConditions)
            rest.removeAt(0)
            sessionQuery.where(stringConditions[0], *rest.toTypedArray())
            appointmentQuery.where(stringConditions[0], *rest.toTypedArray())
        }

        // Typed as Any because appointments are appended to this same list later.
        val sessions = ArrayList<Any>(sessionQuery.list())

        //shadow role handling for active item array; we don't want to remove items from the active array while iterating over it, so stage them up to be removed later
        val stagedForRemoval = arrayListOf<Any>()
        // A session is removed only when four things hold: its visibility is Hidden in any case,
        // it has access requirements, those parse as a JSON array, and none of the listed roles is
        // in userRoles. Example: requirements ["staff","press"] with user roles {press} keep it,
        // and {guest} removes it. A parse failure keeps the session visible.
        sessions.forEach { sessionAsAny ->
            val session = sessionAsAny as? Session ?: run {
                Timber.e("Could not cast schedule item to session")
                return@forEach
            }
            if (session.visibility.isNullOrBlank() || !session.visibility.equals("Hidden", ignoreCase = true)) return@forEach
            if (session.accessRequirements.isNullOrBlank()) return@forEach

            val visible = try {
                val roles = JSONArray(session.accessRequirements)

                var visible = false
                for (i in 0 until roles.length()) {
                    val role = Tools.optString(roles, i)
                    Timber.v("Item ${session.name} is visible to role $role")
                    if (userRoles.contains(role)) {
                        Timber.v("User belongs to role $role, so granting visibility to ${session.name}")
                        visible = true
                        break
                    }
                }
                visible
            } catch (e: Exception) {
                Timber.e(e, "Failed to check user roles against restricted item ${session.name}")
                true
            }

            if (visible) return@forEach
            stagedForRemoval.add(sessionAsAny)
        }
        sessions.removeAll(stagedForRemoval)

        //if no filters enabled, show appointments
        if (controlPanel?.activeFilters.isNullOrEmpty()) {
            // Appointments are added only when the control panel reports no active filters, that
            // is, when no tag is selected. The notes toggle has already been applied to their
            // query, and the search below still applies to them.
            sessions.addAll(appointmentQuery.list())
        }

        val filteredItems = arrayListOf<Any>()
        val searchString = controlPanel?.activeSearch
        // The search is a case-insensitive substring match against whatever each entity's toString
        // returns, with speaker names as a second chance for sessions; a blank search keeps
        // everything.
        if (!searchString.isNullOrBlank()) {
            sessions.forEach {
                if (it.toString().contains(searchString, ignoreCase = true)) {
                    //allow for a positive match via the default toString implementation
                    filteredItems.add(it)
                } else if (it is Session) {
                    //alternately, if we're dealing with a session, allow for a positive match on any of their speaker names
                    val sessionSpeakers = sessionSpeakerNames[it.id]
                    if (sessionSpeakers != null && sessionSpeakers.contains(searchString, ignoreCase = true)) filteredItems.add(it)
                }
            }
        } else {
            filteredItems.addAll(sessions)
        }

        // Sorting by start time and then by name keeps each day's items contiguous, so the
        // grouping below meets each day once.
        Collections.sort(filteredItems, ScheduleItemsComparator())

        scheduleItems.clear()
        var previousDate: String? = null
        // A new group starts whenever the formatted date differs from the previous item's.
        // Example: Mon 9:00, Mon 14:00 and Tue 10:00 give FIRST_IN_GROUP and MIDDLE_OF_GROUP; the
        // helper then runs on the Monday group before Tue is added as FIRST_IN_GROUP. Items of
        // neither type get a null date and start a group of their own.
        filteredItems.forEach { anyItem ->
            val itemDate = when (anyItem) {
                is Session -> dfDate.format(anyItem.startTime)
                is Appointment -> dfDate.format(anyItem.startTime)
                else -> null
            }

            if(!Tools.areBothNullOrEqual(previousDate, itemDate)) {
                Tools.terminatePreviousGroupIfNecessary(scheduleItems)
                scheduleItems.add(GroupedListItem(GroupedListItemType.FIRST_IN_GROUP, anyItem))
            } else {
                scheduleItems.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, anyItem))
            }

            previousDate = itemDate
        }
        // Called once more after the loop, so the last group gets the same handling that earlier
        // groups get at each date change.
        Tools.terminatePreviousGroupIfNecessary(scheduleItems)

        // A new adapter is built on the first load, or when reinitAdapter is set, and carries over
        // the previous selectedId so the tablet highlight survives. Otherwise the existing adapter
        // still points at scheduleItems and only needs its featured tags refreshed and a redraw.
        if (adapter == null || reinitAdapter) {
            val selectedId = adapter?.selectedId ?: -1
            adapter = ScheduleAdapter(activity, R.layout.listitem_schedule, scheduleItems)
            adapter?.selectedId = selectedId
            // Must run after the assignment above, because updateFeaturedItems reads the list
            // through the fragment's adapter field rather than its own.
            adapter!!.updateFeaturedItems()
            adapter!!.lockedItemInstructions = event.lockedItemInstructions
            binding.listView.adapter = adapter
            reinitAdapter = false
        } else {
            adapter?.updateFeaturedItems()
            adapter?.notifyDataSetChanged()
        }

        // The empty-state text depends on which criteria are active. A search takes precedence,
        // then tag filters, then the notes toggle (with or without the selected-only view), then
        // the selected-only view alone; otherwise the plain no-items text shows. Each string's
        // [sessions] placeholder becomes the event's lowercase collective session name.
        if (scheduleItems.isNullOrEmpty()) {
            if (controlPanel?.activeSearch.isNullOrBlank()) {
                if (controlPanel?.activeFilters.isNullOrEmpty()) {
                    if (controlPanel?.notesToggleState == true) {
                        if (controlPanel?.agendaState?.first == 1) {
                            binding.noItems.text = getString(R.string.ScheduleNoResultsMultipleCriteria).replace(
                                "[sessions]",
                                EventTerminologyHelper.getSessionName(activity, EventTerminologyHelper.TerminologyStyle.COLLECTIVE).lowercase(
                                    Locale.getDefault()
                                )
                            )
                        } else {
                            binding.noItems.text = getString(R.string.ScheduleNoItemsNotes).replace(
                                "[sessions]",
                                EventTerminologyHelper.getSessionName(activity, EventTerminologyHelper.TerminologyStyle.COLLECTIVE).lowercase(
                                    Locale.getDefault()
                                )
                            )
                        }
                    } else if (controlPanel?.agendaState?.first == 1) {
                        binding.noItems.text = getString(R.string.ScheduleNoItemsPersonal).replace(
                            "[sessions]",
                            EventTerminologyHelper.getSessionName(activity, EventTerminologyHelper.TerminologyStyle.COLLECTIVE).lowercase(
                                Locale.getDefault()))
                    } else {
                        binding.noItems.text = getString(R.string.ScheduleNoItemsAll).replace(
                            "[sessions]",
                            EventTerminologyHelper.getSessionName(activity, EventTerminologyHelper.TerminologyStyle.COLLECTIVE).lowercase(
                                Locale.getDefault()))
                    }
                } else {
                    binding.noItems.text = getString(R.string.ScheduleNoResultsMultipleCriteria).replace(
                        "[sessions]",
                        EventTerminologyHelper.getSessionName(activity, EventTerminologyHelper.TerminologyStyle.COLLECTIVE).lowercase(
                            Locale.getDefault()))
                }
            } else {
                binding.noItems.text = getString(R.string.ScheduleNoResults).replace(
                    "[sessions]",
                    EventTerminologyHelper.getSessionName(activity, EventTerminologyHelper.TerminologyStyle.COLLECTIVE).lowercase(
                        Locale.getDefault()))
            }
            binding.listView.hide()
            binding.noItems.show()

            adapter?.notifyDataSetChanged()
        } else {
            // Recomputed on every non-empty load as the first item, in sorted order, whose start
            // time is strictly after now. Items that have already started are skipped, so a
            // running session does not count as up next.
            upNextPosition = -1

            val now = Date()
            for (scheduleItem in scheduleItems) {
                val itemDate = when (scheduleItem.item) {
                    is Session -> (scheduleItem.item as Session).startTime
                    is Appointment -> (scheduleItem.item as Appointment).startTime
                    else -> null
                }

                if (itemDate?.after(now) == true) {
                    upNextPosition = scheduleItems.indexOf(scheduleItem)
                    break
                }
            }

            // Applies the same window test as onScroll, using the list's current visible
            // positions, so the buttons are set even before the user scrolls.
            val first = binding.listView.firstVisiblePosition
            val last = binding.listView.lastVisiblePosition

            if (upNextPosition == -1) {
                //no item is up next, possibly event is over
                shouldShowJumpControlsTop = false
                shouldShowJumpControlsBottom = false
            } else if (upNextPosition in first..last) {
                //the "up next" item is already visible
                shouldShowJumpControlsTop = false
                shouldShowJumpControlsBottom = false
            } else if (upNextPosition > last) {
                //the "up next" item is below the current visible range
                shouldShowJumpControlsTop = false
                shouldShowJumpControlsBottom = true
            } else if (upNextPosition < first) {
                //the "up next" item is above the current visible range
                shouldShowJumpControlsTop = true
                shouldShowJumpControlsBottom = false
            }

            binding.noItems.hide()
            binding.listView.show()
        }

        updateJumpControlsVisibility()
    }

    /**
     * Rebuilds filterListItems. The state toggles come first, then, for each session tag group in
     * SortOrder, a heading followed by that group's tags. The filter panel adapter is created on
     * the first call; later calls only notify it.
     */
    private fun loadTags() {
        val activity = activity ?: return
        val selectedEventId = ESApp.instance.selectedEvent?.id ?: return
        filterListItems.clear()
        addStateTogglesToFilterList()
        val daoSession = ESApp.instance.daoSession
        val tagGroups = daoSession.tagGroupDao.queryBuilder()
                .where(TagGroupDao.Properties.EventId.eq(selectedEventId),
                        TagGroupDao.Properties.ItemType.eq("session"))
                .orderAsc(TagGroupDao.Properties.SortOrder).list()
        for (tagGroup in tagGroups) {
            val tags = tagGroup.tags
            // Tags sort case-insensitively by sortLabel, falling back to the name when the label
            // is blank. Example: a tag named Zeta with sort label "a" sorts before one named
            // Alpha.
            tags.sortWith { lhs, rhs ->
                val lhsSortLabel = if (lhs.sortLabel.isNullOrBlank()) lhs.name else lhs.sortLabel
                val rhsSortLabel = if (rhs.sortLabel.isNullOrBlank()) rhs.name else rhs.sortLabel
                lhsSortLabel.compareTo(rhsSortLabel, ignoreCase = true)
            }

            if (tags.isNullOrEmpty()) continue

            //remove tags that have no relation to active sessions
            val tagsToRemove = arrayListOf<Tag>()
            for (tag in tags) {
                // Counts SESSION_TAG rows for this tag that join to active sessions. A tag used
                // only by inactive sessions is dropped, and a group left with no tags gets no
                // heading.
                val sessionTagsForThisTag = daoSession.sessionTagDao.queryBuilder().where(SessionTagDao.Properties.TagId.eq(tag.id))
                sessionTagsForThisTag.join(SessionTagDao.Properties.SessionId, Session::class.java, SessionDao.Properties.Id).where(SessionDao.Properties.IsActive.eq(true))
                if (sessionTagsForThisTag.count() == 0L) {
                    tagsToRemove.add(tag)
                }
            }
            tags.removeAll(tagsToRemove)
            if (tags.isNullOrEmpty()) continue

            // Heading rows carry no tag id. Item rows carry the tag id and its group id, which
            // loadData later uses as the filter key and the grouping key.
            filterListItems.add(FilterListItem(tagGroup.name, FilterListItem.RowType.HEADING, null, null, null))
            for (tag in tags) {
                filterListItems.add(FilterListItem(tag.name, FilterListItem.RowType.ITEM, null, tag.id, tag.groupId))
            }
        }

        if (filterPanelAdapter == null) {
            createFilterPanelAdapter(activity, filterListItems)
        } else {
            filterPanelAdapter?.notifyDataSetChanged()
        }
    }

	/**
	 * Applies the two flags to the buttons. A button is shown only when it is currently GONE, so
	 * repeated scroll callbacks do not restart its animation, and hiding acts only on a VISIBLE
	 * button. When shown, a button's label is set to the current time and zone label, and it
	 * slides in from 80 dp to the right while fading in over 500 ms.
	 */
	private fun updateJumpControlsVisibility() {
        val activity = activity ?: return

        //top toggle
        val topToggleVisibility = binding.jumpToNowTop.visibility
        if (shouldShowJumpControlsTop && topToggleVisibility == View.GONE) {
            //show top toggle
            binding.jumpToNowTopText.text = "${shortTimeFormat?.format(Date())}\n${Tools.getTimeZoneLabel(displayTimeZone, Date())}"
            binding.jumpToNowTop.show()

            val toggleWidth = Tools.convertDipsIntoPx(activity, 80)
            val translateTopAnim = ObjectAnimator.ofFloat(binding.jumpToNowTop, View.TRANSLATION_X, toggleWidth.toFloat(), 0f)
            val fadeTopAnim = ObjectAnimator.ofFloat(binding.jumpToNowTop, View.ALPHA, 0f, 1f)
            AnimatorSet().apply {
                playTogether(translateTopAnim, fadeTopAnim)
                duration = 500
                this.start()
            }
        } else if (!shouldShowJumpControlsTop && topToggleVisibility == View.VISIBLE) {
            //hide top toggle
            binding.jumpToNowTop.hide()
        }

        //bottom toggle
        val bottomToggleVisibility = binding.jumpToNowBottom.visibility
        if (shouldShowJumpControlsBottom && bottomToggleVisibility == View.GONE) {
            //show bottom toggle
            binding.jumpToNowBottomText.text = "${shortTimeFormat?.format(Date())}\n${Tools.getTimeZoneLabel(displayTimeZone, Date())}"
            binding.jumpToNowBottom.show()

            val toggleWidth = Tools.convertDipsIntoPx(activity, 80)
            val translateBottomAnim = ObjectAnimator.ofFloat(binding.jumpToNowBottom, View.TRANSLATION_X, toggleWidth.toFloat(), 0f)
            val fadeBottomAnim = ObjectAnimator.ofFloat(binding.jumpToNowBottom, View.ALPHA, 0f, 1f)
            AnimatorSet().apply {
                playTogether(translateBottomAnim, fadeBottomAnim)
                duration = 500
                this.start()
            }
        } else if (!shouldShowJumpControlsBottom && bottomToggleVisibility == View.VISIBLE) {
            //hide bottom toggle
            binding.jumpToNowBottom.hide()
        }
	}

    /**
     * On phones this starts SessionDetailActivity. On tablets, an existing SessionDetailFragment
     * found by tag is reused by setting the new id and reloading; otherwise a new one replaces the
     * detail pane. Nothing happens without a selected event.
     */
    private fun openSessionDetails(sessionId: Long) {
        val event = ESApp.instance.selectedEvent ?: return
        if (!ESApp.instance.isTabletMode) {
            val i = Intent(activity, SessionDetailActivity::class.java)
            i.putExtra("SessionID", sessionId)
            i.putExtra("ContextEventID", event.id)
            startActivity(i)
        } else {
            var detailFrag = fragmentManager?.findFragmentByTag("SessionDetailFragment") as? SessionDetailFragment
            if (detailFrag == null) {
                detailFrag = SessionDetailFragment()
                val args = Bundle()
                args.putLong("SessionID", sessionId)
                args.putLong("ContextEventID", event.id)
                detailFrag.arguments = args

                fragmentManager?.beginTransaction()
                    ?.replace(R.id.detailFragmentStub, detailFrag, "SessionDetailFragment")
                    ?.commit()
            } else {
                detailFrag.sessionId = sessionId
                detailFrag.loadDetails()
            }
        }
    }

    /**
     * Unlike the other detail paths, the tablet branch always replaces the pane with a new
     * AccessDeniedFragment. The title and subtitle come from the row's name and instructions tags.
     */
    private fun openAccessDeniedUI(title: String?, instructions: String?) {
        if (!ESApp.instance.isTabletMode) {
            val i = Intent(activity, AccessDeniedActivity::class.java)
            i.putExtra("Title", title)
            i.putExtra("Subtitle", instructions)
            startActivity(i)
        } else {
            val detailFrag = AccessDeniedFragment()
            val args = Bundle()
            args.putString("Title", title)
            args.putString("Subtitle", instructions)
            detailFrag.arguments = args

            fragmentManager?.beginTransaction()
                ?.replace(R.id.detailFragmentStub, detailFrag, "AccessDeniedFragment")
                ?.commit()
        }
    }

    /**
     * Uses the same phone/tablet split as openSessionDetails, but the tablet fragment receives
     * only AppointmentID.
     */
    private fun openAppointmentDetails(appointmentId: Long) {
        val event = ESApp.instance.selectedEvent ?: return
        if (!ESApp.instance.isTabletMode) {
            val i = Intent(activity, AppointmentDetailActivity::class.java)
            i.putExtra("AppointmentID", appointmentId)
            i.putExtra("ContextEventID", event.id)
            startActivity(i)
        } else {
            var detailFrag = fragmentManager?.findFragmentByTag("AppointmentDetailFragment") as? AppointmentDetailFragment
            if (detailFrag == null) {
                detailFrag = AppointmentDetailFragment()
                val args = Bundle()
                args.putLong("AppointmentID", appointmentId)
                detailFrag.arguments = args

                fragmentManager?.beginTransaction()
                    ?.replace(R.id.detailFragmentStub, detailFrag, "AppointmentDetailFragment")
                    ?.commit()
            } else {
                detailFrag.appointmentId = appointmentId
                detailFrag.loadDetails()
            }
        }
    }

    /**
     * Writes one session's interest level through ESApp; the toggles pass 1 to select and 0 to
     * clear.
     */
    private fun updateSessionSelection(sessionId: Long, interestLevel: Int) {
        ESApp.instance.selectedEvent?.let {
            ESApp.instance.updateSessionFlag(sessionId, it.id, interestLevel)
        }
    }

    /**
     * Applies the same interest level, in one bulk update, to every active child of the parent
     * that removeHidden keeps for the user's roles.
     */
    private fun updateChildSessionsSelection(parentSessionId: Long, interestLevel: Int) {
        ESApp.instance.selectedEvent?.let { event ->
            val allSessions = ESApp.instance.daoSession.sessionDao.queryBuilder()
                .where(SessionDao.Properties.ParentSessionId.eq(parentSessionId),
                    SessionDao.Properties.IsActive.eq(true)).list()
            val filteredSessions = Extensions.removeHidden(allSessions, userRoles)
            ESApp.instance.bulkUpdateSessionFlags(filteredSessions, parentSessionId, event.id, interestLevel)
        }
    }

    override fun onSearchPressed() {
        // Opens the control panel's search field when the panel exists.
        controlPanel?.let {
            it.expandSearch()
        }
    }

    /**
     * Shares the selected sessions, after removeHiddenOrLocked, together with all active
     * appointments as one text. The first call passes null. After checking there is something to
     * share, it shows ShareFormatDialog; the positive button re-enters with HTML and the negative
     * button with plain text, and the emptiness check runs again on that second call.
     */
    private fun exportMySchedule(format: TextFormat?) {
        val activity = activity ?: return
        val event = ESApp.instance.selectedEvent ?: return
        val selectedSessions = ESApp.instance.daoSession.sessionDao.queryBuilder()
                .where(SessionDao.Properties.EventId.eq(event.id),
                        SessionDao.Properties.IsActive.eq(true),
                        SessionDao.Properties.InterestLevel.eq(1))
                .list()
        val selectedSessionsMod = Extensions.removeHiddenOrLocked(selectedSessions, userRoles)
        val appointments = ESApp.instance.daoSession.appointmentDao.queryBuilder()
                .where(AppointmentDao.Properties.EventId.eq(event.id),
                        AppointmentDao.Properties.IsActive.eq(true))
                .list()

        // The toast appears only when both lists are empty; appointments alone are enough to
        // share.
        if (selectedSessionsMod.isNullOrEmpty() && appointments.isNullOrEmpty()) {
            activity.toast(getString(R.string.ScheduleNoItemsPersonal).replace(
                    "[sessions]",
                    EventTerminologyHelper.getSessionName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.COLLECTIVE).lowercase(
                        Locale.getDefault())))
            return
        }

        if (format == null) {
            if (fragmentManager == null) {
                activity.toast(R.string.ErrorFailedToExport)
                return
            }

            fragmentManager?.let {
                val dialog = ShareFormatDialog()
                dialog.setListener(object: MultiButtonDialogFragmentListener {
                    override fun onPositiveActionSelected() {
                        exportMySchedule(TextFormat.HTML)
                        dialog.dismiss()
                    }

                    override fun onNeutralActionSelected() {
                        //no-op
                    }

                    override fun onNegativeActionSelected() {
                        exportMySchedule(TextFormat.PLAINTEXT)
                        dialog.dismiss()
                    }
                })
                dialog.show(it, "YesNoDialogFragment")
            }
            return
        }

        // Items are merged and sorted as on screen. Two line breaks separate an item from the text
        // already accumulated. An item that fails to export is logged and skipped, and the
        // remaining items are still shared.
        var exportAccumulator = StringBuilder()
        val sessionExporter = SessionExporter(activity)
        val appointmentExporter = AppointmentExporter(activity)
        val exportableItems = ArrayList<Any>(selectedSessionsMod)
        exportableItems.addAll(appointments)
        Collections.sort(exportableItems, ScheduleItemsComparator())
        for (item in exportableItems) {
            try {
                if (exportAccumulator.isNotEmpty()) {
                    exportAccumulator.appendLinebreak(format)
                    exportAccumulator.appendLinebreak(format)
                }
                when (item) {
                    is Session -> {
                        // The exporter returns the builder to keep appending to, and that builder
                        // replaces the accumulator.
                        exportAccumulator = sessionExporter.export(item, format, exportAccumulator, dfExportDate, dfExportTime)
                    }
                    is Appointment -> {
                        exportAccumulator = appointmentExporter.export(item, format, exportAccumulator, dfExportDate, dfExportTime)
                    }
                }
            } catch (e: Exception) {
                Timber.e("Failed to export schedule item")
            }
        }
        val exportableText = exportAccumulator.toString()

        Analytics.logEvent_shared_content(null, event, "My Schedule", "summary")

        // The MIME type follows the chosen format, so receiving apps can tell HTML from plain
        // text.
        val share = Intent()
        share.action = Intent.ACTION_SEND
        if (format == TextFormat.HTML) {
            share.type = "text/html"
        } else {
            share.type = "text/plain"
        }
        share.putExtra(Intent.EXTRA_TEXT, exportableText)

        // Any exception while starting the chooser is reported with the export-too-large toast.
        try {
            startActivity(Intent.createChooser(share, getString(R.string.MenuItemShareMySchedule)))
        } catch (e: Exception) {
            Timber.e(e, "Failed to export user's schedule")
            this.activity?.let {
                it.toast(R.string.ErrorExportTooLarge)
            }
        }
    }

    /**
     * Follows the same flow as exportMySchedule, for every active session left by
     * removeHiddenOrLocked. Appointments are not included, and the emptiness check considers
     * sessions only.
     */
    private fun exportAllSessions(format: TextFormat?) {
        val activity = activity ?: return
        val event = ESApp.instance.selectedEvent ?: return
        val allSessions = ESApp.instance.daoSession.sessionDao.queryBuilder()
                .where(SessionDao.Properties.EventId.eq(event.id),
                        SessionDao.Properties.IsActive.eq(true))
                .list()
        val allSessionsMod = Extensions.removeHiddenOrLocked(allSessions, userRoles)

        if (allSessionsMod.isNullOrEmpty()) {
            activity.toast(getString(R.string.ScheduleNoItemsAll).replace(
                    "[sessions]",
                    EventTerminologyHelper.getSessionName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.COLLECTIVE).lowercase(
                        Locale.getDefault())))
            return
        }

        if (format == null) {
            if (fragmentManager == null) {
                activity.toast(R.string.ErrorFailedToExport)
                return
            }

            fragmentManager?.let {
                val dialog = ShareFormatDialog()
                dialog.setListener(object: MultiButtonDialogFragmentListener {
                    override fun onPositiveActionSelected() {
                        exportAllSessions(TextFormat.HTML)
                        dialog.dismiss()
                    }

                    override fun onNeutralActionSelected() {
                        //no-op
                    }

                    override fun onNegativeActionSelected() {
                        exportAllSessions(TextFormat.PLAINTEXT)
                        dialog.dismiss()
                    }
                })
                dialog.show(it, "YesNoDialogFragment")
            }
            return
        }

        val sessionExporter = SessionExporter(activity)
        // The whole session list goes to the exporter in one call with no accumulator, and the
        // returned builder becomes the shared text.
        val exportableText = sessionExporter.export(allSessionsMod, format, null, dfExportDate, dfExportTime).toString()

        Analytics.logEvent_shared_content(null, event, "Full Schedule", "summary")

        val share = Intent()
        share.action = Intent.ACTION_SEND
        if (format == TextFormat.HTML) {
            share.type = "text/html"
        } else {
            share.type = "text/plain"
        }
        share.putExtra(Intent.EXTRA_TEXT, exportableText)

        try {
            startActivity(Intent.createChooser(share, getString(R.string.MenuItemShareAllSessions).replace(
                    "[sessions]",
                    EventTerminologyHelper.getSessionName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.COLLECTIVE).lowercase(
                        Locale.getDefault()))))
        } catch (e: Exception) {
            Timber.e(e, "Failed to export all sessions")
            this.activity?.let {
                it.toast(R.string.ErrorExportTooLarge)
            }
        }
    }

    /**
     * Shares notes from sessions and exhibitors whose notes are neither null nor empty. Unlike the
     * other exports, the session query does not require IsActive. If NotesExporter produces only
     * whitespace, the empty-notebook toast shows instead of a share sheet.
     */
    private fun exportAllNotes(format: TextFormat?) {
        val activity = activity ?: return
        val event = ESApp.instance.selectedEvent ?: return
        val notedSessions = ESApp.instance.daoSession.sessionDao.queryBuilder()
                .where(SessionDao.Properties.EventId.eq(event.id),
                        SessionDao.Properties.Notes.isNotNull,
                        SessionDao.Properties.Notes.notEq(""))
                .list()
        val notedSessionsMod = Extensions.removeHiddenOrLocked(notedSessions, userRoles)
        val notedExhibitors = ESApp.instance.daoSession.exhibitorDao.queryBuilder()
                .where(ExhibitorDao.Properties.EventId.eq(event.id),
                        ExhibitorDao.Properties.Notes.isNotNull,
                        ExhibitorDao.Properties.Notes.notEq(""))
                .list()

        if (notedSessionsMod.isNullOrEmpty() && notedExhibitors.isNullOrEmpty()) {
            activity.toast(R.string.ErrorEmptyNotebook)
            return
        }

        if (format == null) {
            if (fragmentManager == null) {
                activity.toast(R.string.ErrorFailedToExport)
                return
            }

            fragmentManager?.let {
                val dialog = ShareFormatDialog()
                dialog.setListener(object: MultiButtonDialogFragmentListener {
                    override fun onPositiveActionSelected() {
                        exportAllNotes(TextFormat.HTML)
                        dialog.dismiss()
                    }

                    override fun onNeutralActionSelected() {
                        //no-op
                    }

                    override fun onNegativeActionSelected() {
                        exportAllNotes(TextFormat.PLAINTEXT)
                        dialog.dismiss()
                    }
                })
                dialog.show(it, "YesNoDialogFragment")
            }
            return
        }

        val notesExporter = NotesExporter(activity)
        val exportableText = notesExporter.exportAllNotes(notedSessionsMod, notedExhibitors, format).toString()

        if (exportableText.isBlank()) {
            activity.toast(R.string.ErrorEmptyNotebook)
        } else {
            Analytics.logEvent_shared_content(null, event, "Notebook", "summary")

            val share = Intent()
            share.action = Intent.ACTION_SEND
            if (format == TextFormat.HTML) {
                share.type = "text/html"
            } else {
                share.type = "text/plain"
            }
            share.putExtra(Intent.EXTRA_TEXT, exportableText)
            try {
                startActivity(Intent.createChooser(share, getString(R.string.MenuItemShareAllNotes)))
            } catch (e: Exception) {
                Timber.e(e, "Failed to export all notes")
                this.activity?.let {
                    it.toast(R.string.ErrorExportTooLarge)
                }
            }
        }
    }

    /**
     * Points every formatter at the event's display time zone, so headers, subtitles, grouping
     * keys, the jump labels and exports all agree. Without a selected event, the previous zone
     * stays.
     */
    private fun setTimeZone(ctx: Context) {
        ESApp.instance.selectedEvent?.let {
            displayTimeZone = Tools.getEventDisplayTimezone(ctx, it)
            shortTimeFormat?.timeZone = displayTimeZone
            dfDate.timeZone = displayTimeZone
            dfTime.timeZone = displayTimeZone
            dfDayOfWeek.timeZone = displayTimeZone
            dfSectionHeader.timeZone = displayTimeZone
            dfSectionHeaderWithYear.timeZone = displayTimeZone
            dfExportDate.timeZone = displayTimeZone
            dfExportTime.timeZone = displayTimeZone
        }
    }

    /**
     * Keeps the inflated options menu as the list's menu. Renamed on the JVM so it doesn't clash
     * with the inherited property's setter.
     */
    @JvmName("setOptionsMenu")
    private fun setMenu(menu: Menu) {
        this.menu = menu
    }

    /**
     * The share-all-sessions title contains a [sessions] placeholder, which is replaced with the
     * event's lowercase collective session name.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.schedule, menu)
        setMenu(menu)
        val item = menu.findItem(R.id.shareAllSessions)
        item?.title = getString(R.string.MenuItemShareAllSessions).replace(
            "[sessions]",
            EventTerminologyHelper.getSessionName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.COLLECTIVE).lowercase(
                Locale.getDefault()))
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Handled items return true, and other ids go to the superclass. Each export starts with a
     * null format, so the format dialog appears first.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val activity = activity

        when (item.itemId) {
            R.id.add -> startActivity(Intent(activity, AppointmentEditActivity::class.java))
            R.id.shareMySchedule -> exportMySchedule(null)
            R.id.shareAllSessions -> exportAllSessions(null)
            R.id.shareAllNotes -> exportAllNotes(null)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Renders rows from scheduleItems. It also holds the tablet selection, the event-wide
     * locked-item instructions set at creation, and the map of featured tag names rebuilt by
     * updateFeaturedItems.
     */
    private inner class ScheduleAdapter(private val ctx: Context, private val resource: Int, val items: ArrayList<GroupedListItem<Any>>):
            ArrayAdapter<GroupedListItem<Any>>(ctx, resource, items) {
        private val inflater: LayoutInflater =
                ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        private val featuredItems = LongSparseArray<String>()
        /**
         * Id of the item last tapped on a tablet, or -1 when none; getView compares it against
         * both session and appointment ids.
         */
        var selectedId: Long = -1
        var selectedItemIsAppointment: Boolean = false
        var lockedItemInstructions: String? = null

	    /**
	     * Builds or reuses a row, binds the session or appointment fields, and records on the row
	     * the id, name, appointment and lock tags that the fragment's click listener reads. Any
	     * exception while reading the item yields an empty FrameLayout instead of a bound row.
	     */
	    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item: GroupedListItem<Any>?
            var appointment: Appointment?= null
            var session: Session?= null

            try {
                item = getItem(position)
                val realItem = item?.item
                if (realItem != null) {
                    if (realItem is Session) {
                        session = realItem
                        appointment = null
                    } else if (realItem is Appointment) {
                        appointment = realItem
                        session = null
                    }
                }
            } catch (e: NullPointerException) {
                Timber.e("List item was null (position: $position)")
                return FrameLayout(ctx)
            } catch (e: IndexOutOfBoundsException) {
                Timber.e(e, "Index out of bounds")
                return FrameLayout(ctx)
            } catch (e: Exception) {
                Timber.e(e, "Unknown exception")
                return FrameLayout(ctx)
            }

            //setup or find existing views as necessary
            val rowView: FrameLayout
            // Each row is a FrameLayout with the item layout inflated inside it. A recycled view
            // that is not a FrameLayout is replaced by an empty one.
            if (convertView == null) {
                rowView = FrameLayout(context)
                inflater.inflate(resource, rowView, true)
            } else {
                rowView = convertView as? FrameLayout ?: return FrameLayout(ctx)
            }

            item ?: return FrameLayout(ctx)

            // The holder is stored in the row's tag, so findViewById runs once per row view. The
            // featured badge colors and the initial arrow are set only at that point.
            val holder = if (rowView.getTag(R.id.viewHolder) != null) {
                (rowView.getTag(R.id.viewHolder)) as ScheduleItemViewHolder
            } else {
                val toggle = rowView.findViewById(R.id.sessionToggle) as ImageView
                val lock = rowView.findViewById(R.id.lock) as ImageView
                val sessionRelationship = rowView.findViewById(R.id.sessionRelationship) as TextView
                val title = rowView.findViewById(R.id.sessionName) as TextView
                val date = rowView.findViewById(R.id.sessionDate) as TextView
                val location = rowView.findViewById(R.id.sessionLocation) as TextView
                val childSessionCount = rowView.findViewById(R.id.childSessionCount) as TextView
                val featured = rowView.findViewById(R.id.featured) as TextView

                featured.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                featured.setTextColor(brandingColor)
                val arrow = rowView.findViewById(R.id.selectionArrow) as ImageView
                arrow.setImageDrawable(disclosureDrawable)
                val upNextTime = rowView.findViewById(R.id.upNextTime) as TextView
                val upNextLabel = rowView.findViewById(R.id.upNextLabel) as TextView
                val upNextBar = rowView.findViewById(R.id.upNextBar) as View
                val upNextDot = rowView.findViewById(R.id.upNextDot) as View
                val upNext = rowView.findViewById(R.id.upNext) as RelativeLayout
                val backgroundTop = rowView.findViewById(R.id.backgroundTop) as View
                val backgroundBottom = rowView.findViewById(R.id.backgroundBottom) as View
                val divider = rowView.findViewById(R.id.divider) as View
                val sectionHeader = rowView.findViewById(R.id.sectionHeader) as TextView
                val topPadding = rowView.findViewById(R.id.topPadding) as View

                val newHolder = ScheduleItemViewHolder(toggle, lock, sessionRelationship, title, date, location, childSessionCount, featured, arrow, upNextTime, upNextLabel, upNextBar, upNextDot, upNext, backgroundTop, backgroundBottom, divider, sectionHeader, topPadding)
                rowView.setTag(R.id.viewHolder, newHolder)
                newHolder
            }

            //grab all of the views we need for data population up-front
            val toggle = holder.toggle
            val lock = holder.lock
            val sessionRelationship = holder.sessionRelationship
            val title = holder.title
            val date = holder.date
            val location = holder.location
            val childSessionCount = holder.childSessionCount
            val featured = holder.featured
            val arrow = holder.arrow
            val upNextTime = holder.upNextTime
            val upNextLabel = holder.upNextLabel
            val upNextBar = holder.upNextBar
            val upNextDot = holder.upNextDot
            val upNext = holder.upNext
            val backgroundTop = holder.backgroundTop
            val backgroundBottom = holder.backgroundBottom
            val divider = holder.divider
            val sectionHeader = holder.sectionHeader
            val topPadding = holder.topPadding

            //properly format list items as first in group, somewhere in group, or last in group (based on section header date)
            Tools.setGroupedListItemViews(item.type, backgroundTop, backgroundBottom, divider, topPadding)

            //update all dynamic label values
            if (session != null) {
                //check name and relationship properties
                val nameToDisplay = session.name
                val isParentSession = session.relationshipType?.let { it == "Parent" } ?: false

                //hide locked indicator by default, we'll show it later if necessary
                lock.hide()

                //check to see if session is locked, and if so display the lock with configured instructions
                var lockedItem = false
                // A Locked session stays in the list but shows a lock when the user holds none of
                // its required roles. If the requirements fail to parse, userHasAtLeastOneRole
                // stays false and the row counts as locked. Blank requirements never lock.
                if (!session.visibility.isNullOrBlank() && session.visibility.equals(
                                "Locked",
                                ignoreCase = true)) {
                    if (!session.accessRequirements.isNullOrBlank()) {
                        var userHasAtLeastOneRole = false
                        try {
                            val roles = JSONArray(session.accessRequirements)
                            for (i in 0 until roles.length()) {
                                val role = Tools.optString(roles, i)
                                if (userRoles.contains(role)) {
                                    userHasAtLeastOneRole = true
                                    break
                                }
                            }
                        } catch (e: Exception) {
                            Timber.e(e, "Failed to check user roles against restricted item ${session.name}")
                        }
                        lockedItem = !userHasAtLeastOneRole
                    }
                }
                if (lockedItem) {
                    lock.show()

                    // A session's own instructions are used when present; otherwise the event-wide
                    // text given to the adapter is used.
                    val instructionsToDisplay = if (!session.lockedItemInstructions.isNullOrBlank()) {
                        session.lockedItemInstructions
                    } else {
                        lockedItemInstructions
                    }

                    rowView.setTag(R.id.locked, true)
                    rowView.setTag(R.id.instructions, instructionsToDisplay)
                } else {
                    rowView.setTag(R.id.locked, false)
                    rowView.setTag(R.id.instructions, null)
                }

                //check user selection status
                val interestLevel = session.interestLevel
                // Parent artwork shows as selected when the parent itself is selected or at least
                // one counted child is; for example, a parent at level 0 with a child count of 2
                // still shows parentSelected. The lock tint follows the same selected or
                // unselected choice.
                if (isParentSession && (interestLevel == null || interestLevel != 1) && (selectedChildCounts[session.id] ?: 0) <= 0) {
                    //use unselected artwork for any parent sessions with no selected children
                    toggle.setImageDrawable(parentUnselected)
                    if (lockedItem) {
                        lock.setImageDrawable(lockUnselected)
                    }
                } else if (isParentSession) {
                    toggle.setImageDrawable(parentSelected)
                    if (lockedItem) {
                        lock.setImageDrawable(lockSelected)
                    }
                } else if (interestLevel == null || interestLevel != 1) {
                    toggle.setImageDrawable(unselected)
                    if (lockedItem) {
                        lock.setImageDrawable(lockUnselected)
                    }
                } else {
                    toggle.setImageDrawable(selected)
                    if (lockedItem) {
                        lock.setImageDrawable(lockSelected)
                    }
                }
                // The id and current level are stored on the toggle view, so the click handlers
                // read what this row is bound to at click time, even after recycling.
                toggle.setTag(R.id.scheduleListItemId, session.id)
                toggle.setTag(R.id.scheduleListItemIsSelected, session.interestLevel)
                toggle.show()

                if (!isPickerMode) {
                    // Parent toggles ask for confirmation first: a current level of 1 offers to
                    // remove the children, and any other level offers to add them. On
                    // confirmation, the parent and its children get the new level and the icon and
                    // tag change at once, without a reload.
                    if (isParentSession) {
                        //on click action for selection toggle is alert dialog which will provide mass-selection of children
                        toggle.setOnClickListener(View.OnClickListener {
                            try {
                                val activity = activity ?: return@OnClickListener
                                val clickedSessionId = it.getTag(R.id.scheduleListItemId) as Long
                                val toggleState = it.getTag(R.id.scheduleListItemIsSelected) as Int
                                val newState = if (toggleState == 0) 1 else 0
                                val dialogMessage = (if (toggleState == 1) resources.getString(R.string.RemoveChildSessions) else resources.getString(R.string.AddChildSessions)).replace("[sub-sessions]", childSessionsLabelLowercase).replace("[parentSessionName]", nameToDisplay)
                                val buttonText = if (toggleState == 1) R.string.Remove else R.string.Add

                                @Suppress("NAME_SHADOWING") val it = it as ImageView
                                AlertDialog.Builder(activity)
                                        .setMessage(dialogMessage)
                                        .setNegativeButton(R.string.Cancel) { _, _ ->
                                            //case for cancellation click; we don't care, so just dismiss dialog, don't change selection status
                                        }
                                        .setPositiveButton(buttonText) { _, _ ->
                                            //case for action click; update all flags as appropriate and any other necessary actions
                                            updateSessionSelection(clickedSessionId, newState)
                                            updateChildSessionsSelection(clickedSessionId, newState)
                                            it.setImageDrawable(if (newState == 1) parentSelected else parentUnselected)
                                            it.setTag(R.id.scheduleListItemIsSelected, newState)
                                            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                                        }
                                        .show()
                            } catch (e: Exception) {
                                Timber.e(e, "Exception caught while attempting to update session selection")
                            }
                        })
                    } else {
                        //on click action for selection toggle is to toggle the selection
                        toggle.setOnClickListener {
                            // Flips the level: 1 becomes 0, and any other value becomes 1. It
                            // saves the new level and updates the icon and tag at once; the list
                            // order, filters and parent counts catch up only on the next loadData.
                            try {
                                val id = it.getTag(R.id.scheduleListItemId) as Long
                                val isSelected = it.getTag(R.id.scheduleListItemIsSelected) as Int
                                val newState = if (isSelected == 1) 0 else 1

                                updateSessionSelection(id, newState)

                                @Suppress("NAME_SHADOWING") val it = it as ImageView
                                it.setImageDrawable(if (newState == 1) selected else unselected)
                                it.setTag(R.id.scheduleListItemIsSelected, newState)
                                it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                            } catch (e: Exception) {
                                Timber.e(e, "Exception caught while attempting to update session selection")
                            }
                        }
                    }
                }
            } else if (appointment != null) {
                //hide selection toggle and touchability for appointments
                toggle.makeInvisible()
                toggle.setOnClickListener(null)

                //hide lock as well, since appointments are never locked
                lock.hide()
                rowView.setTag(R.id.locked, false)
            }

            //update shared name property; relevant for Session-type and Appointment-type schedule items
            if (session != null) {
                //if section header has date value, show it; otherwise, hide it (we group multiple sessions per date)
                if (item.type == GroupedListItemType.FIRST_IN_GROUP || item.type == GroupedListItemType.ONLY_ITEM_IN_GROUP) {
                    val dateLabel = if (shouldShowYear) {
                        "${dfSectionHeaderWithYear.format(session.startTime)} ${Tools.getTimeZoneLabel(displayTimeZone, session.startTime)}"
                    } else {
                        "${dfSectionHeader.format(session.startTime)} ${Tools.getTimeZoneLabel(displayTimeZone, session.startTime)}"
                    }
                    sectionHeader.showText(dateLabel)
                } else {
                    sectionHeader.hide()
                }
                title.showText(session.name)

                //show appropriate relationship warning text based on relationship type and child relationship
                val parentSessionName = parentSessionNames[session.parentSessionId]
                if (!parentSessionName.isNullOrBlank()) {
                    val identifierText = resources.getString(R.string.ParentSessionIdentifier).replace("[parentSessionName]", parentSessionName)
                    sessionRelationship.showText(identifierText)
                    sessionRelationship.setTextColor(ContextCompat.getColor(ctx, R.color.MaterialSecondaryTextColor))
                } else if (session.relationshipType == "Parent") {
                    sessionRelationship.showText(childSessionsLabel)
                    sessionRelationship.setTextColor(brandingColor)
                } else {
                    sessionRelationship.hide()
                }

                // &ndash; is an HTML entity, so the text goes through fromHtml to render it as a
                // dash between the start and end times.
                @Suppress("HtmlDeprecatedAttribute") val subtitle = "${dfDayOfWeek.format(session.startTime)} ${dfDate.format(session.startTime)} ${dfTime.format(session.startTime)} &ndash; ${dfTime.format(session.endTime)} ${Tools.getTimeZoneLabel(displayTimeZone, session.startTime)}"
                date.text = Tools.fromHtml(subtitle)
                location.showText(session.location)
                if (session.relationshipType == "Parent") {
                    // Parent rows run their own child query on every bind to get the total,
                    // trimmed by removeHidden like the cached selected count, and show selected of
                    // total, for example 2 of 5.
                    val allChildSessions = ESApp.instance.daoSession.sessionDao
                        .queryBuilder()
                        .where(SessionDao.Properties.ParentSessionId.eq(session.id),
                            SessionDao.Properties.IsActive.eq(true))
                        .orderAsc(SessionDao.Properties.StartTime, SessionDao.Properties.Name)
                        .list()
                    val modifiedChildSessions = Extensions.removeHidden(allChildSessions, userRoles)
                    childSessionCount.show()
                    childSessionCount.text = resources.getString(R.string.ChildSessionsSelected).replace("[selectedChildrenCount]", selectedChildCounts[session.id]?.toString() ?: "0").replace("[totalChildrenCount]", modifiedChildSessions.size.toString()).replace("[sub-sessions]", childSessionsLabelLowercase)
                } else {
                    childSessionCount.hide()
                }
            } else if (appointment != null) {
                //if section header has date value, show it; otherwise, hide it (we group multiple sessions per date)
                if (item.type == GroupedListItemType.FIRST_IN_GROUP || item.type == GroupedListItemType.ONLY_ITEM_IN_GROUP) {
                    val dateLabel = if (shouldShowYear) {
                        "${dfSectionHeaderWithYear.format(appointment.startTime)} ${Tools.getTimeZoneLabel(displayTimeZone, appointment.startTime)}"
                    } else {
                        "${dfSectionHeader.format(appointment.startTime)} ${Tools.getTimeZoneLabel(displayTimeZone, appointment.startTime)}"
                    }
                    sectionHeader.showText(dateLabel)
                } else {
                    sectionHeader.hide()
                }
                title.showText(appointment.name)

                @Suppress("HtmlDeprecatedAttribute") val subtitle = "${dfDate.format(appointment.startTime)} ${dfTime.format(appointment.startTime)} &ndash; ${dfTime.format(appointment.endTime)} ${Tools.getTimeZoneLabel(displayTimeZone, appointment.startTime)}"
                date.text = Tools.fromHtml(subtitle)
                location.showText(appointment.location)

                //hide non-dynamic table cells, since they're only relevant for sessions
                sessionRelationship.hide()
                childSessionCount.hide()
            }

            //show "up next" row above current schedule item, if necessary
            if (upNextPosition == position) {
                if (ESApp.instance.selectedEvent != null) {
                    val color = brandingColor
                    upNextTime.setTextColor(color)
                    upNextLabel.background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                    upNextBar.setBackgroundColor(color)
                    upNextDot.background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                }
                upNextTime.text = shortTimeFormat?.format(Date())
                upNext.show()
            } else {
                upNext.hide()
            }

            //show featured tag name (if there is one)
            if (session != null && featuredItems[session.id] != null) {
                featured.show()
                featured.text = featuredItems[session.id]
            } else {
                featured.hide()
            }

            //show disclosure arrow
            if (ESApp.instance.isTabletMode && session != null && selectedId == session.id) {
                arrow.setImageDrawable(disclosureDrawableFilled)
            } else if (ESApp.instance.isTabletMode && appointment != null && selectedId == appointment.id) {
                arrow.setImageDrawable(disclosureDrawableFilled)
            } else {
                arrow.setImageDrawable(disclosureDrawable)
            }

            if (session != null) {
                rowView.setTag(R.id.scheduleListItemId, session.id)
                rowView.setTag(R.id.scheduleListItemName, session.name)
                rowView.setTag(R.id.scheduleListItemIsAppointment, false)
            } else if (appointment != null) {
                rowView.setTag(R.id.scheduleListItemId, appointment.id)
                rowView.setTag(R.id.scheduleListItemIsAppointment, true)
            }

            return rowView
	    }

        /**
         * Rebuilds the map from session id to featured tag name. For each session in the list, it
         * takes the first tag, in session.tags order, whose group role is featured. Tags that
         * cannot be loaded are skipped, and an exception while checking a tag's group is logged
         * before the next tag is tried.
         */
        fun updateFeaturedItems() {
            val items = adapter?.items ?: return
            featuredItems.clear()

            val tagDao = ESApp.instance.daoSession.tagDao
            for (schedule in items) {
                val session = schedule.item as? Session ?: continue
                for (sessionTag in session.tags) {
                    val tag = tagDao.load(sessionTag.tagId) ?: continue
                    try {
                        if (tag.tagGroup != null && tag.tagGroup.role != null && tag.tagGroup.role == "featured") {
                            //we only intend to show one tag name per listitem, so stop after the first featured tag
                            featuredItems.put(session.id, tag.name)
                            break
                        }
                    } catch (e: Exception) {
                        Timber.w(e, "Unable to check tag featured status")
                    }
                }
            }
        }
    }

    /**
     * Holds a row's child views, found once and reused on every later bind of that row.
     */
    private inner class ScheduleItemViewHolder(
        val toggle: ImageView,
        val lock: ImageView,
        val sessionRelationship: TextView,
        val title: TextView,
        val date: TextView,
        val location: TextView,
        val childSessionCount: TextView,
        val featured: TextView,
        val arrow: ImageView,
        val upNextTime: TextView,
        val upNextLabel: TextView,
        val upNextBar: View,
        val upNextDot: View,
        val upNext: RelativeLayout,
        val backgroundTop: View,
        val backgroundBottom: View,
        val divider: View,
        val sectionHeader: TextView,
        val topPadding: View
    )

	//note that this comparator imposes orderings that are inconsistent with equals for multiple item types
    private inner class ScheduleItemsComparator: Comparator<Any> {
        /**
         * Orders by start time first. When the times are equal or missing, it compares names after
         * trimming and lowercasing. Example: two items at 9:00 named "  beta" and "Alpha" compare
         * as beta against alpha, so Alpha comes first. The trim removes every leading and trailing
         * character up to and including space, control characters among them.
         */
        override fun compare(lhs: Any, rhs: Any): Int {
            var timeLeft: Date? = null
            var timeRight: Date? = null
            var nameLeft: String? = null
            var nameRight: String? = null

            when (lhs) {
                is Session -> {
                    timeLeft = lhs.startTime
                    nameLeft = lhs.name.trim { it <= ' ' }.lowercase(Locale.getDefault())
                }
                is Appointment -> {
                    timeLeft = lhs.startTime
                    nameLeft = lhs.name.trim { it <= ' ' }.lowercase(Locale.getDefault())
                }
            }

            when (rhs) {
                is Session -> {
                    timeRight = rhs.startTime
                    nameRight = rhs.name.trim { it <= ' ' }.lowercase(Locale.getDefault())
                }
                is Appointment -> {
                    timeRight = rhs.startTime
                    nameRight = rhs.name.trim { it <= ' ' }.lowercase(Locale.getDefault())
                }
            }

            return if (timeLeft != null && timeRight != null && timeLeft != timeRight) {
                timeLeft.compareTo(timeRight)
            } else if (nameLeft!= null && nameRight != null) {
                nameLeft.compareTo(nameRight, ignoreCase = true)
            } else {
                compare(lhs.hashCode(), rhs.hashCode())
            }
        }
    }

    /**
     * Reacts only to updates for the selected event. On success, with an adapter present, it
     * refreshes the time zone without reloading, so the new zone shows on rows bound afterwards.
     */
    inner class EventDataUpdateReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val event = ESApp.instance.selectedEvent ?: return
            val updatedEventId = intent.getLongExtra("EventID", 0)

            if (updatedEventId != event.id) return

            if (intent.getBooleanExtra("Success", false) && adapter != null) {
                setTimeZone(context)
            }
        }
    }

    /**
     * Reloads the list when a successful schedule update arrives for the selected event; updates
     * for other events, or failed ones, are ignored.
     */
    inner class ScheduleUpdateReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ESApp.instance.selectedEvent == null) return

            val matchingEvent = (ESApp.instance.selectedEvent?.let {
                val updatedEventId = intent.getLongExtra("EventID", 0)
                updatedEventId == it.id
            }) ?: false

            if (matchingEvent && intent.getBooleanExtra("Success", false)) {
                loadData()
            }
        }
    }
}
