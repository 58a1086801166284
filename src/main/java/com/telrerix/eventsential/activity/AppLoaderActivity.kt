/*
 * Decides where the app opens at startup and then finishes itself. onCreate reads a launcher link
 * and the TenantID, EventID, SelectedItemHref and ForceUpdate extras into fields. onResume checks
 * TLS support, updating the security provider through Google Play services when needed, and then
 * calls loadTenantData. Routing in beginBootstrap starts only once finishedLoading is set: either
 * loadTenantData finds active tenants, or the TenantsUpdated broadcast arrives while the receivers
 * are registered between onResume and onPause. The route is chosen in this order: magic-link
 * verification, a restored organization and event back stack, or the initial screen.
 */
package com.telrerix.eventsential.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle

import androidx.core.app.TaskStackBuilder

import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.ActivityApploaderBinding
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao
import com.telrerix.eventsential.greendao.dao.TenantDao
import com.telrerix.eventsential.greendao.dao.TenantNavMenuItemDao
import com.telrerix.eventsential.util.SettingsManager

import timber.log.Timber

class AppLoaderActivity : BaseActivity() {
    /**
     * Set only when the launcher URL contains "/magic-link/"; a non-blank code makes
     * beginBootstrap go to magic-link verification ahead of every other route.
     */
    private var appLauncherMagicLinkCode: String? = null
    private var appLauncherMagicLinkEventId: Long? = null
    private var appLauncherMagicLinkOrgId: Long? = null
    /**
     * Stays 0 unless the last path segment of a launcher URL parses as a number; it is otherwise
     * only logged.
     */
    private var appLauncherTenantId: Long = 0
    private lateinit var binding: ActivityApploaderBinding
    /**
     * Gate for beginBootstrap, which returns at once while this is false; set by loadTenantData or
     * TenantUpdateReceiver.
     */
    private var finishedLoading = false
    private var installReferrerReceiver: InstallReferrerReceiver? = null
    /**
     * Intent extras default to 0, null or false when absent, and beginBootstrap treats 0 as "not
     * given".
     */
    private var intentEventId: Long = 0
    private var intentForceUpdate = false
    private var intentSelectedMenuItem: String? = null
    private var intentTenantId: Long = 0
    private var tenantUpdateReceiver: TenantUpdateReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.v("Starting up...")
        binding = ActivityApploaderBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setUpStatusBar(0)

        // Tapping the container re-runs loadTenantData, so the user can retry routing if no active
        // tenant was stored at resume.
        binding.container.setOnClickListener {
            loadTenantData()
        }

        tenantUpdateReceiver = TenantUpdateReceiver()
        installReferrerReceiver = InstallReferrerReceiver()

        intent?.let {
            intent.data?.toString()?.let { url ->
                if (url.contains("/magic-link/", ignoreCase = true)) {
                    // Example: ".../magic-link/ABC?o=5&e=9" gives code "ABC", orgId 5 and eventId
                    // 9; a non-numeric "o" or "e" becomes null through toLongOrNull and no
                    // exception is thrown.
                    try {
                        val linkUri = Uri.parse(url)
                        appLauncherMagicLinkCode = linkUri.lastPathSegment
                        appLauncherMagicLinkOrgId = linkUri.getQueryParameter("o")?.toLongOrNull()
                        appLauncherMagicLinkEventId = linkUri.getQueryParameter("e")?.toLongOrNull()
                        Timber.d("Parsed magic link: code $appLauncherMagicLinkCode, orgId $appLauncherMagicLinkOrgId, eventId $appLauncherMagicLinkEventId")
                    } catch (ex: Exception) {
                        Timber.e(ex, "Failed to parse magic link from launcher intent")
                    }
                } else {
                    try {
                        val segments = url.split("/").dropLastWhile { it.isEmpty() }
                        appLauncherTenantId = segments[segments.size - 1].toLong()
                        Timber.d("Launching with organization ID from launcher intent: $appLauncherTenantId")
                    } catch (ex: Exception) {
                        Timber.e(ex, "Failed to parse organization ID from launcher intent")
                    }
                }
            }

            // Each extra is removed right after it is read, so later reads of this Intent see only
            // the defaults.
            intentTenantId = it.getLongExtra("TenantID", 0)
            it.removeExtra("TenantID")

            intentEventId = it.getLongExtra("EventID", 0)
            it.removeExtra("EventID")

            intentSelectedMenuItem = it.getStringExtra("SelectedItemHref")
            it.removeExtra("SelectedItemHref")

            intentForceUpdate = it.getBooleanExtra("ForceUpdate", false)
            it.removeExtra("ForceUpdate")
        }
    }

    override fun onResume() {
        super.onResume()

        // Registered on every resume and unregistered in onPause, so broadcasts only reach this
        // activity while it is in the foreground.
        registerReceiver(tenantUpdateReceiver, IntentFilter("RD_Palermo_TenantsUpdated"))
        registerReceiver(installReferrerReceiver, IntentFilter("RD_Palermo_InstallReferrerUpdated"))

        // Clears any event left selected app-wide; launchRestoredState sets it again only when it
        // restores an event.
        ESApp.getInstance().selectedEvent = null

        // When TLS support is already present, routing starts right away. Otherwise it waits for
        // the asynchronous provider install, and every failure path ends in the fatal error
        // screen.
        if (!ESApp.getInstance().deviceSupportsRequiredTLSVersions(true)) {
            Timber.d("Attempting to update device's security provider via Google Play Services...")
            ProviderInstaller.installIfNeededAsync(this, object : ProviderInstaller.ProviderInstallListener {
                override fun onProviderInstalled() {
                    Timber.d("Security provider is up-to-date.")
                    // TLS support is checked again after the install, because an up-to-date
                    // provider does not by itself prove the required versions are available.
                    if (ESApp.getInstance().deviceSupportsRequiredTLSVersions(true)) {
                        loadTenantData()
                    } else {
                        Timber.e("Device still doesn't appear to support the required TLS versions after updating the security provider!")
                        displayFatalTLSError()
                    }
                }

                override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
                    val googlePlayServicesAvailability = GoogleApiAvailability.getInstance()
                    Timber.e("Failed to update the security provider: error code $errorCode")
                    if (googlePlayServicesAvailability.isUserResolvableError(errorCode)) {
                        // The user is shown the Play services resolution dialog with request code
                        // 1; cancelling that dialog also leads to the fatal TLS screen.
                        googlePlayServicesAvailability.showErrorDialogFragment(this@AppLoaderActivity, errorCode, 1) {
                            displayFatalTLSError()
                        }
                    } else {
                        displayFatalTLSError()
                    }
                }
            })
        } else {
            loadTenantData()
        }
    }

    override fun onPause() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch only logs it so that pausing goes on.
        try {
            unregisterReceiver(tenantUpdateReceiver)
            unregisterReceiver(installReferrerReceiver)
        } catch (ex: Exception) {
            Timber.e(ex, "Exception caught while attempting to unregister receiver")
        }
        super.onPause()
    }

    private fun displayFatalTLSError() {
        // The FatalErrorActivity is given the "FatalErrorTLSUnsupported" key, and this activity
        // finishes so it cannot route afterwards.
        startActivity(Intent(this, FatalErrorActivity::class.java).putExtra("Error", "FatalErrorTLSUnsupported"))
        finish()
    }

    private fun loadTenantData() {
        // Asks the app to fetch the organization catalog. Routing depends only on the active
        // tenants already stored, so the fetch's result is seen here only through the
        // TenantsUpdated broadcast.
        ESApp.getInstance().fetchOrganizationCatalog(applicationContext, null)

        val tenantCount = ESApp.getInstance().daoSession.tenantDao.queryBuilder().where(TenantDao.Properties.IsActive.eq(true)).count()
        // With no active tenant stored, nothing happens yet; routing waits for the broadcast or a
        // tap on the container.
        if (tenantCount > 0) {
            finishedLoading = true
            beginBootstrap()
        }
    }

    private fun beginBootstrap() {
        if (!finishedLoading) {
            return
        }

        checkInstallReferrer()

        val lastViewedOrganizationId = SettingsManager.getLastViewedTenant(this)
        var lastViewedEventId = SettingsManager.getLastViewedEvent(this)

        // Example: an intent with TenantID 12 and no EventID, while the stored last event is 40.
        // The stored event is cleared so the restore opens organization 12 itself, not event 40.
        if (intentTenantId != 0L && intentEventId == 0L && lastViewedEventId != 0L) {
            SettingsManager.setLastViewedEvent(this, 0)
            lastViewedEventId = 0
        }

        // Order of precedence: magic link, then EventID from the intent, then TenantID from the
        // intent, then the last viewed organization or event, then the initial state.
        if (!appLauncherMagicLinkCode.isNullOrBlank()) {
            launchMagicLinkState(appLauncherMagicLinkCode, appLauncherMagicLinkOrgId, appLauncherMagicLinkEventId)
        } else if (intentEventId > 0) {
            // The event's own tenant is used as the organization; an event that is not stored, or
            // has no tenant, falls back to the initial state.
            val eventEntity = ESApp.getInstance().daoSession.eventDao.load(intentEventId)
            if (eventEntity != null && eventEntity.tenantId != null) {
                launchRestoredState(eventEntity.tenantId, intentEventId, intentSelectedMenuItem)
            } else {
                launchInitialState()
            }
        } else if (intentTenantId > 0) {
            launchRestoredState(intentTenantId, lastViewedEventId, intentSelectedMenuItem)
        } else if (lastViewedOrganizationId > 0 || lastViewedEventId > 0) {
            launchRestoredState(lastViewedOrganizationId, lastViewedEventId, null)
        } else {
            launchInitialState()
        }
    }

    private fun launchMagicLinkState(linkCode: String?, orgId: Long?, eventId: Long?) {
        // A null orgId or eventId is simply left out, so the verify screen gets no TenantID or
        // EventID extra in that case.
        val primaryIntent = Intent(this, AccountLoginMagicLinkVerifyActivity::class.java)
        primaryIntent.putExtra("LinkCode", linkCode)
        orgId?.let { primaryIntent.putExtra("TenantID", orgId) }
        eventId?.let { primaryIntent.putExtra("EventID", eventId) }
        startActivity(primaryIntent)
        finish()
    }

    private fun launchAppLauncherState(tenantId: Long) {
        val tenantEntity = ESApp.getInstance().daoSession.tenantDao.queryBuilder().where(TenantDao.Properties.Id.eq(tenantId), TenantDao.Properties.IsActive.eq(true)).unique()

        if (tenantEntity == null) {
            launchInitialState()
            return
        }

        val lastViewedOrganizationId = SettingsManager.getLastViewedTenant(this)
        val lastViewedEventId = SettingsManager.getLastViewedEvent(this)

        if (lastViewedEventId > 0) {
            val eventEntity = ESApp.getInstance().daoSession.eventDao.load(lastViewedEventId)
            if (eventEntity != null) {
                if (eventEntity.tenantId == null || eventEntity.tenantId != tenantId) {
                    promptToSwitchToOrganization(tenantId, tenantEntity.name, eventEntity.tenantId, eventEntity.id)
                } else {
                    launchRestoredState(tenantId, lastViewedEventId, null)
                }
                return
            }
        }

        if (lastViewedOrganizationId > 0 && lastViewedOrganizationId != tenantId) {
            val lastViewedOrganization = ESApp.getInstance().daoSession.tenantDao.load(lastViewedOrganizationId)
            if (lastViewedOrganization != null && lastViewedOrganization.hasBologna != null) {
                if (lastViewedOrganization.hasBologna) {
                    promptToSwitchToOrganization(lastViewedOrganizationId, tenantEntity.name, lastViewedOrganization.id, 0)
                    return
                }
            }
        }

        preSelectOrganization(tenantId)
    }

    private fun promptToSwitchToOrganization(tenantId: Long, tenantName: String?, fallbackTenantId: Long, fallbackEventId: Long) {
        val dialogFragment = MultiButtonDialogFragment.newInstance()

        val fragmentArgs = Bundle()
        fragmentArgs.putInt("iconId", 0)
        // A null tenantName puts "new organization" in place of the "[orgName]" placeholder in the
        // dialog title.
        fragmentArgs.putString("title", getString(R.string.OnboardingOrgPreselectDialogTitle).replace("[orgName]", tenantName ?: "new organization"))
        fragmentArgs.putString("message", getString(R.string.OnboardingOrgPreselectDialogMessage))
        fragmentArgs.putString("yesButtonText", getString(R.string.OnboardingOrgPreselectDialogYes))
        fragmentArgs.putString("noButtonText", getString(R.string.Cancel))
        dialogFragment.arguments = fragmentArgs

        dialogFragment.setListener(object : MultiButtonDialogFragmentListener {
            override fun onPositiveActionSelected() {
                try {
                    // The dialog is found again by the tag it was shown with, so its dismissal
                    // depends on the tag "YesNoDialogFragment" matching the one passed to show.
                    val dialogFragmentTest = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                    dialogFragmentTest?.dismiss()
                } catch (ex: Exception) {
                    Timber.w("Could not close dialog fragment")
                }
                preSelectOrganization(tenantId)
            }

            override fun onNegativeActionSelected() {
                try {
                    val dialogFragmentTest = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                    dialogFragmentTest?.dismiss()
                } catch (ex: Exception) {
                    Timber.w("Could not close dialog fragment")
                }
                // Declining keeps the user on the fallback organization and event given by the
                // caller.
                launchRestoredState(fallbackTenantId, fallbackEventId, null)
            }

            override fun onNeutralActionSelected() {}
        })
        dialogFragment.show(supportFragmentManager, "YesNoDialogFragment")
    }

    private fun preSelectOrganization(tenantId: Long) {
        // The same tenant ID is sent as both TenantID and ContextTenantID, and this activity
        // finishes so that Back does not return to it.
        val intent = Intent(this@AppLoaderActivity, OnboardingConfirmActivity::class.java)
        intent.putExtra("TenantID", tenantId)
        intent.putExtra("ContextTenantID", tenantId)
        startActivity(intent)
        finish()
    }

    private fun launchInitialState() {
        // Only an organization the user has chosen opens directly; the catalog's others are found in WelcomeActivity.
        val selectedTenantIds = ESApp.getInstance().daoSession.selectedTenantDao.queryBuilder()
                .where(SelectedTenantDao.Properties.IsActive.eq(true)).list().map { it.tenantId }
        // Only active tenants that also appear among the active selected-tenant rows are taken,
        // and the first of the returned list is opened.
        val tenantEntities = ESApp.getInstance().daoSession.tenantDao.queryBuilder().where(TenantDao.Properties.IsActive.eq(true), TenantDao.Properties.Id.`in`(selectedTenantIds)).list()
        if (tenantEntities.size > 0) {
            val tenantEntity = tenantEntities[0]

            // A tenant whose hasBologna is true goes to OrgMainActivity, unless it has no nav menu
            // rows stored yet; then it goes to OrgLoaderActivity instead.
            if (tenantEntity.hasBologna != null && tenantEntity.hasBologna) {
                val organizationMenuItemCount = ESApp.getInstance().daoSession.tenantNavMenuItemDao.queryBuilder().where(TenantNavMenuItemDao.Properties.TenantId.eq(tenantEntity.id)).count()
                if (organizationMenuItemCount == 0L) {
                    val tenantListIntent = Intent(this, OrgLoaderActivity::class.java)
                    tenantListIntent.putExtra("TenantID", tenantEntity.id.toLong())
                    startActivity(tenantListIntent)
                    finish()
                    return
                }

                ESApp.getInstance().selectedOrg = tenantEntity

                val organizationIntent = Intent(this, OrgMainActivity::class.java)
                organizationIntent.putExtra("TenantID", tenantEntity.id.toLong())
                organizationIntent.putExtra("ContextTenantID", tenantEntity.id.toLong())
                // NEW_TASK together with CLEAR_TASK makes OrgMainActivity the root of a new task
                // and drops the activities already in it.
                organizationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(organizationIntent)
                finish()
                return
            }

            // When hasBologna is null or false, the tenant opens in EventsActivity without task
            // flags.
            val tenantListIntent = Intent(this, EventsActivity::class.java)
            tenantListIntent.putExtra("TenantID", tenantEntity.id.toLong())
            startActivity(tenantListIntent)
            finish()
            return
        }

        // Reached when no selected, active tenant is stored.
        val welcomeIntent = Intent(this, WelcomeActivity::class.java)
        startActivity(welcomeIntent)
        finish()
    }

    private fun launchRestoredState(tenantId: Long, eventId: Long, selectedMenuItem: String?) {
        // Both IDs are 0 when nothing can be restored, so this falls back to the initial state.
        if (tenantId == 0L && eventId == 0L) {
            launchInitialState()
            return
        }

        try {
            val organizationId: Long
            if (tenantId > 0) {
                organizationId = tenantId
            } else {
                val eventEntity = ESApp.getInstance().daoSession.eventDao.load(eventId)
                organizationId = eventEntity.tenantId
            }

            val tenantEntity = ESApp.getInstance().daoSession.tenantDao.load(organizationId)
            if (tenantEntity == null) {
                // The organization isn't stored locally, so launch into the initial state
                Timber.e("Unable to locate tenant; launching initial state instead")
                launchInitialState()
                return
            }

            ESApp.getInstance().selectedOrg = tenantEntity

            val tenantListIntent: Intent

            // The back stack is built bottom-up: the organization or events screen is the root, an
            // event screen may be added on top, and all of them start together.
            val stackBuilder = TaskStackBuilder.create(applicationContext)

            if (tenantEntity.hasBologna == true) {
                // Check for the existence of nav menu items for this organization
                val organizationMenuItemCount = ESApp.getInstance().daoSession.tenantNavMenuItemDao.queryBuilder().where(TenantNavMenuItemDao.Properties.TenantId.eq(tenantEntity.id)).count()
                if (organizationMenuItemCount > 0) {
                    val organizationIntent = Intent(this, OrgMainActivity::class.java)
                    organizationIntent.putExtra("TenantID", organizationId)
                    organizationIntent.putExtra("ContextTenantID", organizationId)
                    if (!selectedMenuItem.isNullOrBlank()) {
                        organizationIntent.putExtra("SelectedItemHref", selectedMenuItem)
                    }
                    organizationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    stackBuilder.addNextIntent(organizationIntent)
                } else {
                    // A tenant with hasBologna true but no stored nav menu items goes to
                    // onboarding confirmation. It returns before any stack is started, so the
                    // eventId is not used here.
                    preSelectOrganization(tenantEntity.id.toLong())
                    return
                }
            } else {
                tenantListIntent = Intent(this, EventsActivity::class.java)
                tenantListIntent.putExtra("TenantID", organizationId)
                tenantListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                stackBuilder.addNextIntent(tenantListIntent)
            }

            // The event is added only when it is stored and belongs to the organization just
            // chosen; otherwise only the organization-level screen opens.
            if (eventId != 0L) {
                val eventEntity = ESApp.getInstance().daoSession.eventDao.load(eventId)
                if (eventEntity != null && eventEntity.tenantId == organizationId) {
                    ESApp.getInstance().selectedEvent = eventEntity

                    // An event without nav menu items opens EventSelectionActivity with
                    // SchemaChangeForceUpdate set, not EventMainActivity.
                    if (!eventEntity.navMenuItems.isNullOrEmpty()) {
                        val eventIntent = Intent(this, EventMainActivity::class.java)
                        eventIntent.putExtra("EventID", eventId)
                        eventIntent.putExtra("ContextEventID", eventId)
                        if (!selectedMenuItem.isNullOrBlank()) {
                            eventIntent.putExtra("SelectedItemHref", selectedMenuItem)
                        }
                        stackBuilder.addNextIntent(eventIntent)
                    } else {
                        val eventInfoIntent = Intent(this, EventSelectionActivity::class.java)
                        eventInfoIntent.putExtra("EventID", eventId)
                        eventInfoIntent.putExtra("SchemaChangeForceUpdate", true)
                        stackBuilder.addNextIntent(eventInfoIntent)
                    }
                }
            }

            // Starts every intent in the stack at once, so Back from the event screen returns to
            // its organization or events list.
            stackBuilder.startActivities()
            finish()
        } catch (ex: Exception) {
            Timber.e(ex, "Unable to restore state; launching initial state instead")
            launchInitialState()
        }
    }

    private fun checkInstallReferrer() {
        Timber.v("Skipping install referrer check (appLauncherTenantId = $appLauncherTenantId, isExpress = false)")
    }

    inner class InstallReferrerReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            checkInstallReferrer()
        }
    }

    inner class TenantUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only the first broadcast starts routing. If loadTenantData already set
            // finishedLoading, the broadcast is ignored, so beginBootstrap is not run a second
            // time.
            if (!finishedLoading) {
                finishedLoading = true
                beginBootstrap()
            }
        }
    }
}
