/*
 * Presents a message form that lets a logged-in user send a contact request to one exhibitor,
 * identified by the "ExhibitorID" intent extra. onCreate finishes the screen if the exhibitor
 * record cannot be loaded or no one is logged in, then wires the Send and Cancel buttons. Send
 * disables its button, shows a tagged loading dialog, gets a token and posts the trimmed message
 * off the main thread. It then passes the result back on the main thread to handleSendResponse,
 * which dismisses that dialog and either closes the form or re-enables Send. Cancel, Back and the
 * toolbar home button all go through displayCancelPrompt, which asks for confirmation only when
 * the message is not blank.
 */
package com.telrerix.eventsential.activity

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivityExhibitorContactBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.fragment.dismissLoadingDialog
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.util.Locale

class ExhibitorContactActivity : BaseActivity() {

    private var exhibitorId: Long = 0
    private lateinit var binding: ActivityExhibitorContactBinding
    private var _exhibitor: Exhibitor? = null
    /**
     * Loads the exhibitor from the local DAO on first read and caches it. A null result is not
     * cached, so each read retries the load. It depends on exhibitorId being set first; before
     * that it looks up id 0.
     */
    private val exhibitor: Exhibitor?
        get() {
            if (_exhibitor == null) {
                _exhibitor = ESApp.instance.daoSession.exhibitorDao.load(exhibitorId)
            }

            return _exhibitor
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize view binding
        binding = ActivityExhibitorContactBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra yields 0, and that id is what the exhibitor lookup below uses.
        exhibitorId = intent.getLongExtra("ExhibitorID", 0L)
        // The exhibitor check runs before the login check, so an unknown exhibitor shows the
        // load-failure toast even to a logged-out user.
        if (exhibitor == null) {
            Timber.e("Failed to locate exhibitor record")
            Extensions.toast(this, R.string.ErrorFailedToLoadExhibitorContactForm)
            finish()
            return
        }
        if (!ESAccountManager.isLoggedIn(this)) {
            Timber.e("User is not logged in")
            Extensions.toast(this, R.string.ErrorLoginRequired)
            finish()
            return
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setUpActionBar(toolbar, brandingColor, true)

        // Fills the [exhibitor] placeholder with the event's singular term for exhibitor,
        // lowercased in the default locale; a term of "Sponsor" becomes "sponsor".
        binding.instructions.text = getString(R.string.ExhibitorContactFormInstructions).replace("[exhibitor]", EventTerminologyHelper.getExhibitorName(this, EventTerminologyHelper.TerminologyStyle.SINGULAR).lowercase(Locale.getDefault()))

        binding.send.setOnClickListener { send() }

        binding.cancel.setOnClickListener { displayCancelPrompt() }

        ViewCompat.setBackgroundTintList(binding.send, ColorStateList.valueOf(brandingColor))
    }

    private fun send() {
        // Disabled first so repeated taps cannot start a second request. Every exit path below
        // either re-enables it or finishes the activity.
        binding.send.isEnabled = false

        val frag = supportFragmentManager.findFragmentByTag("LoadingDialogFragment")
        // A new loading dialog is shown only if none with this tag is visible, so dialogs are not
        // stacked. handleSendResponse later finds it by the same tag.
        if (frag == null || !frag.isVisible) {
            val loadingDialogFragment = LoadingDialogFragment.newInstance(getString(R.string.DialogMessageSending))
            loadingDialogFragment.show(supportFragmentManager, "LoadingDialogFragment")
        }

        // Token lookup and the network call run on the IO dispatcher. UI updates are switched back
        // with withContext(Dispatchers.Main).
        CoroutineScope(Dispatchers.IO).launch {
            val accessToken = ESAccountManager.getToken(this@ExhibitorContactActivity, false)
            // A null token object and a null authToken both count as not logged in. The dialog is
            // closed, Send is re-enabled and no request is sent.
            if (accessToken == null || accessToken.authToken == null) {
                withContext(Dispatchers.Main) {
                    dismissLoadingDialog(supportFragmentManager)
                    Extensions.toast(this@ExhibitorContactActivity, R.string.ErrorLoginRequired)
                    binding.send.isEnabled = true
                }
                return@launch
            }
            val authToken = accessToken.authToken
            // The message is trimmed before sending, so leading and trailing whitespace is
            // dropped.
            val sendResponse = NetworkDelegate.sendExhibitorContactRequest(
                this@ExhibitorContactActivity,
                authToken,
                exhibitorId,
                binding.message.text.toString().trim()
            )
            withContext(Dispatchers.Main) {
                handleSendResponse(this@ExhibitorContactActivity, sendResponse)
            }
        }
    }

    private fun displayCancelPrompt() {
        // Empty or whitespace-only text closes the form at once, because there is nothing to lose.
        if (binding.message.text.isNullOrBlank()) {
            finish()
        } else {
            val dialogFragment = MultiButtonDialogFragment.newInstance()
            val args = Bundle()
            args.putInt("iconId", 0)
            args.putString("title", getString(android.R.string.cancel))
            args.putString("message", getString(R.string.DialogMessageConfirmCancelGeneric))
            args.putString("yesButtonText", getString(R.string.Yes))
            args.putString("noButtonText", getString(R.string.No))
            dialogFragment.arguments = args
            // Both buttons dismiss the dialog by the tag it is shown under below. Only Yes also
            // finishes the activity; No leaves the form open with its text intact.
            dialogFragment.listener = object : MultiButtonDialogFragmentListener {
                override fun onPositiveActionSelected() {
                    try {
                        (supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as? MultiButtonDialogFragment)?.dismiss()
                    } catch (ex: Exception) {
                        Timber.w("Could not close dialog fragment")
                    }

                    finish()
                }

                override fun onNeutralActionSelected() {}

                override fun onNegativeActionSelected() {
                    try {
                        (supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as? MultiButtonDialogFragment)?.dismiss()
                    } catch (ex: Exception) {
                        Timber.w("Could not close dialog fragment")
                    }
                }
            }
            dialogFragment.show(supportFragmentManager, "YesNoDialogFragment")
        }
    }

    /**
     * Back does not close the form directly. It follows the same rule as Cancel and prompts only
     * when text is present.
     */
    override fun onBackPressed() {
        displayCancelPrompt()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow also goes through the cancel prompt instead of the default
        // handling.
        if (item.itemId == android.R.id.home) {
            displayCancelPrompt()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Ends a send: closes the sending dialog, then closes the form on success, or re-enables Send
     * so the user can try again.
     */
    private fun handleSendResponse(ctx: ExhibitorContactActivity, response: NetworkResponse) {
        // dismissAllowingStateLoss lets the dialog close even if the activity state was saved
        // while the request was in flight. Any exception is logged and ignored, so the result is
        // still handled.
        try {
            (ctx.supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as? DialogFragment)?.dismissAllowingStateLoss()
        } catch (ex: Exception) {
            Timber.w("Could not close dialog fragment")
        }
        if (response.success) {
            Extensions.toast(ctx, R.string.ExhibitorContactRequestSent)
            ctx.finish()
        } else {
            // The status code is only logged. The typed message stays in the field, so the user
            // can retry.
            Timber.e("Exhibitor contact request failed: ${response.statusCode}")
            Extensions.toast(ctx, R.string.ErrorExhibitorContactRequestFailed)
            binding.send.isEnabled = true
        }
    }
}
