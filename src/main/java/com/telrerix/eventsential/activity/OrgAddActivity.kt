/*
 * Lets the user find an organization to add, first by matching the typed text against locally
 * stored tenants and then, if nothing matches, by treating it as a preview code. onCreate loads
 * the candidate tenants once. The search action runs searchOrgs, which fills searchResults.
 * ResultsAdapter reads that same list directly. When nothing matches, tryPreviewCode checks local
 * events or calls verifyOrgPreviewCode or verifyEventPreviewCode, which do network work on an IO
 * coroutine and update the list on the main thread. Tapping a result calls addOrg, which records
 * the selection, starts OrgLoaderActivity and closes this screen.
 */
package com.telrerix.eventsential.activity

import android.animation.LayoutTransition
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.databinding.ActivityOrgaddBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.SelectedTenant
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao
import com.telrerix.eventsential.greendao.dao.TenantDao
import com.telrerix.eventsential.layout.SimpleLayoutTransition
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

class OrgAddActivity : BaseActivity() {
    private lateinit var binding: ActivityOrgaddBinding

    /**
     * Backing list for ResultsAdapter; every change must be followed by notifyDataSetChanged. Each
     * item's GroupedListItemType decides which grouped background its row draws.
     */
    val searchResults = ArrayList<GroupedListItem<Tenant>>()

    /**
     * Active tenants that are not already actively selected, sorted by name; loaded once in
     * onCreate, so every later search filters this snapshot.
     */
    private var eligibleSearchResults: List<Tenant> = ArrayList()

    private val resultsAdapter = ResultsAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityOrgaddBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setUpStatusBar(brandingColor)
        setUpActionBar(binding.toolbar.toolbar, brandingColor, false)

        binding.searchPane.setBackgroundColor(brandingColor)

        // A null event counts as a trigger because soft keyboards often send editor actions with
        // no KeyEvent. Returning true consumes the action even when the text is blank and nothing
        // is searched.
        binding.search.setOnEditorActionListener { _, i, event ->
            // If the search action or "Enter/Return" was pressed, perform the search action.
            if (i == EditorInfo.IME_ACTION_SEARCH || event == null || event.keyCode == KeyEvent.KEYCODE_ENTER) {
                if (binding.search.text == null || binding.search.text.isBlank()) {
                    // Do nothing.
                } else {
                    // The keyboard is dismissed first so the results list it would cover is
                    // visible.
                    val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputManager.hideSoftInputFromWindow(binding.search.windowToken, 0)
                    searchOrgs(binding.search.text.toString())
                }

                true
            } else {
                false
            }
        }

        binding.search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Results are cleared only when the field becomes empty; other edits leave the
            // previous results shown until the next search.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    Extensions.hide(binding.results)
                    searchResults.clear()
                    resultsAdapter.notifyDataSetChanged()
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        with(binding.results) {
            layoutManager = LinearLayoutManager(this@OrgAddActivity)
            adapter = resultsAdapter
            itemAnimator = DefaultItemAnimator()
        }

        binding.cancel.setOnClickListener { finish() }

        // The transition delays appearing children by 500 ms, so the results and no-results views
        // fade in after the keyboard has gone.
        val transition = SimpleLayoutTransition(false)
        transition.setStartDelay(LayoutTransition.APPEARING, 500)
        binding.container.layoutTransition = transition

        // Ids of tenants with an active selection are collected so the query below can exclude
        // them with notIn.
        val selectedTenants = ESApp.instance.daoSession
                .selectedTenantDao
                .queryBuilder()
                .where(SelectedTenantDao.Properties.IsActive.eq(true))
                .list()

        val selectedTenantIds = HashSet<Long>()
        for (selectedTenant in selectedTenants) {
            selectedTenantIds.add(selectedTenant.tenantId)
        }

        eligibleSearchResults = ESApp.instance.daoSession
                .tenantDao
                .queryBuilder()
                .where(TenantDao.Properties.IsActive.eq(true), TenantDao.Properties.Id.notIn(selectedTenantIds))
                .orderAsc(TenantDao.Properties.Name)
                .list()
    }

    /**
     * Shows the list in every case and toggles the empty message. A non-empty list scrolls back to
     * the top so a new search is not shown mid-scroll.
     */
    private fun updateListUI() {
        resultsAdapter.notifyDataSetChanged()
        Extensions.show(binding.results)

        if (searchResults.isEmpty()) {
            Extensions.show(binding.noResults)
        } else {
            binding.results.scrollToPosition(0)
            Extensions.hide(binding.noResults)
        }
    }

    private fun searchOrgs(query: String?) {
        if (query == null) {
            return
        }

        // Queries under 3 characters are rejected; the message template's "[n]" placeholder is
        // filled with the same limit.
        if (query.length < 3) {
            Extensions.toast(this, getString(R.string.ErrorSearchTermTooShort).replace("[n]", "3"))
            return
        }

        // Old results are cleared and the adapter notified before refilling, so the RecyclerView
        // never sees a size that disagrees with the list.
        searchResults.clear()
        resultsAdapter.notifyDataSetChanged()

        // Case-insensitive substring match on the tenant's toString text, with both sides
        // lowercased in Locale.ENGLISH so device-locale case rules cannot change the result. For
        // example, the query "arts" matches a tenant whose text is "City Arts Council". The first
        // match is marked FIRST_IN_GROUP and later ones MIDDLE_OF_GROUP.
        for (tenant in eligibleSearchResults) {
            if (tenant.toString().lowercase(Locale.ENGLISH).contains(query.lowercase(Locale.ENGLISH))) {
                if (searchResults.isEmpty()) {
                    searchResults.add(GroupedListItem(GroupedListItemType.FIRST_IN_GROUP, tenant))
                } else {
                    searchResults.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, tenant))
                }
            }
        }

        // The whole match list is passed to this helper before display.
        Tools.terminatePreviousGroupIfNecessary(searchResults)

        // A query with no name match falls through to the preview-code lookup instead of showing
        // an empty list.
        if (searchResults.isEmpty()) {
            tryPreviewCode(query)
        } else {
            updateListUI()
        }
    }

    // Allows searching for orgs/events by preview codes.
    private fun tryPreviewCode(previewCode: String) {
        // Only 8-character codes are looked up. For example, "abc" with no name match just shows
        // the no-results message and sends no network request.
        if (searchResults.isEmpty() && !previewCode.isBlank()) {
            if (previewCode.length != 8) {
                Extensions.show(binding.noResults)
            } else {
                Timber.v("Performing lookup for preview code $previewCode")

                if (previewCode.startsWith("9")) { // Org preview codes always start with 9.
                    verifyOrgPreviewCode(previewCode)
                } else {
                    // Check local database for existing events that may match the preview code the user entered.
                    try {
                        // Each local event carrying this preview code adds its tenant as a
                        // single-item group, with no network call. Only when no event matches is
                        // the server asked.
                        val eventsFromPreviewCode = ESApp.instance.daoSession
                                .eventDao
                                .queryBuilder()
                                .where(
                                        EventDao.Properties.PreviewCode.isNotNull(),
                                        EventDao.Properties.PreviewCode.eq(previewCode)
                                ).list()

                        if (eventsFromPreviewCode.isNullOrEmpty()) {
                            verifyEventPreviewCode(previewCode)
                        } else {
                            var org: Tenant

                            for (event in eventsFromPreviewCode) {
                                org = event.tenant

                                searchResults.add(GroupedListItem(
                                        GroupedListItemType.ONLY_ITEM_IN_GROUP,
                                        org
                                ))
                            }

                            updateListUI()
                        }
                    } catch (e: Exception) {
                        // Any exception from the local lookup or from building the list ends here
                        // with a no-match toast.
                        val errorMessage = "More than one event was found matching preview code [$previewCode]"
                        Timber.w(errorMessage)
                        Extensions.toast(this@OrgAddActivity, R.string.EventCodeNoMatch)
                    }

                }
            }
        }
    }

    /**
     * Shows a loading dialog under a fixed tag, fetches the org on an IO coroutine and then
     * switches to the main thread. The tag is what lets the main-thread block find and dismiss it.
     * A failed request or parse leaves org null and shows the no-results message. A found org is
     * only listed here; nothing is written to the database.
     */
    private fun verifyOrgPreviewCode(previewCode: String) {
        LoadingDialogFragment.newInstance(getString(R.string.DialogMessageLoading))
                .show(supportFragmentManager, "LoadingDialogFragment")

        CoroutineScope(Dispatchers.IO).launch {
            // Send API request to verify the org preview code.
            var org: Tenant? = null

            try {
                val result = NetworkDelegate.verifyPreviewOrganizationContent(this@OrgAddActivity, previewCode)

                if (result.success) {
                    // Parsing happens only on a successful result; result.data is cast safely, so
                    // a non-String payload is passed as null.
                    org = ESApp.instance.parseOrganization(result.data as? String, previewCode)
                }
            } catch (e: Exception) {
                val errorMessage = "Exception caught while attempting to parse preview org verification response"
                Timber.e(e, errorMessage)
            }

            // The view changes and searchResults updates must run on the main thread.
            // dismissAllowingStateLoss avoids a crash if the activity's state was already saved
            // while the request ran.
            withContext(Dispatchers.Main) {
                (supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as? DialogFragment)
                        ?.dismissAllowingStateLoss()

                // Copied into a val so it can be smart-cast; the captured var cannot be.
                val foundOrg = org
                if (foundOrg != null) {
                    searchResults.add(GroupedListItem(GroupedListItemType.ONLY_ITEM_IN_GROUP, foundOrg))
                    updateListUI()
                } else {
                    Timber.w("No organization found matching preview code [$previewCode]")
                    Extensions.show(binding.noResults)
                }
            }
        }
    }

    private fun verifyEventPreviewCode(previewCode: String) {
        LoadingDialogFragment.newInstance(getString(R.string.DialogMessageLoading))
                .show(supportFragmentManager, "LoadingDialogFragment")

        // Same dialog and coroutine pattern as the org lookup, but the response may embed an
        // organization that is saved locally before the event is parsed. Any exception in the
        // outer try leaves event null, and the user sees a no-match toast.
        CoroutineScope(Dispatchers.IO).launch {
            // Send API request to verify the event preview code.
            var event: Event? = null
            var json: JSONObject?

            try {
                val result = NetworkDelegate.verifyPreviewEvent(this@OrgAddActivity, previewCode)

                // result.data is cast without a safe check; a non-String payload throws and is
                // handled by the outer catch.
                json = JSONObject(result.data as String)

                // Check whether the embedded JSON contains an org that we haven't seen before.
                // If so, add that org to the database as well.
                if (json.has("organization")) {
                    // The embedded org is handled in its own try, so a bad org block is logged
                    // without stopping the event parse below.
                    try {
                        val jsonOrg = json.optJSONObject("organization")
                        if (jsonOrg == null) {
                            val message = "Failed to parse embedded organization details"
                            Timber.e(message)
                        }

                        val org = ESApp.instance.parseOrganization(jsonOrg.toString(), null)
                        val tenantId = org?.id
                        // The tenant is inserted only if its id is not already in the tenant
                        // table, and a SelectedTenant row is created only if none exists for that
                        // tenant id. This keeps repeated lookups from adding duplicates.
                        if (org != null && tenantId != null) {
                            if (ESApp.instance.daoSession.tenantDao.load(tenantId) == null) {
                                ESApp.instance.daoSession.tenantDao.insert(org)
                            }

                            if (ESApp.instance.daoSession
                                            .selectedTenantDao
                                            .queryBuilder()
                                            .where(SelectedTenantDao.Properties.TenantId.eq(tenantId))
                                            .unique() == null) {
                                val selectedTenant = SelectedTenant(tenantId, true, Date(), true, false)
                                ESApp.instance.daoSession.selectedTenantDao.insert(selectedTenant)
                            }
                        }
                    } catch (e: Exception) {
                        val message = "Failed to parse embedded organization details"
                        Timber.e(e, message)
                    }
                }

                // optLong returns 0 when "organizationID" is absent, so the event is parsed with
                // tenant id 0 in that case.
                event = ESApp.instance.parseAbbreviatedEvent(json, json.optLong("organizationID"))
            } catch (e: Exception) {
                val errorMessage = "Exception caught while attempting to parse preview event verification response"
                Timber.e(e, errorMessage)
            }

            withContext(Dispatchers.Main) {
                (supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as? DialogFragment)
                        ?.dismissAllowingStateLoss()

                val foundEvent = event
                if (foundEvent != null) {
                    // The result row shows the event's tenant, not the event, because this screen
                    // only adds organizations.
                    searchResults.add(GroupedListItem(GroupedListItemType.ONLY_ITEM_IN_GROUP, foundEvent.tenant))
                    updateListUI()
                } else {
                    Extensions.toast(this@OrgAddActivity, R.string.EventCodeNoMatch)
                }
            }
        }
    }

    /**
     * Reactivates an existing selection row found by orgId, flagging it modified, or inserts a new
     * one. It then calls ESAccountManager.updateSelectedOrgs and hands over to OrgLoaderActivity
     * with the tenant id. finish() keeps this search screen off the back stack.
     */
    private fun addOrg(orgId: Long) {
        val selectedTenantDao = ESApp.instance.daoSession.selectedTenantDao
        val existingSelectedTenant = selectedTenantDao.load(orgId)
        if (existingSelectedTenant != null) {
            existingSelectedTenant.isActive = true
            existingSelectedTenant.isModified = true

            selectedTenantDao.update(existingSelectedTenant)
        } else {
            val selectedTenant = SelectedTenant(orgId, true, Date(), true, false)
            selectedTenantDao.insertOrReplace(selectedTenant)
        }

        ESAccountManager.updateSelectedOrgs(this)

        val intent = Intent(this@OrgAddActivity, OrgLoaderActivity::class.java)
        intent.putExtra("TenantID", orgId)
        intent.putExtra("IsAddingSecondaryOrg", true)

        startActivity(intent)
        finish()
    }

    /**
     * The toolbar's home button closes the screen, just like the cancel button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Reads searchResults directly, so it holds no state of its own and depends on callers
     * notifying it after each change.
     */
    private inner class ResultsAdapter : RecyclerView.Adapter<ResultHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ResultHolder {
            return ResultHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.listitem_myorgs, viewGroup, false))
        }

        override fun onBindViewHolder(resultHolder: ResultHolder, i: Int) {
            resultHolder.bindResult(searchResults[i])
        }

        override fun getItemCount(): Int {
            return searchResults.size
        }

        override fun getItemId(position: Int): Long {
            // A tenant with a null id reports -1 as its item id.
            return searchResults[position].item.id ?: -1
        }
    }

    /**
     * Binds one tenant row and turns a tap into addOrg for the tenant bound last.
     */
    private inner class ResultHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val name = itemView.findViewById<TextView>(R.id.name)
        private val icon = itemView.findViewById<RoundedImageView>(R.id.icon)
        /**
         * Pixel size from the dimen resource, rounded, used to request an icon no larger than the
         * view.
         */
        private val iconSize = resources.getDimension(R.dimen.myorgs_icon_size).roundToInt()

        private val backgroundTop = itemView.findViewById<View>(R.id.backgroundTop)
        private val backgroundBottom = itemView.findViewById<View>(R.id.backgroundBottom)
        private val divider = itemView.findViewById<View>(R.id.divider)

        private val topPadding = itemView.findViewById<View>(R.id.topPadding)

        private var item: GroupedListItem<Tenant>? = null
        private var org: Tenant? = null

        init {
            itemView.setOnClickListener {
                // A tap on a row whose bind returned early has no org and is ignored.
                val tenant = org ?: return@setOnClickListener
                addOrg(tenant.id)
            }
        }

        fun bindResult(newItem: GroupedListItem<Tenant>) {
            item = newItem

            org = newItem.item

            // An item without a tenant returns before any view is updated.
            if (org == null) {
                return
            }

            Tools.setGroupedListItemViews(newItem.type, backgroundTop, backgroundBottom, divider, topPadding)

            val iconUrl = org!!.iconUrl
            // The literal string "null" is treated the same as a missing or blank URL.
            if (iconUrl.isNullOrBlank() || iconUrl == "null") {
                Extensions.makeInvisible(icon)
            } else {
                // mutateBackground(true) makes RoundedImageView round the background as well as
                // the image.
                icon.mutateBackground(true)
                Extensions.show(icon)

                // If getInstance returns null, the safe calls skip loading and the icon stays
                // visible but unloaded.
                PicassoHttp.getInstance(this@OrgAddActivity)
                        ?.load(Extensions.withMaxSize(iconUrl, iconSize))
                        ?.into(icon)
            }

            Extensions.showText(name, org!!.name)
        }
    }
}
