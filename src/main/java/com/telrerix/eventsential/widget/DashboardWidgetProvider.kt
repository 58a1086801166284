/*
 * Renders the dashboard widget from local data. onUpdate and onAppWidgetOptionsChanged both build
 * a fresh RemoteViews through buildRemoteViews, passing the host's reported minimum width so
 * narrow widgets drop their labels. onDeleted removes each deleted widget's Widget row. The three
 * counts are read from the database and the account manager at every build and are not stored by
 * the widget.
 */
package com.telrerix.eventsential.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.AppLoaderActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.greendao.dao.AlertDao
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.greendao.dao.MessageDao
import com.telrerix.eventsential.greendao.dao.TenantAlertDao
import timber.log.Timber

/**
 * The home-screen dashboard widget: the organization chosen for it (a Widget row keyed by the app
 * widget id) with its unread announcements, unread conversations and events with news, each
 * opening the app at that menu item.
 */
class DashboardWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            // The width is read per widget, since each instance can be sized on its own. A missing
            // option reads as 0.
            val minWidth = appWidgetManager.getAppWidgetOptions(appWidgetId)
                .getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(context, minWidth, appWidgetId))
        }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager,
                                           appWidgetId: Int, newOptions: Bundle) {
        val minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(context, minWidth, appWidgetId))
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            // The delete uses the same key that buildRemoteViews loads by.
            ESApp.instance.daoSession.widgetDao.deleteByKey(appWidgetId.toLong())
        }
    }

    companion object {
        /**
         * Below this width (dp) the labels are dropped and only the counts show.
         */
        private const val LABELS_MIN_WIDTH = 250

        fun buildRemoteViews(context: Context, minWidth: Int, appWidgetId: Int): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_dashboard)
            // Either lookup can miss: there may be no Widget row for this id, a row without
            // tenantId, or a tenant no longer stored. All three end in the fallback below.
            val widget = ESApp.instance.daoSession.widgetDao.load(appWidgetId.toLong())
            val tenant = widget?.tenantId?.let { ESApp.instance.daoSession.tenantDao.load(it) }
            if (tenant == null) {
                // Not configured (or the organization is gone): the app's name, opening the app.
                Timber.w("No organization found for widget $appWidgetId")
                views.setTextViewText(R.id.orgName, context.getString(R.string.app_name))
                // The fallback uses request code appWidgetId * 4, the same code the configured
                // root tap uses, so once an organization is set the root intent is updated in
                // place.
                views.setOnClickPendingIntent(R.id.widgetRoot, openApp(context, appWidgetId * 4, null, null))
                return views
            }

            views.setTextViewText(R.id.orgName, tenant.name)
            views.setTextViewText(R.id.announcementsCount, countAnnouncements(tenant.id).toString())
            views.setTextViewText(R.id.conversationsCount, countConversations(tenant.id).toString())
            views.setTextViewText(R.id.eventsCount, countEvents(tenant.id).toString())

            // A host that reports no width (0) gets the full layout.
            val labelVisibility = if (minWidth in 1 until LABELS_MIN_WIDTH) View.GONE else View.VISIBLE
            views.setViewVisibility(R.id.announcementsLabel, labelVisibility)
            views.setViewVisibility(R.id.conversationsLabel, labelVisibility)
            views.setViewVisibility(R.id.eventsLabel, labelVisibility)

            // Request codes are appWidgetId × 4 plus 0 to 3. Widget 7 uses 28 to 31 and widget 8
            // starts at 32, so taps never share a code.
            views.setOnClickPendingIntent(R.id.widgetRoot, openApp(context, appWidgetId * 4, tenant.id, null))
            views.setOnClickPendingIntent(R.id.announcements,
                openApp(context, appWidgetId * 4 + 1, tenant.id, "screen://announcements"))
            views.setOnClickPendingIntent(R.id.conversations,
                openApp(context, appWidgetId * 4 + 2, tenant.id, "screen://conversations"))
            views.setOnClickPendingIntent(R.id.events,
                openApp(context, appWidgetId * 4 + 3, tenant.id, "screen://events"))
            return views
        }

        /**
         * Each tap gets its own request code, so the pending intents keep their own extras.
         */
        private fun openApp(context: Context, requestCode: Int, tenantId: Long?, href: String?): PendingIntent {
            // NEW_TASK is needed to start an activity from outside one, and CLEAR_TASK makes the
            // tap restart the app at the loader.
            val intent = Intent(context, AppLoaderActivity::class.java)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            // Extras are added only when given, so the fallback intent carries neither TenantID
            // nor SelectedItemHref.
            tenantId?.let { intent.putExtra("TenantID", it) }
            href?.let { intent.putExtra("SelectedItemHref", it) }
            return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        // The counts follow OrgMainActivity's menu badges, capped at 99 like them.

        private fun countAnnouncements(tenantId: Long): Long =
            ESApp.instance.daoSession.tenantAlertDao.queryBuilder()
                .where(
                    TenantAlertDao.Properties.TenantId.eq(tenantId),
                    TenantAlertDao.Properties.IsActive.eq(true),
                    TenantAlertDao.Properties.Seen.eq(false)
                ).count().coerceAtMost(99)

        /**
         * Counts conversations with any unread message, not the messages themselves: three unread
         * in one conversation count as 1.
         */
        private fun countConversations(tenantId: Long): Int =
            ESAccountManager.getConversationsForOrg(tenantId).count { it.unreadMessageCount > 0 }.coerceAtMost(99)

        private fun countEvents(tenantId: Long): Int {
            val daoSession = ESApp.instance.daoSession
            val eventIds = daoSession.eventDao.queryBuilder()
                .where(EventDao.Properties.TenantId.eq(tenantId))
                .list().map { it.id }
            // An organization without events has none with news, so both queries are skipped.
            if (eventIds.isEmpty()) return 0
            // A set, so an event with both an unseen alert and an unread message counts once. For
            // example, alerts in events 1 and 2 plus a message in 2 give 2.
            val withNews = HashSet<Long?>()
            daoSession.alertDao.queryBuilder()
                .where(
                    AlertDao.Properties.EventId.`in`(eventIds),
                    AlertDao.Properties.IsActive.eq(true),
                    AlertDao.Properties.Seen.eq(false)
                ).list().mapTo(withNews) { it.eventId }
            daoSession.messageDao.queryBuilder()
                .where(
                    MessageDao.Properties.EventId.`in`(eventIds),
                    MessageDao.Properties.IsRead.eq(false)
                ).list().mapTo(withNews) { it.eventId }
            // 99 or more events with news show as 99.
            return withNews.size.coerceAtMost(99)
        }
    }
}
