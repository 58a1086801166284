/*
 * Handles the reminder broadcast. It queries favourited sessions starting in the next lead-time
 * window, posts one notification per session whose event has reminders on, then asks
 * AlarmScheduler to arm the alarm for the first session after that window. Because each run ends
 * by rescheduling, one alarm at a time walks through the whole schedule. A failure is logged and
 * ends the run before that call, so the run sets no further alarm.
 */
package com.telrerix.eventsential.util

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.AppLoaderActivity
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.model.Constants
import timber.log.Timber
import java.text.DateFormat
import java.util.Date

/**
 * Receives AlarmScheduler's session-reminder alarm (Constants.ALARM_SESSION_REMINDER) and posts a
 * reminder for each favourited session starting within the next REMINDER_LEAD_MS, in events whose
 * reminders are on. Notifications use id NOTIFICATION_ID_SESSION_REMINDERS and tag "S=[sessionId]",
 * which AlarmScheduler.cancelAll removes at logout.
 */
class SessionReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Constants.ALARM_SESSION_REMINDER) return
        try {
            val now = Date()
            // The window is [now, now + 15 min). A session that has already begun gets no
            // reminder.
            val until = Date(now.time + REMINDER_LEAD_MS)
            val sessions = ESApp.getInstance().daoSession.sessionDao.queryBuilder()
                .where(
                    SessionDao.Properties.InterestLevel.eq(1),
                    SessionDao.Properties.StartTime.ge(now),
                    SessionDao.Properties.StartTime.lt(until)
                )
                .list()
            // Times use the device locale's short format, e.g. 14:30 or 2:30 PM.
            val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            for (session in sessions) {
                if (!SettingsManager.getSessionRemindersEnabled(context, session.eventId)) continue
                // The placeholders are replaced literally, and a session without a name leaves an
                // empty gap.
                val text = context.getString(R.string.SessionReminderText)
                    .replace("[session]", session.name ?: "")
                    .replace("[time]", timeFormat.format(session.startTime))
                // Opens the event's schedule through the loader, as beacon notifications do.
                val openIntent = Intent(context, AppLoaderActivity::class.java)
                    .setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .putExtra("EventID", session.eventId)
                    .putExtra("SelectedItemHref", "screen://schedule")
                // The content intent's request code is the session id, so sessions from different
                // events keep their own EventID extra.
                val notification = NotificationCompat.Builder(context, Constants.NOTIFICATION_TYPE_SESSION_REMINDER)
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setContentTitle(context.getString(R.string.SessionReminderTitle))
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, session.id.toInt(), openIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                    .build()
                // The tag carries the session id, so a later run for the same session replaces its
                // notification instead of adding one.
                NotificationManagerCompat.from(context).notify(
                    Constants.NOTIFICATION_TAG_SESSION_REMINDER.replace("[sessionId]", session.id.toString()),
                    Constants.NOTIFICATION_ID_SESSION_REMINDERS, notification)
            }
            // The next alarm covers the sessions after this window.
            AlarmScheduler.schedule(context, until)
        } catch (e: SecurityException) {
            // Without the notification permission nothing can be shown.
            Timber.e(e, "Not allowed to post session reminders")
        } catch (e: Exception) {
            Timber.e(e, "Failed to post session reminders")
        }
    }

    companion object {
        /**
         * 15 × 60 × 1000 = 900 000 ms. AlarmScheduler also fires this far ahead of a session's
         * start.
         */
        const val REMINDER_LEAD_MS = 15 * 60 * 1000L
    }
}
