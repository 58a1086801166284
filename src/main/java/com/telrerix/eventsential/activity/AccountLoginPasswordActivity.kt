/*
 * Shows an email-and-password sign-in screen. It serves both a normal login and a re-login prompt
 * for the user already signed in on the device. onCreate reads the Intent extras, styles the views
 * and wires the listeners. The submit button runs validateFormInput and, if that passes, doLogin,
 * which calls ESAccountManager.login on an IO coroutine and then returns to the main thread to
 * dismiss the loading dialog and either finish or show a toast. In re-login mode, the profile id
 * captured in onCreate must match the account that just signed in, and leaving the screen goes
 * through closeWindow to a logout confirmation that ends the session in logOut.
 */
package com.telrerix.eventsential.activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.ActivityAccountLoginPasswordBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.hideKeyboard
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.ProductBranding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class AccountLoginPasswordActivity : BaseActivity() {
    private lateinit var binding: ActivityAccountLoginPasswordBinding
    /**
     * Validation state written by resetValidation and validateFormInput; hasErrors is true when
     * either field failed the most recent check.
     */
    private var hasErrors = false
    private var emailError = false
    private var passError = false
    /**
     * Both texts are filled on every validation pass; passErrorText is what validateFormInput puts
     * on the password layout.
     */
    private var emailErrorText: String? = null
    private var passErrorText: String? = null

    //Incoming Intent parameters
    private var isReloginPrompt = false
    /**
     * Set in onCreate from the stored profile only for re-login prompts; doLogin compares the
     * newly signed-in account id against it, ignoring case.
     */
    private var reloginUserId: String? = null
    /**
     * Given and family name joined by one space, substituted for "[name]" in the different-user
     * error message.
     */
    private var reloginDisplayName: String? = null
    /**
     * Read from the "IsAuthenticatingForRestricted" extra; after a successful login it decides
     * between fetching the organization catalog and reopening the event loader.
     */
    var isAuthenticatingForRestrictedEvent = false
    /**
     * 0L means no event was passed; the event loader is only started when this is greater than
     * zero.
     */
    var eventId: Long = 0L
    /**
     * Only a value greater than zero triggers fetchOrganizationDetails after login; it is also
     * forwarded to the other login screens.
     */
    private var tenantId: Long = 0L
    private var prepopulateEmailAddress: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountLoginPasswordBinding.inflate(
            layoutInflater
        )
        setContentView(binding.root)

        val androidContext: Context = this
        val statusBarColor = ContextCompat.getColor(androidContext, R.color.MaterialBackgroundColor)
        setUpStatusBar(statusBarColor)

        //Read the incoming Intent parameters.
        isReloginPrompt = intent.getBooleanExtra("IsReloginPrompt", false)
        // Missing extras fall back to false, 0L or null, so a plain launch behaves as a normal,
        // non-restricted login.
        isAuthenticatingForRestrictedEvent =
            intent.getBooleanExtra("IsAuthenticatingForRestricted", false)
        eventId = intent.getLongExtra("EventID", 0L)
        tenantId = intent.getLongExtra("TenantID", 0L)
        prepopulateEmailAddress = intent.getStringExtra("EmailAddress")

        //Setup header colors and background
        val header = binding.header.header
        ProductBranding.setUpProductHeader(androidContext, header)

        //Set up button colors
        val darkGreen = ContextCompat.getColor(androidContext, R.color.ESDarkGreen)
        ViewCompat.setBackgroundTintList(binding.submitButton, ColorStateList.valueOf(darkGreen))

        //Setup colors of icons and login flow links
        binding.flowEmailLinkIcon.setImageResource(R.drawable.login_flow_email_solid_es)
        binding.flowEmailLinkLabel.setTextColor(darkGreen)
        binding.flowAccessCodeIcon.setImageResource(R.drawable.login_flow_code_solid_es)
        binding.flowAccessCodeLabel.setTextColor(darkGreen)
        binding.privacyPolicy.setTextColor(darkGreen)

        //Setup color of logout button
        ViewCompat.setBackgroundTintList(
            binding.logoutButton,
            ColorStateList.valueOf(ContextCompat.getColor(androidContext, R.color.SystemRed))
        )

        //Setup listeners for links to magic link and access code forms
        binding.flowEmailLink.setOnClickListener {
            // The flow flags, event and tenant are forwarded so the magic-link screen continues
            // the same kind of login; the typed email is not carried over.
            val intent = Intent(this@AccountLoginPasswordActivity, AccountLoginMagicLinkActivity::class.java)
            intent.putExtra("IsReloginPrompt", isReloginPrompt)
            intent.putExtra("IsAuthenticatingForRestricted", isAuthenticatingForRestrictedEvent)
            intent.putExtra("EventID", eventId)
            intent.putExtra("TenantID", tenantId)
            startActivity(intent)
            // Finishing here replaces this screen with the other login form instead of stacking
            // both.
            finish()
        }

        binding.flowAccessCode.setOnClickListener {
            val intent = Intent(this@AccountLoginPasswordActivity, AccountLoginAccessCodeActivity::class.java)
            intent.putExtra("IsReloginPrompt", isReloginPrompt)
            intent.putExtra("IsAuthenticatingForRestricted", isAuthenticatingForRestrictedEvent)
            intent.putExtra("EventID", eventId)
            intent.putExtra("TenantID", tenantId)
            startActivity(intent)
            finish()
        }

        //Listener for the password input field's submit button
        binding.passwordInput.setImeActionLabel(getString(R.string.LoginFormLoginButtonLabel), KeyEvent.KEYCODE_ENTER)
        // A null event comes from the soft keyboard's action button rather than a hardware key;
        // both it and Enter go through performClick, so validation and the disabled-button guard
        // apply exactly as for a tap. Returning true consumes the action.
        binding.passwordInput.setOnEditorActionListener { _, _, event ->
            if (event == null || event.keyCode == KeyEvent.KEYCODE_ENTER) {
                binding.submitButton.performClick()
                true
            } else {
                false
            }
        }

        //If the caller passed in the user's email address, prepopulate the field
        if (!prepopulateEmailAddress.isNullOrBlank()) {
            // Only a non-blank address is copied in; otherwise the field keeps whatever the layout
            // provides.
            binding.emailInput.setText(prepopulateEmailAddress)
        }

        //If this is a re-login prompt, remember the existing user's identity.
        if (isReloginPrompt) {
            // Without a stored profile the re-login cannot check who signs in, so the screen
            // closes; the early return also skips wiring the remaining listeners.
            val existingProfile = ESAccountManager.getMyProfile(androidContext)
            if (existingProfile == null) {
                Timber.e("Unable to locate user's existing profile data; closing relogin prompt")
                finish()
                return
            } else {
                reloginUserId = existingProfile.id
                // For example, given name "X" and family name "Y" give "X Y".
                reloginDisplayName = "${existingProfile.givenName} ${existingProfile.familyName}"
            }
        }

        //Set up close button listener.
        binding.header.close.setOnClickListener {
            // In a re-login prompt this shows the logout confirmation instead of simply closing.
            closeWindow()
        }

        //Set up link to the privacy page.
        binding.privacyPolicy.setTextColor(ProductBranding.getProductBrandingColorDark(androidContext))
        binding.privacyPolicy.setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("URL", "https://vendor.example/p/privacy")
            intent.putExtra("Title", getString(R.string.LoginFormPrivacyPolicy))
            startActivity(intent)
        }

        //Listen to submit button
        binding.submitButton.setOnClickListener {view ->
            if (validateFormInput()) {
                // Disabled so a second login cannot start while one is running; doLogin re-enables
                // it on the main thread whatever the outcome.
                binding.submitButton.isEnabled = false
                view.hideKeyboard()
                doLogin()
            }
        }

        //Show the log out button only for re-login prompts.
        if (isReloginPrompt) {
            // Both the logout button and the header close button call closeWindow, so both lead to
            // the same confirmation dialog.
            binding.logoutButton.show()
            binding.logoutButton.setOnClickListener {
                closeWindow()
            }
        } else {
            binding.logoutButton.hide()
        }
    }

    /**
     * A re-login prompt cannot just be dismissed: the user has to confirm logging out. Otherwise
     * the keyboard is hidden before finishing so it does not stay on screen over the previous
     * activity.
     */
    private fun closeWindow() {
        if (isReloginPrompt) {
            displayLogoutPrompt()
        } else {
            //Make sure to hide keyboard.
            binding.container.hideKeyboard()
            finish()
        }
    }

    /**
     * Clears the flags and error texts and restores both fields to their plain leading icons with
     * no trailing icon, so each validation pass starts from a clean state.
     */
    private fun resetValidation() {
        hasErrors = false
        emailError = false
        passError = false
        binding.emailInput.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.input_mail,
            0,
            0,
            0
        )
        binding.passwordInput.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.input_lock,
            0,
            0,
            0
        )
        binding.emailLayout.error = null
        binding.passwordLayout.error = null
        emailErrorText = null
        passErrorText = null
    }

    private fun validateFormInput(): Boolean {
        //Do the validation
        resetValidation()
        val email = binding.emailInput.text.toString()
        val password = binding.passwordInput.text.toString()
        // The check runs on the untrimmed text; isBlank already treats an all-space entry as
        // empty, and doLogin trims before sending.
        if (email.isBlank() || !email.contains("@") || !email.contains(".")) {
            emailError = true
            hasErrors = true
        }
        if (password.isBlank()) {
            passError = true
            hasErrors = true
        }
        // Assigned before the error check, so both texts are set even when validation succeeds.
        emailErrorText = getString(R.string.SignupEmailRequiredErrorLabel)
        passErrorText = getString(R.string.SignupPasswordRequiredErrorLabel)

        //Clear any helper text.
        binding.emailLayout.helperText = null
        binding.passwordLayout.helperText = null

        //Did we find errors?
        if (!hasErrors) {
            // On success the layouts still hold the null errors that resetValidation set.
            return true
        }

        //Reset the icons on both fields.
        binding.emailInput.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.input_mail,
            0,
            0,
            0
        )
        binding.passwordInput.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.input_lock,
            0,
            0,
            0
        )

        //Build the error drawables
        if (emailError) {
            binding.emailInput.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.input_mail,
                0,
                R.drawable.ic_validation_failure,
                0
            )
        } else {
            // The email layout never receives error text; only the trailing icon marks a bad
            // address.
            binding.emailLayout.error = null
        }
        if (passError) {
            binding.passwordInput.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.input_lock,
                0,
                R.drawable.ic_validation_failure,
                0
            )
            // The password layout shows the required-field text beneath the input.
            binding.passwordLayout.error = passErrorText
        } else {
            binding.passwordLayout.error = null
        }
        return false
    }

    /**
     * Signs in with the form values. The network calls and the follow-up data fetches run on an IO
     * coroutine. The outcome is then handled on the main thread: finish on success, or show a
     * toast explaining the failure. The loading dialog and the disabled submit button are both
     * cleaned up there.
     */
    private fun doLogin() {
        //Sanitize the input by trimming whitespace.
        val email = binding.emailInput.text.toString().trim()
        // Surrounding spaces are removed from the password too, so they are never sent.
        val password = binding.passwordInput.text.toString().trim()

        //Set when a re-login is completed by a different user than the previous one.
        var reloginWithDifferentUser = false

        //Show progress dialog while logging in.
        val loadingMessage = getString(R.string.DialogMessageLoggingIn)
        // The tag "LoadingDialogFragment" is how the main-thread block finds and dismisses this
        // dialog later.
        val progress = LoadingDialogFragment.newInstance(loadingMessage)
        progress.show(
            supportFragmentManager,
            "LoadingDialogFragment"
        )

        CoroutineScope(Dispatchers.IO).launch {
            //Do the API call on a background thread.
            val response = ESAccountManager.login(
                this@AccountLoginPasswordActivity,
                email,
                password,
                null
            )

            //Process API result if we're successful
            if (response.success) {

                //Determine if this was supposed to be a full re-log or not
                if (isReloginPrompt) {
                    //If we're supposed to resume our last activity, we need to make sure
                    //that the incoming user exactly matches the previous user.
                    val accountInfo = ESAccountManager.getAccountInfo(this@AccountLoginPasswordActivity)
                    // A missing or blank id counts as a different user, and so does any id that
                    // differs apart from letter case; "ABC" matches a stored "abc".
                    val userId: String? = accountInfo?.id
                    if (userId.isNullOrBlank() || !userId.equals(reloginUserId, ignoreCase = true)) {
                        reloginWithDifferentUser = true
                    }
                }

                // The organization and event refreshes only run when the signed-in account is
                // acceptable, so a wrong user's re-login fetches nothing.
                if (!reloginWithDifferentUser) {
                    //If we know who our org was, fetch their update info
                    if (tenantId > 0L) {
                        // Passes null as the second argument, as the other fetches here do.
                        ESApp.instance.fetchOrganizationDetails(tenantId, null)
                    }

                    //If an event is selected, fetch its details
                    val event = ESApp.instance.selectedEvent
                    // The selected event is refetched using its stored version and catch-up
                    // fields, so the fetch continues from where the app left off.
                    if (event != null) {
                        ESApp.instance.fetchEventDetails(
                            null, event.id, event.isPreview, event.previewCode,
                            event.lastVersion, false, event.catchUpFrom, event.caughtUpThrough
                        )
                    }
                }
            }
            // Dialog dismissal, button state, navigation and toasts touch views, so they run on
            // the main thread. dismissAllowingStateLoss avoids failing if the activity state was
            // already saved.
            withContext(Dispatchers.Main) {
                //Close loading screen
                val alertDialog =
                    supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
                alertDialog?.dismissAllowingStateLoss()

                //Similarly, re-enable the log in button regardless of success
                binding.submitButton.isEnabled = true

                //Check for success.
                if (response.success && !reloginWithDifferentUser) {
                    //Rebuild the navigation menu
                    ESApp.instance.rebuildNavMenu = true

                    //Update account
                    ESAccountManager.updateProfile(
                        this@AccountLoginPasswordActivity.applicationContext,
                        null
                    )

                    //Log activity
                    if (isReloginPrompt) {
                        // Recorded only for re-login prompts whose user matched.
                        ESAccountManager.logSuccessfulRelogin(this@AccountLoginPasswordActivity)
                    }

                    //Option A, this login is part of the normal login flow.
                    if (!isAuthenticatingForRestrictedEvent) {
                        // Normal login: the organization catalog is refreshed immediately.
                        Timber.v("Fetching organization catalog")
                        ESApp.instance.fetchOrganizationCatalog(
                            this@AccountLoginPasswordActivity.applicationContext, null
                        )
                    }
                    //Option B, this login authenticates for a restricted event.
                    else {

                        //Defer the organization catalog refresh until the next event is opened,
                        //and reopen the event loader for the restricted event.
                        Timber.v("Deferring organization catalog update")
                        // The catalog refresh is left to whoever opens the next event and checks
                        // this flag.
                        ESApp.instance.shouldUpdateOrgCatalogOnNextEventOpened = true
                        // Without a valid event id the screen just finishes and does not open the
                        // loader.
                        if (eventId > 0L) {
                            val intent = Intent(
                                this@AccountLoginPasswordActivity, EventLoaderActivity::class.java
                            )
                            intent.putExtra("EventID", eventId)
                            // Tells the loader that this open follows authentication for a
                            // restricted event.
                            intent.putExtra("IsAuthenticatingForRestricted", true)
                            startActivity(intent)
                        }
                    }

                    //Close this window.
                    finish()

                }

                //Login is unsuccessful, or this is a re-login attempted but it's for a different user.
                else {

                    //The login is failed. Determine what to report back to the user.
                    var errorText: String
                    // A mismatched re-login is reported as such even though the server accepted
                    // the credentials.
                    if (reloginWithDifferentUser) {
                        errorText =
                            getString(R.string.ReloginUserLoggedInAsDifferentUser)
                        // "[name]" is replaced without regard to case; if no display name was
                        // captured, a default name string is used.
                        errorText = errorText.replace(
                            "[name]", reloginDisplayName
                                ?: getString(R.string.ReloginUserLoggedInAsDifferentUserDefaultName),
                            ignoreCase = true
                        )
                    } else {
                        if (response == null) {
                            errorText = getString(R.string.ErrorNoConnection)
                        } else {
                            // Offline and blocked-permission codes get their own messages, 400
                            // means the credentials were rejected, and any other code, such as
                            // 500, is shown as service unavailable.
                            errorText = when (response.statusCode) {
                                Constants.SC_OFFLINE -> getString(R.string.ErrorNoConnection)
                                Constants.SC_OS_PERMISSION_BLOCKED -> getString(R.string.ErrorPermissionDeniedInternet)
                                400 -> getString(R.string.ErrorInvalidLogin)
                                else -> getString(R.string.ErrorServiceUnavailable)
                            }
                        }
                    }

                    //Alert the user to failed login
                    Extensions.toast(this@AccountLoginPasswordActivity, errorText, Toast.LENGTH_LONG)
                }
            }
        }
    }

    /**
     * Asks whether to log out instead of finishing the re-login. The dialog is shown under the tag
     * "YesNoDialogFragment", which both listener callbacks use to find and dismiss it. The
     * positive button logs out. The negative button only closes the dialog, leaving the re-login
     * screen open.
     */
    private fun displayLogoutPrompt() {
        val newFragment = MultiButtonDialogFragment.newInstance()
        val args = Bundle()
        args.putInt("iconId", 0)
        args.putString("title", getString(R.string.DialogReloginCancelTitle))
        args.putString("message", getString(R.string.DialogReloginCancelMessage))
        args.putString("yesButtonText", getString(R.string.LogOut))
        args.putString("noButtonText", getString(R.string.Cancel))
        newFragment.arguments = args
        newFragment.setListener(object : MultiButtonDialogFragmentListener {
            override fun onPositiveActionSelected() {
                //Dismiss the dialog.
                try {
                    // A failed lookup or dismissal is only logged, so logOut still runs.
                    val fragment =
                        supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                    if (fragment != null) {
                        fragment.dismiss()
                    }
                } catch (ex: Exception) {
                    Timber.w("Could not close dialog fragment")
                }
                logOut()
            }

            override fun onNegativeActionSelected() {
                //Dismiss the dialog.
                try {
                    val fragment =
                        supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                    if (fragment != null) {
                        fragment.dismiss()
                    }
                } catch (ex: Exception) {
                    Timber.w("Could not close dialog fragment")
                }
            }

            // The dialog is set up with yes and no texts only, so the neutral callback does
            // nothing.
            override fun onNeutralActionSelected() {
                //Ignore; do nothing
            }
        })
        newFragment.show(supportFragmentManager, "YesNoDialogFragment")
    }

    /**
     * Shows a check-your-email dialog whose button closes this screen.
     */
    private fun displayAccountCreatedDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.SignupCheckEmailDialogTitle)
        builder.setMessage(R.string.SignupCheckEmailDialogMessage)
        builder.setPositiveButton(R.string.SignupCheckEmailDialogButton) { _, _ ->
            // Close this window.
            finish()
        }
        builder.show()
    }

    /**
     * Shows a logging-out loading dialog under the same tag used by doLogin. It ends the session
     * on an IO coroutine with a fixed reason text, then hands the result to logOutOnMainThread on
     * the main thread.
     */
    private fun logOut() {
        val loadingMessage = getString(R.string.DialogMessageLoggingOut)
        val progress = LoadingDialogFragment.newInstance(loadingMessage)
        progress.show(
            supportFragmentManager,
            "LoadingDialogFragment"
        )
        CoroutineScope(Dispatchers.IO).launch {
            val result = ESAccountManager.terminateUserSession(
                this@AccountLoginPasswordActivity,
                "User canceled out of re-login prompt"
            )
            withContext(Dispatchers.Main) {
                // The activity is passed as the context together with the result of ending the
                // session.
                logOutOnMainThread( this@AccountLoginPasswordActivity, result)
            }
        }
    }

    /**
     * Landscape hides the header logo to free vertical space; any other orientation shows it
     * again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        when (newConfig.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                //Note that this will cause the header logo to disappear, thus making the header much smaller.
                binding.header.logo.hide()
            }
            else -> {
                binding.header.logo.show()
            }
        }
    }

    /**
     * Back follows the same path as the close button, so a re-login prompt cannot be left without
     * the logout confirmation.
     */
    override fun onBackPressed() {
        closeWindow()
    }

}
