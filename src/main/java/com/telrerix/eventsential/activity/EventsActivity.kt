/*
 * Shows one organization's events as a list of cards, split into an upcoming tab and a past tab,
 * and sends a tapped event to the right next screen. The tenant id comes in through the intent.
 * The activity loads that tenant, brands the header with its colour and logo, and records the
 * tenant as selected. Each time it resumes, loadEvents queries the local greenDAO database, counts
 * a badge for each event and refreshes the adapter. EventHolder reads the shared events list, the
 * badge map and the shared formatter. A broadcast receiver, live only between onResume and
 * onPause, reloads the list when this tenant's details finish loading. A preview code dialog can
 * look up an event over the network and add it.
 */
package com.telrerix.eventsential.activity

import android.app.ActivityOptions
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputType
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.databinding.ActivityEventsBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.SelectedTenant
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.dao.AlertDao
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.greendao.dao.MessageDao
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.SettingsManager
import com.telrerix.eventsential.util.Tools

import java.util.Calendar
import java.util.Date
import java.util.Formatter

import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.greendao.query.QueryBuilder
import org.greenrobot.greendao.query.WhereCondition.StringCondition
import org.json.JSONObject

import timber.log.Timber

class EventsActivity : BaseActivity()
{
    /**
     * Backing list for the adapter. loadEvents clears and refills it, and the adapter and
     * openEvent index into it.
     */
    private val events = ArrayList<Event>()
    private val adapter = EventsAdapter()
    /**
     * Unread badge count per event id, capped at 99. loadEvents fills it and bindResult reads it.
     */
    private val eventBadges = HashMap<Long?, Int>()
    private val formatterSb = StringBuilder()
    /**
     * The Formatter writes into formatterSb, so the builder must be emptied before each use or the
     * text of earlier cards would build up in it.
     */
    private val formatter = Formatter(formatterSb)
    private lateinit var receiver: EventsUpdateReceiver
    /**
     * 0 selects the upcoming tab and 1 the past tab. Kept across pause and resume so onResume
     * restores the same tab.
     */
    private var activeTab = 0
    internal lateinit var tenant: Tenant
    /**
     * Width limit for event logo requests. It stays at 720 until onResume sets it to the screen
     * width.
     */
    private var logoWidth = 720
    private lateinit var binding: ActivityEventsBinding

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        binding = ActivityEventsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The id defaults to 0 when the extra is missing. If no tenant row is found, the activity
        // finishes and returns at once, so later code never reads the uninitialized lateinit
        // tenant.
        tenant = ESApp.instance.daoSession.tenantDao.load(intent.getLongExtra("TenantID", 0))
            ?: run {
                finish()
                return
            }

        setUpStatusBar(brandingColor)

        binding.backgroundColor.setBackgroundColor(brandingColor)
        binding.header.setBackgroundColor(brandingColor)
        binding.myOrganizations.setBackgroundColor(brandingColor)

        // The literal text "null" is treated the same as a missing URL.
        if (!tenant.logoUrl.isNullOrBlank() && tenant.logoUrl != "null") {
            binding.orgLogo.show()
            binding.orgLogo.contentDescription = tenant.name
            binding.orgLogo.setBackgroundColor(Color.WHITE)

            val logoHeight = resources.getDimension(R.dimen.event_list_header_org_logo_height).roundToInt()
            // The logo request is limited to twice the header height in width. For example, a 48
            // px height asks for at most 96 by 48.
            val maxSize = logoHeight * 2

            val picasso = PicassoHttp.getInstance(applicationContext)
            picasso?.load(tenant.logoUrl.withMaxSize(maxSize, logoHeight))?.into(binding.orgLogo)
        } else {
            binding.orgLogo.makeInvisible()
        }

        receiver = EventsUpdateReceiver()

        val defaultDisplay = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        defaultDisplay.getMetrics(outMetrics)
        // The smaller side in dp decides tablet mode. For example, 1080 by 2400 px at density
        // 2.625 is about 411 by 914 dp, so the phone list is used. 1600 by 2560 px at density 2 is
        // 800 by 1280 dp, which is at least 550, so a two-column staggered grid is used.
        val dpWidth = outMetrics.widthPixels / outMetrics.density
        val dpHeight = outMetrics.heightPixels / outMetrics.density
        ESApp.instance.isTabletMode = min(dpWidth, dpHeight) >= 550

        if (ESApp.instance.isTabletMode) {
            binding.events.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        } else {
            binding.events.layoutManager = LinearLayoutManager(this)
        }

        binding.events.setHasFixedSize(true)
        binding.events.adapter = adapter
        binding.events.itemAnimator = DefaultItemAnimator()

        binding.login.setOnClickListener {
            val intent = Intent(this, AccountLoginChooserActivity::class.java)
            intent.putExtra("TenantID", tenant.id)
            startActivity(intent)
        }

        binding.avatar.avatarLayout.setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }

        binding.myOrganizations.hide()

        binding.previewButton.setOnClickListener { v -> showPreviewPopup(v) }

        // Tapping a toggle that is already checked unchecks it. The else branch checks it again,
        // so one tab always stays selected, and only a real switch reloads the list.
        binding.tabUpcoming.setOnClickListener { view ->
            val toggleButton = view as ToggleButton
            if (toggleButton.isChecked) {
                setActiveTab(0)
                loadEvents()
            } else {
                toggleButton.isChecked = true
            }
        }

        binding.tabPast.setOnClickListener { view ->
            val toggleButton = view as ToggleButton
            if (toggleButton.isChecked) {
                setActiveTab(1)
                loadEvents()
            } else {
                toggleButton.isChecked = true
            }
        }

        binding.tabUpcoming.transformationMethod = null
        binding.tabPast.transformationMethod = null

        binding.accessCode.setTextColor(brandingColor)
        binding.accessCode.setOnClickListener {
            startActivity(Intent(this, AccountLoginAccessCodeActivity::class.java))
        }

        // Only an explicit false triggers the fetch. When the fetch finishes, EventsUpdateReceiver
        // can reload the list.
        if (tenant.isComplete == false) //The stored org data is incomplete; fetch the full details
        {
            Timber.v("Organization events list not complete, fetching full list")
            ESApp.instance.fetchOrganizationDetails(tenant.id, null)
        }

        // Inserts a SelectedTenant row only when none exists for this tenant, so opening the
        // screen again adds no duplicates. tryPreviewCode uses the same check.
        val existingSelectedTenant = ESApp.instance.daoSession.selectedTenantDao.queryBuilder().where(SelectedTenantDao.Properties.TenantId.eq(tenant.id)).unique()
        if (existingSelectedTenant == null)
        {
            val selectedTenant = SelectedTenant(tenant.id, true, Date(), true, false)
            ESApp.instance.daoSession.selectedTenantDao.insert(selectedTenant)
        }
    }

    private fun onOpenMyOrgsClick(@Suppress("UNUSED_PARAMETER") v: View)
    {
        openMyOrgs()
    }

    override fun onStart()
    {
        super.onStart()

        Analytics.logEvent_organization_events_list_opened(tenant)
    }

    override fun onResume()
    {
        super.onResume()

        // Registered here and unregistered in onPause, so list reloads only happen while the
        // screen is in front.
        registerReceiver(receiver, IntentFilter("RD_Palermo_OrgLoaded"))

        // Clears the current event on return to this list. The last-viewed event is reset to 0
        // while this tenant is stored as the last one viewed.
        ESApp.instance.selectedEvent = null

        SettingsManager.setLastViewedTenant(this, tenant.id)
        SettingsManager.setLastViewedTenantName(this, tenant.name)
        SettingsManager.setLastViewedEvent(this, 0)

        val profile = ESAccountManager.getMyProfile(this)
        if (profile != null) {
            binding.avatar.avatarLayout.setAvatar(profile.displayPictureUrl, profile.givenName, profile.familyName, brandingColor)
            binding.avatar.avatarLayout.show()
            binding.login.hide()
        } else {
            binding.avatar.avatarLayout.hide()
            binding.login.show()
        }

        // Refreshed before loadEvents so that the cards bound afterwards request logos sized to
        // the current screen width.
        logoWidth = Tools.getScreenWidth(this)
        setActiveTab(activeTab)
        loadEvents()
    }

    override fun onPause()
    {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. That error is logged rather than allowed to crash the pause.
        try {
            unregisterReceiver(receiver)
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to unregister receiver")
        }

        super.onPause()
    }


    /**
     * Checks the chosen toggle, tints its background white and gives it the branding colour in
     * bold, while the other tab gets the disabled colour. Values other than 0 or 1 change no views
     * but are still stored.
     */
    private fun setActiveTab(tab: Int)
    {
        val disabledTextColor = ContextCompat.getColor(this, R.color.MaterialDisabledTextColorInverse)

        when (tab) {
            0 -> {
                binding.tabUpcoming.isChecked = true
                binding.tabPast.isChecked = false

                binding.tabUpcoming.background.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
                binding.tabPast.background.colorFilter = null

                binding.tabUpcoming.setTextColor(brandingColor)
                binding.tabUpcoming.setTypeface(null, Typeface.BOLD)
                binding.tabPast.setTextColor(disabledTextColor)
                binding.tabPast.setTypeface(null, Typeface.NORMAL)
            }
            1 -> {
                binding.tabUpcoming.isChecked = false
                binding.tabPast.isChecked = true

                binding.tabPast.background.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
                binding.tabUpcoming.background.colorFilter = null

                binding.tabPast.setTextColor(brandingColor)
                binding.tabPast.setTypeface(null, Typeface.BOLD)
                binding.tabUpcoming.setTextColor(disabledTextColor)
                binding.tabUpcoming.setTypeface(null, Typeface.NORMAL)
            }
        }

        activeTab = tab
    }

    private fun loadEvents()
    {
        // Reloads the tenant from the database, not the cached field, then refresh() rereads the
        // entity's columns. This way the isActive value reflects any update from a background
        // fetch.
        val tenant = ESApp.instance.daoSession.tenantDao.load(this.tenant.id)
        if (tenant == null)
        {
            Timber.e("Tenant ${this.tenant.id} was null; aborting")
            finish()
            return
        }

        tenant.refresh()

        // Only an explicit false limits the list to selected events. Null or true also shows
        // active events.
        val showSelectedOnly = (tenant.isActive == false)
        val eventDao = ESApp.instance.daoSession.eventDao

        val now = Calendar.getInstance()
        // The cutoff is one day before now. For example, an event that ended twelve hours ago
        // still has END_DATE at or after the cutoff and stays under Upcoming.
        now.add(Calendar.DAY_OF_YEAR, -1)
        val dateCutoff = now.time

        val builder: QueryBuilder<Event> = if (activeTab == 1) {
            // Past events are sorted newest start first, then by name. Upcoming events below are
            // sorted soonest first. The cutoff is bound as epoch milliseconds to match the stored
            // END_DATE values.
            val whereCondition = if(showSelectedOnly) "TENANT_ID = ? AND END_DATE < ? AND IS_SELECTED = 1" else "TENANT_ID = ? AND END_DATE < ? AND (IS_ACTIVE = 1 OR IS_SELECTED = 1)"
            eventDao.queryBuilder()
                .where(StringCondition(whereCondition, tenant.id, dateCutoff.time))
                .orderDesc(EventDao.Properties.StartDate, EventDao.Properties.EndDate)
                .orderAsc(EventDao.Properties.Name)
        } else {
            val whereCondition = if (showSelectedOnly) "TENANT_ID = ? AND END_DATE >= ? AND IS_SELECTED = 1" else "TENANT_ID = ? AND END_DATE >= ? AND (IS_ACTIVE = 1 OR IS_SELECTED = 1)"
            eventDao.queryBuilder()
                .where(StringCondition(whereCondition, tenant.id, dateCutoff.time))
                .orderAsc(EventDao.Properties.StartDate, EventDao.Properties.EndDate, EventDao.Properties.Name)
        }

        events.clear()
        events.addAll(builder.list())

        // An empty result shows the icon with a message chosen by tab, and a non-empty result
        // hides both.
        if (events.count() == 0) {
            binding.noItemsText.show()
            binding.noItemsIcon.show()
            if (activeTab == 1) {
                binding.noItemsText.setText(R.string.EventsNoResults)
            } else {
                binding.noItemsText.setText(R.string.EventsNoUpcoming)
            }
        } else {
            binding.noItemsText.hide()
            binding.noItemsIcon.hide()
        }

        for (event in events) {
            // Badge count is the number of active, unseen alerts plus the number of unread
            // messages for the event.
            val totalBadges = ESApp.instance.daoSession.alertDao.queryBuilder()
                .where(AlertDao.Properties.EventId.eq(event.id), AlertDao.Properties.IsActive.isNotNull, AlertDao.Properties.IsActive.eq(true), AlertDao.Properties.Seen.eq(false)).count() +
                ESApp.instance.daoSession.messageDao.queryBuilder()
                    .where(MessageDao.Properties.EventId.eq(event.id), MessageDao.Properties.IsRead.eq(false)).count()

            var totalBadgesInt = 0

            try {
                // Capped at 99, so 150 unread items show as 99. If the conversion fails, 0 is
                // stored and the badge is hidden.
                totalBadgesInt = minOf(totalBadges.toInt(), 99)
            } catch (e: Exception)
            {
                Timber.e(e, "Failed to convert long totals to int")
            }

            eventBadges[event.id] = totalBadgesInt
        }

        // A full refresh, because the list is rebuilt rather than changed item by item.
        adapter.notifyDataSetChanged()
    }

    private fun openMyOrgs()
    {
        startActivity(Intent(this, MyOrgsActivity::class.java))
    }

    /**
     * Picks the next screen from the event's flags. A selected event with no stored nav menu items
     * goes to EventLoaderActivity, and a selected event with items goes to EventMainActivity after
     * becoming the app's selected event. An unselected event that the API marks as selected also
     * goes to the loader. Any other event goes to EventSelectionActivity.
     */
    internal fun openEvent(eventId: Long?, isSelected: Boolean?, isSelectedInApi: Boolean?, transitionLogo: ImageView?)
    {
        if (isSelected == true)
        {
            // Looks up the event in the current list, so an id that is not in the loaded tab is
            // logged and ignored.
            val event = events.firstOrNull { it.id == eventId }
            if (event == null)
            {
                Timber.e("Event couldn't be found in the list")
                return
            }

            if (ESApp.instance.daoSession.navMenuItemDao.queryBuilder().where(NavMenuItemDao.Properties.EventId.eq(event.id)).count() == 0L)
            {
                val intent = Intent(this@EventsActivity, EventLoaderActivity::class.java)
                intent.putExtra("EventID", eventId)
                // An event selected locally but not in the API is sent to the loader with a forced
                // update.
                if (isSelectedInApi == false) {
                    intent.putExtra("SchemaChangeForceUpdate", true)
                }

                startActivity(intent)
            }
            else
            {
                ESApp.instance.selectedEvent = event
                Analytics.logEvent_event_entered(event)
                val intent = Intent(this@EventsActivity, EventMainActivity::class.java)
                intent.putExtra("EventID", eventId)
                startActivity(intent)
            }
        }
        else
        {
            if (isSelectedInApi == true)
            {
                val intent = Intent(this@EventsActivity, EventLoaderActivity::class.java)
                intent.putExtra("EventID", eventId)
                startActivity(intent)
            }
            else
            {
                val intent = Intent(this@EventsActivity, EventSelectionActivity::class.java)
                intent.putExtra("EventID", eventId)

                if (transitionLogo != null)
                {
                    // The shared element name "logo" matches the transitionName that
                    // EventHolder.openItem sets on the card image.
                    val options = ActivityOptions.makeSceneTransitionAnimation(this@EventsActivity, transitionLogo, "logo")
                    startActivity(intent, options.toBundle())
                } else
                {
                    startActivity(intent)
                }
            }
        }
    }

    private fun showPreviewPopup(v: View)
    {
        val popup = PopupMenu(this, v)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.preview -> {
                    showPreviewPrompt()
                    true
                }
                else -> false
            }
        }
        popup.menuInflater.inflate(R.menu.events_context, popup.menu)
        popup.show()
    }

    private fun showPreviewPrompt()
    {
        val context: Context = this

        val inputFrame = LayoutInflater.from(context).inflate(R.layout.dialog_edittext, null)
        val input = inputFrame.findViewById<EditText>(R.id.editText)

        // Hints the keyboard to use capitals and no suggestions. The entered text is trimmed of
        // leading and trailing control and space characters, and a blank result is ignored.
        input.inputType = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        AlertDialog.Builder(context)
                .setTitle(getString(R.string.EventCodeDialogTitle))
                .setMessage(getString(R.string.EventCodeDialogMessage))
                .setView(inputFrame)
                .setPositiveButton(getString(R.string.Add)) { _, _ ->
                    val previewCode = input.text.toString().trim { it <= ' ' }

                    if (previewCode.isNotBlank()) {
                        tryPreviewCode(previewCode)
                    }
                }.setNegativeButton(android.R.string.cancel) { _, _ -> }
                .show()
    }

    private fun tryPreviewCode(previewCode: String)
    {
        // Only codes of exactly eight characters are sent to the API. Any other length gives a
        // no-match toast without a network call.
        if (previewCode.length == 8)
        //Found a potential preview code, lets try it against the API
        {
            Timber.v("Performing lookup for preview code $previewCode")

            val loadingDialogFragment = LoadingDialogFragment.newInstance(getString(R.string.DialogMessageLoading))
            loadingDialogFragment.show(supportFragmentManager, "LoadingDialogFragment")

            // The request and parsing run on the IO dispatcher. Every toast, dialog dismissal and
            // applyPreviewEvent call switches back to the main thread.
            CoroutineScope(Dispatchers.IO).launch {
                val abbreviatedEvent = try {
                    val response = NetworkDelegate.verifyPreviewEvent(this@EventsActivity, previewCode)
                    // A response with no string data dismisses the loading dialog, shows an error
                    // and ends the coroutine before any parsing.
                    val json = JSONObject(response.data as? String ?: run {
                        Timber.e("Failed to parse API response")
                        withContext(Dispatchers.Main) {
                            loadingDialogFragment.dismissAllowingStateLoss()
                            this@EventsActivity.toast(R.string.ErrorUnableToLoadPreviewEvent, Toast.LENGTH_LONG)
                        }
                        return@launch // Exit the coroutine if parsing fails
                    })

                    // An embedded organization is stored first, inserting the tenant only if it is
                    // unknown and adding a SelectedTenant row as onCreate does. A failure here is
                    // logged and does not stop the event from being parsed.
                    if (json.has("organization")) {
                        try {
                            val organization = ESApp.instance.parseOrganization(
                                json.optJSONObject("organization")?.toString(),
                                null
                            )
                            organization?.let {
                                if (it.id != null) {
                                    if (ESApp.instance.daoSession.tenantDao.load(it.id) == null) {
                                        ESApp.instance.daoSession.tenantDao.insert(it)
                                    }
                                    val existingSelectedTenant = ESApp.instance.daoSession.selectedTenantDao.queryBuilder()
                                        .where(SelectedTenantDao.Properties.TenantId.eq(it.id))
                                        .unique()
                                    if (existingSelectedTenant == null) {
                                        val selectedTenant = SelectedTenant(it.id, true, Date(), true, false)
                                        ESApp.instance.daoSession.selectedTenantDao.insert(selectedTenant)
                                    }
                                }
                            }
                        } catch (eOrg: Exception) {
                            Timber.e(eOrg, "Failed to parse embedded organization details")
                        }
                    }

                    // The value of the try block, so it becomes abbreviatedEvent. The organization
                    // id defaults to 0 when the field is absent.
                    ESApp.instance.parseAbbreviatedEvent(json, json.optLong("organizationID"))
                } catch (e: Exception) {
                    Timber.e(e, "Exception caught while attempting to parse preview event verification response")
                    withContext(Dispatchers.Main) {
                        loadingDialogFragment.dismissAllowingStateLoss()
                        this@EventsActivity.toast(R.string.ErrorUnableToLoadPreviewEvent, Toast.LENGTH_LONG)
                    }
                    return@launch
                }

                withContext(Dispatchers.Main) {
                    abbreviatedEvent.applyPreviewEvent(this@EventsActivity)
                }
            }
        }
        else
        {
            toast(R.string.EventCodeNoMatch)
        }
    }

    /**
     * Holds the views of one event card and remembers the bound event so that clicks open it.
     */
    private inner class EventHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        private val cardView: CardView
        private val logo: ImageView
        private val status: ImageView
        private val caption: TextView
        private val badge: TextView
        /**
         * Null until bindResult runs, so a click before binding does nothing.
         */
        private var event: Event? = null

        init {
            cardView = itemView.findViewById(R.id.card)
            logo = itemView.findViewById(R.id.logo)
            status = itemView.findViewById(R.id.status)
            caption = itemView.findViewById(R.id.caption)
            badge = itemView.findViewById(R.id.badge)

            cardView.setOnClickListener { openItem() }
        }

        private fun openItem()
        {
            event?.let {
                // A shared element transition is only offered when a logo image was actually
                // loaded. Otherwise null is passed and the activity starts without animation.
                if (!it.logoUrl.isNullOrBlank() && it.logoUrl != "null") {
                    logo.transitionName = "logo"
                    openEvent(it.id, it.isSelected, it.isSelectedInApi, logo)
                } else {
                    openEvent(it.id, it.isSelected, it.isSelectedInApi, null)
                }
            }
        }

        fun bindResult(event: Event)
        {
            this.event = event

            logo.show()

            if (!event.logoUrl.isNullOrBlank() && event.logoUrl != "null") {
                val picasso = PicassoHttp.getInstance(applicationContext)
                picasso?.load(event.logoUrl.withMaxSize(logoWidth))?.into(logo)

            } else {
                logo.setImageResource(R.drawable.event_card_placeholder)
            }

            val eventColor = event.brandingColor

            caption.background = ColorDrawable(eventColor)
            // Empties the shared builder before formatting, so this card's text does not start
            // with the previous card's text.
            formatterSb.setLength(0)
            // The first position passes 3 and every other position passes 1 to the date and
            // location helper.
            caption.text = Tools.fromHtml("${event.name}<br>${Tools.generateDateAndLocationStringForEvent(this@EventsActivity, formatter, event, if (adapterPosition == 0) 3 else 1)}")
            caption.setTextColor(ContextCompat.getColor(this@EventsActivity, R.color.MaterialPrimaryTextColorInverse))

            // Only one status icon shows. Locally selected comes first, then selected in the API,
            // then protected by authentication text, and with none of these the icon is hidden.
            if (event.isSelected == true) {
                status.setImageResource(R.drawable.event_icon_selected_eventlist)
                status.show()
            } else if (event.isSelectedInApi == true) {
                status.setImageResource(R.drawable.event_icon_download_eventlist)
                status.show()
            } else {
                if (!event.authentication.isNullOrBlank() && event.authentication != "null") {
                    status.setImageResource(R.drawable.event_icon_protected_eventlist)
                    status.show()
                } else {
                    status.hide()
                }
            }

            // Events with no map entry or a count of 0 hide the badge, which recycled views need.
            if (eventBadges.containsKey(event.id)) {
                val totalBadges = eventBadges[event.id]
                if (totalBadges != null && totalBadges > 0) {
                    badge.show()
                    badge.text = totalBadges.toString()
                } else {
                    badge.hide()
                }
            } else {
                badge.hide()
            }

            status.setTag(R.id.eventListItemId, event.id)
        }
    }

    /**
     * Reads the activity's events list directly, so loadEvents must call notifyDataSetChanged
     * after changing it.
     */
    private inner class EventsAdapter : RecyclerView.Adapter<EventHolder>()
    {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventHolder
        {
            return EventHolder(LayoutInflater.from(parent.context).inflate(R.layout.listitem_events, parent, false))
        }

        override fun onBindViewHolder(holder: EventHolder, position: Int)
        {
            // In tablet mode the first card spans both columns. Other positions are reset to one
            // column because holders are recycled and may still carry a full span.
            if (ESApp.instance.isTabletMode && position == 0) {
                (holder.itemView.layoutParams as StaggeredGridLayoutManager.LayoutParams).isFullSpan = true
            } else if (ESApp.instance.isTabletMode) {
                (holder.itemView.layoutParams as StaggeredGridLayoutManager.LayoutParams).isFullSpan = false
            }

            val event = events[position]
            holder.bindResult(event)
        }

        override fun getItemId(position: Int): Long
        {
            // Returns the event's database id for the position.
            return events[position].id
        }

        override fun getItemCount(): Int
        {
            return events.size
        }
    }

    /**
     * Reacts to the broadcast sent when an organization's data has loaded.
     */
    inner class EventsUpdateReceiver : BroadcastReceiver()
    {
        override fun onReceive(context: Context, intent: Intent)
        {
            val organizationId = intent.getLongExtra("TenantID", 0)
            // Ignores broadcasts for other tenants, and for a missing TenantID extra, which
            // arrives as 0.
            if (tenant.id == null || organizationId != tenant.id) {
                return
            }

            val success = intent.getBooleanExtra("Success", false)

            // Reloads only when the load succeeded. A failed load leaves the current list
            // unchanged.
            if (success) {
                loadEvents()
            }
        }
    }
}
