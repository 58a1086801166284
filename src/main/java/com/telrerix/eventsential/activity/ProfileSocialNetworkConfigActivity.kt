/*
 * Lets the signed-in user link, edit or unlink one social network profile, picked by the "Auth"
 * intent extra, which must be LinkedIn, Twitter or Facebook. onCreate reads the extras and looks
 * up a stored UserExternalIdentity with the same auth value. setUpView then fills the form from
 * the user's profile and from that identity. Submitting calls save, which turns the entered handle
 * into a profile URL and passes it to updateExternalIdentity, while the delete button calls
 * deleteIdentity. Both send their request through ESAccountManager on an IO coroutine, then switch
 * to the main thread and close the screen on success.
 */
package com.telrerix.eventsential.activity

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivitySocialnetworkConfigBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.greendao.UserExternalIdentity
import com.telrerix.eventsential.greendao.dao.UserExternalIdentityDao
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.ProductBranding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class ProfileSocialNetworkConfigActivity : BaseActivity() {

    /**
     * The three intent values are set once in onCreate and read by setUpView, save and the help
     * button listener.
     */
    private var intentName: String? = null
    private var intentAuth: String? = null
    private var intentHelpUrl: String? = null
    /**
     * Stays null when no stored identity matches intentAuth, and that null decides whether the
     * screen edits an existing link or adds a new one.
     */
    private var existingIdentity: UserExternalIdentity? = null
    /**
     * Kept so onDestroy can cancel a running unlink request.
     */
    private var deleteJob: Job? = null

    lateinit var binding: ActivitySocialnetworkConfigBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySocialnetworkConfigBinding.inflate(layoutInflater)
        setContentView(binding.root)

        intentName = intent.getStringExtra("Name")
        intentAuth = intent.getStringExtra("Auth")
        intentHelpUrl = intent.getStringExtra("Help")
        // greenDAO's unique() returns null when no row matches, so a network the user has not
        // linked yet leaves existingIdentity null.
        existingIdentity = ESApp.getInstance().daoSession.userExternalIdentityDao
            .queryBuilder()
            .where(UserExternalIdentityDao.Properties.Auth.eq(intentAuth))
            .unique()

        val actionBar: ActionBar? = setUpActionBar(
            binding.toolbar.toolbar,
            ProductBranding.getProductBrandingColor(this),
            false
        )
        // The title prefers the display name and falls back to the auth key. If both are blank,
        // the title stays as setUpActionBar set it.
        actionBar?.apply {
            if (!intentName.isNullOrBlank()) {
                title = intentName
            } else if (!intentAuth.isNullOrBlank()) {
                title = intentAuth
            }
            subtitle = getString(R.string.ProfileEditSocialNetworks)
        }

        setUpView()
    }

    private fun setUpView() {
        val myProfile = ESAccountManager.getMyProfile(this)
        // Without a profile there is no name to prefill and no session, so the screen closes. The
        // return stops the rest of the setup from running.
        if (myProfile == null) {
            toast(this, R.string.ErrorInvalidSession)
            finish()
            return
        }

        val mySocialProfileName = "${myProfile.givenName} ${myProfile.familyName}"
        Timber.v("Auth: $intentAuth")
        var socialNetworkName: String
        // The auth key picks the localized network name, the logo and the username help text. For
        // any other key, a toast is shown and every later step, including all button listeners, is
        // skipped.
        when (intentAuth) {
            "LinkedIn" -> {
                socialNetworkName = getString(R.string.SocialNetworkLinkedIn)
                binding.logo.setImageResource(R.drawable.social_linkedin_large)
                binding.usernameHelp.text = getString(R.string.SocialNetworkConfigUserIdHelpLinkedIn)
            }
            "Twitter" -> {
                socialNetworkName = getString(R.string.SocialNetworkTwitter)
                binding.logo.setImageResource(R.drawable.social_twitter_large)
                binding.usernameHelp.text = getString(R.string.SocialNetworkConfigUserIdHelpTwitter)
            }
            "Facebook" -> {
                socialNetworkName = getString(R.string.SocialNetworkFacebook)
                binding.logo.setImageResource(R.drawable.social_facebook_large)
                binding.usernameHelp.text = getString(R.string.SocialNetworkConfigUserIdHelpFacebook)
            }
            else -> {
                toast(this, R.string.ErrorUnrecognizedSocialNetwork, Toast.LENGTH_LONG)
                return
            }
        }
        // The "[network]" placeholder in the instructions template is replaced with the localized
        // network name.
        binding.instructions.text = getString(R.string.SocialNetworkConfigInstructions).replace(
            "[network]",
            socialNetworkName
        )
        // This default name is overwritten below when the stored identity has its own external
        // name.
        binding.displayNameInput.setText(mySocialProfileName)

        // The help button appears only when a non-blank "Help" URL was passed in. The URL opens in
        // WebViewActivity with a title built from the same "[network]" template pattern.
        if (!intentHelpUrl.isNullOrBlank()) {
            binding.usernameHelpButton.setOnClickListener {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("URL", intentHelpUrl)
                intent.putExtra(
                    "Title",
                    getString(R.string.SocialNetworkProfileUrlHelpTitle)
                        .replace("[network]", socialNetworkName)
                )
                startActivity(intent)
            }
            binding.usernameHelpButton.show()
        } else {
            binding.usernameHelpButton.hide()
        }

        ViewCompat.setBackgroundTintList(
            binding.submitButton,
            ColorStateList.valueOf(ProductBranding.getProductBrandingColorDark(this))
        )
        binding.submitButton.setOnClickListener { save() }

        // For an existing link, the stored URL and name replace the defaults, the submit button is
        // relabeled as save, and the delete button is tinted red and wired to unlink this
        // identity.
        existingIdentity?.let { identity ->
            if (!identity.profileUrl.isNullOrBlank()) {
                binding.usernameInput.setText(identity.profileUrl)
            }
            if (!identity.externalName.isNullOrBlank()) {
                binding.displayNameInput.setText(identity.externalName)
            }

            binding.submitButton.text = getString(R.string.SocialNetworkConfigSave)

            ViewCompat.setBackgroundTintList(
                binding.deleteButton,
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.SystemRed))
            )
            binding.deleteButton.setOnClickListener {
                deleteIdentity(identity)
            }
        }
        if (existingIdentity == null) {
            binding.deleteButton.hide()
        }

        binding.cancelButton.setOnClickListener { finish() }
    }

    private fun save() {
        // This guard repeats the auth check because save is reached from a click listener, not
        // from setUpView's control flow.
        if (intentAuth == null || intentAuth!!.isBlank()) {
            toast(this, R.string.ErrorUnrecognizedSocialNetwork)
            return
        }
        // The error message fills "[info]" with the input's hint, so it names the field that is
        // missing.
        if (binding.usernameInput.text.isNullOrBlank()) {
            toast(
                this,
                getString(R.string.ErrorSocialNetworkMissingRequiredInfo).replace(
                    "[info]",
                    binding.usernameInput.hint.toString()
                ),
                Toast.LENGTH_SHORT
            )
            return
        }
        var profileUrl = binding.usernameInput.text.toString()
        // Example: "@jdoe" on Twitter becomes "jdoe" here. Because it does not start with "http",
        // "[alias]" in the Twitter URL template is then replaced with "jdoe". Any input starting
        // with "http" is kept as entered.
        if (intentAuth == "Twitter") {
            // Twitter handles may be entered with a leading "@".
            profileUrl = profileUrl.removePrefix("@")
        }
        if (!profileUrl.startsWith("http")) {
            when (intentAuth) {
                "LinkedIn" -> {
                    profileUrl = getString(R.string.SocialNetworkProfileUrlLinkedIn)
                        .replace("[alias]", profileUrl)
                }
                "Twitter" -> {
                    profileUrl = getString(R.string.SocialNetworkProfileUrlTwitter)
                        .replace("[alias]", profileUrl)
                }
                "Facebook" -> {
                    profileUrl = getString(R.string.SocialNetworkProfileUrlFacebook)
                        .replace("[alias]", profileUrl)
                }
            }
        }
        // text.toString() never yields null, and the fallback only assigns a non-null string. So
        // the !! below cannot throw, though the name may still be blank when there is no profile.
        var displayName: String? = binding.displayNameInput.text.toString()
        if (displayName.isNullOrBlank()) {
            ESAccountManager.getMyProfile(this)?.let {
                displayName = "${it.givenName} ${it.familyName}"
            }
        }

        updateExternalIdentity(intentAuth!!, displayName!!, profileUrl)
    }

    private fun updateExternalIdentity(auth: String, displayName: String, profileUrl: String) {
        // Disabling the button stops repeated submits while the request runs. It is enabled again
        // only when the request fails.
        binding.submitButton.isEnabled = false

        CoroutineScope(Dispatchers.IO).launch {
            val apiResponse: NetworkResponse = ESAccountManager.addOrUpdateExternalIdentity(
                this@ProfileSocialNetworkConfigActivity,
                auth,
                null,
                displayName,
                null,
                profileUrl
            )

            // Finishing the activity and touching views must happen on the main thread, so the IO
            // result is handed back here.
            withContext(Dispatchers.Main) {
                if (apiResponse.isSuccess) {
                    finish()
                } else {
                    binding.submitButton.isEnabled = true
                }
            }
        }
    }

    private fun deleteIdentity(identity: UserExternalIdentity) {
        // "[name]" in the message is replaced with the identity's name, and the dialog is shown
        // under a fixed tag so it can be found and closed later.
        val dialogMessage = getString(R.string.DialogMessageUnlinkingSocialNetwork)
            .replace("[name]", identity.name)
        LoadingDialogFragment.newInstance(dialogMessage).show(supportFragmentManager, "LoadingDialogFragment")

        deleteJob = CoroutineScope(Dispatchers.IO).launch {
            val apiResponse: NetworkResponse = ESAccountManager.deleteExternalIdentity(
                this@ProfileSocialNetworkConfigActivity,
                identity.id
            )

            // The dialog is found by its tag and closed with dismissAllowingStateLoss, which also
            // works after the activity state has been saved. On failure the dialog closes but the
            // screen stays open.
            withContext(Dispatchers.Main) {
                (supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as? DialogFragment)?.dismissAllowingStateLoss()
                if (apiResponse.isSuccess) {
                    finish()
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow closes this screen instead of navigating to a parent activity.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Cancelling first stops a pending unlink request from resuming on the main thread after
        // the activity is gone.
        deleteJob?.cancel()
        super.onDestroy()
    }

}
