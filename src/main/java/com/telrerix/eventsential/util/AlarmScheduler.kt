/*
 * Keeps at most one reminder alarm pending for favourited sessions. schedule finds the earliest
 * eligible session and arms a single broadcast PendingIntent for it. SessionReminderReceiver
 * handles that broadcast and calls schedule again, so the chain moves forward one window at a
 * time. Both methods build the same intent with request code 0, which is how a later call finds or
 * replaces the earlier alarm.
 */
package com.telrerix.eventsential.util

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.model.Constants
import timber.log.Timber
import java.util.Date

/**
 * Session reminders: local alarms broadcast with Constants.ALARM_SESSION_REMINDER, shown as
 * notifications with id NOTIFICATION_ID_SESSION_REMINDERS and tag "S=[sessionId]".
 */
object AlarmScheduler {
    /**
     * Sets the one reminder alarm for the next favourited session starting after [after], in an
     * event whose reminders are on, REMINDER_LEAD_MS before it starts; with none, the alarm is
     * cancelled. The receiver calls it again with the end of the window it covered.
     */
    fun schedule(context: Context, after: Date = Date()) {
        try {
            // Results come back in start order and the per-event setting is checked in memory, so
            // the first match is the earliest eligible session.
            val next = ESApp.getInstance().daoSession.sessionDao.queryBuilder()
                .where(SessionDao.Properties.InterestLevel.eq(1), SessionDao.Properties.StartTime.gt(after))
                .orderAsc(SessionDao.Properties.StartTime)
                .list()
                .firstOrNull { SettingsManager.getSessionRemindersEnabled(context, it.eventId) }
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(Constants.ALARM_SESSION_REMINDER).setPackage(context.packageName)
            // The same action, package and request code as every earlier call means
            // FLAG_UPDATE_CURRENT reuses the one PendingIntent. set() then replaces the alarm
            // already armed rather than adding a second.
            val pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            if (next == null) {
                alarmManager.cancel(pending)
                return
            }
            // The alarm fires REMINDER_LEAD_MS before the start, but never in the past. A session
            // 10 minutes away gives start − 15 min, which is earlier than now, so the alarm fires
            // at once and the receiver's window still covers that session.
            val at = maxOf(next.startTime.time - SessionReminderReceiver.REMINDER_LEAD_MS, System.currentTimeMillis())
            // Inexact is enough for a reminder and needs no exact-alarm permission.
            alarmManager.set(AlarmManager.RTC_WAKEUP, at, pending)
        } catch (e: Exception) {
            Timber.e(e, "Failed to schedule session reminders")
        }
    }

    /**
     * Cancels the pending reminder alarm and removes every reminder notification still shown, as
     * at logout.
     */
    fun cancelAll(context: Context) {
        try {
            val intent = Intent(Constants.ALARM_SESSION_REMINDER).setPackage(context.packageName)
            // FLAG_NO_CREATE returns null when no alarm was ever set, so nothing is created just
            // to be cancelled. When an alarm is found, both the alarm and its PendingIntent are
            // cancelled.
            PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)?.let {
                (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(it)
                it.cancel()
            }
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            for (n in nm.activeNotifications) {
                if (n.id == Constants.NOTIFICATION_ID_SESSION_REMINDERS && n.tag?.startsWith("S=") == true)
                    nm.cancel(n.tag, n.id)
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to cancel session reminders")
        }
    }
}
