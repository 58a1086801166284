/*
 * Shows the selected event's active floorplans as a list grouped by area, and opens the one the
 * user taps. Each time the fragment resumes, setUpView loads the Sessions, Exhibitors and Other
 * plans, sorts them with MapsComparator and marks each one's place in its group. It then hands the
 * shared listItems list to MapsAdapter, which draws section headers and stores each plan's path,
 * URL and type as tags on its row. A tap reads those tags back. "Dynamic" plans go to
 * openDynamicMap, which adds booth numbers for the exhibitors given in the arguments to the URL
 * and opens WebViewActivity. Other plans go to openStaticMap, which opens the local file through
 * FileProvider.
 */
package com.telrerix.eventsential.fragment

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.FileProvider

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.databinding.FragmentMapsBinding
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.greendao.Floorplan
import com.telrerix.eventsential.greendao.dao.ExhibitorDao
import com.telrerix.eventsential.greendao.dao.FloorplanDao
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools

import java.io.File
import java.util.Collections

import timber.log.Timber

class MapsFragment : BaseFragment() {
    private var _binding: FragmentMapsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * NullPointerException through the !! operator.
     */
    private val binding get() = _binding!!

    /**
     * Created on the first non-empty setUpView and kept afterwards; later rebuilds only notify it,
     * because it holds the same listItems instance.
     */
    private var adapter: MapsAdapter? = null
    /**
     * Loaded in onActivityCreated and tinted in onResume; every row's arrow gets this one
     * instance, and it stays null if the fragment had no activity.
     */
    private var disclosureDrawable: Drawable? = null

    /**
     * Owned by the fragment and passed by reference to MapsAdapter; setUpView clears and refills
     * it in place so the adapter sees each rebuild.
     */
    private val listItems = ArrayList<GroupedListItem<Floorplan>>()

    private var mapType = "Exhibitors"
    private var mapIds = arrayOf<String>()
    /**
     * Filled from the "ExhibitorID" argument; openDynamicMap only highlights booths of these
     * exhibitors, and the set drops duplicate IDs.
     */
    private val exhibitorIds = HashSet<Long>()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
        val args = arguments
        if (args != null) {
            //If there is an issue with the supply of a map, then default to an exhibitor map
            mapType = args.getString("FloorplanType") ?: ""
            if (mapType.isBlank()) {
                mapType = "Exhibitors"
            }
            mapIds = args.getStringArray("MapIds") ?: arrayOf()
            // A missing "ExhibitorID" array leaves the set empty rather than failing.
            val exhibitorIdArg = args.getLongArray("ExhibitorID")
            if (exhibitorIdArg != null) {
                for (exhibitorId in exhibitorIdArg) {
                    exhibitorIds.add(exhibitorId)
                }
            }
        }
    }

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentMapsBinding.inflate(inflater, container, false)
        val view = binding.root
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        this.activity?.let { context ->
            disclosureDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_disclosure)
        } ?: kotlin.run {
            return
        }
    }

    override fun onStart() {
        super.onStart()
        ESApp.instance.selectedEvent?.let { selectedEvent ->
            Analytics.logView_maps(selectedEvent)
        }
    }

    override fun onResume() {
        super.onResume()
        // The tint is applied before the list is rebuilt, so arrows on rows built in setUpView use
        // the current branding colour.
        disclosureDrawable?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        // Rebuilding on every resume lets plans that changed while another screen was in front
        // show up here.
        setUpView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun setUpView() {
        this.activity?.let { context ->
            ESApp.instance.selectedEvent?.let { selectedEvent ->
                val daoSession = ESApp.instance.daoSession
                val floorplans = daoSession.floorplanDao

                val allMaps = ArrayList<Floorplan>()
                // Three separate queries keep the area order Sessions, Exhibitors, Other, each
                // sorted by name; inactive plans and plans with any other area are never loaded.
                allMaps.addAll(floorplans.queryBuilder()
                        .where(FloorplanDao.Properties.EventId.eq(selectedEvent.id),
                                FloorplanDao.Properties.Area.eq("Sessions"),
                                FloorplanDao.Properties.IsActive.eq(true))
                        .orderAsc(FloorplanDao.Properties.Name)
                        .list())
                allMaps.addAll(floorplans.queryBuilder()
                        .where(FloorplanDao.Properties.EventId.eq(selectedEvent.id),
                                FloorplanDao.Properties.Area.eq("Exhibitors"),
                                FloorplanDao.Properties.IsActive.eq(true))
                        .orderAsc(FloorplanDao.Properties.Name)
                        .list())
                allMaps.addAll(floorplans.queryBuilder()
                        .where(FloorplanDao.Properties.EventId.eq(selectedEvent.id),
                                FloorplanDao.Properties.Area.eq("Other"),
                                FloorplanDao.Properties.IsActive.eq(true))
                        .orderAsc(FloorplanDao.Properties.Name)
                        .list())

                // With no active plans, the list is hidden and only the empty-state view shows.
                if (allMaps.size == 0) {
                    binding.listView.hide()
                    binding.noItems.show()
                } else {
                    // Builds a display name per plan in query order; a null, blank or literal
                    // "null" name becomes "Map".
                    val names = ArrayList<String>()
                    for (thisMap in allMaps) {
                        val theName = thisMap.name
                        if (theName != null && !theName.isBlank() && theName != "null") {
                            names.add(theName)
                        } else {
                            names.add("Map")
                        }
                    }
                    // Sorting again puts names in case-insensitive order within each area, while
                    // keeping Sessions, Exhibitors, Other as the area order.
                    Collections.sort<Floorplan>(allMaps, MapsComparator())
                    listItems.clear()

                    //setup list groups
                    var previousGroup: String? = null
                    // A new group starts whenever the label differs from the previous plan's
                    // label. For example, Sessions A, Sessions B, Exhibitors C gives FIRST,
                    // MIDDLE, FIRST. Tools.terminatePreviousGroupIfNecessary runs before each new
                    // group and once after the loop, so the final group is handled too.
                    for (map in allMaps) {
                        val groupName: String = when (map.area) {
                            "Sessions" -> getString(R.string.MapTypeLabelSession)
                            "Exhibitors" -> getString(R.string.MapTypeLabelExhibitor)
                            else -> getString(R.string.MapTypeLabelOther)
                        }
                        if (!Tools.areBothNullOrEqual(previousGroup, groupName)) {
                            Tools.terminatePreviousGroupIfNecessary(listItems)
                            listItems.add(GroupedListItem(GroupedListItemType.FIRST_IN_GROUP, map))
                        } else {
                            listItems.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, map))
                        }
                        previousGroup = groupName
                    }
                    Tools.terminatePreviousGroupIfNecessary(listItems)

                    //populate list
                    if (adapter == null) {
                        adapter = MapsAdapter(context, R.layout.listitem_floorplan, listItems)
                        binding.listView.adapter = adapter
                    } else {
                        adapter?.notifyDataSetChanged()
                    }

                    // Replaced on every rebuild; it reads the path, URL and type that
                    // MapsAdapter.getView stored as tags on the tapped row.
                    binding.listView.onItemClickListener = AdapterView.OnItemClickListener { parent, v, position, id ->
                        val floorplanPath = v.getTag(R.id.floorplanListItemPath) as? String
                        val floorplanUrl = v.getTag(R.id.floorplanListItemUrl) as? String
                        val floorplanType = v.getTag(R.id.floorplanListItemType) as? String
                        val floorplanName = names[position]
                        try {
                            // A dynamic plan with a blank URL shows the error toast and never
                            // reaches openDynamicMap.
                            if (floorplanType == "Dynamic") {
                                if (floorplanUrl != null && floorplanUrl.isNotBlank()) {
                                    openDynamicMap(floorplanUrl, floorplanName)
                                } else {
                                    this.activity?.let { context ->
                                        context.toast(R.string.ErrorUnableToLoadMap)
                                    }
                                }
                            } else {
                                openStaticMap(floorplanPath, floorplanUrl, floorplanName)
                            }
                        } catch (exception: Exception) {
                            Timber.e(exception, "Could not open map")
                            this.activity?.let { context ->
                                context.toast(R.string.ErrorUnableToLoadMap)
                            }
                        }
                    }
                    binding.noItems.hide()
                    binding.listView.show()
                }
            } ?: kotlin.run {
                return
            }
        } ?: kotlin.run {
            return
        }
    }

    private fun openDynamicMap(url: String, name: String) {
        var realName = name
        this.activity?.let { context ->
            ESApp.instance.selectedEvent?.let { selectedEvent ->
                if (url.isEmpty()) {
                    context.toast(
                            getString(R.string.ErrorFailedToLoadExhibitorMap).replace("[exhibitors]",
                                    EventTerminologyHelper.getExhibitorName(context,
                                            EventTerminologyHelper.TerminologyStyle.COLLECTIVE),
                                    false))
                    return
                }
                // The title falls back to "Map" when the name is empty or the literal "null".
                if (realName.isEmpty() || realName == "null") {
                    realName = "Map"
                }
                try {
                    // Finds the one active dynamic Exhibitors plan of this event with exactly this
                    // URL; it needs floorplan.mapId to pick out booths, and an error from unique()
                    // is caught below.
                    val floorplan = ESApp.instance.daoSession.floorplanDao.queryBuilder()
                        .where(FloorplanDao.Properties.EventId.eq(selectedEvent.id),
                                FloorplanDao.Properties.Area.eq("Exhibitors"),
                                FloorplanDao.Properties.IsActive.eq(true),
                                FloorplanDao.Properties.Type.eq("Dynamic"),
                                FloorplanDao.Properties.Url.eq(url))
                        .unique()
                    // If no plan matches the URL, the exhibitor-map error is shown and nothing
                    // opens.
                    if (floorplan == null) {
                        context.toast(
                                getString(R.string.ErrorFailedToLoadExhibitorMap).replace("[exhibitors]",
                                        EventTerminologyHelper.getExhibitorName(context,
                                            EventTerminologyHelper.TerminologyStyle.COLLECTIVE),
                                        false))
                        return
                    }

                    var booths = ""
                    // Only active exhibitors of this event whose IDs came in through the arguments
                    // are considered.
                    val exhibitorsQueryBuilder = ESApp.instance.daoSession.exhibitorDao.queryBuilder()
                    exhibitorsQueryBuilder.where(ExhibitorDao.Properties.EventId.eq(selectedEvent.id),
                            ExhibitorDao.Properties.IsActive.eq(true),
                            ExhibitorDao.Properties.Id.`in`(exhibitorIds))
                    val exhibitors = ArrayList<Exhibitor>(exhibitorsQueryBuilder.list())
                    for (exhibitor in exhibitors) {
                        if (exhibitor.booths != null && exhibitor.booths.size > 0) {
                            for (booth in exhibitor.booths) {
                                // A booth counts only if its mapId is real (not null, blank or
                                // "null") and equals this plan's mapId, so booths on other maps
                                // are left out.
                                if (booth.mapId != null && booth.mapId.isNotBlank() && booth.mapId != "null" &&
                                        booth.mapId == floorplan.mapId) {
                                    booths += booth.booth + ","
                                }
                            }
                        }
                    }
                    // Removes the trailing comma, e.g. "A1,B2," becomes "A1,B2"; with no matching
                    // booths the parameter is sent empty.
                    booths = booths.trim(',')

                    val webViewIntent = Intent(context, WebViewActivity::class.java)
                    webViewIntent.putExtra("ContentType", "URL")
                    webViewIntent.putExtra("Title", realName)
                    if (url.contains("?")) {
                        webViewIntent.putExtra("URL", "$url&booths=$booths")
                    } else {
                        webViewIntent.putExtra("URL", "$url?booths=$booths")
                    }
                    startActivity(webViewIntent)
                } catch (exception: Exception) {
                    Timber.e(exception, "Could not open file")
                    context.toast(R.string.ErrorUnableToLoadMap)
                }
            } ?: kotlin.run {
                return
            }
        } ?: kotlin.run {
            return
        }
    }

    /**
     * Opens a file-based plan. An HTML or generic binary file is shown through its URL in
     * WebViewActivity; any other type goes to an external viewer through a FileProvider content
     * URI.
     */
    private fun openStaticMap(filePath: String?, url: String?, name: String) {
        this.activity?.let { context ->
            if (filePath != null && filePath.isNotBlank()) {
                val file = File(filePath)

                try {
                    // The authority must match the FileProvider declared for this package.
                    // getUriForFile throws IllegalArgumentException for files outside its
                    // configured paths, which the catch below turns into a toast.
                    val authority = ESApp.instance.packageName + ".fileprovider"
                    val uri: Uri? = FileProvider.getUriForFile(context, authority, file)
                    if (uri != null) {
                        val mime = context.contentResolver.getType(uri)
                        // For octet-stream or HTML files the web URL is used, not the file, with
                        // "Fit" set; if the URL is blank, nothing opens and no message is shown.
                        if (mime != null &&
                                (mime == "application/octet-stream" ||
                                mime == "text/html")) {
                            if (url != null && url.isNotBlank()) {
                                val i = Intent(context, WebViewActivity::class.java)
                                i.putExtra("URL", url)
                                i.putExtra("Title", name)
                                i.putExtra("Fit", true)
                                startActivity(i)
                            }
                        } else {
                            // The read-permission flag lets the receiving app open the content
                            // URI. If no app handles the type, startActivity throws, and the catch
                            // shows the missing-feature toast.
                            val i = Intent(Intent.ACTION_VIEW)
                            i.setDataAndTypeAndNormalize(uri, mime)
                            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            startActivity(i)
                        }
                    } else {
                        Timber.e("Unable to open map: file URI is null")
                    }
                } catch (exception: Exception) {
                    Timber.w(exception, "Unable to open map")
                    context.toast(getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG)
                }
            } else {
                //the floorplan is missing a file path
                Timber.e("Could not open static map: path and URL were both empty")
                // No file path means nothing can be opened, whatever the URL holds.
                context.toast(R.string.ErrorUnableToLoadMap)
            }
        } ?: kotlin.run {
            return
        }
    }

    /**
     * An inner class, so it can read the fragment's disclosureDrawable and call its getString for
     * section labels.
     */
    private inner class MapsAdapter internal constructor(private val ctx: Context, private val resource: Int, items: ArrayList<GroupedListItem<Floorplan>>) : ArrayAdapter<GroupedListItem<Floorplan>>(ctx, resource, items) {
        private val inflater: LayoutInflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // An empty placeholder view is returned for a missing item so that getView never
            // returns null.
            val groupedItem = getItem(position) ?: return View(context)
            val floorplan: Floorplan = groupedItem.item

            val view: LinearLayout
            // New rows inflate the layout into a LinearLayout wrapper; a recycled view that is not
            // a LinearLayout is replaced by an empty one.
            if (convertView == null) {
                view = LinearLayout(ctx)
                inflater.inflate(resource, view, true)
            } else {
                val tempView = convertView as? LinearLayout ?: return LinearLayout(ctx)
                view = tempView
            }

            //using viewHolders
            val viewHolder: MapViewHolder
            // The holder is cached on the row tag, so findViewById and the arrow drawable
            // assignment happen only once per row view.
            if (view.getTag(R.id.viewHolder) != null) {
                viewHolder = view.getTag(R.id.viewHolder) as MapViewHolder
            } else {
                //initialize and assign
                viewHolder = MapViewHolder(view.findViewById<View>(R.id.label) as TextView,
                        view.findViewById<View>(R.id.disclosure) as ImageView,
                        view.findViewById<View>(R.id.backgroundTop),
                        view.findViewById<View>(R.id.backgroundBottom),
                        view.findViewById<View>(R.id.divider),
                        view.findViewById<View>(R.id.sectionHeader) as TextView,
                        view.findViewById<View>(R.id.topPadding))
                viewHolder.arrow.setImageDrawable(disclosureDrawable)
                view.setTag(R.id.viewHolder, viewHolder)
            }

            //Set grouped background images
            Tools.setGroupedListItemViews(groupedItem.type, viewHolder.backgroundTop, viewHolder.backgroundBottom, viewHolder.divider, viewHolder.topPadding)

            //Set header
            if (groupedItem.type == GroupedListItemType.FIRST_IN_GROUP || groupedItem.type == GroupedListItemType.ONLY_ITEM_IN_GROUP) {
                // Uses the same area-to-label mapping as setUpView, so headers match the group
                // boundaries.
                val groupName: String = when (floorplan.area) {
                    "Sessions" -> this@MapsFragment.getString(R.string.MapTypeLabelSession)
                    "Exhibitors" -> this@MapsFragment.getString(R.string.MapTypeLabelExhibitor)
                    else -> this@MapsFragment.getString(R.string.MapTypeLabelOther)
                }
                viewHolder.sectionHeader.showText(groupName)
            } else {
                viewHolder.sectionHeader.hide()
            }

            //set name and tags
            val name = floorplan.name
            // The elvis binds looser than "+", so a null name shows the type plus " Map", e.g.
            // type "Static" gives "Static Map".
            viewHolder.label.text = name ?: floorplan.type + " Map"
            // These tags are set on every bind, so recycled rows never keep another plan's values
            // for the click listener.
            view.setTag(R.id.floorplanListItemPath, floorplan.filePath)
            view.setTag(R.id.floorplanListItemUrl, floorplan.url)
            view.setTag(R.id.floorplanListItemType, floorplan.type)

            return view
        }
    }

    /**
     * Holds a row's subviews after the first lookup, so that rebinding a recycled row needs no
     * further searches.
     */
    private class MapViewHolder(
        val label: TextView,
        val arrow: ImageView,
        val backgroundTop: View,
        val backgroundBottom: View,
        val divider: View,
        val sectionHeader: TextView,
        val topPadding: View
    )

    /**
     * Orders plans by area (Sessions, then Exhibitors, then anything else) and then by name,
     * ignoring case. For example, an Exhibitors plan against an Other plan returns -1, and two
     * Sessions plans "b" and "A" return a positive value. A null name counts as "" when the areas
     * are equal.
     */
    private class MapsComparator : Comparator<Floorplan> {
        override fun compare(map1: Floorplan, map2: Floorplan): Int {
            return if (map1.area == map2.area) {
                (map1.name ?: "").compareTo(map2.name ?: "", true)
            } else {
                //order is Sessions, Exhibitors, Other
                if (map1.area == "Sessions" ||
                        (map1.area == "Exhibitors" && map2.area != "Sessions")) {
                    -1
                }
                else if (map2.area == "Sessions" ||
                        (map2.area == "Exhibitors" && map1.area != "Sessions")){
                    // Reached when map2 is in Sessions, or map2 is in Exhibitors and map1 is not
                    // in Sessions, so map2 sorts first.
                    1
                }
                else {
                    // Reached only when the two areas differ and neither is Sessions or
                    // Exhibitors; the names then decide the order, ignoring case.
                    map1.name.compareTo(map2.name, true)
                }
            }
        }
    }
}
