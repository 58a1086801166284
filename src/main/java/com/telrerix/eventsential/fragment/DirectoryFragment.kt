/*
 * Lists the directory entries of the selected event in a grouped, searchable list, and opens a
 * person's profile on tap. loadData reads the event's typed entries from the greenDAO session,
 * splits them by whether their email hash is a favorite, and merges linked entries through
 * mergeProfiles and mergeFields. It then filters by the submitted search, sorts favorites first
 * and then by name, and rebuilds listItems in place, which DirectoryAdapter reads as its backing
 * list. loadData runs on each resume, on search submit or collapse, and when
 * DirectoryUpdateReceiver gets a successful broadcast for the selected event. Each row carries its
 * ID as a view tag, which the click listener passes to openProfile.
 */
package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.SearchView

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.SocialProfileActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.FragmentDirectoryBinding
import com.telrerix.eventsential.greendao.EventDirectoryEntry
import com.telrerix.eventsential.greendao.dao.EventDirectoryEntryDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools

import timber.log.Timber

/**
 * Shows the directory of people associated with the selected event.
 */
class DirectoryFragment : BaseFragment() {
    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var _binding: FragmentDirectoryBinding? = null

    /**
     * Throws if read while no view exists, so only view-lifetime code may use it.
     */
    private val binding get() = _binding!!

    /**
     * Set in onCreateOptionsMenu; stays null until the menu is built, so onSearchPressed does
     * nothing before then.
     */
    private var searchActionView: MenuItem? = null
    /**
     * Created once on the first loadData and then only notified, because it shares the listItems
     * list that loadData refills.
     */
    private var directoryAdapter: DirectoryAdapter? = null
    /**
     * Refreshed on every loadData; the adapter reads it for section headers and avatar favorite
     * marks.
     */
    private var favoriteEmailHashes: Set<String> = HashSet()
    /**
     * Built once in onCreate so the same instance is registered in onResume and unregistered in
     * onPause.
     */
    private var directoryReceiver: DirectoryUpdateReceiver? = null
    /**
     * Backing list handed to DirectoryAdapter; it must be cleared and refilled in place, never
     * replaced, or the adapter keeps showing the old list.
     */
    private val listItems = ArrayList<GroupedListItem<EventDirectoryEntry>>()
    /**
     * Loaded in onActivityCreated and tinted in onResume; the filled variant marks the selected
     * row in tablet mode.
     */
    private var disclosureDrawable: Drawable? = null
    private var disclosureDrawableFilled: Drawable? = null
    /**
     * Collapsing the search clears only this flag, so activeSearchQuery is kept but ignored until
     * the next submit.
     */
    private var isSearchActive = false
    private var activeSearchQuery: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this the search menu and its listeners in onCreateOptionsMenu are never set up.
        setHasOptionsMenu(true)

        directoryReceiver = DirectoryUpdateReceiver()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentDirectoryBinding.inflate(inflater, container, false)

        // Reads the tags that getView stored on the row: directoryId is set only for Roster
        // entries and userId only for Profile entries, so at most one of them is non-null.
        binding.listView.setOnItemClickListener{ _, view, _, _ ->
            val id = view.getTag(R.id.directoryId) as? String
            val lookupKey = view.getTag(R.id.userId) as? String

            // In tablet mode the tapped row is remembered so getView draws its filled disclosure;
            // a Profile ID wins over a Roster ID, and an empty string clears the selection.
            if (ESApp.instance.isTabletMode) {
                if (!lookupKey.isNullOrBlank())
                    directoryAdapter?.selectedId = lookupKey
                else if (!id.isNullOrBlank())
                    directoryAdapter?.selectedId = id
                else
                    directoryAdapter?.selectedId = ""

                // Redraws every visible row so the previously selected row loses its filled arrow.
                directoryAdapter?.notifyDataSetChanged()
            }

            // Runs on phones and tablets; if both tags are null, openProfile shows an error toast.
            openProfile(id, lookupKey)
        }

        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Drawables need a context, so they are skipped if the fragment is detached.
        val context = activity ?: return

        disclosureDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_disclosure)
        disclosureDrawableFilled = AppCompatResources.getDrawable(context, R.drawable.ic_disclosure_filled)
    }

    override fun onStart() {
        super.onStart()

        // Logs a directory view only when an event is selected.
        val event = ESApp.instance.selectedEvent
        event?.let {
            Analytics.logView_directory(it)
        }
    }

    override fun onResume() {
        super.onResume()

        // Registered here and unregistered in onPause, so broadcasts only trigger reloads while
        // the fragment is in the foreground.
        activity?.registerReceiver(directoryReceiver, IntentFilter("RD_Palermo_Directory"))
        // Tint is reapplied on every resume, after onActivityCreated has loaded the drawables.
        disclosureDrawable?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        disclosureDrawableFilled?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        // Reloads each time the fragment returns, which also picks up favorites changed elsewhere.
        loadData()
    }

    override fun onPause() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the exception is logged so pausing still completes.
        try {
            activity?.unregisterReceiver(directoryReceiver)
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to unregister receiver")
        }

        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Releases the view binding; binding must not be touched after this.
        _binding = null
    }

    override fun loadData() {
        val activity = activity
        val event = ESApp.instance.selectedEvent
        // Nothing is loaded without an attached activity and a selected event, and the old list
        // stays on screen.
        if (activity == null || event == null) return

        val dao = ESApp.instance.daoSession.eventDirectoryEntryDao
        // Only the keys are used: an entry counts as a favorite when its email hash appears among
        // them.
        favoriteEmailHashes = ESAccountManager.favoriteEmailHashes.keys

        // Organize all entries into favorites and others
        val allEntries  = dao.queryBuilder()
            .where(
                EventDirectoryEntryDao.Properties.EventId.eq(event.id),
                EventDirectoryEntryDao.Properties.Type.isNotNull
            )
            .list()

        // Entries with a blank email hash can never be favorites, so favorites and others split
        // allEntries with no overlap.
        val favorites = ArrayList<EventDirectoryEntry>()
        allEntries.forEach {
            if (!it.emailHash.isNullOrBlank() && favoriteEmailHashes.contains(it.emailHash))
                favorites.add(it)
        }

        val others = ArrayList<EventDirectoryEntry>()
        allEntries.forEach {
            if (it.emailHash.isNullOrBlank() || !favoriteEmailHashes.contains(it.emailHash))
                others.add(it)
        }

        // Merge profiles within groups and then across both groups
        val hashMap = mergeProfiles(HashMap(), favorites)
        // Favorites are merged first, so when a favorite and another entry are linked, the merge
        // sees the favorite already in the map. The map keys are entry IDs, and only the merged
        // values are shown.
        val entries = mergeProfiles(hashMap, others).values

        val displayedList = ArrayList<EventDirectoryEntry>()
        // Lowercasing both sides makes the match case-insensitive; the text compared is whatever
        // the entry's toString returns.
        val query = activeSearchQuery?.lowercase()

        // A blank submitted query while searching shows everything, the same as no search.
        if (isSearchActive) {
            if (!query.isNullOrBlank()) {
                entries.forEach { entry ->
                    val entryString = entry.toString().lowercase()
                    if (entryString.contains(query)) displayedList.add(entry)
                }
            }
            else displayedList.addAll(entries)
        }
        else displayedList.addAll(entries)

        // Sort the list appropriately
        displayedList.sortWith(Comparator { lhs, rhs ->
            if (favorites.contains(lhs) && !favorites.contains(rhs)) return@Comparator -1
            // Favorites sort before non-favorites; favorites.contains compares against the
            // favorites list, so a merged entry counts as a favorite only if it is one of those
            // objects.
            if (favorites.contains(rhs) && !favorites.contains(lhs)) return@Comparator 1

            val lhsLastName = lhs.familyName
            val rhsLastName = rhs.familyName
            // Null names sort as empty strings, ahead of any name; the comparison ignores case, so
            // "smith" and "Smith" tie and fall through to the given name.
            var c = (lhsLastName ?: "").compareTo(rhsLastName ?: "", true)
            if (c != 0) return@Comparator c

            val lhsFirstName = lhs.givenName
            val rhsFirstName = rhs.givenName
            c = (lhsFirstName ?: "").compareTo(rhsFirstName ?: "", true)
            if (c != 0) return@Comparator c

            val lhsType = lhs.type
            val rhsType = rhs.type
            // type is non-null here because the query keeps only entries with a type.
            c = lhsType.compareTo(rhsType, true)
            if (c != 0) return@Comparator c

            val lhsDate = lhs.updatedOn
            val rhsDate = rhs.updatedOn
            // The last tie-breaker orders equal names and types by updatedOn, oldest first.
            return@Comparator lhsDate.compareTo(rhsDate)
        })

        // Rebuilt in place so the adapter's shared list sees the change.
        listItems.clear()
        var previousGroupingCharacter: Char? = null
        for (entry in displayedList) {
            // Favorites share the '*' key and form one group at the top. Otherwise the key is the
            // uppercased first character of the trimmed family name, or null when there is none.
            // For example, "smith" and " Stone" both give 'S' and share a group.
            val groupingCharacter = if (favorites.contains(entry))
                '*'
            else
                entry.familyName?.trim()?.firstOrNull()?.uppercaseChar()

            // Check to see if the last name starts with a different
            // character than the last
            if (!Tools.areBothNullOrEqual(previousGroupingCharacter, groupingCharacter)) {
                // Called at each group boundary so Tools can close the group that just ended
                // before the next one starts with a FIRST_IN_GROUP item.
                Tools.terminatePreviousGroupIfNecessary(listItems)
                listItems.add(GroupedListItem(GroupedListItemType.FIRST_IN_GROUP, entry))
            }
            else
                listItems.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, entry))

            // Consecutive entries with equal keys, including consecutive null keys, stay in one
            // group.
            previousGroupingCharacter = groupingCharacter
        }

        // Closes the last group, which no boundary follows.
        Tools.terminatePreviousGroupIfNecessary(listItems)

        // Update the adapter
        if (directoryAdapter == null) {
            // The adapter is built on listItems itself, so later reloads only need
            // notifyDataSetChanged.
            directoryAdapter = DirectoryAdapter(activity, R.layout.listitem_directory_person, listItems)
            binding.listView.adapter = directoryAdapter
        }
        else
            directoryAdapter!!.notifyDataSetChanged()

        // An empty result, whether from no entries or a search with no match, shows the no-items
        // text in place of the list.
        if (listItems.isNotEmpty()) {
            Extensions.hide(binding.noItems)
            Extensions.show(binding.listView)
        }
        else {
            binding.noItems.setText(R.string.DirectoryNoItems)
            Extensions.show(binding.noItems)
            Extensions.hide(binding.listView)
        }
    }

    /**
     * Merges entries that are linked through an ID value in the
     * `alternateIds` field into a single entry containing the fields of
     * both. Entries which have a type of "Profile" take preference.
     *
     * @param mergedDirectory The hash map of merged entries.
     * @param entriesToMerge   The new list of entries to merge into the hash
     *
     * @return The modified version of [mergedDirectory]
     */
    private fun mergeProfiles(mergedDirectory: HashMap<String, EventDirectoryEntry>,
                              entriesToMerge: List<EventDirectoryEntry>): HashMap<String, EventDirectoryEntry> {

        // Each entry is processed on its own; an exception is logged and that entry is left out of
        // the map, possibly already partly changed by mergeFields.
        for (entry in entriesToMerge) {
            var thisEntry = entry
            try {
                // alternateIds is a comma-separated ID list; trailing empty pieces are dropped, so
                // "a,b," gives [a, b], while a blank or null value gives an empty list.
                val linkedIds = thisEntry.alternateIds?.takeIf { it.isNotBlank() }?.let { rawLinkedIds ->
                    rawLinkedIds.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                } ?: listOf()

                // Entries without linked IDs go straight into the map under their own ID,
                // replacing any earlier entry with that ID.
                if (linkedIds.isNotEmpty()) {
                    // See if user is in hash
                    var topLevelEntry: EventDirectoryEntry? = null
                    // Only linked IDs already in the map matter; those absent are skipped.
                    for (linkedId in linkedIds) {
                        val tempEntry = mergedDirectory[linkedId] ?: continue

                        // Stop at the first linked entry with a type; a profile is merged into later
                        if (tempEntry.type == null) continue
                        else if (tempEntry.type == "Profile") {
                            topLevelEntry = tempEntry
                            break
                        }

                        // A non-Profile linked entry, for example a Roster, fills the blank fields
                        // of the current entry, and the current entry then stands in for it.
                        thisEntry = mergeFields(tempEntry, thisEntry)

                        break
                    }

                    if (topLevelEntry != null) {
                        // The Profile stays the surviving object: the current entry's fields fill
                        // its blanks and its custom fields are overwritten. For example, Roster R1
                        // linked to "P1" with P1 already mapped leaves map[P1] as P1 holding R1's
                        // data.
                        thisEntry = mergeFields(thisEntry, topLevelEntry)
                        mergedDirectory[topLevelEntry.id] = thisEntry
                    }
                    else {
                        // With no Profile found, the current entry survives under its own ID and
                        // every linked ID is removed. For example, Profile P1 linking "R1" after
                        // R1 was mapped ends with map[P1] = P1 filled from R1, and R1 gone.
                        mergedDirectory[thisEntry.id] = thisEntry

                        for (linkedId in linkedIds)
                            mergedDirectory.remove(linkedId)
                    }
                }
                else
                    mergedDirectory[thisEntry.id] = thisEntry
            } catch (e: Exception) {
                Timber.e(e, "Failed to process directory entry")
            }
        }

        // The same map that was passed in, modified in place, so a second call can merge into the
        // result of the first.
        return mergedDirectory
    }

    /**
     * Fills in the blank fields of the social directory entry with
     * the values from the roster directory entry. The custom fields
     * are always taken from the roster entry.
     *
     * @param roster                   The entry from the roster directory.
     * @param social                The entry from the social directory.
     */
    private fun mergeFields(roster: EventDirectoryEntry, social: EventDirectoryEntry): EventDirectoryEntry {
        // Title and organization are copied only as a pair, and only when both are blank, so a
        // person never shows a title from one entry with an organization from another.
        if (social.title.isNullOrBlank() && social.organization.isNullOrBlank()) {
            social.title = roster.title
            social.organization = roster.organization
        }
        // Each remaining field is filled only when blank, so the social entry's own values always
        // win.
        if (social.bio.isNullOrBlank()) social.bio = roster.bio
        if (social.phoneNumber.isNullOrBlank()) social.phoneNumber = roster.phoneNumber
        if (social.websiteUrl.isNullOrBlank()) social.websiteUrl = roster.websiteUrl
        if (social.pictureUrl.isNullOrBlank()) social.pictureUrl = roster.pictureUrl

        // Custom fields are overwritten even when the roster values are null.
        social.custom1 = roster.custom1
        social.custom2 = roster.custom2

        // Returns the same social object it changed, not a copy.
        return social
    }

    /**
     * Opens either the tablet mode fragment `SocialProfileFragment`
     * or the `SocialProfileActivity` based on whether the app is in
     * tablet mode.
     *
     * @param id The ID of the roster entry to display (`null` if
     * not applicable).
     * @param userId           The ID of the profile entry to display
     * (`null` if not applicable).
     */
    private fun openProfile(id: String?, userId: String?) {
        // Silently does nothing when the fragment is detached.
        val activity = activity ?: return

        val event = ESApp.instance.selectedEvent
        if (event == null) {
            Timber.e("Unable to open profile: selected event is null")
            return
        }

        // Both IDs are null when the tapped row was neither a Roster nor a Profile entry, so the
        // user gets a toast.
        if (id == null && userId == null) {
            Timber.e("Unable to open profile: no ID specified")
            Extensions.toast(activity, R.string.ErrorUnableToLoadProfile)
            return
        }

        if (!ESApp.instance.isTabletMode) {
            val intent = Intent(activity, SocialProfileActivity::class.java)
            intent.putExtra("id", id)
            intent.putExtra("UserID", userId)
            // The selected event ID goes both as EventID and as ContextEventID.
            intent.putExtra("EventID", event.id)

            intent.putExtra("ContextEventID", event.id)

            startActivity(intent)
        }
        else {
            // In tablet mode a single profile pane is reused, found by its tag in the detail
            // container.
            var fragment = fragmentManager?.findFragmentByTag(SOCIAL_PROFILE_FRAGMENT_TAG) as? SocialProfileFragment

            // If the fragment has not been created yet, then create it
            // and add it to the view
            if (fragment == null) {
                fragment = SocialProfileFragment()

                val bundle = Bundle()
                bundle.putString("id", id)
                bundle.putString("UserID", userId)
                bundle.putLong("EventID", event.id)

                fragment.arguments = bundle

                // First use puts the new fragment into the detail stub; its arguments carry the
                // IDs it loads.
                fragmentManager?.beginTransaction()
                    ?.replace(R.id.detailFragmentStub, fragment, SOCIAL_PROFILE_FRAGMENT_TAG)
                    ?.commit()
            }
            else {
                // Otherwise, shore up the fragment and then reload it
                (fragment as SocialProfileFragment?)!!.setContent(id, userId, event.id)
                // Later taps update the existing pane in place instead of replacing it.
                fragment.loadDetails()
            }
        }
    }

    override fun onSearchPressed() {
        // Lets a hardware or global search request open the directory search field.
        searchActionView?.expandActionView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The search item is looked up by ID in this menu; if it is missing or has no SearchView,
        // searching stays unavailable and the menu still inflates.
        inflater.inflate(R.menu.directory, menu)

        try {
            searchActionView = menu.findItem(R.id.search)

            (searchActionView?.actionView as? SearchView)?.let { searchView ->
                searchView.queryHint = getString(R.string.MenuItemSearch)

                searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    // Returning false leaves typing to the SearchView, so the list filters only
                    // when a query is submitted.
                    override fun onQueryTextChange(newText: String): Boolean {
                        return false
                    }

                    // Stores the query, rebuilds the list through loadData's filter, and hides the
                    // keyboard from the list view.
                    override fun onQueryTextSubmit(query: String): Boolean {
                        isSearchActive = true
                        activeSearchQuery = query
                        loadData()
                        Extensions.hideKeyboard(binding.listView)
                        return true
                    }
                })
            }

            searchActionView?.setOnActionExpandListener (object : MenuItem.OnActionExpandListener {
                // Returning true lets the search field expand.
                override fun onMenuItemActionExpand(item: MenuItem): Boolean { return true }

                // Closing the search shows the full list again; returning true lets the collapse
                // go ahead.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    isSearchActive = false
                    loadData()
                    return true
                }
            })
        }
        catch (e: Exception) {
            Timber.e(e, "Unable to set up search view")
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Holds a row's child views so getView can skip the findViewById lookups when a row is reused.
     */
    private class DirectoryViewHolder(val avatar: AvatarLayout,
                                      val name: TextView,
                                      val title: TextView,
                                      val company: TextView,
                                      val arrow: ImageView,
                                      val backgroundTop: View,
                                      val backgroundBottom: View,
                                      val topPadding: View,
                                      val divider: View,
                                      val sectionHeader: TextView)

    /**
     * Inner class so getView can read the fragment's favorite hashes, branding color and
     * disclosure drawables.
     */
    private inner class DirectoryAdapter(private val ctx: Context,
                                         private val resource: Int,
                                         items: ArrayList<GroupedListItem<EventDirectoryEntry>>): ArrayAdapter<GroupedListItem<EventDirectoryEntry>>(ctx, resource, items) {

        private val inflater: LayoutInflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        /**
         * Holds a Profile ID, a Roster ID or an empty string; getView compares it with each
         * entry's ID.
         */
        var selectedId: String? = null

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item: GroupedListItem<EventDirectoryEntry>?
            val directoryEntry: EventDirectoryEntry

            try {
                // A missing item or a failed lookup yields an empty placeholder row instead of
                // crashing the list.
                item = getItem(position) ?: return RelativeLayout(ctx)
                directoryEntry = item.item
            }
            catch (e: NullPointerException) {
                Timber.e(e, "List item was null (position: $position)")
                return RelativeLayout(ctx)
            }
            catch (e: IndexOutOfBoundsException) {
                Timber.e(e, "Index out of bounds")
                return RelativeLayout(ctx)
            }
            catch (e: Exception) {
                Timber.e(e, "Unknown exception")
                return RelativeLayout(ctx)
            }

            var rowView: RelativeLayout?
            if (convertView == null) {
                // A new row wraps the inflated layout in a RelativeLayout; reused rows must be
                // RelativeLayouts, and anything else is replaced by an empty one.
                rowView = RelativeLayout(context)
                inflater.inflate(resource, rowView, true)
            }
            else {
                rowView = convertView as? RelativeLayout ?: return RelativeLayout(context)
            }

            val avatar: AvatarLayout
            val name: TextView
            val titleTextView: TextView
            val company: TextView
            val disclosure: ImageView
            val sectionHeader: TextView
            val backgroundTop: View
            val backgroundBottom: View
            val topPadding: View
            val divider: View

            // The holder tag exists only on rows built here before, so the lookups run once per
            // row view.
            if (rowView!!.getTag(R.id.viewHolder) != null) {
                val viewHolder = rowView.getTag(R.id.viewHolder) as DirectoryViewHolder

                avatar = viewHolder.avatar
                name = viewHolder.name
                titleTextView = viewHolder.title
                company = viewHolder.company
                disclosure = viewHolder.arrow
                backgroundTop = viewHolder.backgroundTop
                backgroundBottom = viewHolder.backgroundBottom
                topPadding = viewHolder.topPadding
                divider = viewHolder.divider
                sectionHeader = viewHolder.sectionHeader
            }
            else {
                avatar = rowView.findViewById(R.id.avatar)
                name = rowView.findViewById(R.id.name)
                titleTextView = rowView.findViewById(R.id.title)
                company = rowView.findViewById(R.id.company)
                disclosure = rowView.findViewById(R.id.disclosure)

                // Sets a default arrow; it is reset for every item below anyway.
                disclosure.setImageDrawable(disclosureDrawable)

                backgroundTop = rowView.findViewById(R.id.backgroundTop)
                backgroundBottom = rowView.findViewById(R.id.backgroundBottom)
                topPadding = rowView.findViewById(R.id.topPadding)
                divider = rowView.findViewById(R.id.divider)
                sectionHeader = rowView.findViewById(R.id.sectionHeader)

                val viewHolder = DirectoryViewHolder(
                    avatar,
                    name,
                    titleTextView,
                    company,
                    disclosure,
                    backgroundTop,
                    backgroundBottom,
                    topPadding,
                    divider,
                    sectionHeader
                )

                rowView.setTag(R.id.viewHolder, viewHolder)
            }

            // The item's group position, set in loadData or by Tools, decides the backgrounds,
            // divider and top padding.
            Tools.setGroupedListItemViews(item.type, backgroundTop, backgroundBottom, divider, topPadding)

            // Only a group's first or only row shows a header: the favorites label, the grouping
            // letter, or nothing while keeping its space when the character is not a letter or
            // digit.
            if (item.type == GroupedListItemType.FIRST_IN_GROUP || item.type == GroupedListItemType.ONLY_ITEM_IN_GROUP) {
                val groupingCharacter = directoryEntry.familyName?.trim()?.firstOrNull()?.uppercaseChar()

                if (favoriteEmailHashes.contains(directoryEntry.emailHash)) Extensions.showText(sectionHeader, getString(R.string.DirectoryFavoritesHeader))
                else if (groupingCharacter != null && groupingCharacter.isLetterOrDigit()) Extensions.showText(sectionHeader, groupingCharacter.toString())
                else Extensions.makeInvisible(sectionHeader)
            }
            else Extensions.hide(sectionHeader)

            Extensions.showText(name, directoryEntry.givenName + " " + directoryEntry.familyName)
            Extensions.showText(titleTextView, directoryEntry.title)
            Extensions.showText(company, directoryEntry.organization)

            avatar.setAvatar(directoryEntry.pictureUrl, directoryEntry.givenName, directoryEntry.familyName, -1, brandingColor, favoriteEmailHashes.contains(directoryEntry.emailHash))

            // Only in tablet mode does the selected row get the filled arrow; every other row is
            // reset, because rows are reused.
            if (ESApp.instance.isTabletMode && directoryEntry.id == selectedId) disclosure.setImageDrawable(disclosureDrawableFilled)
            else disclosure.setImageDrawable(disclosureDrawable)

            // The type decides which tag holds the ID, and the click listener reads them back in
            // onCreateView.
            val id = if (TYPE_ROSTER == directoryEntry.type) directoryEntry.id else null
            val lookupKey = if (TYPE_PROFILE == directoryEntry.type) directoryEntry.id else null

            rowView.setTag(R.id.directoryId, id)
            rowView.setTag(R.id.userId, lookupKey)

            return rowView
        }
    }

    inner class DirectoryUpdateReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // Ignores broadcasts while detached or when no event is selected.
            if (activity == null || ESApp.instance.selectedEvent == null) return

            val selectedEvent = ESApp.instance.selectedEvent
            // A missing EventID extra defaults to 0, so only a broadcast for the selected event
            // that also reports Success reloads the list.
            val isExtraValid = selectedEvent?.id == intent.getLongExtra("EventID", 0L)
            if (isExtraValid && intent.getBooleanExtra("Success", false)) loadData()
        }
    }

    companion object {
        /**
         * Tag used to find the tablet profile pane again on later taps.
         */
        private const val SOCIAL_PROFILE_FRAGMENT_TAG = "SocialProfileFragment"
        /**
         * Entry types matched in getView to decide which tag gets the ID.
         */
        private const val TYPE_ROSTER = "Roster"
        private const val TYPE_PROFILE = "Profile"
    }
}
