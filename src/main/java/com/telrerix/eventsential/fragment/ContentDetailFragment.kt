/*
 * Fills a supplied LinearLayout with related custom list items for a piece of content, then offers
 * small helpers for saving item selections and opening an access-denied screen. The ids are looked
 * up as active items in the greenDAO session and grouped by list definition. A definition is kept
 * only if its related item types include the given content type. Each kept definition becomes a
 * header and a block of rows, and its display fields, date style, time zones and sort fields
 * control what the rows show and their order. Tapping a row opens either its website URL or the
 * item's detail activity, and selectable definitions get a toggle that saves an interest flag for
 * the selected event.
 */
package com.telrerix.eventsential.fragment

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.AccessDeniedActivity
import com.telrerix.eventsential.activity.CustomListDetailActivity
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.greendao.CustomListDefinition
import com.telrerix.eventsential.greendao.CustomListItem
import com.telrerix.eventsential.greendao.dao.CustomListDefinitionDao
import com.telrerix.eventsential.greendao.dao.CustomListItemDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Extensions.configureDividers
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt
import timber.log.Timber

/**
 * Holds no state of its own. Rows are tinted with brandingColor, which this class reads but does
 * not declare, and subclasses reach everything through the protected methods.
 */
open class ContentDetailFragment : BaseFragment() {

    protected fun loadRelatedCustomItems(customItemsContainer: LinearLayout, relatedItemIdsString: String, contentType: String) {
        // Accepts pipe-separated ids and silently drops any piece that is not a number, so
        // "12|abc|7" becomes [12, 7]. A string with no numeric pieces gives an empty list, which
        // leaves the container hidden.
        loadRelatedCustomItems(customItemsContainer, relatedItemIdsString.split("|").mapNotNull { it.toLongOrNull() }, contentType)
    }

    protected fun loadRelatedCustomItems(customItemsContainer: LinearLayout, relatedItemIds: List<Long>, contentType: String) {

        // If the fragment is not attached to an activity, nothing is rendered and the container is
        // left unchanged.
        val activity = activity ?: return
        // Falls back to the device zone when no event is selected. This zone is used only for
        // items that have neither their own override zone nor a default zone on their definition.
        var eventTimezone: TimeZone? = TimeZone.getDefault()
        val event = ESApp.instance.selectedEvent
        if (event != null)
            eventTimezone = Tools.getEventDisplayTimezone(activity, event)
        // dateStyle and formatter live outside the definition loop. They are read only when the
        // current definition shows dates, and in that case the same definition has just reassigned
        // them.
        var dateStyle = Constants.DateStyle.NONE
        var formatter: DateFormat? = null

        // These drawables are built once and shared by every row. Only checked and disclosure get
        // the branding tint, so an unselected toggle keeps its own colours.
        val unchecked = AppCompatResources.getDrawable(activity, R.drawable.custom_unselected)
        val checked = AppCompatResources.getDrawable(activity, R.drawable.custom_selected)
        checked?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        val disclosure = AppCompatResources.getDrawable(activity, R.drawable.ic_disclosure)
        disclosure?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)

        // Hiding comes first so that every early return below leaves the section invisible. Old
        // child views are only removed later, once there is something to show.
        customItemsContainer.hide()

        if (relatedItemIds.isEmpty()) {
            return
        }

        // Inactive items are filtered out in the query, so an id that points to an inactive item
        // simply produces no row.
        val items = ESApp.instance.daoSession.customListItemDao.queryBuilder().where(CustomListItemDao.Properties.Id.`in`(relatedItemIds), CustomListItemDao.Properties.IsActive.eq(true)).list()
        if (items == null || items.isEmpty()) {
            return
        }

        // If no inflater can be obtained, the method returns while the container is still hidden.
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return

        // Clearing here prevents a repeated call from stacking a second copy of the rows.
        customItemsContainer.show()
        customItemsContainer.removeAllViews()

        // Items are keyed by listDefinitionId, and those keys drive the definition query below.
        val itemsGrouped = items.groupBy { it.listDefinitionId }
        if (itemsGrouped.keys.isEmpty()) {
            return
        }

        val listDefinitions = ESApp.instance.daoSession.customListDefinitionDao.queryBuilder().where(CustomListDefinitionDao.Properties.Id.`in`(itemsGrouped.keys)).list()
        // Drops every definition whose relatedItemTypes list does not contain contentType,
        // including definitions that have no relatedItemTypes at all.
        listDefinitions.removeAll(loadRelatedCustomItemsFilter(contentType))
        // Pairs each remaining definition with its items. A definition that came back from the
        // query without matching items is dropped.
        val itemsGroupedNamed = listDefinitions.mapNotNull { definition ->
            if (itemsGrouped.containsKey(definition.id)) {
                return@mapNotNull Pair(definition, itemsGrouped[definition.id]!!)
            } else {
                return@mapNotNull null
            }
        }.toMap()


        // The photo dimension is rounded to whole pixels. It is used both in the image request URL
        // and for Picasso's resize.
        val defaultPhotoSize = resources.getDimension(R.dimen.default_photo_size).roundToInt()

        // Definitions are ordered by sorting, with null first, so null, then 1, then 2. Ties are
        // broken by name, which is concatenated to a string so that a null name compares as the
        // text "null" instead of throwing.
        for ((definition, itemsNamed) in itemsGroupedNamed.entries.sortedWith(
                compareBy<Map.Entry<CustomListDefinition, List<CustomListItem>?>, Int>(nullsFirst(naturalOrder())) { it.key.sorting }
                        .thenBy { "" + it.key.name }
        )) {
            if (itemsNamed.isNullOrEmpty()) {
                continue
            }

            // listDisplayFields is a pipe-separated list such as "Date|PhotoImage". A null value
            // shows none of the optional fields and leaves only the title.
            val fieldsShown: List<String>? = definition.listDisplayFields?.split("|")

            val showDate = fieldsShown?.contains("Date") ?: false
            val showCustom1 = fieldsShown?.contains("Custom1") ?: false
            val showCustom2 = fieldsShown?.contains("Custom2") ?: false
            val showPhoto = fieldsShown?.contains("PhotoImage") ?: false
            var hideDateTimeComponents = false

            var defaultTimeZone: TimeZone? = null
            if (showDate) {
                // Any value other than the three recognised strings becomes NONE. NONE then gives
                // a null formatter, so dates stay hidden even though Date is listed.
                dateStyle = when (definition.dateStyle) {
                    "Date" -> Constants.DateStyle.DATE
                    "Span" -> Constants.DateStyle.SPAN
                    "DateTime" -> Constants.DateStyle.DATETIME
                    else -> Constants.DateStyle.NONE
                }
                hideDateTimeComponents = definition.hideTimeComponents ?: false

                // A SPAN whose time parts are hidden uses a short date only. A SPAN with times
                // uses short date and short time, while DATETIME uses a medium date with a short
                // time.
                formatter = when (dateStyle) {
                    Constants.DateStyle.DATE -> DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
                    Constants.DateStyle.SPAN -> {
                        if (hideDateTimeComponents)
                            DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())
                        else
                            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())
                    }
                    Constants.DateStyle.DATETIME -> DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault())
                    else -> null
                }

                // This zone applies to the definition's items unless an item carries its own
                // override. TimeZone.getTimeZone returns GMT for an id it does not recognise.
                defaultTimeZone = definition.defaultTimeZone?.let { TimeZone.getTimeZone(it) }
            }

            // Update item sort order
            val sortByFields: List<String>? = definition.sortByFields?.split("|")

            // If the configured sort throws, the items fall back to the default order of sorting
            // then name, and the error is logged.
            val sortedItems = try {
                if (sortByFields.isNullOrEmpty()){
                    // Default sort value
                    itemsNamed.sortedWith(compareBy<CustomListItem>({ it.sorting }, { it.name }))
                }
                else{

                    // Only the first entry of sortByFields counts, in the form
                    // Property^descending. For example, "Custom1^true|Name" sorts by custom1 in
                    // descending order and ignores "Name".
                    val firstLvlSort = sortByFields[0].split("^")
                    val sortProperty = firstLvlSort[0]
                    // parseBoolean treats anything other than a case-insensitive "true" as false,
                    // so a missing or malformed flag sorts ascending.
                    val sortDescending = if (firstLvlSort.size > 1) java.lang.Boolean.parseBoolean(firstLvlSort[1]) else false

                    val compareByProperty: Comparator<CustomListItem> = when (sortProperty) {
                        "Name" -> { compareBy(nullsFirst(naturalOrder<String>())) { it.name } }
                        "Sorting" -> { compareBy(nullsFirst(naturalOrder<String>())) { it.sorting } }
                        "Custom1" -> { compareBy(nullsFirst(naturalOrder<String>())) { it.custom1 } }
                        "Custom2" -> { compareBy(nullsFirst(naturalOrder<String>())) { it.custom2 } }
                        "Date" -> { compareBy(nullsFirst(naturalOrder<Date>())) { it.startTime } }
                        else ->{
                            // An unknown property is logged and the items are sorted by name
                            // instead.
                            Timber.w("Unrecognized sort field for first property: $sortProperty")
                            compareBy(nullsFirst(naturalOrder<String>())) { it.name }
                        }                   }

                    val sortedList = itemsNamed.sortedWith(compareByProperty)
                    // asReversed returns a reversed view of the sorted list. Because nulls sort
                    // first, a descending sort places null values last.
                    if (sortDescending) sortedList.asReversed()
                    else sortedList
                }
            }
            catch (ex: Exception){
                Timber.e(ex, "Failed to sort list items")
                itemsNamed.sortedWith(compareBy<CustomListItem>({ it.sorting }, { it.name }))
            }

            // Inflating without attaching lets the header take the container's layout params
            // before it is added explicitly.
            val eventCategoryContainer = inflater.inflate(R.layout.listitem_related_header, customItemsContainer, false) as FrameLayout
            val eventCategoryHeader: TextView = eventCategoryContainer.findViewById(R.id.header)
            eventCategoryHeader.showText(definition.name)
            customItemsContainer.addView(eventCategoryContainer)

            // This block collects all of the definition's rows. It is added to the section only
            // after the loop, so each block sits directly below its own header.
            val eventCategoryItems = inflater.inflate(R.layout.listitem_related_container, customItemsContainer, false) as LinearLayout

            for (item in sortedItems) {
                val listItem = inflater.inflate(R.layout.listitem_related_custom, eventCategoryItems, false) as RelativeLayout
                // The title and photo views may be absent from the row layout and are
                // null-checked. The other views are expected to exist.
                val titleView: TextView? = listItem.findViewById(R.id.title)
                val dateView: TextView = listItem.findViewById(R.id.date)
                val detailView1: TextView = listItem.findViewById(R.id.details1)
                val detailView2: TextView = listItem.findViewById(R.id.details2)
                val photoView: ImageView? = listItem.findViewById(R.id.photo)
                val toggleSessionSelectionMarker: ImageView? = listItem.findViewById(R.id.toggle)
                val detailsDisclosure: ImageView = listItem.findViewById(R.id.disclosure)

                titleView?.showText(item.name?.trim())

                try {
                    // Show date range
                    if (showDate && formatter != null) {
                        // An item without a start time shows no date line, even when the
                        // definition asks for dates.
                        if (item.startTime == null) {
                            dateView.hide()
                        }
                        else {
                            // Check for alternate time zone
                            if (item.overrideTimeZone != null && !item.overrideTimeZone.isBlank())
                                // The formatter is shared by every row, so its zone is set again
                                // for each item. The order of priority is the item override, then
                                // the definition default, then the event zone.
                                formatter.timeZone = TimeZone.getTimeZone(item.overrideTimeZone)
                            else if (defaultTimeZone != null)
                                formatter.timeZone = defaultTimeZone
                            else
                                formatter.timeZone = eventTimezone

                            // Show date or time range
                            if (dateStyle === Constants.DateStyle.SPAN && item.endTime != null){
                                if (hideDateTimeComponents)
                                    // With time parts hidden, only two dates separated by " - "
                                    // are shown. The branch below also adds a zone label based on
                                    // the start time.
                                    dateView.showText(formatter.format(item.startTime) + " - " + formatter.format(item.endTime))
                                else
                                    dateView.showText(formatter.format(item.startTime) + " - " + formatter.format(item.endTime) + " " + Tools.getTimeZoneLabel(formatter.timeZone, item.startTime))
                            }
                            else {
                                var timeRangeText = formatter.format(item.startTime)
                                // DATE style and hidden time parts show no zone label. DATETIME
                                // and single-date SPAN rows get one.
                                if (dateStyle !== Constants.DateStyle.DATE && !hideDateTimeComponents)
                                    timeRangeText += " " + Tools.getTimeZoneLabel(formatter.timeZone, item.startTime)
                                dateView.showText(timeRangeText)
                            }
                        }
                    }
                    else {
                        dateView.hide()
                    }
                }
                catch (ex: Exception) {
                    // A formatting failure is logged, and the date view is left as it was
                    // inflated.
                    Timber.e(ex, "Exception caught while attempting to display date")
                }

                // Show custom fields
                if (showCustom1) {
                    detailView1.showText(item.custom1?.trim())
                }
                else {
                    detailView1.hide()
                }
                if (showCustom2) {
                    detailView2.showText(item.custom2?.trim())
                }
                else {
                    detailView2.hide()
                }

                // Show photo
                if (showPhoto && item.photoImageUrl != null && !item.photoImageUrl.isNullOrBlank() && item.photoImageUrl != "null") {

                    val photoImageUrl = item.photoImageUrl.trim()
                    var photoImageUrlScaled = photoImageUrl
                    // The size query is appended with ? or &, depending on whether the URL already
                    // has a query. With a size of 120, "img.png" becomes
                    // "img.png?width=120&height=120", and "img.png?v=2" becomes
                    // "img.png?v=2&width=120&height=120".
                    if (photoImageUrl.contains("?")) {
                        photoImageUrlScaled += "&"
                    } else {
                        photoImageUrlScaled += "?"
                    }
                    photoImageUrlScaled += "width=" + defaultPhotoSize + "&height=" + defaultPhotoSize
                    val picasso = PicassoHttp.getInstance(activity)
                    // Picasso also resizes and center-crops the image to the square photo size. If
                    // no Picasso instance is available, the view is shown without an image loaded.
                    picasso?.load(photoImageUrlScaled.withMaxSize(defaultPhotoSize))?.resize(defaultPhotoSize, defaultPhotoSize)?.centerCrop()?.into(photoView)

                    photoView?.show()
                } else {
                    photoView?.hide()
                }

                // Only an explicit true makes the items selectable. Null counts as not selectable.
                if (definition.isSelectable == true) {
                    toggleSessionSelectionMarker?.show()
                    toggleSessionSelectionMarker?.setOnClickListener { toggleSessionSelectionView: View ->
                        try {
                            // An item counts as selected only when interestLevel is exactly 1, so
                            // a tap sets it to 1 and otherwise to 0.
                            val select = (item.interestLevel == null || item.interestLevel != 1)
                            val interestLevel = if (select) 1 else 0

                            // The change is saved through updateCustomItemSelection, which does
                            // nothing when no event is selected. The icon is swapped right
                            // afterwards either way.
                            updateCustomItemSelection(item.id, interestLevel)
                            (toggleSessionSelectionView as? ImageView)?.setImageDrawable(if (select) checked else unchecked)

                            toggleSessionSelectionView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                        } catch (ex: Exception) {
                            Timber.e(ex, "Exception caught while attempting to update session selection")
                        }
                    }

                    // The starting icon reflects the item's stored interest level, using the same
                    // rule as the click handler.
                    if (item.interestLevel == null || item.interestLevel != 1) {
                        toggleSessionSelectionMarker?.setImageDrawable(unchecked)
                    } else {
                        toggleSessionSelectionMarker?.setImageDrawable(checked)
                    }
                } else {
                    toggleSessionSelectionMarker?.hide()
                    // Non-selectable rows get no click handler on the marker, so taps on it are
                    // not handled there.
                    toggleSessionSelectionMarker?.setOnClickListener(null)
                }

                detailsDisclosure.setImageDrawable(disclosure)
                listItem.isFocusable = true
                // When hideDetails is true, a tap opens the item's website instead of its detail
                // screen. The URL is read from the view tag set further down.
                if (definition.hideDetails == true) {
                    listItem.setOnClickListener { itemView: View ->
                        var url: String? = itemView.getTag(R.id.url) as? String
                        // A row without a website shows an error toast instead of navigating
                        // anywhere.
                        if (url == null || url.isBlank()) {
                            this@ContentDetailFragment.activity?.toast(R.string.ErrorUnableToLoadURL)
                            return@setOnClickListener
                        }

                        try {
                            // Adds a scheme to a bare host. Because the check is a plain prefix
                            // test, URLs starting with https also pass unchanged.
                            if (!url.startsWith("http"))
                                url = "http://$url"

                            // Tools decides whether the URL opens in an external browser through
                            // ACTION_VIEW or inside WebViewActivity. A failure in either path is
                            // logged and shown as the same error toast.
                            if (Tools.shouldOpenUrlInExternalBrowser(url)) {
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            } else {
                                val intent = Intent(this@ContentDetailFragment.activity, WebViewActivity::class.java)
                                intent.putExtra("ContentType", "URL")
                                intent.putExtra("URL", url)
                                startActivity(intent)
                            }
                        } catch (e: Exception) {
                            Timber.e(e, "Unable to open website")
                            this@ContentDetailFragment.activity?.toast(R.string.ErrorUnableToLoadURL)
                        }
                    }
                } else {
                    listItem.setOnClickListener { itemView: View? ->
                        val customItemId = itemView!!.getTag(R.id.itemId) as? Long
                        if (customItemId == null || this@ContentDetailFragment.activity == null) {
                            return@setOnClickListener
                        }

                        // CustomListDetailActivity receives the item id under the "id" extra.
                        startActivity(Intent(this@ContentDetailFragment.activity, CustomListDetailActivity::class.java).putExtra("id", customItemId))
                    }
                }

                // These tags are set before the row is added, and they are the only source the
                // click handlers read the id and URL from.
                listItem.setTag(R.id.itemId, item.id)
                listItem.setTag(R.id.url, item.websiteUrl)

                eventCategoryItems.addView(listItem)
            }

            customItemsContainer.addView(eventCategoryItems)
        }

        // Dividers are configured only after every header and block has been added, so they cover
        // the whole section.
        customItemsContainer.configureDividers()
    }

    /**
     * Matches the list definitions whose related item types don't include contentType, so their
     * items stay out of this item's related section (the same types CustomContentDetailFragment
     * reads for its own related sections).
     */
    private fun loadRelatedCustomItemsFilter(contentType: String): (CustomListDefinition) -> Boolean = { definition ->
        definition.relatedItemTypes?.split("|")?.contains(contentType) != true
    }

    /**
     * Without a selected event the flag is not written at all. Otherwise ESApp records the level
     * against both the item and the event.
     */
    protected fun updateCustomItemSelection(itemId: Long, interestLevel: Int) {
        val event = ESApp.instance.selectedEvent ?: return
        ESApp.instance.updateCustomItemFlag(itemId, event.id, interestLevel)
    }

    /**
     * Show a custom access denied message.
     */
    protected fun openAccessDeniedUI(title: String, instructions: String?) {
        // The title and instructions are passed as the "Title" and "Subtitle" extras, and the
        // instructions may be null.
        val i = Intent(activity, AccessDeniedActivity::class.java)
        i.putExtra("Title", title)
        i.putExtra("Subtitle", instructions)
        startActivity(i)
    }
}
