/*
 * Shows the first login screen, where the user chooses between email link, access code and
 * password sign-in. onCreate reads the launch intent to pick the title and an optional explanatory
 * message, tints the three flow options, and wires each option to start its own login activity.
 * Every flow receives the same relogin flag, restricted-event flag, event id and tenant id, and
 * the chooser finishes itself once a flow starts. In relogin mode, closing the screen asks the
 * user to log out instead of simply leaving.
 */
package com.telrerix.eventsential.activity

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle

import androidx.core.content.ContextCompat

import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.ActivityAccountLoginChooserBinding
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.ProductBranding

class AccountLoginChooserActivity : AccountLoginBaseActivity() {

    private lateinit var binding: ActivityAccountLoginChooserBinding
    /**
     * Both ids fall back to 0 when the intent lacks the EventID or TenantID extra, and are
     * forwarded unchanged to whichever flow is chosen.
     */
    private var eventId: Long = 0
    private var orgId: Long = 0

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountLoginChooserBinding.inflate(layoutInflater)
        val rootView = binding.root
        setContentView(rootView)

        // Set the status bar color
        setUpStatusBar(
            ContextCompat.getColor(this, R.color.MaterialBackgroundColor)
        )

        val loginMessage = intent.getStringExtra("LoginMessage")
        eventId = intent.getLongExtra("EventID", 0)
        orgId = intent.getLongExtra("TenantID", 0)
        // A restricted event's loader sends the user here; the chosen flow reopens the loader after login.
        val isAuthenticatingForRestricted = loginMessage == "RestrictedEvent"

        val intent = intent
        // Relogin mode replaces the usual title and skips the loginMessage mapping entirely, so a
        // LoginMessage extra only changes the text when this flag is false, though it still sets
        // the restricted-event flag.
        isReloginPrompt = intent.getBooleanExtra("IsReloginPrompt", false)

        if (isReloginPrompt) {
            binding.title.text = getString(R.string.ReloginPromptChooserTitle)
            binding.message.showText(getString(R.string.ReloginPromptChooserInstructions))
        } else {
            binding.title.text = getString(R.string.LoginChooserTitle)

            // A null or blank LoginMessage leaves the message view untouched. Otherwise known keys
            // map to a pitch string; for example, RestrictedEvent picks
            // SalesPitchRiderRestrictedEvent, while "none" and any unrecognised key pass null to
            // showText.
            if (!loginMessage.isNullOrBlank()) {
                var message: String? = null

                when (loginMessage) {
                    "LikeOrComment" -> {
                        message = getString(R.string.SalesPitchRiderLikeOrComment)
                    }
                    "TimelinePost" -> {
                        message = getString(R.string.SalesPitchRiderTimelineCompose)
                    }
                    "ReportContent" -> {
                        message = getString(R.string.SalesPitchRiderReport)
                    }
                    "RestrictedEvent" -> {
                        message = getString(R.string.SalesPitchRiderRestrictedEvent)
                    }
                    "Messaging" -> {
                        message = getString(R.string.SalesPitchRiderMessaging)
                    }
                    "none" -> message = null
                }

                binding.message.showText(message)
            }
        }

        ProductBranding.setUpProductHeader(this, binding.header.header)

        // The dark green is applied as a tint over the email option's background and as the text
        // colour of the other two labels and the privacy link.
        val color = ContextCompat.getColor(this, R.color.ESDarkGreen)
        binding.flowEmailLink
            .background
            .setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP))
        binding.flowEmailLinkIcon.setImageResource(R.drawable.login_flow_email_white_es)
        binding.flowAccessCodeIcon.setImageResource(R.drawable.login_flow_code_solid_es)
        binding.flowAccessCodeLabel.setTextColor(color)
        binding.flowPasswordIcon.setImageResource(R.drawable.login_flow_password_solid_es)
        binding.flowPasswordLabel.setTextColor(color)
        binding.privacyPolicy.setTextColor(color)

        binding.header.close.setOnClickListener { closeWindow() }
        binding.privacyPolicy.setOnClickListener {
            val intent = Intent(this@AccountLoginChooserActivity, WebViewActivity::class.java)
            intent.putExtra("URL", "https://company.example/p/privacy")
            intent.putExtra("Title", getString(R.string.LoginFormPrivacyPolicy))
            startActivity(intent)
        }
        // finish() follows startActivity, so the chooser does not stay behind the chosen flow. The
        // flow gets every flag it needs; for example, a restricted-event login with EventID 42
        // passes IsAuthenticatingForRestricted true and EventID 42 on.
        binding.flowEmailLink.setOnClickListener {
            val intent1 = Intent(this@AccountLoginChooserActivity, AccountLoginMagicLinkActivity::class.java)
            intent1.putExtra("IsReloginPrompt", isReloginPrompt)
            intent1.putExtra("IsAuthenticatingForRestricted", isAuthenticatingForRestricted)
            intent1.putExtra("EventID", eventId)
            intent1.putExtra("TenantID", orgId)
            startActivity(intent1)
            finish()
        }
        binding.flowAccessCode.setOnClickListener {
            val intent12 = Intent(this@AccountLoginChooserActivity, AccountLoginAccessCodeActivity::class.java)
            intent12.putExtra("IsReloginPrompt", isReloginPrompt)
            intent12.putExtra("IsAuthenticatingForRestricted", isAuthenticatingForRestricted)
            intent12.putExtra("EventID", eventId)
            intent12.putExtra("TenantID", orgId)
            startActivity(intent12)
            finish()
        }
        binding.flowPassword.setOnClickListener {
            val intent13 = Intent(this@AccountLoginChooserActivity, AccountLoginPasswordActivity::class.java)
            intent13.putExtra("IsReloginPrompt", isReloginPrompt)
            intent13.putExtra("IsAuthenticatingForRestricted", isAuthenticatingForRestricted)
            intent13.putExtra("EventID", eventId)
            intent13.putExtra("TenantID", orgId)
            startActivity(intent13)
            finish()
        }
    }

    private fun closeWindow() {
        // A relogin cannot just be dismissed: closing routes to the logout confirmation, whose
        // positive choice ends the session. Otherwise the keyboard is hidden before finishing.
        if (isReloginPrompt) {
            displayLogoutPrompt()
        } else {
            Extensions.hideKeyboard(binding.title)
            finish()
        }
    }
}
