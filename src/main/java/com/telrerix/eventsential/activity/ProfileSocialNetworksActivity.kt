/*
 * Lists the external identity providers stored locally, each with the name of the user's linked
 * identity or a not-configured label, and routes a row tap to login, unlinking or configuration.
 * onResume calls setUpView, which reloads providers and identities from the DAO session each time,
 * so changes made in the launched activities show on return. If no providers are stored, setUpView
 * fetches them from the API once and then calls itself again. The providers list and the
 * userExternalIdentities map are shared with ProvidersAdapter, and the tags it puts on each row
 * are what the click listener reads.
 */
package com.telrerix.eventsential.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.fragment.dismissLoadingDialog
import com.telrerix.eventsential.greendao.ExternalIdentityProvider
import com.telrerix.eventsential.greendao.UserExternalIdentity
import com.telrerix.eventsential.greendao.dao.UserExternalIdentityDao
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.ProductBranding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.greendao.DaoException

import timber.log.Timber

class ProfileSocialNetworksActivity : BaseActivity() {

    private lateinit var listView: ListView
    private lateinit var noItems: TextView

    /**
     * The same list instance is handed to the adapter, so setUpView refills it in place and only
     * needs notifyDataSetChanged afterwards.
     */
    private val providers: ArrayList<ExternalIdentityProvider> = ArrayList()
    private var adapter: ProvidersAdapter? = null

    /**
     * Keyed by identity name; the adapter looks rows up by provider name and the unlink prompt by
     * the name it was shown, so an identity only appears when the two names match.
     */
    val userExternalIdentities = HashMap<String, UserExternalIdentity>()

    /**
     * Set once the first provider fetch finishes, whatever its result. An empty DAO then shows the
     * noItems text instead of fetching again on every resume.
     */
    var hasCheckedNetwork: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profile_socialnetworks)
        // A request started before recreation no longer closes the restored loading dialog.
        if (savedInstanceState != null) dismissLoadingDialog(supportFragmentManager)

        listView = findViewById(R.id.listView)
        noItems = findViewById(R.id.noItems)

        setUpActionBar(findViewById<Toolbar>(R.id.toolbar), ProductBranding.getProductBrandingColor(this), false)

        // Row data comes from the view tags written in ProvidersAdapter.getView, not from the
        // adapter item.
        listView.setOnItemClickListener { _, view, _, _ ->
            val auth: String? = view.getTag(R.id.auth) as? String
            val name: String? = view.getTag(R.id.name) as? String
            val provider: String? = view.getTag(R.id.provider) as? String
            val helpUrl: String? = view.getTag(R.id.url) as? String

            var existingIdentity: UserExternalIdentity? = null

            // Without both values the lookup is skipped and existingIdentity stays null, so a
            // HigherLogic row goes to login rather than to the unlink prompt.
            if (!auth.isNullOrBlank() && !name.isNullOrBlank()) {
                try {
                    existingIdentity = ESApp.instance.daoSession
                        .userExternalIdentityDao
                        .queryBuilder()
                        .where(
                            UserExternalIdentityDao.Properties.Auth.eq(auth),
                            UserExternalIdentityDao.Properties.Name.eq(name)
                        )
                        .unique()
                } catch (e: DaoException) {
                    // unique() throws when more than one stored identity matches auth and name;
                    // the tap is then ignored.
                    Timber.e(e, "User provider record was not unique")
                    return@setOnItemClickListener
                }
            }

            // A null auth compares as false here, so such a row falls through to the configuration
            // screen.
            val isHigherLogic: Boolean = auth.equals("HigherLogic", ignoreCase = true)

            if (isHigherLogic) {
                if (existingIdentity != null) {
                    displayUnlinkPrompt(existingIdentity.name)
                } else {
                    val intent = Intent(this@ProfileSocialNetworksActivity, HLLoginActivity::class.java).apply {
                        putExtra("Provider", provider)
                        putExtra("AutoLinkProfile", true)
                    }
                    startActivity(intent)
                }
            } else {
                // All non-HigherLogic providers open the configuration screen, whether linked or
                // not.
                val intent = Intent(this@ProfileSocialNetworksActivity, ProfileSocialNetworkConfigActivity::class.java).apply {
                    putExtra("Name", name)
                    putExtra("Auth", auth)
                    putExtra("Help", helpUrl)
                }
                startActivity(intent)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        if (!ESAccountManager.isLoggedIn(this@ProfileSocialNetworksActivity)) {
            Timber.e("Not logged in; finishing activity")
            finish()
            return
        }

        // Runs on every resume, not only the first, so rows reflect what the login or
        // configuration screens stored.
        setUpView()
    }

    /**
     * Finishes the activity when no account id exists; otherwise shows providers, an empty
     * message, or starts a fetch.
     */
    fun setUpView() {
        val context: Context = this@ProfileSocialNetworksActivity
        val accountInfo = ESAccountManager.getAccountInfo(context)

        if (accountInfo == null || accountInfo.id.isNullOrBlank()) {
            Timber.e("Account info not found; finishing activity")
            finish()
            return
        }

        val identityProviders = ESApp.instance.daoSession
            .externalIdentityProviderDao
            .loadAll()

        // Empty DAO before any fetch: fetch and return. The fetch sets hasCheckedNetwork before
        // calling back here, which stops a second fetch.
        if (identityProviders.isEmpty() && !hasCheckedNetwork) {
            fetchIdentityProviders()
            return
        }

        if (identityProviders.isNotEmpty()) {
            providers.clear()
            providers.addAll(identityProviders)

            userExternalIdentities.clear()

            // Identities with blank names are dropped because the map is keyed by name.
            ESApp.instance.daoSession
                .userExternalIdentityDao
                .loadAll()
                .filter { !it.name.isNullOrBlank() }
                .forEach { userExternalIdentities[it.name] = it }

            // The adapter is built on the first non-empty load only; later loads reuse it over the
            // same providers list.
            if (adapter == null) {
                adapter = ProvidersAdapter(this@ProfileSocialNetworksActivity,
                    R.layout.listitem_profile_externalidentityprovider,
                    providers
                )
                listView.adapter = adapter
            } else {
                adapter!!.notifyDataSetChanged()
            }

            listView.show()
            noItems.hide()
        } else {
            listView.hide()
            noItems.show()
        }
    }

    /**
     * The response is not inspected; whatever the call left in the DAO decides what setUpView
     * shows next.
     */
    private fun fetchIdentityProviders() {
        val message: String = getString(R.string.DialogMessageLoading)
        val loadingDialog: LoadingDialogFragment = LoadingDialogFragment.newInstance(message)
        loadingDialog.show(supportFragmentManager, "LoadingDialogFragment")

        // The request runs on the IO dispatcher; dialog and view work switch back to Main.
        lifecycleScope.launch(Dispatchers.IO) {
            val response: NetworkResponse = ESAccountManager.pullExternalIdentityProvidersFromAPI(this@ProfileSocialNetworksActivity)
            withContext(Dispatchers.Main) {
                (supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as? LoadingDialogFragment)?.dismissAllowingStateLoss()
                hasCheckedNetwork = true
                setUpView()
            }
        }
    }

    /**
     * Shows a confirm dialog whose message has its "[name]" placeholder replaced by the provider
     * name.
     */
    private fun displayUnlinkPrompt(providerName: String) {
        val dialog = MultiButtonDialogFragment.newInstance()
        val args = Bundle()

        args.putInt("iconId", 0)
        args.putString("title", getString(R.string.ProfileExternalIdentityUnlinkDialogTitle))
        args.putString(
            "message",
            getString(R.string.ProfileExternalIdentityUnlinkDialogMessage).replace("[name]", providerName)
        )
        args.putString("yesButtonText", getString(R.string.ProfileExternalIdentityUnlinkOKButton))
        args.putString("noButtonText", getString(android.R.string.cancel))

        dialog.arguments = args

        val listener: MultiButtonDialogFragmentListener = object : MultiButtonDialogFragmentListener {
            override fun onPositiveActionSelected() {
                // The identity is looked up by name when the user confirms; if it is gone, the
                // dialog just closes.
                userExternalIdentities[providerName]?.let { deleteIdentity(it) }
                closeDialog()
            }

            override fun onNegativeActionSelected() {
                closeDialog()
            }

            override fun onNeutralActionSelected() {}
        }

        dialog.setListener(listener)
        dialog.show(supportFragmentManager, "YesNoDialogFragment")
    }

    /**
     * Finds the prompt by its tag; any exception while dismissing is logged and ignored.
     */
    private fun closeDialog() {
        try {
            val unlinkDialog = supportFragmentManager
                .findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
            unlinkDialog?.dismiss()
        } catch (e: Exception) {
            Timber.w("Could not close dialog fragment")
        }
    }

    private fun deleteIdentity(identity: UserExternalIdentity) {
        val message: String = getString(R.string.DialogMessageUnlinkingSocialNetwork)
        val loadingDialog: LoadingDialogFragment = LoadingDialogFragment.newInstance(message.replace("[name]",
            identity.name))
        loadingDialog.show(supportFragmentManager, "LoadingDialogFragment")

        lifecycleScope.launch(Dispatchers.IO) {
            // The result is ignored; setUpView reloads from the DAO, so the row shows whatever
            // deleteExternalIdentity left stored.
            val response: NetworkResponse = ESAccountManager.deleteExternalIdentity(this@ProfileSocialNetworksActivity, identity.id)
            withContext(Dispatchers.Main) {
                (supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as? LoadingDialogFragment)?.dismissAllowingStateLoss()
                setUpView()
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

    /**
     * Builds provider rows with the linked identity's external name, using the activity's
     * userExternalIdentities map.
     */
    private inner class ProvidersAdapter(private val ctx: Context, private val resource: Int, items: ArrayList<ExternalIdentityProvider>)
        : ArrayAdapter<ExternalIdentityProvider>(ctx, resource, items) {

            private val inflater: LayoutInflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val entry: ExternalIdentityProvider
                val childLayout: LinearLayout

                try {
                    // A missing item or a failing getItem yields an empty LinearLayout that
                    // carries no tags.
                    entry = getItem(position) ?: return LinearLayout(ctx)
                } catch (e: Exception) {
                    return LinearLayout(ctx)
                }

                var isConfigured: Boolean = true

                // New rows wrap the inflated layout in a LinearLayout; recycled rows are reused,
                // and their text and tags are overwritten below.
                if (convertView == null) {
                    childLayout = LinearLayout(ctx)
                    inflater.inflate(resource, childLayout, true)
                } else {
                    childLayout = convertView as LinearLayout
                }

                val label: TextView = childLayout.findViewById(R.id.label)
                val value: TextView = childLayout.findViewById(R.id.value)

                val userIdentity: UserExternalIdentity? = userExternalIdentities[entry.name]

                label.text = entry.name

                // An identity with a blank external name counts as not configured, the same as
                // having no identity.
                if (userIdentity != null && !userIdentity.externalName.isNullOrBlank()) {
                    value.text = userIdentity.externalName
                } else {
                    value.setText(R.string.ProfileExternalIdentityNotConfigured)
                    isConfigured = false
                }

                // These tags are what the click listener in onCreate reads back.
                childLayout.setTag(R.id.auth, entry.auth)
                childLayout.setTag(R.id.name, entry.name)
                childLayout.setTag(R.id.provider, entry.provider)
                childLayout.setTag(R.id.url, entry.helpUrl)
                childLayout.setTag(R.id.isConfigured, isConfigured)

                return childLayout
            }
        }
}
