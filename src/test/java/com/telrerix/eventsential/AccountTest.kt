/*
 * Drives the app's account screens under Robolectric against the stub server that AppTest starts.
 * Each test builds an activity, types into its views and clicks. It then follows the activities
 * the app starts through next or nextController. Finally it polls with waitUntil, either on the
 * app's own state (ESAccountManager, greenDAO rows) or on the server's state, read back through
 * api and mail. Login helpers must run before api, which needs the session's token. Tests that
 * change shared server accounts put them back, or use an account no other test relies on.
 */
package com.telrerix.eventsential

import android.content.Intent
import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.provider.MediaStore
import com.telrerix.eventsential.activity.HLLoginActivity
import com.telrerix.eventsential.activity.HLProfileActivity
import com.telrerix.eventsential.fragment.HLProfileFragment
import com.telrerix.eventsential.activity.MutedUsersActivity
import com.telrerix.eventsential.activity.OrgIdentityRelinkEmailActivity
import java.io.File
import java.net.HttpURLConnection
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
import org.junit.Assert.assertNull
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL

/** Logging in, out and the account's own screens. */
@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {
    /**
     * Read again on every use, as each test runs with its own Application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The stub server's mail outbox: the newest message's [field] sent to [to]. */
    private fun mail(to: String, field: String): String {
        // The recipient is put into the query unencoded.
        val text = URL("https://localhost:8443/_stub/outbox?to=$to").readText()
        // Every "field": "string" pair in the outbox matches and the last one is returned; with
        // two accessCode entries, "111111" then "222222", the result is "222222". With no match,
        // last() throws NoSuchElementException, which the password reset test polls on.
        return Regex("\"$field\"\\s*:\\s*\"([^\"]+)\"").findAll(text).last().groupValues[1]
    }

    /** What the stub server holds for the signed-in user at [path] of its API. */
    private fun api(path: String, method: String = "GET"): String {
        val connection = URL("https://localhost:8443/api$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        // The !! throws when no session is held, so this helper works only after a login.
        connection.setRequestProperty("Authorization", "Bearer ${ESAccountManager.getToken(app, true)!!.authToken}")
        // HttpURLConnection's inputStream throws IOException for an error status, so a failing
        // call ends the test here.
        return connection.inputStream.bufferedReader().readText()
    }

    /** Whether [json] has [key] with the literal [value] anywhere. */
    private fun has(json: String, key: String, value: Any) = Regex("\"$key\"\\s*:\\s*$value(?!\\w)").containsMatchIn(json)

    private fun socialNetworks(): ProfileSocialNetworksActivity =
        Robolectric.buildActivity(ProfileSocialNetworksActivity::class.java,
            Intent(app, ProfileSocialNetworksActivity::class.java)).setup().get()

    /** Taps the row of the network with [auth] in the social networks list. */
    private fun clickNetwork(networks: ProfileSocialNetworksActivity, auth: String) {
        val list = networks.findViewById<ListView>(R.id.listView)
        // The list fills asynchronously, so the helper waits until the adapter has rows.
        waitUntil { list.adapter != null && list.adapter.count > 0 }
        // A fresh view is built for every position only to read its R.id.auth tag.
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        // When no row carries the tag, indexOfFirst gives -1 and rows[row] throws, failing the
        // test.
        val row = rows.indexOfFirst { it.getTag(R.id.auth) == auth }
        list.performItemClick(rows[row], row, 0)
    }

    /** The [button] of the profile's account-link card, once the card knows the identities. */
    private fun card(screen: ProfileActivity, button: Int): android.view.View {
        val cards = screen.findViewById<ViewGroup>(R.id.accountLinkCardsContainer)
        // Only the first card is used, and only once the requested button is shown.
        waitUntil { cards.childCount > 0 && cards.getChildAt(0).findViewById<android.view.View>(button).isShown }
        return cards.getChildAt(0).findViewById(button)
    }

    private fun passwordLogin(email: String, password: String): AccountLoginPasswordActivity {
        val screen = Robolectric.buildActivity(AccountLoginPasswordActivity::class.java,
            Intent(app, AccountLoginPasswordActivity::class.java)).setup().get()
        screen.findViewById<EditText>(R.id.emailInput).setText(email)
        screen.findViewById<EditText>(R.id.passwordInput).setText(password)
        // Nothing is awaited here; callers wait for a toast or for the screen to finish.
        screen.findViewById<android.view.View>(R.id.submitButton).performClick()
        return screen
    }

    /** Asks for a sign-in mail to [email] as the magic-link screen does. */
    private fun requestLink(email: String) {
        val screen = Robolectric.buildActivity(AccountLoginMagicLinkActivity::class.java,
            Intent(app, AccountLoginMagicLinkActivity::class.java)).setup().get()
        screen.findViewById<EditText>(R.id.emailInput).setText(email)
        screen.findViewById<android.view.View>(R.id.sendLink).performClick()
        // Waiting for the success screen means the request reached the server before anyone reads
        // the mail.
        next(AccountLoginMagicLinkSuccessActivity::class.java)
    }

    @Test
    fun chooserOpensTheChosenLoginMethod() {
        val intent = Intent(app, AccountLoginChooserActivity::class.java).putExtra("AccountAction", "AccountLogin")
        val chooser = Robolectric.buildActivity(AccountLoginChooserActivity::class.java, intent).setup().get()
        chooser.findViewById<android.view.View>(R.id.flowPassword).performClick()
        next(AccountLoginPasswordActivity::class.java)
        // The chooser closes itself once it has opened the chosen method.
        assertTrue(chooser.isFinishing)
    }

    @Test
    fun passwordLoginAndWrongPassword() {
        // The wrong password must leave no session and show ErrorInvalidLogin.
        passwordLogin("carol@example.com", "wrong-pass")
        waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.ErrorInvalidLogin), ShadowToast.getTextOfLatestToast())
        assertFalse(ESAccountManager.isLoggedIn(app))

        // A new screen is built for the second try rather than reusing the first.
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
        // For an address with no account, the first tap only reveals the name fields; the second
        // tap, after the names, sends the mail.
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
        // The link carries the mailed linkCode and an o query parameter; AppLoaderActivity
        // receives it as an ACTION_VIEW intent and passes it to the verify screen.
        val link = "https://localhost:8443/magic-link/${mail("alice@example.com", "linkCode")}?o=101"
        Robolectric.buildActivity(AppLoaderActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        next(AccountLoginMagicLinkVerifyActivity::class.java)
        // The account counts as logged in once the profile has been pulled, not merely once a
        // token exists.
        waitUntil { ESAccountManager.getMyProfile(app) != null }
        assertEquals("alice@example.com", ESAccountManager.getAccountInfo(app)?.email)
    }

    /** Logs in as [email] with the 6-digit code the magic-link screen has mailed. */
    private fun accessCodeLogIn(email: String) {
        requestLink(email)
        val code = Robolectric.buildActivity(AccountLoginAccessCodeActivity::class.java,
            Intent(app, AccountLoginAccessCodeActivity::class.java)).setup().get()
        // The code is the accessCode field of the newest mail to this address.
        code.findViewById<EditText>(R.id.codeInput).setText(mail(email, "accessCode"))
        code.findViewById<android.view.View>(R.id.submitButton).performClick()
        waitUntil { ESAccountManager.getMyProfile(app) != null }
    }

    @Test
    fun accessCodeLogsIn() {
        accessCodeLogIn("dave@example.com")
        assertEquals("dave@example.com", ESAccountManager.getAccountInfo(app)?.email)
    }

    /** Logs in as [email] through the password screen, as the login tests above do. */
    private fun logIn(email: String, password: String) {
        val screen = passwordLogin(email, password)
        // Waiting for the profile too keeps the login's profile pull from overlapping the test's
        // next steps.
        waitUntil { screen.isFinishing && ESAccountManager.getMyProfile(app) != null }
    }

    private fun profile(): ProfileActivity =
        Robolectric.buildActivity(ProfileActivity::class.java, Intent(app, ProfileActivity::class.java)).setup().get()

    /** Presses the positive button of the dialog [activity] shows under the app's usual tag. */
    private fun confirm(activity: androidx.fragment.app.FragmentActivity) {
        // The dialog is added through a fragment transaction, so it appears only after the looper
        // runs.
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
    fun lapsedSessionPromptsReloginOrLogOut() {
        accessCodeLogIn("dave@example.com")
        // the server ends the session; with no password kept, the app can't renew it by itself
        api("/Account/Logout", "POST")
        // The first profile screen meets the rejected token and sets the relogin flag; the second
        // one opens the chooser in relogin mode.
        profile()
        waitUntil { ESAccountManager.shouldShowReloginPrompt(app) }
        profile()
        val chooser = next(AccountLoginChooserActivity::class.java)
        assertTrue(chooser.intent.getBooleanExtra("IsReloginPrompt", false))
        // Closing the relogin chooser asks for confirmation, and confirming logs the user out.
        chooser.findViewById<android.view.View>(R.id.close).performClick()
        confirm(chooser)
        waitUntil { !ESAccountManager.isLoggedIn(app) }
    }

    @Test
    fun logOutFromProfile() {
        logIn("carol@example.com", "carol-pass1")
        val screen = profile()
        // Logging out from the profile ends on AppLoaderActivity with no session.
        shadowOf(screen).clickMenuItem(R.id.logout)
        confirm(screen)
        next(AppLoaderActivity::class.java)
        assertFalse(ESAccountManager.isLoggedIn(app))
    }

    @Test
    fun changePasswordRefusesMismatchAndResets() {
        logIn("gwen@example.com", "gwen-pass1")
        val screen = Robolectric.buildActivity(ProfileChangePasswordActivity::class.java,
            Intent(app, ProfileChangePasswordActivity::class.java)).setup().get()
        fun change(old: String, new: String, confirm: String) {
            screen.findViewById<EditText>(R.id.oldPassInput).setText(old)
            screen.findViewById<EditText>(R.id.newPassInput).setText(new)
            screen.findViewById<EditText>(R.id.newPassConfirmInput).setText(confirm)
            screen.findViewById<android.view.View>(R.id.changePasswordButton).performClick()
        }
        // A confirmation that differs from the new password sets an error on its layout, and no
        // request is expected.
        change("gwen-pass1", "gwen-pass2", "gwen-pass3")
        assertNotNull(screen.findViewById<TextInputLayout>(R.id.newPassConfirmLayout).error)

        // The reset mails a fresh password; mail throws until that mail exists, so runCatching
        // turns it into a poll.
        screen.findViewById<android.view.View>(R.id.resetPasswordButton).performClick()
        var mailed = ""
        waitUntil { runCatching { mailed = mail("gwen@example.com", "password") }.isSuccess }
        // from the mailed password back to the listed one, for the other tests
        change(mailed, "gwen-pass1", "gwen-pass1")
        waitUntil { screen.isFinishing }
        // A new login with the restored password proves the change went through.
        passwordLogin("gwen@example.com", "gwen-pass1")
        waitUntil { ESAccountManager.isLoggedIn(app) }
    }

    @Test
    fun addResendAndDeleteAnEmailAddress() {
        logIn("gwen@example.com", "gwen-pass1")
        val edit = Robolectric.buildActivity(ProfileEditActivity::class.java, Intent(app, ProfileEditActivity::class.java)).setup().get()
        edit.findViewById<EditText>(R.id.newEmail).setText("gwen.extra16@example.com")
        edit.findViewById<android.view.View>(R.id.addEmail).performClick()
        val rows = edit.findViewById<ViewGroup>(R.id.emailsContainer)
        fun row() = (0 until rows.childCount).map { rows.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.emailAddress).text == "gwen.extra16@example.com" }
        waitUntil { row() != null }
        // The first code is kept, to tell a resent mail apart from the original.
        val first = mail("gwen.extra16@example.com", "addEmailCode")

        row()!!.performClick()
        val resend = next(ProfileManageEmailActivity::class.java)
        resend.findViewById<android.view.View>(R.id.pendingResendConfirmationButton).performClick()
        waitUntil { resend.isFinishing }
        // A different addEmailCode shows that a new mail was sent.
        assertNotEquals(first, mail("gwen.extra16@example.com", "addEmailCode"))

        row()!!.performClick()
        val manage = next(ProfileManageEmailActivity::class.java)
        // The second visit deletes the pending address, after the confirm dialog.
        manage.findViewById<android.view.View>(R.id.pendingDeleteButton).performClick()
        confirm(manage)
        waitUntil { manage.isFinishing }
        assertFalse(api("/Profile").contains("gwen.extra16@example.com"))
    }

    @Test
    fun codeForANewAddressAddsItToMyAccount() {
        // a sign-up link for an address with no account yet, opened while signed in as someone else
        val signUp = Robolectric.buildActivity(AccountLoginMagicLinkActivity::class.java,
            Intent(app, AccountLoginMagicLinkActivity::class.java)).setup().get()
        signUp.findViewById<EditText>(R.id.emailInput).setText("erin.work16@example.com")
        signUp.findViewById<android.view.View>(R.id.sendLink).performClick()
        waitUntil { signUp.findViewById<android.view.View>(R.id.createAccountContainer).isShown }
        signUp.findViewById<EditText>(R.id.givenNameInput).setText("Erin")
        signUp.findViewById<EditText>(R.id.familyNameInput).setText("Evans")
        signUp.findViewById<android.view.View>(R.id.sendLink).performClick()
        next(AccountLoginMagicLinkSuccessActivity::class.java)
        logIn("gwen@example.com", "gwen-pass1")

        val link = "https://localhost:8443/magic-link/${mail("erin.work16@example.com", "linkCode")}"
        Robolectric.buildActivity(AppLoaderActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        // The verify screen asks before adding the address to the signed-in account.
        confirm(next(AccountLoginMagicLinkVerifyActivity::class.java))
        // The pattern needs isVerified to follow the address directly, so it depends on the
        // server's field order.
        waitUntil { Regex("erin.work16@example.com\"\\s*,\\s*\"isVerified\"\\s*:\\s*true").containsMatchIn(api("/Profile")) }
        // Opening the link keeps the current account signed in.
        assertEquals("gwen@example.com", ESAccountManager.getAccountInfo(app)?.email)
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
        logIn("gwen@example.com", "gwen-pass1")
        val networks = socialNetworks()
        // Rows are found by their auth tag, not by their position or label.
        clickNetwork(networks, "Twitter")
        val config = next(ProfileSocialNetworkConfigActivity::class.java)
        config.findViewById<EditText>(R.id.usernameInput).setText("@erin16")
        config.findViewById<android.view.View>(R.id.submitButton).performClick()
        waitUntil { config.isFinishing }
        assertTrue(api("/Profile").contains("erin16"))
    }

    @Test
    fun communityLoginLinksAndShowsProfiles() {
        logIn("gwen@example.com", "gwen-pass1")
        clickNetwork(socialNetworks(), "HigherLogic")
        val login = next(HLLoginActivity::class.java)
        // The login form is waited for until its container is shown.
        waitUntil { login.findViewById<android.view.View>(R.id.outerContainer).isShown }
        login.findViewById<EditText>(R.id.usernameInput).setText("alice.archer")
        login.findViewById<EditText>(R.id.passwordInput).setText("community1")
        login.findViewById<android.view.View>(R.id.submitButton).performClick()
        waitUntil { login.isFinishing }
        // The profile then lists the community contact key as a linked account.
        assertTrue(api("/Profile").contains("c7a1d2e0-0001"))

        // a community member's profile, as HLLoginActivity opens it for a contact key
        val profile = Robolectric.buildActivity(HLProfileActivity::class.java, Intent(app, HLProfileActivity::class.java)
            .putExtra("ContactKey", "c7a1d2e0-0001").putExtra("Provider", "harbor-community")).setup().get()
        // Safe calls allow for the name view not existing before the fragment is attached.
        waitUntil { profile.findViewById<TextView>(R.id.name)?.text?.toString() == "Alice Archer" }

        // a member's current job, whose end date the community leaves empty
        val fragment = profile.supportFragmentManager.findFragmentByTag("HLProfileFragment") as HLProfileFragment
        // An empty ToDate stands for a current job, and the expected text shows only the
        // organization and the start month.
        fragment.parsePersonJson("""{"FirstName":"Alice","WorkHistory":[{"OrganizationName":"Harbor","FromDate":"2010-03-01","ToDate":""}]}""")
        fragment.setUpView()
        assertEquals("Harbor\nMarch 2010", profile.findViewById<TextView>(R.id.jobHistory).text.toString())
    }

    @Test
    fun linkUnlinkAndRelinkAnOrganizationIdentity() {
        logIn("gwen@example.com", "gwen-pass1")
        val es = ESApp.getInstance()
        es.fetchOrganizationDetails(101L, null)
        // Identity source 501 arrives with the organization's details; the profile's link card
        // needs it stored first.
        waitUntil { es.daoSession.identitySourceDao.load(501L) != null }
        es.selectedOrg = es.daoSession.tenantDao.load(101L)

        card(profile(), R.id.accountLinkSetUp).performClick()
        // The controller is kept so that the screen can be recreated mid-request.
        val formController = nextController(OrgIdentityAuthActivity::class.java)
        val form = formController.get()
        waitUntil { form.findViewById<android.view.View>(R.id.passwordLayout).isShown }
        form.findViewById<EditText>(R.id.usernameInput).setText("100400")
        form.findViewById<EditText>(R.id.passwordInput).setText("2468")
        form.findViewById<android.view.View>(R.id.submitButton).performClick()
        // the screen turns while the request runs: the new one closes the loading dialog it gets back
        val turned = formController.recreate().get()
        waitUntil { has(api("/OrganizationIdentity/Identities/101"), "isActive", true) }
        // Running the looper lets the response's main-thread step run on the recreated screen.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(turned.supportFragmentManager.findFragmentByTag("LoadingDialogFragment"))

        val profile = profile()
        card(profile, R.id.accountLinkUnlink).performClick()
        confirm(profile)
        // Unlinking leaves the identity inactive on the server.
        waitUntil { has(api("/OrganizationIdentity/Identities/101"), "isActive", false) }

        // With the identity inactive, set-up opens the relink screen, whose boxes all start
        // checked, so a bare submit relinks every one of them.
        card(profile(), R.id.accountLinkSetUp).performClick()
        val relink = next(OrgIdentityRelinkEmailActivity::class.java)
        relink.findViewById<android.view.View>(R.id.submitButton).performClick()
        waitUntil { relink.isFinishing }
        assertTrue(has(api("/OrganizationIdentity/Identities/101"), "isActive", true))
    }

    @Test
    fun eventPreferencesAreKeptAndUploaded() {
        logIn("gwen@example.com", "gwen-pass1")
        val es = ESApp.getInstance()
        // Loads event 2001; the wait below waits for its lastVersionTimestamp to be stored.
        es.fetchEventDetails(null, 2001L, false, null, null, false, null, null)
        // the download pulls my participation record too; had it not ended, it could put the server's options back
        // over the change below
        waitUntil { es.daoSession.eventDao.load(2001L)?.lastVersionTimestamp != null }
        es.selectedEvent = es.daoSession.eventDao.load(2001L)
        // the extra of ProfileActivity's preferences card
        val screen = Robolectric.buildActivity(ProfilePreferencesActivity::class.java,
            Intent(app, ProfilePreferencesActivity::class.java).putExtra("EventID", 2001L)).setup().get()
        val directory = screen.findViewById<CompoundButton>(R.id.swShowInDirectory)
        // Whatever the switch shows, the test sets the opposite.
        val wanted = !directory.isChecked
        // the screen pulls the record as it opens: landing after the change, it shows the server's option again,
        // and the change is made once more, as a person would
        waitUntil {
            // The switch is set again on each poll, in case the screen's own pull has reset it.
            directory.isChecked = wanted
            // the upload waits two seconds for further changes
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
            has(api("/SocialParticipation/Options/2001"), "directoryOption", wanted)
        }
    }

    @Test
    fun organizationPreferencesAreUploaded() {
        logIn("gwen@example.com", "gwen-pass1")
        val es = ESApp.getInstance()
        es.fetchOrganizationDetails(101L, null)
        // The organization row must be stored before it is selected.
        waitUntil { es.daoSession.tenantDao.load(101L) != null }
        es.selectedOrg = es.daoSession.tenantDao.load(101L)
        // the extra of ProfileActivity's preferences card for an organization
        val screen = Robolectric.buildActivity(ProfilePreferencesActivity::class.java,
            Intent(app, ProfilePreferencesActivity::class.java).putExtra("TenantID", 101L)).setup().get()
        val email = screen.findViewById<android.view.View>(R.id.orgPreferencesEmailNotificationContainer)
        waitUntil { email.isShown }
        email.performClick()
        val choices = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Position 2 of the frequency list is expected to be the weekly choice, as the next
        // assertion checks.
        choices.performItemClick(null, 2, 2L)
        assertEquals(app.getString(R.string.NotificationFrequencyWeekly),
            screen.findViewById<TextView>(R.id.orgPreferencesEmailNotificationFrequencyValue).text.toString())
        // the upload waits for further changes
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        waitUntil { has(api("/Organizations/Preferences/101"), "emailNotificationFrequency", "\"Weekly\"") }
    }

    @Test
    fun unmuteAMutedUser() {
        // her own account: the unmute stays on the server for the rest of the run
        logIn("olive@example.com", "olive-pass1")
        // The muted users arrive after login, so the count is waited for first.
        waitUntil { ESApp.getInstance().daoSession.mutedUserDao.count() > 0 }
        val prefs = Robolectric.buildActivity(ProfilePreferencesActivity::class.java,
            Intent(app, ProfilePreferencesActivity::class.java)).setup().get()
        assertEquals("1", prefs.findViewById<TextView>(R.id.mutedUsersValue).text.toString())
        prefs.findViewById<android.view.View>(R.id.mutedUsersContainer).performClick()
        val muted = next(MutedUsersActivity::class.java)
        val rows = muted.findViewById<ViewGroup>(R.id.mutedUsersContainer)
        assertEquals("Bob Baker", rows.getChildAt(0).findViewById<TextView>(R.id.name).text.toString())
        rows.getChildAt(0).findViewById<android.view.View>(R.id.unmute).performClick()
        // The row goes away at once, before the server has been told.
        assertEquals(0, rows.childCount)
        waitUntil { has(api("/SocialParticipation/Muted"), "isActive", false) }
    }

    /** A camera app to take the photo. */
    private fun installCamera() {
        val pm = shadowOf(app.packageManager)
        // The camera feature flag and a matching resolve entry let the capture intent resolve to
        // an app.
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        pm.addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "Camera" }
        })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the screen shows the photo it took, which the legacy graphics can't decode
    fun editProfileAndPhoto() {
        logIn("gwen@example.com", "gwen-pass1")
        installCamera()
        val edit = Robolectric.buildActivity(ProfileEditActivity::class.java, Intent(app, ProfileEditActivity::class.java)).setup().get()
        edit.findViewById<android.view.View>(R.id.camera).performClick()
        // The capture request the app started is taken so that its result can be returned.
        val capture = shadowOf(edit).nextStartedActivityForResult
        val photo = URL("https://localhost:8443/img/2980b9.png?w=8&h=8").readBytes()
        // single() requires exactly one file in the images folder, the one the app made for the
        // camera; the photo is written into it as a camera would.
        File(app.filesDir, "images").listFiles()!!.single().writeBytes(photo)
        shadowOf(edit).receiveResult(capture.intent, Activity.RESULT_OK, Intent())

        edit.findViewById<EditText>(R.id.jobTitle).setText("Head of Product")
        edit.findViewById<android.view.View>(R.id.save).performClick()
        waitUntil { edit.isFinishing }
        val profile = api("/Profile")
        assertTrue(profile.contains("Head of Product"))
        // The !! fails the test when the profile has no pictureURL.
        val picture = Regex("\"pictureURL\"\\s*:\\s*\"([^\"]+)\"").find(profile)!!.groupValues[1]
        assertTrue(picture.contains("/uploads/profile/"))
        // The uploaded picture must equal the bytes written, byte for byte.
        assertTrue(photo.contentEquals(URL(picture).readBytes()))
    }

    @Test
    fun cameraCancelledThenSaveKeepsTheEdits() {
        logIn("gwen@example.com", "gwen-pass1")
        installCamera()
        val edit = Robolectric.buildActivity(ProfileEditActivity::class.java, Intent(app, ProfileEditActivity::class.java)).setup().get()
        edit.findViewById<android.view.View>(R.id.camera).performClick()
        // backed out of the camera without a photo
        shadowOf(edit).receiveResult(shadowOf(edit).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)

        edit.findViewById<EditText>(R.id.jobTitle).setText("Staff Engineer")
        edit.findViewById<android.view.View>(R.id.save).performClick()
        waitUntil { edit.isFinishing }
        // The job title is still saved after the cancelled photo.
        assertTrue(api("/Profile").contains("Staff Engineer"))
    }
}
