/*
 * Shows the active HTML text blob from ContentStash in a transparent WebView, with the action bar
 * title taken from the "Title" intent extra. The activity finishes on create or resume whenever
 * contextInvalid is set.
 */
package com.telrerix.eventsential.activity

import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar

import com.telrerix.eventsential.R
import com.telrerix.eventsential.model.ContentStash
import com.telrerix.eventsential.util.Tools

class PromotedPostDetailActivity : EventBaseActivity() {

    private lateinit var wv: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_promoted_post_detail)

        // Checked before any view setup, so an invalid context finishes without loading content.
        if (contextInvalid) {
            finish()
            return
        }

        wv = findViewById(R.id.content)
        wv.settings.setSupportZoom(false)
        wv.setBackgroundColor(Color.TRANSPARENT)

        // With no active blob the WebView loads an empty page.
        val content = ContentStash.getActiveTextBlob() ?: ""
        val title = intent.getStringExtra("Title")

        var actionBar: ActionBar? = null
        val toolbar = this.findViewById<View>(R.id.toolbar) as Toolbar?

        if (toolbar != null) {
            actionBar = setUpActionBar(toolbar, brandingColor, false)
            if (actionBar != null) {
                if (!title.isNullOrEmpty()) {
                    // The title may hold HTML; it is converted to plain text for the action bar,
                    // and with no title the title display is turned off.
                    actionBar.title = Tools.fromHtml(title).toString()
                } else {
                    actionBar.setDisplayShowTitleEnabled(false)
                }
            }
        }

        // A null base URL means relative links in the content have no base to resolve against.
        wv.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null)
    }

    override fun onResume() {
        super.onResume()

        // The check repeats on resume, so the screen also closes if the context becomes invalid
        // while it is in the background.
        if (contextInvalid) {
            finish()
            return
        }
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
