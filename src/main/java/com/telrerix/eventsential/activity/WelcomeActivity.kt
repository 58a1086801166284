/*
 * Drives the first screen a signed-out user sees: it either sends someone with a stored profile
 * straight on to their organizations, or lets them search cached events and organizations, or look
 * up an 8-character preview code. Search runs as SQL LIKE queries on the greenDAO event and tenant
 * tables; matches are grouped into one SearchResult per organization in the shared searchResults
 * list, which ResultsAdapter and ResultHolder render. Preview codes that match no local row are
 * checked over the network on an IO coroutine, then handed back to the main thread through
 * showPreviewEvent or showPreviewOrg. A broadcast receiver, registered only between onResume and
 * onPause, opens an organization named in the stored install referrer.
 */
package com.telrerix.eventsential.activity

import android.animation.LayoutTransition
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.databinding.ActivityOnboardingWelcomeBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.SelectedTenant
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao
import com.telrerix.eventsential.greendao.dao.TenantDao
import com.telrerix.eventsential.layout.SimpleLayoutTransition
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.ProductBranding
import com.telrerix.eventsential.util.SettingsManager
import com.telrerix.eventsential.util.Tools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.greendao.query.WhereCondition
import org.json.JSONObject
import timber.log.Timber
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Calendar
import java.util.Date
import java.util.Formatter
import java.util.Locale
import java.util.StringTokenizer
import kotlin.math.roundToInt

/**
 * Search mode is a UI state toggled by enterSearchMode and exitSearchMode; the results list, the
 * no-results view and the position of the search box all depend on it.
 */
class WelcomeActivity : BaseActivity() {

    private lateinit var binding: ActivityOnboardingWelcomeBinding
    private lateinit var installReferrerReceiver: InstallReferrerReceiver
    /**
     * True between enterSearchMode and exitSearchMode; onResume and onBackPressed read it to
     * decide what to show or do.
     */
    private var inSearchMode = false
    /**
     * Backing list for ResultsAdapter. It is replaced in place, never reassigned, because the
     * adapter reads it by position and only learns of changes through notifyDataSetChanged.
     */
    private val searchResults = ArrayList<SearchResult>()
    private val resultsAdapter = ResultsAdapter()
    /**
     * Shared buffer behind formatter. Every ResultHolder writes through the same pair, so callers
     * clear the buffer with setLength(0) before each use to keep earlier output from piling up.
     */
    private val formatterSb = StringBuilder()
    private val formatter = Formatter(formatterSb)

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOnboardingWelcomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setUpStatusBar(ContextCompat.getColor(this, R.color.MaterialBackgroundColor))

        installReferrerReceiver = InstallReferrerReceiver()

        // The editor action listener just delegates, so all Enter and search-key handling stays in
        // onSearchKey.
        @Suppress("RedundantLambdaArrow")
        binding.search.setOnEditorActionListener { v, actionId, event ->
            return@setOnEditorActionListener onSearchKey(v, actionId, event)
        }

        binding.search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Clearing the text empties and hides the result list but leaves search mode on; only
            // back or exitSearchMode restores the welcome layout.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isBlank()) {
                    Extensions.hide(binding.results)
                    searchResults.clear()
                    resultsAdapter.notifyDataSetChanged()
                }
            }
        })

        binding.results.layoutManager = LinearLayoutManager(this)
        binding.results.adapter = resultsAdapter
        binding.results.itemAnimator = DefaultItemAnimator()

        // A tap only changes the layout the first time; later taps while already in search mode do
        // nothing here.
        binding.search.setOnClickListener {
            if (!inSearchMode) {
                enterSearchMode()
            }
        }
        binding.search.setBackgroundResource(ProductBranding.getSearchBoxBackgroundResId())
        // Tints the login button with the dark branding color so it matches the product theme set
        // by ProductBranding.
        ViewCompat.setBackgroundTintList(
                binding.login,
                ColorStateList.valueOf(ProductBranding.getProductBrandingColorDark(this)))
        // The AccountAction extra tells the chooser which flow to run; here it is always the login
        // flow.
        binding.login.setOnClickListener {
            val intent = Intent(this, AccountLoginChooserActivity::class.java)
            intent.putExtra("AccountAction", "AccountLogin")
            startActivity(intent)
        }

        // Views appearing inside the transition container start animating after a 500 ms delay, so
        // the welcome content fades in after the layout settles.
        val transition = SimpleLayoutTransition()
        transition.setStartDelay(LayoutTransition.APPEARING, 500)
        binding.transitionContainer.layoutTransition = transition
    }

    /**
     * Decides on every resume whether this screen should stay: a stored profile with active
     * organizations is forwarded elsewhere and this activity finishes.
     */
    override fun onResume() {
        super.onResume()
        // Registered here and unregistered in onPause, so install-referrer updates are handled
        // only while this screen is in the foreground.
        registerReceiver(installReferrerReceiver, IntentFilter("RD_Palermo_InstallReferrerUpdated"))

        // Clears any event selection left over from a screen the user came back from.
        ESApp.getInstance().setSelectedEvent(null)

        if (ESAccountManager.getMyProfile(this) != null) {
            // Collects the tenant IDs the user has marked active. A null IsActive is excluded by
            // the isNotNull check as well as by the equality test.
            val activeTenantIds = ESApp.getInstance().daoSession.selectedTenantDao.queryBuilder()
                    .where(SelectedTenantDao.Properties.IsActive.isNotNull,
                            SelectedTenantDao.Properties.IsActive.eq(true))
                    .list().map { it.tenantId }.toSet()
            // Counts tenants that are active both in the user's selection and in the tenant table
            // itself, so a tenant switched off on either side is not counted.
            val activeTenantCount = ESApp.getInstance().daoSession.tenantDao.queryBuilder()
                    .where(TenantDao.Properties.IsActive.isNotNull,
                            TenantDao.Properties.IsActive.eq(true),
                            TenantDao.Properties.Id.`in`(activeTenantIds))
                    .count()
            // Example: two qualifying tenants go to the organization list with AllowClose false,
            // so the user cannot back out of it; exactly one opens that tenant directly; zero
            // keeps this screen with the login area hidden.
            if (activeTenantCount > 1) {
                val intent = Intent(this, MyOrgsActivity::class.java)
                intent.putExtra("AllowClose", false)
                startActivity(intent)
                finish()
            } else if (activeTenantCount == 1L) {
                // Takes the tenant counted above, then opens it only if its tenant record
                // exists.
                val tenant = ESApp.getInstance().daoSession.tenantDao.queryBuilder()
                        .where(TenantDao.Properties.IsActive.isNotNull,
                                TenantDao.Properties.IsActive.eq(true),
                                TenantDao.Properties.Id.`in`(activeTenantIds))
                        .limit(1)
                        .unique()
                if (tenant != null) {
                    val tenantId = tenant.id
                    if (ESApp.getInstance().daoSession.tenantDao.load(tenantId) != null) {
                        val intent = Intent(this, OrgLoaderActivity::class.java)
                        intent.putExtra("TenantID", tenantId)
                        intent.putExtra("ContextTenantID", tenantId)
                        startActivity(intent)
                        finish()
                    }
                }
            } else {
                // The profile exists but has no active organization, so offering a login here
                // would be redundant.
                Extensions.makeInvisible(binding.loginContainer)
            }
        } else {
            // No stored profile: the login area stays hidden while searching so it does not
            // compete with the result list.
            if (inSearchMode) {
                Extensions.makeInvisible(binding.loginContainer)
            } else if (!ESAccountManager.isLoggedIn(this)) {
                Extensions.show(binding.loginContainer)
            }
        }
    }

    /**
     * Unregistering is wrapped because it throws if the receiver is not currently registered; the
     * failure is only logged so onPause always reaches super.
     */
    override fun onPause() {
        try {
            unregisterReceiver(installReferrerReceiver)
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to unregister receiver")
        }
        super.onPause()
    }

    /**
     * Returns true to consume the key when it is a search action, an action with no KeyEvent, or
     * Enter; other keys fall through to the default handling.
     */
    private fun onSearchKey(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // An editor action arrives with a null event when it comes from the soft keyboard's action
        // button, so null is treated as a submit.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || event == null || event.keyCode == KeyEvent.KEYCODE_ENTER) {
            // A blank query is consumed but ignored; otherwise the keyboard is hidden and any
            // earlier no-results message is cleared before searching.
            if (!binding.search.text.isNullOrBlank()) {
                val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(binding.search.windowToken, 0)
                Extensions.hide(binding.noResults)
                performSearch(binding.search.text.toString())
            }
            return true
        }
        return false
    }

    /**
     * Runs two synchronous database queries on the calling (main) thread, events first and then
     * tenants, and merges them into searchResults. Terms shorter than 3 characters are skipped; if
     * none qualify, a toast is shown and the previous results stay as they are.
     */
    private fun performSearch(query: String) {
        if (!inSearchMode) {
            enterSearchMode()
        }
        // Events must end after this moment minus one day, so an event that ended yesterday
        // afternoon still matches while older ones drop out.
        val safeDate = Calendar.getInstance()
        safeDate.add(Calendar.DAY_OF_YEAR, -1)
        val safeMinDate = safeDate.time
        val builder = ESApp.getInstance().daoSession.eventDao.queryBuilder()
        var searchTermFound = false
        // Each qualifying term adds two conditions, name and keywords. Example: "jazz fest" gives
        // four conditions, which are OR-ed below, so an event matching any one term in either
        // column is found.
        val searchConditions = ArrayList<WhereCondition>()
        val st = StringTokenizer(query)
        while (st.hasMoreTokens()) {
            // Terms are lowercased before use in LIKE; SQLite's LIKE ignores ASCII case by
            // default, so this mostly matters for non-ASCII text.
            val searchTerm = st.nextToken().lowercase(Locale.ENGLISH)
            if (searchTerm.length >= 3) {
                searchConditions.add(EventDao.Properties.Name.like("%$searchTerm%"))
                searchConditions.add(EventDao.Properties.SearchKeywords.like("%$searchTerm%"))
                searchTermFound = true
            }
        }
        val searchConditionsArray = searchConditions.toTypedArray()
        // Successive where calls are AND-ed, so the term conditions below narrow this active,
        // non-preview, not-yet-ended set.
        builder.where(EventDao.Properties.IsActive.eq(true),
            EventDao.Properties.IsPreview.eq(false),
            EventDao.Properties.EndDate.gt(safeMinDate))
        // whereOr needs at least two conditions, which is why one condition goes through where and
        // three or more are passed as the first two plus the rest spread as varargs.
        if (searchConditionsArray.size == 1) {
            builder.where(searchConditionsArray[0])
        } else if (searchConditionsArray.size == 2) {
            builder.whereOr(searchConditionsArray[0], searchConditionsArray[1])
        } else if (searchConditionsArray.size > 2) {
            builder.whereOr(searchConditionsArray[0], searchConditionsArray[1], *searchConditionsArray.copyOfRange(2, searchConditionsArray.size))
        }
        builder.orderAsc(EventDao.Properties.StartDate, EventDao.Properties.Name)
        val eventResults = builder.list()
        // Keeps each tenant ID once, in the order its first event appears in the start-date
        // ordering.
        val orgIdsWithEventResults = ArrayList<Long>()
        for (event in eventResults) {
            val orgId = event.tenantId
            if (orgId != null && !orgIdsWithEventResults.contains(orgId)) {
                orgIdsWithEventResults.add(orgId)
            }
        }
        val tenantBuilder = ESApp.getInstance().daoSession.tenantDao.queryBuilder()
        searchConditions.clear()
        // The tenant query's first condition matches tenants owning a found event; the term
        // conditions are then OR-ed with it, so a tenant is found by its events or by its own name
        // or keywords.
        searchConditions.add(TenantDao.Properties.Id.`in`(orgIdsWithEventResults))
        val secondPass = StringTokenizer(query)
        while (secondPass.hasMoreTokens()) {
            val searchTerm = secondPass.nextToken().lowercase(Locale.ENGLISH)
            if (searchTerm.length >= 3) {
                searchConditions.add(TenantDao.Properties.Name.like("%$searchTerm%"))
                searchConditions.add(TenantDao.Properties.SearchKeywords.like("%$searchTerm%"))
                searchTermFound = true
            }
        }
        val tenantSearchConditionsArray = searchConditions.toTypedArray()
        // Here at least one condition always exists, the ID list, so with no qualifying term the
        // query matches only tenants of the found events.
        if (tenantSearchConditionsArray.size == 1) {
            tenantBuilder.where(tenantSearchConditionsArray[0])
        } else if (tenantSearchConditionsArray.size == 2) {
            tenantBuilder.whereOr(tenantSearchConditionsArray[0], tenantSearchConditionsArray[1])
        } else if (tenantSearchConditionsArray.size > 2) {
            tenantBuilder.whereOr(tenantSearchConditionsArray[0], tenantSearchConditionsArray[1], *tenantSearchConditionsArray.copyOfRange(2, tenantSearchConditionsArray.size))
        }
        // This second where is AND-ed with the OR group above, so preview or inactive tenants are
        // dropped even when their events matched.
        tenantBuilder.where(TenantDao.Properties.IsActive.eq(true),
            TenantDao.Properties.IsPreview.eq(false))
        // Descending name order pairs with the insert-at-front below: tenants C, B, A are inserted
        // in turn at index 0 and end up as A, B, C at the top.
        tenantBuilder.orderDesc(TenantDao.Properties.Name)
        val tenantResults = tenantBuilder.list()
        val tenantLookup = tenantResults.associate { it.id to it }
        // This check happens only after both queries run, so a query with no term of 3 or more
        // characters still hits the database before the toast.
        if (!searchTermFound) {
            Extensions.toast(this, getString(R.string.ErrorSearchTermTooShort).replace("[n]", "3"))
            return
        }

        // Events arrive ordered by start date, then name, so each organization's first entry and
        // its order in the list follow its earliest matching event.
        searchResults.clear()
        for (event in eventResults) {
            val result = searchResults.firstOrNull { it.orgId == event.tenantId }
            if (result != null) {
                // Caps each organization at its two earliest events, which is all ResultHolder can
                // show.
                if (result.events.size < 2) {
                    result.addEvent(event)
                }
            } else {
                val tenant = tenantLookup[event.tenantId]
                // An event whose tenant was filtered out, for example a preview or inactive
                // tenant, is logged and left out rather than shown without an organization.
                if (tenant == null) {
                    Timber.e("Failed to locate tenant ${event.tenantId} for event ${event.id}")
                } else {
                    searchResults.add(SearchResult(tenant.id, tenant.name, tenant.iconUrl, event))
                }
            }
        }
        // Adds organizations that matched by name or keyword but had none of the listed events;
        // they go ahead of the event-based results.
        for (tenant in tenantResults) {
            val exists = searchResults.any { it.orgId == tenant.id }
            if (!exists) {
                searchResults.add(0, SearchResult(tenant.id, tenant.name, tenant.iconUrl))
            }
        }

        resultsAdapter.notifyDataSetChanged()
        Extensions.show(binding.results)
        // An empty result leaves the list visible but blank and falls back to treating the whole
        // query as a preview code.
        if (searchResults.isEmpty()) {
            // Search for preview events/organizations
            tryPreviewCode(query)
        } else {
            binding.results.scrollToPosition(0)
            Extensions.hide(binding.noResults)
        }
    }

    /**
     * Hides the welcome content and moves the search box to the top of its RelativeLayout by
     * swapping the BELOW rule for ALIGN_PARENT_TOP.
     */
    private fun enterSearchMode() {
        inSearchMode = true
        Extensions.hide(binding.welcomeContainer)
        Extensions.makeInvisible(binding.loginContainer)
        // The params are reassigned after editing so the view is laid out again with the new
        // rules.
        val layoutParams = binding.search.layoutParams as RelativeLayout.LayoutParams
        layoutParams.removeRule(RelativeLayout.BELOW)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        binding.search.layoutParams = layoutParams
    }

    /**
     * Reverses enterSearchMode: clearing the text also fires the blank-text handler, which empties
     * the results, and the box goes back below the welcome container.
     */
    private fun exitSearchMode() {
        binding.search.text.clear()
        inSearchMode = false
        Extensions.hide(binding.results)
        Extensions.hide(binding.noResults)
        Extensions.show(binding.welcomeContainer)
        // The login area returns only for a signed-out user, matching what onResume shows outside
        // search mode.
        if (!ESAccountManager.isLoggedIn(this)) {
            Extensions.show(binding.loginContainer)
        }
        val layoutParams = binding.search.layoutParams as RelativeLayout.LayoutParams
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
        layoutParams.addRule(RelativeLayout.BELOW, R.id.welcomeContainer)
        binding.search.layoutParams = layoutParams
    }

    /**
     * Opens the confirmation screen only for a tenant already stored locally; an unknown ID is
     * logged and nothing happens.
     */
    private fun openOrg(orgId: Long) {
        val org = ESApp.getInstance().daoSession.tenantDao.load(orgId)
        if (org == null) {
            Timber.e("Unable to locate organization record")
            return
        }
        val intent = Intent(this, OnboardingConfirmActivity::class.java)
        intent.putExtra("TenantID", orgId)
        startActivity(intent)
    }

    /**
     * In search mode back returns to the welcome layout instead of leaving the activity.
     */
    override fun onBackPressed() {
        if (inSearchMode) {
            exitSearchMode()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Routes a query that matched nothing: blank input is ignored, a length other than 8 shows the
     * no-results view, a code starting with "9" is checked as an organization code, and any other
     * 8-character code is tried against local events first, then the server.
     */
    private fun tryPreviewCode(previewCode: String) {
        if (previewCode.isBlank()) {
            return
        }
        if (previewCode.length != 8) {
            Extensions.show(binding.noResults)
            return
        }
        Timber.v("Performing lookup for preview code $previewCode")
        if (previewCode.startsWith("9")) {
            verifyOrgPreviewCode(previewCode)
        } else {
            try {
                // Local lookup by exact preview code; each hit becomes its own result carrying the
                // event's tenant, so event.tenant must resolve for every match.
                val eventQuery = ESApp.getInstance().daoSession.eventDao.queryBuilder()
                        .where(EventDao.Properties.PreviewCode.isNotNull, EventDao.Properties.PreviewCode.eq(previewCode))
                        .list()
                if (eventQuery.isNotEmpty()) {
                    val results = ArrayList<SearchResult>()
                    for (event in eventQuery) {
                        results.add(SearchResult(event.tenant.id, event.tenant.name, event.tenant.iconUrl, event))
                    }
                    showSearchResults(results)
                } else {
                    // No local event carries this code, so it is verified over the network, which
                    // shows a loading dialog until the reply arrives.
                    verifyEventPreviewCode(previewCode)
                }
            } catch (e: Exception) {
                Timber.w("More than one event was found matching preview code [$previewCode]")
                Extensions.toast(this, R.string.EventCodeNoMatch)
            }
        }
    }

    /**
     * One row of the result list: an organization plus the events shown under it, which
     * ResultHolder renders for at most the first two.
     */
    inner class SearchResult(val orgId: Long, val orgName: String, val orgIconUrl: String?) {
        val events = ArrayList<Event>()

        /**
         * Convenience form for a result built from its first matching event.
         */
        constructor(orgId: Long, orgName: String, orgIconUrl: String?, event: Event): this(orgId, orgName, orgIconUrl) {
            addEvent(event)
        }

        fun addEvent(event: Event) {
            events.add(event)
        }

        /**
         * Throws IndexOutOfBoundsException for an index beyond the stored events; ResultHolder
         * checks the size before calling it.
         */
        fun getEvent(index: Int): Event {
            return events[index]
        }
    }

    /**
     * Reads straight from the activity's searchResults, so it always shows the current contents of
     * that list after notifyDataSetChanged.
     */
    private inner class ResultsAdapter : RecyclerView.Adapter<ResultHolder>() {


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultHolder {
            return ResultHolder(LayoutInflater.from(parent.context).inflate(R.layout.listitem_eventsearch, parent, false))
        }

        override fun onBindViewHolder(holder: ResultHolder, position: Int) {
            holder.bindResult(searchResults[position])
        }

        /**
         * Uses the organization ID as the item ID; each organization appears at most once in
         * searchResults, so IDs do not repeat within a list built by performSearch.
         */
        override fun getItemId(position: Int): Long {
            return searchResults[position].orgId
        }

        override fun getItemCount(): Int {
            return searchResults.size
        }

    }

    /**
     * Main-thread end of the event preview lookup: closes the loading dialog, then shows the
     * event's organization as the only result or reports failure.
     */
    fun showPreviewEvent(event: Event?) {
        // The dialog is found by the tag used when it was shown and dismissed only while still
        // attached to an activity, since dismissing a detached fragment can fail.
        val previewLaunchDialog = supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
        if (previewLaunchDialog != null && previewLaunchDialog.activity != null) {
            previewLaunchDialog.dismiss()
        }
        // The result lists the organization only, without the event, so the card shows the
        // organization alone.
        if (event != null) {
            val results = ArrayList<SearchResult>()
            results.add(SearchResult(event.tenant.id, event.tenant.name, event.tenant.iconUrl))
            showSearchResults(results)
        } else {
            Extensions.show(binding.noResults)
            Extensions.toast(this, R.string.ErrorUnableToLoadPreviewEvent, Toast.LENGTH_LONG)
        }
    }

    /**
     * Shows a loading dialog, asks the server to verify the code on an IO coroutine, parses the
     * reply into an Event and passes it, or null on any exception, to showPreviewEvent on the main
     * thread.
     */
    private fun verifyEventPreviewCode(previewCode: String) {
        val dialogFragment = LoadingDialogFragment.newInstance(getString(R.string.DialogMessageLoading))
        dialogFragment.show(supportFragmentManager, "LoadingDialogFragment")

        CoroutineScope(Dispatchers.IO).launch {
            val event = try {
                val networkResponse = NetworkDelegate.verifyPreviewEvent(this@WelcomeActivity, previewCode)
                val data = JSONObject(networkResponse.data as String)
                // An embedded organization is stored before the event is parsed, so the event's
                // tenant can be resolved locally later.
                if (data.has("organization")) {
                    try {
                        val orgData = data.optJSONObject("organization")
                        if (orgData != null) {
                            val org = ESApp.getInstance().parseOrganization(orgData.toString(), null)
                            if (org != null && org.id != null) {
                                // Inserts the tenant and its selection record only when missing,
                                // so verifying the same code twice does not create duplicate rows.
                                if (ESApp.getInstance().daoSession.tenantDao.load(org.id) == null) {
                                    ESApp.getInstance().daoSession.tenantDao.insert(org)
                                }
                                if (ESApp.getInstance().daoSession.selectedTenantDao.queryBuilder()
                                        .where(SelectedTenantDao.Properties.TenantId.eq(org.id))
                                        .unique() == null) {
                                    ESApp.getInstance()
                                            .daoSession.selectedTenantDao.insert(SelectedTenant(org.id, true, Date(), true, false))
                                }
                            }
                        } else {
                            Timber.e("Failed to parse embedded organization details")
                            return@launch showPreviewEvent(null)
                        }
                    } catch (e: Exception) {
                        Timber.e(e, "Failed to parse embedded organization details")
                    }
                }

                // org.json's optLong returns 0 when organizationID is absent, and that value is
                // what gets passed on as the event's organization.
                ESApp.getInstance().parseAbbreviatedEvent(data, data.optLong("organizationID"))
            } catch (e: Exception) {
                Timber.e(e, "Exception caught while attempting to parse preview event verification response")
                null
            }
            // The UI update must run on the main thread, so the result is handed back there from
            // the IO dispatcher.
            withContext(Dispatchers.Main) {
                showPreviewEvent(event)
            }
        }
    }

    /**
     * Same flow as verifyEventPreviewCode for organization codes: an unsuccessful response or an
     * exception both end in a null organization.
     */
    private fun verifyOrgPreviewCode(previewCode: String) {
        val dialogFragment = LoadingDialogFragment.newInstance(getString(R.string.DialogMessageLoading))
        dialogFragment.show(supportFragmentManager, "LoadingDialogFragment")

        CoroutineScope(Dispatchers.IO).launch {
            val org = try {
                val networkResponse = NetworkDelegate.verifyPreviewOrganizationContent(this@WelcomeActivity, previewCode)
                // The code is passed to parseOrganization along with the response body; a body
                // that is not a String becomes null through the safe cast.
                if (networkResponse.success) {
                    ESApp.getInstance().parseOrganization(networkResponse.data as? String, previewCode)
                } else {
                    null
                }
            } catch (e: Exception) {
                Timber.e(e, "Exception caught while attempting to parse preview org verification response")
                null
            }
            withContext(Dispatchers.Main) {
                showPreviewOrg(previewCode, org)
            }
        }
    }

    /**
     * Main-thread end of the organization preview lookup; on success the preview code is saved
     * onto the tenant and it becomes the only result.
     */
    fun showPreviewOrg(previewCode: String?, org: Tenant?) {
        val previewLaunchDialog = supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
        if (previewLaunchDialog != null && previewLaunchDialog.activity != null) {
            previewLaunchDialog.dismiss()
        }
        if (org != null) {
            // Writes the code back through update, so the tenant row keeps the preview code used
            // to reach it.
            org.setPreviewCode(previewCode)
            ESApp.getInstance().daoSession.tenantDao.update(org)
            val results = ArrayList<SearchResult>()
            results.add(SearchResult(org.id, org.name, org.iconUrl))
            showSearchResults(results)
        } else {
            Extensions.show(binding.noResults)
            Extensions.toast(this, R.string.ErrorUnableToLoadPreviewEvent, Toast.LENGTH_LONG)
        }
    }

    /**
     * Replaces the shared list's contents rather than the list itself, so the adapter keeps
     * reading the same instance.
     */
    private fun showSearchResults(searchResults: ArrayList<SearchResult>) {
        this.searchResults.clear()
        this.searchResults.addAll(searchResults)
        resultsAdapter.notifyDataSetChanged()
        Extensions.show(binding.results)
        if (this.searchResults.isEmpty()) {
            Extensions.show(binding.noResults)
        } else {
            binding.results.scrollToPosition(0)
        }
    }


    /**
     * Binds one organization card with up to two event rows. Every view is set on each bind, shown
     * or hidden, because recycled holders would otherwise keep views from an earlier result.
     */
    private inner class ResultHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val card: FrameLayout = itemView.findViewById(R.id.card)
        private val orgName: TextView = itemView.findViewById(R.id.orgName)
        private val eventTitle1: TextView = itemView.findViewById(R.id.eventTitle1)
        private val eventTitle2: TextView = itemView.findViewById(R.id.eventTitle2)
        private val eventDateAndLocation1: TextView = itemView.findViewById(R.id.eventDateAndLocation1)
        private val eventDateAndLocation2: TextView = itemView.findViewById(R.id.eventDateAndLocation2)
        private val eventContainer1: LinearLayout = itemView.findViewById(R.id.eventContainer1)
        private val eventContainer2: LinearLayout = itemView.findViewById(R.id.eventContainer2)
        private val eventLogo1: ImageView = itemView.findViewById(R.id.eventLogo1)
        private val eventLogo2: ImageView = itemView.findViewById(R.id.eventLogo2)
        private val status1: ImageView = itemView.findViewById(R.id.status1)
        private val status2: ImageView = itemView.findViewById(R.id.status2)
        private val orgLogo: RoundedImageView = itemView.findViewById(R.id.orgLogo)
        private val orgLogoOutline: ImageView = itemView.findViewById(R.id.orgLogoOutline)
        private val divider1: View = itemView.findViewById(R.id.divider1)
        private val divider2: View = itemView.findViewById(R.id.divider2)
        /**
         * Dimensions are converted to whole pixels once per holder and passed to
         * Extensions.withMaxSize with the image URLs.
         */
        private val orgLogoSize: Int = resources.getDimension(R.dimen.event_search_org_logo_size).roundToInt()
        private val eventLogoWidth = resources.getDimension(R.dimen.event_search_event_logo_width).roundToInt()
        private val eventLogoHeight = resources.getDimension(R.dimen.event_search_event_logo_height).roundToInt()
        private var result: SearchResult? = null

        /**
         * Also stores the bound result in the result field, though the click handler captures
         * newResult directly.
         */
        fun bindResult(newResult: SearchResult) {
            result = newResult
            card.setOnClickListener {
                openOrg(newResult.orgId)
            }
            val orgLogoUrl = newResult.orgIconUrl
            // A missing URL, a blank one or the literal text "null" all hide the logo and its
            // outline instead of loading an image.
            if (!orgLogoUrl.isNullOrBlank() && orgLogoUrl != "null") {
                // mutateBackground lets this view's white background change without affecting
                // other views that share the same drawable.
                orgLogo.mutateBackground(true)
                orgLogo.setBackgroundColor(Color.WHITE)

                Extensions.show(orgLogo)
                Extensions.show(orgLogoOutline)

                PicassoHttp.getInstance(this@WelcomeActivity)
                        ?.load(newResult.orgIconUrl?.let { Extensions.withMaxSize(it, orgLogoSize) })
                        ?.into(orgLogo)
            } else {
                Extensions.hide(orgLogo)
                Extensions.hide(orgLogoOutline)
            }
            orgName.text = newResult.orgName
            // The first event row shows only when the result has at least one event;
            // organization-only results from preview lookups hide both rows.
            if (newResult.events.isNotEmpty()) {
                val event = newResult.getEvent(0)
                val logoBitmapUrl = event.logoUrl
                if (!logoBitmapUrl.isNullOrBlank() && logoBitmapUrl != "null") {
                    Extensions.show(eventLogo1)
                    PicassoHttp.getInstance(applicationContext)
                            ?.load(Extensions.withMaxSize(event.logoUrl, eventLogoWidth, eventLogoHeight))
                            ?.into(eventLogo1)
                } else {
                    Extensions.hide(eventLogo1)
                }
                eventTitle1.text = event.name
                // Resets the shared formatter buffer before it is used to build this row's date
                // and location text.
                formatterSb.setLength(0)
                eventDateAndLocation1.text = Tools.fromHtml(Tools.generateDateAndLocationStringForEvent(applicationContext, formatter, event))
                // Status icon priority: selected beats selected in the API, which beats a
                // non-blank authentication value; with none of these the icon is hidden.
                if (event.isSelected == true) {
                    status1.setImageResource(R.drawable.event_icon_selected)
                    Extensions.show(status1)
                } else if (event.isSelectedInApi == true) {
                    status1.setImageResource(R.drawable.event_icon_download)
                    Extensions.show(status1)
                } else if (!event.authentication.isNullOrBlank() && event.authentication != "null") {
                    status1.setImageResource(R.drawable.event_icon_protected)
                    Extensions.show(status1)
                } else {
                    Extensions.hide(status1)
                }
                Extensions.show(eventContainer1)
                Extensions.show(divider1)
            } else {
                Extensions.hide(eventContainer1)
                Extensions.hide(divider1)
            }
            // The second row repeats the first with index 1 and shows only when a second event
            // exists.
            if (newResult.events.size > 1) {
                val event = newResult.getEvent(1)
                val logoBitmapUrl = event.logoUrl
                if (!logoBitmapUrl.isNullOrBlank() && logoBitmapUrl != "null") {
                    Extensions.show(eventLogo2)
                    PicassoHttp.getInstance(this@WelcomeActivity)
                            ?.load(Extensions.withMaxSize(event.logoUrl, eventLogoWidth, eventLogoHeight))
                            ?.into(eventLogo2)
                } else {
                    Extensions.hide(eventLogo2)
                }
                eventTitle2.text = event.name
                formatterSb.setLength(0)
                eventDateAndLocation2.text = Tools.fromHtml(Tools.generateDateAndLocationStringForEvent(this@WelcomeActivity, formatter, event))
                if (event.isSelected == true) {
                    status2.setImageResource(R.drawable.event_icon_selected)
                    Extensions.show(status2)
                } else if (event.isSelectedInApi == true) {
                    status2.setImageResource(R.drawable.event_icon_download)
                    Extensions.show(status2)
                } else if (!event.authentication.isNullOrBlank() && event.authentication != "null") {
                    status2.setImageResource(R.drawable.event_icon_protected)
                    Extensions.show(status2)
                } else {
                    Extensions.hide(status2)
                }
                Extensions.show(eventContainer2)
                Extensions.show(divider2)
            } else {
                Extensions.hide(eventContainer2)
                Extensions.hide(divider2)
            }
        }
    }

    /**
     * Reads the stored install referrer and, if it contains a utm_content=org_ part followed by a
     * number, opens that organization. Example: "utm_source=x%26utm_content=org_42" is decoded to
     * "utm_source=x&utm_content=org_42", split on "&", and the part "utm_content=org_42" yields ID
     * 42.
     */
    private fun checkInstallReferrer() {
        Timber.v("Checking install referrer...")
        var installReferrer: String? = SettingsManager.getInstallReferrer(this@WelcomeActivity)
        if (!installReferrer.isNullOrBlank()) {
            Timber.v("Install referrer: $installReferrer")
            // "%26" is an encoded "&"; a referrer that arrives still encoded is decoded once so
            // the split below can find its parameters.
            if (installReferrer.contains("%26utm")) {
                try {
                    installReferrer = URLDecoder.decode(installReferrer, "UTF-8")
                } catch (e: UnsupportedEncodingException) {
                    Timber.e(e, "Unsupported encoding")
                }
            }
            if (installReferrer != null) {
                // Trailing empty parts, such as from a final "&", are dropped before scanning.
                val parts = installReferrer.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                for (part in parts) {
                    if (part.startsWith("utm_content=org_")) {
                        val referrerOrgId = part.replace("utm_content=org_", "")
                        try {
                            val orgId = referrerOrgId.toLong()
                            Timber.d("Selecting organization ID from install referrer: $orgId")
                            // The referrer is cleared only after the ID parses, so it is not acted
                            // on again later; a non-numeric ID throws, is logged, and leaves the
                            // stored value in place.
                            SettingsManager.clearInstallReferrer(this@WelcomeActivity)
                            openOrg(orgId)
                        } catch (e: Exception) {
                            Timber.e(e, "Failed to parse organization ID from install referrer")
                        }
                    }
                }
            }
        }
    }

    /**
     * Inner so it can reach the activity's state; each broadcast it receives simply re-runs the
     * referrer check.
     */
    inner class InstallReferrerReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            checkInstallReferrer()
        }
    }
}
