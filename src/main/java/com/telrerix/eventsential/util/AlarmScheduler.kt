package com.telrerix.eventsential.util

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.telrerix.eventsential.model.Constants
import timber.log.Timber

/**
 * Session reminders: local alarms broadcast with Constants.ALARM_SESSION_REMINDER, shown as
 * notifications with id NOTIFICATION_ID_SESSION_REMINDERS and tag "S=[sessionId]".
 */
object AlarmScheduler {
    /**
     * Cancels the pending reminder alarm and removes every reminder notification still shown, as
     * at logout.
     */
    fun cancelAll(context: Context) {
        try {
            val intent = Intent(Constants.ALARM_SESSION_REMINDER).setPackage(context.packageName)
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
