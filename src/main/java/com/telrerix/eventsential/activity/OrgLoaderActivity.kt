/*
 * Shows a fading-in loading screen while an organization's data is fetched into the local
 * database, then launches that organization's entry screen. onCreate checks the tenant from the
 * TenantID extra and restores loading flags. onResume registers LoadCompletedReceiver and calls
 * loadOrg, and onPause unregisters it, so completion broadcasts are handled only between those two
 * callbacks. loadOrg either requests a fetch, which is forced when the schema-change extra is set,
 * or opens at once when navigation menu items are already stored. openOrg chooses the next
 * activity from onboarding and tenant fields, forwards selected extras and finishes the task's
 * activities.
 */
package com.telrerix.eventsential.activity

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.ActivityOnboardingLoaderBinding
import com.telrerix.eventsential.greendao.dao.TenantDao
import com.telrerix.eventsential.greendao.dao.TenantNavMenuItemDao
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.ProductBranding
import timber.log.Timber

/**
 * The organization loader activity loads an organization's data into the local database while
 * showing a loading screen, and moves the user into the organization once loading completes.
 */
class OrgLoaderActivity : BaseActivity() {
    private var loadCompletedReceiver: LoadCompletedReceiver? = null
    /**
     * This is 0 when the TenantID extra is absent, and onCreate then finishes unless a tenant
     * stored under key 0 exists.
     */
    private var orgId: Long = 0

    /**
     * onSaveInstanceState writes these two flags into the saved state as Loading or
     * LoadingFinished.
     */
    private var hasStartedLoading = false
    private var hasFinishedLoading = false

    private lateinit var binding: ActivityOnboardingLoaderBinding
    /**
     * This comes from the SchemaChangeForceUpdate extra; when true, loadOrg fetches even if the
     * organization's menu items are already stored.
     */
    private var isSchemaChanged = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityOnboardingLoaderBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setUpStatusBar(ContextCompat.getColor(this, R.color.MaterialBackgroundColor))

        // Load extras from the Intent.
        this.orgId = intent.getLongExtra("TenantID", 0)

        // Without a stored tenant, nothing else can be loaded or opened, so the activity shows an
        // error and closes before the receiver or animations are set up.
        if (ESApp.instance.daoSession.tenantDao.load(orgId) == null) {
            Timber.e("Org data not found for org ID %d", orgId)
            Extensions.toast(this, R.string.ErrorUnableToLoadOrg)
            finish()
            return
        }

        this.isSchemaChanged = intent.getBooleanExtra("SchemaChangeForceUpdate", false)

        // Initialize the receiver that handles load completion messages.
        this.loadCompletedReceiver = LoadCompletedReceiver()

        // Fade in the message, then the spinner.
        val animMessage = ObjectAnimator.ofFloat(binding.message, View.ALPHA, 0f, 1f)
        animMessage.interpolator = FastOutSlowInInterpolator()
        animMessage.duration = 500

        val animSpinner = ObjectAnimator.ofFloat(binding.spinner, View.ALPHA, 0f, 1f)
        animSpinner.interpolator = FastOutSlowInInterpolator()
        animSpinner.duration = 500

        val animatorSet = AnimatorSet()
        animatorSet.play(animMessage)
        // The 500 ms delay equals the message's duration, so the message fades in over 0–500 ms
        // and the spinner over 500–1000 ms.
        animatorSet.play(animSpinner).after(500)

        animatorSet.start()

        // Set product color.
        binding.spinner.indeterminateTintList = ColorStateList.valueOf(
            ProductBranding.getProductBrandingColor(this)
        )

        // Set loading flags if appropriate.
        if (savedInstanceState != null) {
            // Loading is checked first, and onSaveInstanceState writes Loading only while a fetch
            // is unfinished.
            if (savedInstanceState.getBoolean("Loading", false)) {
                this.hasStartedLoading = true
                binding.spinner.isIndeterminate = true
            } else if (savedInstanceState.getBoolean("LoadingFinished", false)) {
                openOrg()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Subscribe to organization load completion messages.
        registerReceiver(this.loadCompletedReceiver, IntentFilter("RD_Palermo_OrgLoaded"))

        // Load the organization.
        loadOrg()
    }

    override fun onPause() {
        try {
            // An exception thrown here is logged instead of propagated, so super.onPause still
            // runs.
            unregisterReceiver(this.loadCompletedReceiver)
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to unregister receiver")
        }

        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // If loading has started but not finished, the bundle gets Loading; if loading has
        // finished, it gets LoadingFinished whether or not loading was started here.
        if (this.hasStartedLoading && !this.hasFinishedLoading) {
            outState.putBoolean("Loading", true)
        } else if (this.hasFinishedLoading) {
            outState.putBoolean("LoadingFinished", true)
        }
    }

    private fun loadOrg() {
        // The schema-change branch does not check stored menu items, and its completion also
        // arrives through LoadCompletedReceiver.
        if (isSchemaChanged) {
            ESApp.instance.fetchOrganizationDetails(orgId, null)
            Extensions.toast(this, R.string.EventLoaderIsForced)
        } else if (ESApp.instance.daoSession.tenantNavMenuItemDao.queryBuilder()
                .where(TenantNavMenuItemDao.Properties.TenantId.eq(orgId)).count() > 0) {
            // The organization has already been loaded into the database, and there's no need for a
            // long load. Simply open it.
            this.hasFinishedLoading = true
            // openOrg acts only when hasFinishedLoading is true, which is why the flag is set just
            // before this call.
            openOrg()
        } else {
            this.hasStartedLoading = true
            // The organization does not exist in the database. Fetch it; the result arrives
            // through LoadCompletedReceiver.
            ESApp.instance.fetchOrganizationDetails(orgId, null)
        }
    }

    private fun openOrg() {
        // This guard makes calls made before loading has finished do nothing.
        if (this.hasFinishedLoading) {
            val org = ESApp.instance.daoSession.tenantDao.queryBuilder()
                .where(TenantDao.Properties.Id.eq(orgId)).unique()

            // Find the Activity to launch for this organization.
            val st = ESApp.instance.daoSession.selectedTenantDao.load(orgId)
            val activityClass: Class<*>

            // A missing record, a null flag or a false flag leads to OrgWidgetOnboardingActivity.
            // A true flag leads to OrgMainActivity when hasBologna is true, and otherwise (false
            // or null) to EventsActivity.
            if (st != null && st.hasShownWidgetOnboarding != null) {
                activityClass = if (st.hasShownWidgetOnboarding) {
                    if (org.hasBologna == true) {
                        OrgMainActivity::class.java
                    } else {
                        EventsActivity::class.java
                    }
                } else {
                    OrgWidgetOnboardingActivity::class.java
                }
            } else {
                activityClass = OrgWidgetOnboardingActivity::class.java
            }
            // The organization is marked as selected before the analytics events are logged and
            // the next activity starts.
            ESApp.instance.setSelectedOrg(org)

            // Record analytics information about the selection of the organization.
            Analytics.logEvent_organization_selected(org)
            Analytics.logEvent_organization_entered(org)

            val nextIntent = Intent(this, activityClass)
            nextIntent.putExtra("TenantID", orgId)
            nextIntent.putExtra("ContextTenantID", orgId)
            nextIntent.putExtra("JustDownloaded", true)

            // SelectedItemHref and OverrideTransition are copied only when the incoming intent
            // carries them.
            if (intent.hasExtra("SelectedItemHref")) {
                nextIntent.putExtra("SelectedItemHref", intent.getStringExtra("SelectedItemHref"))
            }
            if (intent.hasExtra("OverrideTransition")) {
                nextIntent.putExtra(
                    "OverrideTransition", intent.getStringExtra("OverrideTransition")
                )
            }

            // Open the organization.
            startActivity(nextIntent)
            // finishAffinity also closes the activities below this one in the task, so Back from
            // the organization screen does not return to the loader.
            finishAffinity()
        }
    }

    inner class LoadCompletedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing TenantID reads as 0, and broadcasts for any other organization are
            // ignored.
            if (intent.getLongExtra("TenantID", 0) != orgId) {
                return
            }

            if (intent.getBooleanExtra("Success", false)) {
                hasFinishedLoading = true
                openOrg()
            } else if (!hasFinishedLoading) {
                Extensions.toast(
                    this@OrgLoaderActivity, R.string.ErrorUnableToLoadOrg, Toast.LENGTH_LONG
                )
            }
        }
    }
}
