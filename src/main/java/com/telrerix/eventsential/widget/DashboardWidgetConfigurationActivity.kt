/*
 * Lets the user pick which organization a dashboard app widget shows, then saves that choice and
 * redraws the widget. onCreate records the widget id and sets a cancelled result first. It then
 * loads the active selected tenants' Tenant rows, sorted by name. No tenants ends with a toast,
 * one tenant is chosen at once, and several fill listItems for a RecyclerView whose rows call
 * chooseOrg when tapped. chooseOrg stores the widget-to-tenant row, reports RESULT_OK, pushes
 * fresh RemoteViews and finishes. listItems is shared by onCreate, the adapter and every holder.
 */
package com.telrerix.eventsential.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.BaseActivity
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.Widget
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao
import com.telrerix.eventsential.greendao.dao.TenantDao
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools
import com.telrerix.eventsential.util.Tools.terminatePreviousGroupIfNecessary
import kotlin.math.roundToInt
import timber.log.Timber

class DashboardWidgetConfigurationActivity : BaseActivity() {

    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent lacks the extra, and chooseOrg then
     * stores and updates using that value.
     */
    private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Holds the widget id for the host; the same intent is passed with both the cancelled and the
     * OK result.
     */
    private var resultIntent: Intent? = null
    private var listItems = ArrayList<GroupedListItem<Tenant>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.widget_dashboard_configure)
        setUpStatusBar(ContextCompat.getColor(this, R.color.CardListBackgroundColor))

        //See which appWidgetId is requesting
        appWidgetId = this.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        resultIntent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // Setting the cancelled result up front means any exit that skips chooseOrg, such as the
        // back button or the empty case below, reports RESULT_CANCELED.
        setResult(RESULT_CANCELED, resultIntent)

        //Find the organizations for which the user might set up a widget for
        val selectedTenants = ESApp.instance.daoSession.selectedTenantDao.queryBuilder().where(SelectedTenantDao.Properties.IsActive.eq(true)).list()
        // The tenant ids of active selections are gathered so that all matching Tenant rows come
        // back from one IN query.
        val selectedTenantIds = ArrayList<Long>()
        for (selectedTenant in selectedTenants) {
            selectedTenantIds.add(selectedTenant.tenantId)
        }
        val tenants = ESApp.instance.daoSession.tenantDao.queryBuilder().where(TenantDao.Properties.Id.`in`(selectedTenantIds)).orderAsc(TenantDao.Properties.Name).list()

        if (tenants.isEmpty()) {
            Timber.w("No eligible organizations were found")
            // The [appName] placeholder in the message text is swapped for the app's name before
            // showing it.
            toast(getString(R.string.ErrorDashboardWidgetNoSelectedOrgs)
                    .replace("[appName]", getString(R.string.app_name)))
            finish()
        } else if (tenants.size == 1) {
            val tenant = tenants[0]
            Timber.v("User is only signed into " + tenant.name + ", so automatically selecting that.")
            chooseOrg(tenant)
        } else {
            listItems.clear()
            // Only the first tenant gets FIRST_IN_GROUP and each later one MIDDLE_OF_GROUP; for
            // three tenants that gives FIRST, MIDDLE, MIDDLE before the next call adjusts the
            // ends.
            for (i in tenants.indices) {
                if (listItems.isEmpty()) {
                    //First in the list:
                    listItems.add(GroupedListItem(GroupedListItemType.FIRST_IN_GROUP, tenants[i]))
                } else {
                    //Somewhere within the list:
                    listItems.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, tenants[i]))
                }
            }
            //check if any states should automatically be set to TOP, BOTTOM or BOTH
            listItems.terminatePreviousGroupIfNecessary()

            val recyclerView = findViewById<RecyclerView>(R.id.myOrgs)
            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.adapter = ResultsAdapter()
        }
    }

    /**
     * Writes a Widget row keyed by the widget id with type "Dashboard"; insertOrReplace means
     * reconfiguring the same id overwrites the earlier tenant instead of adding a row.
     */
    private fun chooseOrg(tenant: Tenant) {
        //Select this organization for this appWidgetId
        ESApp.instance.daoSession.widgetDao.insertOrReplace(Widget(appWidgetId.toLong(), "Dashboard", tenant.id))
        Timber.d("Widget ID " + appWidgetId + " is now assigned to " + tenant.name)

        //It is the responsibility of the configuration activity to update the app widget
        setResult(RESULT_OK, resultIntent)

        //Update the widget's appearance
        val appWidgetManager = AppWidgetManager.getInstance(this)
        // The minimum width from the host's widget options is passed to buildRemoteViews, so the
        // layout is built for the widget's current size before updateAppWidget applies it.
        val remoteViews = DashboardWidgetProvider.buildRemoteViews(this, appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH), appWidgetId)
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
        finish()
    }

    /**
     * Reads listItems directly, so its rows and count are whatever onCreate put in that list.
     */
    private inner class ResultsAdapter : RecyclerView.Adapter<ResultHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultHolder {
            return ResultHolder(LayoutInflater.from(parent.context).inflate(R.layout.listitem_myorgs, parent, false))
        }

        override fun onBindViewHolder(holder: ResultHolder, position: Int) {
            holder.bindResult(listItems[position])
        }

        override fun getItemCount(): Int {
            return listItems.size
        }
    }

    /**
     * Created and bound by ResultsAdapter, which passes each row's GroupedListItem in bindResult.
     */
    private inner class ResultHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var result: GroupedListItem<Tenant>? = null
        private val name: TextView
        private val icon: ImageView
        /**
         * The icon dimension is rounded to whole pixels and handed to withMaxSize together with
         * the icon URL.
         */
        private val iconSize: Int = resources.getDimension(R.dimen.myorgs_icon_size).roundToInt()
        private val backgroundTop: View
        private val backgroundBottom: View
        private val divider: View
        private val topPadding: View

        init {
            itemView.setOnClickListener {
                // result is null until bindResult has run, so a tap before binding does nothing.
                if (result?.item != null) {
                    chooseOrg(result!!.item)
                }
            }

            name = itemView.findViewById(R.id.name)
            icon = itemView.findViewById(R.id.icon)
            backgroundTop = itemView.findViewById(R.id.backgroundTop)
            backgroundBottom = itemView.findViewById(R.id.backgroundBottom)
            divider = itemView.findViewById(R.id.divider)
            topPadding = itemView.findViewById(R.id.topPadding)
        }

        fun bindResult(newResult: GroupedListItem<Tenant>) {
            result = newResult
            // Passes the row's group type and its four decoration views to
            // Tools.setGroupedListItemViews.
            Tools.setGroupedListItemViews(newResult.type, backgroundTop, backgroundBottom, divider, topPadding)
            val tenant = newResult.item
            // A null or blank URL, or the literal text "null", skips loading, and if
            // PicassoHttp.getInstance returns null the safe calls also skip it.
            if (!tenant.iconUrl.isNullOrBlank() && tenant.iconUrl != "null") {
                PicassoHttp.getInstance(applicationContext)
                        ?.load(tenant.iconUrl.withMaxSize(iconSize))
                        ?.into(icon)
            }
            name.text = tenant.name
        }
    }
}
