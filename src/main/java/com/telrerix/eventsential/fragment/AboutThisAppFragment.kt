/*
 * Shows an About page in a WebView and, in non-production builds, lets the user export stored
 * diagnostic events as plain text. onCreate reads the "ProductFlavor" argument first, and
 * onCreateView then uses it to choose one of two raw HTML resources, fill in the version
 * placeholder and load the page. onStart logs an analytics view event each time the fragment
 * becomes visible. The export menu item is added in onCreateOptionsMenu and routed through
 * onOptionsItemSelected to exportDiagnosticInfo, which reads the events from the DAO session and
 * hands them to a share chooser.
 */
package com.telrerix.eventsential.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.greendao.dao.DiagnosticEventDao
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.toast
import timber.log.Timber

class AboutThisAppFragment : BaseFragment() {
    private lateinit var wv: WebView
    /**
     * Used when there are no arguments or the key is missing; any value other than "Eventsential"
     * (case-insensitive) selects the Engagefully page.
     */
    private var productFlavor: String = "Engagefully"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this, onCreateOptionsMenu is never called and the diagnostic export item cannot
        // appear.
        setHasOptionsMenu(true)

        val args = arguments

        if (args != null) {
            productFlavor = args.getString("ProductFlavor", "Engagefully")
        }
    }

    /**
     * Sets up the view for an instance of AboutThisAppFragment.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a container there is nothing to show, so hand back an empty view
        if (container == null) {
            return View(activity)
        }

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val rootView = inflater.inflate(R.layout.fragment_webview, container, false)

        wv = rootView.findViewById(R.id.webView)

        try {
            val inputStream = resources.openRawResource(if (productFlavor.equals("Eventsential", ignoreCase = true))
                R.raw.about_eventsential
            else
                R.raw.about_engagefully)

            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            inputStream.close()

            var myHtmlString = String(buffer, Charsets.UTF_8)
            // Every "{version}" token in the HTML is replaced with the same fixed text.
            myHtmlString = myHtmlString.replace("{version}", "2023.v2.0 (5200014)")

            // The base URL lets relative image and stylesheet references in the HTML resolve
            // inside the about_html asset folder.
            wv.loadDataWithBaseURL("file:///android_asset/about_html/", myHtmlString, "text/html", "utf-8", null)
        } catch (e: Exception) {
            // On any failure the WebView stays blank, but the inflated layout is still returned.
            Timber.e(e, "Failed to load About This App text")
        }

        return rootView
    }

    override fun onStart() {
        super.onStart()

        Analytics.logView_aboutThisApp(ESApp.instance.selectedOrg, ESApp.instance.selectedEvent)
    }

    private fun exportDiagnosticInfo() {
        // Gather the diagnostic events
        val sb = StringBuilder()

        // Ascending order puts the oldest event first, one line per event as "timestamp: message".
        // For example, an event with a null timestamp and message "x" becomes "unknown: x".
        ESApp.instance.daoSession.diagnosticEventDao.queryBuilder().orderAsc(DiagnosticEventDao.Properties.Timestamp).list().forEach {
            sb.append(it.timestamp?.toString() ?: "unknown")
            sb.append(": ")
            sb.append(it.message)
            sb.append('\n')
        }

        // Create an intent to share the diagnostic events
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"

            // Put the gathered info into the intent
            putExtra(Intent.EXTRA_TEXT, sb.toString())
        }

        // Start the intent chooser
        try {
            // Any exception from the chooser is logged, and the user sees a toast only if the
            // fragment is still attached to an activity.
            startActivity(Intent.createChooser(shareIntent, "Export diagnostic info"))
        } catch (e: Exception) {
            Timber.e(e, "Failed to export diagnostic info")

            activity?.let {
                it.toast(R.string.ErrorExportTooLargeFatal)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Production builds get no export item, so exportDiagnosticInfo is only reachable outside
        // production.
        if (!ESApp.instance.isProduction) {
            inflater.inflate(R.menu.diagnostic_info, menu)
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning true consumes the tap. Other items fall through to the default handling.
        return if (item.itemId == R.id.exportDiagnosticInfo) {
            exportDiagnosticInfo()

            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
