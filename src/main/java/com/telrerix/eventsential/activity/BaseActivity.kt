package com.telrerix.eventsential.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.model.DynamicHeaderViewHolder
import com.telrerix.eventsential.model.HeaderTheme
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.ProductBranding
import com.squareup.picasso.MemoryPolicy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import timber.log.Timber

/**
 * Activities that extend this one validate the event or org context carried by their launch
 * intent, and finish themselves when that context can no longer be found.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Once set to true, this is never reset, so every later check fails immediately.
     */
    protected var contextInvalid = false

    // Getter forms some subclasses call; renamed on the JVM so they don't clash with the
    // properties' getters.
    @JvmName("contextInvalidValue")
    protected fun getContextInvalid() = contextInvalid

    @JvmName("brandingColorValue")
    protected fun getBrandingColor() = brandingColor

    // Host Context Info
    private var contextEventId: Long? = 0
    /**
     * Zero means "no context required". onCreate fills both IDs from intent extras that default to
     * 0.
     */
    private var contextOrgId: Long? = 0

    private var mBrandingColor: Int = 0

    // Determines if the current activity represents a context
    // that the app doesn't know about.
    // In such a case, we try to determine what the mystery context was
    // based on an event or organization ID, if provided.
    // If we're unsuccessful at that, the context is marked invalid.
    private fun isContextInvalid(): Boolean {
        if (this.contextInvalid) return true
        // An event ID of 0 skips the event check. The check runs only when the selected event is
        // missing or has a different ID.
        if (contextEventId == null || contextEventId != 0L) {
            val selectedEvent = ESApp.instance.selectedEvent
            if (selectedEvent == null || selectedEvent.id != contextEventId) {
                Timber.w("Expected event context was missing, or was from a different event; attempting to locate the proper event.")
                // The currently selected event is replaced by the one loaded for this context,
                // which affects every screen that reads ESApp.instance.selectedEvent.
                val event = ESApp.instance.daoSession.eventDao.load(contextEventId)
                if (event != null) {
                    ESApp.instance.selectedEvent = event
                    Timber.w("Event context successfully located.")
                    // This returns early, so the organization check below is skipped whenever the
                    // event had to be reloaded.
                    return this.contextInvalid
                } else {
                    // An event lookup that fails also returns without checking the organization.
                    this.contextInvalid = true
                    return this.contextInvalid
                }
            }
        }
        if (contextOrgId == null || contextOrgId != 0L) {
            val selectedOrg = ESApp.instance.selectedOrg
            if (selectedOrg == null || selectedOrg.id != contextOrgId) {
                Timber.w("Expected organization context was missing, or was from a different organization; attempting to locate the proper organization.")
                val tenant = ESApp.instance.daoSession.tenantDao.load(contextOrgId)
                if (tenant != null) {
                    ESApp.instance.selectedOrg = tenant
                    Timber.w("Organization context successfully located.")
                } else {
                    this.contextInvalid = true
                }
            }
        }
        return this.contextInvalid
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without these extras both IDs stay 0 and no context check happens.
        contextEventId = intent.getLongExtra("ContextEventID", 0)
        contextOrgId = intent.getLongExtra("ContextTenantID", 0)

        if (isContextInvalid()) {
            // This gets us out of whatever this activity is that was
            // somehow launched with an invalid context.
            this.finish()
        }
    }

    override fun onResume() {
        super.onResume()

        // The selected event and org live on ESApp and can change while this activity is paused,
        // so the check is repeated on every resume.
        if (isContextInvalid()) {
            this.finish()
            return
        }

        // Always display the re-login prompt when necessary.
        if (ESAccountManager.shouldShowReloginPrompt(this)) {
            // These screens are part of the login flow itself, so the prompt is never launched on
            // top of them.
            if (this is AppLoaderActivity
                || this is AccountLoginChooserActivity
                || this is AccountLoginPasswordActivity
                || this is AccountLoginAccessCodeActivity
                || this is AccountLoginMagicLinkActivity
                || this is AccountLoginMagicLinkSuccessActivity
                || this is AccountLoginMagicLinkVerifyActivity
            ) {
                Timber.v("Not showing re-login prompt for this activity")
            } else {
                Timber.d("Showing re-login prompt")
                // The flag is cleared before launching, so the chooser's own onResume and later
                // resumes do not open the prompt again.
                ESAccountManager.setShouldShowReloginPrompt(this, false, "BaseActivity")
                val intent = Intent(this, AccountLoginChooserActivity::class.java)
                intent.putExtra("IsReloginPrompt", true)
                startActivity(intent)
            }
        }
    }

    protected val brandingColor: Int
        get() {
            // Only a positive value counts as cached. An opaque ARGB color such as 0xFFFF0000 is
            // -65536 as an Int, so it is recomputed on each read.
            if (mBrandingColor > 0)
                return mBrandingColor

            // The product color stays in place when an org, or no selection at all, supplies
            // nothing.
            mBrandingColor = ProductBranding.getProductBrandingColor(this)

            // These are the "TenantID"/"EventID" extras, not the "Context..." ones. An event ID
            // takes precedence over a tenant ID.
            val tenantId = intent.getLongExtra("TenantID", 0)
            val eventId = intent.getLongExtra("EventID", 0)

            when {
                eventId > 0 -> {
                    // The user is looking at something that's related
                    // to a specific event, so we ought to try to get
                    // the event-specific branding color.
                    var event = ESApp.instance.selectedEvent
                    // The selected event is used whenever one is set, whatever its ID. The DAO
                    // lookup runs only when nothing is selected.
                    if (event == null) {
                        // The selected event is null! Go find an event
                        // with this ID instead.
                        event = ESApp.instance.daoSession.eventDao.load(eventId)
                    }
                    if (event != null) {
                        // An event without its own color falls back to the default event color,
                        // not the product color.
                        mBrandingColor = event.brandingColor ?: ContextCompat.getColor(this, R.color.DefaultEventBrandingColor)
                    }
                }
                tenantId > 0 -> {
                    // The user is looking at something that's related
                    // to a specific organization, so we ought to try
                    // to get the org-specific branding color.
                    var org = ESApp.instance.selectedOrg
                    if (org == null) {
                        // The selected org is null! Go find an org with this ID instead.
                        org = ESApp.instance.daoSession.tenantDao.load(tenantId)
                    }
                    if (org != null) {
                        // An org without its own color keeps the product color.
                        mBrandingColor = org.brandingColor ?: mBrandingColor
                    }
                }
                // With no IDs in the intent, the selected event's color wins, then the selected
                // org's color.
                ESApp.instance.selectedEvent?.brandingColor != null -> // There's a selected event.
                    mBrandingColor = ESApp.instance.selectedEvent?.brandingColor ?: mBrandingColor
                ESApp.instance.selectedOrg?.brandingColor != null -> // There's a selected organization.
                    mBrandingColor = ESApp.instance.selectedOrg?.brandingColor ?: mBrandingColor
                else -> // Nothing has been selected; display the default color.
                    mBrandingColor = ContextCompat.getColor(this, R.color.BrandingPrimary)
            }

            return mBrandingColor
        }

    /**
     * This returns null when there is no toolbar or no support action bar. The status bar is
     * styled in either case.
     */
    protected fun setUpActionBar(toolbar: Toolbar?, brandingColor: Int, showCloseButton: Boolean): ActionBar? {
        var actionBar: ActionBar? = null
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            actionBar = supportActionBar
            if (actionBar != null) {
                // Enable the Up button
                actionBar.setHomeButtonEnabled(true)
                actionBar.setDisplayHomeAsUpEnabled(true)
                if (showCloseButton) {
                    actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close)
                    actionBar.setHomeActionContentDescription(R.string.ContentDescriptionToolbarClose)
                }
                actionBar.setBackgroundDrawable(ColorDrawable(brandingColor))
            }
        }
        setUpStatusBar(brandingColor)
        return actionBar
    }

    // Named form QRScanConfirmActivity uses: the action bar is set up only when enabled, without
    // a close button unless asked for.
    protected fun setUpActionBar(toolbar: Toolbar?, brandingColor: Int, actionBarEnabled: Boolean,
                                 showCloseButton: Boolean = false): ActionBar? =
        if (actionBarEnabled) setUpActionBar(toolbar, brandingColor, showCloseButton) else null

    protected fun setUpStatusBar(brandingColor: Int) {
        // A value of 0 equals Color.TRANSPARENT, so content is laid out under a transparent status
        // bar.
        if (brandingColor == 0) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            window.statusBarColor = Color.TRANSPARENT
        } else if (brandingColor == Color.WHITE
            || brandingColor == ContextCompat.getColor(this, R.color.MaterialBackgroundColor)
            || brandingColor == ContextCompat.getColor(this, R.color.CardListBackgroundColor)
        ) {
            // Assigning systemUiVisibility replaces all earlier flags. Dark status-bar icons are
            // used against these light backgrounds.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.statusBarColor = brandingColor
        } else {
            val window = window

            // The status bar color only takes effect when the window draws system bar backgrounds
            // and is not translucent.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = brandingColor
        }
    }

    /**
     * Every optional container is hidden first, so only the chosen theme's views end up visible.
     * Any exception is logged, which can leave the header partly configured.
     */
    protected fun applyHeaderTheme(theme: HeaderTheme, header: DynamicHeaderViewHolder, brandingColor: Int) {
        try {
            Extensions.hide(header.headerImage)
            Extensions.hide(header.ribbonsContainer)
            Extensions.hide(header.geometricContainer)
            Extensions.hide(header.scallopedContainer)

            header.appBarLayout?.setBackgroundColor(brandingColor)

            when (theme) {
                HeaderTheme.CLASSIC -> {
                    // The header collapses without animation. In tablet mode the action bar
                    // background is left untouched.
                    header.appBarLayout?.setExpanded(false, false)
                    if (!ESApp.instance.isTabletMode) {
                        // Fill with brandingColor color
                        supportActionBar?.setBackgroundDrawable(ColorDrawable(brandingColor))
                    }
                }
                HeaderTheme.RIBBONS -> {
                    header.appBarLayout?.setExpanded(true, true)
                    if (!ESApp.instance.isTabletMode) {
                        // Allow toolbar to sit over the ribbons
                        supportActionBar?.setBackgroundDrawable(null)
                    }
                    Extensions.show(header.headerImage)
                    Extensions.show(header.ribbonsContainer)
                }
                HeaderTheme.GEOMETRIC -> {
                    header.appBarLayout?.setExpanded(true, true)
                    if (!ESApp.instance.isTabletMode) {
                        supportActionBar?.setBackgroundDrawable(null)
                    }
                    Extensions.show(header.geometricContainer)
                }
                HeaderTheme.SCALLOPED -> {
                    // Expanded with transparent background
                    header.appBarLayout?.setExpanded(true, true)
                    if (!ESApp.instance.isTabletMode) {
                        supportActionBar?.setBackgroundDrawable(null)
                    }
                    Extensions.show(header.headerImage)
                    Extensions.show(header.scallopedContainer)
                }
                else -> {
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to configure dynamic header")
        }
    }

    /**
     * Loads ad banner for the specified event or organization.
     * <br><br>
     * Note: Either eventID or orgID must be greater than zero.
     */
    fun loadBannerAd(event: Event?, tenant: Tenant?, v: ImageView?, area: String, size: String) {
        val eventId: Long?
        val orgId: Long?

        when {
            // The event's ads take priority over the organizer's. Exactly one of eventId and orgId
            // is non-null below.
            event != null && event.hasAdvertising == true -> {
                // Emphasis on the event and not the organizer.
                eventId = event.id
                orgId = null
            }
            tenant != null && tenant.hasAdvertising == true -> {
                // Emphasis on the organizer this time.
                eventId = null
                orgId = tenant.id
            }
            else -> {
                // Either there's no ad relevant to the event or organization,
                // or we don't have access.
                if (v != null) {
                    Extensions.hide(v)
                }
                return
            }
        }

        // This only logs; the request below is still made.
        if (((eventId == null) || (eventId <= 0)) && ((orgId == null) || (orgId <= 0))) {
            Timber.e("Cannot display ad: either an event ID or organization ID is required.")
        }
        // The request runs on the IO dispatcher. The result is handled on Main because both
        // callbacks modify the view.
        CoroutineScope(Dispatchers.IO).launch {
            val result = NetworkDelegate.getAd(this@BaseActivity, eventId, orgId, area, size)
            withContext(Dispatchers.Main) {
                val adInfo = result.json
                if (result.isSuccessful && adInfo != null) {
                    onBannerAdSuccess(eventId, v, adInfo)
                } else {
                    onBannerAdError(v)
                }
            }
        }
    }

    /**
     * Presents the downloaded advertising image to the image view.
     *
     * @param v       The image view displaying the ad banner to be configured.
     * @param adInfo  The ad information JSON
     */
    fun onBannerAdSuccess(eventId: Long?, v: ImageView?, adInfo: JSONObject) {
        if (v == null) {
            Timber.d("Ad banner is null; can't display ad.")
            return
        }
        // isNull is true both for a missing key and for an explicit JSON null.
        if (adInfo.isNull("impressionURL") || adInfo.isNull("followURL")) {
            Extensions.hide(v)
            return
        }

        val impressionUrlString = adInfo.optString("impressionURL")
        val destinationUrlString = adInfo.optString("followURL")
        val caption = adInfo.optString("caption")

        // The key can still be present with an empty or blank value.
        if (impressionUrlString.isNullOrBlank()) {
            // We got some kind of weird response from the server like
            // impressionURL is empty/null when it's supposed to be valid.
            Timber.w("Received ad banner information, but it was invalid: $adInfo")
            Extensions.hide(v)
            return
        }

        Extensions.show(v)

        if (!impressionUrlString.isNullOrBlank()) {
            val picassoHttp = PicassoHttp.getInstance(this)

            if (picassoHttp != null) {
                // The banner is neither looked up in nor stored to Picasso's memory cache, so each
                // display loads the impression URL again.
                picassoHttp.load(impressionUrlString)
                    ?.memoryPolicy(MemoryPolicy.NO_CACHE)
                    ?.into(v)
            }
        }
        // When the caption key is absent, optString yields an empty string.
        v.contentDescription = caption

        // A blank followURL leaves the banner without a click handler.
        if (!destinationUrlString.isNullOrBlank()) {
            v.setOnClickListener {
                try {
                    val intent = Intent(this@BaseActivity, WebViewActivity::class.java)
                    intent.putExtra("ContentType", "URL")
                    intent.putExtra("URL", destinationUrlString)
                    intent.putExtra("Title", caption)
                    startActivity(intent)
                } catch (ex: Exception) {
                    Timber.e(ex, "Unable to open ad banner destination URL: $destinationUrlString")
                }
            }
        }
    }

    fun onBannerAdError(v: ImageView?) {
        if (v != null) {
            Extensions.hide(v)
        }
    }
}
