/*
 * Shows the items of one custom list, read from the local greenDAO tables, with tag filters, an
 * optional selected-only state, text search, configurable sorting and grouped sections. onCreate
 * stores the list id and onCreateView builds the view and row-click handling. onActivityCreated
 * loads the list definition, the icons, the list header and the control-panel callbacks. onResume
 * registers a broadcast receiver, rebuilds the filter panel from event or organization tags, and
 * calls loadData. loadData queries the items and refills the shared listItems list, which
 * ContentAdapter renders. The display flags, sortMode and date settings that loadData sets are
 * read later by getView, so loadData must run before rows are drawn.
 */
package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.LongSparseArray
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.CustomListDetailActivity
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.databinding.FragmentCustomListBinding
import com.telrerix.eventsential.greendao.CustomListDefinition
import com.telrerix.eventsential.greendao.CustomListItem
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.greendao.Handout
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.greendao.Speaker
import com.telrerix.eventsential.greendao.Tag
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.TenantResource
import com.telrerix.eventsential.greendao.TenantTag
import com.telrerix.eventsential.greendao.dao.CustomListItemDao
import com.telrerix.eventsential.greendao.dao.CustomListItemTagDao
import com.telrerix.eventsential.greendao.dao.ExhibitorDao
import com.telrerix.eventsential.greendao.dao.HandoutDao
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.greendao.dao.SpeakerDao
import com.telrerix.eventsential.greendao.dao.TagGroupDao
import com.telrerix.eventsential.greendao.dao.TenantCustomListItemTagDao
import com.telrerix.eventsential.greendao.dao.TenantResourceDao
import com.telrerix.eventsential.greendao.dao.TenantTagGroupDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.FilterListItem
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools
import org.greenrobot.greendao.query.Query
import org.greenrobot.greendao.query.WhereCondition
import timber.log.Timber
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.TreeSet
import kotlin.math.roundToInt

/**
 * Uses controlPanel, filterListItems, filterPanelAdapter, filterPanelOpen and brandingColor, none
 * of which are declared in this class, alongside the filter-panel helper methods it calls.
 */
class CustomContentListFragment : FilterableListFragment() {

    /**
     * Taken from the "id" argument in onCreate; it is the key for loading the
     * CustomListDefinition, and loadData does nothing while it is null or blank.
     */
    private var listId: String? = null
    /**
     * Null until onActivityCreated or loadData loads the definition. The click handler, onStart,
     * onPause and getView all treat null as "no definition" and fall back to default behaviour.
     */
    private var _listDefinition: CustomListDefinition? = null
    private var _binding: FragmentCustomListBinding? = null
    //  This property is only valid between onCreateView and onDestroyView
    private val binding get() = _binding!!

    private lateinit var headerImage: ImageView
    private lateinit var headerText: TextView

    private var adapter: ContentAdapter? = null
    /**
     * The same ArrayList instance is handed to ContentAdapter, so loadData clears and refills it
     * in place and then calls notifyDataSetChanged instead of creating a new adapter.
     */
    private val listItems = ArrayList<GroupedListItem<CustomListItem>>()
    /**
     * Maps item id to search text: the item's string form plus the lowercased text of its related
     * items, joined with " | ".
     */
    private val listItemSearchText = LongSparseArray<String>()

    /**
     * The fields from here to isYearRound are written by loadData or onResume and read by getView
     * when rows are drawn.
     */
    private var defaultTimeZone: TimeZone? = null
    private var dateStyle = Constants.DateStyle.NONE
    private var dateFormat: DateFormat? = null
    private var hideTimes = false
    private var shouldShowYear = false
    private var showCustom1 = false
    private var showCustom2 = false
    private var showDate = false
    private var showImage = false
    /**
     * R.id value picked from the first sortByFields entry. loadData and getView both use it to
     * derive section keys, so the two must derive them the same way.
     */
    private var sortMode = R.id.sortBySortOrder
    private var isYearRound = false
    /**
     * Section header formats for date sorting; the "with year" variant is used when shouldShowYear
     * is true.
     */
    private val dfSectionHeader = SimpleDateFormat("EEE d MMM", Locale.getDefault())
    private val dfSectionHeaderWithYear = SimpleDateFormat("EEE d MMM yyyy", Locale.getDefault())

    private var disclosureDrawable: Drawable? = null
    private var disclosureDrawableFilled: Drawable? = null
    private var selected: Drawable? = null
    private var unselected: Drawable? = null
    /**
     * Fallback width in pixels, replaced by the measured screen width in onResume and used as the
     * header image width.
     */
    private var screenWidth = 720

    /**
     * Built in onActivityCreated with an Id IN (0) and IsActive = true condition.
     */
    private var qryTenantResources: Query<TenantResource>? = null
    private var qryEventResources: Query<Handout>? = null
    private var qrySessions: Query<Session>? = null
    private var qrySpeakers: Query<Speaker>? = null
    private var qryExhibitors: Query<Exhibitor>? = null

    /**
     * Created once in onCreate so the same instance is registered in onResume and unregistered in
     * onPause.
     */
    private var receiver: UpdateReceiver? = null

    /**
     * Called when program execution originally converges on the class.
     * Used to initialize program for first use.
     * @param savedInstanceState last state this object got saved to
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // May be null when no arguments were supplied; loadData then returns straight away.
        val id = arguments?.getString("id")
        listId = id

        setHasOptionsMenu(true)

        // One receiver per fragment instance; registering it again after unregistering is allowed.
        receiver = UpdateReceiver()
    }

    /**
     * Called to provide the Layout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Without a container an empty View is returned and _binding stays null, so no list or
        // filter panel is built.
        if (container == null) {
            return View(activity)
        }

        _binding = FragmentCustomListBinding.inflate(inflater, container, false)
        val rootView = binding.root

        //  Set list item click event
        binding.listView.setOnItemClickListener { _, view, _, _ ->

            val definition = _listDefinition
            // A null definition counts as "details not hidden". When hideDetails is true, tapping
            // a row opens the item's website instead of its details.
            val hideDetails = definition != null && definition.hideDetails == true
            if (!hideDetails) {
                //  Open details for this item
                val id = view.getTag(R.id.itemId)

                if (id is Long) {
                    val itemId = id
                    // In tablet mode, selectedId marks the row that gets the filled disclosure
                    // arrow, and the notify redraws every row so the previous selection loses it.
                    if (ESApp.getInstance().isTabletMode) {
                        adapter?.selectedId = itemId
                        adapter?.notifyDataSetChanged()
                    }
                    openDetails(itemId)
                }
            } else {
                // The URL comes from item.websiteUrl, stored on the row view in getView; a missing
                // or blank value shows an error toast.
                val url = view.getTag(R.id.url) as? String
                if (url.isNullOrBlank()) {
                    val activity = getActivity()
                    if (activity != null) {
                        activity.toast(R.string.ErrorUnableToLoadURL)
                    }
                } else {
                    openWebsite(url)
                }
            }
        }

        // The filter panel views must be assigned before setUpFilterControls configures them.
        assignFilterPanelViews(rootView)
        setUpFilterControls()

        return rootView
    }

    /**
     * Loads the list definition and sets up the list header, queries and control panel.
     * @param savedInstanceState last state this object got saved to
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Needs a live activity to load drawables and inflate the header.
        val mainActivity = activity ?: return

        //  Load cached list definition
        val listDefinition =
            ESApp.getInstance().daoSession.customListDefinitionDao.load(listId)
        // Without a definition the fragment stays empty: no header, queries or control-panel
        // callbacks are set up, and the receiver is never registered.
        if (listDefinition == null) {
            Timber.e("Failed to load list definition for list ID $listId")

            val activity = activity
            activity?.toast(getString(R.string.ErrorUnableToLoadNonspecific))

            return
        }
        _listDefinition = listDefinition

        //  Load list item icons
        unselected = AppCompatResources.getDrawable(mainActivity, R.drawable.custom_unselected)
        selected = AppCompatResources.getDrawable(mainActivity, R.drawable.custom_selected)
        disclosureDrawable = AppCompatResources.getDrawable(mainActivity, R.drawable.ic_disclosure)
        disclosureDrawableFilled = AppCompatResources.getDrawable(mainActivity, R.drawable.ic_disclosure_filled)

        //  Set icon color based on branding
        selected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        disclosureDrawable?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        disclosureDrawableFilled?.setColorFilter(
            brandingColor, PorterDuff.Mode.SRC_ATOP)

        // The header is inflated without a parent and added with addHeaderView. This happens
        // before loadData sets the adapter in onResume, so the header is in place when the adapter
        // is attached.
        val listHeader: View = LayoutInflater.from(mainActivity).inflate(
            // Inflate list header for later use
            R.layout.listitem_custom_list_header, null)
        headerImage = listHeader.findViewById(R.id.image)
        headerText = listHeader.findViewById(R.id.text)
        binding.listView.addHeaderView(listHeader)

        val session = ESApp.getInstance().daoSession
        // Each query is built with an Id IN (0) condition plus IsActive = true.
        qryEventResources = session.handoutDao.queryBuilder()
            .where(HandoutDao.Properties.Id.`in`(0), HandoutDao.Properties.IsActive.eq(true)).build()
        qryTenantResources = session.tenantResourceDao.queryBuilder()
            .where(TenantResourceDao.Properties.Id.`in`(0), TenantResourceDao.Properties.IsActive.eq(true)).build()
        qrySessions = session.sessionDao.queryBuilder()
            .where(SessionDao.Properties.Id.`in`(0), SessionDao.Properties.IsActive.eq(true)).build()
        qrySpeakers = session.speakerDao.queryBuilder()
            .where(SpeakerDao.Properties.Id.`in`(0), SpeakerDao.Properties.IsActive.eq(true)).build()
        qryExhibitors = session.exhibitorDao.queryBuilder()
            .where(ExhibitorDao.Properties.Id.`in`(0), ExhibitorDao.Properties.IsActive.eq(true)).build()

        // Control-panel events: 0 means the filter state changed, 1 toggles the filter panel, 2
        // means a filter chip was removed and carries the tag id as data, and any other code is
        // logged. Every case except 1 reloads the data. The last argument offers agenda-state
        // options only when an event is selected and the list is selectable.
        controlPanel?.configure({ eventType, data ->
            when (eventType) {
                //  Filter state changed
                0 -> {
                    loadData()
                }
                //  Filter panel toggled
                1 -> {
                    if (filterPanelOpen) {
                        closeFilterPanel()
                    } else {
                        openFilterPanel()
                    }
                }
                //  Filter removed
                2 -> {
                    // The tag id must also leave the panel adapter's selectedItems, otherwise the
                    // next loadData would put the filter back into activeFilters.
                    val id = data as? Long
                    if (id != null) {
                        filterPanelAdapter?.selectedItems?.remove(id)
                        filterPanelAdapter?.notifyDataSetChanged()
                    }

                    loadData()
                }
                else -> {
                    Timber.e("Received unrecognized event from control panel ($eventType)")

                    loadData()
                }
            }
        }, brandingColor, true, true, false, null, if (ESApp.getInstance().selectedEvent != null && listDefinition.isSelectable == true) arrayListOf(Pair(0, getString(R.string.ListAgendaStateLabelSelected)), Pair(1, getString(R.string.ListAgendaStateLabelSelected))) else null)
    }

    override fun onStart() {
        super.onStart()

        //  Track this screen in analytics
        val definition = _listDefinition
        // Views are logged only when both a definition and a selected event exist, so
        // organization-only lists are not tracked.
        if (definition != null) {
            val event = ESApp.getInstance().selectedEvent
            event?.let { anEvent ->
                val title = definition.name
                val listId = definition.id
                Analytics.logView_customList(null,
                        anEvent, title, listId)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        val mainActivity = activity ?: return

        val definition = _listDefinition
        if (definition != null) {
            // The action name is the definition id put in place of "[id]"; for id "abc" the action
            // is "RD_CustomListID_abc". Registration happens only with a definition, which matches
            // the check in onPause.
            mainActivity.registerReceiver(receiver, IntentFilter(
                    "RD_CustomListID_[id]".replace("[id]", definition.id)))
        }

        // Measured on every resume so the header image follows the current screen width.
        screenWidth = Tools.getScreenWidth(mainActivity)

        val event = ESApp.getInstance().selectedEvent
        val org = ESApp.getInstance().selectedOrg
        // An event takes precedence over an organization. isYearRound is set only here in the
        // organization branch; it controls which tag link table loadData queries.
        if (event != null) {
            loadEventTags(event)
        } else if (org != null) {
            isYearRound = true
            loadYearRoundTags(org)
        }

        // Reload data
        loadData()
    }

    override fun onPause() {
        if (_listDefinition != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, for example when onResume had no activity, so the error is caught and
            // logged.
            try {
                activity?.unregisterReceiver(receiver)
            } catch (e: Exception) {
                Timber.e(e, "Failed to unregister receiver")
            }
        }

        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Loads event tags into filter panel.
     * @param event event to load tags for
     */
    private fun loadEventTags(event: Event) {
        // Needs the activity to create the filter panel adapter; without a definition id there is
        // no tag group type to query.
        val activity = activity ?: return

        val listId = _listDefinition?.id
        if (listId.isNullOrBlank()) {
            return
        }

        //  Clear filter items
        filterListItems.clear()

        // The state toggles are added first so they appear above every tag group.
        addStateTogglesToFilterList()

        //  Load tags associated with this event
        for (tagGroup in ESApp.getInstance().daoSession
            .tagGroupDao.queryBuilder().where(TagGroupDao.Properties.EventId
                .eq(event.id), TagGroupDao.Properties.ItemType.eq("custom-$listId"))
            .orderAsc(TagGroupDao.Properties.SortOrder, TagGroupDao.Properties.Name)
            .list()) {

            val tags = tagGroup.tags

            // Sorts on sortLabel, or on name when sortLabel is blank, ignoring case. For example,
            // a tag named "beta" with no label and a tag with label "Alpha" compare as "beta"
            // against "Alpha", so the labelled tag comes first.
            tags.sortWith { tag1, tag2 ->
                val val1 = if (tag1.sortLabel.isNullOrBlank()) tag1.name else tag1.sortLabel
                val val2 = if (tag2.sortLabel.isNullOrBlank()) tag2.name else tag2.sortLabel
                val1.compareTo(val2, true)
            }

            if (tags.isNotEmpty()) {
                //  Hide tags that aren't applied to any active list items
                val daoSession = ESApp.getInstance().daoSession
                val tagsToBeRemoved = ArrayList<Tag>()
                for (tag in tags) {
                    // Counts this tag's links to active items of any list. A count of zero drops
                    // the tag, so the panel never offers a filter that could only match nothing.
                    // This runs one query per tag.
                    val tagQuery = daoSession.customListItemTagDao.queryBuilder()
                            .where(CustomListItemTagDao.Properties.TagId.eq(tag.id))
                    tagQuery.join(CustomListItemTagDao.Properties.CustomListItemId,
                            CustomListItem::class.java,
                            CustomListItemDao.Properties.Id)
                            .where(CustomListItemDao.Properties.IsActive.eq(true))

                    if (tagQuery.count() == 0L) {
                        tagsToBeRemoved.add(tag)
                    }
                }
                // Removal is done after the loop because removing while iterating the same list
                // would throw ConcurrentModificationException.
                tags.removeAll(tagsToBeRemoved)

                // A group heading is added only when at least one tag survives. Each ITEM row
                // carries the tag id and its group id, which loadData uses to OR tags within a
                // group.
                if (tags.isNotEmpty()) {
                    //  Add a header for the tag group
                    filterListItems.add(FilterListItem(
                            tagGroup.name, FilterListItem.RowType.HEADING, null, null, null))

                    //  Add filter items
                    for (tag in tags) {
                        filterListItems.add(FilterListItem(tag.name,
                                FilterListItem.RowType.ITEM,
                                null,
                                tag.id,
                                tag.groupId))
                    }
                }
            }
        }

        //  Add items to filter panel
        if (filterPanelAdapter == null) {
            createFilterPanelAdapter(activity, filterListItems)
        } else {
            filterPanelAdapter?.notifyDataSetChanged()
        }

        // Reports whether any panel rows were added, counting both the state toggles and the tags.
        controlPanel?.setHasFilters(filterListItems.isNotEmpty())
    }

    /**
     * Builds the filter panel the same way as loadEventTags, but reads the organization's tenant
     * tag groups and the tenant item-tag links.
     */
    private fun loadYearRoundTags(org: Tenant) {
        val activity = activity ?: return

        val listId = _listDefinition?.id
        if (listId.isNullOrBlank()) {
            return
        }

        //  Clear filter items
        filterListItems.clear()

        addStateTogglesToFilterList()

        //  Load tags associated with this organization
        for (tagGroup in ESApp.getInstance().daoSession
            .tenantTagGroupDao.queryBuilder().where(TenantTagGroupDao.Properties.TenantId
                .eq(org.id), TenantTagGroupDao.Properties.ItemType.eq("custom-$listId"))
            .orderAsc(TenantTagGroupDao.Properties.SortOrder, TenantTagGroupDao.Properties.Name)
            .list()) {

            val tags = tagGroup.tags

            tags.sortWith { tag1, tag2 ->
                val val1 = if (tag1.sortLabel.isNullOrBlank()) tag1.name else tag1.sortLabel
                val val2 = if (tag2.sortLabel.isNullOrBlank()) tag2.name else tag2.sortLabel
                val1.compareTo(val2, true)
            }

            if (tags.isNotEmpty()) {
                //  Hide tags that aren't applied to any active list items
                val daoSession = ESApp.getInstance().daoSession
                val tagsToBeRemoved = ArrayList<TenantTag>()
                for (tag in tags) {
                    // An active-item link count of zero hides the tenant tag, as in loadEventTags.
                    val tagQuery = daoSession.tenantCustomListItemTagDao.queryBuilder()
                            .where(TenantCustomListItemTagDao.Properties.TenantTagId.eq(tag.id))
                    tagQuery.join(TenantCustomListItemTagDao.Properties.CustomListItemId,
                            CustomListItem::class.java,
                            CustomListItemDao.Properties.Id)
                            .where(CustomListItemDao.Properties.IsActive.eq(true))

                    if (tagQuery.count() == 0L) {
                        tagsToBeRemoved.add(tag)
                    }
                }
                tags.removeAll(tagsToBeRemoved)

                if (tags.isNotEmpty()) {
                    //  Add a header for the tag group
                    filterListItems.add(FilterListItem(
                            tagGroup.name, FilterListItem.RowType.HEADING, null, null, null))

                    //  Add filter items
                    for (tag in tags) {
                        filterListItems.add(FilterListItem(tag.name,
                                FilterListItem.RowType.ITEM,
                                null,
                                tag.id,
                                tag.groupId))
                    }
                }
            }
        }

        //  Add items to filter panel
        if (filterPanelAdapter == null) {
            createFilterPanelAdapter(activity, filterListItems)
        } else {
            filterPanelAdapter?.notifyDataSetChanged()
        }

        controlPanel?.setHasFilters(filterListItems.isNotEmpty())
    }

    /**
     * Loads the list items matching the active filters, search and sort settings.
     */
    override fun loadData() {
        // Called from onResume, from control-panel events and from the update receiver; it needs a
        // context for date, image and adapter work.
        val context = context ?: return

        if (listId.isNullOrBlank()) {
            return
        }

        //  Load cached list definition
        val listDefinition =
            ESApp.getInstance().daoSession.customListDefinitionDao.load(listId)
        if (listDefinition == null) {
            Timber.e("Failed to load list definition for list ID $listId")

            activity?.toast(getString(R.string.ErrorUnableToLoadNonspecific))

            return
        }
        _listDefinition = listDefinition

        // The local copy lets the compiler smart-cast the inherited property for the rest of the
        // method.
        val filterPanelAdapter = filterPanelAdapter
        if (filterPanelAdapter != null) {
            // The control panel shows the selected filter rows as active filters, and the
            // empty-list message checks them.
            controlPanel?.activeFilters = filterPanelAdapter.selectedItems.values.toList()
        }

        val event = ESApp.getInstance().selectedEvent
        // Without an event, years are always shown in date section headers.
        shouldShowYear = if (event != null) Tools.shouldShowYear(event) else true

        //  Determine which fields to show
        val displayFields = listDefinition.listDisplayFields?.split("|")
        displayFields?.let { fields ->
            showDate = fields.contains("Date")
            showCustom1 = fields.contains("Custom1")
            showCustom2 = fields.contains("Custom2")
            showImage = fields.contains("PhotoImage")
        }

        // Date settings are recomputed only when dates are shown; otherwise the old values remain,
        // but getView checks showDate first.
        if (showDate) {
            dateStyle = when (listDefinition.dateStyle) {
                "Date" -> Constants.DateStyle.DATE
                "DateTime" -> Constants.DateStyle.DATETIME
                "Span" -> Constants.DateStyle.SPAN
                else -> Constants.DateStyle.NONE
            }
            hideTimes = listDefinition.hideTimeComponents ?: false

            // DATE uses a medium date and DATETIME a medium date with a short time. SPAN uses
            // short values because getView prints start and end together, dropping the time when
            // hideTimes is set.
            dateFormat = when (dateStyle) {
                Constants.DateStyle.DATE -> DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
                Constants.DateStyle.DATETIME -> DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault())
                Constants.DateStyle.SPAN -> {
                    if (hideTimes)
                        DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())
                    else
                        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())
                }
                else -> null
            }

            // Time zone precedence: the event's display zone, then the definition's
            // defaultTimeZone, then the device zone. TimeZone.getTimeZone returns GMT for an id it
            // does not recognize.
            defaultTimeZone = if (event != null) {
                Tools.getEventDisplayTimezone(context, event)
            } else null
            defaultTimeZone =
                defaultTimeZone ?: if (listDefinition.defaultTimeZone.isNullOrBlank()) {
                TimeZone.getDefault()
            } else {
                TimeZone.getTimeZone(listDefinition.defaultTimeZone)
            }
        }

        //  Load header content if configured
        headerText.showText(listDefinition.headerText)
        if (listDefinition.headerImageUrl.isNullOrBlank()) {
            headerImage.hide()
        } else {
            headerImage.show()

            // The header image is requested at screen width by the header-height dimension and
            // centre-cropped to that size; the URL first passes through withMaxSize with the same
            // bounds.
            val width = screenWidth
            val height = resources.getDimension(R.dimen.custom_list_header_height).roundToInt()
            val resizedImageUrl = listDefinition.headerImageUrl.withMaxSize(width, height)
            PicassoHttp.getInstance(context)?.load(resizedImageUrl)
                ?.resize(width, height)?.centerCrop()?.into(headerImage)
        }

        //  Load list item content
        val qryCustomListItems = ESApp.getInstance().daoSession.customListItemDao

        val whereConditions = ArrayList<WhereCondition>()

        // Base query: active items belonging to this list.
        val qry = qryCustomListItems.queryBuilder()
                .where(CustomListItemDao.Properties.ListDefinitionId.eq(listId),
                        CustomListItemDao.Properties.IsActive.eq(true))

        //  Filter by participation flag
        val state = controlPanel?.agendaState
        // An agenda state whose first value is 1 selects the "selected only" option, which keeps
        // only items with InterestLevel 1.
        val filterByAgenda = state != null && state.first == 1
        if (filterByAgenda) {
            qry.where(CustomListItemDao.Properties.InterestLevel.eq(1))
        }

        //  Filter based on active criteria
        if (filterPanelAdapter != null) {
            // Groups the checked tag ids by tag group. Selected rows without a tagGroupId, such as
            // rows with no group, are skipped.
            val selectedItems =
                HashMap<Long, ArrayList<Long>>()  //  Map<TagGroupID, CheckedListItemIDs>
            for (item in filterPanelAdapter.selectedItems) {
                item.value.tagGroupId?.let { tagGroupId ->
                    if (selectedItems[tagGroupId] != null) {
                        selectedItems[tagGroupId]?.add(item.key)
                    } else {
                        selectedItems[tagGroupId] = arrayListOf(item.key)
                    }
                }
            }

            // Tags within one group are ORed and groups are ANDed. For example, group A with tags
            // 5 and 7 and group B with tag 9 gives (in tag 5 OR in tag 7) AND in tag 9.
            for (checkedItems in selectedItems) {
                val groupedWhereConditions = ArrayList<WhereCondition>()

                for (itemId in checkedItems.value) {
                    // Year-round lists use the tenant link table, event lists the event link
                    // table. Each tag becomes an "Id IN (subquery)" string condition with the
                    // numeric id inlined.
                    if (isYearRound) {
                        groupedWhereConditions.add(WhereCondition.StringCondition(
                                CustomListItemDao.Properties.Id.columnName + " IN (SELECT " +
                                        TenantCustomListItemTagDao.Properties.CustomListItemId.columnName +
                                        " FROM TENANT_CUSTOM_LIST_ITEM_TAG WHERE " +
                                        TenantCustomListItemTagDao.Properties.TenantTagId.columnName +
                                        " = $itemId)"))
                    } else {
                        groupedWhereConditions.add(WhereCondition.StringCondition(
                                CustomListItemDao.Properties.Id.columnName + " IN (SELECT " +
                                        CustomListItemTagDao.Properties.CustomListItemId.columnName +
                                        " FROM CUSTOM_LIST_ITEM_TAG WHERE " +
                                        CustomListItemTagDao.Properties.TagId.columnName +
                                        " = $itemId)"))
                    }
                }

                // greenDAO's or() takes two conditions plus a vararg of more, so one condition is
                // used as is and three or more are split into two plus the rest.
                if (groupedWhereConditions.size == 1) {
                    whereConditions.add(groupedWhereConditions[0])
                } else if (groupedWhereConditions.size == 2) {
                    whereConditions.add(qry.or(groupedWhereConditions[0], groupedWhereConditions[1]))
                } else if (groupedWhereConditions.size >= 3) {
                    val extraConditions = ArrayList(groupedWhereConditions)
                    extraConditions.removeAt(0)
                    extraConditions.removeAt(0)
                    whereConditions.add(qry.or(groupedWhereConditions[0], groupedWhereConditions[1],
                            *extraConditions.toTypedArray()))
                }
            }

            // where() likewise takes the first condition plus a vararg, so the list is split the
            // same way.
            if (whereConditions.size == 1) {
                qry.where(whereConditions[0])
            } else if (whereConditions.size >= 2) {
                val extraConditions = ArrayList(whereConditions)
                extraConditions.removeAt(0)
                qry.where(whereConditions[0], *extraConditions.toTypedArray())
            }
        }

        //  Determine sort mode
        val orderByFields = listDefinition.sortByFields?.split("|")
        try {
            orderByFields?.let { orderBy ->
                if (orderBy.isNotEmpty()) {
                    val primarySplit = orderBy[0].split("^")
                    val secondarySplit: List<String>? = if (orderBy.size > 1) { orderBy[1].split("^") } else null

                    val primaryField = primarySplit[0]
                    val secondaryField = secondarySplit?.get(0)
                    val primaryDesc = if (primarySplit.size > 1) { primarySplit[1].toBoolean() } else false
                    val secondaryDesc = if (secondarySplit != null && secondarySplit.size > 1) { secondarySplit[1].toBoolean() } else false

                    // The primary field also sets sortMode for section keys. An unrecognized field
                    // sets sortBySortOrder here, while the next block orders by Name.
                    sortMode = when (primaryField) {
                        "Custom1" -> R.id.sortByCustom1
                        "Custom2" -> R.id.sortByCustom2
                        "Date" -> R.id.sortByDate
                        "Name" -> R.id.sortByName
                        "Sorting" -> R.id.sortBySortOrder
                        else -> {
                            Timber.w("Unrecognized sort field: $primaryField")
                            R.id.sortBySortOrder
                        }
                    }

                    val property = when (primaryField) {
                        "Custom1" -> CustomListItemDao.Properties.Custom1
                        "Custom2" -> CustomListItemDao.Properties.Custom2
                        "Date" -> CustomListItemDao.Properties.StartTime
                        "Name" -> CustomListItemDao.Properties.Name
                        "Sorting" -> CustomListItemDao.Properties.Sorting
                        else -> {
                            Timber.w("Unrecognized sort field for first property: $primaryField")
                            CustomListItemDao.Properties.Name
                        }
                    }

                    // A null secondary field means the definition has only one entry.
                    val property2 = when (secondaryField) {
                        "Custom1" -> CustomListItemDao.Properties.Custom1
                        "Custom2" -> CustomListItemDao.Properties.Custom2
                        "Date" -> CustomListItemDao.Properties.StartTime
                        "Name" -> CustomListItemDao.Properties.Name
                        "Sorting" -> CustomListItemDao.Properties.Sorting
                        null -> null
                        else -> {
                            Timber.w("Unrecognized sort field for second property: $secondaryField")
                            CustomListItemDao.Properties.Name
                        }
                    }

                    // With no secondary field, or one equal to the primary, only a single order
                    // clause is added.
                    if (property2 == null || property2 == property) {
                        if (primaryDesc) {
                            qry.orderDesc(property)
                        } else {
                            qry.orderAsc(property)
                        }
                    } else {
                        if (primaryDesc) {
                            if (secondaryDesc) {
                                qry.orderDesc(property, property2)
                            } else {
                                qry.orderDesc(property).orderAsc(property2)
                            }
                        } else {
                            if (secondaryDesc) {
                                qry.orderAsc(property).orderDesc(property2)
                            } else {
                                qry.orderAsc(property, property2)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to sort list items")

            qry.orderAsc(CustomListItemDao.Properties.Name)
        }

        //  Apply active search
        val rawItems = qry.list()
        val listItems = ArrayList<CustomListItem>()
        // Filtering is a substring match against each item's toString(), using String.contains,
        // which is case-sensitive by default.
        val activeSearch = controlPanel?.activeSearch
        if (activeSearch.isNullOrBlank()) {
            listItems.addAll(rawItems)
        } else {
            //  Search for items that match the search criteria
            for (item in rawItems) {
                val summary = item.toString()
                if (summary.contains(activeSearch)) {
                    listItems.add(item)
                }
            }
        }

        // The list shared with the adapter is emptied before it is rebuilt below.
        this.listItems.clear()

        //  Create sections
        if (listDefinition.isGrouped == null || listDefinition.isGrouped == true) {
            var lastItem: String? = null
            for (item in listItems) {
                // The section key follows sortMode: the uppercased first character of the sort
                // field, or the formatted day for date sorting. For example, names "apple",
                // "Avocado" and "banana" give keys A, A and B, so "banana" starts a new group.
                val curItem = item.let {
                    when (sortMode) {
                        R.id.sortByCustom1 -> it.custom1?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: ""
                        R.id.sortByCustom2 -> it.custom2?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: ""
                        R.id.sortByDate -> {
                            if (it.startTime == null) {
                                ""
                            } else {
                                if (shouldShowYear) {
                                    dfSectionHeaderWithYear.format(it.startTime)
                                } else {
                                    dfSectionHeader.format(it.startTime)
                                }
                            }
                        }
                        R.id.sortByName -> it.name?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: ""
                        R.id.sortBySortOrder -> it.sorting?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: ""
                        else -> ""
                    }
                }

                // A key equal to the previous one, or both null, continues the group. A new key
                // first lets terminatePreviousGroupIfNecessary adjust the prior group, then starts
                // a new group.
                if (Tools.areBothNullOrEqual(lastItem, curItem)) {
                    this.listItems.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, item))
                } else {
                    Tools.terminatePreviousGroupIfNecessary(this.listItems)

                    this.listItems.add(GroupedListItem(GroupedListItemType.FIRST_IN_GROUP, item))
                }

                lastItem = curItem
            }

            // Called once more after the loop so the final group is closed too.
            Tools.terminatePreviousGroupIfNecessary(this.listItems)
        } else {
            // Ungrouped lists form one block. A single item becomes ONLY_ITEM_IN_GROUP; otherwise
            // the first and last rows get the group edge types and the rest stay MIDDLE.
            for (item in listItems) {
                this.listItems.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, item))
            }

            if (this.listItems.size == 1) {
                this.listItems.single().type = GroupedListItemType.ONLY_ITEM_IN_GROUP
            } else if (this.listItems.size > 1) {
                this.listItems.first().type = GroupedListItemType.FIRST_IN_GROUP
                this.listItems.last().type = GroupedListItemType.LAST_IN_GROUP
            }
        }

        // Runs after listItems is rebuilt because it indexes exactly the current rows.
        buildSearchContents()

        //  Update adapter
        if (adapter == null) {
            adapter = ContentAdapter(context, R.layout.listitem_custom_list_item,
                    this.listItems)
            binding.listView.adapter = adapter
        } else {
            adapter!!.notifyDataSetChanged()
        }

        // Empty-state message priority: active search first, then active filters, then the
        // selected-only state, then the generic "no items" text.
        if (this.listItems.isEmpty()) {
            if (!controlPanel?.activeSearch.isNullOrBlank()) {
                binding.noItems.text = getString(R.string.CustomListNoResults)
            } else if (!controlPanel?.activeFilters.isNullOrEmpty()) {
                binding.noItems.text = getString(R.string.CustomListNoResultsMultipleCriteria)
            } else if (filterByAgenda) {
                binding.noItems.text = getString(R.string.CustomListNoItemsSelected)
            } else {
                binding.noItems.text = getString(R.string.CustomListNoItemsAll)
            }

            binding.listView.hide()
            binding.noItems.show()
        } else {
            binding.listView.show()
            binding.noItems.hide()
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Errors are caught and logged, which can leave listItemSearchText partly filled.
     */
    private fun buildSearchContents() {
        try {
            listItemSearchText.clear()

            //  Preload related items
            val handoutIds = TreeSet<Long>()
            for (item in listItems) {
                item.item.relatedItemIds?.let {
                    for (idText in it.split("|")) {
                        idText.toLongOrNull()?.let { id ->
                            handoutIds.add(id)
                        }
                    }
                }
            }
            val handouts = ArrayList<Handout>()
            val tenantResources = ArrayList<TenantResource>()
            val sessions = ArrayList<Session>()
            val speakers = ArrayList<Speaker>()
            val exhibitors = ArrayList<Exhibitor>()
            val session = ESApp.getInstance().daoSession
            // Chunks of 999 keep each IN clause within SQLite's default limit on bound parameters.
            // Every chunk is queried against all five tables because an id does not record which
            // kind of item it refers to.
            for (idChunk in handoutIds.chunked(999)) {
                handouts.addAll(session.handoutDao.queryBuilder()
                        .where(HandoutDao.Properties.Id.`in`(idChunk),
                                HandoutDao.Properties.IsActive.eq(true)).list())
                tenantResources.addAll(session.tenantResourceDao.queryBuilder()
                        .where(TenantResourceDao.Properties.Id.`in`(idChunk),
                                TenantResourceDao.Properties.IsActive.eq(true)).list())
                sessions.addAll(session.sessionDao.queryBuilder()
                        .where(SessionDao.Properties.Id.`in`(idChunk),
                                SessionDao.Properties.IsActive.eq(true)).list())
                speakers.addAll(session.speakerDao.queryBuilder()
                        .where(SpeakerDao.Properties.Id.`in`(idChunk),
                                SpeakerDao.Properties.IsActive.eq(true)).list())
                exhibitors.addAll(session.exhibitorDao.queryBuilder()
                        .where(ExhibitorDao.Properties.Id.`in`(idChunk),
                                ExhibitorDao.Properties.IsActive.eq(true)).list())
            }
            // Keyed by id alone. If two tables share an id, the later put wins, and exhibitors are
            // put last.
            val relatedItemsById = LongSparseArray<String>()
            for (item in handouts) {
                val text = item.toString().lowercase(Locale.getDefault())
                relatedItemsById.put(item.id, text)
            }
            for (item in tenantResources) {
                val text = item.toString().lowercase(Locale.getDefault())
                relatedItemsById.put(item.id, text)
            }
            for (item in sessions) {
                val text = item.toString().lowercase(Locale.getDefault())
                relatedItemsById.put(item.id, text)
            }
            for (item in speakers) {
                val text = item.toString().lowercase(Locale.getDefault())
                relatedItemsById.put(item.id, text)
            }
            for (item in exhibitors) {
                val text = item.toString().lowercase(Locale.getDefault())
                relatedItemsById.put(item.id, text)
            }

            for (item in listItems) {
                // Starts from the GroupedListItem's own string form, then appends the lowercased
                // text of each related item found above.
                var tempItem = item.toString()

                item.item.relatedItemIds?.let {
                    for (id in it.split("|")) {
                        id.toLongOrNull()?.let { lookupId ->
                            if (relatedItemsById[lookupId] != null) {
                                tempItem += " | " + relatedItemsById[lookupId]
                            }
                        }
                    }
                }

                listItemSearchText.put(item.item.id, tempItem)
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to build search index")
        }
    }

    /**
     * Opens details panel.
     */
    private fun openDetails(itemId: Long) {
        // Phones open CustomListDetailActivity with the id. Tablets show
        // CustomContentDetailFragment in detailFragmentStub, reusing an existing instance found by
        // its tag and calling loadDetails instead of replacing it.
        val activity = activity ?: return

        if (!ESApp.getInstance().isTabletMode) {
            startActivity(Intent(activity, CustomListDetailActivity::class.java)
                    .putExtra("id", itemId))
        } else {
            val listDetailsTag = "CustomListDetailFragment"
            var listDetails = fragmentManager?.findFragmentByTag(listDetailsTag) as? CustomContentDetailFragment?
            if (listDetails == null) {
                listDetails = CustomContentDetailFragment()
                val extras = Bundle()
                extras.putLong("id", itemId)
                listDetails.arguments = extras

                activity.supportFragmentManager.beginTransaction()
                        .replace(R.id.detailFragmentStub, listDetails!!, listDetailsTag).commit()
            } else {
                listDetails.itemId = itemId
                listDetails.loadDetails()
            }
        }
    }

    private fun openWebsite(url: String?) {
        val activity = activity

        // A blank URL shows the same error toast as a failed launch.
        if (url.isNullOrBlank()) {
            activity?.toast(R.string.ErrorUnableToLoadURL)

            return
        }

        try {
            var fixedUrl: String = url

            //  Prepend HTTP if nonexistent
            if (!fixedUrl.startsWith("http")) {
                fixedUrl = "http://$fixedUrl"
            }

            // Tools decides between an external browser through ACTION_VIEW and the in-app
            // WebViewActivity, which receives ContentType "URL" and the URL as extras.
            if (Tools.shouldOpenUrlInExternalBrowser(fixedUrl)) {
                //  Open this URL using an external browser
                this.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fixedUrl)))
            } else {
                //  Open this URL using the web view
                val intent = Intent(activity, WebViewActivity::class.java)
                intent.putExtra("ContentType", "URL")
                intent.putExtra("URL", fixedUrl)
                this.startActivity(intent)
            }
        } catch (e: Exception) {
            // Catches launch failures such as having no activity to handle the intent.
            Timber.e(e, "Unable to open website")

            activity?.toast(getString(R.string.ErrorUnableToLoadURL))
        }
    }

    override fun onSearchPressed() {
        controlPanel?.expandSearch()
    }

    /**
     * Adds/removes item to user's agenda
     * @param itemId the specified item's ID
     * @param interestLevel the new interest level for the item
     */
    private fun updateAgendaSelection(itemId: Long, interestLevel: Int) {
        // Agenda flags are stored per event, so without a selected event nothing is written.
        val event = ESApp.getInstance().selectedEvent
        if (event == null) {  //  no event so nothing to do
            return
        }

        ESApp.getInstance().updateCustomItemFlag(itemId, event.id,
                interestLevel)
    }

    /**
     * Renders the grouped custom list items. selectedId is -1 when no row is selected, and it
     * marks the tablet-mode selection.
     */
    private inner class ContentAdapter(val ctx: Context, val resource: Int,
                                     items: ArrayList<GroupedListItem<CustomListItem>>) :
            ArrayAdapter<GroupedListItem<CustomListItem>>(ctx, resource, items) {

        /**
         * Photo thumbnails are 64 dp squares converted to pixels for this context.
         */
        private val photoSize: Int = Tools.convertDipsIntoPx(ctx, 64)
        var selectedId: Long = -1

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val listItem = getItem(position)
            val item = listItem?.item

            // New rows inflate the item layout into a fresh RelativeLayout; a recycled convertView
            // is assumed to be a RelativeLayout made the same way.
            val view = if (convertView == null) {
                val view = RelativeLayout(ctx)

                val layoutInflater = layoutInflater
                layoutInflater.inflate(resource, view, true)

                view
            } else {
                convertView as RelativeLayout
            }

            // A missing item yields an empty layout that is not cached as a row.
            if (listItem == null || item == null) {
                return RelativeLayout(ctx)
            }

            // The holder is cached in a view tag so findViewById runs only once per recycled view.
            var viewHolder = view.getTag(R.id.viewHolder) as? ContentViewHolder
            if (viewHolder == null) {
                viewHolder = ContentViewHolder(view.findViewById(R.id.title),
                        view.findViewById(R.id.date),
                        view.findViewById(R.id.details1),
                        view.findViewById(R.id.details2),
                        view.findViewById(R.id.photo),
                        view.findViewById(R.id.toggle),
                        view.findViewById(R.id.selectionArrow),
                        view.findViewById(R.id.backgroundTop),
                        view.findViewById(R.id.backgroundBottom),
                        view.findViewById(R.id.divider),
                        view.findViewById(R.id.sectionHeader),
                        view.findViewById(R.id.topPadding))
                view.setTag(R.id.viewHolder, viewHolder)
            }

            // The group type decides the top and bottom backgrounds, the divider and the top
            // padding.
            Tools.setGroupedListItemViews(listItem.type, viewHolder.backgroundTop,
                    viewHolder.backgroundBottom, viewHolder.divider, viewHolder.topPadding)

            viewHolder.title.showText(item.name?.trim())

            val listDefinition = _listDefinition
            // Section headers appear only on the first or only row of a group. The header text is
            // derived like the grouping key in loadData, so a change to one must be made in both
            // places.
            if (listDefinition != null && listDefinition.isGrouped == false) {
                viewHolder.sectionHeader.hide()
            } else if (listItem.type == GroupedListItemType.FIRST_IN_GROUP || listItem.type == GroupedListItemType.ONLY_ITEM_IN_GROUP) {
                val headerText = when (sortMode) {
                    R.id.sortByCustom1 -> item.custom1?.trim()?.firstOrNull()?.uppercaseChar()?.toString()
                    R.id.sortByCustom2 -> item.custom2?.trim()?.firstOrNull()?.uppercaseChar()?.toString()
                    R.id.sortByDate -> {
                        if (item.startTime == null) {
                            ""
                        } else if (shouldShowYear) {
                            dfSectionHeaderWithYear.format(item.startTime)
                        } else {
                            dfSectionHeader.format(item.startTime)
                        }
                    }
                    R.id.sortByName -> item.name?.trim()?.firstOrNull()?.uppercaseChar()?.toString()
                    R.id.sortBySortOrder -> item.sorting?.trim()?.firstOrNull()?.uppercaseChar()?.toString()
                    else -> null
                }
                viewHolder.sectionHeader.showText(headerText)
            } else {
                viewHolder.sectionHeader.hide()
            }

            // The date line needs dates to be enabled, a formatter and a start time.
            if (!showDate || dateFormat == null || item.startTime == null) {
                viewHolder.date.hide()
            } else {
                val dateFormat = dateFormat

                if (dateFormat != null) {
                    val localTimeZone = defaultTimeZone

                    // The formatter instance is shared by all rows, so each row sets its time
                    // zone: the item's override first, then defaultTimeZone, then the device zone.
                    if (!item.overrideTimeZone.isNullOrBlank()) {
                        dateFormat.timeZone = TimeZone.getTimeZone(item.overrideTimeZone)
                    } else if (localTimeZone != null) {
                        dateFormat.timeZone = localTimeZone
                    } else {
                        dateFormat.timeZone = TimeZone.getDefault()
                    }

                    // SPAN with an end time prints "start - end". When a default zone exists, the
                    // zone's short name is appended, using daylight time as it applies at the
                    // start time.
                    if (dateStyle == Constants.DateStyle.SPAN && item.endTime != null) {

                        var dateString = "${dateFormat.format(item.startTime)} - ${dateFormat.format(item.endTime)}"

                        if (localTimeZone != null) {
                            val isDaylightSavings =
                                dateFormat.timeZone.inDaylightTime(item.startTime)
                            dateString += " ${dateFormat.timeZone.getDisplayName(
                                isDaylightSavings, TimeZone.SHORT)}"
                        }

                        viewHolder.date.showText(dateString)
                    } else {
                        viewHolder.date.showText(dateFormat.format(item.startTime))
                    }
                }
            }

            if (!showCustom1) {
                viewHolder.details1.hide()
            } else {
                viewHolder.details1.showText(item.custom1?.trim())
            }

            if (!showCustom2) {
                viewHolder.details2.hide()
            } else {
                viewHolder.details2.showText(item.custom2?.trim())
            }

            // The literal string "null" is treated as no photo.
            if (showImage && !item.photoImageUrl.isNullOrBlank() && item.photoImageUrl != "null") {
                PicassoHttp.getInstance(ctx)?.load(item.photoImageUrl.withMaxSize(photoSize))
                    ?.resize(photoSize, photoSize)?.centerCrop()?.into(viewHolder.photo)

                viewHolder.photo.show()
            } else {
                viewHolder.photo.hide()
            }

            // The toggle flips the interest level between 1 and 0, saves it through
            // updateAgendaSelection and sets the icon directly from the new level. Non-selectable
            // lists clear the listener so a recycled row cannot keep an old one.
            if (listDefinition != null && listDefinition.isSelectable == true) {
                viewHolder.toggle.show()
                viewHolder.toggle.setOnClickListener { view ->
                    try {
                        val interestLevel = if (item.interestLevel == 1) 0 else 1
                        updateAgendaSelection(item.id, interestLevel)

                        (view as? ImageView)?.setImageDrawable(if (interestLevel == 1) selected else unselected)

                        //  Apply haptic feedback
                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    } catch (e: Exception) {
                        Timber.e(e, "Exception caught while attempting to update session selection")
                    }
                }

                if (item.interestLevel == 1) {
                    viewHolder.toggle.setImageDrawable(selected)
                } else {
                    viewHolder.toggle.setImageDrawable(unselected)
                }
            } else {
                viewHolder.toggle.hide()
                viewHolder.toggle.setOnClickListener(null)
            }

            //  Update disclosure arrow based on selection status
            if (ESApp.getInstance().isTabletMode) {
                if (item.id != null && item.id == selectedId) {
                    viewHolder.selectionArrow.setImageDrawable(disclosureDrawableFilled)
                } else {
                    viewHolder.selectionArrow.setImageDrawable(disclosureDrawable)
                }
            } else {
                viewHolder.selectionArrow.setImageDrawable(disclosureDrawable)
            }

            // The row-click handler in onCreateView reads these tags.
            view.setTag(R.id.itemId, item.id)
            view.setTag(R.id.url, item.websiteUrl)

            return view
        }
    }

    /**
     * Holds the row's child views, found once per row view and cached in its R.id.viewHolder tag.
     */
    private inner class ContentViewHolder(var title: TextView,
                                    var date: TextView,
                                    var details1: TextView,
                                    var details2: TextView,
                                    var photo: ImageView,
                                    var toggle: ImageView,
                                    var selectionArrow: ImageView,
                                    var backgroundTop: View,
                                    var backgroundBottom: View,
                                    var divider: View,
                                    var sectionHeader: TextView,
                                    var topPadding: View)

    /**
     * Reloads the list after a sync broadcast for this list. An EventID or TenantID extra of 0
     * means it is absent, and a non-zero value must match the selected event or organization. Data
     * is reloaded only when the Success extra is true.
     */
    private inner class UpdateReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            if (activity == null) {
                return
            }

            val eventID = intent.getLongExtra("EventID", 0)
            val tenantID = intent.getLongExtra("TenantID", 0)
            val event = ESApp.getInstance().selectedEvent
            val tenant = ESApp.getInstance().selectedOrg
            if (eventID != 0L) {
                if (event == null) {
                    //  not an event-based list so nothing to do
                    return
                } else if (event.id == null || event.id != eventID) {
                    //  list doesn't match this event so nothing to do
                    return
                }
            }

            if (tenantID != 0L) {
                if (tenant == null) {
                    //  not an organization-based list so nothing to do
                    return
                } else if (tenant.id == null || tenant.id != tenantID) {
                    //  list doesn't match this organization so nothing to do
                    return
                }
            }

            //  If necessary then load data (which will reload adapter if it needs to be reloaded)
            val success = intent.getBooleanExtra("Success", false)
            if (success) {
                loadData()
            }
        }
    }
}
