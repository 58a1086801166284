/*
 * Lets a signed-in user re-enable the inactive identities they hold with one identity source.
 * onCreate loads the source named by the "SourceID" extra and shows its title and instructions. It
 * then adds one checkbox per inactive identity of that source and records each box in
 * checkedIdentities under the identity's id. The submit listener reads that map, so the boxes must
 * be built before the button is pressed. relink shows a loading dialog and sends the ids from a
 * background coroutine. Back on the main thread it dismisses the dialog, then finishes on success
 * or shows a toast on failure.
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
import com.telrerix.eventsential.fragment.dismissLoadingDialog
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
 * Relinks the inactive identities of one identity source ("SourceID"), however they were linked
 * before, as the profile sends every relink here; the source's own email instructions say what
 * the user must have.
 */
class OrgIdentityRelinkEmailActivity : BaseActivity() {

    /**
     * Identity id to its checkbox, filled once in onCreate; the submit listener sends the keys
     * whose box is still checked at that moment.
     */
    private val checkedIdentities = HashMap<String, CheckBox>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_org_identities)
        // A request started before recreation no longer closes the restored loading dialog.
        if (savedInstanceState != null) dismissLoadingDialog(supportFragmentManager)
        setUpActionBar(findViewById<Toolbar>(R.id.toolbar), ProductBranding.getProductBrandingColor(this), false)

        // A missing extra reads as 0L, and greenDAO's load returns null when no row has the id, so
        // the branch below covers both an absent extra and an unknown source.
        val source = ESApp.instance.daoSession.identitySourceDao.load(intent.getLongExtra("SourceID", 0L))
        if (source == null) {
            Timber.e("Identity source not found")
            toast(R.string.ProfileEditAccountLinkInvalidConfig)
            finish()
            return
        }
        // Both texts fall back to string resources when the source leaves them null.
        title = source.profileCardTitle ?: getString(R.string.ProfileEditAccountLinkTitle)
        findViewById<TextView>(R.id.instructions).text =
            source.emailInstructions ?: getString(R.string.OrgIdentityRelinkInstructions)

        // Only rows of this source with IsActive false are offered; if there are none the
        // container stays empty and the button sends nothing.
        val identities: List<OrgExternalIdentity> = ESApp.instance.daoSession.orgExternalIdentityDao.queryBuilder()
            .where(OrgExternalIdentityDao.Properties.SourceId.eq(source.sourceId),
                OrgExternalIdentityDao.Properties.IsActive.eq(false))
            .list()
        val container = findViewById<LinearLayout>(R.id.identitiesContainer)
        for (identity in identities) {
            val box = CheckBox(this)
            // An identity with no email address is labelled by its authIdentifier instead.
            box.text = identity.emailAddress ?: identity.authIdentifier
            // Every former link is offered for relinking, so all start checked.
            box.isChecked = true
            container.addView(box)
            checkedIdentities[identity.id] = box
        }

        val submit = findViewById<AppCompatButton>(R.id.submitButton)
        submit.setText(R.string.ProfileEditAccountLinkLinkButton)
        ViewCompat.setBackgroundTintList(submit, ColorStateList.valueOf(ProductBranding.getProductBrandingColorDark(this)))
        submit.setOnClickListener {
            // HashMap order is not kept, so ids go out in no fixed order; with three boxes and the
            // middle one unchecked, two ids are sent.
            val ids = checkedIdentities.filterValues { it.isChecked }.keys.toList()
            // An empty selection sends no request and shows neither dialog nor message.
            if (ids.isNotEmpty()) relink(source.tenantId, ids)
        }
    }

    private fun relink(tenantId: Long, ids: List<String>) {
        LoadingDialogFragment.newInstance(getString(R.string.DialogMessagePleaseWait))
            .show(supportFragmentManager, "LoadingDialogFragment")
        // The request runs on the IO dispatcher; dismissing the dialog, finish and toast must run
        // on Main, hence the withContext below.
        CoroutineScope(Dispatchers.IO).launch {
            val response = ESAccountManager.relinkOrganizationIdentities(this@OrgIdentityRelinkEmailActivity, tenantId, ids)
            withContext(Dispatchers.Main) {
                (supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as? LoadingDialogFragment)
                    ?.dismissAllowingStateLoss()
                if (response.success) {
                    finish()
                } else {
                    Timber.e("Failed to relink identities: ${response.statusCode}")
                    // Constants.SC_OFFLINE gets the no-connection message, and every other failing
                    // status gets the generic link-failed one.
                    toast(if (response.statusCode == Constants.SC_OFFLINE) R.string.ErrorNoConnection else R.string.ProfileEditAccountLinkFailed)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow closes this screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
