package com.telrerix.eventsential

import android.content.Intent
import android.widget.EditText
import com.telrerix.eventsential.activity.AccountLoginMagicLinkActivity
import com.telrerix.eventsential.activity.AccountLoginMagicLinkSuccessActivity
import com.telrerix.eventsential.activity.AccountLoginTroubleshootingActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URL

/** Issue 16: logging in, out and the account's own screens. */
@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The stub server's mail outbox: the newest message's [field] sent to [to]. */
    private fun mail(to: String, field: String): String {
        val text = URL("https://localhost:8443/_stub/outbox?to=$to").readText()
        return Regex("\"$field\"\\s*:\\s*\"([^\"]+)\"").findAll(text).last().groupValues[1]
    }

    @Test
    fun magicLinkSignUpThenTroubleshoot() {
        val screen = Robolectric.buildActivity(AccountLoginMagicLinkActivity::class.java,
            Intent(app, AccountLoginMagicLinkActivity::class.java)).setup().get()
        screen.findViewById<EditText>(R.id.emailInput).setText("newcomer16@example.com")
        screen.findViewById<android.view.View>(R.id.sendLink).performClick()
        waitUntil { screen.findViewById<android.view.View>(R.id.createAccountContainer).isShown }
        screen.findViewById<EditText>(R.id.givenNameInput).setText("Nora")
        screen.findViewById<EditText>(R.id.familyNameInput).setText("Newcomer")
        screen.findViewById<android.view.View>(R.id.sendLink).performClick()
        val success = next(AccountLoginMagicLinkSuccessActivity::class.java)
        assertTrue(mail("newcomer16@example.com", "linkCode").isNotBlank())

        success.findViewById<android.view.View>(R.id.troubleshoot).performClick()
        next(AccountLoginTroubleshootingActivity::class.java)
    }
}
