/*
 * Runs a login form for an external community account: on resume it fetches the community named by
 * the "Provider" extra, then builds the form from that community's logo, name and color.
 * Submitting trades the typed credentials for a token and loads the user's profile with it. If the
 * profile has a display name and contact key, the credentials are stored. The profile is then
 * linked as an external identity at once, after a yes/no prompt, or skipped when already linked,
 * depending on the "AutoLinkProfile" extra. Network calls run on IO coroutines and their results
 * are handled on the main thread, where the tag "LoadingDialogFragment" lets each step find and
 * close the loading dialog.
 */
package com.telrerix.eventsential.activity

import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.HLAuthenticationManager
import com.telrerix.eventsential.api.HLNetworkDelegate
import com.telrerix.eventsential.api.HLUserDataManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivityHlLoginBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.greendao.dao.UserExternalIdentityDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.HLAccountInfo
import com.telrerix.eventsential.model.HLCommunity
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.HLHelper
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.ProductBranding
import com.telrerix.eventsential.util.Tools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

class HLLoginActivity : BaseActivity() {

    /**
     * Assigned in onCreate; every other method reads it, so none of them may run before onCreate.
     */
    private lateinit var binding: ActivityHlLoginBinding
    /**
     * Stays null until fetchCommunityDetailsResult stores a parsed community; while null,
     * setUpView hides the form and attemptLogin returns at once.
     */
    private var mCommunity: HLCommunity? = null
    /**
     * Read once from the extras; without it onResume starts no fetch and attemptLogin does
     * nothing.
     */
    private var intentProvider: String? = null
    /**
     * Used only in closeActivity, to open the profile screen after a successful link.
     */
    private var intentContactKey: String? = null
    /**
     * Defaults to true when the extra is missing, so linking happens without a prompt unless the
     * caller passes false.
     */
    private var autoLinkProfile = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHlLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        intentProvider = intent.getStringExtra("Provider")
        intentContactKey = intent.getStringExtra("ContactKey")
        autoLinkProfile = intent.getBooleanExtra("AutoLinkProfile", true)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape hides the logo and rider; every other orientation shows them again.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            binding.logo.hide()
            binding.rider.hide()
        } else {
            binding.logo.show()
            binding.rider.show()
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume runs on each return to the screen, so the null check keeps an already fetched
        // community from being fetched again.
        intentProvider?.let {
            if (mCommunity == null) {
                fetchCommunityDetails(it)
            }
        }
        // Runs on every resume; before the fetch result arrives this only hides the form, and
        // fetchCommunityDetailsResult calls it again once the community is known.
        setUpView()
    }

    private fun fetchCommunityDetails(provider: String) {
        // The dialog is shown under the shared tag so fetchCommunityDetailsResult can find and
        // dismiss it by that tag.
        LoadingDialogFragment.newInstance(getString(R.string.HLLoadingCommunityDetails)).show(supportFragmentManager, "LoadingDialogFragment")
        CoroutineScope(Dispatchers.IO).launch {
            val response = NetworkDelegate.getExternalIdentityProviderDetails(this@HLLoginActivity, "HigherLogic", provider)
            withContext(Dispatchers.Main) {
                fetchCommunityDetailsResult(this@HLLoginActivity, response)
            }
        }
    }

    private fun setUpView() {
        val community = this.mCommunity
        if (community == null) {
            binding.outerContainer.hide()
            return
        }
        binding.outerContainer.show()
        binding.usernameInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_person, 0, 0, 0)
        binding.passwordInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, 0, 0)
        // A null or blank logo URL leaves the logo view as it is; otherwise the URL is passed
        // through withMaxSize with the screen width before loading.
        community.logoUrl?.takeIf { it.isNotBlank() }?.run {
            PicassoHttp.getInstance(this@HLLoginActivity)
                ?.load(withMaxSize(Tools.getScreenWidth(this@HLLoginActivity)))
                ?.into(binding.logo)
        }
        if (community.name.isBlank()) {
            binding.rider.hide()
        } else {
            // Every "[name]" placeholder is replaced case-sensitively with the community name.
            binding.rider.showText(getString(R.string.HLLoginFormRider).replace("[name]", community.name, false))
        }
        var mainColor = community.mainColor
        // A color of zero falls back to the product's dark branding color.
        if (mainColor == 0) {
            mainColor = ProductBranding.getProductBrandingColorDark(this@HLLoginActivity)
        }
        binding.rider.setBackgroundColor(mainColor)
        // The status bar takes the plain background color, while the community color tints only
        // the rider and submit button.
        setUpStatusBar(ContextCompat.getColor(this@HLLoginActivity, R.color.MaterialBackgroundColor))
        ViewCompat.setBackgroundTintList(binding.submitButton, ColorStateList.valueOf(mainColor))
        binding.close.setColorFilter(ContextCompat.getColor(this@HLLoginActivity, R.color.MaterialPrimaryTextColor), PorterDuff.Mode.SRC_ATOP)
        // Listeners are assigned again each time setUpView runs, replacing the earlier ones.
        binding.close.setOnClickListener { finish() }
        binding.submitButton.setOnClickListener { attemptLogin() }
    }

    private fun attemptLogin() {
        // Both the community and the provider are required; if either is missing, the tap is
        // ignored without any message.
        val community = mCommunity ?: return
        val provider = intentProvider ?: return
        val credentials = HLAccountInfo(binding.usernameInput.text.toString(), binding.passwordInput.text.toString())
        // Credentials that fail isValid only show a toast; no request is made and the button stays
        // enabled.
        if (!credentials.isValid()) {
            this.toast(R.string.ErrorHLInvalidLogin)
        } else {
            binding.submitButton.isEnabled = false
            LoadingDialogFragment.newInstance(getString(R.string.DialogMessageLoggingIn)).show(supportFragmentManager, "LoadingDialogFragment")
            CoroutineScope(Dispatchers.IO).launch {
                val authManager = HLAuthenticationManager.getInstance()
                val token = authManager.getToken(this@HLLoginActivity, community.iamKey, provider, credentials)
                // A missing token becomes a failed response, so it reaches the same error branch
                // as a failed profile request.
                val response: NetworkResponse = if (token == null) NetworkResponse(false) else HLNetworkDelegate.getMyProfile(this@HLLoginActivity, community.iamKey, token)
                withContext(Dispatchers.Main) {
                    if (response.success) {
                        val profile: JSONObject
                        try {
                            // When the response data is not a String, the elvis branch logs,
                            // enables the button and returns from withContext, skipping the rest
                            // of the handling.
                            profile = JSONObject(response.data as? String ?: return@withContext Unit.also {
                                Timber.e("Unable to parse HL profile JSON")
                                binding.submitButton.isEnabled = true
                            })
                        } catch (e: Exception) {
                            Timber.e(e, "Unable to parse HL profile JSON")
                            binding.submitButton.isEnabled = true
                            return@withContext
                        }
                        val externalName = Tools.optString(profile, "DisplayName")
                        val contactKey = Tools.optString(profile, "ContactKey")
                        val externalIdProfileUrl = Tools.optString(profile, "LinkToProfile")
                        // A profile without a display name or contact key counts as an invalid
                        // login, and the credentials are not saved.
                        if (externalName.isNullOrBlank() || contactKey.isNullOrBlank()) {
                            // The dialog is removed only while it is still attached;
                            // commitAllowingStateLoss lets the removal run even after the activity
                            // state has been saved.
                            val loadingDialog = supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
                            if (loadingDialog != null && loadingDialog.activity != null) {
                                supportFragmentManager.beginTransaction().remove(loadingDialog).commitAllowingStateLoss()
                            }
                            this@HLLoginActivity.toast(R.string.ErrorHLInvalidLogin)
                        } else {
                            // The credentials are saved before any linking, so they stay stored
                            // even if the user declines the prompt or the link request fails.
                            HLUserDataManager.setCredentials(this@HLLoginActivity, provider, credentials)
                            if (autoLinkProfile) {
                                updateExternalIdentity(provider, externalName, contactKey, externalIdProfileUrl)
                            } else {
                                // Counts the locally stored external identities for this provider.
                                val identitiesInDB = ESApp.getInstance().daoSession.userExternalIdentityDao.queryBuilder().where(UserExternalIdentityDao.Properties.Provider.eq(provider)).count()
                                // Any stored row means the provider is already linked: the screen
                                // closes with a success toast and, because finish is called
                                // directly, never opens the profile screen.
                                if (identitiesInDB > 0L) {
                                    Timber.v("Community is already linked to user's profile, no action necessary")
                                    val loadingDialog = supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
                                    if (loadingDialog != null && loadingDialog.activity != null) {
                                        supportFragmentManager.beginTransaction().remove(loadingDialog).commitAllowingStateLoss()
                                    }
                                    mCommunity?.name?.run {
                                        this@HLLoginActivity.toast(getString(R.string.HLLoginSuccessful).replace("[name]", this, false))
                                    }
                                    finish()
                                } else {
                                    // The loading dialog stays up here;
                                    // updateExternalIdentityResult dismisses it after a link
                                    // attempt.
                                    displayLinkPrompt(provider, externalName, contactKey, externalIdProfileUrl)
                                }
                            }
                        }
                    } else {
                        val loadingDialog = supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
                        if (loadingDialog != null && loadingDialog.activity != null) {
                            supportFragmentManager.beginTransaction().remove(loadingDialog).commitAllowingStateLoss()
                        }
                        // The status code picks the message: offline, internet permission blocked,
                        // or any other code, which is reported as an invalid login.
                        val message = when (response.statusCode) {
                            Constants.SC_OFFLINE -> getString(R.string.ErrorNoConnection)
                            Constants.SC_OS_PERMISSION_BLOCKED -> getString(R.string.ErrorPermissionDeniedInternet)
                            else -> getString(R.string.ErrorHLInvalidLogin)
                        }
                        this@HLLoginActivity.toast(message)
                    }
                    // Reached after every branch that did not return early, including the one that
                    // has just called finish.
                    binding.submitButton.isEnabled = true
                }
            }
        }
    }

    /**
     * The profile screen opens only when the link succeeded and the "ContactKey" extra was
     * non-empty; a null or empty key just finishes. The screen finishes in every case.
     */
    private fun closeActivity(loginSuccessful: Boolean) {
        if (loginSuccessful) {
            if (intentContactKey?.isNotEmpty() == true) {
                Intent(this, HLProfileActivity::class.java).run {
                    putExtra("ContactKey", intentContactKey)
                    putExtra("Provider", intentProvider)
                    startActivity(this)
                }
            }
        }
        finish()
    }

    private fun displayLinkPrompt(provider: String, externalName: String, contactKey: String, profileUrl: String?) {
        val dialog = MultiButtonDialogFragment.newInstance()
        // The prompt is configured entirely through these argument keys; an iconId of 0 is passed
        // as the icon.
        dialog.arguments =  Bundle().apply {
            putInt("iconId", 0)
            putString("title", getString(R.string.ProfileExternalIdentityLinkDialogTitle))
            putString("message", getString(R.string.ProfileExternalIdentityLoginLinkDialogMessage))
            putString("yesButtonText", getString(R.string.ProfileExternalIdentityLoginLinkDialogOKButton))
            putString("noButtonText", getString(R.string.ProfileExternalIdentityLoginLinkDialogNoButton))
        }
        dialog.setListener(object : MultiButtonDialogFragmentListener {
            // Yes links the profile; No closes the screen without opening the profile.
            override fun onPositiveActionSelected() {
                updateExternalIdentity(provider, externalName, contactKey, profileUrl)
            }

            override fun onNegativeActionSelected() {
                closeActivity(false)
            }

            override fun onNeutralActionSelected() {
                // Left void on purpose
            }
        })
        // Uses a different tag from the loading dialog, so lookups by "LoadingDialogFragment"
        // never find this prompt.
        dialog.show(supportFragmentManager, "YesNoDialogFragment")
    }

    private fun updateExternalIdentity(provider: String, externalName: String, contactKey: String, profileUrl: String?) {
        CoroutineScope(Dispatchers.IO).launch {
            // Sends the same "HigherLogic" type string as the provider-details request, together
            // with the profile fields read after login.
            val response = ESAccountManager.addOrUpdateExternalIdentity(this@HLLoginActivity, "HigherLogic", provider, externalName, contactKey, profileUrl)
            withContext(Dispatchers.Main) {
                updateExternalIdentityResult(this@HLLoginActivity, response)
            }
        }
    }

    /**
     * Keeps the community described by the provider details (and caches its IAM key), then shows
     * the form. Without a community no login is possible, so the screen closes.
     */
    private fun fetchCommunityDetailsResult(activity: HLLoginActivity, response: NetworkResponse) {
        (supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as? LoadingDialogFragment)
            ?.dismissAllowingStateLoss()
        // Parsing is attempted only on success; data that is not a String reaches parseCommunity
        // as null.
        val community = if (response.success) HLHelper.parseCommunity(response.data as? String) else null
        val provider = intentProvider
        if (community == null || provider == null) {
            Timber.e("Unable to load community details: ${response.statusCode}")
            // For example, an SC_OFFLINE status shows the no-connection message, and any other
            // failure shows the unable-to-load-profile message.
            activity.toast(if (response.statusCode == Constants.SC_OFFLINE) R.string.ErrorNoConnection else R.string.ErrorUnableToLoadProfile)
            finish()
            return
        }
        // The IAM key is cached under this provider before the community is stored and the form is
        // built.
        HLUserDataManager.setIamKeyCache(activity, provider, community.iamKey)
        mCommunity = community
        setUpView()
    }

    /**
     * The identity is linked when the request succeeded; either way the screen closes, opening the
     * profile only after a link.
     */
    private fun updateExternalIdentityResult(activity: HLLoginActivity, response: NetworkResponse) {
        (supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as? LoadingDialogFragment)
            ?.dismissAllowingStateLoss()
        if (response.success) {
            // A community without a name gets no success toast, but the screen still closes.
            mCommunity?.name?.let {
                activity.toast(getString(R.string.HLLoginSuccessful).replace("[name]", it, false))
            }
        } else {
            Timber.e("Failed to link community identity: ${response.statusCode}")
            activity.toast(if (response.statusCode == Constants.SC_OFFLINE) R.string.ErrorNoConnection else R.string.ErrorHLLinkFailed)
        }
        // The success flag decides whether closeActivity also opens the profile screen.
        closeActivity(response.success)
    }
}
