package com.telrerix.eventsential.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools

/**
 * Shows one Information page of the selected event ("InfoID"), or the event's description when
 * InfoID is -1: its HTML content, else its content URL.
 */
class EventInfoDetailFragment : BaseFragment() {

    private var infoId: Long = -1L
    private var webView: WebView? = null
    private var noItems: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        infoId = arguments?.getLong("InfoID", -1L) ?: -1L
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_eventinfo_detail, container, false)
        webView = root.findViewById(R.id.webView)
        noItems = root.findViewById(R.id.noItems)
        webView?.setBackgroundColor(Color.TRANSPARENT)
        return root
    }

    override fun onResume() {
        super.onResume()
        loadData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        webView = null
        noItems = null
    }

    override fun loadData() {
        val webView = webView ?: return
        val event = ESApp.instance.selectedEvent ?: return
        var html: String? = null
        var url: String? = null
        if (infoId == -1L) {
            html = event.aboutContent
        } else {
            val info = ESApp.instance.daoSession.informationDao.load(infoId)
            html = info?.aboutContent
            url = info?.contentUrl
        }

        // The literal text "null" counts as blank, as elsewhere in the event screens.
        if (!html.isNullOrBlank() && html != "null") {
            Extensions.hide(noItems!!)
            Extensions.show(webView)
            webView.loadDataWithBaseURL(null, Tools.limitHtmlImageWidth(html), "text/html", "UTF-8", null)
        } else if (!url.isNullOrBlank() && url != "null") {
            Extensions.hide(noItems!!)
            Extensions.show(webView)
            webView.loadUrl(url)
        } else {
            Extensions.hide(webView)
            Extensions.show(noItems!!)
        }
    }
}
