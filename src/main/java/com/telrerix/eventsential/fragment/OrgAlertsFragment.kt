package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.OrgAlertDetailActivity
import com.telrerix.eventsential.databinding.FragmentOrgAlertsBinding
import com.telrerix.eventsential.greendao.TenantAlert
import com.telrerix.eventsential.greendao.dao.TenantAlertDao
import com.telrerix.eventsential.greendao.dao.UserRoleDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools

import java.text.DateFormat
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.greenrobot.greendao.query.QueryBuilder
import org.json.JSONArray

import timber.log.Timber

class OrgAlertsFragment : BaseFragment() {
    private var _binding: FragmentOrgAlertsBinding? = null
    private val binding: FragmentOrgAlertsBinding
        get() = _binding!!

    private var autoOpenItemId: Long? = null
    private var showUnreadOnly: Boolean = false
    private var showUnreadButton: MenuItem? = null
    private var showAllButton: MenuItem? = null
    private val alerts: ArrayList<GroupedListItem<TenantAlert>> = arrayListOf()
    private var adapter: AlertsAdapter? = null
    internal var loadMoreNextPageUrl: String? = null
    internal var showLoadMoreIndicator: Boolean = true
    private var hasLoadedMore: Boolean = false
    private lateinit var receiver: AlertsUpdateReceiver
    private var unreadDrawable: Drawable? = null
    private var importantDrawable: Drawable? = null
    private var disclosureDrawable: Drawable? = null
    private var disclosureDrawableFilled: Drawable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Load extras.
        val extras = arguments
        if (extras != null) {
            // An id passed as InResponseToAlertId is opened automatically the first time it
            // appears in the loaded list.
            autoOpenItemId = extras["InResponseToAlertId"] as? Long
        }

        setHasOptionsMenu(true)

        receiver = AlertsUpdateReceiver()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentOrgAlertsBinding.inflate(inflater, container, false)

        //status: load the next page once the end of the list is reached
        binding.listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                if(showLoadMoreIndicator
                    && visibleItemCount != 0)
                {
                    // hasLoadedMore latches after one request at the bottom of the list, so
                    // repeated onScroll calls at the end don't start more requests. It resets only
                    // once the user scrolls up so the last row is no longer visible.
                    if(firstVisibleItem + visibleItemCount == totalItemCount
                        && !hasLoadedMore)
                    {
                        hasLoadedMore = true
                        loadMoreFromAPI()
                    }
                    else if(hasLoadedMore
                        && (firstVisibleItem + visibleItemCount < totalItemCount))
                    {
                        hasLoadedMore = false
                    }
                }
            }
        })

        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = activity ?: return

        // Retrieve tinted drawables.
        unreadDrawable = AppCompatResources.getDrawable(activity, R.drawable.unread_normal)
        importantDrawable = AppCompatResources.getDrawable(activity, R.drawable.unread_urgent)
        disclosureDrawable = AppCompatResources.getDrawable(activity, R.drawable.ic_disclosure)
        disclosureDrawableFilled = AppCompatResources.getDrawable(activity, R.drawable.ic_disclosure_filled)
    }

    override fun onStart() {
        super.onStart()

        //status: tracking code for analytics
        ESApp.instance.selectedOrg?.let {
            Analytics.logView_announcements(it, null)
        }
    }

    override fun onResume() {
        super.onResume()

        // Registered here and unregistered in onPause, so updates are only handled while the
        // fragment is resumed.
        activity?.registerReceiver(receiver, IntentFilter("RD_Palermo_TenantAlertsUpdated"))

        // Ensure tinted drawables have correct color.
        val color = brandingColor
        unreadDrawable?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        importantDrawable?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        disclosureDrawable?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        disclosureDrawableFilled?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)

        loadAlerts()
    }

    override fun onPause() {
        // unregisterReceiver throws IllegalArgumentException if the receiver is not currently
        // registered, for example when onResume returned early because activity was null.
        try {
            activity?.unregisterReceiver(receiver)
        }
        catch(e: Exception) {
            Timber.e(e, "Exception caught while attempting to unregister receiver")
        }

        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Clear view binding reference.
        _binding = null
    }

    @Suppress("UNCHECKED_CAST")
    internal fun loadAlerts() {
        val activity = activity ?: return
        val org = ESApp.instance.selectedOrg ?: return

        try {
            val query: QueryBuilder<TenantAlert>
            if(showUnreadOnly) {
                query = ESApp.instance.daoSession.tenantAlertDao
                    .queryBuilder()
                    .where(
                        TenantAlertDao.Properties.TenantId.eq(org.id),
                        TenantAlertDao.Properties.IsActive.isNotNull,
                        TenantAlertDao.Properties.IsActive.eq(true),
                        TenantAlertDao.Properties.Seen.isNotNull,
                        TenantAlertDao.Properties.Seen.eq(false)
                    )
                    .orderDesc(TenantAlertDao.Properties.Timestamp)
            }
            else {
                query = ESApp.instance.daoSession.tenantAlertDao
                    .queryBuilder()
                    .where(
                        TenantAlertDao.Properties.TenantId.eq(org.id),
                        TenantAlertDao.Properties.IsActive.isNotNull,
                        TenantAlertDao.Properties.IsActive.eq(true)
                    )
                    .orderDesc(TenantAlertDao.Properties.Timestamp)
            }

            val userRoles = HashSet<String>()
            ESApp.instance.daoSession.userRoleDao
                .queryBuilder()
                .where(UserRoleDao.Properties.TenantId.eq(org.id))
                .list().forEach {
                    userRoles.add(it.roleId)
                }

            val daoAlerts = ArrayList<TenantAlert>()
            daoAlerts.addAll(query.list())

            alerts.clear()
            daoAlerts.forEach { alert ->
                //status: check to see if current user can view alert, per access rules
                var canViewAlert = true
                // A null or empty accessRequirements array makes the alert visible to everyone.
                // Otherwise the user needs at least one of the listed role ids for this org.
                if(alert.accessRequirements != null) {
                    val accessRequirements = JSONArray(alert.accessRequirements)
                    if(accessRequirements.length() > 0) {
                        canViewAlert = false

                        for(roleIdNum in 0 until accessRequirements.length()) {
                            val roleId = Tools.optString(accessRequirements, roleIdNum)
                            if(userRoles.contains(roleId)) {
                                //status: user does have role; verified for this item, and don't need to check others
                                canViewAlert = true
                                break
                            }
                        }
                    }
                }

                if(canViewAlert) {
                    alerts.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, alert))
                }
            }

            when {
                alerts.size == 1 -> {
                    alerts.single().type = GroupedListItemType.ONLY_ITEM_IN_GROUP
                }
                alerts.size > 1 -> {
                    alerts.first().type = GroupedListItemType.FIRST_IN_GROUP
                    alerts.last().type = GroupedListItemType.LAST_IN_GROUP
                }
            }

            //status: nothing to page from when the list is empty
            if(alerts.isEmpty()) {
                showLoadMoreIndicator = false
            }

            if(showLoadMoreIndicator) {
                // Placeholder row with the sentinel id -3864 and no data. getView draws it as a
                // progress bar, and the click listener ignores it. It must stay last, because
                // loadMoreFromAPI reads the row just before it.
                alerts.add(GroupedListItem(GroupedListItemType.NOT_IN_GROUP,
                    TenantAlert(Constants.LOAD_MORE_LONG, null, null, null,
                        null, null, null, null, null, null,
                        null)))
            }

            if (alerts.isNotEmpty())
            {
                // The adapter is built on the same alerts list, so after the first load a
                // notifyDataSetChanged is enough to show the refreshed contents.
                adapter?.let {
                    it.notifyDataSetChanged()
                } ?: run {
                    adapter = AlertsAdapter(
                        activity,
                        R.layout.listitem_alerts,
                        alerts)
                    binding.listView.adapter = adapter
                }

                binding.listView.setOnItemClickListener { _, v, _, _ ->
                    //status: the tapped row's tag holds the alert ID
                    val id = v.tag as? Long ?: return@setOnItemClickListener
                    // Only rows with a positive id that is not the placeholder sentinel open
                    // details. The tag is a Long only on rows that getView filled from a real
                    // alert.
                    if (id > 0 && id != Constants.LOAD_MORE_LONG)
                    {
                        //status: show details either in fragment view (tablet) or in activity (phone)
                        if(ESApp.instance.isTabletMode) {
                            adapter?.selectedId = id
                            adapter?.notifyDataSetChanged()
                        }

                        openAlertDetails(id)
                    }
                }

                Extensions.hide(binding.noItems)
                Extensions.show(binding.listView)
                autoOpenItemIfNecessary()
            }
            else
            {
                Extensions.hide(binding.listView)
                Extensions.show(binding.noItems)
            }
        }
        catch (e: Exception) {
            Timber.e(e, "Exception caught")
            this.activity?.let { Extensions.toast(it, R.string.ErrorUnableToLoadNonspecific) }
        }
    }

    private fun loadMoreFromAPI() {
        val activity = activity ?: return
        val org = ESApp.instance.selectedOrg ?: return
        if(alerts.isEmpty()) {
            //status: don't use this method to load items; just need to add to an existing list
            return
        }

        if(alerts.size == 1) {
            //status: second to last item is the last actual item; last item is the progress indicator
            Timber.e("Unexpected state: list contained one item.")
            return
        }

        // Alerts are sorted newest first and the last row is the loading placeholder, so the row
        // at size - 2 is the oldest real alert and serves as the paging cursor. With 3 rows (two
        // alerts plus placeholder), index 1 is used.
        val oldestAlert = alerts[alerts.size - 2]
        // A null or zero timestamp gives no position to page back from.
        if((oldestAlert.item.timestamp ?: 0L) == 0L) {
            //status: no timestamp to page from
            Timber.e("Could not load more alerts; cursor is invalid.")
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            loadMoreAlertsRequest(activity, org, oldestAlert, this@OrgAlertsFragment)
        }
    }

    private fun autoOpenItemIfNecessary() {
        val itemId = autoOpenItemId
        if(itemId != null) {
            try
            {
                alerts.forEach {
                    if (it.item.id != null
                        && it.item.id == itemId)
                    {
                        //status: so that it only auto-opens once.
                        autoOpenItemId = null

                        openAlertDetails(itemId)
                        return
                    }
                }
            }
            catch (e: Exception) {
                Timber.e(e, "Failed to auto-open item ID %d", autoOpenItemId)
            }
        }
    }

    private fun openAlertDetails(id: Long) {
        if(!ESApp.instance.isTabletMode) {
            val details = Intent(activity, OrgAlertDetailActivity::class.java)
            details.putExtra("AlertID", id)
            startActivity(details)
        }
        else {
            // On tablets an existing detail fragment is pointed at the new id and reloaded instead
            // of being replaced.
            val prevFrag = fragmentManager?.findFragmentByTag("OrgAlertDetailFragment") as? OrgAlertDetailFragment
            if (prevFrag == null)
            {
                val fragment = OrgAlertDetailFragment()

                val data = Bundle()
                data.putLong("AlertID", id)
                fragment.arguments = data

                fragmentManager?.beginTransaction()?.let {
                    it.replace(R.id.detailFragmentStub, fragment, "OrgAlertDetailFragment")?.commit()
                }
            }
            else {
                prevFrag.alertId = id
                prevFrag.loadDetails()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.alerts, menu)

        showUnreadButton = menu.findItem(R.id.showUnread)
        showAllButton = menu.findItem(R.id.showAll)
        // Each item is visible while the mode it leaves is active: showUnread shows while
        // showUnreadOnly is true, and showAll shows while it is false.
        showUnreadButton?.let { Extensions.showIf(it, showUnreadOnly) }
        showAllButton?.let { Extensions.showIf(it, !showUnreadOnly) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.showUnread)
        {
            // Tapping showUnread leaves unread-only mode and lists all items. showAll does the
            // reverse.
            showUnreadOnly = false

            showUnreadButton?.isVisible = false
            showUnreadButton?.isEnabled = false
            showAllButton?.isVisible = true
            showAllButton?.isEnabled = true

            loadAlerts()

            activity?.let { Extensions.toast(it, R.string.ToastShowingAllItems) }
        }
        else if (item.itemId == R.id.showAll)
        {
            showUnreadOnly = true

            showUnreadButton?.isVisible = true
            showUnreadButton?.isEnabled = true
            showAllButton?.isVisible = false
            showAllButton?.isEnabled = false

            loadAlerts()

            activity?.let { Extensions.toast(it, R.string.ToastShowingUnreadItems) }
        }

        return super.onOptionsItemSelected(item)
    }

    private class AlertsViewHolder(
        val content: RelativeLayout,
        val unread: ImageView,
        val important: ImageView,
        val arrow: ImageView,
        val title: TextView,
        val details: TextView,
        val backgroundTop: View,
        val backgroundBottom: View,
        val divider: View,
        val topPadding: View,
        val loading: ProgressBar
    )

    // Adapter class
    private inner class AlertsAdapter(private val ctx: Context, private val resource: Int, items: ArrayList<GroupedListItem<TenantAlert>>)
        : ArrayAdapter<GroupedListItem<TenantAlert>>(ctx, resource, items)
    {
        private val inflater: LayoutInflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var selectedId: Long? = -1

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
        {
            var item: GroupedListItem<TenantAlert>? = null
            var alert: TenantAlert? = null
            // Get the data item for this position
            try
            {
                item = getItem(position)
                alert = item?.item
            }
            catch (e: NullPointerException) {
                Timber.e(e, "List item was null (position: %d)", position)
                return RelativeLayout(ctx)
            }
            catch (e: IndexOutOfBoundsException) {
                Timber.e(e, "Index out of bounds")
                return RelativeLayout(ctx)
            }
            catch (e: Exception) {
                Timber.e(e, "Unknown exception")
                return RelativeLayout(ctx)
            }

            // A recycled view that is not a LinearLayout is not reused; a blank LinearLayout is
            // returned in its place.
            val result: LinearLayout = if (convertView == null)
            {
                LinearLayout(context).also {
                    inflater.inflate(resource, it, true)
                }
            }
            else
            {
                convertView as? LinearLayout ?: return LinearLayout(ctx)
            }

            if (item != null && alert != null)
            {
                val holder = if (result.getTag(R.id.viewHolder) != null)
                {
                    (result.getTag(R.id.viewHolder) as AlertsViewHolder).also {
                        it.backgroundTop
                        it.backgroundBottom
                        it.divider
                        it.topPadding
                    }
                }
                else
                {
                    AlertsViewHolder(
                        result.findViewById(R.id.content),
                        result.findViewById(R.id.alertUnread),
                        result.findViewById(R.id.alertImportant),
                        result.findViewById(R.id.selectionArrow),
                        result.findViewById(R.id.alertTitle),
                        result.findViewById(R.id.alertDatestamp),
                        result.findViewById(R.id.backgroundTop),
                        result.findViewById(R.id.backgroundBottom),
                        result.findViewById(R.id.divider),
                        result.findViewById(R.id.topPadding),
                        result.findViewById(R.id.progress)
                    ).also {
                        result.setTag(R.id.viewHolder, it)
                    }
                }

                Tools.setGroupedListItemViews(item.type,
                    holder.backgroundTop,
                    holder.backgroundBottom,
                    holder.divider,
                    holder.topPadding)

                // Populate views
                holder.unread.setImageDrawable(unreadDrawable)
                holder.important.setImageDrawable(importantDrawable)

                // The sentinel row shows only the progress bar, tinted with the branding color,
                // and hides the alert content.
                if (alert.id != null && alert.id == Constants.LOAD_MORE_LONG)
                {
                    Extensions.show(holder.loading)
                    holder.loading.indeterminateTintList = ColorStateList.valueOf(brandingColor)
                    Extensions.hide(holder.content)
                }
                else
                {
                    Extensions.hide(holder.loading)
                    Extensions.show(holder.content)
                    holder.title.setText(alert.title)

                    // Full date and short time in the device's default time zone, followed by that
                    // zone's label.
                    val formatter = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT)
                    formatter.timeZone = TimeZone.getDefault()
                    holder.details.text = "${formatter.format(alert.datestamp)} ${Tools.getTimeZoneLabel(formatter.timeZone, alert.datestamp)}"

                    // Set visual state
                    if(alert.seen == true) {
                        //status: unread panel only appears if not seen and not urgent.
                        //  (urgent overrides all)
                        //status: to ensure this space still takes up space for padding reasons, instead of completely hiding item
                        Extensions.makeInvisible(holder.unread)
                        Extensions.hide(holder.important)
                    }
                    else {
                        if(alert.isUrgent == true) {
                            //status: the urgent marker replaces the unread marker
                            Extensions.show(holder.important)
                            holder.important.setColorFilter(brandingColor)
                            Extensions.hide(holder.unread)
                        }
                        else {
                            Extensions.show(holder.unread)
                            holder.unread.setColorFilter(brandingColor)
                            Extensions.hide(holder.important)
                        }
                    }

                    // On tablets the filled arrow marks the alert currently shown in the detail
                    // pane.
                    if(ESApp.instance.isTabletMode && alert.id == selectedId) {
                        holder.arrow.setImageDrawable(disclosureDrawableFilled)
                    }
                    else {
                        holder.arrow.setImageDrawable(disclosureDrawable)
                    }

                    // The alert id is stored as the row tag, and the item click listener reads it
                    // back.
                    result.tag = alert.id
                }
            }

            return result
        }
    }

    inner class AlertsUpdateReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context, data: Intent) {
            if(activity == null) {
                return
            }

            val org = ESApp.instance.selectedOrg ?: return
            val tenantId = data.getLongExtra("TenantID", 0)
            // Only successful updates for the currently selected org trigger a reload. A missing
            // TenantID reads as 0.
            if (tenantId == org.id
                && data.getBooleanExtra("Success", false)) {
                loadAlerts()
            }
        }
    }
}
