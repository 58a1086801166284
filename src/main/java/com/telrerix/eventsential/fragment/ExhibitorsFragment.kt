/*
 * Shows the selected event's active exhibitors as a grouped, sortable list that can be narrowed by
 * tag filters, agenda state (selected or visited), a notes toggle and search text. onResume
 * registers an update receiver, builds the tag filter list in loadTags and then runs loadData.
 * loadData turns the control panel and filter panel state into a greenDAO query, filters and sorts
 * the rows, marks each row's place in its group and binds or refreshes ExhibitorsAdapter. The
 * control panel callback and the broadcast receiver both send control back into loadData. The
 * shared exhibitors list also feeds the featured-tag lookup, the options menu state, the map
 * launcher and the notes export.
 */
package com.telrerix.eventsential.fragment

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
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.FragmentActivity
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.ExhibitorDetailActivity
import com.telrerix.eventsential.activity.MapsActivity
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.databinding.FragmentExhibitorsBinding
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.dialog.ShareFormatDialog
import com.telrerix.eventsential.export.NotesExporter
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.greendao.ExhibitorBooth
import com.telrerix.eventsential.greendao.Tag
import com.telrerix.eventsential.greendao.dao.ExhibitorBoothDao
import com.telrerix.eventsential.greendao.dao.ExhibitorDao
import com.telrerix.eventsential.greendao.dao.ExhibitorTagDao
import com.telrerix.eventsential.greendao.dao.FloorplanDao
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.greendao.dao.TagGroupDao
import com.telrerix.eventsential.model.FilterListItem
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools
import java.util.Collections
import java.util.Comparator
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import org.greenrobot.greendao.query.QueryBuilder
import org.greenrobot.greendao.query.WhereCondition
import timber.log.Timber

/**
 * Works with state from the FilterableListFragment base: controlPanel, filterPanelAdapter,
 * filterListItems, menu, brandingColor and the reinitAdapter flag. loadData overrides the base
 * hook that the filter machinery calls.
 */
class ExhibitorsFragment : FilterableListFragment() {
    // region Fields

    private var _binding: FragmentExhibitorsBinding? = null
    /**
     * Non-null only between onCreateView and onDestroyView; reading it outside that window throws
     * a NullPointerException.
     */
    private val binding get() = _binding!!

    /**
     * Created by the first loadData that finds rows, and replaced later when reinitAdapter is set.
     */
    private var adapter: ExhibitorsAdapter? = null
    /**
     * Backing list shared with the adapter, which holds this same list object, so loadData clears
     * and refills it in place and then notifies. getMapsForSelectedExhibitors, openMap, setUpMenu
     * and updateFeaturedItems also read it, so they see the rows from the last loadData.
     */
    private val exhibitors = ArrayList<GroupedListItem<Exhibitor>>()

    /**
     * Toggle, check and disclosure icons are loaded in onActivityCreated. onResume tints selected,
     * check and both disclosure icons with brandingColor; unselected and visited keep their
     * resource colours.
     */
    private var unselected: Drawable? = null
    private var check: Drawable? = null
    private var selected: Drawable? = null
    private var visited: Drawable? = null
    private var disclosureDrawable: Drawable? = null
    private var disclosureDrawableFilled: Drawable? = null

    /**
     * Menu id of the active sort. The comparator reads it while sorting, and getView reads it when
     * deciding whether to draw section headers. onActivityCreated switches it to sortBySortOrder
     * when the event turns on custom sorting, and control panel event 3 changes it.
     */
    private var sortMode: Int = R.id.sortByName
    private var showCustomSort: Boolean = false
    /**
     * onActivityCreated replaces this with the event's label, or with the string resource when the
     * event has none.
     */
    private var customSortLabel: String = "Default"
    private var hideCustomSortHeaders: Boolean = false

    /**
     * Read from the "DisableNestedScrolling" argument in onCreate and applied to the list view in
     * onCreateView.
     */
    private var disableNestedScrolling: Boolean = false

    /**
     * Created once in onCreate. It is registered in onResume and unregistered in onPause, so
     * broadcasts reach it only while the fragment is resumed.
     */
    private var receiver: ExhibitorsUpdateReceiver? = null

    /**
     * Lazy, so the value is computed once, on first access. onResume touches it so that this
     * happens early.
     */
    private val defaultMapUrl: String? by lazy {
        defaultMapUrlValue()
    }

    /**
     * Keeps only the digits of the URL, for example "floorplans/42/view" gives "42". Separate
     * digit runs join together, so "a1b2" gives "12". A null or blank URL gives null, and an
     * exception is logged and also gives null.
     */
    private val defaultMapId: String? by lazy {
        try {
            val url = defaultMapUrl
            if (!url.isNullOrBlank()) {
                url.replace("[^0-9]+".toRegex(), "")
            } else {
                null
            }
        } catch (e: Exception) {
            Timber.e(e, "Unable to generate default map ID")
            null
        }
    }

    // endregion

    // region Functions

    private fun defaultMapUrlValue(): String? {
        return null
    }

    /**
     * Collects the distinct map ids of active "Dynamic" Exhibitors floorplans for the booths of
     * the listed exhibitors. A booth uses its own mapId, or defaultMapId when its mapId is blank
     * or the text "null". Ids that match a floorplan are joined with commas, then split and
     * de-duplicated. Returns null when there is no selected event, when the list is empty, or when
     * a booth resolves to no map id at all.
     */
    private fun getMapsForSelectedExhibitors(): Array<String>? {
        val eventId = ESApp.getInstance().selectedEvent?.id ?: return null

        if (exhibitors.isEmpty()) return null

        val mapIds = StringBuilder()
        val defaultMapId = defaultMapId

        if (exhibitors.size > 0) {
            for (exhibitor in exhibitors) {
                // Runs one booth query per listed exhibitor, plus one floorplan query per booth,
                // on the calling thread.
                val booths = ESApp.getInstance().daoSession.exhibitorBoothDao.queryBuilder().where(
                        ExhibitorBoothDao.Properties.EventId.eq(eventId),
                        ExhibitorBoothDao.Properties.ExhibitorId.eq(exhibitor.item.id)
                ).list()

                // The branches for several booths and for exactly one booth apply the same check
                // to each booth: resolve its map id, then keep it only if a matching active
                // dynamic floorplan exists.
                when {
                    booths.size > 1 -> {
                        for (booth in booths) {
                            // The literal text "null" is treated the same as a missing map id, so
                            // such booths fall back to the event default.
                            val mapId = if (!booth.mapId.isNullOrBlank() && booth.mapId != "null") booth.mapId else defaultMapId
                            // A single booth with neither its own map id nor a default ends the
                            // whole lookup with null, and openMap then shows the map error toast.
                            if (mapId.isNullOrBlank()) return null

                            // greenDAO's unique() returns null when no row matches and throws when
                            // more than one row matches these conditions.
                            val floorplan = ESApp.getInstance().daoSession.floorplanDao.queryBuilder().where(
                                    FloorplanDao.Properties.EventId.eq(eventId),
                                    FloorplanDao.Properties.Area.eq("Exhibitors"),
                                    FloorplanDao.Properties.IsActive.eq(true),
                                    FloorplanDao.Properties.MapId.eq(mapId),
                                    FloorplanDao.Properties.Type.eq("Dynamic")
                            ).unique()

                            if (floorplan != null) {
                                mapIds.append(mapId)
                                mapIds.append(",")
                            }
                        }
                    }
                    booths.size == 1 -> {
                        val booth = booths[0]
                        val mapId = if (!booth.mapId.isNullOrBlank() && booth.mapId != "null") booth.mapId else defaultMapId
                        if (mapId.isNullOrBlank()) return null

                        val floorplan = ESApp.getInstance().daoSession.floorplanDao.queryBuilder().where(
                                FloorplanDao.Properties.EventId.eq(eventId),
                                FloorplanDao.Properties.Area.eq("Exhibitors"),
                                FloorplanDao.Properties.IsActive.eq(true),
                                FloorplanDao.Properties.MapId.eq(mapId),
                                FloorplanDao.Properties.Type.eq("Dynamic")
                        ).unique()

                        if (floorplan != null) {
                            mapIds.append(mapId)
                            mapIds.append(",")
                        }
                    }
                    else -> {
                        if (mapIds.isEmpty()) mapIds.append("null")
                    }
                }
            }
        }

        // Splits the joined ids, and dropLastWhile removes the empty piece left by the trailing
        // comma. For example "12,15,12," becomes ["12", "15", "12"].
        val mapIdsArray = mapIds.toString()
                .split(",")
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()

        // The set removes repeats, so the example above ends as {"12", "15"}. HashSet keeps no
        // order, so the returned array has no defined order.
        val returnValue = HashSet<String>()

        for (mapId in mapIdsArray) {
            // A blank or "null" piece falls back to defaultMapId, and it is skipped when there is
            // no default.
            val formattedMapId = if (mapId.isNotBlank() && mapId != "null") mapId else defaultMapId ?: continue
            if (returnValue.contains(mapId)) continue

            val floorplan = ESApp.getInstance().daoSession.floorplanDao.queryBuilder().where(
                    FloorplanDao.Properties.EventId.eq(eventId),
                    FloorplanDao.Properties.Area.eq("Exhibitors"),
                    FloorplanDao.Properties.IsActive.eq(true),
                    FloorplanDao.Properties.MapId.eq(mapId),
                    FloorplanDao.Properties.Type.eq("Dynamic")
            ).unique()

            if (floorplan != null) {
                returnValue.add(formattedMapId)
            }
        }

        // May be an empty, non-null array when no floorplan matched; openMap handles it the same
        // way as null.
        return returnValue.toTypedArray()
    }

    // endregion

    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        // setHasOptionsMenu makes the host call onCreateOptionsMenu and onOptionsItemSelected for
        // this fragment.
        super.onCreate(savedInstanceState)

        arguments?.let { bundle ->
            disableNestedScrolling = bundle.getBoolean("DisableNestedScrolling", false)
        }

        setHasOptionsMenu(true)

        receiver = ExhibitorsUpdateReceiver()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a container it returns a bare placeholder view and skips binding and filter
        // setup.
        if (container == null) return View(activity)

        _binding = FragmentExhibitorsBinding.inflate(inflater, container, false)
        val rootView: View = binding.root

        // The filter panel views are taken from the inflated root before the filter controls are
        // set up.
        assignFilterPanelViews(rootView)
        setUpFilterControls()

        // The argument turns nested scrolling off, for example when the list sits inside another
        // scrolling parent.
        binding.listView.isNestedScrollingEnabled = !disableNestedScrolling

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Returns before configuring the control panel when the fragment is detached or no event
        // is selected.
        val context = activity ?: return
        val event = ESApp.getInstance().selectedEvent ?: return

        // Comparing with true treats a null flag as false.
        showCustomSort = event.showExhibitorCustomSorting == true
        customSortLabel = if (!event.exhibitorCustomSortingLabel.isNullOrEmpty()) event.exhibitorCustomSortingLabel else context.getString(R.string.ExhibitorsCustomSortDefaultLabel)
        hideCustomSortHeaders = event.hideSectionsExhibitorCustomSorting == true

        // When custom sorting is on, it becomes the starting sort, and it is also listed first
        // among the sort options below.
        if (showCustomSort) {
            sortMode = R.id.sortBySortOrder
        }

        unselected = AppCompatResources.getDrawable(context, R.drawable.exhibitor_unselected_selector)
        selected = AppCompatResources.getDrawable(context, R.drawable.exhibitor_selected_selector)
        visited = AppCompatResources.getDrawable(context, R.drawable.exhibitor_visited_selector)
        check = AppCompatResources.getDrawable(context, R.drawable.check_simple)
        disclosureDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_disclosure)
        disclosureDrawableFilled = AppCompatResources.getDrawable(context, R.drawable.ic_disclosure_filled)

        // Control panel callback codes: 0 reloads; 1 toggles the filter panel; 2 removes one tag
        // filter, with the tag id as a Long in extra, and then reloads; 3 changes the sort, with
        // the menu id as an Int in extra. Any other code is logged and reloads.
        controlPanel?.configure(
                { eventType: Int, extra: Any? ->
                    when (eventType) {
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
                            // When extra is not a Long, no filter is removed, but the list still
                            // reloads.
                            val tagId = (extra as? Long)

                            if (tagId != null) {
                                filterPanelAdapter?.let {
                                    it.selectedItems?.remove(tagId)
                                }

                                filterPanelAdapter?.notifyDataSetChanged()
                            }

                            loadData()
                        }
                        3 -> {
                            // A missing or non-positive id leaves sortMode unchanged and skips the
                            // reload. For example, R.id.sortByBooth sets sortMode, and loadData
                            // then re-sorts through ExhibitorsComparator.
                            val selectedId: Int = (extra as? Int)?: 0
                            if (selectedId > 0) {
                                sortMode = selectedId
                                loadData()
                            }
                        }
                        else -> {
                            Timber.e("Received unrecognized event from control panel ($eventType)")
                            loadData()
                        }
                    }
                },

                brandingColor,
                true,
                true,
                true,

                arrayListOf<Pair<Int, String>>().apply {
                    // Sort choices as (menu id, label) pairs. The "[Booth]" placeholder is
                    // replaced by the event's own term for a booth.
                    if (showCustomSort) {
                        this.add(Pair(R.id.sortBySortOrder, this@ExhibitorsFragment.customSortLabel))
                        this.add(Pair(R.id.sortByName, this@ExhibitorsFragment.getString(R.string.MenuItemSortByName)))
                        this.add(Pair(R.id.sortByBooth, this@ExhibitorsFragment.getString(R.string.MenuItemSortByBooth).replace("[Booth]", EventTerminologyHelper.getExhibitorPropertyBooth(context))))
                    } else {
                        this.add(Pair(R.id.sortByName, this@ExhibitorsFragment.getString(R.string.MenuItemSortByName)))
                        this.add(Pair(R.id.sortByBooth, this@ExhibitorsFragment.getString(R.string.MenuItemSortByBooth).replace("[Booth]", EventTerminologyHelper.getExhibitorPropertyBooth(context))))
                    }
                },

                arrayListOf<Pair<Int, String>>().apply {
                    // Agenda state choices, where states 0 and 1 share the "selected" label.
                    // loadData and setUpMenu compare getAgendaState().first with 1 (InterestLevel
                    // 1) and 2 (InterestLevel 2), and treat any other value as showing every
                    // exhibitor.
                    val selectionText = this@ExhibitorsFragment.getString(R.string.ListAgendaStateLabelSelected)

                    this.add(Pair(0, selectionText))
                    this.add(Pair(1, selectionText))
                    this.add(Pair(2, this@ExhibitorsFragment.getString(R.string.ListAgendaStateLabelVisited)))
                }
        )
    }

    override fun onStart() {
        super.onStart()

        // Logs an exhibitors view each time the fragment starts, if an event is selected.
        ESApp.getInstance().selectedEvent?.let {
            Analytics.logView_exhibitors(it)
        }
    }

    override fun onResume() {
        super.onResume()

        // Paired with unregisterReceiver in onPause. The sender's broadcast must use this exact
        // action string for updates to arrive.
        activity?.registerReceiver(receiver, IntentFilter("RD_Palermo_ExhibitorsUpdated"))

        // Reading the lazy properties here makes them compute before loadData and setUpMenu need
        // them.
        defaultMapUrl // to ensure it's loaded ASAP, and only once
        defaultMapId // to ensure it's loaded ASAP, and only once

        // Tinting on every resume applies the current brandingColor before rows are drawn.
        selected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        check?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        disclosureDrawable?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        disclosureDrawableFilled?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)

        // loadTags must run before loadData. On first use it creates filterPanelAdapter, and
        // without that adapter loadData logs an error and returns without loading.
        loadTags()
        loadData()
    }

    override fun onPause() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so a failure is logged instead of crashing the pause.
        try {
            activity?.unregisterReceiver(receiver)
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to unregister receiver")
        }

        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Drops the binding so that no view references are kept after the view is destroyed.
        _binding = null
    }

    // endregion

    // region Helper Functions

    override fun loadData() {
        // Rebuilds the list in steps: build the query from agenda state, notes toggle and tag
        // filters; run it; apply the search text in memory; sort; assign group positions; then
        // bind the adapter or show the empty state and refresh the menu.
        val context = activity ?: return
        val event = ESApp.getInstance().selectedEvent ?: return
        val eventId = event.id
        val exhibitorDao = ESApp.getInstance().daoSession.exhibitorDao
        val tagIdsByTagGroup = ArrayList<WhereCondition>()
        // filterPanelAdapter is created by loadTags, so a loadData that runs earlier stops here.
        val filterPanelAdapter = filterPanelAdapter ?: run {
            Timber.e("FilterPanelAdapter was null")
            return
        }

        // Sends the current tag selections to the control panel so it can show them as active
        // filters.
        controlPanel?.setActiveFilters(filterPanelAdapter.selectedItems.values.toList())

        // Groups the selected tag ids by tag group: tags within a group are ORed and groups are
        // ANDed. For example, tags 3 and 4 in group 10 plus tag 7 in group 11 give (tag 3 OR tag
        // 4) AND tag 7. Selections with a null group id are ignored.
        val tagIdsGroupedById = HashMap<Long, ArrayList<Long>>()

        for (item in filterPanelAdapter.selectedItems.entries) {
            val tagId = item.key
            val groupId = item.value.tagGroupId

            if (groupId != null) {
                if (tagIdsGroupedById.containsKey(groupId)) {
                    tagIdsGroupedById[groupId]?.add(tagId)
                } else {
                    tagIdsGroupedById[groupId] = arrayListOf(tagId)
                }
            }
        }

        val entries = tagIdsGroupedById.entries
        var exhibitors: List<Exhibitor>
        val query: QueryBuilder<Exhibitor>
        // Null when there is no control panel, which falls to the branch that lists every active
        // exhibitor.
        val agendaState = this.controlPanel?.getAgendaState()?.first

        when (agendaState) {
            1 -> {
                query = exhibitorDao.queryBuilder().where(
                        ExhibitorDao.Properties.EventId.eq(eventId),
                        ExhibitorDao.Properties.InterestLevel.eq(1),
                        ExhibitorDao.Properties.IsActive.eq(true)
                )
            }
            2 -> {
                query = exhibitorDao.queryBuilder().where(
                        ExhibitorDao.Properties.EventId.eq(eventId),
                        ExhibitorDao.Properties.InterestLevel.eq(2),
                        ExhibitorDao.Properties.IsActive.eq(true)
                )
            }
            else -> {
                query = exhibitorDao.queryBuilder().where(
                        ExhibitorDao.Properties.EventId.eq(eventId),
                        ExhibitorDao.Properties.IsActive.eq(true)
                )
            }
        }

        // notEq("") becomes a SQL "<> ''" comparison. A NULL note makes that comparison NULL
        // rather than true, so exhibitors with null notes are excluded as well as those with empty
        // notes.
        if (controlPanel?.notesToggleState == true) {
            query.where(ExhibitorDao.Properties.Notes.notEq(""))
        }

        for (entry in entries) {
            val ids = entry.value
            val list = ArrayList<WhereCondition>()

            for (id in ids) {
                // Each tag becomes a raw SQL subquery on the EXHIBITOR_TAG table. The tag id is a
                // Long, so it is concatenated as a number.
                list.add(WhereCondition.StringCondition(ExhibitorDao.Properties.Id.columnName + " IN (SELECT " + ExhibitorTagDao.Properties.ExhibitorId.columnName + " FROM EXHIBITOR_TAG WHERE " + ExhibitorTagDao.Properties.TagId.columnName + " = " + id + ")"))
            }

            // greenDAO's or() needs at least two conditions. One condition is used as it is, two
            // are passed directly, and three or more are passed as the first two plus the rest as
            // varargs. For example, [a, b, c, d] becomes or(a, b, c, d).
            if (list.size == 1) {
                tagIdsByTagGroup.add(list[0])
            } else if (list.size == 2) {
                tagIdsByTagGroup.add(query.or(list[0], list[1]))
            } else if (list.size >= 3) {
                val list1 = ArrayList(list)
                list1.removeAt(0)
                list1.removeAt(0)

                tagIdsByTagGroup.add(query.or(list[0], list[1], *(list1.toTypedArray())))
            }
        }

        // where() takes a first condition plus varargs, and greenDAO ANDs them together with the
        // conditions already on the query. A single group's condition is passed alone.
        if (tagIdsByTagGroup.size == 1) {
            query.where(tagIdsByTagGroup.iterator().next())
        } else if (tagIdsByTagGroup.size >= 2) {
            val iterator = tagIdsByTagGroup.iterator()
            val firstCondition = iterator.next()
            val list2 = ArrayList<WhereCondition>()

            while (iterator.hasNext()) {
                list2.add(iterator.next())
            }

            query.where(firstCondition, *(list2.toTypedArray()))
        }

        exhibitors = query.list()

        val filteredExhibitors = ArrayList<Exhibitor>()

        // The search is a case-sensitive substring match against Exhibitor.toString(), done in
        // memory after the query, so text outside that string is not searched.
        val searchText = controlPanel?.activeSearch

        if (!searchText.isNullOrBlank()) {
            for (exhibitor in exhibitors) {
                if (exhibitor.toString().contains(searchText)) {
                    filteredExhibitors.add(exhibitor)
                }
            }
        } else {
            filteredExhibitors.addAll(exhibitors)
        }

        // The comparator reads sortMode while sorting, so the order follows the currently chosen
        // sort.
        Collections.sort(filteredExhibitors, ExhibitorsComparator())

        exhibitors = filteredExhibitors

        // Cleared in place rather than replaced, because the adapter holds this same list.
        this.exhibitors.clear()

        // Custom sort with headers: a new group starts when the trimmed, upper-cased first letter
        // of sorting changes. Trimming means the first character is never a space, so the first
        // row starts a group. Tools.terminatePreviousGroupIfNecessary is called at each change and
        // once after the loop.
        if (sortMode == R.id.sortBySortOrder && !hideCustomSortHeaders) {
            var lastInitial: Char? = ' '

            exhibitors.forEach { exhibitor ->
                val currentInitial = exhibitor.sorting?.trim()?.firstOrNull()?.uppercaseChar()

                if (!Tools.areBothNullOrEqual(lastInitial, currentInitial)) {
                    Tools.terminatePreviousGroupIfNecessary(this.exhibitors)

                    this.exhibitors.add(GroupedListItem(type = GroupedListItemType.FIRST_IN_GROUP, item = exhibitor))
                } else {
                    this.exhibitors.add(GroupedListItem(type = GroupedListItemType.MIDDLE_OF_GROUP, item = exhibitor))
                }

                lastInitial = currentInitial
            }

            Tools.terminatePreviousGroupIfNecessary(this.exhibitors)
        } else if (sortMode == R.id.sortByName) {
            var lastInitial: Char? = ' '

            exhibitors.forEach { exhibitor ->
                val currentInitial = exhibitor.name?.trim()?.firstOrNull()?.uppercaseChar()

                if (!Tools.areBothNullOrEqual(lastInitial, currentInitial)) {
                    Tools.terminatePreviousGroupIfNecessary(this.exhibitors)

                    this.exhibitors.add(GroupedListItem(type = GroupedListItemType.FIRST_IN_GROUP, item = exhibitor))
                } else {
                    this.exhibitors.add(GroupedListItem(type = GroupedListItemType.MIDDLE_OF_GROUP, item = exhibitor))
                }

                lastInitial = currentInitial
            }

            Tools.terminatePreviousGroupIfNecessary(this.exhibitors)
        } else {
            // Booth sort, and custom sort with hidden headers, make one flat group. A single row
            // is ONLY_ITEM_IN_GROUP; otherwise the first row is FIRST_IN_GROUP, the last is
            // LAST_IN_GROUP and the rows between stay MIDDLE_OF_GROUP.
            for (exhibitor in exhibitors) {
                this.exhibitors.add(GroupedListItem(type = GroupedListItemType.MIDDLE_OF_GROUP, item = exhibitor))
            }

            if (this.exhibitors.size == 1) {
                this.exhibitors.single().type = GroupedListItemType.ONLY_ITEM_IN_GROUP
            } else if (this.exhibitors.size > 1) {
                this.exhibitors.first().type = GroupedListItemType.FIRST_IN_GROUP
                this.exhibitors.last().type = GroupedListItemType.LAST_IN_GROUP
            }
        }

        if (this.exhibitors.size > 0) {
            this.adapter?.let {
                // When reinitAdapter is set, a fresh adapter is built and bound, but the previous
                // tablet selection is carried over so the highlighted row stays highlighted.
                if (reinitAdapter) {
                    val lastSelectedId = it.selectedId

                    this.adapter = ExhibitorsAdapter(context, R.layout.listitem_exhibitors, this.exhibitors)
                    this.adapter?.selectedId = lastSelectedId
                    this.adapter?.updateFeaturedItems()

                    binding.listView.adapter = this.adapter
                    reinitAdapter = false
                } else {
                    // Featured labels are recomputed before notifying, because updateFeaturedItems
                    // reads the list that was just rebuilt.
                    this.adapter?.updateFeaturedItems()
                    this.adapter?.notifyDataSetChanged()
                }
            } ?: run {
                this.adapter = ExhibitorsAdapter(context, R.layout.listitem_exhibitors, this.exhibitors)
                this.adapter?.updateFeaturedItems()

                binding.listView.adapter = this.adapter
                reinitAdapter = false
            }

            // Reassigned on every load. getView stores the exhibitor id as the row tag, so a row
            // without a Long tag, or with an id of 0 or less, ignores the tap.
            binding.listView.setOnItemClickListener { _, item, _, _ ->
                val exhibitorId = item?.tag as? Long

                if (exhibitorId != null && exhibitorId > 0) {
                    // In tablet mode the tapped row is marked selected so its arrow is drawn
                    // filled before the detail pane updates.
                    if (ESApp.getInstance().isTabletMode) {
                        this.adapter?.selectedId = exhibitorId
                        this.adapter?.notifyDataSetChanged()
                    }

                    openExhibitorDetails(exhibitorId)
                }
            }

            Extensions.hide(binding.noItems)
            Extensions.show(binding.listView)
        } else {
            // Empty-state message: search text gives NoResults; active tag filters give
            // MultipleCriteria; with the notes toggle off, the message follows the agenda state;
            // with notes on, state 1 gives MultipleCriteria and other states give Notes.
            val activeSearch = controlPanel?.activeSearch

            if (activeSearch.isNullOrBlank()) {
                val activeFilters = controlPanel?.activeFilters

                if (activeFilters.isNullOrEmpty()) {
                    if (controlPanel?.notesToggleState != true) {
                        val agendaState = controlPanel?.getAgendaState()?.first

                        if (agendaState == 1) {
                            setNoItemsText(context, R.string.ExhibitorsNoItemsSelected)
                        } else if (agendaState == 2) {
                            setNoItemsText(context, R.string.ExhibitorsNoItemsVisited)
                        } else {
                            setNoItemsText(context, R.string.ExhibitorsNoItemsAll)
                        }
                    } else {
                        val agendaState = controlPanel?.getAgendaState()?.first

                        if (agendaState == 1) {
                            setNoItemsText(context, R.string.ExhibitorsNoResultsMultipleCriteria)
                        } else {
                            setNoItemsText(context, R.string.ExhibitorsNoItemsNotes)
                        }
                    }
                } else {
                    setNoItemsText(context, R.string.ExhibitorsNoResultsMultipleCriteria)
                }
            } else {
                setNoItemsText(context, R.string.ExhibitorsNoResults)
            }

            Extensions.hide(binding.listView)
            Extensions.show(binding.noItems)

            // Notifies the existing adapter, whose shared list is now empty, so it drops rows it
            // has already drawn.
            adapter?.notifyDataSetChanged()
        }

        // The floorplan menu item depends on the new list contents, so the menu is refreshed after
        // each load.
        setUpMenu()
    }

    private fun setNoItemsText(context: FragmentActivity, resId: Int) {
        // Fills "[exhibitors]" with the event's collective exhibitor term in lower case, using the
        // default locale.
        binding.noItems.text = getString(resId).replace("[exhibitors]", EventTerminologyHelper.getExhibitorName(context, EventTerminologyHelper.TerminologyStyle.COLLECTIVE).lowercase(Locale.getDefault()))
    }

    private fun loadTags() {
        // Rebuilds the filter panel rows: state toggles first, then each exhibitor tag group in
        // SortOrder order as a heading followed by its tags. Tags with no active exhibitor are
        // dropped, and groups left empty are skipped.
        val activity = activity ?: return
        val eventId = ESApp.getInstance().selectedEvent?.id ?: return

        filterListItems.clear()

        addStateTogglesToFilterList()

        val dao = ESApp.getInstance().daoSession

        val tagGroups = dao.tagGroupDao.queryBuilder().where(
                TagGroupDao.Properties.EventId.eq(eventId),
                TagGroupDao.Properties.ItemType.eq("exhibitor")
        ).orderAsc(TagGroupDao.Properties.SortOrder).list()

        for (tagGroup in tagGroups) {
            val tags = tagGroup.tags

            // Tags sort by sortLabel, or by name when sortLabel is blank, ignoring case.
            tags.sortWith { object1, object2 ->
                val lhsLabel = if (object1.sortLabel.isNullOrBlank()) object1.name else object1.sortLabel
                val rhsLabel = if (object2.sortLabel.isNullOrBlank()) object2.name else object2.sortLabel

                lhsLabel.compareTo(rhsLabel, true)
            }

            if (tags.isNotEmpty()) {
                val tagsToDelete = ArrayList<Tag>()

                // eliminate tags from the list that aren't associated with any active exhibitors
                for (tag in tags) {
                    // One count query per tag joins exhibitor-tag rows to exhibitors with IsActive
                    // true. A count of 0 means no active exhibitor carries the tag, so the tag is
                    // not offered as a filter.
                    val query = dao.exhibitorTagDao.queryBuilder().where(ExhibitorTagDao.Properties.TagId.eq(tag.getId()))

                    query.join(ExhibitorTagDao.Properties.ExhibitorId, Exhibitor::class.java, ExhibitorDao.Properties.Id).where(ExhibitorDao.Properties.IsActive.eq(true))

                    if (query.count() == 0L) {
                        tagsToDelete.add(tag)
                    }
                }

                tags.removeAll(tagsToDelete)

                if (tags.isNotEmpty()) {
                    // Headings carry no ids. Item rows carry the tag id and group id, which
                    // loadData later reads back from selectedItems to group the conditions.
                    filterListItems.add(FilterListItem(tagGroup.name, FilterListItem.RowType.HEADING, null, null, null))

                    for (tag in tags) {
                        filterListItems.add(FilterListItem(tag.name, FilterListItem.RowType.ITEM, null, tag.getId(), tag.groupId))
                    }
                }
            }
        }

        // The panel adapter is created on the first call. Later calls notify it after
        // filterListItems has been cleared and refilled in place.
        if (filterPanelAdapter == null) {
            createFilterPanelAdapter(activity, filterListItems)
        } else {
            filterPanelAdapter?.notifyDataSetChanged()
        }
    }

    private fun openExhibitorDetails(exhibitorId: Long) {
        // On phones, opens ExhibitorDetailActivity with the exhibitor id and the event id. On
        // tablets, it reuses the detail fragment found by tag in the detail pane, or creates one
        // with the id as an argument.
        val context = activity ?: return
        val eventId = ESApp.getInstance().selectedEvent?.id ?: return

        if (!ESApp.getInstance().isTabletMode) {
            val intent = Intent(context, ExhibitorDetailActivity::class.java)

            intent.putExtra("ExhibitorID", exhibitorId)
            intent.putExtra("ContextEventID", eventId)

            startActivity(intent)
        } else {
            var detailFragment = fragmentManager?.findFragmentByTag("ExhibitorDetailFragment") as? ExhibitorDetailFragment

            if (detailFragment == null) {
                detailFragment = ExhibitorDetailFragment()

                val args = Bundle()
                args.putLong("ExhibitorID", exhibitorId)

                detailFragment.arguments = args

                fragmentManager?.beginTransaction()
                        ?.replace(R.id.detailFragmentStub, detailFragment, "ExhibitorDetailFragment")
                        ?.commit()
            } else {
                // An existing pane is pointed at the new exhibitor and reloaded, rather than
                // replaced with a new fragment.
                detailFragment.setExhibitorId(exhibitorId)
                detailFragment.loadDetails(true)
            }
        }
    }

    private fun updateExhibitorSelection(id: Long, interestLevel: Int) {
        // Saves the new interest level through ESApp for the selected event. The list is not
        // reloaded; the row's icon is updated by the click handler.
        ESApp.getInstance().selectedEvent?.let {
            ESApp.getInstance().updateExhibitorFlag(id, it.id, interestLevel)
        }
    }

    override fun onSearchPressed() {
        // Handles the search action by expanding the control panel's search field.
        controlPanel?.expandSearch()
    }

    private fun openMap() {
        // Several map ids open MapsActivity with the map ids and the listed exhibitors' ids. One
        // map id opens a web view of that floorplan with the booths marked. No map ids show an
        // error toast.
        val context = activity ?: return
        val eventId = ESApp.getInstance().selectedEvent?.id ?: return
        val mapIds = getMapsForSelectedExhibitors()

        if (mapIds != null && mapIds.isNotEmpty()) {
            if (mapIds.size > 1) {
                try {
                    // Exhibitor ids are filled in list order, one for each listed row.
                    val exhibitorIds = LongArray(exhibitors.size)

                    for (i in exhibitorIds.indices) {
                        exhibitorIds[i] = exhibitors[i].item.id
                    }

                    val intent = Intent(context, MapsActivity::class.java)
                    intent.putExtra("FloorplanType", "Exhibitors")
                    intent.putExtra("MapIds", mapIds)
                    intent.putExtra("ExhibitorID", exhibitorIds)
                    startActivity(intent)
                } catch (e: Exception) {
                    Timber.e(e, "Exception caught while attempting to open map")
                    Extensions.toast(context, R.string.ErrorFailedToLoadExhibitorMap)
                }
            } else if (mapIds.size == 1) {
                val mapId: String

                try {
                    mapId = mapIds[0]
                } catch (e: Exception) {
                    Timber.e("Unable to retrieve map ID")
                    Extensions.toast(context, R.string.ErrorFailedToLoadExhibitorMap)
                    return
                }

                val boothsList = ArrayList<ExhibitorBooth>()

                // Gathers booths from every listed exhibitor, de-duplicates them and joins them
                // with commas. For example, "A1", "B2", "A1" give "A1,B2", in set order.
                for (exhibitor in exhibitors) {
                    boothsList.addAll(exhibitor.item.booths)
                }

                val boothsSet = HashSet<String>()

                for (booth in boothsList) {
                    boothsSet.add(booth.booth)
                }

                val booths = StringBuilder()

                for (s in boothsSet) {
                    booths.append(s)
                    booths.append(",")
                }

                var boothsString = booths.toString()

                // Removes the trailing comma left by the join loop.
                if (boothsString.endsWith(",")) {
                    boothsString = boothsString.substring(0, boothsString.length - 1)
                }

                val floorplan = ESApp.getInstance().daoSession.floorplanDao.queryBuilder().where(
                        FloorplanDao.Properties.EventId.eq(eventId),
                        FloorplanDao.Properties.Area.eq("Exhibitors"),
                        FloorplanDao.Properties.IsActive.eq(true),
                        FloorplanDao.Properties.MapId.eq(mapId),
                        FloorplanDao.Properties.Type.eq("Dynamic")
                ).unique()

                if (floorplan != null) {
                    val title = floorplan.name
                    var url = floorplan.url
                    // Removes every digit run from the floorplan URL and then appends the chosen
                    // map id and the booth list. For example, "maps/42" becomes "maps/" + "42" +
                    // "?booths=A1,B2".
                    url = url.replace("[0-9]+".toRegex(), "")

                    val intent = Intent(context, WebViewActivity::class.java)
                    intent.putExtra("ContentType", "URL")
                    intent.putExtra("URL", url + mapId + "?booths=" + boothsString)
                    intent.putExtra("Title", title)
                    startActivity(intent)
                } else {
                    Timber.e("Couldn't find map ID $mapId")
                    Extensions.toast(context, R.string.ErrorFailedToLoadExhibitorMap)
                }
            }
        } else {
            Timber.e("mapIds was null or empty")
            Extensions.toast(context, R.string.ErrorFailedToLoadExhibitorMap)
        }
    }

    private fun exportAllNotes(textFormat: TextFormat?) {
        // Works in two passes. With a null format it checks that notes exist and asks for a
        // format; the dialog's positive button calls back with HTML and its negative button with
        // PLAINTEXT. The second pass exports session and exhibitor notes for the event and shares
        // them through a chooser.
        val context = activity ?: return
        val event = ESApp.getInstance().selectedEvent ?: return

        val allNoteSessions = ESApp.getInstance().daoSession.sessionDao.queryBuilder().where(
                SessionDao.Properties.EventId.eq(event.id),
                SessionDao.Properties.Notes.isNotNull(),
                SessionDao.Properties.Notes.notEq("")
        ).list()

        val allNoteExhibitors = ESApp.getInstance().daoSession.exhibitorDao.queryBuilder().where(
                ExhibitorDao.Properties.EventId.eq(event.id),
                ExhibitorDao.Properties.Notes.isNotNull(),
                ExhibitorDao.Properties.Notes.notEq("")
        ).list()

        // Checks for empty notes before showing the dialog, so the user is not asked for a format
        // when there is nothing to export.
        if (allNoteSessions.isEmpty() && allNoteExhibitors.isEmpty()) {
            activity?.let {
                Extensions.toast(it, R.string.ErrorEmptyNotebook)
            }

            return
        }

        if (textFormat == null) {
            // Without a fragment manager the dialog cannot be shown, so an export error toast is
            // shown instead.
            val manager = fragmentManager ?: run {
                activity?.let {
                    Extensions.toast(it, R.string.ErrorFailedToExport)
                }

                return
            }

            val dialog = ShareFormatDialog()
            dialog.setListener(object : MultiButtonDialogFragmentListener {
                override fun onPositiveActionSelected() {
                    exportAllNotes(TextFormat.HTML)
                    dialog.dismiss()
                }

                override fun onNeutralActionSelected() {}

                override fun onNegativeActionSelected() {
                    exportAllNotes(TextFormat.PLAINTEXT)
                    dialog.dismiss()
                }
            })
            dialog.show(manager, "YesNoDialogFragment")

            return
        }

        val exporter = NotesExporter(context)
        val allNotes = exporter.exportAllNotes(allNoteSessions, allNoteExhibitors, textFormat).toString()

        // A blank export result is reported the same way as an empty notebook.
        if (allNotes.isBlank()) {
            activity?.let {
                Extensions.toast(it, R.string.ErrorEmptyNotebook)
            }
        } else {
            Analytics.logEvent_shared_content(null, event, "Notebook", "summary")

            val sharingIntent = Intent()
            sharingIntent.action = Intent.ACTION_SEND

            // The MIME type follows the chosen format, so receiving apps can tell HTML text from
            // plain text.
            if (textFormat == TextFormat.HTML) {
                sharingIntent.type = "text/html"
            } else {
                sharingIntent.type = "text/plain"
            }

            sharingIntent.putExtra(Intent.EXTRA_TEXT, allNotes)

            // Any exception from starting the chooser is logged and reported with the
            // export-too-large message.
            try {
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.MenuItemShareAllNotes)))
            } catch (e: Exception) {
                Timber.e(e, "Failed to export exhibitor notes")
                activity?.let {
                    Extensions.toast(it, R.string.ErrorExportTooLarge)
                }
            }
        }
    }

    private fun setUpMenu() {
        // Does nothing until onCreateOptionsMenu has stored the menu. The floorplan item is shown
        // when defaultMapId is not blank, the agenda state is 1 or 2, and the list is not empty;
        // otherwise it is hidden.
        val menu = menu ?: return
        val defaultMapId = defaultMapId

        if (!defaultMapId.isNullOrBlank()) {
            val state = controlPanel?.getAgendaState()?.first

            when {
                state == 1 && exhibitors.isNotEmpty() -> {
                    Extensions.show(menu.findItem(R.id.floorplan))
                    // The title fills "[exhibitors]" with the collective term as returned, without
                    // lower-casing it as setNoItemsText does.
                    menu.findItem(R.id.floorplan).title = getString(R.string.MenuItemFloorplanSelected).replace("[exhibitors]", EventTerminologyHelper.getExhibitorName(ESApp.getInstance(), EventTerminologyHelper.TerminologyStyle.COLLECTIVE))

                    // On tablets the item goes to the overflow menu; on phones it shows in the
                    // action bar when there is room.
                    if (ESApp.getInstance().isTabletMode) {
                        menu.findItem(R.id.floorplan).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                    } else {
                        menu.findItem(R.id.floorplan).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                    }
                }
                state == 2 && exhibitors.isNotEmpty() -> {
                    Extensions.show(menu.findItem(R.id.floorplan))
                    menu.findItem(R.id.floorplan).title = getString(R.string.MenuItemFloorplanVisited).replace("[exhibitors]", EventTerminologyHelper.getExhibitorName(ESApp.getInstance(), EventTerminologyHelper.TerminologyStyle.COLLECTIVE))

                    if (ESApp.getInstance().isTabletMode) {
                        menu.findItem(R.id.floorplan).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                    } else {
                        menu.findItem(R.id.floorplan).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                    }
                }
                else -> menu.findItem(R.id.floorplan)?.let {
                    Extensions.hide(it)
                }
            }
        } else {
            menu.findItem(R.id.floorplan)?.let {
                Extensions.hide(it)
            }
        }
    }

    // endregion

    // region Menu Functions

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.exhibitors, menu)
        // The menu is stored so that later loadData calls can refresh the floorplan item through
        // setUpMenu.
        this.menu = menu
        setUpMenu()

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The floorplan item opens the map for the listed exhibitors, and share-all-notes starts
        // the format dialog flow by passing a null format.
        return when (item.itemId) {
            R.id.floorplan -> {
                openMap()
                true
            }
            R.id.shareAllNotes -> {
                exportAllNotes(null)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // endregion

    // region Adapters

    private inner class ExhibitorsAdapter(context: Context, private val resource: Int, items: ArrayList<GroupedListItem<Exhibitor>>) : ArrayAdapter<GroupedListItem<Exhibitor>>(context, resource, items) {
        /**
         * Draws each GroupedListItem as a FrameLayout row with a view holder, interest toggle,
         * section header, booth line, featured label and disclosure arrow. ctx is used to build
         * new row frames.
         */
        private val ctx: Context = context
        private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        /**
         * Maps an exhibitor id to the name of its first tag whose group role is "featured". It is
         * rebuilt by updateFeaturedItems, which loadData calls before binding or notifying.
         */
        private val featuredItems: HashMap<Long, String> = HashMap()

        /**
         * -1 means no selection. In tablet mode, a row whose exhibitor id equals this gets the
         * filled disclosure arrow.
         */
        var selectedId: Long = -1

        /**
         * Loads each tag cross-reference of each listed exhibitor by tag id; this means one load
         * per reference, on the calling thread. The first tag whose group role is "featured" wins,
         * and break moves on to the next exhibitor.
         */
        fun updateFeaturedItems() {
            featuredItems.clear()

            val tagDao = ESApp.getInstance().daoSession.tagDao

            for (item in this@ExhibitorsFragment.exhibitors) {
                for (tagXRef in item.item.tags) {
                    val tag = tagDao.load(tagXRef.tagId)

                    if (tag != null) {
                        try {
                            val isFeatured = tag.tagGroup?.role != null && tag.tagGroup?.role == "featured"

                            if (isFeatured) {
                                featuredItems[item.item.id] = tag.name
                                break
                            }
                        } catch (e: Exception) {
                            Timber.w(e, "Unable to check tag featured status")
                        }
                    }
                }
            }
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)

            var exhibitor: Exhibitor? = null

            // A failure while reading the row's item returns an empty placeholder view for that
            // position instead of throwing.
            if (item != null) {
                try {
                    exhibitor = item.item
                } catch (e: NullPointerException) {
                    Timber.e("List item was null (position: $position)")
                    return if (this@ExhibitorsFragment.activity != null) {
                        View(this@ExhibitorsFragment.activity)
                    } else {
                        View(ESApp.getInstance().applicationContext)
                    }
                } catch (e: IndexOutOfBoundsException) {
                    Timber.e(e, "Index out of bounds")
                    return if (this@ExhibitorsFragment.activity != null) {
                        View(this@ExhibitorsFragment.activity)
                    } else {
                        View(ESApp.getInstance().applicationContext)
                    }
                } catch (e: Exception) {
                    Timber.e(e, "Unknown exception")
                    return if (this@ExhibitorsFragment.activity != null) {
                        View(this@ExhibitorsFragment.activity)
                    } else {
                        View(ESApp.getInstance().applicationContext)
                    }
                }
            }

            val row: FrameLayout

            // A new row is an empty FrameLayout with the item layout inflated into it. A recycled
            // view that is not a FrameLayout is answered with a fresh empty frame, and no data is
            // bound to it.
            if (convertView == null) {
                row = FrameLayout(ctx)

                inflater.inflate(resource, row, true)
            } else {
                row = convertView as? FrameLayout ?: return FrameLayout(ctx)
            }

            if (item != null && exhibitor != null) {
                val holder: ExhibitorViewHolder
                val exhibitorToggle: ImageView
                val exhibitorName: TextView
                val exhibitorDetails: TextView
                val featuredLabel: TextView
                val selectionArrow: ImageView
                val backgroundTop: View
                val backgroundBottom: View
                val divider: View
                val sectionHeader: TextView
                val topPadding: View

                // The holder is cached under the R.id.viewHolder tag, so findViewById runs once
                // per row view. The featured label tint is applied only when the holder is first
                // built.
                if (row.getTag(R.id.viewHolder) != null) {
                    holder = row.getTag(R.id.viewHolder) as ExhibitorViewHolder
                    exhibitorToggle = holder.toggle
                    exhibitorName = holder.title
                    exhibitorDetails = holder.details
                    featuredLabel = holder.featured
                    selectionArrow = holder.arrow
                    backgroundTop = holder.backgroundTop
                    backgroundBottom = holder.backgroundBottom
                    divider = holder.divider
                    sectionHeader = holder.sectionHeader
                    topPadding = holder.topPadding
                } else {
                    exhibitorToggle = row.findViewById(R.id.exhibitorToggle)
                    exhibitorName = row.findViewById(R.id.exhibitorName)
                    exhibitorDetails = row.findViewById(R.id.exhibitorDetails)
                    featuredLabel = row.findViewById(R.id.featured)
                    selectionArrow = row.findViewById(R.id.selectionArrow)
                    backgroundTop = row.findViewById(R.id.backgroundTop)
                    backgroundBottom = row.findViewById(R.id.backgroundBottom)
                    divider = row.findViewById(R.id.divider)
                    sectionHeader = row.findViewById(R.id.sectionHeader)
                    topPadding = row.findViewById(R.id.topPadding)

                    featuredLabel.background.setColorFilter(this@ExhibitorsFragment.brandingColor, PorterDuff.Mode.SRC_ATOP)
                    featuredLabel.setTextColor(this@ExhibitorsFragment.brandingColor)

                    holder = ExhibitorViewHolder(exhibitorToggle, selectionArrow, exhibitorName, exhibitorDetails, featuredLabel, backgroundTop, backgroundBottom, divider, sectionHeader, topPadding)

                    row.setTag(R.id.viewHolder, holder)
                }

                // The row's group position decides its top and bottom backgrounds, its divider and
                // its top padding.
                Tools.setGroupedListItemViews(item.type, backgroundTop, backgroundBottom, divider, topPadding)

                // The first row of a group shows a header letter: the name's initial for name
                // sort, or the sorting initial for custom sort unless headers are hidden. For
                // example, "  zebra" gives "Z".
                if (this@ExhibitorsFragment.sortMode == R.id.sortByName && (item.type == GroupedListItemType.FIRST_IN_GROUP || item.type == GroupedListItemType.ONLY_ITEM_IN_GROUP)) {
                    Extensions.showText(sectionHeader, exhibitor.name?.trim()?.firstOrNull()?.uppercaseChar()?.toString())
                } else if (this@ExhibitorsFragment.sortMode == R.id.sortBySortOrder && (item.type == GroupedListItemType.FIRST_IN_GROUP || item.type == GroupedListItemType.ONLY_ITEM_IN_GROUP)) {
                    if (this@ExhibitorsFragment.hideCustomSortHeaders) {
                        Extensions.hide(sectionHeader)
                    } else {
                        val initial = exhibitor.sorting?.trim()?.firstOrNull()?.uppercaseChar()?.toString()
                        Extensions.showText(sectionHeader, initial, initial.isNullOrBlank())
                    }
                } else {
                    Extensions.hide(sectionHeader)
                }

                // Interest level 1 shows the selected icon, 2 the visited icon, and any other
                // value the unselected icon.
                if (exhibitor.interestLevel == 1) {
                    exhibitorToggle.setImageDrawable(this@ExhibitorsFragment.selected)
                } else if (exhibitor.interestLevel == 2) {
                    exhibitorToggle.setImageDrawable(this@ExhibitorsFragment.visited)
                } else {
                    exhibitorToggle.setImageDrawable(this@ExhibitorsFragment.unselected)
                }

                // The id and level are stored on the toggle view, so the click handler reads them
                // from the view. The level tag is updated after each tap so that repeated taps
                // keep cycling.
                exhibitorToggle.setTag(R.id.exhibitorListItemExhibitorId, exhibitor.id)
                exhibitorToggle.setTag(R.id.exhibitorListItemInterestLevel, exhibitor.interestLevel)

                // bind event handlers

                exhibitorToggle.setOnClickListener { view ->
                    try {
                        val exhibitorId = view.getTag(R.id.exhibitorListItemExhibitorId) as? Long
                        val interest = view.getTag(R.id.exhibitorListItemInterestLevel) as? Int

                        if (exhibitorId != null && interest != null) {
                            // Cycles 0 to 1, 1 to 2 and 2 to 0, and sends unknown values to 0. For
                            // example, a selected row (1) becomes visited (2) on one tap and
                            // unselected (0) on the next.
                            val newInterestLevel = when (interest) {
                                0 -> 1
                                1 -> 2
                                2 -> 0
                                else -> 0
                            }

                            // The new level is saved before the icon changes. The list is not
                            // reloaded, so filtered views keep the row until the next loadData.
                            updateExhibitorSelection(exhibitorId, newInterestLevel)

                            if (newInterestLevel == 1) {
                                (view as? ImageView)?.setImageDrawable(selected)
                            } else if (newInterestLevel == 2) {
                                (view as? ImageView)?.setImageDrawable(visited)
                            } else {
                                (view as ImageView).setImageDrawable(unselected)
                            }

                            view.setTag(R.id.exhibitorListItemInterestLevel, newInterestLevel)

                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                        }
                    } catch (e: Exception) {
                        Timber.e(e, "Exception caught while attempting to update exhibitor selection")
                    }
                }

                // assign values to data-bound views

                exhibitorName.text = exhibitor.name

                // Shows the booth line only when the booth is non-blank and not the text "null".
                // It fills "[Booth]" with the event's booth term and "[boothNumber]" with the
                // booth; otherwise the line is made invisible.
                exhibitor.booth?.let {
                    if (it.isNotBlank() && it != "null") {
                        getString(R.string.ExhibitorBooth).replace("[Booth]", EventTerminologyHelper.getExhibitorPropertyBooth(ESApp.getInstance())).replace("[boothNumber]", exhibitor.booth).let { s ->
                            exhibitorDetails.text = s
                        }

                        Extensions.show(exhibitorDetails)
                    } else {
                        Extensions.makeInvisible(exhibitorDetails)
                    }
                } ?: run {
                    Extensions.makeInvisible(exhibitorDetails)
                }

                // A featured tag name takes priority, then the isFeatured flag with its fixed
                // label; with neither, the label is hidden.
                if (featuredItems.containsKey(exhibitor.id)) {
                    Extensions.show(featuredLabel)
                    featuredLabel.text = featuredItems[exhibitor.id]
                } else if (exhibitor.isFeatured != null && exhibitor.isFeatured!!) {
                    Extensions.show(featuredLabel)
                    featuredLabel.setText(R.string.ExhibitorOldFeaturedLabel)
                } else {
                    Extensions.hide(featuredLabel)
                }

                val rowContent = row

                // The row tag is set to the exhibitor id in both branches, because the list's
                // click listener reads it from there.
                if (ESApp.getInstance().isTabletMode && exhibitor.id != null && exhibitor.id == selectedId) {
                    selectionArrow.setImageDrawable(this@ExhibitorsFragment.disclosureDrawableFilled)

                    rowContent.setTag(exhibitor.id)
                } else {
                    selectionArrow.setImageDrawable(this@ExhibitorsFragment.disclosureDrawable)

                    rowContent.setTag(exhibitor.id)
                }
            }

            return row
        }
    }

    // endregion

    // region Classes

    private class ExhibitorViewHolder(
            val toggle: ImageView, val arrow: ImageView, val title: TextView, val details: TextView,
            val featured: TextView, val backgroundTop: View, val backgroundBottom: View,
            val divider: View, val sectionHeader: TextView, val topPadding: View)

    /**
     * Reads sortMode each time it compares, so one comparator class serves every sort mode.
     */
    private inner class ExhibitorsComparator : Comparator<Exhibitor> {
        override fun compare(lhs: Exhibitor, rhs: Exhibitor): Int {
            when (sortMode) {
                R.id.sortByName -> {
                    return lhs.name.trim().compareTo(rhs.name.trim(), true)
                }
                // Exhibitors with a sorting value come before those without one. Two sorting
                // values compare case-insensitively, and two blanks fall back to the name. For
                // example, "b", blank, "a" sort as "a", "b", then the blank one.
                R.id.sortBySortOrder -> {
                    if (!lhs.sorting.isNullOrBlank() && rhs.sorting.isNullOrBlank()) {
                        return -1
                    } else if (lhs.sorting.isNullOrBlank() && !rhs.sorting.isNullOrBlank()) {
                        return 1
                    } else if (!lhs.sorting.isNullOrBlank() && !rhs.sorting.isNullOrBlank()) {
                        return lhs.sorting.trim().compareTo(rhs.sorting.trim(), true)
                    }

                    return lhs.name.trim().compareTo(rhs.name.trim(), true)
                }
                // Two booth numbers compare numerically, for example 7 before 12. An exhibitor
                // without a booth number sorts before one that has it. After that, blank or "null"
                // booth text sorts first, booth texts compare ignoring case, and names are the
                // last fallback.
                R.id.sortByBooth -> {
                    // try booth number first
                    return if (lhs.boothNumber != null && rhs.boothNumber != null) {
                        lhs.boothNumber.compareTo(rhs.boothNumber)
                    } else if (lhs.boothNumber != null && rhs.boothNumber == null) {
                        1
                    } else if (rhs.boothNumber != null && lhs.boothNumber == null) {
                        -1
                    } else {
                        // try booth value second
                        if (lhs.booth.isNullOrBlank() && rhs.booth.isNullOrBlank()) {
                            lhs.name.trim().compareTo(rhs.name.trim(), true)
                        } else if ((lhs.booth.isNullOrBlank() || lhs.booth == "null") && !rhs.booth.isNullOrBlank() && rhs.booth != "null") {
                            -1
                        } else if ((rhs.booth.isNullOrBlank() || rhs.booth == "null") && !lhs.booth.isNullOrBlank() && lhs.booth != "null") {
                            1
                        } else if ((!lhs.booth.isNullOrBlank() && lhs.booth != "null") || (!rhs.booth.isNullOrBlank() && rhs.booth != "null")) {
                            (lhs.booth ?: "").compareTo(rhs.booth ?: "", true)
                        } else if (lhs.name != null && rhs.name != null) {
                            lhs.name.trim().compareTo(rhs.name.trim(), true)
                        } else if (!lhs.name.isNullOrBlank() && lhs.name != "null") {
                            -1
                        } else if (rhs.name.isNullOrBlank() || rhs.name == "null") {
                            0
                        } else {
                            1
                        }
                    }
                }
                else -> {
                    Timber.e("Invalid sort mode specified! $sortMode")
                    return lhs.name.trim().compareTo(rhs.name.trim(), true)
                }
            }
        }
    }

    /**
     * Reloads the list when a broadcast reports Success for the currently selected event. A
     * missing EventID extra defaults to 0. Receivers registered without a handler run on the main
     * thread, so loadData runs there too.
     */
    inner class ExhibitorsUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ESApp.getInstance().selectedEvent != null) {
                val isValidEventId = ESApp.getInstance().selectedEvent?.let {
                    intent.getLongExtra("EventID", 0L) == it.id
                } ?: false

                if (isValidEventId) {
                    if (intent.getBooleanExtra("Success", false)) {
                        loadData()
                    }
                }
            }
        }
    }

    // endregion
}
