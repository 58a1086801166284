/*
 * Lets a signed-in user add an email address for an event and then confirm it. onCreate loads the
 * Event named by the "EventID" extra, tints the controls with the branding colour and wires the
 * add, resend and verify buttons; an "EmailAddress" extra fills the input and sends at once.
 * sendVerificationEmail posts the address on an IO coroutine; its first success sets isInputForm
 * to false and animates from the input form to the verify form, so later calls act as resends.
 * confirmEmail refreshes the profile from the API and checks whether the address is now verified,
 * and each way out goes back to EventSelectionActivity with the same event id.
 */
package com.telrerix.eventsential.activity

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivityEventauthAddemailBinding
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.ESAuthToken
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Extensions.toast
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class EventAuthAddEmailActivity : EventBaseActivity() {

    /**
     * Defaults to 0 when the intent has no "EventID"; it is passed back unchanged by
     * returnToEventDetails.
     */
    private var eventId: Long = 0
    private var event: Event? = null
    /**
     * True while the input form is shown; set to false after the first successful add and never
     * set back, so it picks which spinner/button pair and which failure message
     * sendVerificationEmail uses.
     */
    private var isInputForm = true
    /**
     * Assigned at the start of onCreate, before any listener or coroutine can read it.
     */
    lateinit var binding: ActivityEventauthAddemailBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityEventauthAddemailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Checked after setContentView so the activity finishes before reading extras or querying
        // the database.
        if (contextInvalid) {
            finish()
            return
        }

        eventId = intent.getLongExtra("EventID", 0)
        val emailAddr = intent.getStringExtra("EmailAddress")

        // uniqueOrThrow throws when no row, or more than one, has this id, so an unknown or
        // missing id shows a toast and closes the screen.
        try {
            event =
                ESApp.getInstance().daoSession.eventDao.queryBuilder()
                    .where(EventDao.Properties.Id.eq(eventId)).uniqueOrThrow()
        } catch (e: Exception) {
            Timber.e(e, "Unable to load event")
            toast(R.string.ErrorUnableToLoadEvent)
            finish()
            return
        }

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        // All setup runs inside run on the toolbar, so this is the Toolbar handed to
        // setUpActionBar.
        toolbar.run {
            val branding = brandingColor
            val supportBar = setUpActionBar(this, branding, true)
            supportBar?.setTitle(R.string.EventDownloadEmailPromptTitle)

            binding.addEmailSpinner.indeterminateDrawable?.setColorFilter (
                branding,
                PorterDuff.Mode.SRC_ATOP
            )
            binding.verifySpinner.indeterminateDrawable?.setColorFilter(
                branding,
                PorterDuff.Mode.SRC_ATOP
            )

            val instructions = event?.authInstructions
            // The literal text "null" is treated like a missing value, so neither case shows an
            // empty instructions header.
            if (instructions == null || instructions == "null") {
                Extensions.hide(binding.instructionsText)
                Extensions.hide(binding.instructionsHeader)
            } else {
                binding.instructionsText.text = instructions
                Extensions.show(binding.instructionsText)
                Extensions.show(binding.instructionsHeader)
            }

            binding.addEmailButton.run {
                ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(branding))
                setOnClickListener { sendVerificationEmail() }
            }

            binding.verifyButton.run {
                ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(branding))
                setOnClickListener { confirmEmail() }
            }

            binding.resendButton.run {
                setTextColor(branding)
                setOnClickListener { sendVerificationEmail() }
            }

            // The Done action, or an Enter key event, triggers the add button; for example a Next
            // action with a null event also falls through to performClick, while any other key
            // returns false and is left to the system.
            binding.emailInput.setOnEditorActionListener { _, actionId, event ->
                if (EditorInfo.IME_ACTION_DONE != actionId) {
                    if (event != null && KeyEvent.KEYCODE_ENTER != event.keyCode) {
                        return@setOnEditorActionListener false
                    }
                }
                binding.addEmailButton.performClick()
                return@setOnEditorActionListener true
            }

            // A prefilled address is sent right away, so the user does not need to type it or
            // press the button.
            if (!emailAddr.isNullOrBlank()) {
                binding.emailInput.setText(emailAddr)
                sendVerificationEmail()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the screen also closes if the base class reports the context as
        // invalid after returning from the background.
        if (contextInvalid) finish()
    }

    private fun sendVerificationEmail() {

        // The keyboard is hidden first so that it does not cover the spinner or the verify form
        // that may appear.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.emailInput.windowToken, 0)

        val emailAddr: String = binding.emailInput.text.toString()
        if (emailAddr.isBlank() || !emailAddr.contains("@") || !emailAddr.contains(".")) {
            toast(R.string.ErrorEnterYourEmail)
            return
        }

        // The owner address is used only to require a profile with an address; it is not sent with
        // the request.
        val owner = ESAccountManager.getMyProfile(this)?.emailAddress
        if (owner.isNullOrBlank()) {
            toast(R.string.ErrorInvalidSession)
            return
        }

        // A known, verified address needs no request and returns straight to the event.
        if (ESAccountManager.hasEmailAddress(emailAddr)) {
            if (ESAccountManager.isEmailAddressVerified(emailAddr)) {
                returnToEventDetails()
                return
            }
            // An address not yet verified still has the request below sent.
        }

        // The input is disabled while the request runs; it is enabled again only when a request
        // made from the input form fails, because on success the input form is hidden.
        if (isInputForm) {
            Extensions.show(binding.addEmailSpinner)
            Extensions.makeInvisible(binding.addEmailButton)
            binding.emailInput.isEnabled = false
        } else {
            Extensions.makeInvisible(binding.resendButton)
            Extensions.show(binding.resendSpinner)
        }

        // A missing token becomes NetworkResponse(false), so it goes through the same failure
        // branch as a failed request.
        CoroutineScope(Dispatchers.IO).launch {
            val working: NetworkResponse
            val api: ESAuthToken? = ESAccountManager.getToken(this@EventAuthAddEmailActivity, false)
            val authToken = api?.authToken
            working = if (authToken.isNullOrBlank()) {
                Timber.e("Failed to acquire auth token")
                NetworkResponse(false)
            } else {
                NetworkDelegate.addEmailAddress(this@EventAuthAddEmailActivity, authToken, emailAddr)
            }

            // The spinner is swapped back for its button before the result is read, whatever the
            // outcome.
            withContext(Dispatchers.Main) {
                if (isInputForm) {
                    Extensions.makeInvisible(binding.addEmailSpinner)
                    Extensions.show(binding.addEmailButton)
                } else {
                    Extensions.makeInvisible(binding.resendSpinner)
                    Extensions.show(binding.resendButton)
                }

                if (working.success) {
                    // On the first success the address is stored locally as unverified and, over
                    // 500 ms, the verify form fades in while sliding from 100 px to 0 and the
                    // input form fades out while sliding to -100 px; the input form is hidden only
                    // when its fade ends.
                    if (isInputForm) {
                        ESAccountManager.addEmailAddress(emailAddr, false)
                        isInputForm = false
                        Extensions.show(binding.verifyForm)
                        binding.verifyForm.alpha = 0f
                        val fadeInVerify =
                            ObjectAnimator.ofFloat(binding.verifyForm, View.ALPHA, 0f, 1f)
                        val moveVerify =
                            ObjectAnimator.ofFloat(binding.verifyForm, View.TRANSLATION_X, 100f, 0f)
                        val fadeOutInput =
                            ObjectAnimator.ofFloat(binding.inputForm, View.ALPHA, 1f, 0f)
                        val moveInput = ObjectAnimator.ofFloat(
                            binding.inputForm, View.TRANSLATION_X, 0f, -100f
                        )
                        fadeOutInput.addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}

                            override fun onAnimationEnd(animation: Animator) {
                                Extensions.hide(binding.inputForm)
                            }

                            override fun onAnimationCancel(animation: Animator) {}

                            override fun onAnimationRepeat(animation: Animator) {}
                        })
                        val transition = AnimatorSet().apply {
                            duration = 500
                            playTogether(fadeInVerify, moveVerify, fadeOutInput, moveInput)
                        }
                        transition.start()
                    } else {
                        // In the verify form a success is a resend, reported with the address put
                        // in place of "[email]".
                        val toastText = getString(R.string.EventAuthAddEmailSentToast)
                            .replace("[email]", emailAddr)
                        this@EventAuthAddEmailActivity.toast(toastText)
                    }
                } else {
                    if (isInputForm) {
                        binding.emailInput.isEnabled = true
                    }
                    Timber.e("AddEmailTask failed: ${working.statusCode}")
                    val msg: String
                    // 409 means the address belongs to another account and 401 a dead session; any
                    // other code gets a message that depends on whether this was the first add or
                    // a resend.
                    when (working.statusCode) {
                        Constants.SC_OFFLINE -> msg = getString(R.string.ErrorNoConnection)
                        Constants.SC_OS_PERMISSION_BLOCKED -> msg = getString(R.string.ErrorPermissionDeniedInternet)
                        HttpURLConnection.HTTP_CONFLICT -> msg = getString(R.string.ErrorEmailInUse).replace("[email]", emailAddr)
                        HttpURLConnection.HTTP_UNAUTHORIZED -> msg = getString(R.string.ErrorInvalidSession)
                        else -> msg = if (isInputForm) {
                            getString(R.string.ErrorFailedToAdd)
                        } else {
                            getString(R.string.ErrorFailedToResendVerificationEmail)
                        }
                    }
                    this@EventAuthAddEmailActivity.toast(msg)
                }
            }
        }

        // Set as soon as the request is sent, not when it succeeds, so the header already names
        // the address when the verify form fades in.
        binding.verifyHeader.text =
            getString(R.string.EventAuthAddEmailSentText).replace("[email]", emailAddr)
    }

    private fun confirmEmail() {
        val owner = ESAccountManager.getMyProfile(this)?.emailAddress
        if (owner.isNullOrBlank()) {
            toast(R.string.ErrorInvalidSession)
            return
        }

        // The address checked is the one the add step sent, not the profile's primary address.
        val emailAddr: String = binding.emailInput.text.toString()
        // An address already verified, for example in another session, returns at once without a
        // network call.
        if (ESAccountManager.hasEmailAddress(emailAddr)) {
            if (ESAccountManager.isEmailAddressVerified(emailAddr)) {
                this@EventAuthAddEmailActivity.returnToEventDetails()
                return
            }
            // An address not yet verified still has the profile pulled from the API below.
        }

        // The button stays hidden until the coroutine reports back, so only one check can run at a
        // time from this screen.
        Extensions.makeInvisible(binding.verifyButton)
        Extensions.show(binding.verifySpinner)

        CoroutineScope(Dispatchers.IO).launch {
            // The refreshed profile updates what isEmailAddressVerified reads, so verification is
            // checked again only after a successful pull.
            val api = ESAccountManager.pullProfileFromAPI(this@EventAuthAddEmailActivity)
            withContext(Dispatchers.Main) {
                Extensions.show(binding.verifyButton)
                Extensions.makeInvisible(binding.verifySpinner)
                if (api.success) {
                    if (ESAccountManager.isEmailAddressVerified(emailAddr)) {
                        this@EventAuthAddEmailActivity.toast(R.string.EventAuthAddEmailVerified)
                        this@EventAuthAddEmailActivity.returnToEventDetails()
                    } else {
                        this@EventAuthAddEmailActivity.toast(R.string.ErrorEmailNotConfirmed)
                    }
                } else {
                    Timber.e("ConfirmEmailTask failed: ${api.statusCode}")
                    val msg: String
                    // Offline, blocked-permission and 401 codes get their own message; any other
                    // failure is reported as the address not being confirmed yet.
                    when (api.statusCode) {
                        Constants.SC_OFFLINE -> msg = getString(R.string.ErrorNoConnection)
                        Constants.SC_OS_PERMISSION_BLOCKED -> msg = getString(R.string.ErrorPermissionDeniedInternet)
                        HttpURLConnection.HTTP_UNAUTHORIZED -> msg = getString(R.string.ErrorInvalidSession)
                        else -> msg = getString(R.string.ErrorEmailNotConfirmed)
                    }
                    this@EventAuthAddEmailActivity.toast(msg)
                }
            }
        }
    }

    /**
     * Opens EventSelectionActivity for the same event and finishes this one; back and toolbar home
     * both route here instead of simply popping the screen.
     */
    internal fun returnToEventDetails() {
        val returnTo = Intent(this, EventSelectionActivity::class.java)
        returnTo.putExtra("EventID", eventId)
        startActivity(returnTo)
        finish()
    }

    override fun onBackPressed() {
        returnToEventDetails()
    }

    /**
     * Home is handled here, but the superclass result is still returned for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> returnToEventDetails()
        }
        return super.onOptionsItemSelected(item)
    }

}
