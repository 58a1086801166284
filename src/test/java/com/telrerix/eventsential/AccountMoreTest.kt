/*
 * Robolectric tests that drive the account screens against a stub server. Each test logs in
 * through the real password screen, acts on a screen, and checks both the UI and the server's
 * state. Helpers wait for asynchronous work with waitUntil, step past dialogs by their buttons,
 * and unwrap the share chooser to read exported notes. The logout tests first store a note on a
 * downloaded session so the export has content. They then check that the account is logged out
 * and, after deletion, that the server no longer accepts the password.
 */
package com.telrerix.eventsential

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.telrerix.eventsential.activity.AccountLoginChooserActivity
import com.telrerix.eventsential.activity.AccountLoginPasswordActivity
import com.telrerix.eventsential.activity.AccountLogoutActivity
import com.telrerix.eventsential.activity.AppLoaderActivity
import com.telrerix.eventsential.activity.ProfileActivity
import com.telrerix.eventsential.activity.ProfileEditActivity
import com.telrerix.eventsential.activity.ProfileManageEmailActivity
import com.telrerix.eventsential.api.ESAccountManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL

/** More of the account's screens: invalidating the session, the primary address, and logging out with an export. */
@RunWith(RobolectricTestRunner::class)
class AccountMoreTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val es get() = ESApp.getInstance()

    /** Logs in as [email] through the password screen. */
    private fun logIn(email: String, password: String) {
        val screen = Robolectric.buildActivity(AccountLoginPasswordActivity::class.java,
            Intent(app, AccountLoginPasswordActivity::class.java)).setup().get()
        screen.findViewById<EditText>(R.id.emailInput).setText(email)
        screen.findViewById<EditText>(R.id.passwordInput).setText(password)
        screen.findViewById<View>(R.id.submitButton).performClick()
        // Login counts as done only when the screen has finished and a profile is stored locally,
        // so later screens find a signed-in account.
        waitUntil { screen.isFinishing && ESAccountManager.getMyProfile(app) != null }
    }

    private fun profile(): ProfileActivity =
        Robolectric.buildActivity(ProfileActivity::class.java, Intent(app, ProfileActivity::class.java)).setup().get()

    /** Writes [text] as the note of a session of event 1001, downloaded as the app does. */
    private fun noteOnASession(text: String) {
        // Downloads event 1001 as the app would. Session 1101 is expected to arrive with it, and
        // the longer wait gives the full download time to finish.
        es.fetchEventDetails(null, 1001L, false, null, null, true, 1, null)
        waitUntil(60) { es.daoSession.sessionDao.load(1101L) != null }
        val session = es.daoSession.sessionDao.load(1101L)
        session.notes = text
        // The note is written straight to the session row, with no screen involved.
        es.daoSession.sessionDao.update(session)
    }

    /** Taps [button] in the dialog [activity] shows under the app's usual tag. */
    private fun tapInDialog(activity: FragmentActivity, button: Int) {
        var dialog: DialogFragment? = null
        // Waits for both the fragment and its dialog's button, since the dialog is added and laid
        // out asynchronously.
        waitUntil {
            dialog = activity.supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as DialogFragment?
            dialog?.dialog?.findViewById<View>(button) != null
        }
        dialog!!.dialog!!.findViewById<View>(button).performClick()
        // Idling the main looper runs whatever the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The intent the app hands to the system's share chooser. */
    private fun shared(chooser: Intent): Intent {
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra without a class argument is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /** Whether the stub server still accepts [email]'s password. */
    private fun serverAcceptsLogin(email: String, password: String): Boolean {
        val c = URL("https://localhost:8443/api/Account/Login").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write("{\"emailAddress\":\"$email\",\"password\":\"$password\"}".toByteArray()) }
        // Only status 200 counts as accepted, so any other status, such as after account deletion,
        // returns false.
        return c.responseCode == 200
    }

    @Test
    @Config(application = NonProductionApp::class)
    fun invalidatingTheSessionInATestBuildPromptsRelogin() {
        // NonProductionApp gives the test build under which the profile shows the
        // invalidate-session button.
        logIn("kate@example.com", "kate-pass1")
        val screen = profile()
        val button = screen.findViewById<View>(R.id.invalidateSession)
        assertTrue(button.isShown)
        button.performClick()
        val chooser = next(AccountLoginChooserActivity::class.java)
        // The login chooser must be started as a relogin prompt, which its extra flags.
        assertTrue(chooser.intent.getBooleanExtra("IsReloginPrompt", false))
    }

    @Test
    fun aReleaseBuildDoesNotOfferToInvalidateTheSession() {
        logIn("kate@example.com", "kate-pass1")
        assertFalse(profile().findViewById<View>(R.id.invalidateSession).isShown)
    }

    @Test
    fun makeAnAddressPrimary() {
        logIn("kate@example.com", "kate-pass1")
        val edit = Robolectric.buildActivity(ProfileEditActivity::class.java, Intent(app, ProfileEditActivity::class.java)).setup().get()
        val rows = edit.findViewById<ViewGroup>(R.id.emailsContainer)
        // single fails the test unless exactly one row shows the work address.
        val row = (0 until rows.childCount).map { rows.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.emailAddress).text == "kate.work@example.com" }
        row.performClick()
        val manage = next(ProfileManageEmailActivity::class.java)
        manage.findViewById<View>(R.id.verifiedMakePrimaryButton).performClick()
        waitUntil { manage.isFinishing }
        // Reads the profile straight from the server with the stored token, so the check does not
        // rely on the app's own copy.
        val me = URL("https://localhost:8443/api/Profile").openConnection()
            .apply { setRequestProperty("Authorization", "Bearer ${ESAccountManager.getToken(app, true)!!.authToken}") }
            .getInputStream().bufferedReader().readText()
        // Only the text before the first [ is searched, so the match is the top-level address and
        // not an entry in a list of addresses.
        assertTrue(me, Regex("\"emailAddress\"\\s*:\\s*\"kate.work@example.com\"").containsMatchIn(me.substringBefore("[")))
        assertEquals("kate.work@example.com", profile().findViewById<TextView>(R.id.email).text.toString())
    }

    @Test
    fun logOutFromProfileOffersToExportNotesFirst() {
        logIn("kate@example.com", "kate-pass1")
        noteOnASession("Ask about night shifts")
        val screen = profile()
        shadowOf(screen).clickMenuItem(R.id.logout)
        // Export is chosen in the logout dialog, then the plain-text format in the dialog that
        // follows.
        tapInDialog(screen, R.id.export)
        tapInDialog(screen, R.id.buttonPlaintext)
        val export = shadowOf(screen).nextStartedActivityForResult
        val notes = shared(export.intent)
        assertEquals(Intent.ACTION_SEND, notes.action)
        val text = notes.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("Ask about night shifts"))

        // Returning RESULT_OK from the share step lets the flow go on to the final logout
        // confirmation.
        shadowOf(screen).receiveResult(export.intent, Activity.RESULT_OK, null)
        tapInDialog(screen, R.id.logOutAndDelete)
        next(AppLoaderActivity::class.java)
        assertFalse(ESAccountManager.isLoggedIn(app))
    }

    @Test
    fun logoutScreenExportsThenDeletesTheAccount() {
        logIn("leo@example.com", "leo-pass1")
        noteOnASession("Bring the lead apron")
        val screen = Robolectric.buildActivity(AccountLogoutActivity::class.java,
            Intent(app, AccountLogoutActivity::class.java)).setup().get()
        screen.findViewById<View>(R.id.export).performClick()
        val file = shared(shadowOf(screen).nextStartedActivity).getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.telrerix.eventsential.fileprovider", file.authority)
        assertTrue(app.contentResolver.openInputStream(file)!!.bufferedReader().readText().contains("Bring the lead apron"))

        // The same button is pressed three times, with deleteAccount checked after the first
        // press, and the test then waits for the screen to finish.
        val button = screen.findViewById<View>(R.id.button1)
        button.performClick()
        screen.findViewById<CompoundButton>(R.id.deleteAccount).isChecked = true
        button.performClick()
        button.performClick()
        waitUntil { screen.isFinishing }
        assertFalse(ESAccountManager.isLoggedIn(app))
        // Deletion is confirmed on the server side: the old password no longer logs in.
        assertFalse(serverAcceptsLogin("leo@example.com", "leo-pass1"))
    }
}
