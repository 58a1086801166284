/*
 * Runs a sign-in form for linking an organization identity source, with the form's layout set by
 * the server. onCreate checks that the source named by the intent exists in the local database. It
 * then fetches the form layout on an IO coroutine and passes it to updateFormConfig on the main
 * thread. configureFormField shows or hides each input and records its label and required flag in
 * two arrays indexed by Field ordinal. On submit, tryAuthenticate reads the visible inputs and
 * stops at the first required one left empty; doAuthenticate then shows a loading dialog, sends
 * the values on another IO coroutine and passes the result to handleAuthenticateResponse on the
 * main thread.
 */
package com.telrerix.eventsential.activity

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.InputType
import android.view.MenuItem
import android.view.View

import androidx.core.view.ViewCompat

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.ActivityOrgIdentityAuthBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.fragment.dismissLoadingDialog
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.hideKeyboard
import com.telrerix.eventsential.util.Extensions.isVisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.ProductBranding
import com.telrerix.eventsential.util.Tools

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import timber.log.Timber

/**
 * Used to prompt the attendee for their credentials when linking an organization identity.
 * The form is configured by the server, which supplies up to four fields (username, password
 * and two generic fields).
 *
 * Each of those fields can be:
 *
 * - Shown or hidden.
 * - Required or not.
 * - Given a custom label.
 * - A particular keyboard type.
 */
class OrgIdentityAuthActivity : BaseActivity() {
    /**
     * Entry order matters: each ordinal is the index into fieldLabels and requiredFields, and
     * ordinal plus one is the number shown in the generic missing-field message.
     */
    internal enum class Field {
        USERNAME,
        PASSWORD,
        GENERIC1,
        GENERIC2
    }

    private var sourceId: Long = 0
    private var orgId: Long = 0
    /**
     * Server label per field, indexed by Field ordinal. An empty string means no label was given,
     * which makes validation use the numbered generic message instead. The size of 4 matches the
     * number of Field entries.
     */
    private val fieldLabels = Array(4) { "" }
    /**
     * Required flag per field. It is only ever set to true, and only inside the visible branch of
     * configureFormField. So nothing is required until a config has been applied, and a flag once
     * set stays set for this activity instance.
     */
    private val requiredFields = Array(4) { false }

    lateinit var binding: ActivityOrgIdentityAuthBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding =
            ActivityOrgIdentityAuthBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A request started before recreation no longer closes the restored loading dialog.
        if (savedInstanceState != null) dismissLoadingDialog(supportFragmentManager)

        setUpActionBar(
            binding.toolbar.toolbar,
            ProductBranding.getProductBrandingColor(this),
            false
        )

        // Both ids are 0 when their extra is absent. sourceId selects the local identity source
        // and is sent with both server calls, while orgId goes only with the authentication
        // request.
        sourceId = intent.getLongExtra("id", 0)
        orgId = intent.getLongExtra("TenantID", 0)

        // Obtain the identity source.
        val source = ESApp.instance.daoSession.identitySourceDao.load(sourceId)
        // Without a stored source there is nothing to configure, so the activity shows an error
        // toast and closes before any network request is made.
        if (source == null) {
            Timber.e("Failed to locate source ID $sourceId!")
            toast(R.string.ProfileEditAccountLinkInvalidConfig)
            finish()
            return
        }

        // Uses the generic title when the source has no card title of its own.
        binding.title.text = source.profileCardTitle ?: getString(R.string.ProfileEditAccountLinkTitle)
        binding.disclaimer.showText(
            getString(R.string.ProfileEditAccountLinkAuthDisclaimer)
                .replace("[appName]", getString(R.string.app_name))
        )
        ViewCompat.setBackgroundTintList(
            binding.submitButton,
            ColorStateList.valueOf(ProductBranding.getProductBrandingColorDark(this))
        )
        // The keyboard is hidden on every tap, whether or not validation then lets the submission
        // through.
        binding.submitButton.setOnClickListener { v: View ->
            v.hideKeyboard()
            tryAuthenticate()
        }

        // Get identity configuration.
        getFormConfig()
    }

    private fun getFormConfig() {
        // Ask server how to configure the UI to display.
        CoroutineScope(Dispatchers.IO).launch {
            Timber.d("Fetching auth form configuration...")
            // This network call runs on the IO dispatcher; views may only be touched after
            // switching back to Main below.
            val response = ESAccountManager.getOrganizationIdentityAuthForm(
                this@OrgIdentityAuthActivity,
                sourceId
            )
            withContext(Dispatchers.Main) {
                // The response is applied on the main thread because configureFormField shows,
                // hides and edits views.
                updateFormConfig(response, this@OrgIdentityAuthActivity)
            }
        }
    }

    private fun tryAuthenticate() {
        // Check that the input is valid.
        var username: String? = null
        // A hidden input yields null rather than its text, while a visible but blank input yields
        // "". Both fail a required check, but only the null is sent as absent.
        if (binding.usernameLayout.isVisible) {
            username = binding.usernameInput.text.toString()
        }

        var password: String? = null
        if (binding.passwordLayout.isVisible) {
            password = binding.passwordInput.text.toString()
        }

        var generic1: String? = null
        if (binding.generic1Layout.isVisible) {
            generic1 = binding.generic1Input.text.toString()
        }

        var generic2: String? = null
        if (binding.generic2Layout.isVisible) {
            generic2 = binding.generic2Input.text.toString()
        }

        // Checks run in Field order and return at the first failure, so at most one toast appears.
        // Example: the password is required and empty and has the label "PIN", so the toast is the
        // required-field message with [field] replaced by "PIN". With no label, it is the generic
        // message with [n] replaced by "2".
        if (requiredFields[0]) {
            if (username.isNullOrEmpty()) {
                if (fieldLabels[0].isEmpty()) {
                    toast(
                        getString(
                            R.string.ProfileEditAccountLinkFieldGeneric
                        ).replace("[n]", "1")
                    )
                } else {
                    toast(
                        getString(
                            R.string.ProfileEditAccountLinkRequiredField
                        ).replace("[field]", fieldLabels[0])
                    )
                }
                return
            }
        }

        if (requiredFields[1]) {
            if (password.isNullOrEmpty()) {
                if (fieldLabels[1].isEmpty()) {
                    toast(
                        getString(
                            R.string.ProfileEditAccountLinkFieldGeneric
                        ).replace("[n]", "2")
                    )
                } else {
                    toast(
                        getString(
                            R.string.ProfileEditAccountLinkRequiredField
                        ).replace("[field]", fieldLabels[1])
                    )
                }
                return
            }
        }

        // Same check for the first generic field; its number 3 is its ordinal plus one.
        if (requiredFields[Field.GENERIC1.ordinal]) {
            if (generic1.isNullOrEmpty()) {
                if (fieldLabels[Field.GENERIC1.ordinal].isEmpty()) {
                    toast(
                        getString(
                            R.string.ProfileEditAccountLinkFieldGeneric
                        ).replace("[n]", "3")
                    )
                } else {
                    toast(
                        getString(
                            R.string.ProfileEditAccountLinkRequiredField
                        ).replace("[field]", fieldLabels[Field.GENERIC1.ordinal])
                    )
                }
                return
            }
        }

        // Same check for the last generic field, numbered 4.
        if (requiredFields[Field.GENERIC2.ordinal]) {
            if (generic2.isNullOrEmpty()) {
                if (fieldLabels[Field.GENERIC2.ordinal].isEmpty()) {
                    toast(
                        getString(
                            R.string.ProfileEditAccountLinkFieldGeneric
                        ).replace("[n]", "4")
                    )
                } else {
                    toast(
                        getString(
                            R.string.ProfileEditAccountLinkRequiredField
                        ).replace("[field]", fieldLabels[Field.GENERIC2.ordinal])
                    )
                }
                return
            }
        }

        // Reached only when every required field has a value; hidden fields are passed on as null.
        doAuthenticate(username, password, generic1, generic2)
    }

    private fun doAuthenticate(
        username: String?,
        password: String?,
        generic1: String?,
        generic2: String?,
    ) {
        // Display loading dialog.
        val ldf = LoadingDialogFragment.newInstance(
            getString(
                R.string.DialogMessageAuthenticating
            )
        )
        // Shown before the coroutine starts, so it is already visible for the whole request.
        ldf.show(
            supportFragmentManager,
            "LoadingDialogFragment"
        )

        // Authenticate against the identity source.
        CoroutineScope(Dispatchers.IO).launch {
            Timber.d("Attempting to authenticate...")
            // Each credential is null when its field was hidden, and "" when it was visible but
            // left blank and not required.
            val response = ESAccountManager.authenticateOrganizationIdentity(
                this@OrgIdentityAuthActivity,
                sourceId,
                orgId,
                username,
                password,
                generic1,
                generic2
            )
            withContext(Dispatchers.Main) {
                // The result is handled on the main thread so that the handler may update the UI.
                handleAuthenticateResponse(this@OrgIdentityAuthActivity, response)
            }
        }
    }

    internal fun configureFormField(
        config: JSONObject?, editText: TextInputEditText,
        layout: TextInputLayout, field: Field,
    ) {
        // Check if the field should be shown at all...
        if (config != null && config.optBoolean("isVisible")) {
            val ordinal = field.ordinal
            val label = Tools.optString(config, "label")
            // A missing label is stored as "" for validation, but the hint receives null, so the
            // layout shows no hint.
            fieldLabels[ordinal] = label ?: ""
            if (config.optBoolean("isRequired")) {
                requiredFields[ordinal] = true
            }

            // Display the field.
            layout.show()
            layout.hint = label
            val keyboard = Tools.optString(config, "keyboard")

            // Text and numeric keyboards use their concealed password variants only for the
            // password field. "Email" sets the email-address variation for whichever field it is
            // given to.
            when (keyboard) {
                // Plain text input, concealed for the password field.
                null, "Default", "Ascii" -> if (field == Field.PASSWORD) {
                    editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                } else {
                    editText.inputType = InputType.TYPE_CLASS_TEXT
                }
                "Numeric" -> if (field == Field.PASSWORD) {
                    // Numeric input, concealed for the password field.
                    editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                } else {
                    editText.inputType = InputType.TYPE_CLASS_NUMBER
                }

                "Email" -> editText.inputType = InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                else -> {
                    if (field == Field.PASSWORD) {
                        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    } else {
                        editText.inputType = InputType.TYPE_CLASS_TEXT
                    }
                    Timber.w("Unrecognized keyboard type for form field: $keyboard")
                }
            }
        } else {
            // Hide the field.
            layout.hide()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's home arrow simply closes this activity; any other item goes to the
            // base class.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
