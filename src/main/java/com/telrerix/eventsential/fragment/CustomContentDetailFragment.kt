/*
 * Shows one custom list item in detail. The item is loaded lazily by id, its list definition
 * decides which fields, dates, contact rows and related sections appear, and loadDetails rebuilds
 * the whole screen from them. The related session, speaker, exhibitor, resource and custom
 * sections share one map from related item id to type; populateRelatedItemsLookup fills it and
 * saves newly found types in the EventItemType table. onActivityCreated prepares the tinted
 * drawables, the child-session query and the list definition, and onResume then registers a
 * refresh receiver and calls loadDetails, so that order matters. Row toggles write interest levels
 * through the app object and redraw, and menu actions share the item as text or export it as a
 * calendar event.
 */
package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.collection.LongSparseArray
import androidx.core.content.ContextCompat
import androidx.core.net.toUri

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.ExhibitorDetailActivity
import com.telrerix.eventsential.activity.SessionDetailActivity
import com.telrerix.eventsential.activity.SpeakerDetailActivity
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.FragmentCustomListDetailBinding
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.dialog.ShareFormatDialog
import com.telrerix.eventsential.export.CustomListItemExporter
import com.telrerix.eventsential.greendao.CustomListDefinition
import com.telrerix.eventsential.greendao.CustomListItem
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.EventItemType
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.greendao.TagGroup
import com.telrerix.eventsential.greendao.dao.CustomListItemDao
import com.telrerix.eventsential.greendao.dao.EventItemTypeDao
import com.telrerix.eventsential.greendao.dao.ExhibitorDao
import com.telrerix.eventsential.greendao.dao.HandoutDao
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.greendao.dao.SpeakerDao
import com.telrerix.eventsential.greendao.dao.TenantResourceDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.EventTerminologyHelper.TerminologyStyle
import com.telrerix.eventsential.util.Extensions.configureDividers
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.isVisible
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.removeHidden
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.Extensions.showIfNot
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.toggleVisibility
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools
import com.telrerix.eventsential.util.Tools.fromHtml
import com.telrerix.eventsential.util.Tools.trim

import java.io.Serializable
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap

import kotlin.math.min
import kotlin.math.roundToInt

import org.greenrobot.greendao.query.Query
import org.json.JSONArray

import timber.log.Timber

/**
 * Calls such as super.updateCustomItemSelection and super.loadRelatedCustomItems go to
 * ContentDetailFragment, and the section loaders below assume loadDetails has already run its
 * field and time zone setup for the current item.
 */
class CustomContentDetailFragment : ContentDetailFragment() {
    /**
     * Id of the CustomListItem on screen. onCreate reads it from the "id" argument, and getLong
     * returns 0 when that argument is missing.
     */
    var itemId: Long = 0
        // As setItemId: the cached item belongs to the previous id.
        set(value) {
            field = value
            _item = null
            hasPopulatedRelatedItems = false
            // A new empty map, together with the false flag above, makes the next related loader
            // call populateRelatedItemsLookup for the new item instead of reusing the previous
            // item's id-to-type entries.
            relatedItems = HashMap<Long, String>()
            // The null check matters because onCreate assigns itemId before onCreateView has
            // inflated the binding.
            _binding?.scrollView?.scrollTo(0, 0)
        }
    private var _binding: FragmentCustomListDetailBinding? = null
    /**
     * Readable only while a view exists, from onCreateView until onDestroyView clears _binding; a
     * read outside that window throws.
     */
    private val binding: FragmentCustomListDetailBinding
        get() = _binding!!

    /**
     * Loaded in onActivityCreated from the item's listDefinitionId. While it is null, loadDetails
     * stops with an error toast and onResume registers no receiver.
     */
    private var listDefinition: CustomListDefinition? = null

    /**
     * Built once in onActivityCreated with a placeholder parent id of 0; loadRelatedSessions
     * rebinds parameter 0 to each parent session before listing its active children.
     */
    private var qryChildSessions: Query<Session>? = null

    /**
     * Both zones are reset on every loadDetails pass: the override comes from the item, and the
     * user zone is the device default used to decide whether a second date line is needed.
     */
    private var userTimeZone: TimeZone? = null
    private var overrideTimeZone: TimeZone? = null
    /**
     * Cleared and refilled in loadDetails from Tools.getUserRoles for the selected event. The
     * related session rows and the child-session counts and updates check against these roles.
     */
    private val userRoles = HashSet<String>()

    /**
     * Changes only when the definition includes the Date field, so without that field it keeps
     * NONE or the value from an earlier pass.
     */
    private var dateStyle: Constants.DateStyle = Constants.DateStyle.NONE
    private var hideTimes = false

    /**
     * Replaced in loadDetails when the definition includes the Date field.
     */
    private var f: DateFormat = SimpleDateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())
    /**
     * Pattern "E" gives the abbreviated weekday, such as "Tue" in an English locale, which starts
     * each related session's date line.
     */
    private val dfDayOfWeek = SimpleDateFormat("E", Locale.getDefault())

    /**
     * Recomputed in loadDetails in this order: the selected event's zone, then the definition's
     * named zone, then the device zone.
     */
    private var defaultTimeZone: TimeZone = TimeZone.getDefault()

    private var _item: CustomListItem? = null
    /**
     * Loads on first use and caches the result in _item. A missing row is not cached, so every
     * call repeats the database load until one succeeds. Both the itemId setter and setItemId
     * clear the cache.
     */
    private fun getItem(): CustomListItem? {
        if (_item == null) _item = ESApp.instance.daoSession.customListItemDao.load(itemId)
        return _item
    }

    /**
     * Kept so updateMenuItems can show or hide the calendar entry later, whichever of
     * onCreateOptionsMenu and loadDetails runs first.
     */
    private var menu: Menu? = null
    private var receiver: UpdateReceiver? = null

    /**
     * Each related loader checks this before calling populateRelatedItemsLookup. The itemId setter
     * resets it to false, and populateRelatedItemsLookup sets it to true when the item has no
     * parsable related ids.
     */
    private var hasPopulatedRelatedItems: Boolean = false

    //Lookup table, ItemID => ItemType.
    private var relatedItems: HashMap<Long, String> = HashMap<Long, String>()

    /**
     * Prepared in onActivityCreated, with the selected variants tinted in brandingColor. If that
     * setup throws, they stay null and the rows show no icon.
     */
    private var customUnselected: Drawable? = null
    private var customSelected: Drawable? = null
    private var sessionUnselected: Drawable? = null
    private var sessionSelected: Drawable? = null
    private var parentSessionUnselected: Drawable? = null
    private var parentSessionSelected: Drawable? = null
    private var exhibitorUnselected: Drawable? = null
    private var exhibitorSelected: Drawable? = null
    private var exhibitorVisited: Drawable? = null
    private var disclosureArrow: Drawable? = null
    private var lockUnselected: Drawable? = null
    private var lockSelected: Drawable? = null

    /**
     * Both labels are computed once, when the fragment is constructed, from the app's event
     * terminology; the lowercase copy fills the child-count template.
     */
    private val childSessionsLabel = EventTerminologyHelper.getSubSessionNameCollective(ESApp.instance)
    private val childSessionsLabelLowercase = childSessionsLabel.lowercase(Locale.getDefault())


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Retrieve our argument.
        arguments?.let { args ->
            itemId = args.getLong("id")
        }

        // One receiver instance is created here and reused, because onResume registers it and
        // onPause unregisters it on every cycle.
        receiver = UpdateReceiver()

        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // run.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentCustomListDetailBinding.inflate(inflater, container, false)

        // The listeners call getItem at click time instead of capturing an item, so they follow
        // any later change of itemId.
        binding.phoneRow.setOnClickListener {
            val item = getItem()
            item?.phone?.let { phoneStream ->
                if (phoneStream.isBlank()) return@setOnClickListener
                try {
                    // A bare number such as "555 0100" becomes "tel:555 0100". ACTION_DIAL only
                    // opens the dialer with that number; any exception, such as no app handling
                    // the intent, ends in a log entry and a toast.
                    val number = if (!phoneStream.startsWith("tel:")) "tel:$phoneStream" else phoneStream
                    val intent = Intent(Intent.ACTION_DIAL, number.toUri())
                    startActivity(intent)
                } catch (fae: Exception) {
                    Timber.w(fae, "Unable to parse phone number")
                    activity?.let {
                        it.toast(R.string.ErrorUnableToDialNumber)
                    }
                }
            }
        }

        binding.emailRow.setOnClickListener {
            val item = getItem()
            item?.email?.let { emailStream ->
                if (emailStream.isBlank()) return@setOnClickListener
                try {
                    // The inner try covers building the mailto URI and the outer one covers
                    // starting the activity; both failure paths show the same email error toast.
                    var uri: Uri? = null
                    try {
                        // An address without a scheme gets "mailto:" prepended, while a value that
                        // already starts with "mailto:" is used unchanged.
                        val address = if (!emailStream.startsWith("mailto:")) "mailto:$emailStream" else emailStream
                        uri = address.toUri()
                    } catch (pe: Exception) {
                        Timber.w(pe, "Unable to parse email address")
                    }

                    if (uri != null) {
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        startActivity(intent)
                    } else {
                        activity?.let {
                            it.toast(R.string.ErrorUnableToLoadEmail)
                        }
                    }
                } catch (e: Exception) {
                    Timber.w(e, "Unable to open a new email message")
                    activity?.let {
                        it.toast(R.string.ErrorUnableToLoadEmail)
                    }
                }
            }
        }

        binding.websiteRow.setOnClickListener {
            val item = getItem()
            item?.websiteUrl?.let { website ->
                if (website.isBlank()) return@setOnClickListener
                try {
                    val url = if (!website.startsWith("http")) "http://$website" else website
                    // Tools.shouldOpenUrlInExternalBrowser chooses between an external ACTION_VIEW
                    // and the in-app WebViewActivity, which receives the URL through the
                    // ContentType and URL extras.
                    if (Tools.shouldOpenUrlInExternalBrowser(url)) {
                        val intent = Intent(Intent.ACTION_VIEW, url.toUri())
                        startActivity(intent)
                    } else {
                        val intent = Intent(activity, WebViewActivity::class.java)
                        intent.putExtra("ContentType", "URL")
                        intent.putExtra("URL", url)
                        startActivity(intent)
                    }
                } catch (mue: Exception) {
                    Timber.w(mue, "Unable to open website")
                    activity?.let {
                        it.toast(getString(R.string.ErrorUnableToLoadURL))
                    }
                }
            }
        }

        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Everything below needs an attached activity for resources, so a detached fragment does
        // nothing here.
        val activity = activity ?: return

        //Main toggle drawable setup
        try {
            // Each state of the session, parent session and exhibitor toggles gets its own
            // drawable so that only the selected variants carry the brand tint.
            customUnselected = AppCompatResources.getDrawable(activity, R.drawable.custom_unselected)
            customSelected = AppCompatResources.getDrawable(activity, R.drawable.custom_selected)

            sessionUnselected = AppCompatResources.getDrawable(activity, R.drawable.schedule_unselected)
            sessionSelected = AppCompatResources.getDrawable(activity, R.drawable.schedule_selected)

            parentSessionUnselected = AppCompatResources.getDrawable(activity, R.drawable.parent_session_unselected)
            parentSessionSelected = AppCompatResources.getDrawable(activity, R.drawable.parent_session_selected)

            exhibitorUnselected = AppCompatResources.getDrawable(activity, R.drawable.exhibitor_unselected)
            exhibitorSelected = AppCompatResources.getDrawable(activity, R.drawable.exhibitor_selected)
            exhibitorVisited = AppCompatResources.getDrawable(activity, R.drawable.exhibitor_visited)

            // Both lock icons come from the same resource, and mutate gives each its own state, so
            // the two different color filters below don't overwrite each other.
            lockUnselected = AppCompatResources.getDrawable(activity, R.drawable.ic_menu_locked)?.mutate()
            lockSelected = AppCompatResources.getDrawable(activity, R.drawable.ic_menu_locked)?.mutate()

            //Set up all of the drawables so they use the correct branded color.
            customSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            sessionSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            parentSessionSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            exhibitorSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)

            // The unselected lock takes the neutral agenda toggle color and the selected lock
            // takes the brand color, matching the state of the session toggle beside it.
            lockUnselected?.setColorFilter(ContextCompat.getColor(activity, R.color.DefaultAgendaToggleColor), PorterDuff.Mode.SRC_ATOP)
            lockSelected?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)

            disclosureArrow = AppCompatResources.getDrawable(activity, R.drawable.ic_disclosure)
            disclosureArrow?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)

            //Apply the branded color filters to the on-screen drawables.
            binding.websiteDisclosure.setImageDrawable(disclosureArrow)
            binding.phoneDisclosure.setImageDrawable(disclosureArrow)
            binding.emailDisclosure.setImageDrawable(disclosureArrow)
        } catch (e: Exception) {
            // A failure is only logged, and the fragment carries on with whichever drawables were
            // assigned before it.
            Timber.e(e, "Failed to set up branded drawables")
        }

        // ParentSessionId is bound to 0 for now; loadRelatedSessions replaces it per parent.
        // Children come back ordered by start time, with name breaking ties.
        qryChildSessions = ESApp.instance.daoSession.sessionDao
            .queryBuilder()
            .where(SessionDao.Properties.ParentSessionId.eq(0),
                SessionDao.Properties.IsActive.eq(true))
            .orderAsc(SessionDao.Properties.StartTime, SessionDao.Properties.Name)
            .build()

        //Load information about the list definition.
        getItem()?.let {
            // With no listDefinitionId, or no matching definition row, listDefinition stays null
            // and loadDetails will refuse to render.
            it.listDefinitionId?.let { listDefinitionId ->
                listDefinition = ESApp.instance.daoSession.customListDefinitionDao.load(listDefinitionId)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        listDefinition?.let { listDefinition ->
            activity?.let { activity ->
                val filter = IntentFilter("RD_CustomListID_[id]".replace("[id]", listDefinition.id))
                activity.registerReceiver(receiver, filter)
            }
        }

        // Reloading on every resume shows changes made on screens opened from here, such as a
        // session toggled on its own detail page.
        loadDetails()
    }

    override fun onPause() {
        //Unregister our receiver, if we registered one.
        try {
            // Uses the same condition as the registration in onResume. The catch covers
            // unregistering a receiver that was never registered, for example when the activity
            // was missing at resume time.
            if (listDefinition != null) {
                activity?.unregisterReceiver(receiver)
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to unregister receiver")
        }

        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding releases the destroyed view hierarchy; binding must not be read
        // again until onCreateView runs.
        _binding = null
    }

    /** This method (re)populates the user interface components and user data required to display the custom list item details.*/
    fun loadDetails() {
        //This is a long one, so we'll wrap everything up in a big catch block.
        val activity = activity ?: return
        // Failures anywhere in the rendering below are caught once at the end; sections already
        // drawn stay as they are, and later sections keep their previous state.
        try {
            val item = getItem()
            if (item == null) {
                Timber.e("Failed to load custom list item $itemId")
                activity.toast(getString(R.string.ErrorUnableToLoadNonspecific))
                return
            }

            //Verify that we have list definition information, or else we're helpless.
            val listDefinition = listDefinition
            if (listDefinition == null) {
                Timber.e("Failed to load list definition for list ID ${item.listDefinitionId}")
                activity.toast(getString(R.string.ErrorUnableToLoadNonspecific))
                return
            }

            // The definition lists its fields joined by "|", so "Name|Date|Phone" gives the set
            // {Name, Date, Phone}. A null list gives an empty set, and every optional field is
            // hidden.
            val includedFields = listDefinition.includedFields?.split("|")?.toSet() ?: hashSetOf()

            //Sets up our timezones (event or definition default, item override, user/device timezone to compare to).
            defaultTimeZone = ESApp.instance.selectedEvent?.timeZone
                ?: if (!listDefinition.defaultTimeZone.isNullOrBlank()) TimeZone.getTimeZone(listDefinition.defaultTimeZone)
                else TimeZone.getDefault()

            overrideTimeZone = null
            if (item.overrideTimeZone != null) {
                // The item's zone name is resolved with TimeZone.getTimeZone, which returns GMT
                // for an id it does not recognize.
                overrideTimeZone = TimeZone.getTimeZone(item.overrideTimeZone)
            }
            userTimeZone = TimeZone.getDefault()

            //Fetches the user's role information, so we know what information it's appropriate to display.
            userRoles.clear()
            val selectedEvent = ESApp.instance.selectedEvent
            if (selectedEvent != null) {
                // With no selected event the role set stays empty, so any session with access
                // requirements is locked or left out.
                userRoles.addAll(Tools.getUserRoles(selectedEvent.id))
            }

            //Sets up the module DateFormat
            if (includedFields.contains("Date")) {
                // Maps the definition's style text to the enum. For example, "Span" gives SPAN;
                // any other text, or null, gives NONE.
                val dateStyle = when (listDefinition.dateStyle) {
                    "Date" -> Constants.DateStyle.DATE
                    "Span" -> Constants.DateStyle.SPAN
                    "DateTime" -> Constants.DateStyle.DATETIME
                    else -> Constants.DateStyle.NONE
                }

                this.dateStyle = dateStyle
                // DATE, NONE and SPAN with hideTimes use a long date only; DATETIME and SPAN with
                // times also add a short time.
                f = when(dateStyle) {
                    Constants.DateStyle.NONE -> SimpleDateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())
                    Constants.DateStyle.SPAN -> if (hideTimes) {
                        SimpleDateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())
                    }
                    else {
                        SimpleDateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.getDefault())
                    }
                    Constants.DateStyle.DATE -> SimpleDateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())
                    Constants.DateStyle.DATETIME -> SimpleDateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.getDefault())
                    else -> SimpleDateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())
                }
            }


            //Figures out the context and sets details for the date(s) of the item.
            val timeZoneToDisplay = overrideTimeZone ?: defaultTimeZone
            // True when the display zone differs from the device zone. For example, an event zone
            // of America/New_York viewed on a device set to Europe/London gives true, and the
            // second date line is shown below.
            var multiTZ = (timeZoneToDisplay != userTimeZone)
            f.timeZone = timeZoneToDisplay

            //Name, photo (if present)
            if (includedFields.contains("Name")) {
                binding.name.showText(item.name)
            }
            else { binding.name.hide() }

            // Image URLs stored as the text "null" count as missing, the same as null or blank.
            if (includedFields.contains("PhotoImage") && !(item.photoImageUrl.isNullOrBlank() || item.photoImageUrl == "null")) {
                // The photo is requested at the detail photo size and then resized and
                // center-cropped into a square of that many pixels.
                val size: Int = resources.getDimension(R.dimen.detail_photo_size).roundToInt()
                val picassoBuilder = PicassoHttp.getInstance(activity)
                picassoBuilder?.load(item.photoImageUrl!!.withMaxSize(size))
                    ?.resize(size, size)
                    ?.centerCrop()
                    ?.into(binding.photoImage)

                binding.photoImage.show()
            }
            else { binding.photoImage.hide() }

            if (includedFields.contains("Date") && item.startTime != null) {
                // A span needs both ends. For SPAN with an endTime the line reads "start - end"
                // plus the zone label for the start time. Otherwise, including SPAN without an
                // endTime, it shows only the start time with the label.
                if (dateStyle == Constants.DateStyle.SPAN && item.endTime != null) {
                    if (hideTimes) {
                        //hide time zone data as well as times (we should just have a date for this one)
                        binding.date1.showText("${f.format(item.startTime!!)} - ${f.format(item.endTime!!)}")
                    }
                    else {
                        binding.date1.showText("${f.format(item.startTime!!)} - ${f.format(item.endTime!!)} ${Tools.getTimeZoneLabel(f.timeZone, item.startTime!!)}")
                    }
                }
                else {
                    binding.date1.showText("${f.format(item.startTime!!)} ${Tools.getTimeZoneLabel(f.timeZone, item.startTime!!)}")
                }
            }
            else {
                binding.date1.hide()
                // With no date shown there is nothing to convert, so the second, device-zone line
                // is suppressed too.
                multiTZ = false
            }

            // The second line repeats the dates in the device zone. Switching f's zone here is
            // harmless for later passes because loadDetails sets it again before formatting.
            if (multiTZ && userTimeZone != null && userTimeZone != f.timeZone) {
                f.timeZone = userTimeZone
                if (dateStyle == Constants.DateStyle.SPAN && item.endTime != null) {
                    if (hideTimes) {
                        //hide time zone data as well as times (we should just have a date for this one)
                        binding.date2.showText("${f.format(item.startTime!!)} - ${f.format(item.endTime!!)}")
                    }
                    else {
                        binding.date2.showText("${f.format(item.startTime!!)} - ${f.format(item.endTime!!)} ${Tools.getTimeZoneLabel(f.timeZone, item.startTime!!)}")
                    }
                }
                else {
                    binding.date2.showText("${f.format(item.startTime!!)} ${Tools.getTimeZoneLabel(f.timeZone, item.startTime!!)}")
                }
            }
            else {
                binding.date2.hide()
            }

            if (includedFields.contains("LogoImage") && !(item.logoImageUrl.isNullOrBlank() || item.logoImageUrl == "null")) {
                // The logo width is capped at the screen width: for example, a scale width of 600
                // px on a 480 px wide screen loads at 480 px. A target height of 0 lets Picasso
                // keep the image's aspect ratio.
                val scaleWidth = resources.getDimension(R.dimen.custom_list_detail_logo_scalewidth).roundToInt()

                //Caps the logo width at the width of the current display.
                val outMetrics = DisplayMetrics()
                val display = activity.windowManager.defaultDisplay
                display.getMetrics(outMetrics)

                val screenWidth: Int = outMetrics.widthPixels
                val width = min(scaleWidth, screenWidth)

                val picassoBuilder = PicassoHttp.getInstance(activity)
                picassoBuilder?.load(item.logoImageUrl!!.withMaxSize(width))
                    ?.resize(width, 0)
                    ?.into(binding.logoImage)

                binding.logoImage.show()
            }
            else { binding.logoImage.hide() }


            //Set up the items first by pulling out the granular tag data.
            val tags = item.tags
            val tenantTags = item.tenantTags
            var tagInformation: StringBuilder = StringBuilder()

            if (tags != null && tags.isNotEmpty()) {
                Timber.v("Found tags: ${tags.size.toString()}")
                // A TreeMap keeps the group names in sorted order, so the groups always appear
                // alphabetically.
                val tagDataSource = TreeMap<String, String>()

                val tagDao = ESApp.instance.daoSession.tagDao
                val tagGroupDao = ESApp.instance.daoSession.tagGroupDao

                //Take the tag IDs, look them up to get their display values.
                for (tag in tags) {
                    // Tags whose tag row or group row is missing are skipped rather than shown
                    // without a label.
                    val tagInstance = tagDao.load(tag.tagId)
                    if (tagInstance == null) continue

                    val tagGroup = tagGroupDao.load(tagInstance.groupId)
                    if (tagGroup == null) {
                        Timber.w("TagGroup is null")
                        continue
                    }

                    //Build the map
                    if (tagDataSource.containsKey(tagGroup.name)) {
                        // Tags of the same group are joined with ", ". For example, tags A and B
                        // in group Topic give "<b>Topic:</b> A, B".
                        tagDataSource[tagGroup.name] = tagDataSource[tagGroup.name]+", "+tagInstance.name
                    }
                    else {
                        tagDataSource[tagGroup.name] = tagInstance.name
                    }
                }

                //Iterate over the tag group names, get the label and values as appropriate.
                for ((groupname, tagnames) in tagDataSource) {
                    tagInformation.append("<b>")
                    tagInformation.append(groupname)
                    tagInformation.append(":</b> ")
                    tagInformation.append(tagnames)

                    // Group names are unique keys, so only the last group skips the "<br/>" and
                    // the HTML ends without a trailing break.
                    if (groupname != tagDataSource.lastKey()) tagInformation.append("<br/>")
                }
            }
            else if (!tenantTags.isNullOrEmpty()) {
                Timber.v("Found year-round tags: ${tenantTags.size}")
                val tagDataSource = TreeMap<String, String>()

                val tenantTagDao = ESApp.instance.daoSession.tenantTagDao
                val tenantTagGroupDao = ESApp.instance.daoSession.tenantTagGroupDao

                //Take the tag IDs, look them up to get their display values.
                for (tag in tenantTags) {
                    // Same steps as the event tag branch above, but using the tenant tag and
                    // tenant tag group tables.
                    val tagInstance = tenantTagDao.load(tag.tenantTagId)
                    if (tagInstance == null) continue

                    val tagGroup = tenantTagGroupDao.load(tagInstance.groupId)
                    if (tagGroup == null) {
                        Timber.w("TenantTagGroup is null")
                        continue
                    }

                    //Build the map
                    if (tagDataSource.containsKey(tagGroup.name)) {
                        tagDataSource[tagGroup.name] = tagDataSource[tagGroup.name]+", "+tagInstance.name
                    }
                    else {
                        tagDataSource[tagGroup.name] = tagInstance.name
                    }
                }

                //Iterate over the tag group names, get the label and values as appropriate.
                for ((groupname, tagnames) in tagDataSource) {
                    tagInformation.append("<b>")
                    tagInformation.append(groupname)
                    tagInformation.append(":</b> ")
                    tagInformation.append(tagnames)

                    if (groupname != tagDataSource.lastKey()) tagInformation.append("<br/>")
                }
            }

            // The about text is appended right after the tag lines in the same builder, with no
            // break between them.
            if (includedFields.contains("AboutContent") && !item.aboutContent.isNullOrBlank()) {
                tagInformation.append(item.aboutContent)
            }

            var hasInformationContent = false
            var hasContactContent = false
            // Each custom field becomes its own paragraph, with a bold label when the definition
            // has one. For example, label Room and value 12 give "<p><b>Room:</b> 12</p>". An
            // excluded or blank value adds nothing.
            val custom1 = if (includedFields.contains("Custom1") && !item.custom1.isNullOrBlank()) {
                    "<p>" + (if (listDefinition.custom1Label.isNullOrBlank()) "" else "<b>${listDefinition.custom1Label}:</b> ") + item.custom1 + "</p>"
                }
                else ""

            val custom2 = if (includedFields.contains("Custom2") && !item.custom2.isNullOrBlank()) {
                    "<p>" + (if (listDefinition.custom2Label.isNullOrBlank()) "" else "<b>${listDefinition.custom2Label}:</b> ") + item.custom2 + "</p>"
                }
                else ""

            // The order is custom1, custom2, then the tags and about text. The HTML is converted
            // with fromHtml and trimmed, and a blank result hides the whole information block.
            val description = "$custom1$custom2$tagInformation"
            if (description.isNotBlank()) {
                binding.description.showText(description.fromHtml().trim())
                binding.informationContainer.show()
                hasInformationContent = true
            }
            else { binding.informationContainer.hide() }


            //Contact info rows
            if (includedFields.contains("WebsiteUrl") && !(item.websiteUrl.isNullOrBlank())) {
                // Each contact row appears only when its field is included and has a value; the
                // click listeners set up in onCreateView act on these rows.
                binding.website.text = item.websiteUrl
                binding.websiteRow.show()
                hasContactContent = true
            }
            else { binding.websiteRow.hide() }

            if (includedFields.contains("Phone") && !(item.phone.isNullOrBlank())) {
                binding.phone.text = item.phone
                binding.phoneRow.show()
                hasContactContent = true
            }
            else { binding.phoneRow.hide() }

            if (includedFields.contains("Email") && !(item.email.isNullOrBlank())) {
                binding.email.text = item.email
                binding.emailRow.show()
                hasContactContent = true
            }
            else { binding.emailRow.hide() }

            //Show the sections only when they have content to display
            binding.informationHeader.showIf(hasInformationContent)
            binding.informationContainer.showIf(hasInformationContent)

            binding.contactInfoHeader.showIf(hasContactContent)
            binding.contactInfoContainer.showIf(hasContactContent)


            //Selection toggle
            if (listDefinition?.isSelectable == true) {
                // Only interest level 1 counts as selected; null or any other value shows the
                // unselected icon.
                when (getItem()?.interestLevel) {
                    1 -> binding.toggle.setImageDrawable(customSelected)
                    else -> binding.toggle.setImageDrawable(customUnselected)
                }

                // The id and level are stored on the view so the listener works from the toggle's
                // current state after repeated taps without a reload.
                binding.toggle.setTag(R.id.itemId, getItem()?.id)
                binding.toggle.setTag(R.id.interestLevel, getItem()?.interestLevel)

                binding.toggle.setOnClickListener { view ->
                    try {
                        val itemId = view.getTag(R.id.itemId) as? Long
                        // A missing or non-Int level tag is read as 0, so the first tap selects.
                        val oldLevel: Int = (view.getTag(R.id.interestLevel) as? Int ?: 0)
                        if (getItem() == null || getItem()?.id == null || getItem()?.name == null) return@setOnClickListener

                        // The level flips between 0 and 1. super.updateCustomItemSelection stores
                        // the new value, and then the icon and the view's tag are updated to
                        // match.
                        val newLevel = if (oldLevel == 1) 0 else 1
                        itemId?.let { super.updateCustomItemSelection(it, newLevel) }
                        if (newLevel == 1) (view as? ImageView)?.setImageDrawable(customSelected)
                        else (view as? ImageView)?.setImageDrawable(customUnselected)
                        view.setTag(R.id.interestLevel, newLevel)
                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    } catch (e: Exception) {
                        Timber.e(e, "Exception caught while attempting to update custom list item selection")
                    }
                }

                binding.toggle.show()
            }
            else {
                binding.toggle.hide()
            }

            // Uses the same "|" separated format as the included fields; each type present turns
            // on its section and each missing type hides it.
            val relatedTypes = listDefinition?.relatedItemTypes?.split("|")?.toSet() ?: hashSetOf()

            //Related resources. If part of an event, use the event resources; if part of an organization, use the organization resources.
            if (relatedTypes.contains("Handout")) {
                // A definition tied to an event uses the event's handouts, listed in the item's
                // handoutIds; a definition tied to a tenant uses tenant resources found through
                // the related item lookup.
                if (listDefinition?.eventId != null) {
                    loadRelatedEventResources()
                }
                else if (listDefinition?.tenantId != null) {
                    loadRelatedTenantResources()
                }
            }
            else {
                binding.resourcesHeader.hide()
                binding.resourcesContainer.hide()
                binding.resourcesNoItemsContainer.hide()
            }


            //Related sessions
            if (relatedTypes.contains("Session")) {
                loadRelatedSessions()
            }
            else {
                binding.sessionsHeader.hide()
                binding.sessionsItemsContainer.hide()
            }


            //Related speakers
            if (relatedTypes.contains("Speaker")) {
                loadRelatedSpeakers()
            }
            else {
                binding.speakersHeader.hide()
                binding.speakersItemsContainer.hide()
            }


            //Related exhibitors
            if (relatedTypes.contains("Exhibitor")) {
                loadRelatedExhibitors()
            }
            else {
                binding.exhibitorsHeader.hide()
                binding.exhibitorsItemsContainer.hide()
            }

            //A single dump for all custom-related items.
            if (relatedTypes.contains("Custom")) {
                loadRelatedCustomItems()
            }
            else {
                binding.customItemsContainer.hide()
            }



        } catch (e: Exception) {
            Timber.e(e, "Failed to load custom list item details")
        }

        // Dividers are set up after the try block, so they reflect whatever contact rows ended up
        // visible.
        if (binding.contactInfoContainer.isVisible) binding.contactInfoContainer.configureDividers()

        // The calendar menu entry depends on the item's startTime, which is only known once the
        // item has loaded.
        updateMenuItems()
    }

    // Loads resources tied to the event.
    // See loadRelatedTenantResources for those tied to the organization.
    private fun loadRelatedEventResources() {
        val activity = activity ?: return
        val selectedEvent: Event? = ESApp.instance.selectedEvent
        if (selectedEvent == null) return

        // Hiding all three views first means every early return below leaves the resources section
        // hidden.
        binding.resourcesHeader.hide()
        binding.resourcesContainer.hide()
        binding.resourcesNoItemsContainer.hide()

        if (getItem()?.handoutIds.isNullOrBlank()) return

        val handoutIds = getItem()?.handoutIds

        //Parse the IDs of the resources associated with this item.
        var resourceIds: List<Long>? = null
        // The ids are parsed from a "|" separated list, and non-numeric parts are dropped:
        // "12|x|15" gives [12, 15].
        if (getItem() != null && handoutIds != null) resourceIds = handoutIds.split("|").mapNotNull { it.toLongOrNull() }

        if (resourceIds.isNullOrEmpty()) return

        // Only active handouts among those ids are listed, ordered by SortOrder and then by name.
        val handouts = ESApp.instance.daoSession.handoutDao
            .queryBuilder()
            .where(HandoutDao.Properties.Id.`in`(resourceIds),
                HandoutDao.Properties.IsActive.eq(true))
            .orderAsc(HandoutDao.Properties.SortOrder, HandoutDao.Properties.Name)
            .list()

        //Just in case we have no resources to show, quit.
        if (handouts.isNullOrEmpty()) return

        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
        if (inflater == null) return

        if (handouts.size > 0) {
            binding.resourcesHeader.showText(EventTerminologyHelper.getResourceName(ESApp.instance, TerminologyStyle.COLLECTIVE))

            //Only proceed if we can access the resource.
            if (listDefinition?.resourceRequirementId.isNullOrBlank()
                || (ESAccountManager.isLoggedIn(activity)
                    && ESAccountManager.canAccessResource(selectedEvent.id, null, listDefinition?.resourceRequirementId))) {

                // Rows from a previous pass are removed before adding, because loadDetails can run
                // many times on the same view.
                binding.resourcesContainer.removeAllViews()

                for (handout in handouts) {
                    // Handouts without a file URL, including the text "null", are left out; they
                    // still count toward the handouts that made the section appear.
                    if (handout.fileUrl == null || handout.fileUrl == "null") continue

                    val inflated = inflater.inflate(R.layout.listitem_related_resource, binding.resourcesContainer, false)
                    val view = inflated as RelativeLayout

                    val resourceText = view.findViewById<TextView>(R.id.title)
                    val resourceDetails = view.findViewById<TextView>(R.id.description)
                    val disclosure = view.findViewById<ImageView>(R.id.disclosure)

                    resourceText.text = handout.name

                    if (handout.aboutContent.isNullOrBlank() || handout.aboutContent == "null") {
                        resourceDetails.hide()
                    }
                    else {
                        resourceDetails.text = handout.aboutContent
                        resourceDetails.show()
                    }

                    disclosure.setImageDrawable(disclosureArrow)

                    view.isFocusable = true

                    //Store the file URL on the row and open it on click.
                    view.tag = handout.fileUrl
                    view.setOnClickListener { view ->
                        //Extract the URL we stuffed into the view holder previously.
                        try {
                            val url = view.tag as? String

                            var uri: Uri? = null
                            try {
                                if (url != null) {
                                    uri = if (!url.contains("://")) "http://$url".toUri()
                                    else url.toUri()
                                }
                            }
                            catch (use: Exception) {
                                Timber.w(use, "Unable to open resource")
                            }

                            //Open the resource, or tell the user it can't be loaded.
                            if (uri != null) startActivity(Intent(Intent.ACTION_VIEW, uri))
                            else activity.toast(getString(R.string.ErrorUnableToLoadAsset).replace("[resource]", EventTerminologyHelper.getResourceName(ESApp.instance, TerminologyStyle.SINGULAR).lowercase(Locale.getDefault())), Toast.LENGTH_LONG)
                        }
                        catch(resExc: Exception) {
                            Timber.w(resExc, "Unable to open resources")
                            activity.toast(getString(R.string.ErrorUnableToLoadAsset).replace("[resource]", EventTerminologyHelper.getResourceName(activity, TerminologyStyle.SINGULAR).lowercase(Locale.getDefault()), true), Toast.LENGTH_LONG)
                        }
                    }
                    binding.resourcesContainer.addView(view)
                }

                //Configure the dividers between the resource rows.
                binding.resourcesContainer.show()
                binding.resourcesContainer.configureDividers()
                binding.resourcesNoItemsContainer.hide()
            }
            else {
                //Tell the user that resources exist but can't be accessed by them.
                binding.resourcesContainer.hide()

                binding.resourcesNoItemsContainer.show()
                // Users who are not logged in get the login message. Logged-in users without
                // access get the access-denied message and, when the definition provides them,
                // expandable access instructions.
                if (!ESAccountManager.isLoggedIn(activity)) {
                    binding.resourcesNoItemsMainText.text = getString(R.string.AccessDeniedResourcesNotLoggedIn).replace("[resources]", EventTerminologyHelper.getResourceName(ESApp.instance, TerminologyStyle.COLLECTIVE).lowercase(Locale.getDefault()))
                }
                else {
                    binding.resourcesNoItemsMainText.text = getString(R.string.AccessDeniedResources).replace("[resources]", EventTerminologyHelper.getResourceName(ESApp.instance, TerminologyStyle.COLLECTIVE).lowercase(Locale.getDefault()))

                    //If we have access instructions, display the button that toggles them.
                    val accessInstructions: String? = listDefinition?.resourceAccessInstructions
                    // With no instructions there is nothing to reveal, so the method stops before
                    // setting up the details button.
                    if (accessInstructions.isNullOrBlank()) return

                    binding.resourcesNoItemsDetailsButton.show()
                    binding.resourcesNoItemsDetailsButton.setTextColor(brandingColor)
                    // Each tap shows or hides the instruction text, and that text is filled in
                    // just below.
                    binding.resourcesNoItemsDetailsButton.setOnClickListener {
                        binding.resourcesNoItemsDetailsText.toggleVisibility()
                    }

                    binding.resourcesNoItemsDetailsText.text = accessInstructions
                }
            }
        }
        else {
            binding.resourcesHeader.hide()
            binding.resourcesContainer.hide()
            binding.resourcesNoItemsContainer.hide()
        }
    }

    // Loads resources tied to the organization.
    // See loadRelatedEventResources for those tied to the event.
    private fun loadRelatedTenantResources() {
        val activity = activity ?: return

        binding.resourcesHeader.hide()
        binding.resourcesContainer.hide()
        binding.resourcesNoItemsContainer.hide()

        // Tenant resources only apply while an organization is selected.
        if (ESApp.instance.selectedOrg == null) return

        if (getItem()?.relatedItemIds.isNullOrBlank()) return

        //Build the related items lookup table if needed.
        if (!hasPopulatedRelatedItems) populateRelatedItemsLookup()

        //Return gracefully if the lookup table is empty...
        if (relatedItems.isNullOrEmpty()) return

        //Get the related resources, sorted by name.
        val tenantResources =
            ESApp.instance.daoSession.tenantResourceDao.queryBuilder()
                .where(
                    TenantResourceDao.Properties.Id.`in`(relatedItems.filter { it.value == "Handout" }.keys),
                    TenantResourceDao.Properties.IsActive.eq(true)
                )
                .orderAsc(TenantResourceDao.Properties.Name)
                .list()

        if (tenantResources.isNullOrEmpty()) return

        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
        if (inflater == null) return

        val newTitle = getString(R.string.OrganizationResourcesHeader)
        binding.resourcesHeader.showText(newTitle)

        binding.resourcesContainer.show()
        binding.resourcesContainer.removeAllViews()
        for (tenantResource in tenantResources) {
            // Resources without an asset URL, including the text "null", produce no row.
            if (tenantResource.associatedAssetUrl.isNullOrBlank() || tenantResource.associatedAssetUrl == "null") continue

            val inflated = inflater.inflate(R.layout.listitem_related_resource, binding.resourcesContainer, false)
            val view = inflated as RelativeLayout

            val resourceText = view.findViewById<TextView>(R.id.title)
            val resourceDetails = view.findViewById<TextView>(R.id.description)
            val disclosure = view.findViewById<ImageView>(R.id.disclosure)

            resourceText.text = tenantResource.name

            if (tenantResource.aboutContent.isNullOrBlank() || tenantResource.aboutContent == "null") {
                resourceDetails.hide()
            } else {
                resourceDetails.text = tenantResource.aboutContent
                resourceDetails.show()
            }

            disclosure.setImageDrawable(disclosureArrow)

            view.isFocusable = true
            var handoutLink = tenantResource.associatedAssetUrl
            if (!handoutLink.isNullOrEmpty() && handoutLink != "null") {
                // The link is passed through Tools.appendGatewayToken before it is stored on the
                // row, so a click opens the link exactly as built here.
                handoutLink = Tools.appendGatewayToken(activity, handoutLink)
            }
            view.tag = handoutLink

            //Store the link on the row and open it on click.
            view.setOnClickListener { view ->
                //Extract the URL we stuffed into the viewholder previously.
                try {
                    val url = view.tag as String

                    var uri: Uri? = null
                    try {
                        uri = (if (url.startsWith("http")) url else "http://$url").toUri()
                    }
                    catch (use: Exception) {
                        Timber.w(use, "Unable to open handout")
                    }

                    //Open the resource, or tell the user it can't be loaded.
                    if (uri != null) startActivity(Intent(Intent.ACTION_VIEW, uri))
                    else getActivity()?.toast(getString(R.string.ErrorUnableToLoadAsset).replace(
                        "[resource]",
                        EventTerminologyHelper.getResourceName(ESApp.instance,
                            TerminologyStyle.SINGULAR)
                            .lowercase(Locale.getDefault())), Toast.LENGTH_LONG)
                } catch (nfe: Exception) {
                    Timber.w(nfe, "Unable to open handout")
                    getActivity()?.toast(getString(R.string.ErrorUnableToLoadAsset).replace("[resource]", EventTerminologyHelper.getResourceName(ESApp.instance, TerminologyStyle.SINGULAR).lowercase(Locale.getDefault())), Toast.LENGTH_LONG)
                }
            }
            binding.resourcesContainer.addView(view)
        }

        binding.resourcesContainer.configureDividers()
    }

    /**  This method (re)populates the in-line list of sessions associated with this custom list item. */
    private fun loadRelatedSessions() {
        val activity = activity ?: return

        binding.sessionsHeader.hide()
        binding.sessionsItemsContainer.hide()

        // Sessions belong to an event, so without a selected event the section stays hidden.
        val selectedEvent = ESApp.instance.selectedEvent ?: return

        if (getItem()?.relatedItemIds.isNullOrBlank()) return

        //Build the related items lookup table if needed.
        if (!hasPopulatedRelatedItems) populateRelatedItemsLookup()

        //Return gracefully if the lookup table is empty...
        if (relatedItems.isNullOrEmpty()) return

        //Get the full set of session information so we can see dates and whatnot.
        //Also, sort it so that the first one we see should be the first session to happen.
        val sessions =
            ESApp.instance.daoSession.sessionDao.queryBuilder()
                .where(
                    SessionDao.Properties.Id.`in`(relatedItems.filter { it.value == "Session" }.keys),
                    SessionDao.Properties.IsActive.eq(true)
                )
                .orderAsc(SessionDao.Properties.StartTime)
                .list()

        if (sessions.isNullOrEmpty()) return

        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
        if (inflater == null) return

        val newTitle = getString(R.string.RelatedSessionsHeader).replace("[Sessions]", EventTerminologyHelper.getSessionName(ESApp.instance, TerminologyStyle.COLLECTIVE), false)
        binding.sessionsHeader.showText(newTitle)

        binding.sessionsItemsContainer.show()
        binding.sessionsItemsContainer.removeAllViews()

        //Get the proper section label while we're at it.
        val db = ESApp.instance.daoSession
        // When the event's navigation has a schedule entry, its title replaces the generic header
        // so the section matches the app's menu naming.
        val navSchedule = db.navMenuItemDao.queryBuilder()
            .where(NavMenuItemDao.Properties.EventId.eq(ESApp.instance.selectedEvent?.id ?: 0), NavMenuItemDao.Properties.Href.eq("screen://schedule"))
            .unique()

        if (navSchedule != null) binding.sessionsHeader.text = navSchedule.title

        //Create a pair of DateFormat items because we need full details for the cell.
        val dfDate = DateFormat.getDateInstance(DateFormat.MEDIUM)
        val dfTime = DateFormat.getTimeInstance(DateFormat.SHORT)

        //Use the item's override time zone if defined, the default time zone otherwise.
        val timeZone = overrideTimeZone ?: defaultTimeZone
        Timber.v("Time zone for related sessions: ${timeZone.displayName}")
        dfDate.timeZone = timeZone
        dfTime.timeZone = timeZone

        val parentSessionDataSource = LongSparseArray<String>()
        // The parent ids of all related sessions are collected, and one query loads their active
        // rows into a map from id to name for the Child labels.
        val parentSessionIds = sessions.map { it.parentSessionId }.toHashSet()

        val parentSessions = ESApp.instance.daoSession.sessionDao.queryBuilder()
            .where(SessionDao.Properties.EventId.eq(selectedEvent.id),
                SessionDao.Properties.IsActive.eq(true),
                SessionDao.Properties.Id.`in`(parentSessionIds))
            .list()
            .map { Pair(it.id, it.name) }

        for (pair in parentSessions) { parentSessionDataSource.put(pair.first, pair.second) }

        //Identify the list of featured items for display.
        val featuredItems = getFeaturedSessions(sessions)

        for (session in sessions) {
            try {
                //Determine whether the user can access this session, and whether it should be listed at all.
                var canAccess = true
                var isListed = true
                // A session is restricted only when its visibility is set, is not "Visible", and
                // it has access requirements. For example, with requirements ["Staff"] and no
                // Staff role, a "Hidden" session is left out, while any other restricted
                // visibility is listed but locked.
                if (!session.visibility.isNullOrBlank() && !session.visibility.equals("Visible", true)
                    && !session.accessRequirements.isNullOrBlank()) {
                    try {
                        val requirements = JSONArray(session.accessRequirements)
                        if (requirements.length() > 0) {
                            canAccess = false
                            isListed = !session.visibility.equals("Hidden", true)
                            for (index in 0 until requirements.length()) {
                                // Holding any one of the listed roles is enough to unlock the
                                // session and to list it.
                                if (userRoles.contains(Tools.optString(requirements, index))) {
                                    canAccess = true
                                    isListed = true
                                    break
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // If the requirements are not a valid JSON array, the defaults stay in
                        // place and the session is listed and open.
                        Timber.e(e, "Failed to check user roles against restricted item ${session.name}")
                    }
                }
                if (!isListed) continue

                //Create the cell and give it its id value.
                val inflated = inflater.inflate(R.layout.listitem_related_session, binding.sessionsItemsContainer, false)
                val view = inflated as RelativeLayout

                val toggle = view.findViewById<ImageView>(R.id.sessionToggle)
                val lock = view.findViewById<ImageView>(R.id.lock)

                val sessionName = view.findViewById<TextView>(R.id.sessionName)
                val sessionDate = view.findViewById<TextView>(R.id.sessionDate)
                val sessionLocation = view.findViewById<TextView>(R.id.sessionLocation)
                val sessionRelationship = view.findViewById<TextView>(R.id.sessionRelationship)
                val childSessionCount = view.findViewById<TextView>(R.id.childSessionCount)
                val featured = view.findViewById<TextView>(R.id.featured)
                val disclosure = view.findViewById<ImageView>(R.id.disclosure)

                view.isFocusable = true
                view.setTag(R.id.scheduleListItemId, session.id)

                //Set up the interaction listener.
                view.setOnClickListener {
                    try {
                        if (canAccess) {
                            openSessionDetails(session.id)
                        }
                        else {
                            // The session's own locked-item instructions win; otherwise the
                            // event's instructions are passed to the access-denied UI.
                            val instructions = if (!session.lockedItemInstructions.isNullOrBlank()) session.lockedItemInstructions else selectedEvent.lockedItemInstructions
                            openAccessDeniedUI(session.name, instructions)
                        }
                    } catch (e: Exception) {
                        Timber.w(e, "Unable to open session")
                        getActivity()?.toast(getString(R.string.ErrorUnableToLoadAsset).replace("[resource]", EventTerminologyHelper.getResourceName(ESApp.instance, TerminologyStyle.SINGULAR).lowercase(Locale.getDefault())), Toast.LENGTH_LONG)
                    }
                }

                val sessionNameText = session.name
                // The parent and ordinary session icons differ, and the lock icon's tint follows
                // the same selected or unselected state as the toggle.
                if (session.relationshipType == "Parent") {
                    if (session.interestLevel != null && session.interestLevel == 1) {
                        toggle.setImageDrawable(parentSessionSelected)
                        if (!canAccess) lock.setImageDrawable(lockSelected)
                    } else {
                        toggle.setImageDrawable(parentSessionUnselected)
                        if (!canAccess) lock.setImageDrawable(lockUnselected)
                    }
                }
                else {
                    if (session.interestLevel != null && session.interestLevel == 1) {
                        toggle.setImageDrawable(sessionSelected)
                        if (!canAccess) lock.setImageDrawable(lockSelected)
                    } else {
                        toggle.setImageDrawable(sessionUnselected)
                        if (!canAccess) lock.setImageDrawable(lockUnselected)
                    }
                }
                lock.showIfNot(canAccess)

                //Set up the tags to the ID values for the sessions. Allows us to use these to get the data when toggling.
                toggle.setTag(R.id.scheduleListItemId, session.id)
                toggle.setTag(R.id.scheduleListItemIsSelected, session.interestLevel)
                if (session.relationshipType == "Parent") {
                    // Changing a parent asks for confirmation, because on confirm it also sets
                    // every active, visible child of that parent to the same level.
                    toggle.setOnClickListener { view ->
                        val activity = getActivity() ?: return@setOnClickListener
                        try {
                            val sessionId = view.getTag(R.id.scheduleListItemId) as Long
                            val oldLevel = view.getTag(R.id.scheduleListItemIsSelected) as Int
                            val newLevel = if (oldLevel == 0) 1 else 0

                            val message = if (oldLevel == 1) resources.getString(R.string.RemoveChildSessions) else resources.getString(R.string.AddChildSessions)
                            // The message fills [sub-sessions] with the collective child-session
                            // term and [parentSessionName] with this session's name.
                            val messageWithContext = message.replace("[sub-sessions]", childSessionsLabel).replace("[parentSessionName]", sessionNameText)
                            val yesButtonText = if (oldLevel == 1) R.string.Remove else R.string.Add
                            val imageView = view as ImageView
                            AlertDialog.Builder(activity)
                                .setMessage(messageWithContext)
                                .setNegativeButton(R.string.Cancel) { _, _ -> }
                                .setPositiveButton(yesButtonText) { _, _ ->
                                    updateSessionSelection(sessionId, newLevel)
                                    updateChildSessionSelections(sessionId, newLevel)
                                    imageView.setImageDrawable(if (newLevel == 1) parentSessionSelected else parentSessionUnselected)
                                    imageView.setTag(R.id.scheduleListItemIsSelected, newLevel)
                                    imageView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                                    // A full reload redraws every row so the child-selection
                                    // counts match the new state.
                                    loadDetails()
                                }
                                .show()
                        } catch (e: Exception) {
                            Timber.e(e, "Exception caught while attempting to update session selection")
                        }
                    }
                }
                else {
                    toggle.setOnClickListener { view ->
                        try {
                            val sessionId = view.getTag(R.id.scheduleListItemId) as Long
                            val oldLevel = view.getTag(R.id.scheduleListItemIsSelected) as Int
                            // Ordinary sessions flip between 0 and 1 at once and then reload, so
                            // parent rows recount their selected children.
                            val newLevel = if (oldLevel == 1) 0 else 1

                            updateSessionSelection(sessionId, newLevel)
                            (view as ImageView).setImageDrawable(if (newLevel == 1) sessionSelected else sessionUnselected)
                            view.setTag(R.id.scheduleListItemIsSelected, newLevel)
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                            loadDetails()
                        } catch (e: Exception) {
                            Timber.e(e, "Exception caught while attempting to update session selection")
                        }
                    }
                }


                //Set up the name, date, and location information
                sessionName.text = session.name
                // The text reads day of week, medium date, start time, dash, end time and zone
                // label. "&ndash;" becomes an en dash through fromHtml. A session with no start
                // time throws here, and the per-row catch skips that row.
                val sessionDateText = "${dfDayOfWeek.format(session.startTime)} ${dfDate.format(session.startTime)} ${dfTime.format(session.startTime)} &ndash; ${dfTime.format(session.endTime)} ${Tools.getTimeZoneLabel(timeZone, session.startTime!!)}"
                sessionDate.text = sessionDateText.fromHtml()

                if (session.location == null || session.location == "null") {
                    sessionLocation.hide()
                }
                else {
                    sessionLocation.text = session.location
                    sessionLocation.show()
                }

                // The label is the name of the session's featured tag from getFeaturedSessions,
                // drawn in the brand color.
                if (featuredItems.containsKey(session.id)) {
                    featured.show()
                    featured.text = featuredItems[session.id]
                    featured.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                    featured.setTextColor(brandingColor)
                }
                else {
                    featured.hide()
                }

                // Parents are labelled with the child-session term. Children are labelled with
                // their parent's name only when the parent is among the active parents loaded
                // above.
                if (session.relationshipType == "Parent") {
                    sessionRelationship.showText(childSessionsLabel)
                    sessionRelationship.setTextColor(brandingColor)
                } else if (session.relationshipType == "Child") {
                    val parentSessionName = parentSessionDataSource.get(session.parentSessionId)
                    if (!parentSessionName.isNullOrBlank()) {
                        val labelTemplate = resources.getString(R.string.ParentSessionIdentifier)
                        sessionRelationship.showText(labelTemplate.replace("[parentSessionName]", parentSessionName))
                        sessionRelationship.setTextColor(ContextCompat.getColor(activity, R.color.MaterialSecondaryTextColor))
                    }
                }

                if (session.relationshipType == "Parent") {
                    // Rebinding the prepared query lists this parent's active children. Applying
                    // removeHidden with the user's roles before counting means, for example, 5
                    // children with 2 selected fill the template with 2 and 5.
                    qryChildSessions?.setParameter(0, session.id)

                    val totalChildren = qryChildSessions?.list()?.removeHidden(userRoles) ?: mutableListOf()
                    val selectedChildren = totalChildren
                        .filter { it.interestLevel != null && it.interestLevel == 1 }
                    val selectedChildCount = selectedChildren.size

                    childSessionCount.show()
                    val labelTemplate = resources.getString(R.string.ChildSessionsSelected)
                    val childCountText = labelTemplate
                        .replace("[selectedChildrenCount]", selectedChildCount.toString())
                        .replace("[totalChildrenCount]", totalChildren.size.toString())
                        .replace("[sub-sessions]", childSessionsLabelLowercase)
                    childSessionCount.text = childCountText
                } else { childSessionCount.hide() }

                disclosure.setImageDrawable(disclosureArrow)

                binding.sessionsItemsContainer.addView(view)
            } catch (e: Exception) {
                // A failing row is logged and skipped while the rest of the list is still built.
                Timber.e(e, "Failed to add related session")
            }
        }

        binding.sessionsItemsContainer.configureDividers()
    }


    /** This method (re)populates the in-line list of speakers associated with this custom list item. */
    private fun loadRelatedSpeakers() {
        binding.speakersHeader.hide()
        binding.speakersItemsContainer.hide()

        // Speakers belong to an event, so without a selected event the section stays hidden.
        ESApp.instance.selectedEvent ?: return

        if (getItem()?.relatedItemIds.isNullOrBlank()) return

        //Build the related items lookup table if needed.
        if (!hasPopulatedRelatedItems) populateRelatedItemsLookup()

        //Return gracefully if the lookup table is empty...
        if (relatedItems.isNullOrEmpty()) return

        //Pull the related speaker details.
        val speakers =
            ESApp.instance.daoSession.speakerDao.queryBuilder()
                .where(
                    SpeakerDao.Properties.Id.`in`(relatedItems.filter { it.value == "Speaker" }.keys),
                    SpeakerDao.Properties.IsActive.eq(true))
                .list()

        if (speakers.isNullOrEmpty()) return

        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
        if (inflater == null) return

        val newTitle = getString(R.string.RelatedSpeakersHeader).replace("[Speakers]", EventTerminologyHelper.getSpeakerName(ESApp.instance, TerminologyStyle.COLLECTIVE))
        binding.speakersHeader.showText(newTitle)

        binding.speakersItemsContainer.show()
        binding.speakersItemsContainer.removeAllViews()

        //Get the proper section label while we're at it.
        val db = ESApp.instance.daoSession
        val navSpeakers = db.navMenuItemDao.queryBuilder()
            .where(NavMenuItemDao.Properties.EventId.eq(ESApp.instance.selectedEvent?.id ?: 0),
                NavMenuItemDao.Properties.Href.eq("screen://speakers"))
            .unique()
        if (navSpeakers != null) binding.speakersHeader.text = navSpeakers.title

        for (speaker in speakers) {
            try {
                //Create the cell and give it its id value.
                val inflated = inflater.inflate(R.layout.listitem_related_speaker, binding.speakersItemsContainer, false)
                val view = inflated as RelativeLayout

                val photo = view.findViewById<AvatarLayout>(R.id.photo)
                val name = view.findViewById<TextView>(R.id.name)
                val title = view.findViewById<TextView>(R.id.title)
                val company = view.findViewById<TextView>(R.id.company)
                val disclosure = view.findViewById<ImageView>(R.id.disclosure)

                photo.setAvatar(speaker.photoUrl, speaker.firstName, speaker.lastName, brandingColor)

                // A blank display name, or the text "null", falls back to "first last".
                name.text = if (speaker.name.isNullOrBlank() || speaker.name == "null") { "${speaker.firstName} ${speaker.lastName}" } else { speaker.name }

                if (speaker.title.isNullOrBlank() || speaker.title == "null") title.hide()
                else {
                    title.text = speaker.title
                    title.show()
                }

                if (speaker.company.isNullOrBlank() || speaker.company == "null") company.hide()
                else {
                    company.text = speaker.company
                    company.show()
                }

                disclosure.setImageDrawable(disclosureArrow)

                view.isFocusable = true
                // The listener reads the speaker id from the row's tag at click time; the tag is
                // set just after, before any click can happen.
                view.setOnClickListener { view ->
                    val speakerId = view.getTag(R.id.itemId) as? Long
                    speakerId?.let { openSpeakerDetails(it) }
                }
                view.setTag(R.id.itemId, speaker.id)

                binding.speakersItemsContainer.addView(view)
            } catch (e: Exception) {
                Timber.e(e, "Failed to add related speaker")
            }
        }

        binding.speakersItemsContainer.configureDividers()
    }


    /** This method (re)populates the in-line list of exhibitors associated with this custom list item. */
    private fun loadRelatedExhibitors() {
        binding.exhibitorsHeader.hide()
        binding.exhibitorsItemsContainer.hide()

        ESApp.instance.selectedEvent ?: return

        if (getItem()?.relatedItemIds.isNullOrBlank()) return

        //Build the related items lookup table if needed.
        if (!hasPopulatedRelatedItems) populateRelatedItemsLookup()

        //Return gracefully if the lookup table is empty...
        if (relatedItems.isNullOrEmpty()) return

        //Look up the related exhibitors.
        val exhibitors =
            ESApp.instance.daoSession.exhibitorDao.queryBuilder()
                .where(ExhibitorDao.Properties.Id.`in`(relatedItems.filter { it.value == "Exhibitor" }.keys),
                    ExhibitorDao.Properties.IsActive.eq(true))
                .list()

        if (exhibitors.isNullOrEmpty()) return

        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
        if (inflater == null) return

        val exhibitorHeaderReplacement = getString(R.string.RelatedExhibitorsHeader).replace("[Exhibitors]", EventTerminologyHelper.getExhibitorName(ESApp.instance, TerminologyStyle.COLLECTIVE))
        binding.exhibitorsHeader.showText(exhibitorHeaderReplacement)

        binding.exhibitorsItemsContainer.show()
        binding.exhibitorsItemsContainer.removeAllViews()

        //Get the proper section label while we're at it.
        val db = ESApp.instance.daoSession
        val navExhibitors = db.navMenuItemDao.queryBuilder()
            .where(NavMenuItemDao.Properties.EventId.eq(ESApp.instance.selectedEvent?.id ?: 0), NavMenuItemDao.Properties.Href.eq("screen://exhibitors"))
            .unique()
        if (navExhibitors != null) binding.exhibitorsHeader.text = navExhibitors.title

        //Identify the list of featured items for display.
        val featuredItems = getFeaturedExhibitors(exhibitors)

        for (exhibitor in exhibitors) {
            try {
                //Create the cell and give it its id value.
                val inflated = inflater.inflate(R.layout.listitem_related_exhibitor, binding.exhibitorsItemsContainer, false)
                val view = inflated as RelativeLayout

                val toggle = view.findViewById<ImageView>(R.id.exhibitorToggle)
                val name = view.findViewById<TextView>(R.id.exhibitorName)
                val details = view.findViewById<TextView>(R.id.exhibitorDetails)
                val featured = view.findViewById<TextView>(R.id.featured)

                // Interest levels are 0 for unselected, 1 for selected and 2 for visited; null and
                // any other value show as unselected.
                when (exhibitor.interestLevel) {
                    1 -> toggle.setImageDrawable(exhibitorSelected)
                    2 -> toggle.setImageDrawable(exhibitorVisited)
                    else -> toggle.setImageDrawable(exhibitorUnselected)
                }

                //Set up the tags to the ID values for the exhibitors. Allows us to use these to get the data when toggling.
                toggle.setTag(R.id.exhibitorListItemExhibitorId, exhibitor.id)
                toggle.setTag(R.id.exhibitorListItemInterestLevel, exhibitor.interestLevel ?: 0)

                toggle.setOnClickListener { view ->
                    try {
                        val exhibitorId = view.getTag(R.id.exhibitorListItemExhibitorId) as Long
                        val oldLevel = view.getTag(R.id.exhibitorListItemInterestLevel)

                        val oldInterestLevel = (oldLevel as? Int) ?: 0
                        // Each tap moves one step along 0, 1, 2 and back to 0. A level outside
                        // that range, such as 3 or -1, restarts at 0.
                        val newLevel: Int = if (oldInterestLevel >= 2 ||  oldInterestLevel < 0) 0 else oldInterestLevel + 1

                        updateExhibitorSelection(exhibitorId = exhibitorId, interestLevel = newLevel)

                        when (newLevel) {
                            1 -> (view as? ImageView)?.setImageResource(R.drawable.exhibitor_selected)
                            2 -> (view as? ImageView)?.setImageResource(R.drawable.exhibitor_visited)
                            else -> (view as? ImageView)?.setImageResource(R.drawable.exhibitor_unselected)
                        }

                        view.setTag(R.id.exhibitorListItemInterestLevel, newLevel)
                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    } catch (e: Exception) {
                        Timber.e(e, "Exception caught while attempting to update exhibitor selection")
                    }
                }

                //Set up the main view.
                name.text = exhibitor.name

                if (exhibitor.booth.isNullOrBlank() || exhibitor.booth == "null") {
                    details.makeInvisible()
                }
                else {
                    // [Booth] is filled with the event's term for booth and [boothNumber] with
                    // this exhibitor's booth.
                    details.text = getString(R.string.ExhibitorBooth).replace(
                        "[Booth]",
                        EventTerminologyHelper.getExhibitorPropertyBooth(
                            ESApp.instance
                        )).replace("[boothNumber]", exhibitor.booth!!)
                    details.show()
                }

                if (featuredItems.containsKey(exhibitor.id)) {
                    featured.show()
                    featured.text = featuredItems[exhibitor.id]
                    featured.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                    featured.setTextColor(brandingColor)
                }
                else {
                    // Exhibitors without a featured tag can still show the older fixed label when
                    // their isFeatured flag is true.
                    val isFeatured = exhibitor.isFeatured
                    if (isFeatured != null) {
                        if (isFeatured) {
                            featured.setText(R.string.ExhibitorOldFeaturedLabel)
                            featured.show()
                        } else featured.hide()
                    }
                    else featured.hide()
                }

                view.isFocusable = true
                view.setOnClickListener { view ->
                    val exhibitorId = view.getTag(R.id.itemId) as? Long
                    exhibitorId?.let { openExhibitorDetails(it) }
                }
                view.setTag(R.id.itemId, exhibitor.id)

                binding.exhibitorsItemsContainer.addView(view)
            } catch (e: Exception) {
                Timber.e(e, "Failed to add related exhibitor")
            }
        }

        binding.exhibitorsItemsContainer.configureDividers()
    }


    /** This method (re)populates the in-line list of custom list items associated with this custom list item.*/
    private fun loadRelatedCustomItems() {
        if (getItem()?.relatedItemIds.isNullOrBlank()) return

        //Build the related items lookup table if needed.
        if (!hasPopulatedRelatedItems) populateRelatedItemsLookup()

        //Return gracefully if the lookup table is empty...
        if (relatedItems.isNullOrEmpty()) return

        // Only ids typed "Custom" are passed on, and the base class draws them into the shared
        // custom items container.
        val customItemIds = relatedItems.filter { it.value == "Custom" }.keys.toList()
        super.loadRelatedCustomItems(binding.customItemsContainer, customItemIds, "Custom")
    }

    /** This method checks the custom list related items and populates the lookup table when necessary.*/
    private fun populateRelatedItemsLookup() {
        try {
            // The related ids are parsed the same way as handout ids: the "|" separated parts that
            // are not numbers are dropped.
            val relatedItemIds: List<Long>? = if (getItem() != null && !getItem()?.relatedItemIds.isNullOrBlank()) {
                getItem()?.relatedItemIds?.split("|")?.mapNotNull { it.toLongOrNull() }
            }
            else null

            // An empty map, marked as populated, makes every related loader return at its
            // isNullOrEmpty check.
            if (relatedItemIds.isNullOrEmpty()) {
                //Make sure that the related cache table is clear, since we have no related items
                this.relatedItems = HashMap<Long, String>()
                this.hasPopulatedRelatedItems = true
                return
            }

            //Get the table of pre-known relationships so that we don't have to hit the table which stores this item.
            val eventItemTypeDao = ESApp.instance.daoSession.eventItemTypeDao
            // Types already stored in EventItemType are taken as they are, and only the remaining
            // ids need counting against each table.
            val knownItemTypes = eventItemTypeDao.queryBuilder()
                .where(EventItemTypeDao.Properties.ItemId.`in`(relatedItemIds))
                .list()

            //Determine which ones we need to query, just so we don't have to query EVERY table.
            val relatedItemIdsToQuery = relatedItemIds.filter { it !in knownItemTypes.map { it.itemId } }

            //Fill up our data source with items we're already aware of.
            this.relatedItems = HashMap(knownItemTypes.associate { it.itemId to it.itemType })

            //Perform the lookup to identify the items associated with which there are no known relationships.
            if (relatedItemIdsToQuery.isNotEmpty()) {
                val eventItemTypes = ArrayList<EventItemType>()

                // Each count query is built once with a placeholder id of 0, then rebound with
                // setParameter for every id being checked.
                val qryCountSession = ESApp.instance.daoSession.sessionDao.queryBuilder()
                    .where(SessionDao.Properties.Id.eq(0))
                    .buildCount()
                val qryCountSpeaker = ESApp.instance.daoSession.speakerDao.queryBuilder()
                    .where(SpeakerDao.Properties.Id.eq(0))
                    .buildCount()
                val qryCountExhibitor = ESApp.instance.daoSession.exhibitorDao.queryBuilder()
                    .where(ExhibitorDao.Properties.Id.eq(0))
                    .buildCount()
                val qryCountCustomItem = ESApp.instance.daoSession.customListItemDao.queryBuilder()
                    .where(CustomListItemDao.Properties.Id.eq(0))
                    .buildCount()
                val qryCountHandout = ESApp.instance.daoSession.tenantResourceDao.queryBuilder()
                    .where(TenantResourceDao.Properties.Id.eq(0))
                    .buildCount()

                // The tables are checked in a fixed order and the first match wins: session,
                // speaker and exhibitor when an event is selected, then custom items, then tenant
                // resources when an organization is selected. An id found in none of them gets no
                // entry.
                for (relatedItemId in relatedItemIdsToQuery) {
                    if (ESApp.instance.selectedEvent != null) {
                        qryCountSession.setParameter(0, relatedItemId)
                        if (qryCountSession.count() > 0) {
                            eventItemTypes.add(EventItemType(relatedItemId, "Session"))
                            this.relatedItems[relatedItemId] = "Session"
                            continue
                        }

                        qryCountSpeaker.setParameter(0, relatedItemId)
                        if (qryCountSpeaker.count() > 0) {
                            eventItemTypes.add(EventItemType(relatedItemId, "Speaker"))
                            this.relatedItems[relatedItemId] = "Speaker"
                            continue
                        }

                        qryCountExhibitor.setParameter(0, relatedItemId)
                        if (qryCountExhibitor.count() > 0) {
                            eventItemTypes.add(EventItemType(relatedItemId, "Exhibitor"))
                            this.relatedItems[relatedItemId] = "Exhibitor"
                            continue
                        }
                    }

                    qryCountCustomItem.setParameter(0, relatedItemId)
                    if (qryCountCustomItem.count() > 0) {
                        eventItemTypes.add(EventItemType(relatedItemId, "Custom"))
                        this.relatedItems[relatedItemId] = "Custom"
                        continue
                    }

                    if (ESApp.instance.selectedOrg != null) {
                        qryCountHandout.setParameter(0, relatedItemId)
                        if (qryCountHandout.count() > 0) {
                            eventItemTypes.add(EventItemType(relatedItemId, "Handout"))
                            this.relatedItems[relatedItemId] = "Handout"
                        }
                    }
                }

                // Saving the newly found types lets later lookups for the same ids skip the count
                // queries.
                if (eventItemTypes.isNotEmpty()) eventItemTypeDao.insertOrReplaceInTx(eventItemTypes)
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to populate related items lookup table")
        }
    }

    // Methods for opening the various detail pages. Sets up the required extras.
    /**
     * Starts Activity to view [Session] details.
     * @param sessionId Session DB ID
     */
    private fun openSessionDetails(sessionId: Long?) {
        if (activity == null) return

        // The cast to Serializable? selects the putExtra overload that takes Serializable, so a
        // nullable Long can be passed.
        startActivity(Intent(activity, SessionDetailActivity::class.java)
            .putExtra("SessionID", sessionId as Serializable?))
    }


    /**
     * Starts Activity to view speaker details.
     * @param speakerId Speaker DB ID
     */
    private fun openSpeakerDetails(speakerId: Long?) {
        if (activity == null) return

        startActivity(Intent(activity, SpeakerDetailActivity::class.java)
            .putExtra("SpeakerID", speakerId as Serializable?))
    }

    /**
     * Starts Activity to view exhibitor details.
     * @param exhibitorId Exhibitor DB ID
     */
    private fun openExhibitorDetails(exhibitorId: Long?) {
        if (activity == null) return

        startActivity(Intent(activity, ExhibitorDetailActivity::class.java)
            .putExtra("ExhibitorID", exhibitorId as Serializable?))
    }

    /**
     * This method returns a map of the featured tags for each session.
     * @param sessions Collection of Sessions to process
     */
    private fun getFeaturedSessions(sessions: List<Session>): Map<Long, String> {
        // For each entity, the first tag whose group role is "featured" supplies the label, and
        // the loop breaks after it; entities with no such tag get no entry in the map.
        val dataStore = HashMap<Long, String>()
        val tagDao = ESApp.instance.daoSession.tagDao

        for (session in sessions) {
            //Retrieve the tags and check to see if they've got any featured tags to them.
            val tags = session.getTags()

            for (tag in tags) {
                val tagInstance = tagDao.load(tag.tagId)
                if (tagInstance != null) {
                    try {
                        val group: TagGroup? = tagInstance.tagGroup
                        if (group != null && group.role != null && group.role == "featured") {
                            // For example, a session tagged with "Keynote" in a group whose role
                            // is "featured" maps its id to "Keynote".
                            dataStore.put(session.id!!, tagInstance.name)
                            break
                        }
                    } catch (e: Exception) {
                        Timber.w(e, "Unable to check tag featured status")
                        continue
                    }
                }
            }
        }
        return dataStore
    }


    /**
     * This method returns a map of the featured tags for each exhibitor.
     * @param exhibitors Collection of Exhibitors to process
     */
    private fun getFeaturedExhibitors(exhibitors: List<Exhibitor>): Map<Long, String> {
        val dataStore = HashMap<Long, String>()
        val tagDao = ESApp.instance.daoSession.tagDao

        for (exhibitor in exhibitors) {
            //Retrieve the tags and check to see if they've got any featured tags to them.
            val tags = exhibitor.getTags()

            for (tag in tags) {
                val tagInstance = tagDao.load(tag.tagId)
                if (tagInstance != null) {
                    try {
                        val group = tagInstance.tagGroup
                        if (group != null && group.role != null && group.role == "featured") {
                            dataStore.put(exhibitor.id, tagInstance.name)
                            break
                        }
                    } catch (e: Exception) {
                        Timber.w(e, "Unable to check tag featured status")
                        continue
                    }
                }
            }
        }
        return dataStore
    }

    /**
     * Updates a session's selection state.
     * @param sessionId Session DB ID
     * @param interestLevel interest level (0-normal, 1-selected)
     */
    private fun updateSessionSelection(sessionId: Long, interestLevel: Int) {
        val selectedEvent = ESApp.instance.selectedEvent ?: return
        // The app object stores the level for this session within the selected event; without a
        // selected event nothing is written.
        ESApp.instance.updateSessionFlag(sessionId, selectedEvent.id!!, interestLevel)
    }

    /**
     * Updates a session's child session selection state.
     * @param parentSessionId The ID of the parent session ID whose child-sessions should be toggled.
     * @param interestLevel Interest level (0-normal, 1-selected)
     */
    private fun updateChildSessionSelections(parentSessionId: Long, interestLevel: Int) {
        val selectedEvent = ESApp.instance.selectedEvent ?: return

        // Active children of the parent are loaded, reduced with removeHidden using the user's
        // roles, and updated in one bulk call.
        val resultList = ESApp.instance.daoSession.sessionDao
            .queryBuilder()
            .where(SessionDao.Properties.ParentSessionId.eq(parentSessionId),
                SessionDao.Properties.IsActive.eq(true))
            .list()

        ESApp.instance.bulkUpdateSessionFlags(resultList.removeHidden(userRoles),
            parentSessionId,
            selectedEvent.id!!,
            interestLevel)
    }

    /** Updates an exhibitor's selection state. */
    private fun updateExhibitorSelection(exhibitorId: Long, interestLevel: Int) {
        val selectedEvent = ESApp.instance.selectedEvent ?: return
        // The level written here is the 0, 1 or 2 value cycled by the exhibitor toggle.
        ESApp.instance.updateExhibitorFlag(exhibitorId, selectedEvent.id!!, interestLevel)
    }


    /** Menu Item handling. */
    private fun updateMenuItems() {
        // The calendar entry is shown only for items with a start time; before the menu exists
        // this does nothing.
        menu?.findItem(R.id.addToCalendar)?.showIf(getItem()?.startTime != null)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.custom_list_item_detail, menu)
        this.menu = menu

        // The item may already be loaded when the menu is created, so the visibility is applied
        // here as well.
        updateMenuItems()

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.shareAsText) {
            // Passing null starts the format prompt rather than sharing right away.
            shareText(null)
            return true
        }
        else if (item.itemId == R.id.addToCalendar) {
            shareCalendarEvent()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun shareText(textFormat: TextFormat?) {
        val activity = activity ?: return
        val item = getItem() ?: return

        // The first call asks for a format. The positive button re-enters with HTML, the negative
        // button with PLAINTEXT, and the neutral button does nothing.
        if (textFormat == null) {
            if (fragmentManager == null) {
                getActivity()?.toast(R.string.ErrorFailedToExport)
                return
            }
            val fragmentManager = fragmentManager ?: return

            val dialog = ShareFormatDialog()
            dialog.setListener(object: MultiButtonDialogFragmentListener {
                override fun onPositiveActionSelected() {
                    shareText(TextFormat.HTML)
                }
                override fun onNegativeActionSelected() {
                    shareText(TextFormat.PLAINTEXT)
                }
                override fun onNeutralActionSelected() { }
            })
            dialog.show(fragmentManager, "YesNoDialogFragment")
            return
        }

        // The exported dates use the event's zone when one is set and the device zone otherwise,
        // with a full date and a short time.
        val dfDate = SimpleDateFormat.getDateInstance(DateFormat.FULL)
        val dfTime = SimpleDateFormat.getTimeInstance(DateFormat.SHORT)
        val selectedEvent = ESApp.instance.selectedEvent
        if (selectedEvent != null) {
            if (selectedEvent.timeZone != null) {
                dfDate.timeZone = selectedEvent.timeZone
                dfTime.timeZone = selectedEvent.timeZone
            }
            // Analytics are logged for each of the selected event and organization, so both are
            // logged when both are set.
            Analytics.logEvent_shared_content(null, selectedEvent, "Custom", "summary")
        }

        val selectedOrg = ESApp.instance.selectedOrg
        if (selectedOrg != null) {
            Analytics.logEvent_shared_content(selectedOrg, null, "Custom", "summary")
        }

        val exporter = CustomListItemExporter(activity)
        val data = exporter.export(item, textFormat, null, dfDate, dfTime)

        val text = data.toString()
        val i = Intent()
        i.action = Intent.ACTION_SEND
        // The MIME type follows the chosen format so receiving apps can handle HTML differently
        // from plain text.
        if (textFormat == TextFormat.HTML) { i.type = "text/html" }
        else { i.type = "text/plain" }
        i.putExtra(Intent.EXTRA_TEXT, text)
        try {
            startActivity(Intent.createChooser(i, getString(R.string.MenuItemShareAsSummary)))
        } catch (e: Exception) {
            // Any failure to start the chooser is logged and reported with the export-too-large
            // message.
            Timber.e(e, "Failed to export custom content item summary")
            getActivity()?.toast(R.string.ErrorExportTooLargeFatal)
        }
    }

    /** Exports the custom content list item as a calendar event. */
    private fun shareCalendarEvent() {
        val activity = activity ?: return
        val item = getItem() ?: return

        val exporter = CustomListItemExporter(activity)
        // CustomListItemExporter builds the calendar intent from the item, which is then offered
        // through a chooser.
        val intent = exporter.exportCalendarEvent(item)

        val selectedEvent = ESApp.instance.selectedEvent
        if (selectedEvent != null) { Analytics.logEvent_shared_content(null, selectedEvent, "Custom", "calendar event") }

        val selectedOrg = ESApp.instance.selectedOrg
        if (selectedOrg != null) { Analytics.logEvent_shared_content(selectedOrg, null, "Custom", "calendar event") }
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.MenuItemShareAsEvent)))
        } catch (ve: Exception) {
            // If starting the chooser fails, the user is told a needed feature is missing.
            activity.toast(R.string.ErrorMissingFeature, Toast.LENGTH_LONG)
        }
    }

    // Mutator method for changing items in this fragment.
    /** Changes the custom list item the fragment shows and scrolls back to the top.*/
    @JvmName("changeItemId") // beside the now public property's own setter
    fun setItemId(itemId: Long) {
        // Assigning the property runs its setter, which already drops the cached item and the
        // related lookup. This method reads binding directly, so it needs a live view, and the
        // screen changes only when loadDetails runs next.
        this.itemId = itemId
        this._item = null
        binding.scrollView.scrollTo(0, 0)
    }

    /** Used to trigger refresh operations. */
    private inner class UpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            activity ?: return

            // An id of 0 means the broadcast does not name that scope. A named event or tenant
            // must match the current selection; for example, EventID 7 while event 9 is selected
            // is ignored.
            val bundleEventID = intent.getLongExtra("EventID", 0)
            val bundleTenantID = intent.getLongExtra("TenantID", 0)
            val selectedEvent: Event? = ESApp.instance.selectedEvent
            val selectedOrg = ESApp.instance.selectedOrg

            if (bundleEventID != 0L) {
                if (selectedEvent == null || selectedEvent.id != bundleEventID) return
            }
            if (bundleTenantID != 0L) {
                if (selectedOrg == null || selectedOrg.id != bundleTenantID) return
            }

            // Only broadcasts carrying Success set to true trigger a reload; a missing extra
            // counts as false.
            if (intent.getBooleanExtra("Success", false)) {
                loadDetails()
            }
        }
    }
}
