package com.telrerix.eventsential

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.app.Activity
import android.widget.CompoundButton
import android.widget.EditText
import com.telrerix.eventsential.activity.ContactUsActivity
import org.robolectric.shadows.ShadowToast
import java.io.File
import com.telrerix.eventsential.activity.ExportDiagnosticsActivity
import org.robolectric.Robolectric
import com.telrerix.eventsential.activity.ConversationDetailActivity
import com.telrerix.eventsential.activity.EventBagBusinessCardsActivity
import com.telrerix.eventsential.activity.EventMainActivity
import com.telrerix.eventsential.activity.OrgMainActivity
import com.telrerix.eventsential.activity.WebViewActivity
import com.urbanairship.push.PushListenerRegistry
import com.urbanairship.push.PushMessage
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.model.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** Issue 18: help, about, diagnostics, widget, shortcut, push notifications and session reminders. */
@RunWith(RobolectricTestRunner::class)
class HelpAndSystemTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun sessionReminderScheduledFiredAndCancelledAtLogout() {
        val es = ESApp.getInstance()
        es.fetchEventDetails(null, 2001L, false, null, null, false, null, null)
        val sessions = es.daoSession.sessionDao.queryBuilder().where(SessionDao.Properties.EventId.eq(2001L))
        waitUntil { sessions.count() > 0 }
        // arranged: the session starts in ten minutes
        val session = sessions.list().first()
        session.startTime = Date(System.currentTimeMillis() + 10 * 60_000L)
        es.daoSession.sessionDao.update(session)

        es.updateSessionFlag(session.id, 2001L, 1)
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
            .single { shadowOf(it.operation).savedIntent.action == Constants.ALARM_SESSION_REMINDER }
        assertTrue(alarm.triggerAtTime <= System.currentTimeMillis())
        alarm.operation!!.send()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val tag = Constants.NOTIFICATION_TAG_SESSION_REMINDER.replace("[sessionId]", session.id.toString())
        waitUntil { nm.activeNotifications.any { it.tag == tag } }

        ESAccountManager.terminateUserSession(app, "test")
        assertTrue(nm.activeNotifications.none { it.tag == tag })
    }

    @Test
    fun eachPushTypePostsItsNotificationOpeningItsScreen() {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        fun push(type: String, id: Int, screen: Class<*>, vararg extras: Pair<String, String>) {
            val bundle = Bundle().apply {
                putString("type", type)
                putString("eventId", "1001")
                putString("organizationId", "101")
                extras.forEach { putString(it.first, it.second) }
            }
            // Airship hands pushes in off the main thread
            val t = Thread { PushListenerRegistry.deliver(PushMessage("Ann: Hello there", bundle), false) }
            t.start(); t.join(30_000)
            val posted = nm.activeNotifications.single { it.id == id }.notification
            val opens = shadowOf(posted.contentIntent!!).savedIntents.last()
            assertEquals(type, screen.name, opens.component?.className)
        }
        push("privateMessage", 999997, ConversationDetailActivity::class.java, "senderId" to "u-carol", "conversationId" to "c1")
        push("announcement", 999999, EventMainActivity::class.java)
        push("org-announce", 999996, OrgMainActivity::class.java)
        push("registrant-bag", 999994, EventBagBusinessCardsActivity::class.java)
        push("community-activity", 999992, WebViewActivity::class.java, "url" to "https://localhost:8443/pages/x")
    }

    @Test
    fun contactSupportWithAnImageAttachment() {
        val screen = Robolectric.buildActivity(ContactUsActivity::class.java, Intent(app, ContactUsActivity::class.java)).setup().get()
        screen.findViewById<EditText>(R.id.firstNameInput).setText("Pat")
        screen.findViewById<EditText>(R.id.lastNameInput).setText("Support")
        screen.findViewById<EditText>(R.id.emailInput).setText("pat18@example.com")
        screen.findViewById<android.view.View>(R.id.send).performClick()
        assertEquals(app.getString(R.string.ErrorEnterAMessage), ShadowToast.getTextOfLatestToast())

        screen.findViewById<EditText>(R.id.message).setText("The map does not load.")
        screen.findViewById<CompoundButton>(R.id.typeTechnicalSupport).isChecked = true
        // the image the picker returns
        val image = File(app.filesDir, "share/screen18.png").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64) { it.toByte() }) }
        screen.findViewById<android.view.View>(R.id.addAttachment).performClick()
        val picker = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(image)))
        screen.findViewById<android.view.View>(R.id.send).performClick()
        waitUntil(60) { ShadowToast.getTextOfLatestToast() != app.getString(R.string.ErrorEnterAMessage) }
        assertEquals(app.getString(R.string.ContactUsTechSupportRequestSuccessful), ShadowToast.getTextOfLatestToast())
    }
}
