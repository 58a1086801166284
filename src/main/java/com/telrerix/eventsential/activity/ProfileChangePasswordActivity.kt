/*
 * Lets a signed-in user change their account password from a three-field form, or request a
 * password reset for the stored account email. The change button first runs validateFormInput,
 * which calls resetValidation to clear the shared error flags and indicators, then recomputes them
 * and sets failure or success icons and error text on the fields. Only when validation passes does
 * changePassword show a loading dialog and call the account manager on an IO coroutine. It then
 * switches to the main thread to dismiss the dialog, re-enable the button and close the screen on
 * success. resetPassword follows the same IO-then-main pattern without a dialog.
 */
package com.telrerix.eventsential.activity

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.MenuItem
import androidx.core.view.ViewCompat
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.databinding.ActivityProfileChangePasswordBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.ProductBranding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class ProfileChangePasswordActivity : BaseActivity() {
    lateinit var binding: ActivityProfileChangePasswordBinding

    /**
     * Guard flags read at the start of changePassword and resetPassword, which return early while
     * the matching flag is true.
     */
    private var isChangingPassword = false
    private var isResettingPassword = false

    /**
     * Set by any failed check in validateFormInput and cleared only by resetValidation; it decides
     * whether validation returns true early.
     */
    private var hasErrors = false

    /**
     * Per-field failure flags, combined with OR across the checks, so one field can be flagged by
     * both the blank check and the mismatch check.
     */
    private var oldPassError = false
    private var newPassError = false
    private var newPassConfirmError = false

    /**
     * Messages shown on the field layouts; they are filled on every validation pass and nulled
     * again by resetValidation.
     */
    private var oldPassErrorText: String? = null
    private var newPassErrorText: String? = null
    private var newPassConfirmErrorText: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfileChangePasswordBinding.inflate(layoutInflater)

        setContentView(binding.root)

        setUpActionBar(binding.toolbar.toolbar, ProductBranding.getProductBrandingColor(this), true)

        // Icons and colors
        binding.oldPassInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, 0, 0)
        binding.newPassInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, 0, 0)
        binding.newPassConfirmInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, 0, 0)

        // Both buttons get the same branding color as the toolbar, wrapped as a single-state color
        // list.
        ViewCompat.setBackgroundTintList(binding.resetPasswordButton, ColorStateList.valueOf(ProductBranding.getProductBrandingColor(this)))
        ViewCompat.setBackgroundTintList(binding.changePasswordButton, ColorStateList.valueOf(ProductBranding.getProductBrandingColor(this)))

        // Handlers
        binding.resetPasswordButton.setOnClickListener {
            // A missing account, a null email and a blank email all end in the same
            // invalid-session toast. For example, an email of "   " fails isNotBlank, so no reset
            // request is sent.
            ESAccountManager.getAccountInfo(this)?.email?.let {
                if (it.isNotBlank()) {
                    resetPassword(it)
                } else {
                    Extensions.toast(this, R.string.ErrorInvalidSession)
                }
            } ?: Extensions.toast(this, R.string.ErrorInvalidSession)

        }

        binding.changePasswordButton.setOnClickListener {
            // Reads the fields only after validation passes. The button stays disabled until the
            // main-thread block in changePassword re-enables it, so further taps do nothing while
            // a request is running.
            if (validateFormInput()) {
                val oldPassword = binding.oldPassInput.text.toString()
                val newPassword = binding.newPassInput.text.toString()
                changePassword(oldPassword, newPassword)
                binding.changePasswordButton.isEnabled = false
            }
        }
    }

    /**
     * Validates the form input and shows any errors; returns true when the input is valid.
     */
    private fun validateFormInput(): Boolean {
        // Clears flags left from the previous attempt; without this, an error once raised would
        // keep failing later submissions.
        resetValidation()
        val oldPassword = binding.oldPassInput.text.toString()
        val password = binding.newPassInput.text.toString()
        val passwordConfirm = binding.newPassConfirmInput.text.toString()

        // Check for empty field errors
        if (oldPassword.isBlank()) {
            oldPassError = true
            hasErrors = true
        }
        if (password.isBlank()) {
            newPassError = true
            hasErrors = true
        }
        if (passwordConfirm.isBlank()) {
            newPassConfirmError = true
            hasErrors = true
        }
        // A mismatch flags both new-password fields even when neither is blank. For example, "abc"
        // against "abd" sets both flags. Two empty fields compare equal, so they are flagged only
        // by the blank checks.
        if (password != passwordConfirm) {
            newPassError = true
            newPassConfirmError = true
            hasErrors = true
        }
        oldPassErrorText = getString(R.string.ChangePassOldPassErrorLabel)
        newPassErrorText = getString(R.string.SignupPasswordErrorNoteLabel)
        newPassConfirmErrorText = getString(R.string.SignupNameErrorNoteLabel)

        // The notes are hidden before the early return, so they stay hidden after a valid
        // submission as well as an invalid one.
        Extensions.hide(binding.oldPassNote)
        Extensions.hide(binding.newPassNote)
        Extensions.hide(binding.newPassConfirmNote)

        if (!hasErrors) {
            return true
        }
        Timber.d("Has errors")

        // Every field first gets the success icon; the flag checks below replace it with the
        // failure icon on failing fields. For example, if only the old password is blank, the two
        // new fields keep the success icon.
        binding.oldPassInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, R.drawable.ic_validation_success, 0)
        binding.newPassInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, R.drawable.ic_validation_success, 0)
        binding.newPassConfirmInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, R.drawable.ic_validation_success, 0)

        if (oldPassError) {
            Timber.d("oldPassError")
            binding.oldPassInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, R.drawable.ic_validation_failure, 0)
            binding.oldPassLayout.error = oldPassErrorText
            Extensions.hide(binding.oldPassNote)
        } else {
            binding.oldPassLayout.error = null
        }
        // The individual checks below run after this combined block, so they set the final icon
        // and error text of each new-password field.
        if (newPassError && newPassConfirmError) {
            Timber.d("newPassError + newPassConfirmError")
            binding.newPassInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, R.drawable.ic_validation_failure, 0)
            binding.newPassConfirmInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, R.drawable.ic_validation_failure, 0)
            binding.newPassLayout.error = newPassErrorText
            binding.newPassConfirmLayout.error = newPassConfirmErrorText
            Extensions.hide(binding.newPassNote)
            Extensions.hide(binding.newPassConfirmNote)
        } else {
            binding.newPassLayout.error = null
            binding.newPassConfirmLayout.error = null
        }
        if (newPassError) {
            Timber.d("newPassError")
            binding.newPassInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, R.drawable.ic_validation_failure, 0)
            binding.newPassLayout.error = newPassErrorText
            Extensions.hide(binding.newPassNote)
        } else {
            binding.newPassLayout.error = null
        }
        if (newPassConfirmError) {
            Timber.d("newPassConfirmError")
            binding.newPassConfirmInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, R.drawable.ic_validation_failure, 0)
            binding.newPassConfirmLayout.error = newPassConfirmErrorText
            Extensions.hide(binding.newPassConfirmNote)
        } else {
            binding.newPassConfirmLayout.error = null
        }

        return false
    }

    /**
     * Clears the validation state, error texts and indicators of the form.
     */
    private fun resetValidation() {
        // Restores the neutral state: only the lock icon, no layout errors, no error texts, and
        // all three notes visible again.
        hasErrors = false
        oldPassError = false
        newPassError = false
        newPassConfirmError = false

        binding.oldPassInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, 0, 0)
        binding.newPassInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, 0, 0)
        binding.newPassConfirmInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.input_lock, 0, 0, 0)

        binding.oldPassLayout.error = null
        binding.newPassLayout.error = null
        binding.newPassConfirmLayout.error = null

        oldPassErrorText = null
        newPassErrorText = null
        newPassConfirmErrorText = null

        Extensions.show(binding.oldPassNote)
        Extensions.show(binding.newPassNote)
        Extensions.show(binding.newPassConfirmNote)
    }

    private fun resetPassword(accountEmail: String) {
        if (isResettingPassword) {
            return
        }
        isResettingPassword = true

        // The request runs on the IO dispatcher. Only a failed response gives feedback, shown
        // through a toast on the main thread; a successful reset shows nothing.
        CoroutineScope(Dispatchers.IO).launch {
            // Network: API Call
            val networkResponse = NetworkDelegate.resetESAccountPassword(this@ProfileChangePasswordActivity, accountEmail)

            // UI: Handle reply
            withContext(Dispatchers.Main) {
                if (!networkResponse.isSuccessful) {
                    Extensions.toast(this@ProfileChangePasswordActivity, R.string.ErrorInvalidSession)
                }
            }
        }
        isResettingPassword = false
    }

    private fun changePassword(oldPassword: String, newPassword: String) {
        if (isChangingPassword) {
            return
        }
        isChangingPassword = true

        // The tag given here is the one the main-thread block looks up later to find and dismiss
        // this dialog.
        LoadingDialogFragment.newInstance(getString(R.string.DialogMessageChangingPassword)).show(supportFragmentManager, "LoadingDialogFragment")

        CoroutineScope(Dispatchers.IO).launch {
            // Network: API Call
            val networkResponse = ESAccountManager.changePassword(this@ProfileChangePasswordActivity, oldPassword, newPassword)

            // UI: Handle reply
            withContext(Dispatchers.Main) {
                (supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as? LoadingDialogFragment)?.dismissAllowingStateLoss()
                // Runs on both success and failure, so the user can retry. Only a successful
                // response closes the screen; on failure the form stays as it was, with no
                // message.
                binding.changePasswordButton.isEnabled = true
                if (networkResponse.isSuccessful) {
                    finish()
                }
            }
        }
        isChangingPassword = false
    }

    /**
     * The home/up item closes this screen, and all other items go to the base implementation.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
