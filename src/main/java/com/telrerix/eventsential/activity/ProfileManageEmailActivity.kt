/*
 * Shows one of the signed-in user's email addresses and lets the user delete it, make it primary
 * or resend its confirmation, depending on intent extras. onCreate reads the address and its
 * verified and primary flags, shows the matching button group and wires the click handlers.
 * onResume checks the session, loads the local UserProfile matching the account email and sets the
 * status label. Each action makes its network call on the IO dispatcher, then switches to Main,
 * where success closes the screen and failure only logs. changePrimaryEmail reuses the profile
 * field that onResume fills and queries again only if it is still null.
 */
package com.telrerix.eventsential.activity

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivityProfileManageEmailBinding
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.greendao.UserProfile
import com.telrerix.eventsential.greendao.dao.UserProfileDao
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.ProductBranding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.widget.LinearLayout
import timber.log.Timber

class ProfileManageEmailActivity : BaseActivity() {
  private lateinit var binding: ActivityProfileManageEmailBinding

  /**
   * Address being managed, from the "EmailAddress" extra; a blank value makes onCreate close the
   * screen before any button is wired.
   */
  private var intentEmailAddress: String = ""
  /**
   * Both flags default to false when the extra is absent, so a missing flag is treated as an
   * unverified, non-primary address.
   */
  private var isVerified = false
  private var isPrimary = false
  /**
   * Local profile record, set by the lookup in onResume and reused by changePrimaryEmail; it stays
   * null until a lookup succeeds.
   */
  private var profile: UserProfile? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivityProfileManageEmailBinding.inflate(layoutInflater)
    setContentView(binding.root)

    val verifiedEmailOptionsContainer: LinearLayout = findViewById(R.id.verifiedEmailOptionsContainer)
    val verifiedDeleteButton: AppCompatButton = findViewById(R.id.verifiedDeleteButton)
    val verifiedMakePrimaryButton: AppCompatButton = findViewById(R.id.verifiedMakePrimaryButton)
    val pendingEmailOptionsContainer: LinearLayout = findViewById(R.id.pendingEmailOptionsContainer)
    val pendingDeleteButton: AppCompatButton = findViewById(R.id.pendingDeleteButton)
    val pendingResendConfirmationButton: AppCompatButton = findViewById(R.id.pendingResendConfirmationButton)

    // Toolbar.
    val toolbar: Toolbar = findViewById(R.id.toolbar)
    setUpActionBar(toolbar, ProductBranding.getProductBrandingColor(this), false)

    // Get params.
    intentEmailAddress = intent.getStringExtra("EmailAddress") ?: ""
    isVerified = intent.getBooleanExtra("IsVerified", false)
    isPrimary = intent.getBooleanExtra("IsPrimary", false)
    // This check runs before any listener is set, so no action below ever receives an empty
    // address.
    if (intentEmailAddress.isBlank()) {
      Extensions.toast(this, R.string.ErrorUnableToLoadProfileEmails)
      finish()
      return
    }

    // Email options are dependent upon verification.
    if (isVerified) {
      Extensions.hide(binding.instructions)
      Extensions.hide(pendingEmailOptionsContainer)
      // A verified primary address gets no actions at all. A verified non-primary address gets
      // make-primary and delete.
      if (isPrimary) {
        Extensions.hide(verifiedEmailOptionsContainer)
      } else {
        Extensions.show(verifiedEmailOptionsContainer)
        verifiedMakePrimaryButton.setOnClickListener{ changePrimaryEmail(intentEmailAddress) }
        verifiedDeleteButton.setOnClickListener{ displayDeletePrompt(intentEmailAddress) }
      }
    } else {
      Extensions.show(binding.instructions)
      Extensions.hide(verifiedEmailOptionsContainer)
      Extensions.show(pendingEmailOptionsContainer)
      pendingResendConfirmationButton.setOnClickListener{ resendConfirmation(intentEmailAddress) }
      // An unverified address always offers resend and shows the instructions, but a primary one
      // cannot be deleted.
      if (isPrimary) {
        Extensions.hide(pendingDeleteButton)
      } else {
        Extensions.show(pendingDeleteButton)
        pendingDeleteButton.setOnClickListener{ displayDeletePrompt(intentEmailAddress) }
      }
    }

    // Style buttons.
    val buttonColors = ColorStateList.valueOf(ProductBranding.getProductBrandingColorDark(this))
    // All four buttons get the dark branding tint, including the hidden ones, so whichever group
    // is visible is styled.
    ViewCompat.setBackgroundTintList(verifiedMakePrimaryButton, buttonColors)
    ViewCompat.setBackgroundTintList(verifiedDeleteButton, buttonColors)
    ViewCompat.setBackgroundTintList(pendingResendConfirmationButton, buttonColors)
    ViewCompat.setBackgroundTintList(pendingDeleteButton, buttonColors)
  }

  override fun onResume() {
    super.onResume()

    // Make sure user is still logged in.
    if (!ESAccountManager.isLoggedIn(this)) {
      Timber.e("Not logged in; finishing activity")
      finish()
      return
    }
    // These checks run on every resume, so returning to the screen rechecks the session and
    // reloads the profile.
    val accountInfo = ESAccountManager.getAccountInfo(this)
    if (accountInfo?.email.isNullOrBlank()) {
      Timber.e("Account info not found; finishing activity")
      finish()
      return
    }

    // Grab the profile/person record.
    try {
      // uniqueOrThrow throws when no row matches the account email, and the query throws when more
      // than one row matches; both cases land in the catch and close the screen.
      profile = ESApp.instance.daoSession.userProfileDao.queryBuilder()
        .where(
          UserProfileDao.Properties.EmailAddress.isNotNull,
          UserProfileDao.Properties.EmailAddress.eq(accountInfo!!.email)
        )
        .uniqueOrThrow()
    } catch (e: Exception) {
      Timber.e(e, "Person record not found")
      finish()
      return
    }

    // Set the status.
    binding.email.setText(intentEmailAddress)
    // Comparing the intent address with the profile's stored email decides whether it is the
    // primary one. For example, intent "a@x", profile "a@x" and isVerified false shows the
    // unverified-primary label in red.
    if (intentEmailAddress == profile?.emailAddress) {
      if (isVerified) {
        binding.status.setText(R.string.ProfileEmailPrimary)
        binding.status.setTextColor(ContextCompat.getColor(this, R.color.MaterialSecondaryTextColor))
      } else {
        binding.status.setText(R.string.ProfileEmailUnverifiedPrimary)
        binding.status.setTextColor(ContextCompat.getColor(this, R.color.SystemRed))
      }
    } else {
      // Non-primary labels keep the view's existing text colour.
      if (isVerified) {
        binding.status.setText(R.string.ProfileEmailVerified)
      } else {
        binding.status.setText(R.string.ProfileEmailPending)
      }
    }
  }

  private fun displayDeletePrompt(emailAddress: String) {
    val dialog = MultiButtonDialogFragment.newInstance()

    val bundle = Bundle()
    bundle.putInt("iconId", 0)
    bundle.putString("title", getString(R.string.ProfileDeleteEmailDialogTitle))
    // The "[email]" placeholder in the localized message is replaced with the address being
    // deleted.
    bundle.putString("message", getString(R.string.ProfileDeleteEmailDialogMessage).replace("[email]", emailAddress))
    bundle.putString("yesButtonText", getString(R.string.ProfileDeleteEmailOKButton))
    bundle.putString("noButtonText", getString(android.R.string.cancel))

    dialog.arguments = bundle

    // Delete the address once the user confirms.
    dialog.setListener(object : MultiButtonDialogFragmentListener {
      // Only the positive button triggers deletion; the other two choices dismiss without any
      // action.
      override fun onPositiveActionSelected() {
        deleteEmail(emailAddress)
      }
      override fun onNegativeActionSelected() {}
      override fun onNeutralActionSelected() {}
    })
    dialog.show(supportFragmentManager, "YesNoDialogFragment")
  }

  private fun deleteEmail(emailAddress: String) {
    // The request runs off the main thread, and its result is handled back on Main, where the
    // activity is finished.
    CoroutineScope(Dispatchers.IO).launch {
      val response = ESAccountManager.deleteEmailAddress(this@ProfileManageEmailActivity, emailAddress)
      withContext(Dispatchers.Main) {
        if (response.success) {
          // On failure the user stays on this screen, and the error is only logged.
          finish()
        } else {
          Timber.e("Failed to delete email address")
        }
      }
    }
  }

  private fun changePrimaryEmail(emailAddress: String) {
    CoroutineScope(Dispatchers.IO).launch {
      // onResume normally fills profile already. This fallback queries by the address being
      // promoted, and a failed lookup leaves profile null.
      if (profile == null) {
        try {
          profile = ESApp.instance.daoSession.userProfileDao.queryBuilder()
            .where(
              UserProfileDao.Properties.EmailAddress.isNotNull,
              UserProfileDao.Properties.EmailAddress.eq(emailAddress)
            )
            .uniqueOrThrow()
        } catch (e: Exception) {
          Timber.e(e, "Person record not found")
        }
      }

      val userProfile = profile
      val response: NetworkResponse
      if (userProfile != null) {
        // The primary address is changed by writing it into the profile and pushing the whole
        // record. The local object is modified before the push result is known.
        userProfile.setEmailAddress(emailAddress)
        response = ESAccountManager.pushProfileToAPI(this@ProfileManageEmailActivity, userProfile)
      } else {
        // Without a profile, a failed response is built here so the shared handling below logs the
        // failure.
        response = NetworkResponse(false, -1)
      }
      withContext(Dispatchers.Main) {
        if (response.success) {
          finish()
        } else {
          Timber.e("Failed to change primary email address")
        }
      }
    }
  }

  private fun resendConfirmation(emailAddress: String) {
    CoroutineScope(Dispatchers.IO).launch {
      val token = ESAccountManager.getToken(this@ProfileManageEmailActivity, false)
      val authToken = token?.authToken
      val response: NetworkResponse
      // A missing or blank token yields a failed response without any network call.
      if (authToken.isNullOrBlank()) {
        Timber.e("Failed to acquire auth token")
        response = NetworkResponse(false)
      } else {
        // A confirmation is resent by submitting the same address again through addEmailAddress.
        response = NetworkDelegate.addEmailAddress(this@ProfileManageEmailActivity, authToken, emailAddress)
      }
      withContext(Dispatchers.Main) {
        if (response.success) {
          finish()
        } else {
          Timber.e("Failed to resend confirmation")
        }
      }
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    val id = item.itemId
    // The toolbar home/up button closes the screen; other menu items go to the base class.
    return if (id == android.R.id.home) {
      finish()
      true
    } else {
      super.onOptionsItemSelected(item)
    }
  }
}
