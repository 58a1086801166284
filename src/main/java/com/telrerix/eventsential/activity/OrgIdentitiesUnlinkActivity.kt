/*
 * Loads the identity source named by the Intent and lists its active linked identities as check
 * boxes, which start unchecked. Submit collects the checked ids and calls unlink. unlink shows a
 * loading dialog, sends the removal on an IO coroutine, then returns to the main thread to dismiss
 * the dialog and either close the screen or report the failure. A missing source closes the screen
 * before anything is built.
 */
package com.telrerix.eventsential.activity

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.MenuItem
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.greendao.OrgExternalIdentity
import com.telrerix.eventsential.greendao.dao.OrgExternalIdentityDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.ProductBranding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Lists the active identities linked through one identity source ("SourceID") so the user can
 * choose which to unlink, when there is more than one.
 */
class OrgIdentitiesUnlinkActivity : BaseActivity() {

    /**
     * Maps each identity id to its box; filled once in onCreate and read only by the submit
     * listener.
     */
    private val checkedIdentities = HashMap<String, CheckBox>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_org_identities)
        setUpActionBar(findViewById<Toolbar>(R.id.toolbar), ProductBranding.getProductBrandingColor(this), false)

        // A missing SourceID reads as 0L; if no source loads, the screen closes with the
        // invalid-configuration toast.
        val source = ESApp.instance.daoSession.identitySourceDao.load(intent.getLongExtra("SourceID", 0L))
        if (source == null) {
            Timber.e("Identity source not found")
            toast(R.string.ProfileEditAccountLinkInvalidConfig)
            finish()
            return
        }
        title = source.profileCardTitle ?: getString(R.string.ProfileEditAccountLinkTitle)
        findViewById<TextView>(R.id.instructions).setText(R.string.OrgIdentitiesUnlinkInstructions)

        val identities: List<OrgExternalIdentity> = ESApp.instance.daoSession.orgExternalIdentityDao.queryBuilder()
            .where(OrgExternalIdentityDao.Properties.SourceId.eq(source.sourceId),
                OrgExternalIdentityDao.Properties.IsActive.eq(true))
            .list()
        val container = findViewById<LinearLayout>(R.id.identitiesContainer)
        for (identity in identities) {
            val box = CheckBox(this)
            // Shown by what the identity was linked with, as on the profile's account link card.
            box.text = if (identity.linkMethod == "EmailLookup") identity.emailAddress else identity.authIdentifier
            container.addView(box)
            checkedIdentities[identity.id] = box
        }

        val submit = findViewById<AppCompatButton>(R.id.submitButton)
        submit.setText(R.string.ProfileEditAccountUnlinkDialogYesButton)
        ViewCompat.setBackgroundTintList(submit, ColorStateList.valueOf(ProductBranding.getProductBrandingColorDark(this)))
        submit.setOnClickListener {
            // For example, if the first and third of three boxes are checked, ids holds those two
            // identity ids, in HashMap order rather than screen order.
            val ids = checkedIdentities.filterValues { it.isChecked }.keys.toList()
            // With nothing checked, the click sends no request and shows no message.
            if (ids.isNotEmpty()) unlink(source.tenantId, ids)
        }
    }

    private fun unlink(tenantId: Long, ids: List<String>) {
        // The main-thread block below finds this dialog again by the same tag in order to dismiss
        // it.
        LoadingDialogFragment.newInstance(getString(R.string.ProfileEditAccountUnlinking))
            .show(supportFragmentManager, "LoadingDialogFragment")
        CoroutineScope(Dispatchers.IO).launch {
            // The request runs off the main thread, with the activity passed as its context.
            val response = ESAccountManager.removeOrganizationIdentities(this@OrgIdentitiesUnlinkActivity, tenantId, ids)
            // The dialog, the toast and finish must run on the main thread, so the result is
            // handled there.
            withContext(Dispatchers.Main) {
                (supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as? LoadingDialogFragment)
                    ?.dismissAllowingStateLoss()
                // A failure keeps the screen open with the boxes as they were, so pressing submit
                // again retries.
                if (response.success) {
                    finish()
                } else {
                    Timber.e("Failed to unlink identities: ${response.statusCode}")
                    // Offline gets the no-connection text; every other failure gets the generic
                    // unlink-failed text.
                    toast(if (response.statusCode == Constants.SC_OFFLINE) R.string.ErrorNoConnection else R.string.ProfileEditAccountUnlinkFailed)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
