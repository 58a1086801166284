/*
 * Runs an event's external sign-in in a web view. Once the flow reaches the event's success URL,
 * it hands off to EventLoaderActivity with the restricted-authentication flag. The event comes
 * from the "EventID" extra. With no stored event or no usable login URL, a toast shows and the
 * user goes back to EventSelectionActivity. The web view client checks both intercepted
 * navigations and page starts against the success prefix, and hasSucceeded lets only the first
 * match launch the loader. Back and the toolbar's home button both leave through
 * returnToEventDetails.
 */
package com.telrerix.eventsential.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools
import timber.log.Timber

/**
 * Signs the user in to an externally authenticated event: the event's external login page opens
 * in a web view, and reaching its success URL sends the user back to EventLoaderActivity to
 * download the event.
 */
class EventAuthExternalActivity : BaseActivity() {

    /**
     * Kept in a field so checkForSuccess and returnToEventDetails can pass it on after onCreate
     * has returned.
     */
    private var eventId: Long = 0
    /**
     * Stops a second loader launch when shouldOverrideUrlLoading and onPageStarted both see the
     * success URL for the same navigation.
     */
    private var hasSucceeded = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eventauth_external)
        if (contextInvalid) {
            finish()
            return
        }

        eventId = intent.getLongExtra("EventID", 0)
        val event = ESApp.instance.daoSession.eventDao.load(eventId)
        val loginUrl = event?.externalAuthLoginUrl
        // The literal text "null" is treated the same as a missing or blank URL.
        if (event == null || loginUrl.isNullOrBlank() || loginUrl == "null") {
            Timber.e("Event $eventId has no external login page")
            Extensions.toast(this, R.string.ErrorUnableToLoadURL)
            returnToEventDetails()
            return
        }

        val actionBar = setUpActionBar(findViewById<Toolbar>(R.id.toolbar), brandingColor, true)
        actionBar?.title = event.name

        val instructions = findViewById<TextView>(R.id.instructions)
        // Instructions follow the same rule as the login URL: blank or the literal "null" hides
        // the view.
        if (!event.authInstructions.isNullOrBlank() && event.authInstructions != "null") {
            Extensions.showText(instructions, event.authInstructions)
        } else {
            Extensions.hide(instructions)
        }

        val successUrl = event.externalAuthSuccessUrl
        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // Returning true keeps the web view from loading the success page itself. Any other
            // URL loads normally.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return checkForSuccess(request.url.toString(), successUrl)
            }

            // Catches navigations that reach the success URL without passing through
            // shouldOverrideUrlLoading. The return value is not needed here.
            override fun onPageStarted(view: WebView, url: String, favicon: android.graphics.Bitmap?) {
                checkForSuccess(url, successUrl)
            }
        }
        // The signed-in user's token goes along, so the provider's answer reaches this account.
        webView.loadUrl(Tools.appendGatewayToken(this, loginUrl))
    }

    /**
     * Once the provider redirects to the event's success URL, the event is downloaded again.
     */
    private fun checkForSuccess(url: String, successUrl: String?): Boolean {
        // The match is a case-insensitive prefix test, so extra path or query text after the
        // success URL still counts. A blank success URL never matches, and the user stays on the
        // provider's pages.
        if (hasSucceeded || successUrl.isNullOrBlank() || !url.startsWith(successUrl, ignoreCase = true)) {
            return false
        }
        hasSucceeded = true
        val loader = Intent(this, EventLoaderActivity::class.java)
        loader.putExtra("EventID", eventId)
        loader.putExtra("IsAuthenticatingForRestricted", true)
        startActivity(loader)
        // Finishing removes the sign-in page, so Back from the loader does not return to it.
        finish()
        return true
    }

    /**
     * Leaving without signing in goes back to the event's selection screen, as
     * EventAuthAddEmailActivity does.
     */
    private fun returnToEventDetails() {
        val returnTo = Intent(this, EventSelectionActivity::class.java)
        returnTo.putExtra("EventID", eventId)
        startActivity(returnTo)
        finish()
    }

    /**
     * Back never walks the web view's history; it always leaves the sign-in flow.
     */
    override fun onBackPressed() {
        returnToEventDetails()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            returnToEventDetails()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
