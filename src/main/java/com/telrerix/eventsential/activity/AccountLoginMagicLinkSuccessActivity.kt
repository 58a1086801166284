/*
 * Builds a confirmation screen entirely from the launching intent. It shows a branded header whose
 * close button ends the screen and a message with the email address substituted into a template. A
 * troubleshoot link relaunches with the intent's ids and relogin flag copied over. Nothing is
 * stored; each value is read from the intent where it is used.
 */
package com.telrerix.eventsential.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.HeaderBrandedBinding
import com.telrerix.eventsential.util.ProductBranding

/**
 * Shown once a login link has been sent: tells the user to check their email, and offers the
 * troubleshooting screen with the same event, organization and relogin mode.
 */
class AccountLoginMagicLinkSuccessActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_login_magiclink_success)
        // The status bar takes the screen's background colour rather than the branding colour.
        setUpStatusBar(ContextCompat.getColor(this, R.color.MaterialBackgroundColor))

        val header = HeaderBrandedBinding.bind(findViewById(R.id.header))
        ProductBranding.setUpProductHeader(this, header.header)
        header.close.setOnClickListener { finish() }

        // A missing address becomes an empty string, so the "[email]" placeholder is simply
        // removed rather than replaced by "null".
        val emailAddress = intent.getStringExtra("EmailAddress") ?: ""
        findViewById<TextView>(R.id.message).text =
            getString(R.string.MagicLinkSentMessage).replace("[email]", emailAddress)

        val troubleshoot = findViewById<TextView>(R.id.troubleshoot)
        troubleshoot.setTextColor(ContextCompat.getColor(this, R.color.ESDarkGreen))
        // The intent is read when the link is tapped, not when the screen is created.
        troubleshoot.setOnClickListener {
            // The ids arrive as boxed Longs (absent when not given), so getLongExtra reads them
            // with 0 as "none", as the troubleshooting screen expects.
            val next = Intent(this, AccountLoginTroubleshootingActivity::class.java)
            next.putExtra("EventID", intent.getLongExtra("EventID", 0L))
            next.putExtra("TenantID", intent.getLongExtra("TenantID", 0L))
            // The relogin flag defaults to false when the caller did not set it.
            next.putExtra("IsReloginPrompt", intent.getBooleanExtra("IsReloginPrompt", false))
            startActivity(next)
        }
    }
}
