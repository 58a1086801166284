/*
 * Shows the widget onboarding screen for the org selected in ESApp, records in the local tenant
 * table that it has been seen, then hands off to that org's main screen. onCreate fills the
 * fragment stub, styles and labels the next button and writes the flag. Next, the home button and
 * back all lead to showShortcutPromptIfNecessary or close. When the shortcut prompt is enabled,
 * convertIcon decodes a branded icon on an IO coroutine and passes it to ShortcutPinTask on the
 * main thread, which relabels next and points it at close. close reads selectedOrg again to pick
 * the next activity and ends the task.
 */
package com.telrerix.eventsential.activity

import android.content.Intent
import android.content.pm.ShortcutManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.fragment.DashboardWidgetInfoFragment
import com.telrerix.eventsential.greendao.SelectedTenant
import com.telrerix.eventsential.util.ProductBranding
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class OrgWidgetOnboardingActivity : BaseActivity() {

    //region Properties
    lateinit var next: AppCompatButton

    /**
     * Determines whether or not to show the pinned shortcut prompt at the
     * end of onboarding.
     */
    private fun shouldShowShortcutPrompt(): Boolean {
        // Returns false as written, so next is labelled Done and a tap goes straight to close; the
        // shortcut path below runs only when this returns true.
        return false
    }
    //endregion

    //region Life Cycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_widget_onboarding)
        setUpStatusBar(ContextCompat.getColor(this, R.color.MaterialBackgroundColor))

        val selectedOrg = ESApp.instance.selectedOrg
        // With no selected org there is nothing to show or record, so the activity finishes before
        // the fragment or tenant row is touched.
        if (selectedOrg == null) {
            finish()
            return
        }

        val selectedTenantDao = ESApp.instance.daoSession.selectedTenantDao
        // Null here means no tenant row exists yet for this org id, and the else branch below
        // creates one.
        val selectedTenant = selectedTenantDao.load(selectedOrg.id)

        //show fragment...
        val fragment = DashboardWidgetInfoFragment()

        supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentStub,
                        fragment,
                        "WidgetInfoFragment")
                .commit()

        //display Next button
        next = findViewById(R.id.next)
        ViewCompat.setBackgroundTintList(next, ColorStateList.valueOf(
                ProductBranding.getProductBrandingColorDark(this))
        )
        if (shouldShowShortcutPrompt())
            next.setText(R.string.OrgOnboardingNext)
        else
            next.setText(R.string.OrgOnboardingDone)

        next.setOnClickListener { showShortcutPromptIfNecessary() }

        //mark onboarding complete
        try {
            if (selectedTenant != null) {
                // A null flag counts as not shown, and the row is updated only when the flag
                // actually changes, so reopening the screen does no extra write.
                if (selectedTenant.hasShownWidgetOnboarding == null
                        || !selectedTenant.hasShownWidgetOnboarding!!) {
                    selectedTenant.hasShownWidgetOnboarding = true
                    ESApp.instance.daoSession.selectedTenantDao.update(selectedTenant)
                }
            } else {
                // With no stored row, a new one keyed by the org id is built, and insertOrReplace
                // writes it over any row with the same key.
                val tenant = SelectedTenant(selectedOrg.id, true, Date(),
                        true, true)

                ESApp.instance.daoSession.selectedTenantDao.insertOrReplace(tenant)
            }
        } catch (th: Exception) {
            // A database failure is only logged, so onboarding still shows and the flag is tried
            // again the next time this screen opens.
            Timber.e(th, "Failed to update hasShownWidgetOnboarding flag")
        }
    }

    /**
     * Shows the prompt for creating a pinned shortcut when enabled;
     * otherwise closes onboarding.
     */
    private fun showShortcutPromptIfNecessary() {
        if (!shouldShowShortcutPrompt()) {
            close()
            return
        }

        try {
            val org = ESApp.instance.selectedOrg
            val appIconIdentifier = org?.appIconIdentifier
            val shortcutManager: ShortcutManager? = ESApp.instance.getSystemService(ShortcutManager::class.java)

            // Without a ShortcutManager or launcher support for pinning, this returns without
            // calling close, so the user stays on this screen.
            if (shortcutManager == null || !shortcutManager.isRequestPinShortcutSupported)
                return

            var iconResId = 0
            if (!appIconIdentifier.isNullOrBlank()) {
                // An identifier of "Gold" looks up the drawable branded_gold, and Locale.US keeps
                // the lowercasing independent of the device language. getIdentifier yields 0 when
                // no such drawable exists, which leads to close below.
                val resourceName = "branded_${appIconIdentifier.lowercase(Locale.US)}"
                iconResId = this.resources.getIdentifier(resourceName, "drawable", ESApp.instance.packageName)
            }

            if (iconResId != 0) {
                convertIcon(shortcutManager, iconResId)
            }
            else
                close()
        } catch (ex: Exception) {
            // Any failure while preparing the shortcut is logged and onboarding still closes.
            Timber.e(ex, "Failed to update dynamic shortcut")
            close()
        }
    }

    private fun convertIcon(shortcutManager: ShortcutManager, iconResId: Int) {
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            // decode the icon off the main thread, then request the shortcut on it
            val bitmap: Bitmap? = BitmapFactory.decodeResource(resources, iconResId)
            // ShortcutPinTask changes the next button, so it must run on the main thread. A null
            // bitmap from a failed decode skips the pin request but still switches the button to
            // Done.
            withContext(Dispatchers.Main) {
                ShortcutPinTask(bitmap, shortcutManager, this@OrgWidgetOnboardingActivity).execute()
            }
        }
    }

    internal fun close() {
        val org = ESApp.instance.selectedOrg
        val newIntent: Intent
        // Orgs with hasBologna set go to OrgMainActivity, which also gets JustDownloaded and any
        // SelectedItemHref or OverrideTransition found on this activity's intent. Other orgs, or
        // no org at all, go to EventsActivity with an id that is null when no org is selected.
        if (org?.hasBologna == true) {
            newIntent = Intent(this, OrgMainActivity::class.java)
            newIntent.putExtra("TenantID", org.id)
            newIntent.putExtra("ContextTenantID", org.id)
            newIntent.putExtra("JustDownloaded", true)

            if (intent.hasExtra("SelectedItemHref"))
                newIntent.putExtra("SelectedItemHref", intent.getStringExtra("SelectedItemHref"))
            if (intent.hasExtra("OverrideTransition"))
                newIntent.putExtra("OverrideTransition", intent.getStringExtra("OverrideTransition"))
        } else {
            newIntent = Intent(this, EventsActivity::class.java)
            newIntent.putExtra("TenantID", org?.id)
            newIntent.putExtra("ContextTenantID", org?.id)
        }
        startActivity(newIntent)
        // finishAffinity ends this activity along with those below it that share its affinity, so
        // back from the new screen does not return to onboarding.
        finishAffinity()
    }

    override fun onBackPressed() {
        // Back goes through close rather than the default finish, so leaving onboarding lands on
        // the org's screen.
        close()
    }
    //endregion

    //region Events
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The home button follows the same route as the next button.
                showShortcutPromptIfNecessary()
                return true
            }

            else ->
                return super.onOptionsItemSelected(item)
        }
    }
    //endregion
}
