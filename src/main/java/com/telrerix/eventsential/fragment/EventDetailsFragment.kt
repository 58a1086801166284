/*
 * Shows the selected event's logo, title, date and location, description, secondary photo and a
 * list of its active information items, and opens a feed, web view or detail screen when an item
 * is tapped. updateScreen reads everything from ESApp.instance.selectedEvent and the greenDAO
 * session and rebuilds the views. It runs on each resume, and again when LoadCompletedReceiver
 * hears that the same event finished loading. The receiver is created in onActivityCreated,
 * registered in onResume and unregistered in onPause, so these broadcasts are handled only while
 * the fragment is resumed.
 */
package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.EventInfoDetailActivity
import com.telrerix.eventsential.activity.FeedActivity
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.databinding.FragmentEventdetailsBinding
import com.telrerix.eventsential.greendao.Information
import com.telrerix.eventsential.greendao.NavMenuItem
import com.telrerix.eventsential.greendao.dao.InformationDao
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao
import com.telrerix.eventsential.model.ContentStash
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.configureDividers
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.isVisible
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools
import com.squareup.picasso.Picasso

import java.util.ArrayList
import java.util.Formatter

import org.greenrobot.greendao.query.Query

import timber.log.Timber

class EventDetailsFragment : BaseFragment() {

    /**
     * Backing field for the view binding; it is non-null only between onCreateView and
     * onDestroyView, and binding throws if read outside that window.
     */
    private var _binding: FragmentEventdetailsBinding? = null
    private val binding get() = _binding!!

    /**
     * Reused buffer behind formatter; Formatter appends to it, so updateScreen clears it before
     * building each date and location string.
     */
    private val formatterSb = StringBuilder()
    private val formatter = Formatter(formatterSb)
    /**
     * Created in onActivityCreated, before the first onResume registers it.
     */
    private var loadCompletedReceiver: LoadCompletedReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentEventdetailsBinding.inflate(inflater, container, false)
        val root: View = binding.root

        // what to do when the details button is pressed
        binding.description.setOnClickListener { openDetails() }
        // The more button is nullable in the binding, so it is wired only when the layout has it;
        // both views open the same event-level details screen.
        binding.more?.setOnClickListener { openDetails() }

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadCompletedReceiver = LoadCompletedReceiver()
    }

    override fun onStart() {
        super.onStart()
        // Logs a view of the event details on each start, and only when an event is selected.
        ESApp.instance.selectedEvent?.let { Analytics.logView_eventDetails(it) }
    }

    override fun onResume() {
        super.onResume()
        val activity = activity
        if (activity != null) {
            // Paired with the unregister in onPause; the filter matches the event-loaded action
            // that LoadCompletedReceiver handles.
            activity.registerReceiver(
                loadCompletedReceiver,
                IntentFilter("RD_Palermo_EventLoaded")
            )
        }
        // Refreshes on every resume so changes to the selected event made while the fragment was
        // paused show up.
        updateScreen()
    }

    override fun onPause() {
        // Unregistering a receiver that is not registered throws, so the error is logged instead
        // of failing the pause.
        try {
            val activity = activity
            if (activity != null) {
                activity.unregisterReceiver(loadCompletedReceiver)
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to unregister receiver")
        }
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not held; callbacks that run after
        // this must not read binding.
        _binding = null
    }

    /**
     * Rebuilds every section from the selected event and returns early when the fragment is
     * detached or no event is selected. Repeated calls replace the info rows, because the
     * container is cleared before rows are added.
     */
    private fun updateScreen() {
        val activity = activity ?: return
        val selectedEvent = ESApp.instance.selectedEvent ?: return
        val brandingColor = brandingColor
        val screenWidth: Int = Tools.getScreenWidth(activity)

        // logo
        val logoUrl = selectedEvent.logoUrl
        // A null, blank or literal "null" logo URL hides the logo; otherwise the image is loaded
        // with its size capped by withMaxSize at the screen width, and the view is shown.
        if (logoUrl.isNullOrBlank() || logoUrl == "null") {
            binding.logo.hide()
        } else {
            PicassoHttp.getInstance(activity)?.let { picasso: Picasso ->
                picasso.load(selectedEvent.logoUrl.withMaxSize(screenWidth))
                    ?.into(binding.logo)
            }
            binding.logo.show()
        }

        // event title, date and location
        binding.title.showText(selectedEvent.name)
        // Clears the text left by the previous call; without this the Formatter would append the
        // new date and location to the old ones.
        formatterSb.setLength(0)
        // Tools returns an HTML string, which is converted to styled text for the label.
        binding.dateAndLocation.text = Tools.fromHtml(
            Tools.generateDateAndLocationStringForEvent(
                activity,
                formatter,
                selectedEvent,
                3
            )
        )

        // About
        binding.description.showText(selectedEvent.aboutContent?.trim())
        // The ellipsis check runs only on phones, and only when the description has text to show.
        if (!ESApp.instance.isTabletMode && binding.description.isVisible) {
            // check whether the description is ellipsized to decide on the "more" button
            val vto: ViewTreeObserver? = binding.description.viewTreeObserver
            // Line and ellipsis counts exist only after layout, so the check waits for a global
            // layout pass that has produced a Layout.
            val vtoInsideListener = object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    try {
                        val layout = binding.description.layout
                        if (layout != null) {
                            // The listener removes itself once a layout exists, so the check runs
                            // once per updateScreen call rather than on every later layout pass.
                            binding.description.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            val lines = layout.lineCount
                            var ellipsisCount = false
                            // Any line with a non-zero ellipsis count means the text was cut. For
                            // example, a five-line layout whose last line reports 12 ellipsized
                            // characters shows the more button, while all zeros hide it.
                            for (i in 0 until lines) {
                                val ellipsisCnt = layout.getEllipsisCount(i)
                                if (ellipsisCnt > 0) ellipsisCount = true
                            }
                            binding.more?.showIf(ellipsisCount)
                        }
                    } catch (e: Exception) {
                        Timber.e(e, "Failed to determine whether the description field is ellipsized")
                    }
                }
            }
            vto?.addOnGlobalLayoutListener(vtoInsideListener)
        }

        // Uses the same URL rule as the logo, but an unusable URL makes the view invisible rather
        // than hidden. While the image loads, a placeholder drawable is shown.
        binding.secondaryPhoto?.let { secondaryPhoto ->
            val secondaryImageUrl = selectedEvent.secondaryImageUrl
            if (secondaryImageUrl.isNullOrBlank() || secondaryImageUrl == "null") {
                secondaryPhoto.makeInvisible()
            } else {
                PicassoHttp.getInstance(activity)?.let { picasso: Picasso ->
                    picasso.load(selectedEvent.secondaryImageUrl.withMaxSize(screenWidth))
                        ?.placeholder(R.drawable.photo_loading_placeholder)
                        ?.into(secondaryPhoto)
                }
                secondaryPhoto.show()
            }
        }

        // event information items
        var infoItems: ArrayList<Information>? = null
        // Selects the selected event's active information items, sorted by name; an event with a
        // null id queries with id 0.
        val mutableInfo: List<Information>? =
            ESApp.instance.daoSession.informationDao.queryBuilder()
                .where(
                    InformationDao.Properties.EventId.eq(selectedEvent.id ?: 0L),
                    InformationDao.Properties.IsActive.eq(true)
                ).orderAsc(InformationDao.Properties.Name)
                .list()

        // Copies the query result into a mutable list. infoItems points at that same list, so the
        // removals below change what is rendered.
        if (mutableInfo != null && mutableInfo.size > 0) {
            val items = ArrayList(mutableInfo)
            infoItems = items

            // remove menu items that are already on menu
            try {
                val removalList = ArrayList<Information>()
                // The query is built once with a placeholder value of 0. Each pass of the loop
                // then replaces parameter 0 with the current item's id, so no new query is built
                // per item.
                val menuItemQuery: Query<NavMenuItem> = ESApp.instance.daoSession.navMenuItemDao
                    .queryBuilder()
                    .where(NavMenuItemDao.Properties.EventItemId.eq(0L))
                    .build()
                    .forCurrentThread()
                for (info in items) {
                    menuItemQuery.setParameter(0, info.id)
                    // unique() gives the single navigation menu item whose EventItemId matches, or
                    // null. An item that already has a menu entry is collected for removal.
                    val menuItem = menuItemQuery.unique()
                    if (menuItem != null) {
                        removalList.add(info)
                    }
                }
                // Removal happens after the loop, because removing from items while iterating it
                // would throw ConcurrentModificationException. If anything throws before this
                // line, every queried item stays in the list.
                items.removeAll(removalList)
            } catch (e: Exception) {
                Timber.e(
                    e,
                    "Exception while attempting to remove items that are already present in the event menu"
                )
            }
        }

        // This check also catches a list that became empty because every item already had a menu
        // entry; in that case the section and its header are hidden.
        if (infoItems != null && infoItems.size > 0) {
            // Clears rows from an earlier updateScreen call, so repeated resumes or load
            // broadcasts do not duplicate them.
            binding.eventInfoContainer?.removeAllViews()
            val inflater =
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            for (info in infoItems) {
                // Inflated with innerContainer as parent for its layout params but not attached;
                // the row is added to eventInfoContainer at the end of this loop pass.
                val itemView: RelativeLayout = inflater.inflate(
                    R.layout.listitem_eventdetails_infoitem,
                    binding.innerContainer, false
                ) as RelativeLayout
                val nameLabel = itemView.findViewById<TextView>(R.id.label)
                val icon = itemView.findViewById<ImageView>(R.id.selectionArrow)
                nameLabel.showText(info.name)
                // In tablet mode the label's background takes the branding color; the arrow icon
                // is tinted in both modes.
                if (ESApp.instance.isTabletMode) {
                    nameLabel.setBackgroundColor(brandingColor)
                }
                icon?.setColorFilter(brandingColor)

                // if this is an RSS feed, open the in-app RSS viewer on selection
                if (info.informationType != null && info.informationType.equals(
                        "RSS",
                        ignoreCase = true
                    )
                ) {
                    // The listener reads its data back from these view tags; the as? casts turn a
                    // missing or mistyped tag into null.
                    itemView.setTag(R.id.content, info.extractedContent)
                    itemView.setTag(R.id.itemId, info.id)
                    itemView.setTag(R.id.name, info.name)
                    itemView.setOnClickListener { v ->
                        if (this.activity == null) return@setOnClickListener
                        try {
                            val rssContent = v.getTag(R.id.content) as? String
                            val itemId = v.getTag(R.id.itemId) as? Long
                            val name = v.getTag(R.id.name) as? String
                            // The item is rejected with a toast only when both the feed content
                            // and the id are missing; either one alone is passed on.
                            if (rssContent == null && itemId == null) {
                                this.activity?.let {
                                    it.toast(
                                        this.getString(R.string.ErrorUnableToLoadItem),
                                        Toast.LENGTH_LONG
                                    )
                                }
                                return@setOnClickListener
                            }
                            val intent = Intent(this.activity, FeedActivity::class.java)
                            // The feed JSON travels through the shared ContentStash rather than
                            // the intent, and is set just before the activity starts.
                            ContentStash.activeFeedJson = rssContent
                            intent.putExtra("InfoID", itemId)
                            intent.putExtra("Name", name)
                            startActivity(intent)
                        } catch (e: Exception) {
                            Timber.w(e, "Unable to open info item")
                            this.activity?.let {
                                it.toast(
                                    this.getString(R.string.ErrorUnableToLoadItem),
                                    Toast.LENGTH_LONG
                                )
                            }
                        }
                    }
                } else if (info.informationType != null && info.informationType.equals(
                        "WYSIWYG", ignoreCase = true
                    )
                ) {
                    itemView.setTag(R.id.content, info.aboutContent)
                    itemView.setTag(R.id.webViewTitle, info.name)
                    itemView.setOnClickListener { v ->
                        try {
                            val html = v.getTag(R.id.content) as? String
                            val title = v.getTag(R.id.webViewTitle) as? String
                            // Without HTML content the tap does nothing. The HTML goes through
                            // ContentStash, while the intent carries the content type and the
                            // title.
                            if (html != null) {
                                val intent =
                                    Intent(this.activity, WebViewActivity::class.java)
                                ContentStash.activeTextBlob = html
                                intent.putExtra("ContentType", "HTML")
                                intent.putExtra("Title", title)
                                startActivity(intent)
                            }
                        } catch (e: Exception) {
                            Timber.w(e, "Unable to open info item")
                            this.activity?.let {
                                it.toast(
                                    this.getString(R.string.ErrorUnableToLoadURL),
                                    Toast.LENGTH_LONG
                                )
                            }
                        }
                    }
                } else if (!info.contentUrl.isNullOrBlank() && info.contentUrl != "null") {
                    // Reached for items that are neither RSS nor WYSIWYG and have a non-blank
                    // contentUrl other than the literal "null".
                    itemView.setTag(R.id.webViewUrl, info.contentUrl)
                    itemView.setTag(R.id.webViewTitle, info.name)
                    itemView.setOnClickListener { v ->
                        try {
                            val activity = this.activity ?: return@setOnClickListener
                            var url = v.getTag(R.id.webViewUrl) as? String
                            val title = v.getTag(R.id.webViewTitle) as? String
                            if (url != null) {
                                if (!url.startsWith("http")) {
                                    url = "http://$url"
                                }
                                // isGateway is read from the captured info object rather than from
                                // a tag; when it is true, the URL is passed through
                                // Tools.appendGatewayToken before it is opened.
                                if (info.isGateway == true) {
                                    url = Tools.appendGatewayToken(activity, url)
                                }
                                val intent =
                                    Intent(activity, WebViewActivity::class.java)
                                intent.putExtra("ContentType", "URL")
                                intent.putExtra("URL", url)
                                intent.putExtra("Title", title)
                                startActivity(intent)
                            } else {
                                this.activity?.let {
                                    it.toast(
                                        this.getString(R.string.ErrorUnableToLoadURL),
                                        Toast.LENGTH_LONG
                                    )
                                }
                            }
                        } catch (e: Exception) {
                            Timber.w(e, "Unable to open info item")
                            // The listener's own activity is scoped inside the try, so this uses
                            // the activity that updateScreen captured.
                            activity.toast(
                                this@EventDetailsFragment.getString(R.string.ErrorUnableToLoadURL),
                                Toast.LENGTH_LONG
                            )
                        }
                    }
                } else {
                    // Fallback rows store only the item id as the view tag, and open
                    // EventInfoDetailActivity for that item.
                    itemView.tag = info.id
                    itemView.setOnClickListener { v ->
                        val activity = this.activity ?: return@setOnClickListener
                        try {
                            // A missing or non-Long tag gives null and shows a toast instead of
                            // opening the screen.
                            val itemId = v.tag as? Long
                            if (itemId != null) {
                                val intent =
                                    Intent(activity, EventInfoDetailActivity::class.java)
                                intent.putExtra("InfoID", itemId)
                                startActivity(intent)
                            } else {
                                activity.toast(
                                    this@EventDetailsFragment.getString(R.string.ErrorUnableToLoadItem)
                                )
                            }
                        } catch (e: Exception) {
                            Timber.w(e, "Unable to open info item")
                            activity.toast(
                                this@EventDetailsFragment.getString(R.string.ErrorUnableToLoadItem)
                            )
                        }
                    }
                }
                binding.eventInfoContainer?.addView(itemView)
            }
            binding.eventInfoContainer?.show()
            // Dividers are configured after all rows are added, so they match the final set of
            // children.
            binding.eventInfoContainer?.configureDividers()
        } else {
            binding.eventInfoContainer?.hide()
            binding.eventInfoHeader.hide()
        }
    }

    /**
     * Opens the detail screen for the whole event: InfoID -1 together with ContextEventID, whereas
     * info rows pass their own id. Does nothing when the fragment is detached, no event is
     * selected or the event has no id.
     */
    private fun openDetails() {
        val activity = activity ?: return
        val selectedEvent = ESApp.instance.selectedEvent ?: return
        val eventId: Long = selectedEvent.id ?: return
        val intent = Intent(activity, EventInfoDetailActivity::class.java)
        intent.putExtra("ContextEventID", eventId)
        intent.putExtra("InfoID", -1L)
        startActivity(intent)
    }

    /**
     * An inner class, so it can call updateScreen and reach the fragment's activity.
     */
    inner class LoadCompletedReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val selectedEvent = ESApp.instance.selectedEvent ?: return
            // A missing EventID extra reads as 0. Broadcasts for other events are ignored, as are
            // all broadcasts when the selected event has no id.
            val eventId = intent.getLongExtra("EventID", 0)
            if (selectedEvent.id == null || eventId != selectedEvent.id) {
                return
            }
            // The screen is refreshed even when loading failed; a missing or false Success extra
            // then also shows a toast.
            updateScreen()
            if (!intent.getBooleanExtra("Success", false)) {
                this@EventDetailsFragment.activity?.let {
                    it.toast(R.string.EventUpdateFailed)
                }
            }
        }
    }
}
