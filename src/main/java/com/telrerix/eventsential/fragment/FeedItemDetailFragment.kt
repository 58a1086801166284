/*
 * Shows one feed item: its title, its publish time in the selected event's display timezone, a
 * text or HTML preview, and buttons that open the item or its link in WebViewActivity. The item
 * arrives through setItem or the item property and is kept in feedItem. loadDetails draws it on
 * every onResume, and setItem also calls it when userVisibleHint is true. The view binding exists
 * only between onCreateView and onDestroyView. The click listeners hand the item to
 * WebViewActivity through ContentStash.activeFeedItem and pass only a content type, a title and a
 * link flag as extras.
 */
package com.telrerix.eventsential.fragment

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.databinding.FragmentFeeditemdetailBinding
import com.telrerix.eventsential.model.ContentStash
import com.telrerix.eventsential.model.FeedItem
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools.getEventDisplayTimezone
import com.telrerix.eventsential.util.Tools.getTimeZoneLabel
import com.telrerix.eventsential.util.Tools.limitHtmlImageWidth
import java.text.DateFormat
import java.util.TimeZone
import timber.log.Timber

class FeedItemDetailFragment : BaseFragment() {
    private var feedItem: FeedItem? = null
    private var linkDrawable: Drawable? = null
    private var firstLoad = true

    /**
     * Throws if read before onCreateView or after onDestroyView, so callers of loadDetails must
     * run while the view exists.
     */
    private val binding get() = _binding!!
    private var _binding: FragmentFeeditemdetailBinding? = null

    /**
     * Attached only to detailsButton, and does nothing when the fragment has no activity or no
     * item is set.
     */
    private val detailsListener = View.OnClickListener {
        activity?.let { activity ->
            feedItem?.let { feedItem ->
                ContentStash.activeFeedItem = feedItem
                // The item itself is not placed in the intent; WebViewActivity gets it from
                // ContentStash, which was set on the line above.
                val webviewIntent = Intent(activity, WebViewActivity::class.java)
                webviewIntent.putExtra("ContentType", "FeedItem")
                webviewIntent.putExtra("Title", feedItem.title)
                startActivity(webviewIntent)
            }
        }
    }

    private val openLinkListener = View.OnClickListener {
        activity?.let { activity ->
            feedItem?.let { feedItem ->
                val feedItemLink = feedItem.link
                // loadDetails already hides linkButton for a blank link, and this check also keeps
                // a stray click from opening an empty page.
                if (feedItemLink.isNullOrBlank()) {
                    return@OnClickListener
                }
                // The stash is written only after the link check, so a rejected click leaves
                // ContentStash untouched.
                ContentStash.activeFeedItem = feedItem
                val webviewIntent = Intent(activity, WebViewActivity::class.java)
                webviewIntent.putExtra("ContentType", "FeedItem")
                webviewIntent.putExtra("Title", feedItem.title)
                // This flag is the only extra that separates a link request from the
                // detailsListener request.
                webviewIntent.putExtra("IsLink", true)
                startActivity(webviewIntent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentFeeditemdetailBinding.inflate(inflater, container, false)
        val root: LinearLayout = binding.root
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The drawable is loaded once here and tinted later in onResume; if loading fails it stays
        // null and the button shows no start icon.
        activity?.let { activity ->
            linkDrawable = AppCompatResources.getDrawable(activity, R.drawable.cus_globe)
        }
    }

    override fun onResume() {
        super.onResume()

        // The tint is applied again on every resume, before loadDetails, and it changes the shared
        // drawable object itself.
        linkDrawable?.setColorFilter(getBrandingColor(), PorterDuff.Mode.SRC_ATOP)
        binding.linkButton.setCompoundDrawablesWithIntrinsicBounds(linkDrawable, null, null, null)

        loadDetails()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    fun loadDetails() {
        val activity = activity ?: return
        val selectedEvent = ESApp.getInstance().selectedEvent

        // With no item the whole container is hidden, and the error toast is shown only when the
        // app is not in tablet mode.
        if (feedItem == null) {
            Timber.e("Failed to load feed item")
            if (!ESApp.getInstance().isTabletMode) {
                activity.toast(R.string.ErrorUnableToLoadItem)
            }
            binding.container.hide()
        } else {
            val dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
            // Uses the selected event's display timezone, or the device's default timezone when no
            // event is selected.
            dateFormat.timeZone = if ((selectedEvent != null)) activity.getEventDisplayTimezone(selectedEvent) else TimeZone.getDefault()

            feedItem?.let { feedItem ->
                binding.container.show()
                binding.title.text = feedItem.title
                // A missing publishDate becomes 0, so an undated item has its timestamp hidden,
                // and so does an item dated exactly at the epoch.
                val publishMillis = feedItem.publishDate?.time ?: 0L
                if (publishMillis > 0) {
                    val displayDate = dateFormat.format(publishMillis)
                    // publishDate was non-null one line earlier, because publishMillis is greater
                    // than 0 only then.
                    binding.timestamp.showText("$displayDate ${dateFormat.timeZone.getTimeZoneLabel(feedItem.publishDate!!)}")
                } else {
                    binding.timestamp.hide()
                }

                // Every optional view is hidden first, so a reload with another item keeps nothing
                // from the previous one.
                binding.previewHeader.hide()
                binding.previewContainer.hide()
                binding.detailsButton.hide()
                binding.webview.hide()
                binding.divider.hide()
                binding.linkButton.hide()

                val summary = feedItem.summary
                val content = feedItem.content
                val link = feedItem.link

                // The summary takes priority over the content. A plain-text summary such as "Doors
                // open" with non-blank content shows that text plus the details button. An HTML
                // summary goes to the webview and shows no details button.
                if (!summary.isNullOrBlank()) {
                    if (feedItem.summaryIsHtml) {
                        showHtmlContent(feedItem.summary, true)
                    } else {
                        binding.previewHeader.show()
                        binding.previewContainer.show()
                        binding.preview.showText(feedItem.summary?.trim())
                        if (!content.isNullOrBlank()) {
                            binding.detailsButton.show()
                        }
                    }
                } else if (!content.isNullOrBlank()) {
                    // The content is used only when the summary is blank, and then no details
                    // button appears because the content is already shown.
                    if (feedItem.contentIsHtml) {
                        showHtmlContent(feedItem.content, false)
                    } else {
                        binding.previewHeader.show()
                        binding.previewContainer.show()
                        binding.preview.showText(feedItem.content?.trim())
                    }
                }

                if (!link.isNullOrBlank()) {
                    binding.divider.show()
                    binding.linkButton.show()
                }

                // The listeners are attached on every load, even when their buttons stay hidden.
                binding.detailsButton.setOnClickListener(detailsListener)
                binding.linkButton.setOnClickListener(openLinkListener)

                binding.detailsButton.setTextColor(getBrandingColor())
                binding.linkButton.setTextColor(getBrandingColor())

                firstLoad = false
            }
        }
    }

    private fun showHtmlContent(content: String?, showHeader: Boolean) {
        // Blank HTML leaves the webview hidden, as loadDetails left it; otherwise the HTML is
        // loaded with a null base URL after limitHtmlImageWidth adjusts it.
        if (content.isNullOrBlank()) {
            return
        }
        binding.webview.show()
        binding.webview.settings.setSupportZoom(false)
        binding.webview.setBackgroundColor(Color.TRANSPARENT)
        binding.webview.loadDataWithBaseURL(null, content.limitHtmlImageWidth(), "text/html", "UTF-8", null)
    }

    // Property form FeedFragment assigns; its setter is renamed on the JVM so it doesn't clash
    // with setItem.
    var item: FeedItem?
        get() = feedItem
        /**
         * Assigning null is ignored, so this property cannot clear the current item.
         */
        @JvmName("itemUpdate") set(value) { value?.let { setItem(it) } }

    /**
     * The item is always stored, but it is drawn right away only when the fragment is
     * user-visible; otherwise the next onResume draws it.
     */
    fun setItem(item: FeedItem) {
        feedItem = item

        if (userVisibleHint) {
            firstLoad = true
            loadDetails()
        }
    }
}
