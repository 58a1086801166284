/*
 * Shows a scrollable list of feed entries parsed from a JSON array, which comes either from the
 * stashed active feed JSON or from the extracted content of a stored information record. onCreate
 * reads the ids and the stashed JSON, and onResume tints the disclosure arrows with the branding
 * colour before loadFeedItems rebuilds the list. The fragment and FeedAdapter share the same items
 * list, so clearing and refilling it then notifying the adapter redraws the rows. Tapping a row
 * opens the entry in a separate detail activity, or in tablet mode in a detail fragment placed in
 * the same screen.
 */
package com.telrerix.eventsential.fragment

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.FeedItemDetailActivity
import com.telrerix.eventsential.databinding.FragmentFeedBinding
import com.telrerix.eventsential.model.ContentStash
import com.telrerix.eventsential.model.FeedItem
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools

import java.text.DateFormat
import java.util.TimeZone

import org.json.JSONArray

import timber.log.Timber

class FeedFragment : BaseFragment() {

    /**
     * Created on the first load that yields entries; later loads reuse it and only call
     * notifyDataSetChanged.
     */
    private var adapter : FeedAdapter? = null
    /**
     * Starts as the stashed JSON from onCreate; loadFeedItems replaces it with the record's
     * extracted content when that is non-blank, and the replacement stays for later loads.
     */
    private var json : String? = null
    /**
     * Zero means no id; Bundle.getLong returns 0 for a missing key.
     */
    private var infoId : Long = 0L
    private var menuItemId : Long = 0L
    /**
     * Tinted on each resume; the filled variant marks the selected row in tablet mode.
     */
    private var disclosureDrawable: Drawable? = null
    private var disclosureDrawableFilled: Drawable? = null
    private var selectionArrow: Drawable? = null
    /**
     * Passed to FeedAdapter as its backing list, so changes here show up after
     * notifyDataSetChanged.
     */
    private var items = arrayListOf<GroupedListItem<FeedItem>>()
    private var _binding: FragmentFeedBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // Without arguments, json stays null and both ids stay 0, so loadFeedItems shows the empty
        // state.
        arguments?.also {
            json = ContentStash.activeFeedJson
            infoId = it.getLong("InfoID")
            menuItemId = it.getLong("id")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        _binding = FragmentFeedBinding.inflate(inflater, container, false)
        val view = binding.root
        // Provisional listener; loadFeedItems replaces it once the list has entries. An index
        // outside items throws and is only logged.
        binding.listView.setOnItemClickListener { _, _, index, _ ->
            try {
                openDetails(items.get(index).item)
            }
            catch(e: Exception)
            {
                Timber.e(e,"Failed to open feed item details")
            }
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?)
    {
        super.onActivityCreated(savedInstanceState)
        // When detached, the drawables stay null and the rows draw no arrow.
        val act = this.activity ?: return
        disclosureDrawable = AppCompatResources.getDrawable(act, R.drawable.ic_disclosure)
        disclosureDrawableFilled = AppCompatResources.getDrawable(act, R.drawable.ic_disclosure_filled)
    }

    override fun onStart() {
        super.onStart()

        // An event feed wins when both ids are positive and both selections exist.
        if(infoId > 0L && ESApp.getInstance().selectedEvent != null)
        {
            Analytics.logView_contentFeed(null, ESApp.getInstance().selectedEvent, infoId)
        }
        else if(menuItemId > 0L && ESApp.getInstance().selectedOrg != null)
        {
            Analytics.logView_contentFeed(ESApp.getInstance().selectedOrg, null, menuItemId)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on every resume before the reload, so the rows use the current brandingColor.
        disclosureDrawable?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        disclosureDrawableFilled?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)

        loadFeedItems()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun loadFeedItems()
    {
        var act = this.activity ?: return
        // Re-read on every resume, so changes to the stored record show up without recreating the
        // fragment.
        val info = if(infoId > 0L) ESApp.getInstance().daoSession.informationDao.load(infoId) else null
        if(info != null) {
            if (!info.extractedContent.isNullOrBlank()) {
                json = info.extractedContent
            }
        }

        // Blank JSON shows the placeholder and leaves the adapter untouched.
        if (json.isNullOrBlank()) {
            binding.noItems.show()
            binding.listView.hide()
            return
        }

        try {
            // Input that is not a valid JSON array throws here and goes to the catch below.
            val payload = JSONArray(json)
            // Clears the list on every load instead of appending, so reloading on each resume
            // does not duplicate entries. A failed parse leaves the shown list as it was.
            items.clear()
            for(i in 0 until payload.length())
            {
                // Elements that are not objects are skipped, but i still advances.
                val obj =  payload.optJSONObject(i) ?: continue
                var uniqueId = Tools.optString(obj, "Id")
                // Fall back to a position-based id when the entry has none
                if(uniqueId.isNullOrBlank()) {
                    // The id comes from the position in the raw array, so the fourth element
                    // becomes __ID_3 even if earlier elements were skipped.
                    uniqueId = "__ID_${i}"
                }

                // Both HTML flags default to true when missing. A title alone does not count as
                // content for the check below.
                val item = FeedItem(
                    id = uniqueId,
                    title = Tools.optString(obj, "Title"),
                    publishDate = Tools.parseDateString(Tools.optString(obj, "PublishDate")),
                    summary = Tools.optString(obj, "Summary"),
                    summaryIsHtml = obj.optBoolean("SummaryIsHtml", true),
                    link = Tools.optString(obj, "Link"),
                    content = Tools.optString(obj, "Content"),
                    contentIsHtml = obj.optBoolean("ContentIsHtml", true)
                )

                // Skip entries that have nothing to show
                if(item.summary.isNullOrBlank() && item.link.isNullOrBlank() && item.content.isNullOrBlank()) {
                    continue
                }

                items.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, item))
            }

            // Every entry starts as MIDDLE_OF_GROUP, so three entries end up FIRST, MIDDLE, LAST;
            // two become FIRST and LAST; one becomes ONLY_ITEM_IN_GROUP.
            if(items.size == 1) {
                items.single().type = GroupedListItemType.ONLY_ITEM_IN_GROUP
            } else if(items.size > 1) {
                items.first().type = GroupedListItemType.FIRST_IN_GROUP
                items.last().type = GroupedListItemType.LAST_IN_GROUP
            }

            if (items.size > 0) {
                // The adapter already holds this same items list, so a notify is enough to show
                // the refilled entries.
                if(adapter == null) {
                    adapter = FeedAdapter(act, R.layout.listitem_feed, items)
                    binding.listView.adapter = adapter
                } else
                    adapter?.notifyDataSetChanged()

                // Replaces the listener set in onCreateView. In tablet mode it records the tapped
                // index so that row redraws with the filled arrow.
                binding.listView.setOnItemClickListener { _, _, index, _ ->
                    val item = adapter?.getItem(index)
                    if (item != null) {
                        if(ESApp.getInstance().isTabletMode)
                        {
                            adapter?.selectedPosition = index
                            adapter?.notifyDataSetChanged()
                        }
                        openDetails(item.item)
                    }
                }
                binding.noItems.hide()
                binding.listView.show()
            } else {
                binding.listView.hide()
                binding.noItems.show()
            }
        } catch (e: Exception) {
            // Covers parse errors and any failure while building the list; the toast is shown and
            // the list and its visibility stay as they were.
            Timber.e(e,"Exception caught while attempting to assemble feed from JSON data")
            act.toast(R.string.ErrorUnableToLoadNonspecific)
        }
    }

    private fun openDetails(item: FeedItem) {
        val act = activity ?: return
        // On a phone, or when the layout has no detail stub, the item is handed over through
        // ContentStash instead of intent extras.
        if(!ESApp.getInstance().isTabletMode || act.findViewById<View>(R.id.detailFragmentStub) == null) {
            ContentStash.activeFeedItem = item
            startActivity(Intent(act, FeedItemDetailActivity::class.java))
        }
        else {
            val manager = this.fragmentManager
            // An existing detail fragment found by tag is reused by assigning the new item,
            // without a new transaction.
            var fragment = manager?.findFragmentByTag("FeedItemDetailFragment") as? FeedItemDetailFragment
            if(fragment == null) {
                fragment = FeedItemDetailFragment()
                fragment.item = item
                this.fragmentManager
                    ?.beginTransaction()
                    ?.replace(R.id.detailFragmentStub, fragment, "FeedItemDetailFragment")
                    ?.commit()
            } else {
                fragment.item = item
            }
        }
    }

    /**
     * Caches the row's child views under the R.id.viewHolder tag, so findViewById runs only once
     * per created row.
     */
    private class FeedItemViewHolder(val title: TextView, val timestamp: TextView, val arrow: ImageView, val backgroundTop: View, val backgroundBottom: View, val divider: View, val topPadding: View)
    private inner class FeedAdapter (private val ctx: Context, private val resource: Int, items: ArrayList<GroupedListItem<FeedItem>>): ArrayAdapter<GroupedListItem<FeedItem>>(ctx, resource, items)
    {

        /**
         * -1 means no row is selected; it is set only in tablet mode.
         */
        var selectedPosition : Int = -1

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val frameLayout : RelativeLayout
            val holder : FeedItemViewHolder
            val item : FeedItem

            try {
                // A failure or null while fetching the item yields an empty RelativeLayout, so the
                // list still gets a view.
                item = getItem(position)?.item ?: return RelativeLayout(ctx)
            } catch (e: NullPointerException) {
                Timber.e(e,"List item was null (position: $position)")
                return RelativeLayout(ctx)
            }
            catch (e: IndexOutOfBoundsException) {
                Timber.e(e,"Index out of bounds")
                return RelativeLayout(ctx)
            } catch (e: Exception) {
                Timber.e(e,"Unknown exception")
                return RelativeLayout(ctx)
            }

            if(convertView != null)
                // A recycled view that is not a RelativeLayout is not reused, and an empty
                // placeholder is returned.
                frameLayout = convertView as? RelativeLayout ?: return RelativeLayout(ctx)
            else {
                // Wrapping the inflated row in a RelativeLayout matches the cast that reused views
                // must pass above.
                frameLayout = RelativeLayout(context)
                inflater.inflate(resource, frameLayout, true)
            }

            holder = if(frameLayout.getTag(R.id.viewHolder) != null) frameLayout.getTag(R.id.viewHolder) as FeedItemViewHolder else {
                FeedItemViewHolder(
                    title = frameLayout.findViewById<TextView>(R.id.title),
                    timestamp = frameLayout.findViewById<TextView>(R.id.timestamp),
                    arrow = frameLayout.findViewById<ImageView>(R.id.selectionArrow).also { it.setImageDrawable(selectionArrow) },
                    backgroundTop = frameLayout.findViewById<View>(R.id.backgroundTop),
                    backgroundBottom = frameLayout.findViewById<View>(R.id.backgroundBottom),
                    divider = frameLayout.findViewById<View>(R.id.divider),
                    topPadding =  frameLayout.findViewById<View>(R.id.topPadding)
                ).also { frameLayout.setTag(R.id.viewHolder, it) }
            }

            // The grouping type set in loadFeedItems decides which backgrounds, divider and top
            // padding this row shows.
            Tools.setGroupedListItemViews(
                type = getItem(position)?.type!!,
                backgroundTop = holder.backgroundTop,
                backgroundBottom =  holder.backgroundBottom,
                divider = holder.divider,
                topPadding =  holder.topPadding
            )

            holder.title.text = item.title

            // A missing publishDate becomes 0, so the timestamp is hidden for it, as it is for an
            // epoch of zero or earlier.
            val timestamp = item.publishDate?.time ?: 0L
            if(timestamp > 0L)
            {
                // Date in MEDIUM style, time in SHORT style, then the zone label. Recycled rows
                // need both branches so that a hidden timestamp does not stay hidden.
                holder.timestamp.showText(
                        "${df.format(timestamp)} ${Tools.getTimeZoneLabel(df.timeZone, item.publishDate!!)}")
            }
            else {
                holder.timestamp.hide()
            }

            // Both branches set the drawable, so a recycled row does not keep the filled arrow of
            // an earlier selection.
            if(ESApp.getInstance().isTabletMode && position == selectedPosition)
                holder.arrow.setImageDrawable(disclosureDrawableFilled)
            else
                holder.arrow.setImageDrawable(disclosureDrawable)

            return frameLayout
        }

        private val inflater : LayoutInflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        /**
         * Property initialisers and the init block run when the adapter is built, before any
         * getView call, even though they are written after getView.
         */
        private val df : DateFormat = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM,
            DateFormat.SHORT
        )

        init {
            // Uses the selected event's display zone, or the device default when no event is
            // selected. It is fixed for the adapter's lifetime.
            df.timeZone = ESApp.getInstance().selectedEvent?.let { Tools.getEventDisplayTimezone(ctx, it) } ?: TimeZone.getDefault()
        }
    }
}
