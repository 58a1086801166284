/*
 * Runs an organization's main screen: a navigation drawer built from the tenant's stored menu rows
 * plus injected custom items, and a content area (with a detail pane on two-pane layouts) that
 * selectItem fills with the fragment for the chosen row. onCreate resolves the tenant, wires the
 * drawer, calls buildNavMenu and picks a starting row. onResume registers three broadcast
 * receivers, applies deep-link extras and recomputes badges; onPause unregisters them and saves
 * the selection. Badge counts live on the adapter, and each change also redraws this tenant's
 * home-screen widgets.
 */
package com.telrerix.eventsential.activity

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageButton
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
import androidx.fragment.app.FragmentTransaction
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.fragment.AboutThisAppFragment
import com.telrerix.eventsential.fragment.AccessDeniedFragment
import com.telrerix.eventsential.fragment.BaseFragment
import com.telrerix.eventsential.fragment.CommunityFragment
import com.telrerix.eventsential.fragment.ConversationDetailFragment
import com.telrerix.eventsential.fragment.CustomContentListFragment
import com.telrerix.eventsential.fragment.DashboardFragment
import com.telrerix.eventsential.fragment.DashboardWidgetInfoFragment
import com.telrerix.eventsential.fragment.EventsFragment
import com.telrerix.eventsential.fragment.FeedFragment
import com.telrerix.eventsential.fragment.FeedItemDetailFragment
import com.telrerix.eventsential.fragment.HelpFragment
import com.telrerix.eventsential.fragment.MyOrgsFragment
import com.telrerix.eventsential.fragment.OrgAlertDetailFragment
import com.telrerix.eventsential.fragment.OrgAlertsFragment
import com.telrerix.eventsential.fragment.OrgConversationsFragment
import com.telrerix.eventsential.fragment.OrgShortcutInfoFragment
import com.telrerix.eventsential.fragment.TwitterFragment
import com.telrerix.eventsential.fragment.WebViewFragment
import com.telrerix.eventsential.greendao.IdentitySource
import com.telrerix.eventsential.greendao.SelectedTenant
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.TenantAlert
import com.telrerix.eventsential.greendao.TenantNavMenuItem
import com.telrerix.eventsential.greendao.TenantPushPreferences
import com.telrerix.eventsential.greendao.dao.AlertDao
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.greendao.dao.IdentitySourceDao
import com.telrerix.eventsential.greendao.dao.MessageDao
import com.telrerix.eventsential.greendao.dao.OrgExternalIdentityDao
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao
import com.telrerix.eventsential.greendao.dao.TenantDao
import com.telrerix.eventsential.greendao.dao.TenantAlertDao
import com.telrerix.eventsential.greendao.dao.TenantNavMenuItemDao
import com.telrerix.eventsential.greendao.dao.UserRoleDao
import com.telrerix.eventsential.greendao.dao.WidgetDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.ContentStash
import com.telrerix.eventsential.model.ICustomMenuItem
import com.telrerix.eventsential.model.OrgMenuItemContainer
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.SettingsManager
import com.telrerix.eventsential.util.Tools
import com.telrerix.eventsential.widget.DashboardWidgetProvider
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.greendao.query.Query
import org.json.JSONArray
import timber.log.Timber

/**
 * Every lateinit view below is assigned in onCreate, from the activity layout, the inflated drawer
 * hero header or the drawer footer. Callbacks that touch them rely on onCreate having got past its
 * early finish() exits.
 */
class OrgMainActivity : OrgBaseActivity() {
    private lateinit var appUpdateBar: RelativeLayout
    private lateinit var appUpdateCloseButton: ImageButton
    private lateinit var appUpdateUpdateButton: AppCompatButton
    private lateinit var avatar: AvatarLayout
    private lateinit var hero: LinearLayout
    private lateinit var heroNameContainer: RelativeLayout
    private lateinit var heroSubtitle: TextView
    private lateinit var heroTitle: TextView
    private lateinit var heroWarning: ImageView
    private lateinit var lastUpdatedLabel: TextView
    private lateinit var orgLogo: ImageView
    private lateinit var refresh: RelativeLayout
    private lateinit var updateButton: AppCompatButton
    private lateinit var updateSpinner: ProgressBar

    /**
     * Backing cache for the tenant property. Once set it is reused on every later access, and
     * OrgDataUpdateReceiver calls refresh() on this same object so it reflects the reloaded
     * database row.
     */
    private var _tenant: Tenant? = null
    /**
     * Resolves the organization in this order: the cached _tenant, then the app-wide selectedOrg,
     * then a database lookup by the "TenantID" intent extra, whose result also becomes the new
     * selectedOrg. If none of these resolves, the getter itself shows an error toast and calls
     * finish() before returning null, so each access that finds nothing repeats those side
     * effects.
     */
    private val tenant: Tenant?
        get() {
            if (_tenant != null) {
                return _tenant
            } else if (ESApp.instance.selectedOrg != null) {
                _tenant = ESApp.instance.selectedOrg
                return _tenant
            }

            // 0 is the getLongExtra default, so a missing extra and an ID of 0 both skip the
            // lookup and fall through to the error path.
            val tenantId = intent.getLongExtra("TenantID", 0L)
            if (tenantId != 0L) {
                try {
                    // The extra is removed before the query runs. If unique() finds no row, null
                    // is stored and returned from here without the toast or finish(); the callers
                    // then handle the null.
                    intent.removeExtra("TenantID")
                    _tenant = ESApp.instance.daoSession.tenantDao.queryBuilder()
                        .where(TenantDao.Properties.Id.eq(tenantId))
                        .unique()
                    ESApp.instance.selectedOrg = _tenant
                    return _tenant
                } catch (ex: Exception) {
                    Timber.e(ex, "Unable to find organization in database")
                }
            }
            // Reached when the extra is absent or zero, or when the lookup threw, which greenDAO's
            // unique() also does when more than one row matches.
            Timber.e("Unable to load organization data")
            Extensions.toast(
                this,
                R.string.ErrorUnableToLoadOrg
            )
            finish()
            return null
        }

    /**
     * Role IDs for this tenant. buildNavMenu fills them, and calculateAlertsBadgeCount fills them
     * if they are still empty. They are matched against both menu access requirements and
     * announcement requirements.
     */
    private val userRoles = HashSet<String>()
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so broadcasts sent
     * while the activity is paused are not seen.
     */
    private var alertsReceiver: AlertsUpdateReceiver? = null
    private var messagesReceiver: MessagesUpdateReceiver? = null
    private var orgUpdateReceiver: OrgDataUpdateReceiver? = null
    /**
     * Same list instance the NavItemAdapter displays. buildNavMenu clears and refills it in place
     * and then notifies the adapter, so it must not be replaced with a new list.
     */
    private val navItems = ArrayList<OrgMenuItemContainer>()
    /**
     * Image view for the banner; assigned in onCreate and handed to loadBannerAd.
     */
    private var adBanner: ImageView? = null

    /**
     * The row flagged as the entry; onBackPressed returns to it before letting the activity close.
     */
    private var defaultMenuItem: OrgMenuItemContainer? = null
    /**
     * Row whose content is showing. selectItem sets it, the adapter reads it to highlight a row,
     * and onPause stores its ID as the last viewed item.
     */
    private var highlightedMenuItem: OrgMenuItemContainer? = null

    // Drawer layout elements.
    private lateinit var mDrawerLayout: DrawerLayout
    private lateinit var mDrawerContainer: RelativeLayout
    private lateinit var mDrawerToggle: ActionBarDrawerToggle
    private lateinit var mDrawerList: ListView
    /**
     * Null until onCreate builds it; the three badge methods return early while it is null.
     */
    private var adapter: NavItemAdapter? = null

    /**
     * Last values passed to setTitle, kept alongside what is shown on the action bar.
     */
    private var mTitle: CharSequence? = null
    private var mSubtitle: CharSequence? = null
    /**
     * Unseen-announcement query built on first use in calculateAlertsBadgeCount and reused
     * afterwards; its tenant ID is fixed when it is built.
     */
    private var qryAlertsBadge: Query<TenantAlert>? = null
    /**
     * Fragment currently in the main stub. It receives the search key and forwarded activity
     * results, and its tag decides whether back first walks web history.
     */
    private var activeFragment: BaseFragment? = null
    /**
     * Guards fetchIdentities against starting a second fetch while one is flagged as running.
     */
    private var isFetchingIdentities = false
    /**
     * Count of active, non-preview events ending no earlier than a day ago. buildNavMenu computes
     * it and the adapter shows it under the events row.
     */
    private var numUpcomingEvents: Long = 0
    /**
     * Non-null only when the layout in use has a detail pane; together with the divider it decides
     * two-pane mode.
     */
    private var detailStub: FrameLayout? = null
    private var detailDivider: View? = null

    /**
     * Pixel width requested for the org logo; onCreate replaces this starting value with the
     * screen width.
     */
    private var logoWidth = 720


    // region Activity Lifecycle

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_root_org)
        // Reading tenant here may already toast and call finish() through its getter; the return
        // stops the rest of setup from running on a finishing activity.
        if (tenant == null || contextInvalid) {
            finish()
            return
        }

        // Set up receivers.
        orgUpdateReceiver = OrgDataUpdateReceiver()
        alertsReceiver = AlertsUpdateReceiver()
        messagesReceiver = MessagesUpdateReceiver()

        // Run the animation if we are coming forward into this activity.
        if (intent.hasExtra("OverrideTransition")) {
            if (intent.getStringExtra("OverrideTransition") == "Slide") {
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
            }
        }

        // Make sure we have valid model data to work with.
        val tenant = tenant
        // Local snapshot of the property, so later code gets a smart-cast non-null Tenant and does
        // not re-run the getter's lookup.
        if (tenant == null) {
            Timber.e("Unable to load organization, exiting.")
            finish()
            return
        }

        // Make sure Bologna is enabled for this organization - break out if it isn't.
        if (tenant.hasBologna == null || tenant.hasBologna != true) {
            // A null or false hasBologna flag ends the activity; the rest of onCreate assumes the
            // flag is true.
            Timber.e("Bologna is not enabled for this organization, exiting.")
            finish()
            return
        }

        // setUpActionBar installs the toolbar with the branding color. A null result leaves no
        // action bar for the drawer toggle, so the activity exits.
        val ab = setUpActionBar(
            findViewById(R.id.toolbar),
            brandingColor,
            false
        )
        if (ab == null) {
            Timber.e("ActionBar not found; can't set up navigation.")
            finish()
            return
        }

        // Make sure push is set up for this organization - do it if not
        if (tenant.hasBologna != null && tenant.hasBologna == true) {
            // Push preferences are keyed by tenant ID. When none exist, a row is inserted with
            // both flags true, and updateUAProperties is called afterwards so that it sees the new
            // row.
            val pushPrefsDao = ESApp.instance.daoSession.tenantPushPreferencesDao
            val pushPrefs =
                pushPrefsDao.load(tenant.id)
            if (pushPrefs == null) {
                Timber.v("No push preferences found for this organization; creating a default set")
                pushPrefsDao.insertOrReplace(
                    TenantPushPreferences(
                        tenant.id,
                        true,
                        true
                    )
                )
                ESApp.instance.updateUAProperties(this)
            }
        }

        // Check the context for a detail panel and store a reference if so.
        detailStub = findViewById(R.id.detailFragmentStub)
        detailDivider = findViewById(R.id.tabletDivider)
        // Two-pane mode is inferred from the layout: it is on only when both the detail stub and
        // the divider view are present. selectItem reads this app-wide flag to decide whether to
        // fill and show the detail pane.
        ESApp.instance.isTabletMode = (detailStub != null) && (detailDivider != null)
        // Larger screens request a wider logo; the width is passed to withMaxSize when
        // buildNavMenu loads the logo.
        logoWidth = Tools.getScreenWidth(this)

        // Starting title values; selectItem overwrites them through setTitle once a row is chosen.
        mTitle = tenant.name
        mSubtitle = null

        // Drawer.
        mDrawerLayout = findViewById(R.id.drawer_layout)
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START)
        mDrawerContainer = findViewById(R.id.drawerContainer)
        mDrawerList = findViewById(R.id.nav_menu)
        // Single choice mode on the list; the visible highlight itself is drawn by the adapter
        // from highlightedMenuItem.
        mDrawerList.choiceMode = ListView.CHOICE_MODE_SINGLE

        // The click position counts the hero header, so the header count is subtracted to index
        // navItems. For example, with one header a click at position 3 opens navItems[2].
        mDrawerList.setOnItemClickListener { _, _, position, _ ->
            val item = navItems[position - mDrawerList.headerViewsCount]
            selectItem(item)
        }
        // The adapter wraps navItems directly rather than a copy, so in-place changes to navItems
        // appear after notifyDataSetChanged.
        adapter =
            NavItemAdapter(
                this,
                navItems
            )

        // Hero container at the top of the nav menu.
        hero = layoutInflater.inflate(
            R.layout.navigation_menu_hero_org,
            mDrawerList,
            false
        ) as LinearLayout
        // Hero views are looked up once here; buildNavMenu fills them from the user's profile or
        // with the logged-out strings.
        avatar = hero.findViewById(R.id.avatar)
        orgLogo = hero.findViewById(R.id.orgLogo)
        heroNameContainer = hero.findViewById(R.id.nameContainer)
        heroTitle = hero.findViewById(R.id.heroTitle)
        heroSubtitle = hero.findViewById(R.id.heroSubtitle)
        heroWarning = hero.findViewById(R.id.warning)

        // Footer container at the bottom of the nav menu.
        refresh = layoutInflater.inflate(
            R.layout.navigation_menu_footer,
            mDrawerList,
            false
        ) as RelativeLayout
        // Footer views: the refresh button, its spinner, and the label written by
        // updateLastUpdatedTimestamp.
        updateButton = refresh.findViewById(R.id.updateButton)
        updateSpinner = refresh.findViewById(R.id.progress)
        lastUpdatedLabel = refresh.findViewById(R.id.lastUpdatedLabel)

        updateButton.setOnClickListener {
            // Reads the app-wide selectedOrg rather than the tenant property. The spinner stays up
            // until OrgDataUpdateReceiver gets a broadcast for this tenant, or the activity
            // resumes, and the button is restored.
            val tenant = ESApp.instance.selectedOrg
            if (tenant != null) {
                Extensions.show(updateSpinner)
                Extensions.hide(updateButton)
                ESApp.instance.fetchOrganizationDetails(
                    tenant.id!!,
                    null
                )
            }
        }

        // Header and footer are added as non-selectable rows, and before the adapter is set, which
        // older ListView versions require.
        mDrawerList.addHeaderView(hero, null, false)
        mDrawerList.addFooterView(refresh, null, false)
        mDrawerList.adapter = adapter
        ab.setDisplayHomeAsUpEnabled(true)
        ab.setHomeButtonEnabled(true)
        // The toggle links the home button to the drawer. onPostCreate syncs it, and
        // onConfigurationChanged and onOptionsItemSelected forward to it.
        mDrawerToggle = ActionBarDrawerToggle(
            this,
            mDrawerLayout,
            R.string.drawer_open,
            R.string.drawer_close
        )
        mDrawerToggle.setDrawerIndicatorEnabled(true)
        mDrawerLayout.addDrawerListener(mDrawerToggle)
        // Refreshes the relative "last updated" text each time the drawer opens, since the time
        // span grows while the activity stays up.
        mDrawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
            override fun onDrawerOpened(drawerView: View) {
                updateLastUpdatedTimestamp()
            }

            override fun onDrawerClosed(drawerView: View) {}
            override fun onDrawerStateChanged(newState: Int) {}
        })

        // Set up "new app version available" bar
        appUpdateBar = findViewById(R.id.appUpdateBar)
        appUpdateUpdateButton = appUpdateBar.findViewById(R.id.button)
        // Tapping update stores the current time as the last check, so checkForAppUpdates skips
        // its check for a day. It then opens a Play Store details page, restricted to the Play
        // Store app.
        appUpdateUpdateButton.setOnClickListener {
            val now = Date()
            SettingsManager.setLastCheckedForAppUpdates(this, now.time)
            Extensions.hide(appUpdateBar)

            // Open Play store on the application listing
            val appLink =
                Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("https://play.google.com/store/apps/details?id=com.telrerix.eventsential.branded.aae")
                    setPackage("com.android.vending")
                }
            startActivity(appLink)
        }
        appUpdateCloseButton = appUpdateBar.findViewById(R.id.close)
        // Dismissing stores the same timestamp as the update button, which hides the bar until a
        // day has passed.
        appUpdateCloseButton.setOnClickListener {
            val now = Date()
            SettingsManager.setLastCheckedForAppUpdates(this, now.time)
            Extensions.hide(appUpdateBar)
        }

        // Set up the menu.
        buildNavMenu()

        // Find the entry item, used as the default for a back button press.
        defaultMenuItem =
            navItems.firstOrNull { it.item?.isEntry == true }

        // If no item is highlighted yet, pick one from the intent, the last viewed item or the default.
        if (highlightedMenuItem == null) {
            // The "SelectedItemHref" extra is not removed here. onResume, which runs after
            // onCreate, reads it again, selects the matching row and removes it.
            val path = intent.getStringExtra("SelectedItemHref")

            // Get a record of the last item the user viewed.
            val lastOrgMenuItemId =
                SettingsManager.getLastViewedOrgMenuItem(
                    this,
                    tenant.id!!
                )

            // If we don't have a specified path, check for a last viewed item ID.
            // If we don't have a last viewed item ID, check for a default item.
            if (path.isNullOrEmpty()) {
                // A stored ID of 0 means no remembered row; onPause writes 0 after Community, so a
                // relaunch falls back to the entry item. If the stored ID matches no current row,
                // nothing is highlighted here and onResume selects the first item.
                if (lastOrgMenuItemId != 0L) {
                    for (container in navItems) {
                        if (container.item != null && container.item?.id != null) {
                            if (container.item?.id == lastOrgMenuItemId) {
                                highlightedMenuItem =
                                    container
                                break
                            }
                        }
                    }
                } else {
                    if (defaultMenuItem != null) {
                        highlightedMenuItem =
                            defaultMenuItem
                    }
                }
            } else {
                // Look for an item with a matching path.
                for (container in navItems) {
                    // The match on href is case-insensitive; rows without an href are skipped.
                    if (!container.item?.href.isNullOrBlank()) {
                        if (container.item?.href.equals(
                                path,
                                ignoreCase = true
                            )
                        ) {
                            highlightedMenuItem =
                                container
                            break
                        }
                    }
                }
            }
        }

        // Select the item.
        highlightedMenuItem?.let {
            // Nothing is selected when no row matched; onResume then picks the first row holding
            // an item.
            selectItem(it)
        }

        // Make sure the selected tenant record exists.
        val currentTenant =
            ESApp.instance.daoSession.selectedTenantDao.queryBuilder()
                .where(SelectedTenantDao.Properties.TenantId.eq(tenant.id))
                .unique()
        // A SelectedTenant row for this tenant, stamped with the current date, is inserted only if
        // none exists yet.
        if (currentTenant == null) {
            ESApp.instance.daoSession.selectedTenantDao.insert(
                SelectedTenant(
                    tenant.id,
                    true,
                    Date(),
                    false,
                    false
                )
            )
        }

        // Load the banner ad image.
        adBanner = findViewById(R.id.adbanner)
        // The tenant and the banner image view go to loadBannerAd, together with the placement
        // labels "Schedule" and "banner".
        loadBannerAd(
            null,
            tenant,
            adBanner!!,
            "Schedule",
            "banner"
        )

        // Update the events badge.
        calculateEventsBadgeCount()

        // Let the user know if they have any new announcements to view.
        // (calculateAlertsBadgeCount is called by onResume).

        // If the organization was just downloaded, check for external identities.
        if (intent.hasExtra("JustDownloaded")) {
            // The extra is removed so that recreating from the same intent does not repeat the
            // first-download path.
            intent.removeExtra("JustDownloaded")
            // A freshly downloaded organization skips the background refresh below. Identities are
            // fetched only for logged-in users who have not yet been offered the link prompt for
            // this tenant.
            if (ESAccountManager.isLoggedIn(this)) {
                // Make sure the account link prompt hasn't been shown for this tenant before.
                if (!SettingsManager.hasShownOrgAccountLinkPrompt(
                        this,
                        tenant.id!!
                    )
                ) {
                    // Trigger an authenticated external identities fetch.
                    fetchIdentities(tenant.id!!)
                }
            }
        } else {
            // Trigger a background refresh.
            ESApp.instance.fetchOrganizationDetails(
                tenant.id!!,
                null
            )
        }
    }

    /**
     * Runs after onCreate and on every return to the foreground; the steps below depend on the
     * views and receivers set up there.
     */
    public override fun onResume() {
        super.onResume()
        if (contextInvalid) {
            finish()
            return
        }

        // Set up receivers.
        registerReceiver(
            orgUpdateReceiver,
            IntentFilter("RD_Palermo_OrgLoaded")
        )
        // Each receiver listens to one app broadcast action and checks the "TenantID" extra
        // itself.
        registerReceiver(
            alertsReceiver,
            IntentFilter("RD_Palermo_TenantAlertsUpdated")
        )
        registerReceiver(
            messagesReceiver,
            IntentFilter("RD_Palermo_Messages")
        )

        // Save the last tenant ID we've interacted with.
        // Also forget any last opened event ID.
        val tenant = tenant
        // A tenant without an ID can't be stored as the last viewed one, so the activity exits.
        if (tenant == null || tenant.id == null) {
            Timber.e("Unable to load tenant, exiting.")
            finish()
            return
        }
        // Recording this tenant and clearing the last event means a relaunch returns to the
        // organization level rather than to an event.
        SettingsManager.setLastViewedTenant(
            this,
            tenant.id!!
        )
        SettingsManager.setLastViewedTenantName(this, tenant.name)
        SettingsManager.setLastViewedEvent(this, null)
        ESApp.instance.selectedEvent = null

        // Update Crashlytics user context.
        val crashlytics = FirebaseCrashlytics.getInstance()
        // The Crashlytics user ID is set only when account info with an ID exists; the
        // organization key is set on every resume.
        val acctInfo = ESAccountManager.getAccountInfo(this)
        if (acctInfo != null && acctInfo.id != null) {
            crashlytics.setUserId(acctInfo.id!!)
        }
        crashlytics.setCustomKey(
            "organizationId",
            tenant.id!!
        )
        // Tints are reapplied on each resume with the current branding color.
        ViewCompat.setBackgroundTintList(
            updateButton,
            ColorStateList.valueOf(brandingColor)
        )
        updateSpinner.indeterminateDrawable.setColorFilter(
            brandingColor,
            PorterDuff.Mode.SRC_ATOP
        )
        updateLastUpdatedTimestamp()
        // The receiver is unregistered while paused, so a finished refresh may have been missed.
        Extensions.show(updateButton)
        Extensions.hide(updateSpinner)

        // Set up the nav menu.
        var handled = false
        // isRebuildNavMenu is an app-wide flag that other screens can set. buildNavMenu also
        // clears it on success and already notifies the adapter, so handled is set.
        if (ESApp.instance.isRebuildNavMenu) {
            ESApp.instance.isRebuildNavMenu = false
            buildNavMenu()
            handled = true
        }

        // Deep links can ask for a specific item by ID or href.
        val selectedItemId = intent.getLongExtra("SelectedItemId", 0L)
        // Href takes precedence over ID. When both extras are present, only the href is used and
        // removed, leaving "SelectedItemId" for a later resume.
        val selectedItemHref = intent.getStringExtra("SelectedItemHref")
        var containerToSelect: OrgMenuItemContainer? = null
        // Each extra is removed once it is read, so the deep link is acted on once rather than on
        // every resume.
        if (selectedItemHref == null) {
            if (selectedItemId != 0L) {
                intent.removeExtra("SelectedItemId")
                for (container in navItems) {
                    if (container.item != null && container.item?.id != null) {
                        if (container.item?.id == selectedItemId) {
                            // Links meant for the external browser are not selected here.
                            val href = container.item?.href
                            // A row is chosen unless its href starts with "http" and
                            // Tools.shouldOpenUrlInExternalBrowser returns true for it; rows
                            // without an href or with other schemes qualify. The loop stops at the
                            // first ID match either way.
                            if (href == null || !href.startsWith("http") ||
                                !Tools.shouldOpenUrlInExternalBrowser(href)
                            ) {
                                containerToSelect = container
                            }
                            break
                        }
                    }
                }
            }
        } else {
            // The same external-browser test as the ID branch, applied to the href before
            // searching; the match is case-insensitive.
            intent.removeExtra("SelectedItemHref")

            // Links meant for the external browser are not selected here.
            if (!selectedItemHref.startsWith("http") ||
                !Tools.shouldOpenUrlInExternalBrowser(selectedItemHref)
            ) {
                for (container in navItems) {
                    if (!container.item?.href.isNullOrBlank()) {
                        if (container.item?.href.equals(
                                selectedItemHref,
                                ignoreCase = true
                            )
                        ) {
                            containerToSelect = container
                            break
                        }
                    }
                }
            }
        }

        // Did we find the requested item?
        if (containerToSelect != null) {
            // selectItem notifies the adapter itself, so handled skips the extra refresh below.
            selectItem(containerToSelect)
            handled = true
        }

        // Is there no current content loaded? Select the default item.
        if (highlightedMenuItem == null) {
            // Picks the first row that holds an item, skipping group headers; for example, [group,
            // Events, Feed] selects Events.
            for (container in navItems) {
                if (container.item != null) {
                    selectItem(container)
                    handled = true
                    break
                }
            }
        }

        // Kick off alert count calculations.
        calculateAlertsBadgeCount()
        // Both badges are recomputed on resume because the receivers were not listening while
        // paused.
        calculateConversationsBadgeCount()
        // Needed only when neither buildNavMenu nor selectItem ran, since both already notify the
        // adapter.
        if (!handled) {
            adapter?.notifyDataSetChanged()
        }

        // Check Play for app updates
        checkForAppUpdates()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Pass any configuration change to the drawer toggles.
        mDrawerToggle.onConfigurationChanged(newConfig)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState()
    }

    /**
     * Unregistration comes first. If one of the three calls throws, the later ones are skipped and
     * the exception is logged.
     */
    override fun onPause() {
        try {
            unregisterReceiver(orgUpdateReceiver)
            unregisterReceiver(alertsReceiver)
            unregisterReceiver(messagesReceiver)
        } catch (ex: Exception) {
            Timber.e(
                ex,
                "Exception caught while attempting to unregister receiver"
            )
        }

        // Save the last menu ID the user tapped.
        val standardItem = highlightedMenuItem?.item
        // Only rows holding a menu item are remembered; both !! operators assume the stored row
        // carries a tenant ID and a row ID.
        if (standardItem != null) {
            // Saving 0 makes onCreate fall back to the entry item next time instead of reopening
            // Community.
            if (standardItem.href != null &&
                standardItem.href.equals(
                    "screen://community",
                    ignoreCase = true
                )
            ) {
                // Community is not remembered; clear it instead.
                SettingsManager.setLastViewedOrgMenuItem(
                    this,
                    standardItem.tenantId!!,
                    0L
                )
            } else {
                SettingsManager.setLastViewedOrgMenuItem(
                    this,
                    standardItem.tenantId!!,
                    standardItem.id!!
                )
            }
        }
        super.onPause()
    }

    // endregion


    // region Drawer Layout
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // The search key goes to the active fragment when one exists; otherwise the superclass
        // handles it.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            if (activeFragment != null) {
                activeFragment!!.onSearchPressed()
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Back works in this order: close the drawer, go back in the web view's history, return to the
     * entry item, return to the first row, and only then leave the activity.
     */
    override fun onBackPressed() {
        // If the drawer is open, close it.
        if (mDrawerLayout.isDrawerOpen(mDrawerContainer)) {
            mDrawerLayout.closeDrawer(mDrawerContainer)
            return
        }

        // If a web view is showing, let it go back through its own history first.
        if ("WebViewFragment" == activeFragment?.tag) {
            // The fragment is found by the "WebViewFragment" tag that selectItem's html, url and
            // http branches use. A failed cast or call is logged, and back continues to the next
            // step.
            try {
                val webViewFragment =
                    supportFragmentManager.findFragmentByTag("WebViewFragment") as WebViewFragment?
                if (webViewFragment != null && webViewFragment.canGoBack()) {
                    webViewFragment.goBack()
                    return
                }
            } catch (e: Exception) {
                Timber.e(
                    e,
                    "Couldn't send back notification to Twitter fragment"
                )
            }
        }

        // If another item than the default one is selected, go back to the default item.
        if (defaultMenuItem != null && highlightedMenuItem != null && highlightedMenuItem != defaultMenuItem) {
            // Example: if Feed is showing and Events is the entry item, back selects Events; a
            // second back from Events falls through and leaves.
            if (defaultMenuItem != null) {
                selectItem(defaultMenuItem!!)
            }
            return
        }

        // Without a default item, go back to the first item before leaving.
        if (defaultMenuItem == null && highlightedMenuItem != null && navItems.isNotEmpty() && highlightedMenuItem != navItems[0]) {
            // Used only when no entry item exists; it brings back the first entry of navItems.
            selectItem(navItems[0])
            return
        }
        // Reached when the drawer is closed, no web history is left, and the entry or first row is
        // already showing.
        super.onBackPressed()
    }

    /**
     * Create and bind the navigation menu items, badging and visibility for a given tenant record.
     */
    private fun buildNavMenu() {
        // Rebuilds navItems from the database: it reloads roles, filters and groups the stored
        // rows, inserts custom items, appends the widget row and drops empty groups. It then
        // refreshes the hero, the upcoming-event count and the timestamp. Everything runs in one
        // try, so a failure is logged and the later steps are skipped.
        val tenant = tenant ?: return

        try {
            // Get access levels.
            userRoles.clear()
            // Roles are reloaded on each rebuild, so access decisions reflect the latest stored
            // roles.
            val roles = ESApp.instance.daoSession.userRoleDao.queryBuilder().where(UserRoleDao.Properties.TenantId.eq(
                tenant.id
            )).list()
            for (role in roles) {
                userRoles.add(role.roleId)
            }

            // Get the organization's menu items in sort order. A new group ID starts a new group header.
            val items =
                ESApp.instance.daoSession.tenantNavMenuItemDao.queryBuilder().where(TenantNavMenuItemDao.Properties.TenantId.eq(
                    tenant.id
                )).orderAsc(TenantNavMenuItemDao.Properties.SortOrder).list()
            // The menu is built in a separate list, so navItems, which the adapter shows, changes
            // only during the final copy.
            val nav =
                ArrayList<OrgMenuItemContainer>()

            // Add tenant groups and items.
            var currentGroupId: Long? = null
            for (item in items) {
                // Add a group header whenever the item's group differs from the previous one.
                if (item.groupId != null && item.groupId != currentGroupId) {
                    // Example: rows sorted as A(g1), B(g1), C(g2) give [g1, A, B, g2, C]. A row
                    // with a null group ID never starts a header and stays under the previous one.
                    // When the group entity doesn't resolve, no header is added, but
                    // currentGroupId still advances.
                    if (item.group != null) {
                        nav.add(
                            OrgMenuItemContainer(
                                item.group
                            )
                        )
                    }
                    currentGroupId = item.groupId
                }

                // Only supported item types are added.
                // Supported stock screens:
                //  About, Announcements, Community, Conversations, Events, Feed, Help, Twitter
                val type = item.itemType
                val href = item.href
                // Custom content types are accepted as they are. "stock" rows need an href
                // starting with one of the listed screen prefixes; other stock rows, including
                // those with a null href, are dropped. Custom items and the widget row are added
                // later without this filter.
                val isSupported = (
                        (type == "feed") ||
                            (type == "html") ||
                            (type == "url") ||
                            (type == "list") ||

                            // Built-in screens.
                            ((type == "stock") && (href != null && (
                                    (
                                            href.startsWith("screen://about")) ||
                                                (
                                                        href.startsWith("screen://announcements")) ||
                                                (
                                                        href.startsWith("screen://community")) ||
                                                (
                                                        href.startsWith("screen://conversations")) ||
                                                (
                                                        href.startsWith("screen://events")) ||
                                                (
                                                        href.startsWith("screen://feed.info/")) ||
                                                (
                                                        href.startsWith("screen://help")) ||
                                                (
                                                        href.startsWith("screen://twitter"))
                                            )))
                            )
                if (!isSupported) {
                    continue
                }
                // Visibility decides in two steps. "Hidden" removes the row unless a role match
                // below restores it, and any non-null value other than "Visible" makes the row
                // subject to access requirements.
                var addItem = true

                // If the item is hidden then don't add it.
                if ((item.visibility != null) && ("Hidden".equals(
                        item.visibility,
                        ignoreCase = true
                    ))
                ) {
                    addItem = false
                }

                // Whether the user may open the item; inaccessible items show a lock.
                var itemAccess = true

                // Items that aren't plainly visible need one of the listed roles; a matching role
                // also shows a hidden item.
                if ((item.visibility != null) && !(("Visible".equals(
                        item.visibility,
                        ignoreCase = true
                    )))
                ) {
                    // Example: visibility "Restricted" with requirements "admin|staff" and roles
                    // {staff} gives a visible, unlocked row; roles {} give a visible row with a
                    // lock. "Hidden" with roles {} is dropped, and with {admin} it is shown
                    // unlocked. Blank requirements leave the row accessible.
                    try {
                        if (item.accessRequirements != null &&
                            item.accessRequirements.isNotBlank()
                        ) {
                            val accessRequirements =
                                item.accessRequirements.split("|")
                            if (accessRequirements.isNotEmpty()) {
                                itemAccess = false
                                for (restriction in accessRequirements) {
                                    if (userRoles.contains(restriction)) {
                                        itemAccess = true
                                        addItem = true
                                        break
                                    }
                                }
                            }
                        }
                    } catch (ex: Exception) {
                        Timber.e(
                            ex,
                            "Failed to check user roles against restricted item " + item.name
                        )
                    }
                }

                // itemAccess is stored on the container; its hasAccess drives the lock icon in the
                // adapter and the AccessDeniedFragment in selectItem.
                if (addItem) {
                    nav.add(
                        OrgMenuItemContainer(
                            item,
                            itemAccess
                        )
                    )
                }
            }

            // Update the hero container.
            val profile = ESAccountManager.getMyProfile(this)
            // The literal string "null" counts as no logo, as do null and blank. Otherwise the
            // image is requested at most logoWidth wide and loaded into the hero logo view.
            val logoUrl = tenant.logoUrl
            if (!logoUrl.isNullOrBlank() && (tenant.logoUrl != "null")) {
                val picasso =
                    PicassoHttp.getInstance(this)
                picasso?.load(Extensions.withMaxSize(tenant.logoUrl!!, logoWidth))
                    ?.into(orgLogo)
            }
            // A stored profile gives a signed-in header with name, email and avatar that opens
            // ProfileActivity. Without one, the logged-out texts are shown and the header opens
            // the login chooser for this tenant.
            if (profile != null) {
                heroTitle.text = profile.name
                heroSubtitle.text = profile.emailAddress

                // Load avatar.
                avatar.setAvatar(
                    profile.displayPictureUrl,
                    profile.givenName,
                    profile.familyName,
                    resources.getDimension(R.dimen.default_initials_text_size).toInt(),
                    brandingColor,
                    false
                )

                // Show the warning if the selected email address is unverified.
                val emails = ESAccountManager.getEmailAddresses()
                // The warning shows only when the account has at least one email address and none
                // of them both matches the profile address (case-insensitively) and is verified.
                // Example: profile a@x with [a@x unverified, b@x verified] shows it; an empty list
                // hides it.
                Extensions.showIf(
                    heroWarning, emails.any() && emails.none {
                        profile.emailAddress.equals(it.emailAddress, ignoreCase = true) && it.isVerified
                    })

                // Tint the warning icon red.
                ViewCompat.setBackgroundTintList(
                    heroWarning, ColorStateList.valueOf(
                        ContextCompat.getColor(
                            this,
                            R.color.SystemRed
                        )
                    )
                )

                // Set up profile detail navigation.
                heroNameContainer.setOnClickListener {
                    val i = Intent(this, ProfileActivity::class.java)
                    startActivity(i)
                }
            } else {
                heroTitle.text = getString(R.string.NavDrawerLoggedOutTitle)
                heroSubtitle.text = getString(R.string.NavDrawerLoggedOutSubtitle)
                avatar.setAvatar(R.drawable.nophoto)
                Extensions.hide(heroWarning)

                // Set up login navigation.
                heroNameContainer.setOnClickListener {
                    val i = Intent(this, AccountLoginChooserActivity::class.java)
                    i.putExtra("TenantID", tenant.id)
                    startActivity(i)
                }
            }

            // Add any custom items to the list of concrete items.
            // These are added to the end of the list by default, unless the item asks for
            // another position.
            val customMenuItems = ESApp.instance.customOrgMenuItems
            // Custom items come from the app-wide customOrgMenuItems. One with another
            // organization's tenant ID is skipped, and one with no tenant ID is added for every
            // organization.
            for (item in customMenuItems) {
                try {
                    if (item.menuItem.tenantId != null) {
                        if (item.menuItem.tenantId != tenant.id) {
                            continue
                        }
                    }

                    // Figure out where to put this item, clamped to the list bounds.
                    var listIndex = nav.size
                    // Position is computed against nav as it stands, including headers and earlier
                    // custom items. Example with 10 entries: RELATIVE_TO_START offset 2 gives 2,
                    // and RELATIVE_TO_END offset -3 gives 7. RELATIVE_TO_HREF offset 1 after a
                    // match at index 4 gives 5; no href match leaves 10, the end.
                    when (item.listPositionType) {
                        ICustomMenuItem.ListPositionType.RELATIVE_TO_START -> listIndex = item.listPositionOffset
                        ICustomMenuItem.ListPositionType.RELATIVE_TO_END -> listIndex = nav.size + item.listPositionOffset
                        ICustomMenuItem.ListPositionType.RELATIVE_TO_HREF -> {
                            var c = 0
                            while (c < nav.size) {
                                val container = nav[c]
                                if (container.isItem) {
                                    if (container.item?.href != null &&
                                        (container.item?.href.equals(
                                            item.listPositionHref,
                                            ignoreCase = true
                                        ))
                                    ) {
                                        listIndex = c + item.listPositionOffset
                                        break
                                    }
                                }
                                c++
                            }
                        }
                        else -> {}
                    }
                    // Clamping keeps add(index) in bounds. With 10 entries, a start offset of 15
                    // becomes 10, and an end offset of -12 becomes 0.
                    if (listIndex < 0) {
                        listIndex = 0
                    } else if (listIndex > nav.size) {
                        listIndex = nav.size
                    }
                    // A failure for one custom item is logged, and the loop continues with the
                    // next.
                    nav.add(
                        listIndex,
                        OrgMenuItemContainer(item.menuItem)
                    )
                } catch (ex: Exception) {
                    Timber.e(
                        ex,
                        "Unable to add custom menu item"
                    )
                }
            }

            // Add the widget container item as the last item.
            var list = nav
            // Synthetic row, not stored in the database, that opens DashboardWidgetInfoFragment;
            // its name has the app name swapped into the "[appName]" placeholder.
            val dashWidgets = TenantNavMenuItem(
                -2, // Negative ID so it never matches a stored item.
                tenant.id,
                getString(R.string.MainMenuDashboardWidgetLabel).replace(
                    "[appName]",
                    getString(R.string.app_name)
                ),
                null,
                "screen://widget-dashboard",
                null,
                null,
                null,
                null,
                null,
                false,
                null,
                null,
                null,
                false
            )
            // This row is the last entry, so the empty-group check below never sees a group as the
            // final entry, and a group just before this row is kept.
            list.add(OrgMenuItemContainer(dashWidgets))

            // Iterate over the list and trim off any empty groups.
            navItems.clear()
            try {
                // Example: [g1, A, g2, g3, B, widgets] becomes [g1, A, g3, B, widgets], because g2
                // is directly followed by another group. list and nav are the same object, so
                // nav.size is the list size here.
                for (c in list.indices) {
                    val item = list[c]

                    // A group is empty if it is followed by another group or is the last entry.
                    val nextItem = if (c < nav.size - 1) list[c + 1] else null
                    val isGroup =
                        item.group != null
                    val nextIsGroupOrEnd =
                        nextItem == null || nextItem.group != null
                    if (isGroup && nextIsGroupOrEnd) {
                        Timber.d("Empty group '" + item.group?.name + "' detected; omitting from menu.")
                    } else {
                        navItems.add(item)
                    }
                }
            } catch (ex: Exception) {
                Timber.e(
                    ex,
                    "Exception caught while attempting to look for empty menu groups"
                )
                // If trimming fails part way, navItems is reset to the untrimmed list rather than
                // left half-filled.
                navItems.clear()
                navItems.addAll(list)
            }

            // Count active, non-preview events that ended no earlier than a day ago; the nav menu
            // shows this number.
            val d = Calendar.getInstance()
            // One day is subtracted from the current time; events whose end date is at or after
            // that moment count.
            d.add(Calendar.DAY_OF_YEAR, -1)
            val yesterday = d.time
            numUpcomingEvents = ESApp.instance.daoSession.eventDao.queryBuilder()
                .where(
                    EventDao.Properties.TenantId.eq(tenant.id),
                    EventDao.Properties.IsActive.eq(true),
                    EventDao.Properties.IsPreview.notEq(true),

                    // Only look at the end time, because the start time will be in the past for multi-day events.
                    EventDao.Properties.EndDate.ge(yesterday.time)
                )
                .count()

            // Set or clear the last updated time stamp.
            updateLastUpdatedTimestamp()
            // Clearing isRebuildNavMenu here stops onResume from rebuilding again for a request
            // this build already met.
            adapter?.notifyDataSetChanged()
            ESApp.instance.isRebuildNavMenu = false
        } catch (e: Exception) {
            Timber.e(
                e,
                "Exception caught while attempting to set up menu"
            )
        }
    }

    /**
     * Given an OrgMenuItemContainer representing one of the items in the navigation menu, select the
     * item for display.
     *
     * @param item - An OrgMenuItemContainer.
     */
    private fun selectItem(item: OrgMenuItemContainer) {
        // Shows the row's content. It picks a fragment by itemType or, for stock rows, by href,
        // and replaces the main stub (and, in two-pane mode, the detail stub). It then updates the
        // title and drawer and may open the relogin prompt. It calls itself to roll back after
        // launching the tenant's external community app.
        val tenant = tenant
        if (tenant == null) {
            return
        }

        // Only containers holding a menu item can be selected.
        val type = item.item?.itemType
        // Group headers have no item, so selecting one does nothing, and highlightedMenuItem stays
        // unchanged.
        if (item.item == null) {
            return
        }
        // The feed and html branches use this id with !!, so those rows need a stored row ID.
        val id = item.item?.id

        // Community keeps the current title; all other items show their own name.
        var preserveDefault =
            (!((item.item?.href != null) && (item.item?.href.equals(
                "screen://community",
                ignoreCase = true
            ))))

        // When opening Community, remember the previous item so the selection can roll back.
        val oldItem = if (!preserveDefault) highlightedMenuItem else null
        // highlightedMenuItem is updated before any fragment is chosen, so it changes even on the
        // paths below that return without swapping content.
        highlightedMenuItem = item

        // Figure out what fragment to display.
        val fragment: FragmentTransaction

        // Make sure the user has access to this menu item.
        if (!item.hasAccess()) {
            // Locked rows show AccessDeniedFragment with the row name and the tenant's
            // lockedMenuInstructions. They clear the detail pane in two-pane mode and return
            // before any type-specific screen is built.
            activeFragment = AccessDeniedFragment()


            val args = Bundle()
            args.putString("Title", item.item?.name)
            args.putString("Subtitle", tenant.lockedMenuInstructions)
            (activeFragment as AccessDeniedFragment).arguments = args
            fragment = supportFragmentManager.beginTransaction()

            fragment.replace(
                R.id.mainFragmentStub, (activeFragment!!), "AccessDeniedFragment"
            )
            if (ESApp.instance.isTabletMode) {
                fragment.replace(
                    R.id.detailFragmentStub, (BaseFragment())
                )
                hideDetailPane()
            }
            // commitAllowingStateLoss lets the swap run even after state has been saved, as from a
            // receiver or deep link, at the cost that the change can be lost if the activity is
            // later restored.
            fragment.commitAllowingStateLoss()

            // Locked Community rows keep the current title, as they do on the unlocked path.
            if (preserveDefault) {
                setTitle(item.item!!.name, tenant.name)
            }
            mDrawerList.refreshDrawableState()
            mDrawerLayout.closeDrawer(mDrawerContainer)
            adapter?.notifyDataSetChanged()
            return
        }

        // Custom item types.
        if ((item.item?.itemType != null) &&
            !("stock".equals(item.item?.itemType, ignoreCase = true))
        ) {
            // Packet up the arguments for the fragment.
            val args = Bundle()
            // Non-stock rows choose the fragment by itemType, case-insensitively. In two-pane
            // mode, feed and list place a detail fragment beside the list; html and url hide the
            // pane.
            if ("feed".equals(type, ignoreCase = true)) {
                // The feed JSON passes through ContentStash rather than the arguments bundle; only
                // the row ID goes in the bundle.
                ContentStash.setActiveFeedJson(item.item?.content)
                activeFragment = FeedFragment()

                args.putLong(
                    "id",
                    id!!
                )
                (activeFragment as FeedFragment).arguments = args
                fragment = supportFragmentManager.beginTransaction()
                fragment.replace(
                    R.id.mainFragmentStub,
                    (activeFragment as FeedFragment),
                    "FeedFragment"
                )
                if (ESApp.instance.isTabletMode) {
                    fragment.replace(
                        R.id.detailFragmentStub,
                        (FeedItemDetailFragment()),
                        "FeedItemDetailFragment"
                    )
                    showDetailPane()
                }
                fragment.commitAllowingStateLoss()
            } else if ("html".equals(type, ignoreCase = true)) {
                activeFragment = WebViewFragment()

                args.putString(
                    "ContentType",
                    "HTML"
                )
                // HTML content also goes through ContentStash, and "ContentType" tells the
                // WebViewFragment to read it from there.
                ContentStash.setActiveTextBlob(
                    item.item?.content
                )
                (activeFragment as WebViewFragment).arguments = args
                fragment = supportFragmentManager.beginTransaction()
                fragment.replace(
                    R.id.mainFragmentStub,
                    (activeFragment as WebViewFragment),
                    "WebViewFragment"
                )
                if (ESApp.instance.isTabletMode) {
                    fragment.replace(
                        R.id.detailFragmentStub,
                        (BaseFragment())
                    )
                    hideDetailPane()
                }
                fragment.commitAllowingStateLoss()

                // Segment
                val org = ESApp.instance.selectedOrg
                // Logs an HTML content view using the app-wide selectedOrg and the row ID.
                Analytics.logView_htmlContent(
                    org,
                    null,
                    id!!
                )
            } else if ("url".equals(type, ignoreCase = true)) {
                activeFragment = WebViewFragment()

                // Append the gateway token to the path if requested.
                var path =
                    item.item?.href
                // For gateway rows, the href is passed through Tools.appendGatewayToken before it
                // reaches the fragment; the !! assumes such rows have an href.
                if (item.item?.isGateway == true) {
                    path = Tools.appendGatewayToken(
                        this,
                        path!!
                    )
                }
                args.putString("URL", path)
                (activeFragment as WebViewFragment).arguments = args
                fragment = supportFragmentManager.beginTransaction()
                fragment.replace(
                    R.id.mainFragmentStub,
                    (activeFragment as WebViewFragment),
                    "WebViewFragment"
                )
                if (ESApp.instance.isTabletMode) {
                    fragment.replace(
                        R.id.detailFragmentStub,
                        (BaseFragment())
                    )
                    hideDetailPane()
                }
                fragment.commitAllowingStateLoss()
            } else if ("list".equals(type, ignoreCase = true)) {
                activeFragment = CustomContentListFragment()

                // List rows pass their listDefinitionId as "id". In two-pane mode, a
                // ConversationDetailFragment goes in the detail stub under the
                // "CustomListDetailFragment" tag.
                args.putString("id", item.item?.listDefinitionId)
                (activeFragment as CustomContentListFragment).arguments =
                    args

                // Prepare the two stubs.
                fragment = supportFragmentManager.beginTransaction()
                fragment.replace(
                    R.id.mainFragmentStub,
                    (activeFragment as CustomContentListFragment),
                    "CustomListFragment"
                )
                if (ESApp.instance.isTabletMode) {
                    fragment.replace(
                        R.id.detailFragmentStub,
                        (ConversationDetailFragment()),
                        "CustomListDetailFragment"
                    )
                    showDetailPane()
                }
                fragment.commitAllowingStateLoss()
            } else {
                // An unknown type returns here, after the row is already highlighted, skipping the
                // title, drawer close and relogin prompt.
                Timber.e("Unrecognized custom navigation item type: " + item.item?.itemType)
                return
            }
        } // Built-in item (event list, conversations, announcements, community or dashboard).
        else if (item.item?.href != null
            && item.item?.href.equals(
                "screen://events",
                ignoreCase = true
            )
        ) {
            // Events
            activeFragment = EventsFragment()


            // Prepare the two stubs.
            fragment = supportFragmentManager.beginTransaction()
            fragment.replace(
                R.id.mainFragmentStub,
                (activeFragment as EventsFragment),
                "EventsFragment"
            )
            if (ESApp.instance.isTabletMode) {
                fragment.replace(
                    R.id.detailFragmentStub,
                    (BaseFragment())
                )
                hideDetailPane()
            }
            fragment.commitAllowingStateLoss()
        } else if (item.item?.href!!.startsWith("screen://conversations")) {
            // Conversations (no param)
            activeFragment = OrgConversationsFragment()

            // Prepare the two stubs.
            fragment = supportFragmentManager.beginTransaction()
            fragment.replace(
                R.id.mainFragmentStub,
                (activeFragment as OrgConversationsFragment),
                "ConversationsFragment"
            )
            if (ESApp.instance.isTabletMode) {
                fragment.replace(
                    R.id.detailFragmentStub,
                    (BaseFragment())
                )
                hideDetailPane()
            }
            fragment.commitAllowingStateLoss()
        } else if (item.item?.href != null
            && item.item?.href.equals(
                "screen://announcements",
                ignoreCase = true
            )
        ) {
            // Announcements
            activeFragment = OrgAlertsFragment()


            // Pass along an announcement the caller asked for.
            val alertId = intent.getLongExtra("InResponseToAlertId", 0L)
            // The "InResponseToAlertId" extra is passed once and then removed, so later selections
            // of Announcements open without it.
            if (alertId > 0L) {
                val args = Bundle()
                args.putLong("InResponseToAlertId", alertId)
                (activeFragment as OrgAlertsFragment).arguments = args
                intent.removeExtra("InResponseToAlertId")
            }

            // Prepare the two stubs.
            fragment = supportFragmentManager.beginTransaction()
            fragment.replace(
                R.id.mainFragmentStub,
                activeFragment!!,
                "OrgAlertDetailFragment"
            )
            // In two-pane mode, Announcements fills the detail pane with an
            // OrgAlertDetailFragment.
            if (ESApp.instance.isTabletMode) {
                fragment.replace(
                    R.id.detailFragmentStub,
                    OrgAlertDetailFragment(),
                    "OrgAlertDetailFragment"
                )
                showDetailPane()
            }
            fragment.commitAllowingStateLoss()
        } else if (item.item?.href != null
            && item.item?.href.equals(
                "screen://community",
                ignoreCase = true
            )
        ) {
            // Community
            // If there is an installed app (by package ID) create an intent to launch MemberCentric.
            // Otherwise default to our own Community fragment.
            var memberCentricPackageFound = false

            // Make sure the MemberCentric app is installed and ready to launch.
            try {
                // Scans installed packages for the tenant's memberCentricPackageId. An exception
                // is logged and treated as not found, which leads to the in-app CommunityFragment.
                val apps =
                    packageManager.getInstalledPackages(0)
                for (pi in apps) {
                    if (tenant.memberCentricPackageId == pi.packageName) {
                        memberCentricPackageFound = true
                        break
                    }
                }
            } catch (ex: Exception) {
                Timber.e(
                    ex,
                    "Exception caught while attempting to search for MemberCentric on the device"
                )
            }
            // When the package is found, the content area is left as it was. The other app is
            // launched, the selection is rolled back, and the method returns before the title or
            // drawer changes.
            if (memberCentricPackageFound) {
                val memberCentricAppName =
                    tenant.memberCentricAppName
                val memberCentricPackageName =
                    tenant.memberCentricPackageId
                val memberCentricTenantCode =
                    tenant.memberCentricTenantCode
                try {
                    Analytics.logEvent_memberCentric_launched(
                        tenant,
                        null,
                        memberCentricAppName
                    )
                    val manager = packageManager
                    if (manager != null) {
                        val appIntent =
                            manager.getLaunchIntentForPackage(
                                memberCentricPackageName
                            )
                        if (appIntent != null) {
                            // NEW_TASK with CLEAR_TASK starts the other app in a fresh task,
                            // clearing any task it already had. "TenantCode" is added only when
                            // the tenant has a non-blank code.
                            appIntent.action = Intent.ACTION_MAIN
                            appIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            if (!memberCentricTenantCode.isNullOrBlank()) {
                                appIntent.putExtra("TenantCode", memberCentricTenantCode)
                            }
                            startActivity(appIntent)
                        }
                    }

                    // Roll back the selection to the user's previous menu position.
                    if (oldItem != null) {
                        // oldItem is the row highlighted before this call, so the recursive call
                        // restores its fragment and highlight. If nothing was highlighted before,
                        // Community stays highlighted.
                        selectItem(oldItem)
                    }
                    return
                } catch (ex: Exception) {
                    Timber.e(ex, "Unable to launch MemberCentric")
                    // On a launch failure, the error toast names the app by filling "[AppName]".
                    // Execution then continues to the shared tail, where preserveDefault is still
                    // false, so the title is unchanged.
                    Extensions.toast(
                        this,
                        resources.getString(R.string.ErrorUnableToLaunchMemberCentric).replace(
                            "[AppName]",
                            memberCentricAppName
                        )
                    )
                }
            } else {
                // Fallback when the package is missing: the in-app Community screen.
                // preserveDefault is set true so the title switches to the row name.
                activeFragment = CommunityFragment()


                // Prepare the two stubs.
                fragment = supportFragmentManager.beginTransaction()
                fragment.replace(
                    R.id.mainFragmentStub,
                    (activeFragment as CommunityFragment),
                    "CommunityFragment"
                )
                if (ESApp.instance.isTabletMode) {
                    fragment.replace(
                        R.id.detailFragmentStub,
                        (BaseFragment())
                    )
                    hideDetailPane()
                }
                fragment.commitAllowingStateLoss()

                // The in-app Community screen shows its own title.
                preserveDefault = true
            }
        } else if (item.item?.href != null && item.item?.href.equals(
                "screen://twitter",
                ignoreCase = true
            )
        ) {
            // Twitter
            activeFragment = TwitterFragment()


            // Prepare the two stubs.
            fragment = supportFragmentManager.beginTransaction()
            fragment.replace(
                R.id.mainFragmentStub,
                (activeFragment as TwitterFragment),
                "TwitterFragment"
            )
            if (ESApp.instance.isTabletMode) {
                fragment.replace(
                    R.id.detailFragmentStub,
                    (BaseFragment())
                )
                hideDetailPane()
            }
            fragment.commitAllowingStateLoss()
        } else if (item.item?.href != null
            && item.item?.href.equals(
                "screen://about",
                ignoreCase = true
            )
        ) {
            // About.
            activeFragment = AboutThisAppFragment()


            // Pass in the product flavor name.
            val args = Bundle()
            args.putString("ProductFlavor", "Engagefully")
            (activeFragment as AboutThisAppFragment).arguments = args

            // Prepare the two stubs.
            fragment = supportFragmentManager.beginTransaction()
            fragment.replace(
                R.id.mainFragmentStub,
                (activeFragment as AboutThisAppFragment),
                "AboutThisAppFragment"
            )
            if (ESApp.instance.isTabletMode) {
                fragment.replace(
                    R.id.detailFragmentStub,
                    (BaseFragment())
                )
                hideDetailPane()
            }
            fragment.commitAllowingStateLoss()
        } else if (item.item?.href != null
            && item.item?.href.toString().startsWith("screen://dashboard")
        ) {
            // Dashboard.
            activeFragment = DashboardFragment()


            // Prepare the two stubs.
            fragment = supportFragmentManager.beginTransaction()
            fragment.replace(
                R.id.mainFragmentStub,
                (activeFragment as DashboardFragment),
                "DashboardFragment"
            )
            if (ESApp.instance.isTabletMode) {
                fragment.replace(
                    R.id.detailFragmentStub,
                    (BaseFragment())
                )
                hideDetailPane()
            }
            fragment.commitAllowingStateLoss()
        } else if (item.item?.href != null && item.item?.href.toString().startsWith("http")) {
            // Web view.
            activeFragment = WebViewFragment()


            // Append the gateway token to the path if requested.
            var path: String?
            path = item.item?.href
            // Same gateway token handling as the "url" type; the title and the "Fit" flag are
            // added only for stock http rows.
            if (item.item?.isGateway == true) {
                path = Tools.appendGatewayToken(
                    this,
                    path.toString()
                )
            }
            val args = Bundle()
            args.putString("URL", path)
            args.putString("Title", item.item?.name)

            // Show a full-sized view.
            args.putBoolean("Fit", true)
            (activeFragment as WebViewFragment).arguments = args

            // Prepare the two stubs.
            fragment = supportFragmentManager.beginTransaction()
            fragment.replace(
                R.id.mainFragmentStub,
                (activeFragment as WebViewFragment),
                "WebViewFragment"
            )
            if (ESApp.instance.isTabletMode) {
                fragment.replace(
                    R.id.detailFragmentStub,
                    (BaseFragment())
                )
                hideDetailPane()
            }
            fragment.commitAllowingStateLoss()

            // Links meant for the external browser roll back to the previously remembered item.
            if (Tools.shouldOpenUrlInExternalBrowser(item.item?.href.toString()) && oldItem != null) {
                selectItem(oldItem)
            }
        } else if (item.item?.href != null
            && item.item?.href.equals(
                "screen://my-organizations",
                ignoreCase = true
            )
        ) {
            // Orgs that the user is active in; shown without a subtitle.
            activeFragment = MyOrgsFragment()


            // Prepare the two stubs.
            fragment = supportFragmentManager.beginTransaction()
            fragment.replace(
                R.id.mainFragmentStub,
                (activeFragment as MyOrgsFragment),
                "MyOrgsFragment"
            )
            if (ESApp.instance.isTabletMode) {
                fragment.replace(
                    R.id.detailFragmentStub,
                    (BaseFragment())
                )
                hideDetailPane()
            }
            fragment.commitAllowingStateLoss()
            // Turning preserveDefault off stops the shared tail from adding the tenant name as a
            // subtitle.
            preserveDefault = false
            setTitle(item.item!!.name, null)
        } else if (item.item?.href != null &&
            item.item?.href.equals(
                "screen://widget-dashboard",
                ignoreCase = true
            )
        ) {
            // Opened by the synthetic widget row that buildNavMenu appends.
            activeFragment = DashboardWidgetInfoFragment()


            // Prepare the two stubs.
            fragment = supportFragmentManager.beginTransaction()
            fragment.replace(
                R.id.mainFragmentStub,
                (activeFragment as DashboardWidgetInfoFragment),
                "WidgetInfoFragment"
            )
            if (ESApp.instance.isTabletMode) {
                fragment.replace(
                    R.id.detailFragmentStub,
                    (BaseFragment())
                )
                hideDetailPane()
            }
            fragment.commitAllowingStateLoss()
        } else if (item.item?.href != null && item.item?.href.equals(
                "screen://org-shortcut",
                ignoreCase = true
            )
        ) {
            activeFragment = OrgShortcutInfoFragment()


            // Prepare the two stubs.
            fragment = supportFragmentManager.beginTransaction()
            fragment.replace(
                R.id.mainFragmentStub,
                (activeFragment as OrgShortcutInfoFragment),
                "OrgShortcutInfoFragment"
            )
            if (ESApp.instance.isTabletMode) {
                fragment.replace(
                    R.id.detailFragmentStub,
                    (BaseFragment())
                )
                hideDetailPane()
            }
            fragment.commitAllowingStateLoss()
        } else if (item.item?.href != null
            && item.item?.href.equals(
                "screen://help",
                ignoreCase = true
            )
        ) {
            activeFragment = HelpFragment()


            // Prepare the two stubs.
            fragment = supportFragmentManager.beginTransaction()
            fragment.replace(
                R.id.mainFragmentStub,
                (activeFragment as HelpFragment),
                "HelpFragment"
            )
            if (ESApp.instance.isTabletMode) {
                fragment.replace(
                    R.id.detailFragmentStub,
                    (BaseFragment())
                )
                hideDetailPane()
            }
            fragment.commitAllowingStateLoss()
        } else if (item.item?.href != null && item.item?.href.toString().startsWith("class://")) {
            // Custom fragment.
            val className =
                item.item?.href.toString().substring(8)
            try {
                activeFragment = Class.forName(className).newInstance() as BaseFragment


                // Prepare the two stubs.
                fragment = supportFragmentManager.beginTransaction()
                fragment.replace(
                    R.id.mainFragmentStub,
                    (activeFragment as BaseFragment),
                    "CustomFragment"
                )
                if (ESApp.instance.isTabletMode) {
                    fragment.replace(
                        R.id.detailFragmentStub,
                        (BaseFragment())
                    )
                    hideDetailPane()
                }
                fragment.commitAllowingStateLoss()
            } catch (ex: Exception) {
                Timber.e(
                    ex,
                    "Unable to instantiate custom class: $className"
                )
            }
        }
        // Rows reaching here get their name as title and the tenant name as subtitle. The
        // exceptions are my-organizations and Community rows not shown in-app.
        if (preserveDefault) {
            setTitle(item.item!!.name, tenant.name)
        }
        // Closing the drawer and refreshing the adapter makes the new highlight visible.
        mDrawerContainer.refreshDrawableState()
        mDrawerLayout.closeDrawer(mDrawerContainer)
        adapter?.notifyDataSetChanged()
        // The relogin prompt fires once: the flag is cleared before the login activity opens, so
        // only the first selection after it was set triggers it.
        if (ESAccountManager.shouldShowReloginPrompt(this)) {
            ESAccountManager.setShouldShowReloginPrompt(this, false, "OrgMainActivity selectItem")
            val i = Intent(this, AccountLoginMagicLinkActivity::class.java)
            i.putExtra("IsReloginPrompt", true)
            startActivity(i)
        }
    }


    /**
     * Receive alerts update broadcasts to adjust the count if necessary.
     */
    inner class AlertsUpdateReceiver : BroadcastReceiver() {
        /**
         * Recounts only for broadcasts whose "TenantID" matches the current tenant and whose
         * "Success" extra is true. A missing ID reads as 0, and a missing Success reads as false.
         */
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            // Reload the alert badge counter if this intent was intended for the current org.
            val tenantId = intent.getLongExtra("TenantID", 0L)
            if (tenant != null) {
                if ((tenant?.id != null) && (tenantId == tenant?.id)) {
                    // Make sure the alert updates were successful.
                    if (intent.getBooleanExtra(
                            "Success",
                            false
                        )
                    ) {
                        calculateAlertsBadgeCount()
                    }
                }
            }
        }
    }

    /**
     * Receive messages update broadcasts to adjust the count if necessary.
     */
    inner class MessagesUpdateReceiver : BroadcastReceiver() {
        /**
         * Same filtering as AlertsUpdateReceiver, but it updates the conversation badge.
         */
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            // Reload the conversation badge counter if this intent was intended for the current org.
            val tenantId = intent.getLongExtra("TenantID", 0L)
            if (tenant != null) {
                if ((tenant?.id != null) && (tenantId == tenant?.id)) {
                    // Make sure the conversation updates were successful.
                    if (intent.getBooleanExtra(
                            "Success",
                            false
                        )
                    ) {
                        calculateConversationsBadgeCount()
                    }
                }
            }
        }
    }

    /**
     * Scan announcements in the database to update the unread announcements badge counter on
     * the menu.
     */
    fun calculateAlertsBadgeCount() {
        // Make sure everything is around when this method is called.
        if (adapter == null) {
            // Called from receivers, onResume and the other badge methods; the adapter is null
            // until onCreate builds it.
            return
        }
        val tenantId = tenant?.id ?: return

        // Verify that we've created the alert count query
        if (qryAlertsBadge == null) {
            // Only active, unseen announcements of the tenant are counted. The query is compiled
            // once and reused on later calls.
            qryAlertsBadge = ESApp.instance.daoSession.tenantAlertDao.queryBuilder()
                .where(
                    TenantAlertDao.Properties.TenantId.eq(tenantId),
                    TenantAlertDao.Properties.IsActive.isNotNull,
                    TenantAlertDao.Properties.IsActive.eq(true),
                    TenantAlertDao.Properties.Seen.eq(false)
                ).build()
        }

        // Make sure we've populated the roles set.
        if (userRoles.size == 0) {
            // Fills roles if buildNavMenu has not done so yet. When the stored role list is empty,
            // the query runs again on every call.
            val roles = ESApp.instance.daoSession.userRoleDao.queryBuilder()
                .where(UserRoleDao.Properties.TenantId.eq(tenantId))
                .list()
            for (role in roles) {
                userRoles.add(role.roleId)
            }
        }
        val oldUnreadCount = adapter!!.alertsBadgeCount

        // Check every returned announcement against the user's access, culling inaccessible items.
        var newUnreadCount = 0L
        if (qryAlertsBadge != null) {
            val alerts = qryAlertsBadge!!.list()
            if (alerts != null) {
                for (alert in alerts) {
                    var isAccessible = true
                    if (alert.accessRequirements != null) {
                        // Here accessRequirements is parsed as a JSON array of role names, unlike
                        // menu rows, which use a "|"-separated string. Example: ["board","staff"]
                        // counts with roles {staff} and is skipped with {}; an empty array or null
                        // counts. A value that isn't a JSON array throws out of this method.
                        val roles = JSONArray(alert.accessRequirements)
                        if (roles.length() > 0) {
                            isAccessible = false
                            for (i in 0 until roles.length()) {
                                val roleName =
                                    Tools.optString(
                                        roles,
                                        i
                                    )
                                if (userRoles.contains(roleName)) {
                                    isAccessible = true
                                    break
                                }
                            }
                        }
                    }
                    if (isAccessible) {
                        newUnreadCount += 1
                    }
                }
            }
        }

        // Cap at 99.
        if (newUnreadCount > 99) {
            // Caps the badge at 99; for example, 150 unseen announcements show as 99.
            newUnreadCount = 99
        }

        // Store the new badge count; trigger a refresh if it changed.
        if (oldUnreadCount != newUnreadCount) {
            // The adapter and widgets are refreshed only when the number changed.
            adapter!!.alertsBadgeCount =
                newUnreadCount
            adapter!!.notifyDataSetChanged()

            // Trigger a widget update for the badge.
            updateWidgets()
        }
    }

    /**
     * Scan conversations in the database to update the unread conversations badge counter on the menu.
     */
    fun calculateConversationsBadgeCount() {
        // Make sure everything is around when this method is called.
        if (adapter == null) {
            return
        }
        val tenantId = tenant?.id ?: return

        // Get a list of all the conversations.
        var unreadCount = 0
        // Counts conversations with unread messages, not the messages themselves: three
        // conversations holding 10, 0 and 1 unread give a badge of 2.
        val conversations = ESAccountManager.getConversationsForOrg(tenantId)
        for (c in conversations) {
            if (c.unreadMessageCount > 0) {
                unreadCount++
            }
        }
        if (unreadCount > 99) {
            unreadCount = 99
        }
        val oldUnreadCount = adapter!!.conversationsBadgeCount
        // The events badge is recomputed only when this count changes.
        if (oldUnreadCount != unreadCount.toLong()) {
            adapter!!.conversationsBadgeCount = unreadCount.toLong()
            adapter!!.notifyDataSetChanged()

            // Calculating the conversation count triggers an event count calculation.
            calculateEventsBadgeCount()

            // Trigger a widget update for the badge.
            updateWidgets()
        }
    }

    /**
     * Scan events and related messages (announcements, direct messages) in the database to update
     * the unread item badge count for the events item on the menu.
     */
    fun calculateEventsBadgeCount() {
        // Make sure everything is around when this method is called.
        if (adapter == null) {
            return
        }
        val tenantId = tenant?.id ?: return

        // Retrieve a list of all events for the user's selected tenant.
        val eventIds =
            HashSet<Long?>()
        // IDs of all this tenant's events, used as the IN list for the alert and message queries
        // below.
        val events = ESApp.instance.daoSession.eventDao.queryBuilder()
            .where(EventDao.Properties.TenantId.eq(tenantId))
            .list()
        for (event in events) {
            eventIds.add(event.id)
        }

        // Collect the events that have unseen announcements.
        val eventsWithNewMessages =
            HashSet<Long?>()
        // Each active, unseen announcement adds its event ID; the set keeps one entry per event.
        val alerts = ESApp.instance.daoSession.alertDao.queryBuilder()
            .where(
                AlertDao.Properties.EventId.`in`(eventIds),
                AlertDao.Properties.IsActive.isNotNull,
                AlertDao.Properties.IsActive.eq(true),
                AlertDao.Properties.Seen.eq(false)
            )
            .list()
        for (alert in alerts) {
            eventsWithNewMessages.add(alert.eventId)
        }

        // Indicate any event with unread messages.
        val messages = ESApp.instance.daoSession.messageDao.queryBuilder()
            .where(
                MessageDao.Properties.EventId.`in`(eventIds),
                MessageDao.Properties.IsRead.eq(false)
            )
            .list()
        // Unread messages add their event too. Example: event 5 with two unseen announcements and
        // one unread message, plus event 7 with one unread message, gives a badge of 2.
        for (message in messages) {
            eventsWithNewMessages.add(message.eventId)
        }

        // Count the number of events with unread messages.
        var unreadCount = eventsWithNewMessages.size.toLong()
        if (unreadCount > 99) {
            unreadCount = 99
        }

        // Store the new badge count; trigger a refresh if it changed.
        val oldUnreadCount = adapter!!.eventsBadgeCount
        // Same change check as the other badges; widgets are redrawn only when the number changed.
        if (oldUnreadCount != unreadCount) {
            adapter!!.eventsBadgeCount = unreadCount
            adapter!!.notifyDataSetChanged()

            // Trigger a widget update for the badge.
            updateWidgets()
        }
    }

    /**
     * Retrieve a list of widget records for this tenant. For each widget, call upon the
     * DashboardWidgetProvider's buildRemoteViews method to redraw the widget with the most
     * current data.
     */
    private fun updateWidgets() {
        // Redraws each stored widget of this tenant. The record ID is used as the app widget ID,
        // and the widget's current minimum width comes from AppWidgetManager.
        val tenant = tenant ?: return
        val widgets =
            ESApp.instance.daoSession.widgetDao.queryBuilder().where(
                WidgetDao.Properties.TenantId.eq(tenant.id)
            ).list()
        for (widget in widgets) {
            val widgetId = widget.id.toInt()
            val appWidgetManager = AppWidgetManager.getInstance(this)
            val options = appWidgetManager.getAppWidgetOptions(widgetId)
            // OPTION_APPWIDGET_MIN_WIDTH is in dp; if the option is missing, getInt returns 0.
            val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            val widgetView = DashboardWidgetProvider.buildRemoteViews(
                this,
                minWidth,
                widgetId
            )
            appWidgetManager.updateAppWidget(widgetId, widgetView)
        }
    }

    /**
     * Check Play for app updates to alert the user if one is available
     * Only perform web check once per day
     */
    private fun checkForAppUpdates() {
        // The bar is hidden first, so it shows only when this check finds an update.
        Extensions.hide(appUpdateBar)
        val lastChecked = SettingsManager.getLastCheckedForAppUpdates(this)
        val now = Date()
        // 86,400,000 ms is 24 hours. lastChecked is written only when no update is found or when
        // the user taps either bar button. While an update stays available, the check therefore
        // runs on every resume and keeps showing the bar.
        if (now.time - lastChecked < 86400000) {
            //Less than a day since last check.
            return
        }
        val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(this)
        val appUpdateInfoTask: Task<AppUpdateInfo> = appUpdateManager.getAppUpdateInfo()
        // The result arrives asynchronously. Only a success listener is attached, so a failed
        // request leaves the bar hidden and the timestamp unwritten.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() ==
                UpdateAvailability.UPDATE_AVAILABLE
            ) {
                Timber.i("An app update is available")
                Extensions.show(appUpdateBar)
            } else {
                // now is the time the check started, captured before the request.
                SettingsManager.setLastCheckedForAppUpdates(this, now.time)
                Timber.v("No app update available")
            }
        }
    }
    // endregion


    /**
     * Show how long ago the organization data was last updated.
     */
    private fun updateLastUpdatedTimestamp() {
        val tenant = tenant
        if (tenant == null) {
            return
        }

        // Set or clear the last updated time stamp.
        if (tenant.lastUpdated != null) {
            // Formats the gap between the tenant's lastUpdated and now as an abbreviated relative
            // span, such as "5 min. ago", and puts it in place of "[t]".
            val timestamp =
                DateUtils.getRelativeTimeSpanString(
                    tenant.lastUpdated!!.time,
                    Date().time,
                    DateUtils.SECOND_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE
                )
            lastUpdatedLabel.text =
                getString(R.string.LastUpdatedLabel).replace("[t]", timestamp.toString())
        } else {
            // With no lastUpdated date, the label string is shown unchanged.
            lastUpdatedLabel.text = getString(R.string.LastUpdatedLabel)
        }
    }

    /**
     * Given a string corresponding to a menu icon resource name, translate it so the resource
     * lookup will succeed.
     * @param icon - The resource name of the icon to look up.
     * @return - The resource name, with dashes replaced for custom icons or the "nav_" prefix
     * added otherwise.
     */
    private fun getIconName(icon: String): String {
        // Examples: "cus-star-big" becomes "cus_star_big", "home" becomes "nav_home", and
        // "nav_home" stays as it is. Drawable resource names can't contain dashes.
        var iconName = icon

        // Custom icons need an underscore instead of a dash.
        if (iconName.startsWith("cus-")) {
            iconName = iconName.replace("-", "_")
        } else if (!iconName.startsWith("nav_")) {
            iconName = "nav_$iconName"
        }
        return iconName
    }

    /**
     * A ListView adapter that is used to display and interact with the navigation items.
     */
    private inner class NavItemAdapter(
        private val ctx: Context,
        items: List<OrgMenuItemContainer>
    ) : ArrayAdapter<OrgMenuItemContainer>(ctx, R.layout.navigation_menu_item, items) {
        /**
         * The activity's resources, used to look up icon drawables by name.
         */
        private val r: Resources = resources
        /**
         * Badge counts set by the calculate methods; getView shows them only on accessible rows
         * with the matching href.
         */
        var eventsBadgeCount: Long = 0
        var alertsBadgeCount: Long = 0
        var conversationsBadgeCount: Long = 0
        /**
         * Group header rows hold no item, so they are disabled and ignore clicks.
         */
        override fun isEnabled(i: Int): Boolean {
            val item = getItem(i)
            return (item?.item != null)
        }

        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup
        ): View {
            val item = getItem(
                position
            )
            val view: FrameLayout
            // A recycled view that isn't a FrameLayout is replaced by a new empty FrameLayout,
            // which is returned without binding.
            view = if (convertView == null) {
                val inflater = getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE
                ) as LayoutInflater
                inflater.inflate(
                    R.layout.navigation_menu_item,
                    parent,
                    false
                ) as FrameLayout
            } else {
                if (convertView !is FrameLayout) {
                    return FrameLayout(ctx)
                }
                convertView
            }

            // Only continue if we have data to bind to.
            if (item == null) {
                return view
            }
            var vh: NavItemViewHolder
            val content: RelativeLayout
            val header: LinearLayout
            val icon: ImageView
            val lock: ImageView
            val label: TextView
            val label2: TextView
            val headerTitle: TextView
            val headerDivider: View
            val badge: TextView
            val divider: View
            val statusContainer: FrameLayout

            // Reuse cached views where possible.
            if (view.getTag(R.id.viewHolder) != null) {
                // The view holder is stored under the R.id.viewHolder key, separate from the plain
                // tag that holds the row's item ID, so setting or clearing that tag doesn't lose
                // it.
                vh = view.getTag(R.id.viewHolder) as NavItemViewHolder
                content = vh.content
                header = vh.header
                icon = vh.icon
                lock = vh.lock
                label = vh.label
                label2 = vh.label2
                headerTitle = vh.headerTitle
                headerDivider = vh.headerDivider
                badge = vh.badge
                divider = vh.divider
                statusContainer = vh.statusContainer
            } else {
                content = view.findViewById(R.id.content)
                header = view.findViewById(R.id.header)
                icon = view.findViewById(R.id.icon)
                lock = view.findViewById(R.id.lock)
                label = view.findViewById(R.id.label)
                label2 = view.findViewById(R.id.label2)
                headerTitle = view.findViewById(R.id.headerTitle)
                headerDivider = view.findViewById(R.id.headerDivider)
                badge = view.findViewById(R.id.badgeLabel)
                divider = view.findViewById(R.id.divider)
                statusContainer = view.findViewById(R.id.statusContainer)
                vh = NavItemViewHolder(
                    content,
                    header,
                    icon,
                    lock,
                    label,
                    label2,
                    headerTitle,
                    headerDivider,
                    badge,
                    divider,
                    statusContainer
                )
                view.setTag(
                    R.id.viewHolder,
                    vh
                )
            }
            if (item.isGroup) {
                val group = item.group
                if (group != null) {
                    Extensions.hide(content)
                    Extensions.show(header)
                    // Header rows clear the plain tag; item rows set it to the menu item ID.
                    view.tag = null

                    // The first header is invisible to preserve the division between nav menu
                    // header and content. Add more headers only if they are named.
                    if (!group.name.isNullOrBlank()) {
                        // Named groups show their name. An unnamed group matching the first list
                        // entry's group hides its title, and other unnamed groups show an empty
                        // title, keeping a gap between sections.
                        Extensions.showText(
                            headerTitle, group.name
                        )
                    } else if (group.id == navItems[0].group?.id) {
                        Extensions.hide(headerTitle)
                    } else {
                        Extensions.show(headerTitle)
                        headerTitle.text = ""
                    }
                }
            } else if (item.isItem) {
                val menuItem = item.item
                if (menuItem != null) {
                    // Binding data to item.
                    Extensions.show(content)
                    Extensions.hide(header)
                    view.tag = menuItem.id
                    label.text = menuItem.name

                    // Load the item's icon if it has one.
                    if (menuItem.icon != null) {
                        try {
                            // The icon name is mapped by getIconName and looked up as a drawable
                            // in this package. getIdentifier returns 0 for an unknown name, and a
                            // failure clears the icon.
                            icon.setImageDrawable(
                                AppCompatResources.getDrawable(
                                    context, r.getIdentifier(
                                        getIconName(
                                            menuItem.icon
                                        ), "drawable", packageName
                                    )
                                )
                            )
                        } catch (ex: Exception) {
                            Timber.e(
                                ex,
                                "Unable to load menu item icon: " + menuItem.icon
                            )
                            icon.setImageResource(0)
                        }
                    } else {
                        icon.setImageResource(0)
                    }

                    // Items the user can't access show a lock.
                    if (!item.hasAccess()) {
                        // The lock shows for rows built with itemAccess false.
                        Extensions.show(lock)
                    } else {
                        Extensions.hide(lock)
                    }

                    // Update the badge count on the menu item.
                    val alertCount = alertsBadgeCount
                    val convCount = conversationsBadgeCount
                    val evtCount = eventsBadgeCount
                    // At most one badge shows per row, chosen by href: announcements,
                    // conversations or events. Each shows only when the row is accessible and its
                    // count is above 0.
                    if (item.hasAccess() && (menuItem.href != null) &&
                        (menuItem.href.equals(
                            "screen://announcements",
                            ignoreCase = true
                        )) &&
                        (alertCount > 0)
                    ) {
                        badge.text = alertCount.toString()
                        badge.background.setColorFilter(
                            brandingColor,
                            PorterDuff.Mode.SRC_ATOP
                        )
                        Extensions.show(badge)
                    } else if (item.hasAccess() && (menuItem.href != null) &&
                        (menuItem.href.equals(
                            "screen://conversations",
                            ignoreCase = true
                        )) &&
                        (convCount > 0)
                    ) {
                        badge.text = convCount.toString()
                        badge.background.setColorFilter(
                            brandingColor,
                            PorterDuff.Mode.SRC_ATOP
                        )
                        Extensions.show(badge)
                    } else if (item.hasAccess() && (menuItem.href != null) &&
                        (menuItem.href.equals(
                            "screen://events",
                            ignoreCase = true
                        )) &&
                        (evtCount > 0)
                    ) {
                        badge.text = evtCount.toString()
                        badge.background.setColorFilter(
                            brandingColor,
                            PorterDuff.Mode.SRC_ATOP
                        )
                        Extensions.show(badge)
                    } else {
                        Extensions.hide(badge)
                    }
                    // The events row also shows the upcoming count in label2, with "[n]" filled
                    // in; for example, 4 upcoming events.
                    if (menuItem.href != null && (menuItem.href.equals(
                            "screen://events",
                            ignoreCase = true
                        )) &&
                        (numUpcomingEvents > 0)
                    ) {
                        Extensions.show(label2)
                        label2.text =
                            getString(R.string.OrgEventsNavLabelUpcoming).replace(
                                "[n]",
                                numUpcomingEvents.toString()
                            )
                    } else {
                        Extensions.hide(label2)
                    }

                    // Highlight the item whose content is currently active.
                    if (highlightedMenuItem?.item != null &&
                        (menuItem.id == highlightedMenuItem?.item?.id)
                    ) {
                        // The current row is matched by item ID rather than by container, so a
                        // rebuilt list still highlights the same row.
                        label.setTextColor(brandingColor)
                        label2.setTextColor(brandingColor)
                        content.setBackgroundColor(
                            ContextCompat.getColor(
                                context, R.color.MaterialSelectedNavigationItemBackgroundColor
                            )
                        )
                    } else {
                        label.setTextColor(
                            ContextCompat.getColor(
                                context, R.color.MaterialPrimaryTextColor
                            )
                        )
                        label2.setTextColor(
                            ContextCompat.getColor(
                                context, R.color.MaterialSecondaryTextColor
                            )
                        )
                        content.setBackgroundColor(0)
                    }

                    // Apply the brand color to the menu item's icon and lock icon, if present.
                    if (Extensions.isVisible(icon)) {
                        // Icon and lock are tinted with the branding color when visible.
                        icon.setColorFilter(
                            brandingColor,
                            PorterDuff.Mode.SRC_ATOP
                        )
                    }
                    if (Extensions.isVisible(lock)) {
                        lock.setColorFilter(
                            brandingColor,
                            PorterDuff.Mode.SRC_ATOP
                        )
                    }

                    //Hide status container if both badge and lock are invisible
                    Extensions.showIf(statusContainer, Extensions.isVisible(badge) || Extensions.isVisible(lock))
                }
            }
            return view
        }
    }

    /**
     * Holds a row's child views, so getView looks them up once per inflated row.
     */
    private class NavItemViewHolder(
        val content: RelativeLayout,
        val header: LinearLayout,
        val icon: ImageView,
        val lock: ImageView,
        val label: TextView,
        val label2: TextView,
        val headerTitle: TextView,
        val headerDivider: View,
        val badge: TextView,
        val divider: View,
        val statusContainer: FrameLayout
    )

    /**
     * Set the action bar title and subtitle and store them for later.
     * @param title Text to display as the title
     * @param subtitle Additional text, such as the organization name
     */
    fun setTitle(title: CharSequence, subtitle: CharSequence?) {
        /**
         * The values are stored even when there is no action bar; the action bar is updated only
         * if it is present.
         */
        mTitle = title
        mSubtitle = subtitle
        val ab = supportActionBar ?: return
        ab.title = mTitle
        ab.subtitle = mSubtitle
    }

    /**
     * Hide the detail pane and its divider, if present.
     */
    private fun hideDetailPane() {
        // On single-pane layouts both views are null, and nothing happens.
        if (detailStub != null) {
            Extensions.hide((detailStub)!!)
        }
        if (detailDivider != null) {
            Extensions.hide((detailDivider)!!)
        }
    }

    /**
     * Show the detail pane and its divider, if present.
     */
    private fun showDetailPane() {
        if (detailStub != null) {
            Extensions.show((detailStub)!!)
        }
        if (detailDivider != null) {
            Extensions.show((detailDivider)!!)
        }
    }

    /**
     * Passes the activity result event to the active fragment to allow it a chance
     * to react to this.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The superclass runs first; the active fragment, if one is set, then receives the same
        // result.
        super.onActivityResult(requestCode, resultCode, data)
        if (activeFragment != null) {
            activeFragment!!.onActivityResult(
                requestCode,
                resultCode,
                data
            )
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The drawer toggle consumes the home-button tap that opens or closes the drawer; other
        // items go to the superclass.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item)
    }

    /**
     * Handles the "RD_Palermo_OrgLoaded" broadcast that follows an organization fetch, whether it
     * was started by onCreate's background refresh or by the footer button.
     */
    inner class OrgDataUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            val tenantId = intent.getLongExtra("TenantID", 0L)

            // Make sure we care about the tenant that just woke up.
            val tenant = tenant
            // Reading tenant may toast and finish through its getter.
            if (tenant == null || tenant.id == null) {
                return
            }
            // Broadcasts for other organizations are ignored, leaving the spinner as it is.
            if (tenantId != tenant.id) {
                return
            }

            // The update button returns in place of the spinner that its click showed.
            Extensions.show(
                updateButton
            )
            Extensions.hide(
                updateSpinner
            )

            // Look for success.
            if (intent.getBooleanExtra(
                    "Success",
                    false
                )
            ) {
                // On success, this runs the timestamp, the events badge, a possible identity
                // fetch, then a reload of the tenant row and a full menu rebuild. On failure, only
                // the button is restored.
                updateLastUpdatedTimestamp()
                calculateEventsBadgeCount()

                // Check external identities.
                if (ESAccountManager.isLoggedIn(context)) {
                    if (!SettingsManager.hasShownOrgAccountLinkPrompt(
                            context, tenantId
                        )
                    ) {
                        fetchIdentities(tenantId)
                    }
                }

                // Refresh the tenant object from the database, then rebuild the nav menu.
                val localTenant = _tenant
                // _tenant is used directly so the getter's lookup and side effects don't run.
                // refresh() reloads the entity's fields from the database before buildNavMenu
                // reads them.
                if (localTenant != null) {
                    val outerThis = this@OrgMainActivity
                    try {
                        localTenant.refresh()
                        outerThis.buildNavMenu()
                    } catch (ex: Exception) {
                        Timber.e(
                            ex,
                            "Unable to refresh tenant object"
                        )
                    }
                }
            }
        }
    }

    /**
     * Fetch the user's external identities for the organization in the background and offer to
     * link an account when the organization has an identity source.
     * @param orgId ID of the organization.
     */
    private fun fetchIdentities(orgId: Long) {
        // Returns at once if the flag says a fetch is running.
        if (isFetchingIdentities) {
            return
        }
        isFetchingIdentities = true
        val activity = this
        // The network call runs on the IO dispatcher; the database query and the dialog run on the
        // main thread after it returns.
        CoroutineScope(Dispatchers.IO).launch {
            val response =
                ESAccountManager.getOrganizationIdentities(
                    activity,
                    orgId
                )
            withContext(Dispatchers.Main) {
                if (response.isSuccess) {
                    // After a successful response, the first identity source stored for this
                    // organization, if any, triggers the link prompt; a failed response shows
                    // nothing.
                    val source = ESApp.instance.daoSession.identitySourceDao.queryBuilder()
                        .where(IdentitySourceDao.Properties.TenantId.eq(orgId))
                        .limit(1)
                        .unique()
                    if (source != null) {
                        showIdentityLinkPrompt(source)
                    }
                }
            }
        }
        isFetchingIdentities = false
    }

    /**
     * Display the account link dialog box for the given identity source, unless the user already
     * has active identities for its organization.
     */
    fun showIdentityLinkPrompt(source: IdentitySource) {
        // Record that the prompt has been offered for this organization.
        val context = this
        // The prompt is marked as shown before the check below, so it is not offered again for
        // this tenant even when it is skipped. The !! requires the source to have a tenant ID.
        val tenantId = source.tenantId!!
        SettingsManager.setHasShownOrgAccountLinkPrompt(
            context, tenantId, true
        )

        // Skip the prompt if the user already has active identities for this organization.
        val qry =
            ESApp.instance.daoSession.orgExternalIdentityDao
                .queryBuilder()
                .where(
                    OrgExternalIdentityDao.Properties.TenantId.eq(source.tenantId),
                    OrgExternalIdentityDao.Properties.IsActive.eq(true)
                )
        val activeCount = qry.count()
        // An active external identity for the tenant means the user is already linked, so no
        // dialog appears.
        if (activeCount > 0) {
            Timber.i("User already has active external identities configured for this organization; not showing the setup dialog")

            SettingsManager.setHasShownOrgAccountLinkPrompt(
                context, source.tenantId!!, true
            )
            return
        }
        val dialog = MultiButtonDialogFragment.newInstance()
        val args = Bundle()
        args.putInt(
            "iconId",
            0
        )
        args.putString(
            "title",
            source.profileCardTitle ?: getString(R.string.ProfileEditAccountLinkTitle)
        )
        // The title falls back to a generic string when the source has none. The message uses the
        // source's unlinked description if it has one; otherwise it picks an authentication or
        // email wording by supportsAuthentication.
        args.putString(
            "message",
            source.cardDescriptionUnlinked ?: if (source.supportsAuthentication == true) {
                getString(R.string.ProfileEditAccountLinkBodyInactiveAuth)
            } else {
                getString(R.string.ProfileEditAccountLinkBodyInactiveEmail)
            }
        )
        args.putString(
            "yesButtonText",
            getString(R.string.ProfileEditAccountLinkSetUp)
        )
        args.putString(
            "noButtonText",
            getString(R.string.ProfileEditAccountLinkDismiss)
        )
        dialog.setArguments(args)
        val activity = this
        // Only the positive button acts, by opening ProfileActivity; the other two do nothing.
        dialog.setListener(object : MultiButtonDialogFragmentListener {
            override fun onPositiveActionSelected() {
                val i = Intent(activity, ProfileActivity::class.java)
                startActivity(i)
            }

            override fun onNegativeActionSelected() {}
            override fun onNeutralActionSelected() {}
        })
        // show can throw, for example after the activity's state has been saved. The error is
        // logged and no dialog appears, though the prompt is already marked as shown.
        try {
            dialog.show(
                supportFragmentManager, "YesNoDialogFragment"
            )
        } catch (ex: Exception) {
            Timber.e(
                ex,
                "Failed to show identity link prompt"
            )
        }
    }
}
