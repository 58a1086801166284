/*
 * Presents a six-digit access-code login screen, reading relogin, restricted-event, event and
 * tenant values from the launching intent. Login state picks the copy: logged-in users get
 * navigation text with the alternate flows hidden, while others get handlers that forward the same
 * four extras to the email-link or password screens and finish this one. Submit checks the code,
 * shows a loading dialog and passes the code to doLogin as an access-code login. A text watcher
 * keeps the button's enabled state and tint matched to the input.
 */
package com.telrerix.eventsential.activity

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.ActivityAccountLoginAccessCodeBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.ProductBranding

class AccountLoginAccessCodeActivity : AccountLoginCodeBaseActivity() {

    private lateinit var binding: ActivityAccountLoginAccessCodeBinding

    /**
     * Passed on so the alternate login screens keep the same restricted-event context; it is false
     * when the extra is absent.
     */
    private var isAuthenticatingForRestrictedEvent = false
    private var eventId: Long = 0
    private var tenantId: Long = 0

    ////
    // Activity Lifecycle Overrides
    ////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAccountLoginAccessCodeBinding.inflate(layoutInflater)
        val scrollView: View = binding.root
        setContentView(scrollView)

        setUpStatusBar(ContextCompat.getColor(this, R.color.MaterialBackgroundColor))

        // State and Configuration
        isReloginPrompt = intent.getBooleanExtra("IsReloginPrompt", false)
        isAuthenticatingForRestrictedEvent = intent.getBooleanExtra("IsAuthenticatingForRestricted", false)
        // A missing extra gives 0 for either id, and that 0 is passed on unchanged to the other
        // login screens.
        eventId = intent.getLongExtra("EventID", 0)
        tenantId = intent.getLongExtra("TenantID", 0)
        val isAuthenticated = ESAccountManager.isLoggedIn(this)

        // 1. Product Header
        ProductBranding.setUpProductHeader(this, binding.header.header)

        // 2. Branding and Tint
        val brandDark = ContextCompat.getColor(this, R.color.ESDarkGreen)
        // This dark green tint stays on the submit button until the first text change, when
        // updateSubmitButton switches it to the product colour or grey.
        val tintList = ColorStateList.valueOf(brandDark)

        // Apply Tint to Primary Button
        androidx.core.view.ViewCompat.setBackgroundTintList(binding.submitButton, tintList)

        // Brand the alternate flow components
        binding.flowEmailLinkIcon.setImageResource(R.drawable.login_flow_email_solid_es)
        binding.flowPasswordIcon.setImageResource(R.drawable.login_flow_password_solid_es)
        binding.flowPasswordLabel.setTextColor(brandDark)
        binding.privacyPolicy.setTextColor(brandDark)

        // 3. Event Listener
        binding.header.close.setOnClickListener {
            closeWindow()
        }

        // Logged-in users get no click handlers for the email-link, password or privacy policy
        // links, because all three are hidden in this branch.
        if (isAuthenticated) {
            // Content when already authenticated
            binding.title.text = getString(R.string.AccessCodeNavigationHeading)
            binding.instructions.text = getString(R.string.AccessCodeNavigationInstructions)
            binding.submitButton.text = getString(R.string.AccessCodeNavigationButton)

            Extensions.hide(binding.flowEmailLink)
            Extensions.hide(binding.flowPassword)
            Extensions.hide(binding.privacyPolicy)
        } else {
            // 4. Alternate Flow Handlers
            binding.flowEmailLink.setOnClickListener {
                val intent = Intent(this, AccountLoginMagicLinkActivity::class.java)
                intent.putExtra("IsReloginPrompt", isReloginPrompt)
                intent.putExtra("IsAuthenticatingForRestricted", isAuthenticatingForRestrictedEvent)
                intent.putExtra("EventID", eventId)
                intent.putExtra("TenantID", tenantId)
                startActivity(intent)
                // Finishing replaces this screen with the chosen flow rather than stacking it, so
                // going back does not return to code entry.
                finish()
            }

            binding.flowPassword.setOnClickListener {
                val intent = Intent(this, AccountLoginPasswordActivity::class.java)
                intent.putExtra("IsReloginPrompt", isReloginPrompt)
                intent.putExtra("IsAuthenticatingForRestricted", isAuthenticatingForRestrictedEvent)
                intent.putExtra("EventID", eventId)
                intent.putExtra("TenantID", tenantId)
                startActivity(intent)
                finish()
            }

            binding.privacyPolicy.setOnClickListener {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("URL", "https://vendor.example/p/privacy")
                intent.putExtra("Title", getString(R.string.LoginFormPrivacyPolicy))
                startActivity(intent)
            }
        }

        // 5. Core Logic (Submit Button)
        binding.submitButton.setOnClickListener {
            val code = binding.codeInput.text.toString()

            // A code passes only if it is exactly six characters long and parses as an integer:
            // "12345" fails on length, "12a456" fails parsing, and "004512" passes.
            if (code.length != 6 || code.toIntOrNull() == null) {
                Extensions.toast(this, R.string.LoginAccessCodeError)
                return@setOnClickListener
            }

            // Show Loading Dialog
            LoadingDialogFragment.newInstance(getString(R.string.DialogMessagePleaseWait)).show(supportFragmentManager, "LoadingDialogFragment")
            // The loading dialog is shown before doLogin runs and carries the tag
            // LoadingDialogFragment in the fragment manager.
            doLogin(code, LoginType.ACCESS_CODE)
        }

        // 6. Input Validation (TextWatcher)
        binding.codeInput.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                // This runs after every edit, so the button state always follows the current field
                // contents.
                updateSubmitButton()
            }
        })

        // Input Focus
        binding.codeInput.requestFocus()
    }

    /**
     * Updates the enabled state and color of the submit button based on the input text.
     */
    private fun updateSubmitButton() {
        // Both checks must hold: "123456" enables the button, while "12345" or "12345x" disables
        // it and turns it grey.
        val isValid = (binding.codeInput.text?.length == 6) && (binding.codeInput.text?.toString()?.toLongOrNull() != null)
        binding.submitButton.isEnabled = isValid

        if (isValid) {
            androidx.core.view.ViewCompat.setBackgroundTintList(
                binding.submitButton,
                android.content.res.ColorStateList.valueOf(ProductBranding.getProductBrandingColorDark(this))
            )
        } else {
            // Gray when disabled
            androidx.core.view.ViewCompat.setBackgroundTintList(
                binding.submitButton,
                android.content.res.ColorStateList.valueOf(android.graphics.Color.GRAY)
            )
        }
    }

    /**
     * Handles closing the activity window.
     */
    private fun closeWindow() {
        // During a relogin prompt, closing is handed to displayLogoutPrompt, and this method
        // neither hides the keyboard nor finishes the activity.
        if (isReloginPrompt) {
            displayLogoutPrompt()
        } else {
            Extensions.hideKeyboard(binding.codeInput)
            finish()
        }
    }
}
