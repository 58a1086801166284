/*
 * Handles an opened magic link. It reads the "LinkCode" extra and closes with an error toast when
 * the code is missing or blank; otherwise it starts an email-link login through doLogin. When the
 * user must log in again, it first loads the stored profile and records its id and full name for
 * the relogin prompt, closing the screen if no profile is found.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.ActivityAccountLoginMagiclinkVerifyBinding
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.SettingsManager

import timber.log.Timber

class AccountLoginMagicLinkVerifyActivity : AccountLoginCodeBaseActivity() {
    private lateinit var binding: ActivityAccountLoginMagiclinkVerifyBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAccountLoginMagiclinkVerifyBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setUpStatusBar(ContextCompat.getColor(this, R.color.MaterialBackgroundColor))

        val linkCode = intent.getStringExtra("LinkCode")

        // This must be set before doLogin, since both the login request and the post-login
        // handling read it.
        isReloginPrompt = SettingsManager.getUserMustRelogin(this)

        if (linkCode.isNullOrBlank()) {
            // Input from the magic link is somehow missing/invalid.
            Extensions.toast(this, R.string.ErrorInvalidMagicLink, Toast.LENGTH_LONG)
            finish()

        } else {
            if (isReloginPrompt) {
                val profile = ESAccountManager.getMyProfile(this)
                if (profile == null) {
                    // Can't load the user's existing profile information; do a clean exit
                    Timber.e("Unable to locate user's existing profile data; closing relogin prompt")
                    finish()
                    return
                }

                reloginUserId = profile.id
                reloginDisplayName = "${profile.givenName} ${profile.familyName}"
            }

            doLogin(linkCode, LoginType.EMAIL_LINK)
        }
    }
}
