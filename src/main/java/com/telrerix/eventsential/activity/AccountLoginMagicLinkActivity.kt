/*
 * Runs an email sign-in screen that asks the server to send a one-time login link, and switches
 * between login, registration and relogin layouts. onCreate reads the launch extras and tints the
 * controls. When the screen acts as a relogin prompt, it also loads the stored profile. It then
 * wires the click handlers and picks the starting mode. The current mode, stored by setFormMode,
 * is read by validateFormInput, closeWindow and generateLink. A valid send runs generateLink,
 * which makes the network call off the main thread and then, back on the main thread, opens the
 * success screen, switches to registration, or shows an error.
 */
package com.telrerix.eventsential.activity

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.databinding.ActivityAccountLoginMagiclinkBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.greendao.dao.DiagnosticEventDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.hideKeyboard
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.ProductBranding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Relogin state lives in AccountLoginBaseActivity and is reached through the private wrappers at
 * the bottom of the class.
 */
class AccountLoginMagicLinkActivity : AccountLoginBaseActivity() {

    /**
     * LOGIN asks for an email. REGISTER hides the email field and asks for names after the server
     * reports no account for that email. RELOGIN pre-fills the email and shows a logout button
     * instead of a change-email link.
     */
    enum class FormMode {
        LOGIN, REGISTER, RELOGIN
    }

    private lateinit var binding: ActivityAccountLoginMagiclinkBinding
    /**
     * Both ids stay 0 when the extra is missing. generateLink turns 0 or any negative value into
     * null, so it is not sent.
     */
    private var eventId: Long = 0L
    private var tenantId: Long = 0L
    private var formMode = FormMode.LOGIN
    /**
     * Set only when a 404 response moves the form to REGISTER. It is substituted into the
     * read-only confirmation text.
     */
    private var enteredEmailAddress = ""
    private var isAuthenticatingForRestrictedEvent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAccountLoginMagiclinkBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val backgroundColor = ContextCompat.getColor(this, R.color.MaterialBackgroundColor)
        setUpStatusBar(backgroundColor)

        // The relogin flag must be stored before isReloginPrompt() is checked below, both for
        // loading the profile and for choosing the starting mode.
        setReloginPrompt(intent.getBooleanExtra("IsReloginPrompt", false))
        isAuthenticatingForRestrictedEvent = intent.getBooleanExtra("IsAuthenticatingForRestricted", false)
        eventId = intent.getLongExtra("EventID", 0L)
        tenantId = intent.getLongExtra("TenantID", 0L)

        ProductBranding.setUpProductHeader(this, binding.header.header)

        val greenColor = ContextCompat.getColor(this, R.color.ESDarkGreen)
        ViewCompat.setBackgroundTintList(binding.sendLink, ColorStateList.valueOf(greenColor))
        binding.flowAccessCodeIcon.setImageResource(R.drawable.login_flow_code_solid_es)
        binding.flowAccessCodeLabel.setTextColor(greenColor)
        binding.flowPasswordIcon.setImageResource(R.drawable.login_flow_password_solid_es)
        binding.flowPasswordLabel.setTextColor(greenColor)
        binding.changeEmailAddress.setTextColor(greenColor)
        binding.privacyPolicy.setTextColor(greenColor)
        ViewCompat.setBackgroundTintList(binding.logout, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.SystemRed)))

        // A relogin prompt cannot work without the stored profile. The activity finishes and
        // returns before any click handlers are wired.
        if (isReloginPrompt()) {
            val profile = ESAccountManager.getMyProfile(this)
            if (profile == null) {
                Timber.e("Unable to locate user's existing profile data; closing relogin prompt")
                finish()
                return
            }
            else {
                setReloginUserId(profile.id)
                setReloginDisplayName(profile.givenName + " " + profile.familyName)
            }
        }

        binding.header.close.setOnClickListener { closeWindow() }

        val loginMethodMessage = intent.getStringExtra("LoginMessage")
        if (loginMethodMessage != null) {
            when (loginMethodMessage) {
                "RestrictedEvent" -> getString(R.string.SalesPitchRiderRestrictedEvent)
                "none" -> loginMethodMessage == "none"
                "Messaging" -> getString(R.string.SalesPitchRiderMessaging)
                "LikeOrComment" -> getString(R.string.SalesPitchRiderLikeOrComment)
                "ReportContent" -> getString(R.string.SalesPitchRiderReport)
                "TimelinePost" -> getString(R.string.SalesPitchRiderTimelineCompose)
                else -> {}
            }
        }

        binding.privacyPolicy.setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("URL", "https://vendor.example/p/privacy")
            intent.putExtra("Title", getString(R.string.LoginFormPrivacyPolicy))
            startActivity(intent)
        }

        // The button is disabled so a second tap cannot start another request while one is
        // running. generateLink re-enables it on the main thread after any response. Invalid input
        // leaves the button enabled and only shows a toast.
        binding.sendLink.setOnClickListener {
            if (validateFormInput()) {
                binding.sendLink.isEnabled = false
                it.hideKeyboard()
                generateLink()
            }
        }

        // Returns to LOGIN, which clears the names and the read-only text. The email field keeps
        // its text, so the user can edit it.
        binding.changeEmailAddress.setOnClickListener {
            setFormMode(FormMode.LOGIN)
        }

        // In RELOGIN mode, closeWindow shows the base class's logout prompt instead of closing.
        binding.logout.setOnClickListener {
            closeWindow()
        }

        // The same relogin, restriction, event and tenant extras are forwarded. This screen is
        // then finished, so Back does not return to it.
        binding.flowAccessCode.setOnClickListener {
            val intent = Intent(this, AccountLoginAccessCodeActivity::class.java)
            intent.putExtra("IsReloginPrompt", isReloginPrompt())
            intent.putExtra("IsAuthenticatingForRestricted", isAuthenticatingForRestrictedEvent)
            intent.putExtra("EventID", eventId)
            intent.putExtra("TenantID", tenantId)
            startActivity(intent)
            finish()
        }

        binding.flowPassword.setOnClickListener {
            val intent = Intent(this, AccountLoginPasswordActivity::class.java)
            intent.putExtra("IsReloginPrompt", isReloginPrompt())
            intent.putExtra("IsAuthenticatingForRestricted", isAuthenticatingForRestrictedEvent)
            intent.putExtra("EventID", eventId)
            intent.putExtra("TenantID", tenantId)
            startActivity(intent)
            finish()
        }

        if (isReloginPrompt()) {
            setFormMode(FormMode.RELOGIN)
        }
        else {
            setFormMode(FormMode.LOGIN)
        }
    }

    /**
     * A relogin prompt is never simply closed; it goes to the logout prompt. Other modes hide the
     * keyboard first so it does not stay open after the window finishes.
     */
    private fun closeWindow() {
        if (formMode == FormMode.RELOGIN) {
            displayLogoutPrompt()
        }
        else {
            binding.emailInputContainer.hideKeyboard()
            finish()
        }
    }

    /**
     * The mode is stored before the views change. Later validation, closing and response handling
     * all branch on this field.
     */
    private fun setFormMode(action: FormMode) {
        formMode = action

        when (action) {
            FormMode.LOGIN -> {
                binding.emailInputContainer.show()
                binding.emailInputInstructions.show()
                binding.createAccountContainer.hide()
                binding.logout.hide()
                binding.changeEmailAddress.hide()
                // Clearing the names means a later LOGIN send passes null names, because
                // generateLink maps blank text to null.
                binding.emailReadOnly.setText("")
                binding.givenNameInput.setText("")
                binding.familyNameInput.setText("")
            }

            FormMode.REGISTER -> {
                binding.emailInputContainer.hide()
                binding.emailInputInstructions.hide()
                binding.createAccountContainer.show()
                binding.logout.hide()
                binding.changeEmailAddress.show()

                var text = getString(R.string.MagicLinkNewAccountEmailConfirm)
                text = text.replace("[email]", enteredEmailAddress)
                binding.emailReadOnly.setText(text)
            }

            FormMode.RELOGIN -> {
                // If no account info is stored, the email field keeps whatever it already holds.
                val accountInfo = ESAccountManager.getAccountInfo(this)
                if (accountInfo != null) {
                    binding.emailInput.setText(accountInfo.email)
                }

                binding.emailInputInstructions.setText(getString(R.string.MagicLinkReloginPromptInstructions))
                binding.emailInputContainer.show()
                binding.createAccountContainer.hide()
                binding.logout.show()
                binding.changeEmailAddress.hide()
            }
        }
    }

    private fun validateFormInput(): Boolean {
        when (formMode) {
            FormMode.LOGIN, FormMode.RELOGIN -> {
                val emailAddress = binding.emailInput.text?.trim()
                if (emailAddress.isNullOrBlank()) {
                    toast(R.string.ErrorEnterYourEmail)
                    return false
                }
                else if (!emailAddress.contains('@') || !emailAddress.contains('.')) {
                    toast(R.string.ErrorInvalidEmail)
                    return false
                }
            }

            // REGISTER
            else -> {
                val givenName = binding.givenNameInput.text?.trim()
                val familyName = binding.familyNameInput.text?.trim()
                if (givenName.isNullOrBlank() || familyName.isNullOrBlank()) {
                    toast(R.string.ErrorInvalidNameMagicLink)
                    return false
                }
            }
        }

        return true
    }

    private fun generateLink() {
        // In REGISTER mode the email field is hidden but still holds the earlier address, so that
        // same address is sent together with the new names.
        val inpEmail = binding.emailInput.text.toString().trim()
        val inpGivenName = binding.givenNameInput.text.toString().trim().ifBlank { null }
        val inpFamilyName = binding.familyNameInput.text.toString().trim().ifBlank { null }
        // takeIf keeps only positive ids. A tenantId of 0 becomes null.
        val newAccountTenantId = tenantId.takeIf { it > 0L }
        val newAccountEventId = eventId.takeIf { it > 0L }

        // The tag is how the dialog is found again after the call, because no reference to it is
        // kept.
        LoadingDialogFragment.newInstance(
            getString(R.string.DialogMessagePleaseWait)
        ).show(supportFragmentManager, "LoadingDialogFragment")

        // The network request must not run on the main thread, so it is launched on the IO
        // dispatcher.
        CoroutineScope(Dispatchers.IO).launch {
            val response = NetworkDelegate.generateMagicLink(
                this@AccountLoginMagicLinkActivity,
                inpEmail,
                newAccountTenantId,
                newAccountEventId,
                inpGivenName,
                inpFamilyName
            )

            // View changes must happen on the main thread. dismissAllowingStateLoss still
            // dismisses the dialog if the activity state has already been saved.
            withContext(Dispatchers.Main) {
                (supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?)
                    ?.dismissAllowingStateLoss()
                binding.sendLink.isEnabled = true

                if (response.success) {
                    Timber.d("Magic link generated successfully")
                    val intent = Intent(this@AccountLoginMagicLinkActivity, AccountLoginMagicLinkSuccessActivity::class.java)
                    intent.putExtra("EmailAddress", inpEmail)
                    intent.putExtra("GivenName", inpGivenName)
                    intent.putExtra("FamilyName", inpFamilyName)
                    intent.putExtra("IsReloginPrompt", isReloginPrompt())
                    intent.putExtra("IsAuthenticatingForRestricted", isAuthenticatingForRestrictedEvent)
                    // The nullable ids are passed on, so the success screen receives no value
                    // where the id was 0.
                    intent.putExtra("EventID", newAccountEventId)
                    intent.putExtra("TenantID", newAccountTenantId)
                    startActivity(intent)
                    finish()
                }
                else if (response.statusCode == 404) {
                    if (formMode == FormMode.RELOGIN) {
                        this@AccountLoginMagicLinkActivity.toast(R.string.ErrorNoEmailMatchDuringForcedRelogin)
                    }
                    else {
                        enteredEmailAddress = inpEmail
                        setFormMode(FormMode.REGISTER)
                    }
                }
                else {
                    // The status code picks the message. Offline and permission-blocked codes come
                    // from Constants, a 400 means validation failed, and any other failure is
                    // reported as service unavailable.
                    val message =
                        when {
                            response == null -> getString(R.string.ErrorNoConnection)
                            response.statusCode == Constants.SC_OFFLINE -> getString(R.string.ErrorNoConnection)
                            response.statusCode == Constants.SC_OS_PERMISSION_BLOCKED -> getString(R.string.ErrorPermissionDeniedInternet)
                            response.statusCode == 400 -> getString(R.string.ErrorValidationFailure)
                            else -> getString(R.string.ErrorServiceUnavailable)
                        }

                    this@AccountLoginMagicLinkActivity.toast(message, 1)
                }
            }
        }
    }

    /**
     * Without calling super, Back goes through closeWindow only, so a relogin prompt cannot be
     * dismissed by pressing Back.
     */
    @Suppress("MissingSuperCall")
    override fun onBackPressed() {
        closeWindow()
    }

    /**
     * Every stored diagnostic event is read, oldest timestamp first. Each becomes one line of the
     * form "timestamp: message", with a null timestamp written as "unknown". The text is offered
     * through a share chooser.
     */
    private fun exportDiagnosticInfo() {
        val diagnosticInfo = StringBuilder()
        val diagnosticEvents = ESApp.instance
            .daoSession.diagnosticEventDao
            .queryBuilder()
            .orderAsc(DiagnosticEventDao.Properties.Timestamp)
            .list()

        for (diagnosticEvent in diagnosticEvents) {
            val timestamp = diagnosticEvent.timestamp?.toString() ?: "unknown"
            diagnosticInfo.append(timestamp)
                .append(": ")
                .append(diagnosticEvent.message)
                .append("\n")
        }

        val intent = Intent()
        intent.setAction(Intent.ACTION_SEND)
        intent.setType("text/plain")
        intent.putExtra(Intent.EXTRA_TEXT, diagnosticInfo.toString())
        // Starting the chooser can throw. The exception is logged and the user is shown the
        // export-too-large message.
        try {
            startActivity(Intent.createChooser(intent, "Export diagnostic info"))
        }
        catch (ex: Exception) {
            Timber.e(ex, "Failed to export diagnostic info")
            toast(R.string.ErrorExportTooLarge)
        }
    }

    // Call forms for the base class's relogin fields; the JVM names differ from the fields' own
    // accessors, which these would otherwise clash with.
    @JvmName("isReloginPromptCall")
    private fun isReloginPrompt() = isReloginPrompt

    /**
     * Must run before the isReloginPrompt() checks in onCreate.
     */
    @JvmName("setReloginPromptCall")
    private fun setReloginPrompt(value: Boolean) { isReloginPrompt = value }

    @JvmName("setReloginUserIdCall")
    private fun setReloginUserId(value: String?) { reloginUserId = value }

    /**
     * onCreate passes the profile's given and family names joined by one space. For example, "A"
     * and "B" become "A B".
     */
    @JvmName("setReloginDisplayNameCall")
    private fun setReloginDisplayName(value: String?) { reloginDisplayName = value }
}
