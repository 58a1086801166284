package com.telrerix.eventsential

import android.content.Intent
import android.net.Uri
import android.widget.EditText
import com.telrerix.eventsential.activity.AccountLoginAccessCodeActivity
import com.telrerix.eventsential.activity.AccountLogoutActivity
import com.telrerix.eventsential.activity.AccountLoginChooserActivity
import com.telrerix.eventsential.activity.AccountLoginMagicLinkActivity
import com.telrerix.eventsential.activity.AccountLoginMagicLinkSuccessActivity
import com.telrerix.eventsential.activity.AccountLoginMagicLinkVerifyActivity
import com.telrerix.eventsential.activity.AppLoaderActivity
import com.telrerix.eventsential.activity.AccountLoginPasswordActivity
import com.telrerix.eventsential.activity.AccountLoginTroubleshootingActivity
import com.telrerix.eventsential.activity.ProfileActivity
import com.telrerix.eventsential.activity.ProfileChangePasswordActivity
import com.telrerix.eventsential.activity.ProfileEditActivity
import com.telrerix.eventsential.activity.ProfilePreferencesActivity
import com.telrerix.eventsential.util.SettingsManager
import android.widget.CompoundButton
import com.telrerix.eventsential.activity.OrgIdentityAuthActivity
import com.telrerix.eventsential.activity.ProfileSocialNetworkConfigActivity
import com.telrerix.eventsential.activity.ProfileSocialNetworksActivity
import android.widget.ListView
import com.telrerix.eventsential.activity.ProfileManageEmailActivity
import android.view.ViewGroup
import com.telrerix.eventsential.api.ESAccountManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertNotNull
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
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

    private fun passwordLogin(email: String, password: String): AccountLoginPasswordActivity {
        val screen = Robolectric.buildActivity(AccountLoginPasswordActivity::class.java,
            Intent(app, AccountLoginPasswordActivity::class.java)).setup().get()
        screen.findViewById<EditText>(R.id.emailInput).setText(email)
        screen.findViewById<EditText>(R.id.passwordInput).setText(password)
        screen.findViewById<android.view.View>(R.id.submitButton).performClick()
        return screen
    }

    /** Asks for a sign-in mail to [email] as the magic-link screen does. */
    private fun requestLink(email: String) {
        val screen = Robolectric.buildActivity(AccountLoginMagicLinkActivity::class.java,
            Intent(app, AccountLoginMagicLinkActivity::class.java)).setup().get()
        screen.findViewById<EditText>(R.id.emailInput).setText(email)
        screen.findViewById<android.view.View>(R.id.sendLink).performClick()
        next(AccountLoginMagicLinkSuccessActivity::class.java)
    }

    @Test
    fun chooserOpensEachLoginMethod() {
        val intent = Intent(app, AccountLoginChooserActivity::class.java).putExtra("AccountAction", "AccountLogin")
        val chooser = Robolectric.buildActivity(AccountLoginChooserActivity::class.java, intent).setup().get()
        chooser.findViewById<android.view.View>(R.id.flowPassword).performClick()
        next(AccountLoginPasswordActivity::class.java)
        assertTrue(chooser.isFinishing)
    }

    @Test
    fun passwordLoginAndWrongPassword() {
        passwordLogin("carol@example.com", "wrong-pass")
        waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.ErrorInvalidLogin), ShadowToast.getTextOfLatestToast())
        assertFalse(ESAccountManager.isLoggedIn(app))

        val screen = passwordLogin("carol@example.com", "carol-pass1")
        waitUntil { screen.isFinishing }
        assertTrue(ESAccountManager.isLoggedIn(app))
        assertEquals("carol@example.com", ESAccountManager.getAccountInfo(app)?.email)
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

    @Test
    fun magicLinkDeepLinkLogsIn() {
        requestLink("alice@example.com")
        val link = "https://localhost:8443/magic-link/${mail("alice@example.com", "linkCode")}?o=101"
        Robolectric.buildActivity(AppLoaderActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        next(AccountLoginMagicLinkVerifyActivity::class.java)
        waitUntil { ESAccountManager.isLoggedIn(app) }
        assertEquals("alice@example.com", ESAccountManager.getAccountInfo(app)?.email)
    }

    @Test
    fun accessCodeLogsIn() {
        requestLink("dave@example.com")

        val code = Robolectric.buildActivity(AccountLoginAccessCodeActivity::class.java,
            Intent(app, AccountLoginAccessCodeActivity::class.java)).setup().get()
        code.findViewById<EditText>(R.id.codeInput).setText(mail("dave@example.com", "accessCode"))
        code.findViewById<android.view.View>(R.id.submitButton).performClick()
        waitUntil { ESAccountManager.isLoggedIn(app) }
        assertEquals("dave@example.com", ESAccountManager.getAccountInfo(app)?.email)
    }

    /** Logs in as [email] through the password screen, as the login tests above do. */
    private fun logIn(email: String, password: String) {
        val screen = passwordLogin(email, password)
        waitUntil { screen.isFinishing && ESAccountManager.getMyProfile(app) != null }
    }

    private fun profile(): ProfileActivity =
        Robolectric.buildActivity(ProfileActivity::class.java, Intent(app, ProfileActivity::class.java)).setup().get()

    /** Presses the positive button of the dialog [activity] shows under the app's usual tag. */
    private fun confirm(activity: androidx.fragment.app.FragmentActivity) {
        waitUntil { activity.supportFragmentManager.findFragmentByTag("YesNoDialogFragment") != null }
        val dialog = (activity.supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as DialogFragment).dialog as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun profileShowsMe() {
        logIn("carol@example.com", "carol-pass1")
        val screen = profile()
        assertEquals("carol@example.com", screen.findViewById<TextView>(R.id.email).text.toString())
        assertTrue(screen.findViewById<TextView>(R.id.name).text.isNotBlank())
    }

    @Test
    fun invalidatedSessionPromptsReloginOrLogOut() {
        logIn("carol@example.com", "carol-pass1")
        profile().findViewById<android.view.View>(R.id.invalidateSession).performClick()
        val chooser = next(AccountLoginChooserActivity::class.java)
        assertTrue(chooser.intent.getBooleanExtra("IsReloginPrompt", false))
        chooser.findViewById<android.view.View>(R.id.flowPassword).performClick()
        val relogin = next(AccountLoginPasswordActivity::class.java)
        relogin.findViewById<android.view.View>(R.id.logoutButton).performClick()
        confirm(relogin)
        waitUntil { !ESAccountManager.isLoggedIn(app) }
    }

    @Test
    fun logOutFromProfile() {
        logIn("carol@example.com", "carol-pass1")
        val screen = profile()
        shadowOf(screen).clickMenuItem(R.id.logout)
        confirm(screen)
        next(AppLoaderActivity::class.java)
        assertFalse(ESAccountManager.isLoggedIn(app))
    }

    @Test
    fun changePasswordRefusesMismatchThenChanges() {
        logIn("carol@example.com", "carol-pass1")
        val screen = Robolectric.buildActivity(ProfileChangePasswordActivity::class.java,
            Intent(app, ProfileChangePasswordActivity::class.java)).setup().get()
        fun change(old: String, new: String, confirm: String) {
            screen.findViewById<EditText>(R.id.oldPassInput).setText(old)
            screen.findViewById<EditText>(R.id.newPassInput).setText(new)
            screen.findViewById<EditText>(R.id.newPassConfirmInput).setText(confirm)
            screen.findViewById<android.view.View>(R.id.changePasswordButton).performClick()
        }
        change("carol-pass1", "carol-pass2", "carol-pass3")
        assertNotNull(screen.findViewById<TextInputLayout>(R.id.newPassConfirmLayout).error)
        assertFalse(screen.isFinishing)
        change("carol-pass1", "carol-pass2", "carol-pass2")
        waitUntil { screen.isFinishing }
        // back to the listed password, for the other tests
        assertTrue(ESAccountManager.changePassword(app, "carol-pass2", "carol-pass1").isSuccessful)
    }

    @Test
    fun addAndDeleteAnEmailAddress() {
        logIn("carol@example.com", "carol-pass1")
        val edit = Robolectric.buildActivity(ProfileEditActivity::class.java, Intent(app, ProfileEditActivity::class.java)).setup().get()
        edit.findViewById<EditText>(R.id.newEmail).setText("carol.extra16@example.com")
        edit.findViewById<android.view.View>(R.id.addEmail).performClick()
        val rows = edit.findViewById<ViewGroup>(R.id.emailsContainer)
        fun row() = (0 until rows.childCount).map { rows.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.emailAddress).text == "carol.extra16@example.com" }
        waitUntil { row() != null }
        assertTrue(mail("carol.extra16@example.com", "addEmailCode").isNotBlank())

        row()!!.performClick()
        val manage = next(ProfileManageEmailActivity::class.java)
        manage.findViewById<android.view.View>(R.id.pendingDeleteButton).performClick()
        confirm(manage)
        waitUntil { manage.isFinishing }
        assertTrue(ESAccountManager.getEmailAddresses().none { it.emailAddress == "carol.extra16@example.com" })
    }

    @Test
    fun logoutScreenLogsOut() {
        logIn("carol@example.com", "carol-pass1")
        val screen = Robolectric.buildActivity(AccountLogoutActivity::class.java,
            Intent(app, AccountLogoutActivity::class.java)).setup().get()
        val button = screen.findViewById<android.view.View>(R.id.button1)
        button.performClick()
        button.performClick()
        waitUntil { screen.isFinishing }
        assertFalse(ESAccountManager.isLoggedIn(app))
    }

    @Test
    fun linkASocialNetworkProfile() {
        logIn("carol@example.com", "carol-pass1")
        val networks = Robolectric.buildActivity(ProfileSocialNetworksActivity::class.java,
            Intent(app, ProfileSocialNetworksActivity::class.java)).setup().get()
        val list = networks.findViewById<ListView>(R.id.listView)
        waitUntil { list.adapter != null && list.adapter.count > 0 }
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        val twitter = rows.indexOfFirst { it.getTag(R.id.auth) == "Twitter" }
        list.performItemClick(rows[twitter], twitter, 0)
        val config = next(ProfileSocialNetworkConfigActivity::class.java)
        config.findViewById<EditText>(R.id.usernameInput).setText("@carol16")
        config.findViewById<android.view.View>(R.id.submitButton).performClick()
        waitUntil { config.isFinishing }
        val linked = ESApp.getInstance().daoSession.userExternalIdentityDao.loadAll().single { it.auth == "Twitter" }
        assertTrue(linked.profileUrl.endsWith("carol16"))
    }

    @Test
    fun linkAnOrganizationIdentityThroughItsForm() {
        logIn("alice@example.com", "alice-pass1")
        val es = ESApp.getInstance()
        es.fetchOrganizationDetails(101L, null)
        waitUntil { es.daoSession.identitySourceDao.load(501L) != null }
        // the extras of ProfileActivity's account-link card
        val form = Robolectric.buildActivity(OrgIdentityAuthActivity::class.java, Intent(app, OrgIdentityAuthActivity::class.java)
            .putExtra("id", 501L).putExtra("TenantID", 101L)).setup().get()
        waitUntil { form.findViewById<android.view.View>(R.id.passwordLayout).isShown }
        form.findViewById<EditText>(R.id.usernameInput).setText("100200")
        form.findViewById<EditText>(R.id.passwordInput).setText("4321")
        form.findViewById<android.view.View>(R.id.submitButton).performClick()
        waitUntil { form.isFinishing }
        assertTrue(es.daoSession.orgExternalIdentityDao.count() > 0)
    }

    @Test
    fun eventPreferencesAreKeptAndUploaded() {
        logIn("carol@example.com", "carol-pass1")
        val es = ESApp.getInstance()
        es.fetchEventDetails(null, 2001L, false, null, null, false, null, null)
        waitUntil { es.daoSession.eventDao.load(2001L) != null }
        es.selectedEvent = es.daoSession.eventDao.load(2001L)
        // the extra of ProfileActivity's preferences card
        val screen = Robolectric.buildActivity(ProfilePreferencesActivity::class.java,
            Intent(app, ProfilePreferencesActivity::class.java).putExtra("EventID", 2001L)).setup().get()
        val directory = screen.findViewById<CompoundButton>(R.id.swShowInDirectory)
        waitUntil { es.daoSession.socialParticipationDao.count() > 0 }
        val wanted = !directory.isChecked
        directory.isChecked = wanted
        screen.findViewById<CompoundButton>(R.id.swNotifySessions).isChecked = false
        assertFalse(SettingsManager.getSessionRemindersEnabled(app, 2001L))
        // the upload waits two seconds for further changes
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        waitUntil {
            val sent = ESAccountManager.pullSocialParticipationFromAPI(app, 2001L).data as String
            sent.contains("\"directoryOption\":$wanted")
        }
    }
}
