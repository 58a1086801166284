package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.SpeakerDetailActivity
import com.telrerix.eventsential.databinding.FragmentSpeakersBinding
import com.telrerix.eventsential.greendao.Speaker
import com.telrerix.eventsential.greendao.dao.SpeakerDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools
import timber.log.Timber
import java.util.Locale

class SpeakersFragment : FilterableListFragment() {

    private inner class SpeakersAdapter(private val ctx: Context, private val resource: Int,
                                        items: ArrayList<GroupedListItem<Speaker>>) :
        ArrayAdapter<GroupedListItem<Speaker>?>(ctx, resource, items) {

        // Holds a reference to the inflater
        private val inflater: LayoutInflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Holds a reference to the currently selected speaker
        var selectedId: Long? = null

        init {
            // -1 marks "no speaker selected". It is compared against speaker ids in getView.
            selectedId = -1L
        }

        override fun getView(position: Int, convertView: View?, parent:ViewGroup): View {
            // Obtain item for this view
            val listItem: GroupedListItem<Speaker>?
            val speaker: Speaker?
            try
            {
                listItem = getItem(position)
                speaker = listItem?.item
            }
            catch (e: NullPointerException)
            {
                Timber.e(e, "List item was null (position: $position)")
                // Falls back to the application context when the fragment is detached, so a view
                // can still be built.
                return if (activity != null) View(activity) else View(ESApp.getInstance().applicationContext)
            }
            catch (e: IndexOutOfBoundsException)
            {
                Timber.e(e, "Index out of bounds")
                return if (activity != null) View(activity) else View(ESApp.getInstance().applicationContext)
            }
            catch (e: Exception)
            {
                Timber.e(e, "Unknown exception")
                return if (activity != null) View(activity) else View(ESApp.getInstance().applicationContext)
            }

            // Obtain the view to be inflated.
            val view: ViewGroup
            if (convertView == null) {
                // New rows are the layout inflated into a RelativeLayout wrapper, with
                // attachToRoot set to true. Recycled rows are therefore always RelativeLayouts.
                view = RelativeLayout(ctx)
                inflater.inflate(resource, view, true)
            } else if (convertView is RelativeLayout) {
                view = convertView
            } else {
                // A recycled view of any other type is not reused, and an empty placeholder row is
                // returned instead.
                return RelativeLayout(ctx)
            }

            // If there is no list item at this position, return the empty layout
            if (listItem == null) return RelativeLayout(ctx)

            // View holder pattern
            val repos: SpeakerViewHolder
            // The holder lives under a keyed tag because the plain tag is reserved for the speaker
            // id.
            if (view.getTag(R.id.viewHolder) != null) {
                repos = view.getTag(R.id.viewHolder) as SpeakerViewHolder
            } else {
                repos = SpeakerViewHolder(
                    view.findViewById(R.id.speakerPhoto) as AvatarLayout,
                    view.findViewById(R.id.speakerName) as TextView,
                    view.findViewById(R.id.speakerTitle) as TextView,
                    view.findViewById(R.id.speakerCompany) as TextView,
                    view.findViewById(R.id.disclosure) as ImageView,
                    view.findViewById(R.id.backgroundTop) as View,
                    view.findViewById(R.id.backgroundBottom) as View,
                    view.findViewById(R.id.topPadding) as View,
                    view.findViewById(R.id.divider) as View,
                    view.findViewById(R.id.sectionHeader) as TextView
                )

                // Configure disclosure arrow ImageView
                repos.arrow.setImageDrawable(disclosureDrawable)

                view.setTag(R.id.viewHolder, repos)
            }

            // Set backgrounds
            Tools.setGroupedListItemViews(listItem.type, repos.backgroundTop, repos.backgroundBottom, repos.divider, repos.topPadding)

            if (speaker != null) {
                // If this is the first item in a group,
                // populate the section header view.
                if (listItem.type == GroupedListItemType.FIRST_IN_GROUP || listItem.type == GroupedListItemType.ONLY_ITEM_IN_GROUP) {
                    val value: Char?
                    when (sortMode) {
                        R.id.sortByGivenName -> value = speaker.firstName?.trim()?.firstOrNull()?.uppercaseChar()
                        R.id.sortByFamilyName -> value = speaker.lastName?.trim()?.firstOrNull()?.uppercaseChar()
                        R.id.sortByOrganization -> value = speaker.company?.trim()?.firstOrNull()?.uppercaseChar()
                        else -> value = speaker.lastName?.trim()?.firstOrNull()?.uppercaseChar()
                    }

                    // If we obtained a valid character for this item's group, let us display that
                    // character in the section header TextView
                    if (value != null && value.isLetterOrDigit()) {
                        Extensions.showText(repos.sectionHeader, value.toString())
                    }
                    // Otherwise, make the section header TextView invisible
                    else {
                        // A first row without a usable letter still keeps its header slot. Rows
                        // that are not first in a group drop the header entirely.
                        Extensions.makeInvisible(repos.sectionHeader)
                    }
                } else {
                    Extensions.hide(repos.sectionHeader)
                }

                // Populate the name TextView.
                Extensions.showText(repos.name, speaker.name)

                // Populate the title TextView.
                Extensions.showText(repos.title, speaker.title)

                // Populate the company TextView.
                Extensions.showText(repos.company, speaker.company)

                // Update the avatar.
                repos.avatar.setAvatar(speaker.photoUrl, speaker.firstName, speaker.lastName, -1, brandingColor)

                // In tablet mode, mark the selected speaker with the 'filled' disclosure drawable.
                // Otherwise, use the regular disclosure drawable.
                if (ESApp.getInstance().isTabletMode && speaker.id == selectedId) {
                    // The arrow is set on every bind, because a recycled row may still show the
                    // filled arrow from a previously selected speaker.
                    repos.arrow.setImageDrawable(disclosureDrawableFilled)
                } else {
                    repos.arrow.setImageDrawable(disclosureDrawable)
                }

                // The click listener reads this plain tag back as the speaker id. The view holder
                // is stored under the R.id.viewHolder key, so the two tags don't collide.
                view.tag = speaker.id
            }

            // Return the view
            return view
        }
    }

    private class SpeakerViewHolder(val avatar: AvatarLayout, val name: TextView, val title: TextView, val company: TextView,
                                    val arrow: ImageView, val backgroundTop: View, val backgroundBottom: View, val topPadding: View,
                                    val divider: View, val sectionHeader: TextView)

    private var _binding: FragmentSpeakersBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    /**
     * The adapter wraps this same list instance, so loadData clears and refills it in place;
     * assigning a new list here would leave the adapter showing stale rows after
     * notifyDataSetChanged.
     */
    private val speakers = ArrayList<GroupedListItem<Speaker>>()

    // Holds a reference to the disclosure drawables (selected and default)
    private var disclosureDrawable: Drawable? = null
    private var disclosureDrawableFilled: Drawable? = null

    // Determines how the speakers list is sorted
    private var sortMode = R.id.sortByFamilyName

    // Holds a reference to the BroadcastReceiver registered to listen to speaker updates
    private var receiver: SpeakersUpdateReceiver? = null

    // Holds a reference to the search menu item in the action bar.
    private var searchActionView: MenuItem? = null

    // Holds the SpeakersAdapter used to display the list of speakers
    private var adapter: SpeakersAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // - Enable fragment menu.
        // - Instantiate the BroadcastReceiver for speaker list updates.
        setHasOptionsMenu(true)
        receiver = SpeakersUpdateReceiver()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Bind layout
        if (container == null) return View(activity)
        _binding = FragmentSpeakersBinding.inflate(inflater, container, false)
        val view = binding.root
        // The base class works through controlPanel, so it has to be assigned before
        // onActivityCreated configures it.
        controlPanel = binding.controlPanel.controlPanel

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = activity ?: return

        // Retrieve the drawable used for the disclosure arrow in each speaker list item.
        // Retrieve the 'filled' disclosure arrow drawable as well.
        disclosureDrawable = AppCompatResources.getDrawable(activity, R.drawable.ic_disclosure)
        disclosureDrawableFilled = AppCompatResources.getDrawable(activity, R.drawable.ic_disclosure_filled)

        // Configure the control panel.
        // Event 0 reloads the list; event 3 carries a new sort mode.
        controlPanel?.configure({ eventType: Int, eventData: Any? ->
            when (eventType) {
                0 -> loadData()
                3 -> {
                    // Missing or non-Int data becomes 0. Only positive values are taken as a sort
                    // mode, so invalid payloads change nothing.
                    val mode = eventData as? Int ?: 0

                    if (mode > 0)
                    {
                        sortMode = mode
                        loadData()
                    }
                }
                else -> {
                    // Unknown events still trigger a reload rather than being dropped.
                    Timber.e("Received unrecognized event from control panel ($eventType)")
                    loadData()
                }
            }
        }, brandingColor, true, false, false, arrayListOf(
            Pair(R.id.sortByFamilyName, getString(R.string.MenuItemSortByLastName)),
            Pair(R.id.sortByGivenName, getString(R.string.MenuItemSortByFirstName)),
            Pair(R.id.sortByOrganization, getString(R.string.MenuItemSortByOrganization).replace("[Organization]",
                EventTerminologyHelper.getSpeakerPropertyOrganization(activity))
            )
        ), null)
    }

    override fun onStart() {
        super.onStart()

        // Log the speakers view
        val event = ESApp.getInstance().selectedEvent
        if (event != null) {
            Analytics.logView_speakers(event)
        }
    }

    override fun onResume() {
        super.onResume()

        // - Register BroadcastReceiver to listen to speaker list updates.
        // - Color disclosure drawables based on branding color.
        // - Load data for list.
        if (activity != null) activity?.registerReceiver(receiver, IntentFilter("RD_Palermo_SpeakersUpdated"))
        // The filter is applied to the shared drawable instances, so every row's arrow picks up
        // the branding color. The drawables are created in onActivityCreated, before the first
        // onResume.
        disclosureDrawable?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        disclosureDrawableFilled?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        loadData()
    }

    override fun onPause() {
        // Unregister BroadcastReceiver responsible for listening to speaker data updates.
        // If the receiver is not registered an exception may be thrown here, but
        // it should be safe to swallow this exception.
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that isn't
            // registered, for example when the activity was null during onResume.
            if (activity != null) activity?.unregisterReceiver(receiver)
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to unregister receiver")
        }

        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Clear the binding.
        // This prevents memory leaks by invalidating
        // references to the view that may exist in this fragment.
        _binding = null
    }

    /**
     * Loads data from the app database
     * and displays it in the [ListView] contained in the
     * binding.
     */
    public override fun loadData() {
        // Obtain a reference to the hosting activity of this fragment
        val activity = this.activity ?: return

        // Obtain a reference to the selected event.
        // If null, break out of the routine as we cannot proceed without an event.
        val event = ESApp.getInstance().selectedEvent ?: return

        // Construct a query for speaker data
        val queryBuilder = ESApp.getInstance().getDaoSession().speakerDao.queryBuilder()
            .where(SpeakerDao.Properties.EventId.eq(event.id), SpeakerDao.Properties.IsActive.eq(true))

        // Determine which sort mode to use
        val speakers = when (sortMode) {
            // The first sort column matches the grouping key for the mode, so speakers sharing a
            // leading letter end up adjacent and form one group.
            R.id.sortByGivenName -> queryBuilder.orderAsc(SpeakerDao.Properties.FirstName, SpeakerDao.Properties.LastName, SpeakerDao.Properties.Company).list()
            R.id.sortByFamilyName -> queryBuilder.orderAsc(SpeakerDao.Properties.LastName, SpeakerDao.Properties.FirstName, SpeakerDao.Properties.Company).list()
            R.id.sortByOrganization -> queryBuilder.orderAsc(SpeakerDao.Properties.Company, SpeakerDao.Properties.LastName, SpeakerDao.Properties.FirstName).list()
            else -> queryBuilder.orderAsc(SpeakerDao.Properties.LastName, SpeakerDao.Properties.FirstName, SpeakerDao.Properties.Company).list()
        }

        // Apply search filter and use resulting list to populate group list adapter
        val filteredSpeakers = ArrayList<Speaker>()
        val activeSearch = controlPanel?.activeSearch
        if (!activeSearch.isNullOrBlank()) {
            for (speaker in speakers) {
                val speakerString = speaker.toString()
                // This is a case-sensitive substring test against Speaker.toString(), so what
                // matches depends on that method's output.
                if (speakerString.contains(activeSearch)) {
                    filteredSpeakers.add(speaker)
                }
            }
        } else {
            filteredSpeakers.addAll(speakers)
        }

        // Group the speakers based on the selected sorting method
        var currentLetter: Char? = ' '
        // Cleared in place rather than replaced, because the existing adapter still holds this
        // list.
        this.speakers.clear()
        for (speaker in filteredSpeakers) {
            val comparisonValue: Char?

            when (sortMode) {
                // This key must match the one getView uses for the section header, or headers
                // would show letters that differ from the grouping.
                R.id.sortByGivenName -> comparisonValue = speaker.firstName?.trim()?.firstOrNull()?.uppercaseChar()
                R.id.sortByFamilyName -> comparisonValue = speaker.lastName?.trim()?.firstOrNull()?.uppercaseChar()
                R.id.sortByOrganization -> comparisonValue = speaker.company?.trim()?.firstOrNull()?.uppercaseChar()
                else -> comparisonValue = speaker.lastName?.trim()?.firstOrNull()?.uppercaseChar()
            }

            // - If this item starts a new group, terminate the previous group (if applicable)
            //   and show the title of the new group.
            // - Otherwise, it still maintains the same group as the previous item.
            if (!Tools.areBothNullOrEqual(currentLetter, comparisonValue)) {
                Tools.terminatePreviousGroupIfNecessary(this.speakers)
                this.speakers.add(GroupedListItem(GroupedListItemType.FIRST_IN_GROUP, speaker))
            } else {
                this.speakers.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, speaker))
            }
            currentLetter = comparisonValue
        }
        // Closes the last group, which the loop only does when a following group starts.
        Tools.terminatePreviousGroupIfNecessary(this.speakers)

        // When the list is empty, the list view is hidden and a message is shown instead. Any
        // existing adapter is still notified that its cleared list changed.
        if (this.speakers.size > 0) {
            // If the adapter hasn't been initialized
            // or was marked for re-initialization...
            if (adapter == null || reinitAdapter) {

                // Carries the tablet selection over to the new adapter. -1 means nothing is
                // selected, which also covers the first load.
                val selectedId: Long? = if (adapter != null) adapter?.selectedId else -1L

                // Create a new adapter
                adapter = SpeakersAdapter(activity, R.layout.listitem_speakers, this.speakers)
                adapter!!.selectedId = selectedId

                // Set the adapter for the ListView
                binding.listView.adapter = adapter

                // Mark the adapter as initialized
                reinitAdapter = false
            } else {
                adapter!!.notifyDataSetChanged()
            }

            // Set the OnItemClickListener for the ListView
            binding.listView.onItemClickListener = AdapterView.OnItemClickListener { _, v, _, _ ->
                val speakerId = v.tag as? Long
                if (speakerId != null) {
                    if (ESApp.getInstance().isTabletMode) {
                        adapter?.selectedId = speakerId
                        // The list is redrawn so that the newly selected row gets the filled arrow
                        // and the old one loses it.
                        adapter?.notifyDataSetChanged()
                    }
                    openSpeakerDetails(speakerId)
                }
            }

            Extensions.hide(binding.noItems)
            Extensions.show(binding.listView)
        } else {
            val filter = controlPanel?.activeSearch

            // If the search filter has any value, then this data set was empty
            // as a result of a search that was performed.
            if (!filter.isNullOrBlank()) {
                // A non-blank search means the empty list comes from filtering, so the "no
                // results" text is shown instead of the "no items" text. "[speakers]" is replaced
                // with the event's collective term in lowercase.
                Extensions.showText(binding.noItems, getString(R.string.SpeakersNoResults).replace("[speakers]", EventTerminologyHelper.getSpeakerName(activity, EventTerminologyHelper.TerminologyStyle.COLLECTIVE).lowercase(Locale.getDefault())))
            } else {
                Extensions.showText(binding.noItems, getString(R.string.SpeakersNoItems).replace("[speakers]", EventTerminologyHelper.getSpeakerName(ESApp.getInstance(), EventTerminologyHelper.TerminologyStyle.COLLECTIVE).lowercase(Locale.getDefault())))
            }

            Extensions.hide(binding.listView)
            adapter?.notifyDataSetChanged()
        }
    }

    private fun openSpeakerDetails(speakerId: Long) {
        if (!ESApp.getInstance().isTabletMode) {
            val intent = Intent(activity, SpeakerDetailActivity::class.java)
            intent.putExtra("SpeakerID", speakerId)
            startActivity(intent)
        } else {
            // This tag must match the one used in the transaction below, or a new detail fragment
            // would be added on every click.
            var speakerDetailFragment = fragmentManager?.findFragmentByTag("SpeakerDetailFragment") as? SpeakerDetailFragment

            if (speakerDetailFragment == null) {
                // No detail fragment is shown yet, so create one
                // and place it in the detail fragment stub.
                speakerDetailFragment = SpeakerDetailFragment()
                val args = Bundle()
                args.putLong("SpeakerID", speakerId)
                speakerDetailFragment.arguments = args
                fragmentManager?.beginTransaction()?.replace(R.id.detailFragmentStub, speakerDetailFragment,
                    "SpeakerDetailFragment")?.commit()
            } else {
                // An existing detail pane is reused and reloaded in place instead of being
                // replaced.
                speakerDetailFragment.setSpeakerId(speakerId)
                speakerDetailFragment.loadDetails()
            }
        }
    }

    /**
     * Expands the search action bar item immediately.
     */
    override fun onSearchPressed() {
        searchActionView?.expandActionView()
    }

    /**
     * Receives broadcast intents indicating that speaker data was successfully
     * updated.
     */
    inner class SpeakersUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Obtain a reference to the hosting activity of this fragment
            if (activity == null) return

            // Obtain the current event.
            // If unavailable, terminate routine, as this indicates there is no event.
            val event = ESApp.getInstance().selectedEvent ?: return

            // If the data belongs to the current event,
            // and update was successful, display the new data.
            if (intent.getLongExtra("EventID", 0) == event.id && intent.getBooleanExtra("Success", false)) {
                loadData()
            }
        }
    }
}
