/*
 * Runs an event's main screen: a navigation drawer built from the event's stored menu items, a
 * main fragment chosen by href in selectItem and, on tablets, a detail pane beside it. The event
 * is resolved lazily through the event property and cached in _event, which the receivers and the
 * drawer footer read. onResume registers receivers for event data, announcements and messages,
 * selects any requested item and recounts the badges. onPause unregisters them and stores the
 * highlighted href for onCreate to reopen. Refreshes start in fetchEventUpdates and finish in
 * EventDataUpdateReceiver, which rebuilds the menu.
 */
package com.telrerix.eventsential.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.format.DateUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.fragment.AboutThisAppFragment
import com.telrerix.eventsential.fragment.AlertsFragment
import com.telrerix.eventsential.fragment.BaseFragment
import com.telrerix.eventsential.fragment.CommunityFragment
import com.telrerix.eventsential.fragment.ConversationDetailFragment
import com.telrerix.eventsential.fragment.CustomContentListFragment
import com.telrerix.eventsential.fragment.DashboardFragment
import com.telrerix.eventsential.fragment.DirectoryFragment
import com.telrerix.eventsential.fragment.EventAlertDetailFragment
import com.telrerix.eventsential.fragment.EventBagFragment
import com.telrerix.eventsential.fragment.EventConversationsFragment
import com.telrerix.eventsential.fragment.EventDetailsFragment
import com.telrerix.eventsential.fragment.EventInfoDetailFragment
import com.telrerix.eventsential.fragment.ExhibitorDetailFragment
import com.telrerix.eventsential.fragment.ExhibitorsFragment
import com.telrerix.eventsential.fragment.FeedFragment
import com.telrerix.eventsential.fragment.GameLeaderboardContainerFragment
import com.telrerix.eventsential.fragment.HelpFragment
import com.telrerix.eventsential.fragment.LeaderboardFragment
import com.telrerix.eventsential.fragment.MapsFragment
import com.telrerix.eventsential.fragment.ScheduleFragment
import com.telrerix.eventsential.fragment.SessionDetailFragment
import com.telrerix.eventsential.fragment.SocialProfileFragment
import com.telrerix.eventsential.fragment.SpeakerDetailFragment
import com.telrerix.eventsential.fragment.SpeakersFragment
import com.telrerix.eventsential.fragment.TimelineFragment
import com.telrerix.eventsential.fragment.TimelinePostDetailFragment
import com.telrerix.eventsential.fragment.TwitterFragment
import com.telrerix.eventsential.fragment.WebViewFragment
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.NavMenuItem
import com.telrerix.eventsential.greendao.dao.AlertDao
import com.telrerix.eventsential.greendao.dao.BeaconMessageDao
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.ContentStash
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.SettingsManager
import java.util.Date
import timber.log.Timber

/**
 * The event's home: a drawer built from the event's NavMenuItem rows, each href routed to its
 * screen (selectItem), with unread badges for announcements and conversations and a footer that
 * refreshes the event through ESApp. The event counterpart of OrgMainActivity.
 */
class EventMainActivity : EventBaseActivity() {
    /**
     * Views of the drawer's header (hero) and footer (refresh), found once in onCreate after those
     * layouts are inflated.
     */
    private lateinit var hero: LinearLayout
    private lateinit var avatar: AvatarLayout
    private lateinit var eventName: TextView
    private lateinit var heroNameContainer: RelativeLayout
    private lateinit var heroTitle: TextView
    private lateinit var heroSubtitle: TextView
    private lateinit var heroWarning: ImageView
    private lateinit var refresh: RelativeLayout
    private lateinit var updateButton: AppCompatButton
    private lateinit var updateSpinner: ProgressBar
    private lateinit var lastUpdatedLabel: TextView

    /**
     * Cache behind the event property. It stays null until the getter succeeds and is replaced
     * when EventDataUpdateReceiver reloads the row.
     */
    private var _event: Event? = null
    /**
     * Resolves the event from the "EventID" extra, or the app-wide selectedEvent when none is
     * given. A different event than the selected one becomes the selected event. When no event
     * is found this shows a toast, calls finish() and returns null.
     */
    private val event: Event?
        get() {
            // Once resolved, the cached event is reused, so later changes to the intent's
            // "EventID" are not looked at.
            if (_event != null) {
                return _event
            }
            val eventId = intent.getLongExtra("EventID", 0L)
            val selected = ESApp.instance.selectedEvent
            // An id of 0 means no extra was passed. With no extra and a selected event of id 5,
            // event 5 is used without a database read.
            if (selected != null && (eventId == 0L || selected.id == eventId)) {
                _event = selected
                return _event
            }
            if (eventId != 0L) {
                _event = ESApp.instance.daoSession.eventDao.load(eventId)
                if (_event != null) {
                    ESApp.instance.selectedEvent = _event
                    return _event
                }
            }
            Timber.e("Unable to load event data")
            Extensions.toast(this, R.string.ErrorUnableToLoadItem)
            // Callers must stop when this returns null, because the activity is already finishing.
            finish()
            return null
        }

    /**
     * Created in onCreate after the event resolves; they stay null if onCreate returned early.
     */
    private var alertsReceiver: AlertsUpdateReceiver? = null
    private var messagesReceiver: MessagesUpdateReceiver? = null
    private var eventUpdateReceiver: EventDataUpdateReceiver? = null
    /**
     * The same list instance the drawer adapter draws. buildNavMenu refills it in place so the
     * adapter never needs a new list.
     */
    private val navItems = ArrayList<NavMenuItem>()

    /**
     * defaultMenuItem is the first menu item, which Back returns to. highlightedMenuItem is the
     * href whose content is showing.
     */
    private var defaultMenuItem: NavMenuItem? = null
    /**
     * Stays null until the first selectItem that reaches a known route; onResume then falls back
     * to defaultMenuItem.
     */
    private var highlightedMenuItem: String? = null

    private lateinit var mDrawerLayout: DrawerLayout
    private lateinit var mDrawerContainer: RelativeLayout
    private lateinit var mDrawerToggle: ActionBarDrawerToggle
    private lateinit var mDrawerList: ListView
    /**
     * Null until onCreate builds it; both badge counters return early while it is null.
     */
    private var adapter: NavItemAdapter? = null

    /**
     * The main pane's fragment, set by selectItem. Search key presses and activity results are
     * forwarded to it.
     */
    private var activeFragment: BaseFragment? = null
    /**
     * Found only in layouts that have a detail pane; phone layouts leave both null.
     */
    private var detailStub: FrameLayout? = null
    private var detailDivider: View? = null
    /**
     * Set by the footer's update button, so only a refresh the user asked for reports a failure.
     */
    private var isRefreshing = false

    // region Activity Lifecycle

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_root_org)
        if (contextInvalid) {
            finish()
            return
        }
        // A null here means the getter has already shown a toast and finished the activity.
        val event = event ?: return

        alertsReceiver = AlertsUpdateReceiver()
        messagesReceiver = MessagesUpdateReceiver()
        eventUpdateReceiver = EventDataUpdateReceiver()

        // Only the value "Slide" changes the entry animation; anything else keeps the default.
        if (intent.getStringExtra("OverrideTransition") == "Slide") {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        }

        val ab = setUpActionBar(findViewById(R.id.toolbar), brandingColor, false)
        if (ab == null) {
            Timber.e("ActionBar not found; can't set up navigation.")
            finish()
            return
        }

        // Tablet mode is inferred from the layout, as in OrgMainActivity.
        detailStub = findViewById(R.id.detailFragmentStub)
        detailDivider = findViewById(R.id.tabletDivider)
        // Tablet mode is app-wide state in ESApp. selectItem reads it to decide whether to fill
        // the detail stub.
        ESApp.instance.isTabletMode = (detailStub != null) && (detailDivider != null)
        // The shared host layout's app-update bar belongs to the organization screen.
        findViewById<View>(R.id.appUpdateBar)?.let { Extensions.hide(it) }

        mDrawerLayout = findViewById(R.id.drawer_layout)
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START)
        mDrawerContainer = findViewById(R.id.drawerContainer)
        mDrawerList = findViewById(R.id.nav_menu)
        mDrawerList.choiceMode = ListView.CHOICE_MODE_SINGLE
        // Header rows shift list positions, so the header count is subtracted. With the one hero
        // header, tapping position 3 selects navItems[2].
        mDrawerList.setOnItemClickListener { _, _, position, _ ->
            val item = navItems[position - mDrawerList.headerViewsCount]
            selectItem(item.href)
        }
        adapter = NavItemAdapter(this, navItems)

        // Inflated against the list without attaching, so the header gets list layout params
        // before addHeaderView adds it.
        hero = layoutInflater.inflate(R.layout.navigation_menu_hero_event, mDrawerList, false) as LinearLayout
        eventName = hero.findViewById(R.id.eventName)
        avatar = hero.findViewById(R.id.avatar)
        heroNameContainer = hero.findViewById(R.id.nameContainer)
        heroTitle = hero.findViewById(R.id.heroTitle)
        heroSubtitle = hero.findViewById(R.id.heroSubtitle)
        heroWarning = hero.findViewById(R.id.warning)
        hero.findViewById<View>(R.id.leaveEvent).setOnClickListener { leaveEvent() }

        refresh = layoutInflater.inflate(R.layout.navigation_menu_footer, mDrawerList, false) as RelativeLayout
        updateButton = refresh.findViewById(R.id.updateButton)
        updateSpinner = refresh.findViewById(R.id.progress)
        lastUpdatedLabel = refresh.findViewById(R.id.lastUpdatedLabel)
        updateButton.setOnClickListener {
            // The spinner stays up until EventDataUpdateReceiver hears back for this event.
            Extensions.show(updateSpinner)
            Extensions.hide(updateButton)
            isRefreshing = true
            fetchEventUpdates(false)
        }

        // Header and footer go in before the adapter is set, and the false flag makes them
        // unselectable.
        mDrawerList.addHeaderView(hero, null, false)
        mDrawerList.addFooterView(refresh, null, false)
        mDrawerList.adapter = adapter
        ab.setDisplayHomeAsUpEnabled(true)
        ab.setHomeButtonEnabled(true)
        mDrawerToggle = ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close)
        mDrawerToggle.setDrawerIndicatorEnabled(true)
        mDrawerLayout.addDrawerListener(mDrawerToggle)
        // Opening the drawer refreshes the relative "last updated" text, which otherwise ages
        // while the screen stays open.
        mDrawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
            override fun onDrawerOpened(drawerView: View) {
                updateLastUpdatedTimestamp()
            }

            override fun onDrawerClosed(drawerView: View) {}
            override fun onDrawerStateChanged(newState: Int) {}
        })

        // The menu is filled before defaultMenuItem is read. With no routable items, both stay
        // empty and nothing is selected.
        buildNavMenu()
        defaultMenuItem = navItems.firstOrNull()

        // Pick the item from the intent (onResume handles that), else the last viewed item,
        // else the first one.
        if (intent.getStringExtra("SelectedItemHref").isNullOrEmpty()) {
            val lastHref = SettingsManager.getLastViewedEventMenuItem(this, event.id!!)
            // The saved href is matched ignoring case against the current menu, so a saved item
            // that has left the menu falls back to the first one.
            val last = navItems.firstOrNull { it.href.equals(lastHref, ignoreCase = true) }
            val start = last ?: defaultMenuItem
            if (start != null) {
                selectItem(start.href)
            }
        }

        loadBannerAd(event, null, findViewById(R.id.adbanner), "Schedule", "banner")

        // Bring the event up to date in the background; a schema change asks for a full reload.
        fetchEventUpdates(intent.getBooleanExtra("ForceUpdate", false))
        // Announcements are fetched in their own call, separate from the event data refresh.
        ESApp.instance.fetchEventAnnouncements(event.id)
    }

    public override fun onResume() {
        super.onResume()
        if (contextInvalid) {
            finish()
            return
        }
        val event = event ?: return

        // Registered on every resume and removed in onPause, so broadcasts sent while paused are
        // missed; the recounts at the end of onResume make up for them.
        registerReceiver(eventUpdateReceiver, IntentFilter("RD_Palermo_EventDetailsUpdated"))
        registerReceiver(alertsReceiver, IntentFilter("RD_Palermo_AlertsUpdated"))
        registerReceiver(messagesReceiver, IntentFilter("RD_Palermo_Messages"))

        // This event is now the one to restore on the next app start.
        SettingsManager.setLastViewedEvent(this, event.id)
        // The last viewed tenant changes only when this event has one; otherwise the stored tenant
        // stays as it was.
        if (event.tenantId != null) {
            SettingsManager.setLastViewedTenant(this, event.tenantId!!)
        }
        // Crash reports from this point on carry the event's id.
        FirebaseCrashlytics.getInstance().setCustomKey("eventId", event.id!!)

        ViewCompat.setBackgroundTintList(updateButton, ColorStateList.valueOf(brandingColor))
        updateSpinner.indeterminateDrawable.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        updateLastUpdatedTimestamp()
        updateHero()

        // buildNavMenu clears this flag after a successful rebuild, so each request rebuilds the
        // menu at most once.
        if (ESApp.instance.isRebuildNavMenu) {
            buildNavMenu()
        }

        // Deep links and notifications ask for an item by href; each is used once.
        val selectedItemHref = intent.getStringExtra("SelectedItemHref")
        if (!selectedItemHref.isNullOrEmpty()) {
            intent.removeExtra("SelectedItemHref")
            selectItem(selectedItemHref)
        }
        // Covers a first resume with no saved or requested item, and a requested href that
        // selectItem did not recognize.
        if (highlightedMenuItem == null) {
            defaultMenuItem?.let { selectItem(it.href) }
        }

        // The receivers were off while paused, so counts are recalculated here.
        calculateUnreadAlerts()
        calculateConversationsBadgeCount()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mDrawerToggle.onConfigurationChanged(newConfig)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // onCreate may have returned before the toggle was created, for example on an invalid
        // context.
        if (::mDrawerToggle.isInitialized) {
            mDrawerToggle.syncState()
        }
    }

    override fun onPause() {
        // Unregistering a receiver onResume never registered throws; that is caught here.
        try {
            unregisterReceiver(eventUpdateReceiver)
            unregisterReceiver(alertsReceiver)
            unregisterReceiver(messagesReceiver)
        } catch (ex: Exception) {
            Timber.e(ex, "Exception caught while attempting to unregister receiver")
        }

        // Remember the last item for this event; onCreate opens it next time.
        val eventId = _event?.id
        if (eventId != null && highlightedMenuItem != null) {
            SettingsManager.setLastViewedEventMenuItem(this, eventId, highlightedMenuItem)
        }
        super.onPause()
    }

    // endregion

    // region Drawer Layout

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // The search key goes to the active fragment's own search instead of the default handling.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && activeFragment != null) {
            activeFragment!!.onSearchPressed()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Back unwinds in a fixed order: open drawer, fragment back stack, web page history, return to
     * the first item, and only then leave the event.
     */
    override fun onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(mDrawerContainer)) {
            mDrawerLayout.closeDrawer(mDrawerContainer)
            return
        }

        // Details opened over a list on phones (announcements) go back to the list first.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            return
        }

        // Web history is walked only while the web view fragment is the active one.
        if (Constants.FRAGMENT_WEBVIEW == activeFragment?.tag) {
            val web = supportFragmentManager.findFragmentByTag(Constants.FRAGMENT_WEBVIEW) as? WebViewFragment
            if (web != null && web.canGoBack()) {
                web.goBack()
                return
            }
        }

        // Back returns to the first item before it leaves the event.
        val default = defaultMenuItem
        // If the first item is showing, Back leaves the event. If another item is showing, Back
        // first switches to the first item, and a second Back leaves.
        if (default != null && !default.href.equals(highlightedMenuItem, ignoreCase = true)) {
            selectItem(default.href)
            return
        }
        super.onBackPressed()
    }

    /**
     * Loads the event's menu items and refreshes the drawer hero and footer.
     */
    private fun buildNavMenu() {
        val event = event ?: return
        // If the query throws, the error is logged and the rebuild flag stays set, so a later
        // resume tries again.
        try {
            val items = ESApp.instance.daoSession.navMenuItemDao.queryBuilder()
                .where(NavMenuItemDao.Properties.EventId.eq(event.id))
                .list()
            navItems.clear()
            // Items without an href can't be routed.
            navItems.addAll(items.filter { !it.href.isNullOrBlank() })
            eventName.text = event.name
            updateHero()
            updateLastUpdatedTimestamp()
            adapter?.notifyDataSetChanged()
            ESApp.instance.isRebuildNavMenu = false
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to set up menu")
        }
    }

    /**
     * The drawer hero shows the logged-in profile (a tap opens it) or a login prompt.
     */
    private fun updateHero() {
        val event = event ?: return
        // A null profile is treated as logged out.
        val profile = ESAccountManager.getMyProfile(this)
        if (profile != null) {
            heroTitle.text = profile.name
            heroSubtitle.text = profile.emailAddress
            avatar.setAvatar(
                profile.displayPictureUrl,
                profile.givenName,
                profile.familyName,
                resources.getDimension(R.dimen.default_initials_text_size).toInt(),
                brandingColor,
                false
            )
            // The warning shows when none of the profile's email records is verified.
            val emails = ESAccountManager.getEmailAddresses()
            // An account with no email records at all shows no warning; otherwise the warning
            // shows unless one record matches the profile's address, ignoring case, and is
            // verified.
            Extensions.showIf(heroWarning, emails.any() && emails.none {
                profile.emailAddress.equals(it.emailAddress, ignoreCase = true) && it.isVerified
            })
            ViewCompat.setBackgroundTintList(
                heroWarning, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.SystemRed))
            )
            // The tap target is replaced on every call, so it follows the current login state.
            heroNameContainer.setOnClickListener {
                val i = Intent(this, ProfileActivity::class.java)
                i.putExtra("EventID", event.id)
                startActivity(i)
            }
        } else {
            heroTitle.text = getString(R.string.NavDrawerLoggedOutTitle)
            heroSubtitle.text = getString(R.string.NavDrawerLoggedOutSubtitle)
            avatar.setAvatar(R.drawable.nophoto)
            Extensions.hide(heroWarning)
            heroNameContainer.setOnClickListener {
                val i = Intent(this, AccountLoginChooserActivity::class.java)
                i.putExtra("EventID", event.id)
                startActivity(i)
            }
        }
    }

    /**
     * Back to the event's organization: its menu when it has one, else its events list.
     */
    private fun leaveEvent() {
        // With no tenant id or no tenant row, no screen is started, but the last viewed event is
        // still cleared and the activity still finishes, so the next app start does not reopen
        // this event.
        val tenant = event?.tenantId?.let { ESApp.instance.daoSession.tenantDao.load(it) }
        SettingsManager.setLastViewedEvent(this, null)
        if (tenant != null) {
            // A null hasBologna takes the events-list route, the same as false.
            val i = if (tenant.hasBologna == true) {
                Intent(this, OrgMainActivity::class.java).putExtra("ContextTenantID", tenant.id)
            } else {
                Intent(this, EventsActivity::class.java)
            }
            i.putExtra("TenantID", tenant.id)
            // CLEAR_TOP reuses an instance of the target already in the task and removes the
            // screens above it.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(i)
        }
        finish()
    }

    /**
     * Shows the screen for a menu href and highlights the menu item with that href,
     * if the menu has one.
     */
    fun selectItem(href: String?) {
        val event = event ?: return
        if (href.isNullOrBlank()) {
            return
        }
        // The menu item is looked up ignoring case. The route is picked from the lowercased href,
        // some by exact match and some by prefix.
        val item = navItems.firstOrNull { it.href.equals(href, ignoreCase = true) }
        val lower = href.lowercase()
        var detail: Fragment? = null
        var detailTag: String? = null
        val args = Bundle()
        val fragment: BaseFragment
        val tag: String

        // The first matching branch wins, so the order of the prefix branches matters.
        when {
            lower == Constants.MENU_ITEM_DASHBOARD -> {
                fragment = DashboardFragment()
                tag = Constants.FRAGMENT_DASHBOARD
            }
            lower == Constants.MENU_ITEM_SCHEDULE -> {
                fragment = ScheduleFragment()
                tag = Constants.FRAGMENT_SCHEDULE
                // A detail fragment is used only in tablet mode, where it fills the pane beside
                // the list.
                detail = SessionDetailFragment()
                detailTag = Constants.FRAGMENT_SESSION_DETAIL
            }
            lower == Constants.MENU_ITEM_SPEAKERS -> {
                fragment = SpeakersFragment()
                tag = Constants.FRAGMENT_SPEAKERS
                detail = SpeakerDetailFragment()
                detailTag = Constants.FRAGMENT_SPEAKER_DETAIL
            }
            lower == Constants.MENU_ITEM_EXHIBITORS -> {
                fragment = ExhibitorsFragment()
                tag = Constants.FRAGMENT_EXHIBITORS
                detail = ExhibitorDetailFragment()
                detailTag = Constants.FRAGMENT_EXHIBITOR_DETAIL
            }
            lower == Constants.MENU_ITEM_MAPS -> {
                fragment = MapsFragment()
                tag = Constants.FRAGMENT_MAPS
            }
            lower == Constants.MENU_ITEM_TIMELINE -> {
                fragment = TimelineFragment()
                tag = Constants.FRAGMENT_TIMELINE
                detail = TimelinePostDetailFragment()
                detailTag = Constants.FRAGMENT_TIMELINE_POST_DETAIL
            }
            lower.startsWith(Constants.MENU_ITEM_CONVERSATIONS) -> {
                fragment = EventConversationsFragment()
                tag = Constants.FRAGMENT_CONVERSATIONS
                detail = ConversationDetailFragment()
                detailTag = Constants.FRAGMENT_CONVERSATION_DETAIL
            }
            lower == Constants.MENU_ITEM_DIRECTORY -> {
                fragment = DirectoryFragment()
                tag = Constants.FRAGMENT_DIRECTORY
                detail = SocialProfileFragment()
                detailTag = Constants.FRAGMENT_SOCIAL_PROFILE
            }
            lower == Constants.MENU_ITEM_ANNOUNCEMENTS -> {
                fragment = AlertsFragment()
                tag = Constants.FRAGMENT_ALERTS
                // A notification's announcement is opened once the list shows it.
                val alertId = intent.getLongExtra("InResponseToAlertId", 0L)
                if (alertId > 0L) {
                    args.putLong("InResponseToAlertId", alertId)
                    // Removed once passed on, so reselecting announcements later does not reopen
                    // the same announcement.
                    intent.removeExtra("InResponseToAlertId")
                }
                detail = EventAlertDetailFragment()
                detailTag = Constants.FRAGMENT_ALERT_DETAIL
            }
            lower == Constants.MENU_ITEM_EVENT_BAG -> {
                fragment = EventBagFragment()
                tag = Constants.FRAGMENT_EVENT_BAG
            }
            lower == Constants.MENU_ITEM_EVENT_DETAILS -> {
                fragment = EventDetailsFragment()
                tag = Constants.FRAGMENT_EVENT_DETAIL
            }
            lower.startsWith(Constants.MENU_ITEM_EVENT_INFO_ITEM) -> {
                fragment = EventInfoDetailFragment()
                tag = Constants.FRAGMENT_INFO
                args.putLong("InfoID", infoIdOf(href, item))
            }
            lower.startsWith(Constants.MENU_ITEM_FEED_INFO_ITEM) -> {
                // The feed's JSON travels through ContentStash, as EventDetailsFragment passes it.
                val infoId = infoIdOf(href, item)
                // A missing Information row leaves the stash null while the feed still opens.
                ContentStash.activeFeedJson = ESApp.instance.daoSession.informationDao.load(infoId)?.extractedContent
                fragment = FeedFragment()
                tag = Constants.FRAGMENT_FEED
                args.putLong("InfoID", infoId)
            }
            lower == Constants.MENU_ITEM_LEADERBOARD -> {
                fragment = GameLeaderboardContainerFragment()
                tag = Constants.FRAGMENT_LEADERBOARD
            }
            lower == Constants.MENU_ITEM_TOP_CONTRIBUTOR -> {
                fragment = LeaderboardFragment()
                // Uses the same tag as the game leaderboard, but is given a ranking metric and the
                // menu title as arguments.
                tag = Constants.FRAGMENT_LEADERBOARD
                args.putString("RankingMetric", "Top Contributor")
                args.putString("Title", item?.title)
            }
            lower == Constants.MENU_ITEM_TWITTER -> {
                fragment = TwitterFragment()
                tag = Constants.FRAGMENT_TWITTER
            }
            lower == Constants.MENU_ITEM_HELP -> {
                fragment = HelpFragment()
                tag = Constants.FRAGMENT_HELP
            }
            lower == Constants.MENU_ITEM_ABOUT -> {
                fragment = AboutThisAppFragment()
                tag = Constants.FRAGMENT_ABOUT_THIS_APP
                args.putString("ProductFlavor", "(second brand)")
            }
            lower == Constants.MENU_ITEM_COMMUNITY -> {
                fragment = CommunityFragment()
                tag = Constants.FRAGMENT_COMMUNITY
            }
            lower.startsWith(Constants.MENU_ITEM_CUSTOM_LIST) -> {
                fragment = CustomContentListFragment()
                tag = Constants.FRAGMENT_CUSTOM_LIST
                // screen://custom-list/{id} names the list; the bare href has none.
                args.putString("id", href.substring(Constants.MENU_ITEM_CUSTOM_LIST.length).trimStart('/').ifEmpty { null })
                detail = ConversationDetailFragment()
                detailTag = Constants.FRAGMENT_CUSTOM_LIST_DETAIL
            }
            // Any other href beginning with http opens in the in-app web view, fitted and titled
            // with the menu title.
            lower.startsWith("http") -> {
                fragment = WebViewFragment()
                tag = Constants.FRAGMENT_WEBVIEW
                args.putString("URL", href)
                args.putString("Title", item?.title)
                args.putBoolean("Fit", true)
            }
            else -> {
                // An unknown href changes nothing: no highlight, fragment, title or prompt.
                Timber.e("Unrecognized event navigation item: $href")
                return
            }
        }

        // When a menu item matches, its own spelling is stored, so the adapter's highlight and the
        // saved last item use it. Hrefs outside the menu are kept as given.
        highlightedMenuItem = item?.href ?: href
        fragment.arguments = args
        activeFragment = fragment

        // Leave any detail opened over the previous list.
        if (supportFragmentManager.backStackEntryCount > 0) {
            // A null name with the inclusive flag pops the entire back stack.
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.mainFragmentStub, fragment, tag)
        // On phones only the main stub changes, and the detail fragment built above is dropped.
        if (ESApp.instance.isTabletMode) {
            if (detail != null) {
                transaction.replace(R.id.detailFragmentStub, detail, detailTag)
                showDetailPane()
            } else {
                // An empty BaseFragment replaces any earlier detail, so the previous list's detail
                // does not stay behind the hidden pane.
                transaction.replace(R.id.detailFragmentStub, BaseFragment())
                hideDetailPane()
            }
        }
        // Committing this way does not throw if state has already been saved, but the change can
        // be lost if the activity is then restored.
        transaction.commitAllowingStateLoss()

        // With a menu title, the title is the item and the subtitle is the event name. Without
        // one, such as a web href outside the menu, only the event name shows.
        setTitle(item?.title ?: event.name ?: "", if (item?.title != null) event.name else null)
        mDrawerLayout.closeDrawer(mDrawerContainer)
        adapter?.notifyDataSetChanged()

        // The flag is cleared before the prompt opens, so the prompt appears once even if
        // selectItem runs again.
        if (ESAccountManager.shouldShowReloginPrompt(this)) {
            ESAccountManager.setShouldShowReloginPrompt(this, false, "EventMainActivity selectItem")
            val i = Intent(this, AccountLoginMagicLinkActivity::class.java)
            i.putExtra("IsReloginPrompt", true)
            startActivity(i)
        }
    }

    /**
     * The Information id of an info href: the menu item's eventItemId, else the href's last part.
     */
    private fun infoIdOf(href: String, item: NavMenuItem?): Long {
        // The menu item's eventItemId wins when present. With no item, an href ending in "/42"
        // gives 42, and an ending such as "/abc" gives -1.
        return item?.eventItemId ?: href.substringAfterLast('/').toLongOrNull() ?: -1L
    }

    /**
     * Asks ESApp for the event's changes since its last version, or for all of it when full is
     * set; EventDataUpdateReceiver hears the result.
     */
    private fun fetchEventUpdates(full: Boolean) {
        val event = event ?: return
        if (full) {
            // A full fetch passes null for the last version and for both catch-up bounds.
            ESApp.instance.fetchEventDetails(null, event.id!!, event.isPreview, event.previewCode, null, false, null, null)
        } else {
            ESApp.instance.fetchEventDetails(null, event.id!!, event.isPreview, event.previewCode, event.lastVersion, false, event.catchUpFrom, event.caughtUpThrough)
        }
    }

    inner class AlertsUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts for other events, and failed loads, leave the badge alone.
            if (intent.getLongExtra("EventID", 0L) == _event?.id && intent.getBooleanExtra("Success", false)) {
                calculateUnreadAlerts()
            }
        }
    }

    inner class MessagesUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only successful message updates for this event recount the conversations badge.
            if (intent.getLongExtra("EventID", 0L) == _event?.id && intent.getBooleanExtra("Success", false)) {
                calculateConversationsBadgeCount()
            }
        }
    }

    /**
     * Handles the end of fetchEventUpdates: the menu may have changed, and the footer goes back
     * to its button.
     */
    inner class EventDataUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Nothing happens until the event has been resolved, because the broadcast is matched
            // against its id.
            val eventId = _event?.id ?: return
            if (intent.getLongExtra("EventID", 0L) != eventId) {
                return
            }
            // The footer is reset on any result for this event, including the refresh started by
            // onCreate.
            Extensions.hide(updateSpinner)
            Extensions.show(updateButton)
            if (intent.getBooleanExtra("Success", false)) {
                // Re-read the event row so the footer shows its new version time.
                ESApp.instance.daoSession.eventDao.load(eventId)?.let {
                    _event = it
                    ESApp.instance.selectedEvent = it
                }
                buildNavMenu()
                calculateUnreadAlerts()
            } else if (isRefreshing) {
                Extensions.toast(this@EventMainActivity, R.string.ErrorUnableToLoadNonspecific)
            }
            // Cleared on every result for this event, so a later failure from a background refresh
            // shows no toast.
            isRefreshing = false
        }
    }

    /**
     * Counts the event's unseen announcements and unread beacon messages for the announcements
     * badge.
     */
    fun calculateUnreadAlerts() {
        val adapter = adapter ?: return
        val eventId = _event?.id ?: return
        val daoSession = ESApp.instance.daoSession
        // Only active announcements not yet seen are counted; beacon messages add those not yet
        // read.
        var unread = daoSession.alertDao.queryBuilder()
            .where(
                AlertDao.Properties.EventId.eq(eventId),
                AlertDao.Properties.IsActive.eq(true),
                AlertDao.Properties.Seen.eq(false)
            ).count()
        unread += daoSession.beaconMessageDao.queryBuilder()
            .where(
                BeaconMessageDao.Properties.EventId.eq(eventId),
                BeaconMessageDao.Properties.IsRead.eq(false)
            ).count()
        // The badge is capped at 99, so 80 announcements plus 30 messages show as 99.
        if (unread > 99) {
            unread = 99
        }
        // The drawer list is redrawn only when the number changes.
        if (adapter.alertsBadgeCount != unread) {
            adapter.alertsBadgeCount = unread
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Counts the event's conversations with unread messages for the conversations badge.
     */
    private fun calculateConversationsBadgeCount() {
        val adapter = adapter ?: return
        val eventId = _event?.id ?: return
        // Counts conversations, not messages: three conversations with 10 unread messages each
        // give 3.
        var unread = ESAccountManager.getConversationsForEvent(eventId).count { it.unreadMessageCount > 0 }.toLong()
        if (unread > 99) {
            unread = 99
        }
        if (adapter.conversationsBadgeCount != unread) {
            adapter.conversationsBadgeCount = unread
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Shows how long ago the event data was last updated.
     */
    private fun updateLastUpdatedTimestamp() {
        // Reads _event directly, so after a refresh the label uses the reloaded row's timestamp.
        val updated = _event?.lastVersionTimestamp
        if (updated != null) {
            // A minimum resolution of seconds lets a fresh update show in seconds instead of as
            // zero minutes, shortened by the abbreviated format.
            val timestamp = DateUtils.getRelativeTimeSpanString(
                updated.time, Date().time, DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE
            )
            lastUpdatedLabel.text = getString(R.string.LastUpdatedLabel).replace("[t]", timestamp.toString())
        } else {
            // With no timestamp, the placeholder is removed and only the label's other text
            // remains.
            lastUpdatedLabel.text = getString(R.string.LastUpdatedLabel).replace("[t]", "")
        }
    }

    /**
     * Turns a menu icon name into a drawable resource name, as OrgMainActivity does.
     */
    private fun getIconName(icon: String): String {
        // Examples: "cus-star-big" becomes "cus_star_big", "schedule" becomes "nav_schedule", and
        // "nav_maps" stays as it is.
        return if (icon.startsWith("cus-")) {
            icon.replace("-", "_")
        } else if (!icon.startsWith("nav_")) {
            "nav_$icon"
        } else {
            icon
        }
    }

    /**
     * Draws the menu items with their icons, the highlight and the unread badges.
     */
    private inner class NavItemAdapter(ctx: Context, items: List<NavMenuItem>) :
        ArrayAdapter<NavMenuItem>(ctx, R.layout.navigation_menu_item, items) {
        /**
         * Set by the badge counters, already capped at 99, and shown only on the matching rows.
         */
        var alertsBadgeCount: Long = 0
        var conversationsBadgeCount: Long = 0

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Row views are recycled, so every part a row may show is set or reset below.
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.navigation_menu_item, parent, false)
            val item = getItem(position) ?: return view
            val content = view.findViewById<View>(R.id.content)
            val icon = view.findViewById<ImageView>(R.id.icon)
            val label = view.findViewById<TextView>(R.id.label)
            val badge = view.findViewById<TextView>(R.id.badgeLabel)
            Extensions.show(content)
            Extensions.hide(view.findViewById<View>(R.id.header))
            Extensions.hide(view.findViewById<View>(R.id.lock))
            Extensions.hide(view.findViewById<View>(R.id.label2))
            label.text = item.title

            // getIdentifier returns 0 for an unknown name, and an icon-less item also gives 0,
            // which clears the image.
            val iconId = item.icon?.let { resources.getIdentifier(getIconName(it), "drawable", packageName) } ?: 0
            if (iconId != 0) {
                icon.setImageDrawable(AppCompatResources.getDrawable(context, iconId))
                icon.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            } else {
                icon.setImageResource(0)
            }

            // An exact href match, ignoring case, decides which badge a row gets; all other rows
            // get none.
            val count = when {
                item.href.equals(Constants.MENU_ITEM_ANNOUNCEMENTS, ignoreCase = true) -> alertsBadgeCount
                item.href.equals(Constants.MENU_ITEM_CONVERSATIONS, ignoreCase = true) -> conversationsBadgeCount
                else -> 0L
            }
            if (count > 0) {
                badge.text = count.toString()
                badge.background?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                Extensions.show(badge)
            } else {
                Extensions.hide(badge)
            }
            Extensions.showIf(view.findViewById<View>(R.id.statusContainer), count > 0)

            // The row whose href matches highlightedMenuItem, ignoring case, gets the branding
            // color and the selected background.
            if (item.href.equals(highlightedMenuItem, ignoreCase = true)) {
                label.setTextColor(brandingColor)
                content.setBackgroundColor(ContextCompat.getColor(context, R.color.MaterialSelectedNavigationItemBackgroundColor))
            } else {
                label.setTextColor(ContextCompat.getColor(context, R.color.MaterialPrimaryTextColor))
                content.setBackgroundColor(0)
            }
            return view
        }
    }

    // endregion

    /**
     * Sets the action bar title and subtitle.
     */
    fun setTitle(title: CharSequence, subtitle: CharSequence?) {
        // Does nothing when there is no action bar.
        val ab = supportActionBar ?: return
        ab.title = title
        ab.subtitle = subtitle
    }

    /**
     * On phone layouts both views are null, so these methods do nothing.
     */
    private fun hideDetailPane() {
        detailStub?.let { Extensions.hide(it) }
        detailDivider?.let { Extensions.hide(it) }
    }

    private fun showDetailPane() {
        detailStub?.let { Extensions.show(it) }
        detailDivider?.let { Extensions.show(it) }
    }

    /**
     * Passes results on to the active fragment, as OrgMainActivity does.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the main pane's fragment receives the forwarded result, after the activity's own
        // handling.
        activeFragment?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The drawer toggle handles the home button first, opening or closing the drawer.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item)
    }
}
