package com.telrerix.eventsential.fragment

import android.app.Activity
import android.app.ActivityOptions
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.AccountLoginAccessCodeActivity
import com.telrerix.eventsential.activity.EventLoaderActivity
import com.telrerix.eventsential.activity.EventMainActivity
import com.telrerix.eventsential.activity.EventSelectionActivity
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.databinding.FragmentEventsBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.dao.AlertDao
import com.telrerix.eventsential.greendao.dao.BeaconMessageDao
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.greendao.dao.MessageDao
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao
import com.telrerix.eventsential.layout.NPAGridLayoutManager
import com.telrerix.eventsential.layout.NPALinearLayoutManager
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.ProductBranding
import com.telrerix.eventsential.util.SettingsManager
import com.telrerix.eventsential.util.Tools

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Formatter
import java.util.HashMap
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.greendao.query.QueryBuilder
import org.greenrobot.greendao.query.WhereCondition

import org.json.JSONObject

import timber.log.Timber

class EventsFragment : BaseFragment() {
    private var _binding: FragmentEventsBinding? = null
    /**
     * The binding is valid only between onCreateView and onDestroyView. Reading it outside that
     * window throws.
     */
    private val binding get() = _binding!!

    private var adapter: EventsAdapter? = null
    private var searchActionView: MenuItem? = null
    private var receiver: EventsUpdateReceiver? = null
    private var activeTab = 0
    private val eventBadges = HashMap<Long, Int>()

    /**
     * unfilteredList holds the current tab's query result, and filteredList holds the subset the
     * adapter shows. Both reference the same Event instances.
     */
    private var unfilteredList: ArrayList<Event> = ArrayList<Event>()
    private val filteredList: ArrayList<Event> = ArrayList<Event>()

    private val formatterSb: StringBuilder = StringBuilder()
    private val formatter: Formatter = Formatter(formatterSb)

    /**
     * This is used until onResume recomputes it from the display density.
     */
    private var logoWidth: Int = 720

    /**
     * Sorts newest first on the past tab (activeTab 1) and oldest first otherwise, always breaking
     * ties by name ascending. This matches the SQL ordering in loadEvents, so a filtered list
     * keeps the order of the unfiltered one. It reads activeTab at compare time, so setActiveTab
     * must run before any sort.
     */
    private val comparator: Comparator<Event> = object: Comparator<Event> {
        override fun compare(e1: Event, e2: Event): Int {
            return if (activeTab == 1) {
                if (e2.startDate.compareTo(e1.startDate) != 0) {
                    e2.startDate.compareTo(e1.startDate)
                } else if (e2.endDate.compareTo(e1.endDate) != 0) {
                    e2.endDate.compareTo(e1.endDate)
                } else {
                    e1.name.compareTo(e2.name)
                }
            } else {
                if (e1.startDate.compareTo(e2.startDate) != 0) {
                    e1.startDate.compareTo(e2.startDate)
                } else if (e1.endDate.compareTo(e2.endDate) != 0) {
                    e1.endDate.compareTo(e2.endDate)
                } else {
                    e1.name.compareTo(e2.name)
                }
            }
        }
    }

    ///////////////////////
    // Lifecycle Methods //
    //////////////////////
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        receiver = EventsUpdateReceiver()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // With no activity or selected organization, the list gets no layout manager or adapter.
        val activity: FragmentActivity = activity ?: return
        val org: Tenant = ESApp.instance.selectedOrg ?: return

        val display: android.view.Display = activity.windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density: Float = outMetrics.density
        val dpHeight: Float = outMetrics.heightPixels / density
        val dpWidth: Float = outMetrics.widthPixels / density

        // The smallest screen side decides tablet mode. For example, 1200 x 1920 px at density 2.0
        // is 600 x 960 dp, and 600 ≥ 550 selects the two-column grid. The flag is global and is
        // also read by the adapter.
        ESApp.instance.isTabletMode = (Math.min(dpWidth, dpHeight) >= 550)

        if (ESApp.instance.isTabletMode) {
            // The first item is made full-span in onBindViewHolder, so it fills both columns.
            binding.recyclerView.layoutManager = NPAGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        } else {
            binding.recyclerView.layoutManager = NPALinearLayoutManager(activity)
        }
        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerView.itemAnimator = DefaultItemAnimator()

        adapter = EventsAdapter(activity)
        binding.recyclerView.adapter = adapter

        // A null or false isComplete triggers a fetch of the full organization details.
        if (org.isComplete != true) {
            Timber.v("Organization events list not complete, fetching full list")
            ESApp.instance.fetchOrganizationDetails(org.id, null)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentEventsBinding.inflate(inflater, container, false)

        binding.tabUpcoming.setOnClickListener { v: View ->
            // Handles the click without affecting the toggle switch's state
            with (v as ToggleButton) {
                if (isChecked) {
                    setActiveTab(0)
                    loadEvents()
                } else {
                    isChecked = true
                }
            }
        }

        binding.tabPast.setOnClickListener { v: View ->
            // Handles the click without affecting the toggle switch's state
            with (v as ToggleButton) {
                if (isChecked) {
                    setActiveTab(1)
                    loadEvents()
                } else {
                    isChecked = true
                }
            }
        }

        // Clearing the transformation shows the tab labels as written instead of the button's
        // default all-caps.
        binding.tabUpcoming.transformationMethod = null
        binding.tabPast.transformationMethod = null

        val accentColor: Int = brandingColor
        ViewCompat.setBackgroundTintList(binding.accessCode, ColorStateList.valueOf(accentColor))
        binding.accessCode.setOnClickListener {
            // A click after the fragment is detached is ignored.
            val context: Context = activity ?: return@setOnClickListener
            val i = Intent(context, AccountLoginAccessCodeActivity::class.java)
            startActivity(i)
        }

        return binding.root
    }

    override fun onResume() {
        super.onResume()

        val activity: Activity = activity ?: return
        val org: Tenant = ESApp.instance.selectedOrg ?: return

        // The receiver is registered only while the fragment is resumed. onResume reloads the list
        // anyway, so updates broadcast while it was paused are not lost.
        activity.registerReceiver(receiver, IntentFilter("RD_Palermo_EventsUpdated"))
        // Returning to the list clears the selected event, and 0 is stored as the last viewed
        // event.
        ESApp.instance.selectedEvent = null
        SettingsManager.setLastViewedTenant(activity, org.id)
        SettingsManager.setLastViewedTenantName(activity, org.name)
        SettingsManager.setLastViewedEvent(activity, 0)

        // 360 dp in pixels sets the maximum logo request size. At density 2.0 this is 720, the
        // same as the initial default.
        logoWidth = Tools.convertDipsIntoPx(activity, 360)
        Analytics.logEvent_organization_events_list_opened(org)
        // Reapplies the tab styling to the recreated views, keeping the tab chosen before the
        // pause.
        setActiveTab(activeTab)
        loadEvents()
    }

    override fun onPause() {
        try {
            // unregisterReceiver throws if the receiver was never registered. That happens when
            // onResume returned early before registering, for example with no selected
            // organization.
            activity?.unregisterReceiver(receiver)
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to unregister receiver")
        }

        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    //////////////////////////
    // Configure Menu Items //
    /////////////////////////
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.events, menu)

        // A failure setting up search is logged and the menu still appears, just without search
        // behaviour.
        try {
            searchActionView = menu.findItem(R.id.search)
            val searchView = searchActionView?.actionView as? SearchView

            searchView?.apply {
                queryHint = getString(R.string.MenuItemSearch)
                setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String): Boolean {
                        if (activity != null) {
                            Extensions.hideKeyboard(binding.recyclerView)

                            // Adds an event using the given query string (assumed to be a preview code)
                            if (query.length == 8) {
                                addEvent(query)
                            }
                        }

                        // Returning true marks the submit as handled, so SearchView takes no
                        // default action.
                        return true
                    }

                    override fun onQueryTextChange(newText: String): Boolean {
                        adapter?.filter(newText)
                        return false
                    }
                })
            }

            searchActionView?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return true
                }

                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    // Collapsing the search view restores the full list.
                    adapter?.filter("")
                    return true
                }
            })
        } catch (e: Exception) {
            Timber.e(e, "Unable to set up search view")
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    ///////////////////////
    // Fragment Methods //
    //////////////////////
    private fun setActiveTab(tab: Int) {
        val context: Context = activity ?: return
        val org: Tenant = ESApp.instance.selectedOrg ?: return

        val disabledTextColor: Int = ContextCompat.getColor(context, R.color.MaterialDisabledTextColor)
        // The organization's branding color, when set, overrides the product's dark branding
        // color.
        var accentColor: Int = ProductBranding.getProductBrandingColorDark(context)
        val orgBrandingColor = org.brandingColor
        if (orgBrandingColor != null) {
            accentColor = orgBrandingColor
        }

        when (tab) {
            0 -> {
                binding.tabUpcoming.isChecked = true
                binding.tabPast.isChecked = false

                // SRC_ATOP tints only the active tab's background. The other tab's filter is
                // cleared so it falls back to its own drawable.
                binding.tabUpcoming.background.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP)
                binding.tabPast.background.colorFilter = null

                binding.tabUpcoming.setTextColor(Color.WHITE)
                binding.tabUpcoming.setTypeface(null, Typeface.BOLD)

                binding.tabPast.setTextColor(disabledTextColor)
                binding.tabPast.setTypeface(null, Typeface.NORMAL)
            }

            1 -> {
                binding.tabUpcoming.isChecked = false
                binding.tabPast.isChecked = true

                binding.tabPast.background.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP)
                binding.tabUpcoming.background.colorFilter = null

                binding.tabPast.setTextColor(Color.WHITE)
                binding.tabPast.setTypeface(null, Typeface.BOLD)

                binding.tabUpcoming.setTextColor(disabledTextColor)
                binding.tabUpcoming.setTypeface(null, Typeface.NORMAL)
            }
        }

        activeTab = tab
    }

    private fun loadEvents() {
        val context: Context = activity ?: return
        val org: Tenant = ESApp.instance.selectedOrg ?: return
        // For an inactive organization, only events the user selected are listed. For an active
        // one, active events are listed too.
        val isInactive: Boolean = !org.isActive

        val eventDao: EventDao = ESApp.instance.daoSession.eventDao
        val now: Calendar = Calendar.getInstance()
        // Moving the cutoff back one day gives both tabs the same boundary, so each event lands in
        // exactly one of them. With now at 10:00 on the 15th, the cutoff is 10:00 on the 14th. An
        // event ending at 09:00 on the 14th is past, and one ending at 11:00 on the 14th is still
        // upcoming.
        now.add(Calendar.DAY_OF_YEAR, -1)

        val query: QueryBuilder<Event> = if (activeTab == 1) {
            // Fetches past events
            val where: String = if (isInactive)
                "TENANT_ID = ? AND END_DATE < ? AND IS_SELECTED = 1"
            else
                "TENANT_ID = ? AND END_DATE < ? AND (IS_ACTIVE = 1 OR IS_SELECTED = 1)"

            eventDao.queryBuilder()
                    .where(
                            WhereCondition.StringCondition(
                                    where, org.id, now.time.time
                            )
                    )
                    .orderDesc(EventDao.Properties.StartDate, EventDao.Properties.EndDate)
                    .orderAsc(EventDao.Properties.Name)
        } else {
            // Fetches upcoming events
            // Note: Events are considered upcoming until a day after their end date
            val where: String =
                    if (isInactive)
                        "TENANT_ID = ? AND END_DATE >= ? AND IS_SELECTED = 1"
                    else
                        "TENANT_ID = ? AND END_DATE >= ? AND (IS_ACTIVE = 1 OR IS_SELECTED = 1)"

            eventDao.queryBuilder()
                .where(
                    WhereCondition.StringCondition(
                        where, org.id, now.time.time
                    )
                )
                .orderAsc(EventDao.Properties.StartDate, EventDao.Properties.EndDate, EventDao.Properties.Name)
        }

        // Both lists are rebuilt from the query, so any search text still in the SearchView is no
        // longer applied after a reload.
        unfilteredList.clear()
        unfilteredList.addAll(query.list())
        filteredList.clear()
        filteredList.addAll(unfilteredList)

        // The empty-state text depends on the tab.
        if (unfilteredList.size > 0) {
            Extensions.hide(binding.noItemsIcon)
            Extensions.hide(binding.noItemsText)
        } else {
            Extensions.show(binding.noItemsIcon)
            Extensions.show(binding.noItemsText)

            if (activeTab == 1) {
                binding.noItemsText.setText(R.string.EventsNoResults)
            } else {
                binding.noItemsText.setText(R.string.EventsNoUpcoming)
            }
        }

        for (event in unfilteredList) {
            val alertCount = ESApp.instance.daoSession.alertDao.queryBuilder()
                    .where(
                            AlertDao.Properties.EventId.eq(event.id),
                            AlertDao.Properties.IsActive.isNotNull,
                            AlertDao.Properties.IsActive.eq(true),
                            AlertDao.Properties.Seen.eq(false)
                    )
                    .count()
            val beaconCount = ESApp.instance.daoSession.beaconMessageDao.queryBuilder()
                    .where(BeaconMessageDao.Properties.EventId.eq(event.id))
                    .whereOr(BeaconMessageDao.Properties.IsRead.isNull, BeaconMessageDao.Properties.IsRead.eq(false))
                    .count()
            val messageCount = ESApp.instance.daoSession.messageDao.queryBuilder()
                    .where(MessageDao.Properties.EventId.eq(event.id), MessageDao.Properties.IsRead.eq(false))
                    .count()
            // The three unread counts are capped at 99 for the badge. For example, 60 alerts plus
            // 30 beacon messages plus 20 messages gives 110, which is shown as 99.
            val badgeCount = try {
                Math.min(( alertCount + beaconCount + messageCount ).toInt(), 99)
            } catch (e: Exception) {
                Timber.e(e, "Failed to convert long totals to int")
                0
            }
            eventBadges[event.id] = badgeCount
        }

        // A fresh adapter is swapped in with removeAndRecycleExistingViews true, so every holder
        // rebinds against the new lists and badges. The order comes from the SQL query, not the
        // comparator.
        adapter = EventsAdapter(context)
        binding.recyclerView.swapAdapter(adapter, true)
    }

    override fun onSearchPressed() {
        searchActionView?.expandActionView()
    }

    /**
     * Opens the specified event.
     *
     * @param eventId the id of the event to open
     * @param isSelected indicates whether the event is selected
     * @param isSelectedInApi indicates whether the event is selected in the API
     * @param transitionLogo optional ImageView to use for the Activity Scene transition
     */
    fun openEvent(eventId: Long?, isSelected: Boolean?, isSelectedInApi: Boolean?, transitionLogo: ImageView?) {
        if (isSelected == true) {
            // Only events loaded for the current tab can be opened here. Any other id is logged
            // and ignored.
            val event: Event = unfilteredList.firstOrNull{it.id == eventId} ?: run {
                Timber.e("Event couldn't be found in the list")
                return
            }

            val navMenuItemWhereEvent: WhereCondition = NavMenuItemDao.Properties.EventId.eq(event.id)
            val navItemCount: Long = ESApp.instance.daoSession.navMenuItemDao.queryBuilder()
                    .where(navMenuItemWhereEvent)
                    .count()
            // An event with no stored nav menu items goes through EventLoaderActivity instead of
            // EventMainActivity.
            if (navItemCount == 0L) {
                val i = Intent(activity, EventLoaderActivity::class.java)
                i.putExtra("EventID", eventId)
                i.putExtra("ContextEventID", eventId)

                // Forces a schema update when the event isn't selected in the API
                if (isSelectedInApi == false) {
                    // The flag is added only when isSelectedInApi is explicitly false; null leaves
                    // it out.
                    i.putExtra("SchemaChangeForceUpdate", true)
                }

                startActivity(i)
                return
            }

            ESApp.instance.selectedEvent = event
            Analytics.logEvent_event_entered(event)

            val i = Intent(activity, EventMainActivity::class.java)
            i.putExtra("EventID", eventId)
            i.putExtra("ContextEventID", eventId)
            i.putExtra("OverrideTransition", "Slide")
            startActivity(i)
        } else if (isSelectedInApi == true) {
            val i = Intent(activity, EventLoaderActivity::class.java)
            i.putExtra("EventID", eventId)
            i.putExtra("ContextEventID", eventId)
            i.putExtra("OverrideTransition", "Slide")
            startActivity(i)
        } else {
            val i = Intent(activity, EventSelectionActivity::class.java)
            i.putExtra("EventID", eventId)
            i.putExtra("OverrideTransition", "Slide")

            if (transitionLogo != null) {
                // Without an attached activity, nothing is started at all.
                val activity: Activity = activity ?: return

                // The shared element name "logo" must match the transitionName the card sets on
                // its logo view.
                val options = ActivityOptions.makeSceneTransitionAnimation(activity, transitionLogo, "logo")
                startActivity(i, options.toBundle())
            } else {
                startActivity(i)
            }
        }
    }

    private fun addEvent(previewCode: String) {
        val context: Context = activity ?: return

        // The loading dialog is shown before the lookup and is dismissed on the main thread once
        // the response is handled.
        val fragMgr = fragmentManager
        if (fragMgr != null) {
            val loading: String = getString(R.string.DialogMessageLoading)
            val fragment = LoadingDialogFragment.newInstance(loading)
            fragment.show(fragMgr, "LoadingDialogFragment")
        }

        // unique() throws when more than one row shares the preview code. The exception is caught
        // and the event is then built as new.
        val existing: Event? =
                try {
                    val eventDao: EventDao = ESApp.instance.daoSession.eventDao
                    eventDao.queryBuilder()
                            .where(EventDao.Properties.PreviewCode.eq(previewCode))
                            .unique()
                } catch (e: Exception) {
                    Timber.e(e, "Exception caught while attempting to search for an existing event with the preview code $previewCode")
                    null
                }

        // The network call and parsing run on the IO dispatcher. Everything that touches views or
        // starts activities is switched back to Main below.
        CoroutineScope(Dispatchers.IO).launch {
            val response = NetworkDelegate.verifyPreviewEvent(context, previewCode)
            val event: Event? = if (response.success) {
                try {
                    val json = JSONObject(response.data as String)
                    val orgJson = json.optJSONObject("organization")
                    val settingsJson = json.optJSONObject("socialDefaults")
                    if (orgJson != null) {
                        if (orgJson.has("id")) {
                            ESApp.instance.parseOrganization(orgJson.toString(), null)
                        }
                    }

                    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    val startDate = Tools.parseDateString(Tools.optString(json, "startDate"), dateFormat, Date())
                    val endDate = Tools.parseDateString(Tools.optString(json, "endDate"), dateFormat, Date())
                    val brandingColorStr = Tools.optString(json, "brandingColor")
                    var brandingColor: Int = ProductBranding.getProductBrandingColor(context)

                    // The literal string "null" counts as no color. Hex is accepted with or
                    // without a leading '#', so "1A2B3C" is parsed as "#1A2B3C". A value that
                    // fails to parse keeps the product branding color.
                    if (brandingColorStr != null && brandingColorStr != "null") {
                        try {
                            brandingColor = if (brandingColorStr.startsWith("#")) {
                                Color.parseColor(brandingColorStr)
                            } else {
                                Color.parseColor("#$brandingColorStr")
                            }
                        } catch (e: Exception) {
                            Timber.w("Unable to parse branding color: ${Tools.optString(json, "brandingColor")}")
                        }
                    }

                    var directoryOption = false
                    var messagingOption = false
                    var showEmail = false
                    if (settingsJson != null) {
                        directoryOption = settingsJson.optBoolean("directoryOption")
                        messagingOption = settingsJson.optBoolean("messagingOption")
                        showEmail = settingsJson.optBoolean("showEmail")
                    }

                    var searchKeywords = Tools.optString(json, "searchKeywords")
                    // Keywords are stored lowercased in the default locale.
                    if (!searchKeywords.isNullOrBlank()) {
                        searchKeywords = searchKeywords.lowercase(Locale.getDefault())
                    }

                    // Updates a locally known event. Fields present in the response win, otherwise
                    // the stored value is kept. Local-only state such as selection, sync, versions
                    // and feature flags always comes from the stored row, and lastVersionTimestamp
                    // is reset to now.
                    existing?.let {
                        Event().also {
                            it.id = json.optLong("id", existing.id)
                            it.tenantId = json.optLong("organizationID", existing.tenantId)
                            it.name = Tools.optString(json, "name", existing.name)
                            it.startDate = startDate
                            it.endDate = endDate
                            it.venue = Tools.optString(json, "venue", existing.venue)
                            it.locality = Tools.optString(json, "locality", existing.locality)
                            it.timeZoneName = Tools.optString(json, "timeZoneName", existing.timeZoneName)
                            it.aboutContent = Tools.optString(json, "aboutContent", existing.aboutContent)
                            it.logoUrl = Tools.optString(json, "logoURL", existing.logoUrl)
                            it.secondaryImageUrl = existing.secondaryImageUrl
                            it.hashtag = existing.hashtag
                            it.twitterContentUrl = existing.twitterContentUrl
                            it.brandingColor = brandingColor
                            it.searchKeywords = searchKeywords ?: existing.searchKeywords
                            it.authentication = Tools.optString(json, "authentication", existing.authentication)
                            it.authInstructions = Tools.optString(json, "authInstructions", existing.authInstructions)
                            it.externalAuthLoginUrl = Tools.optString(json, "externalAuthLoginURL", existing.externalAuthLoginUrl)
                            it.externalAuthSuccessUrl = json.optString("externalAuthSuccessURL", existing.externalAuthSuccessUrl)
                            it.hasSessions = existing.hasSessions
                            it.hasExhibitors = existing.hasExhibitors
                            it.hasSpeakerArea = existing.hasSpeakerArea
                            it.hasTwitter = existing.hasTwitter
                            it.hasConcierge = existing.hasConcierge
                            it.conciergeEmail = existing.conciergeEmail
                            it.conciergeSms = existing.conciergeSms
                            it.hasAdvertising = existing.hasAdvertising
                            it.adSpaceUrl = existing.adSpaceUrl
                            it.hasMemberCentric = existing.hasMemberCentric
                            it.memberCentricAppName = existing.memberCentricAppName
                            it.memberCentricPackageId = existing.memberCentricPackageId
                            it.memberCentricTenantCode = existing.memberCentricTenantCode
                            it.memberCentricLabel = existing.memberCentricLabel
                            it.memberCentricIconUrl = existing.memberCentricIconUrl
                            it.memberCentricPlayStoreUrl = existing.memberCentricPlayStoreUrl
                            it.hasBeacons = existing.hasBeacons
                            it.venueLatitude = existing.venueLatitude
                            it.venueLongitude = existing.venueLongitude
                            it.venueRegionRadius = existing.venueRegionRadius
                            it.isActive = json.optBoolean("isActive", existing.isActive)
                            it.lastVersion = existing.lastVersion
                            it.lastVersionTimestamp = Date()
                            it.isSelected = existing.isSelected
                            it.syncEnabled = existing.syncEnabled
                            it.previewCode = Tools.optString(json, "eventCode", existing.previewCode)
                            it.isPreview = json.optBoolean("isPreview", existing.isPreview)
                            it.defaultMap = existing.defaultMap
                            it.hasSocial = json.optBoolean("hasSocial", existing.hasSocial)
                            // The social defaults always come from the response, and each becomes
                            // false when socialDefaults or its key is missing, even for a known
                            // event.
                            it.socialDirectoryVisibleByDefault = directoryOption
                            it.socialMessagingAvailable = messagingOption
                            it.socialEmailVisible = showEmail
                            it.socialDirectoryCustom1Label = existing.socialDirectoryCustom1Label
                            it.socialDirectoryCustom2Label = existing.socialDirectoryCustom2Label
                            it.sessionCustom1Label = existing.sessionCustom1Label
                            it.sessionCustom2Label = existing.sessionCustom2Label
                            it.speakerCustom1Label = existing.speakerCustom1Label
                            it.speakerCustom2Label = existing.speakerCustom2Label
                            it.exhibitorCustom1Label = existing.exhibitorCustom1Label
                            it.exhibitorCustom2Label = existing.exhibitorCustom2Label
                            // The response can only turn isSelectedInApi on. A false or missing
                            // selectedByUser keeps the stored value.
                            it.isSelectedInApi = if (json.optBoolean("selectedByUser")) true else existing.isSelectedInApi
                            it.twitterTimelineType = existing.twitterTimelineType
                            it.twitterTimelineKeyword = existing.twitterTimelineKeyword
                            it.twitterTimelineResultsType = existing.twitterTimelineResultsType
                            it.twitterTimelineIncludeReplies = existing.twitterTimelineIncludeReplies
                            it.twitterTimelineIncludeRetweets = existing.twitterTimelineIncludeRetweets
                            it.socialTimelinePageSize = existing.socialTimelinePageSize
                            it.socialTimelineCursor = existing.socialTimelineCursor
                            it.lastSocialTimelineDiscontinuity = existing.lastSocialTimelineDiscontinuity
                            it.lockedMenuInstructions = existing.lockedMenuInstructions
                            it.lockedItemInstructions = existing.lockedItemInstructions
                            it.sessionResourceRequirementId = existing.sessionResourceRequirementId
                            it.speakerResourceRequirementId = existing.speakerResourceRequirementId
                            it.exhibitorResourceRequirementId = existing.exhibitorResourceRequirementId
                            it.sessionResourceAccessInstructions = existing.sessionResourceAccessInstructions
                            it.speakerResourceAccessInstructions = existing.speakerResourceAccessInstructions
                            it.exhibitorResourceAccessInstructions = existing.exhibitorResourceAccessInstructions
                            it.catchUpFrom = existing.catchUpFrom
                            it.caughtUpThrough = existing.caughtUpThrough
                            it.childSessionsLabel = Tools.optString(json, "childSessionsLabel", existing.childSessionsLabel)
                            it.profileAccessRoleId = Tools.optString(json, "profileAccessRoleID", existing.profileAccessRoleId)
                            it.lastDirectoryVersion = existing.lastDirectoryVersion
                            it.themeIdentifier = existing.themeIdentifier
                            it.signaturePhotoIdentifier = existing.signaturePhotoIdentifier
                            it.timeDisplay = existing.timeDisplay
                            it.showExhibitorCustomSorting = existing.showExhibitorCustomSorting
                            it.exhibitorCustomSortingLabel = existing.exhibitorCustomSortingLabel
                            it.hideSectionsExhibitorCustomSorting = existing.hideSectionsExhibitorCustomSorting
                            it.hasBusinessCards = existing.hasBusinessCards
                            it.hasSessionCheckin = existing.hasSessionCheckin
                            it.hasLeadGeneration = existing.hasLeadGeneration
                            it.userBarcodePayload = existing.userBarcodePayload
                            it.exhibitorRepresentation = existing.exhibitorRepresentation
                            it.lastEventBagVersion = existing.lastEventBagVersion
                            it.hasGamification = existing.hasGamification
                            it.lastExhibitorLeadsVersion = existing.lastExhibitorLeadsVersion
                        }
                    } ?: run {
                        Event().also {
                            it.id = json.optLong("id")
                            it.tenantId = json.optLong("organizationID")
                            it.name = Tools.optString(json, "name")
                            it.startDate = startDate
                            it.endDate = endDate
                            it.venue = Tools.optString(json, "venue")
                            it.locality = Tools.optString(json, "locality")
                            it.timeZoneName = Tools.optString(json, "timeZoneName")
                            it.aboutContent = Tools.optString(json, "aboutContent")
                            it.logoUrl = Tools.optString(json, "logoURL")
                            it.brandingColor = brandingColor
                            it.searchKeywords = searchKeywords
                            it.authentication = Tools.optString(json, "authentication")
                            it.authInstructions = Tools.optString(json, "authInstructions")
                            it.externalAuthLoginUrl = Tools.optString(json, "externalAuthLoginURL")
                            it.externalAuthSuccessUrl = Tools.optString(json, "externalAuthSuccessURL")
                            it.hasSessions = null
                            it.hasExhibitors = null
                            it.hasSpeakerArea = null
                            it.hasTwitter = null
                            it.conciergeEmail = null
                            it.conciergeSms = null
                            it.hasAdvertising = null
                            it.hasMemberCentric = null
                            it.hasBeacons = null
                            it.isActive = json.optBoolean("isActive")
                            it.lastVersion = null
                            it.lastVersionTimestamp = null
                            it.isSelected = false
                            it.syncEnabled = false
                            it.previewCode = Tools.optString(json, "eventCode")
                            it.isPreview = json.optBoolean("isPreview")
                            it.defaultMap = null
                            it.hasSocial = json.optBoolean("hasSocial")
                            it.socialDirectoryVisibleByDefault = directoryOption
                            it.socialMessagingAvailable = messagingOption
                            it.socialEmailVisible = showEmail
                            it.socialDirectoryCustom1Label = null
                            it.socialDirectoryCustom2Label = null
                            it.sessionCustom1Label = null
                            it.sessionCustom2Label = null
                            it.speakerCustom1Label = null
                            it.speakerCustom2Label = null
                            it.exhibitorCustom1Label = null
                            it.exhibitorCustom2Label = null
                            it.isSelectedInApi = json.optBoolean("selectedByUser")
                            it.twitterTimelineType = null
                            it.twitterTimelineKeyword = null
                            it.twitterTimelineResultsType = null
                            it.twitterTimelineIncludeReplies = null
                            it.twitterTimelineIncludeRetweets = null
                            it.socialTimelinePageSize = null
                            it.socialTimelineCursor = null
                            it.lastSocialTimelineDiscontinuity = null
                            it.lockedMenuInstructions = null
                            it.lockedItemInstructions = null
                            it.sessionResourceRequirementId = null
                            it.speakerResourceRequirementId = null
                            it.exhibitorResourceRequirementId = null
                            it.sessionResourceAccessInstructions = null
                            it.speakerResourceAccessInstructions = null
                            it.exhibitorResourceAccessInstructions = null
                            it.catchUpFrom = 1
                            it.childSessionsLabel = Tools.optString(json, "childSessionsLabel")
                            it.profileAccessRoleId = Tools.optString(json, "profileAccessRoleID")
                            it.lastDirectoryVersion = null
                            it.themeIdentifier = null
                            it.signaturePhotoIdentifier = null
                            it.timeDisplay = null
                            it.showExhibitorCustomSorting = null
                            it.exhibitorCustomSortingLabel = null
                            it.hideSectionsExhibitorCustomSorting = null
                            it.hasBusinessCards = null
                            it.hasSessionCheckin = null
                            it.hasLeadGeneration = null
                            it.userBarcodePayload = null
                            it.exhibitorRepresentation = null
                            it.lastEventBagVersion = null
                            it.hasGamification = false
                            it.lastExhibitorLeadsVersion = null
                        }
                    }
                } catch (e: Exception) {
                    Timber.e(e, "Exception caught while attempting to parse preview event verification response")
                    null
                }
            } else null

            withContext(Dispatchers.Main) {

                // (Activity may have closed)
                val context: Context = activity ?: return@withContext
                val fragMgr = fragmentManager
                if (fragMgr != null) {
                    dismissLoadingDialog(fragMgr)
                }

                if (event == null) {
                    AlertDialog.Builder(context)
                            .setTitle(R.string.DialogTitleSorryExcl)
                            .setMessage(R.string.DialogMessageProblemFind)
                            .setPositiveButton(R.string.ButtonOk, null)
                            .create()
                            .show()
                    return@withContext
                }

                Analytics.logEvent_activity_event_added_preview_code(event)

                // Opens event
                openEvent(event.id, event.isSelected, event.isSelectedInApi, null)
            }
        }
    }

    //////////////
    // Receiver //
    /////////////
    inner class EventsUpdateReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val org: Tenant = ESApp.instance.selectedOrg ?: return

            // Broadcasts for other organizations are ignored, and a missing TenantID reads as 0.
            // Only a successful update reloads the list.
            if (intent.getLongExtra("TenantID", 0) != org.id) {
                return
            } else if (intent.getBooleanExtra("Success", false)) {
                loadEvents()
            }
        }
    }

    /////////////
    // Adapter //
    ////////////
    private inner class EventsAdapter(ctx: Context): RecyclerView.Adapter<EventHolder>() {
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventHolder {
            val view = inflater.inflate(R.layout.listitem_events, parent, false)

            return EventHolder(view)
        }

        override fun onBindViewHolder(holder: EventHolder, position: Int) {
            // In tablet mode, the first card spans both grid columns. The flag is cleared
            // explicitly for the other positions because recycled holders keep their layout
            // params.
            if (ESApp.instance.isTabletMode && position == 0) {
                val layoutParams = holder.itemView.layoutParams as StaggeredGridLayoutManager.LayoutParams
                layoutParams.isFullSpan = true
            } else if (ESApp.instance.isTabletMode) {
                val layoutParams = holder.itemView.layoutParams as StaggeredGridLayoutManager.LayoutParams
                layoutParams.isFullSpan = false
            }

            val event = filteredList[position]
            holder.bindResult(event)
        }

        override fun getItemId(position: Int): Long {
            return filteredList[position].id
        }

        override fun getItemCount(): Int {
            return filteredList.size
        }

        fun filter(filterText: String) {
            if (this@EventsFragment.adapter == null) return

            // Filters events list based on search phrase
            filteredList.clear()
            if (filterText.isNullOrBlank()) {
                filteredList.addAll(unfilteredList)
            } else {
                for (wr in unfilteredList) {
                    // The search matches case-insensitively against Event.toString(), using the
                    // English locale on both sides.
                    if (wr.toString().lowercase(Locale.ENGLISH).contains(filterText.lowercase(Locale.ENGLISH))) {
                        filteredList.add(wr)
                    }
                }
            }

            // Sorts and updates the list
            Collections.sort(filteredList, comparator)
            // The filtered list is re-sorted with the comparator for the active tab before the
            // views are refreshed.
            notifyDataSetChanged()

            if (filteredList.isEmpty()) {
                binding.noItemsText.setText(R.string.EventsNoResults)
                Extensions.show(binding.noItemsText)
                Extensions.show(binding.noItemsIcon)
                // An empty result hides the list and shows the no-results text. Clearing the
                // search shows the list again.
                Extensions.hide(binding.recyclerView)
            } else {
                Extensions.hide(binding.noItemsText)
                Extensions.hide(binding.noItemsIcon)
                Extensions.show(binding.recyclerView)
            }
        }
    }

    private inner class EventHolder(v: View) : RecyclerView.ViewHolder(v) {

        private val card: CardView = v.findViewById(R.id.card)
        private val logo: ImageView = v.findViewById(R.id.logo)
        private val status: ImageView = v.findViewById(R.id.status)
        private val caption: TextView = v.findViewById(R.id.caption)
        private val badge: TextView = v.findViewById(R.id.badge)

        private var event: Event? = null

        init {
            card.setOnClickListener {
                val event: Event = event ?: return@setOnClickListener

                // (Sets up an Activity transition animation if there is a logo)
                if (event.logoUrl.isNullOrBlank() || event.logoUrl == "null") {
                    openEvent(event.id, event.isSelected, event.isSelectedInApi, null);
                } else {
                    // This name must match the one passed to makeSceneTransitionAnimation in
                    // openEvent.
                    logo.transitionName = "logo"
                    openEvent(event.id, event.isSelected, event.isSelectedInApi, logo)
                }
            }
        }

        fun bindResult(e: Event) {
            // The application context is used so binding does not depend on the fragment staying
            // attached.
            val context: Context = ESApp.instance

            this.event = e

            // Marker id used for the "past events" card
            if (e.id != null && e.id == Constants.PAST_EVENTS) {

                // Past events
                Extensions.hide(logo)

                val cardColor = ContextCompat.getColor(context, R.color.CardContentBackgroundColor)
                caption.background = ColorDrawable(cardColor)
                caption.setText(R.string.EventListPastEvents)

                val textColor = ContextCompat.getColor(context, R.color.MaterialPrimaryTextColor)
                caption.setTextColor(textColor)

                Extensions.hide(status)
                Extensions.hide(badge)
            } else {

                // Regular events
                Extensions.show(logo)
                if (e.logoUrl.isNullOrBlank() || e.logoUrl == "null") {
                    logo.setImageResource(R.drawable.event_card_placeholder)
                } else {
                    // The logo is requested at no more than logoWidth pixels.
                    PicassoHttp.getInstance(context)?.load(Extensions.withMaxSize(e.logoUrl, logoWidth))?.into(logo)
                }

                val cardColor: Int = e.brandingColor ?: ContextCompat.getColor(context, R.color.BrandingPrimaryDark)
                caption.background = ColorDrawable(cardColor)

                // One Formatter and buffer are shared by every holder, so the buffer must be
                // emptied before each use. Otherwise the text of earlier rows would accumulate.
                formatterSb.setLength(0)
                caption.text = Tools.fromHtml("${e.name}<br>${Tools.generateDateAndLocationStringForEvent(context, formatter, e, 3)}")

                val isSelected: Boolean? = e.isSelected
                val hasBeenSelectedByUser: Boolean? = e.isSelectedInApi
                val authentication: String? = e.authentication

                // The status icon follows a priority: selected locally, then selected in the API,
                // then protected (authentication present and not "null"), then no icon.
                if (isSelected == true) {
                    status.setImageResource(R.drawable.event_icon_selected_eventlist)
                    Extensions.show(status)
                } else if (hasBeenSelectedByUser == true) {
                    status.setImageResource(R.drawable.event_icon_download_eventlist)
                    Extensions.show(status)
                } else if (!authentication.isNullOrBlank() && authentication != "null") {
                    status.setImageResource(R.drawable.event_icon_protected_eventlist)
                    Extensions.show(status)
                } else {
                    Extensions.hide(status)
                }

                // The badge shows only for a positive count recorded by loadEvents. A missing
                // entry or a zero hides it.
                if (eventBadges.containsKey(e.id)) {
                    val badgeCount = eventBadges.get(e.id)
                    if (badgeCount != null && badgeCount > 0) {
                        Extensions.show(badge)
                        badge.setText(badgeCount.toString())
                    } else {
                        Extensions.hide(badge)
                    }
                } else {
                    Extensions.hide(badge)
                }
            }

            // The event id is tagged on the status view for both kinds of card.
            status.setTag(R.id.eventListItemId, e.id)
        }
    }
}
