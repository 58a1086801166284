/*
 * Offers two ways past a failed sign-in: retrying by email link or entering an access code. Each
 * option opens its own activity. The re-login flag read from the launching intent is passed on
 * unchanged to whichever screen the user picks. Below the access-code option it shows
 * instructions, taken from the locally stored event when the intent names one.
 */
package com.telrerix.eventsential.activity

import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.ActivityAccountLoginTroubleshootingBinding
import com.telrerix.eventsential.util.ProductBranding

class AccountLoginTroubleshootingActivity : BaseActivity() {

    private lateinit var binding: ActivityAccountLoginTroubleshootingBinding
    private var eventId: Long = 0
    private var orgId: Long = 0
    private var isReloginPrompt = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountLoginTroubleshootingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setUpStatusBar(ContextCompat.getColor(this, R.color.MaterialBackgroundColor))

        eventId = intent.getLongExtra("EventID", 0L)
        orgId = intent.getLongExtra("TenantID", 0)
        isReloginPrompt = intent.getBooleanExtra("IsReloginPrompt", false)

        ProductBranding.setUpProductHeader(this, binding.header.header)
        val esDarkGreen = ContextCompat.getColor(this, R.color.ESDarkGreen)
        binding.emailRetryLabel.setTextColor(esDarkGreen)
        binding.accessCodeLabel.setTextColor(esDarkGreen)

        binding.header.close.setOnClickListener { finish() }

        binding.emailRetry.setOnClickListener {
            val intent = Intent(this, AccountLoginMagicLinkActivity::class.java)
            intent.putExtra("IsReloginPrompt", isReloginPrompt)
            startActivity(intent)
        }
        binding.accessCode.setOnClickListener {
            val intent = Intent(this, AccountLoginAccessCodeActivity::class.java)
            intent.putExtra("IsReloginPrompt", isReloginPrompt)
            startActivity(intent)
        }

        var instructions = getString(R.string.LoginTroubleshootingAccessCodeInstructionsDefault)
        // An ID of 0, which is also the result when the "EventID" extra is absent, skips the
        // database lookup and keeps the default text.
        if (eventId > 0L) {
            val event = ESApp.instance.daoSession.eventDao.load(eventId)
            // The default also stays if no event is stored under the ID, or if its instructions
            // are null, empty or only whitespace.
            if (event != null && !event.authInstructions.isNullOrBlank()) {
                //The event's own auth instructions replace the default text.
                instructions = getString(R.string.LoginTroubleshootingAccessCodeInstructionsCustom) + "\n\n" + event.authInstructions
            }
        }

        // The text is set only once in onCreate, so later changes to the event's instructions
        // appear only after the activity is created again.
        binding.accessCodeInstructions.text = instructions
    }
}
