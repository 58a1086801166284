/*
 * Shows one piece of content in a WebView: a URL, an HTML blob, or a feed item from ContentStash,
 * chosen by the fragment arguments read in onCreate. onCreateView configures the WebView and its
 * clients, then loadContent loads a URL if there is one and text otherwise. When the page starts a
 * download, or follows a link that Tools sends to an external browser, updateViewState swaps the
 * WebView for a status panel whose button launches an ACTION_VIEW intent. The chrome client also
 * handles file uploads, which onActivityResult completes through the stored callback, and
 * full-screen custom views, whose saved UI state is restored when they are hidden.
 */
package com.telrerix.eventsential.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat

import com.telrerix.eventsential.R
import com.telrerix.eventsential.model.ContentStash
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools

import timber.log.Timber

class WebViewFragment : BaseFragment() {

   private lateinit var webView: WebView
   private lateinit var statusText: TextView
   private lateinit var statusIcon: ImageView
   private lateinit var statusContainer: LinearLayout
   private lateinit var openContentButton: AppCompatButton

   private var title: String? = null
   private var contentType: String? = null
   private var textContent: String? = null
   /**
    * loadContent prefers url when both url and textContent are set, which can happen only when no
    * contentType is given.
    */
   private var url: String? = null
   private var fitToScreen = false
   /**
    * Used only by the open-in-browser menu item when url is blank; it is set for feed items whose
    * content is shown inline.
    */
   private var externalViewUrl: String? = null
   /**
    * Tracks which panel is on screen; the refresh and open-in-browser menu items branch on it.
    */
   private var viewState = ViewState.WEBVIEW
   /**
    * Set by the download listener and read by updateViewState to word the notice. It is never
    * cleared, so an EXTERNAL notice shown after a download uses that download's type.
    */
   private var fileMimeType: String? = null

   /**
    * Full-screen custom view state: the view laid over the decor view, plus the values that
    * onHideCustomView restores.
    */
   private var mCustomView: View? = null
   private var mCustomViewCallback: WebChromeClient.CustomViewCallback? = null
   private var mOriginalSystemUiVisibility = 0
   private var mOriginalOrientation = 0

   /**
    * Pending upload callback from onShowFileChooser, answered and cleared in onActivityResult.
    */
   private var fileUploadPathCallback: ValueCallback<Array<Uri>>? = null

   /**
    * WEBVIEW shows the page; the other three hide it and show the status panel with their own
    * text, icon and button.
    */
   private enum class ViewState {
      WEBVIEW,
      DOWNLOAD,
      EXTERNAL,
      DISCONNECTED
   }

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      val arguments = arguments
      if (arguments != null) {
         title = arguments.getString("Title")
         contentType = arguments.getString("ContentType")
         fitToScreen = arguments.getBoolean("Fit")
         // Only "URL", "HTML" and "FeedItem" are recognised; any other contentType leaves url and
         // textContent null, so loadContent shows nothing.
         if (!contentType.isNullOrBlank()) {
            if ("URL" == contentType) {
               url = arguments.getString("URL")
            } else if ("HTML" == contentType) {
               textContent = ContentStash.getActiveTextBlob()
            } else if ("FeedItem" == contentType) {
               val feedItem = ContentStash.getActiveFeedItem()
               if (feedItem != null) {
                  title = feedItem.title
                  // A feed item loads its link only when IsLink is true and the link is non-blank.
                  // Otherwise its content is rendered inline and the URL argument is kept for
                  // opening in the browser.
                  val isLink = arguments.getBoolean("IsLink", false)
                  if (isLink && !feedItem.link.isNullOrBlank()) {
                     url = feedItem.link
                  } else {
                     textContent = feedItem.content
                     url = null
                     externalViewUrl = arguments.getString("URL")
                  }
               }
            }
         } else {
            // With no contentType both URL and Content are read; if both are present, the URL wins
            // in loadContent.
            url = arguments.getString("URL")
            textContent = arguments.getString("Content")
         }
      }
      val hasUrl = !url.isNullOrBlank()
      val hasExternalViewUrl = !externalViewUrl.isNullOrBlank()
      setHasOptionsMenu(hasExternalViewUrl || hasUrl && !url!!.startsWith("file:///"))
   }

   @SuppressLint("SetJavaScriptEnabled", "ObsoleteSdkInt")
   override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
      // With no container the fragment returns an empty View and never sets the lateinit views,
      // which is why onDestroy checks isInitialized.
      if (container == null) {
         return View(activity)
      }
      val view = inflater.inflate(R.layout.fragment_webview, container, false)
      webView = view.findViewById(R.id.webView)
      webView.requestFocus(View.FOCUS_DOWN)
      webView.settings.domStorageEnabled = true
      webView.settings.javaScriptEnabled = true
      webView.settings.setSupportZoom(true)
      webView.settings.builtInZoomControls = true
      webView.settings.displayZoomControls = false
      // Compatibility mode lets the WebView load some insecure subresources on HTTPS pages,
      // following its own rules for which ones.
      webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
      // Fit mode zooms out so the page's wide layout viewport fits the screen width.
      if (fitToScreen) {
         webView.settings.loadWithOverviewMode = true
         webView.settings.useWideViewPort = true
      }
      statusContainer = view.findViewById(R.id.statusContainer)
      statusText = view.findViewById(R.id.statusText)
      statusIcon = view.findViewById(R.id.statusIcon)
      openContentButton = view.findViewById(R.id.openContent)
      ViewCompat.setBackgroundTintList(openContentButton, ColorStateList.valueOf(brandingColor))
      // A download replaces the page with the download panel. The button's listener is rebound to
      // the latest download URL each time, and the lambda's url shadows the field.
      webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
         fileMimeType = mimeType
         updateViewState(ViewState.DOWNLOAD)
         openContentButton.setOnClickListener {
            try {
               val intent = Intent(Intent.ACTION_VIEW)
               intent.data = Uri.parse(url)
               startActivity(intent)
            } catch (e: Exception) {
               Timber.e(e, "Failed to open URL: %s", url)
               if (activity != null) {
                  activity!!.toast(R.string.ErrorMissingFeature)
               }
            }
         }
      }
      webView.webViewClient = object : WebViewClient() {
         // Returning true cancels the WebView's own navigation, and false lets it load the URL.
         // The checks run in order and the first match decides.
         override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            try {
               // Local file links are loaded directly, and the original navigation is consumed.
               if (url.startsWith("file:///")) {
                  view.loadUrl(url)
                  return true
               }
               if (url.startsWith("blob://")) {
                  if (activity != null) {
                     activity!!.toast(R.string.ErrorUnsupportedLink)
                  }
                  return true
               }
               // Links that have a scheme separator and start with x- are refused with a toast.
               if (url.contains("://") && url.startsWith("x-")) {
                  if (activity != null) {
                     activity!!.toast(R.string.ErrorUnsupportedLink)
                  }
                  return true
               }
               if (url.startsWith("intent://")) {
                  val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                  if (intent != null) {
                     val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                     if (fallbackUrl != null) {
                        view.loadUrl(fallbackUrl)
                        return true
                     }
                  }
               }
               // Tools decides which links leave the app. Those links show the external panel, and
               // its button opens the link in another app instead of navigating here.
               if (Tools.shouldOpenUrlInExternalBrowser(url)) {
                  updateViewState(ViewState.EXTERNAL)
                  openContentButton.setOnClickListener(object : View.OnClickListener {
                     override fun onClick(clickedView: View?) {
                        try {
                           val uri = Uri.parse(url)
                           startActivity(Intent(Intent.ACTION_VIEW, uri))
                        } catch (e: Exception) {
                           Timber.e(e, "Failed to open URL: %s", url)
                           if (activity != null) {
                              activity!!.toast(R.string.ErrorMissingFeature)
                           }
                        }
                     }
                  })
                  return true
               }
            } catch (e: Exception) {
               Timber.e(e, "Failed to open URL: %s", url)
               if (activity != null) {
                  activity!!.toast(R.string.ErrorMissingFeature)
               }
               return true
            }
            return false
         }
         // Every certificate error cancels the load after a toast; the error code is only logged.
         override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            Timber.e("Received SSL error: %d", error.primaryError)
            if (activity != null) {
               activity!!.toast(R.string.SSLCertificateError, Toast.LENGTH_LONG)
            }
            handler.cancel()
         }
      }
      webView.webChromeClient = object : WebChromeClient() {
         // Returning true tells the WebView that the callback will be answered later; false is
         // returned if the chooser could not be started.
         override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams?): Boolean {
            var success = false
            try {
               // Stored before the chooser launches so onActivityResult can answer it with the
               // picked files.
               fileUploadPathCallback = filePathCallback
               var contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
               contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
               contentSelectionIntent.type = "*/*"
               contentSelectionIntent = Intent.createChooser(contentSelectionIntent, getString(R.string.ContentDescriptionChooseFile))
               startActivityForResult(contentSelectionIntent, COMMAND_CHOOSE_FILE)
               success = true
            } catch (e: Exception) {
               Timber.e(e, "Failed to open file chooser")
            }
            return success
         }
         override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            if (activity == null) {
               return
            }
            // Full-screen elements such as video are laid over the whole window by adding them to
            // the activity's decor view.
            val parentView = activity!!.window.decorView ?: return

            // Check if a custom view is already in progress
            if (mCustomView != null) {
               // A second request while a view is already showing only tears down the current one;
               // the new view is not shown.
               onHideCustomView()
               return
            }

            // Save the current state
            mCustomView = view
            mOriginalSystemUiVisibility = parentView.systemUiVisibility
            mOriginalOrientation = activity!!.requestedOrientation
            mCustomViewCallback = callback

            // Cast to FrameLayout if possible
            val decorFrame: FrameLayout? = parentView as? FrameLayout

            // If cast succeeded, add the view.
            if (decorFrame != null) {
               // If the decor view is not a FrameLayout, nothing is added, but the full-screen
               // flags below are still applied.
               decorFrame.addView(mCustomView, FrameLayout.LayoutParams(
                  FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
               ))
            }

            // Set full-screen UI flags
            val flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                  View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                  View.SYSTEM_UI_FLAG_FULLSCREEN or
                  View.SYSTEM_UI_FLAG_IMMERSIVE
            // These immersive flags hide the status and navigation bars; the value saved above is
            // put back in onHideCustomView.
            parentView.systemUiVisibility = flags
         }

         // Undoes onShowCustomView: it removes the view, restores the UI flags and orientation,
         // then notifies the WebView so it can leave full-screen.
         override fun onHideCustomView() {
            if (activity == null) {
               return
            }
            val parentView = activity!!.window.decorView

            // Cast to FrameLayout if possible
            val decorFrame: FrameLayout? = parentView as? FrameLayout

            // If cast succeeded, remove the view.
            if (decorFrame != null) {
               decorFrame.removeView(mCustomView)
            }

            // Reset state variables and restore original UI settings
            mCustomView = null
            parentView.systemUiVisibility = mOriginalSystemUiVisibility
            activity!!.requestedOrientation = mOriginalOrientation

            // Notify the WebView that the view is hidden, if the callback is available
            if (mCustomViewCallback != null) {
               mCustomViewCallback!!.onCustomViewHidden()
            }
            // Cleared so that a later hide cannot notify the same callback twice.
            mCustomViewCallback = null
         }
      }
      loadContent()
      return view
   }

   /**
    * Copies the fields into locals so smart casts work. A non-blank url takes priority over text,
    * and if both are blank the current view state is left unchanged.
    */
   private fun loadContent() {
      val url = this.url
      val textContent = this.textContent
      if (!url.isNullOrBlank()) {
         updateViewState(ViewState.WEBVIEW)
         val headers: MutableMap<String, String> = HashMap()
         // The SDK level header is added to this loadUrl request.
         headers["X-Android-Version"] = Build.VERSION.SDK_INT.toString()
         webView.loadUrl(url, headers)
      } else if (!textContent.isNullOrBlank()) {
         updateViewState(ViewState.WEBVIEW)
         // With a null base URL, relative links and images in the HTML have no site to resolve
         // against; the text is declared as UTF-8.
         val html = Tools.limitHtmlImageWidth(textContent)
         webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
      }
   }

   /**
    * Returns early when the fragment is detached, because the drawables need an attached activity;
    * in that case viewState is not changed either.
    */
   private fun updateViewState(newViewState: ViewState) {
      if (activity == null) {
         return
      }
      val mimeType = fileMimeType
      viewState = newViewState
      when (newViewState) {
         ViewState.DISCONNECTED -> {
            statusText.setText(R.string.WebViewNoConnectionNotice)
            statusText.setTextColor(resources.getColor(R.color.MaterialDisabledTextColor))
            val statusIconDrawable = AppCompatResources.getDrawable(activity!!, R.drawable.bg_error)
            if (statusIconDrawable != null) {
               DrawableCompat.wrap(statusIconDrawable)
               DrawableCompat.setTint(statusIconDrawable, resources.getColor(R.color.MaterialDisabledTextColor))
               statusIcon.setImageDrawable(statusIconDrawable)
            }
            // Tapping the disconnected panel retries; loadContent switches back to WEBVIEW if
            // there is anything to load.
            statusContainer.setOnClickListener {
               statusContainer.hide()
               webView.show()
               loadContent()
            }
            webView.hide()
            statusContainer.show()
         }
         ViewState.EXTERNAL -> {
            var noticeText = getString(R.string.WebViewExternalContentNotice)
            // Each case-sensitive "file" in the notice is replaced with a word for the type. For
            // example, image/png gives the image wording, while application/zip or a null type
            // keeps the text unchanged.
            if (mimeType == null) {
               statusText.text = noticeText
            } else if ("application/pdf" == mimeType) {
               statusText.text = noticeText.replace("file", "PDF")
            } else if (mimeType.startsWith("image/")) {
               statusText.text = noticeText.replace("file", "image")
            } else if (mimeType.startsWith("text/")) {
               statusText.text = noticeText.replace("file", "document")
            } else if (mimeType.startsWith("video/")) {
               statusText.text = noticeText.replace("file", "video")
            } else if (mimeType.startsWith("audio/")) {
               statusText.text = noticeText.replace("file", "audio file")
            } else {
               statusText.text = noticeText
            }
            statusText.setTextColor(brandingColor)
            val statusIconDrawable = AppCompatResources.getDrawable(activity!!, R.drawable.bg_external)
            if (statusIconDrawable != null) {
               DrawableCompat.wrap(statusIconDrawable)
               DrawableCompat.setTint(statusIconDrawable, brandingColor)
               statusIcon.setImageDrawable(statusIconDrawable)
            }
            // Here the panel itself is not clickable; only openContentButton, which the caller
            // bound, acts.
            statusContainer.setOnClickListener(null)
            openContentButton.text = getString(R.string.WebViewExternalContentButton)
            webView.hide()
            statusContainer.show()
         }
         ViewState.DOWNLOAD -> {
            var noticeText = getString(R.string.WebViewFileDownloadNotice)
            if (mimeType == null) {
               statusText.text = noticeText
            } else if ("application/pdf" == mimeType) {
               statusText.text = noticeText.replace("file", "PDF")
            } else if (mimeType.startsWith("image/")) {
               statusText.text = noticeText.replace("file", "image")
            } else if (mimeType.startsWith("text/")) {
               statusText.text = noticeText.replace("file", "document")
            } else if (mimeType.startsWith("video/")) {
               statusText.text = noticeText.replace("file", "video")
            } else if (mimeType.startsWith("audio/")) {
               statusText.text = noticeText.replace("file", "audio file")
            } else {
               statusText.text = noticeText
            }
            statusText.setTextColor(brandingColor)
            val statusIconDrawable = AppCompatResources.getDrawable(activity!!, R.drawable.bg_download)
            if (statusIconDrawable != null) {
               DrawableCompat.wrap(statusIconDrawable)
               DrawableCompat.setTint(statusIconDrawable, brandingColor)
               statusIcon.setImageDrawable(statusIconDrawable)
            }
            statusContainer.setOnClickListener(null)
            openContentButton.text = getString(R.string.WebViewDownloadButton)
            webView.hide()
            statusContainer.show()
         }
         ViewState.WEBVIEW -> {
            webView.show()
            statusContainer.hide()
         }
      }
   }

   /**
    * Only the chooser request code is handled; other results are ignored.
    */
   override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
      when (requestCode) {
         COMMAND_CHOOSE_FILE -> {
            var result: Array<Uri>? = null
            if (resultCode == Activity.RESULT_OK && intent != null) {
               val dataString = intent.dataString
               val clipData = intent.clipData
               if (clipData != null) {
                  result = Array(clipData.itemCount) { i ->
                     clipData.getItemAt(i).uri
                  }
               }
               // If both a clip list and a single data URI come back, the single URI replaces the
               // list.
               if (dataString != null) {
                  result = arrayOf(Uri.parse(dataString))
               }
            }
            // The callback is called even with null on cancel, so the page's pending upload
            // request always gets an answer.
            if (fileUploadPathCallback != null) {
               fileUploadPathCallback!!.onReceiveValue(result)
            }
            fileUploadPathCallback = null
         }
      }
   }

   /**
    * Loading about:blank stops the page and any media before the fragment goes away; this is
    * skipped when the view was never created.
    */
   override fun onDestroy() {
      if (::webView.isInitialized) {
         webView.loadUrl("about:blank")
      }
      super.onDestroy()
   }

   /**
    * Back history is offered only while the page is visible, so when a status panel is showing the
    * host handles back itself.
    */
   fun canGoBack(): Boolean {
      return if (webView.visibility == View.VISIBLE) {
         webView.canGoBack()
      } else {
         false
      }
   }
   fun goBack() {
      if (canGoBack()) {
         webView.goBack()
      }
   }

   override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
      inflater.inflate(R.menu.webview, menu)
   }

   override fun onOptionsItemSelected(item: MenuItem): Boolean {
      if (item.itemId == R.id.refresh) {
         // Reload only repeats a URL load; inline HTML is not reloaded, and a disconnected state
         // retries through loadContent.
         if (viewState == ViewState.WEBVIEW && !url.isNullOrBlank()) {
            webView.reload()
         } else if (viewState == ViewState.DISCONNECTED) {
            loadContent()
         }
         return true
      }
      if (item.itemId == R.id.openInBrowser) {
         // Open-in-browser works only while the page is showing, and it prefers url over
         // externalViewUrl.
         if (viewState == ViewState.WEBVIEW) {
            val urlToOpen = if (!url.isNullOrBlank()) {
               url!!
            } else if (!externalViewUrl.isNullOrBlank()) {
               externalViewUrl!!
            } else {
               return super.onOptionsItemSelected(item)
            }
            val uri = Uri.parse(urlToOpen)
            startActivity(Intent(Intent.ACTION_VIEW, uri))
         } else {
            return super.onOptionsItemSelected(item)
         }
         return true
      }
      return super.onOptionsItemSelected(item)
   }

   companion object {
      /**
       * Request code that links the chooser result in onActivityResult to the launch in
       * onShowFileChooser.
       */
      private const val COMMAND_CHOOSE_FILE = 1014
   }
}
