/*
 * Shows a ranked list of sessions, exhibitors or people, built from a JSON string passed in the
 * fragment arguments. onCreate reads the raw arguments. onActivityCreated turns them into an item
 * kind and a ranking metric, then calls one loader. Each loader fills the shared listItems and
 * sets a fresh LeaderboardAdapter on the list. The adapter's getView reads fragment state
 * (itemType, rankingMetric, intentTitle, userRoles) and stores IDs and profile data as view tags,
 * which the click listener later reads to open a detail or profile screen. Missing or unparseable
 * content hides the list and shows the empty-state view.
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
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.ExhibitorDetailActivity
import com.telrerix.eventsential.activity.SessionDetailActivity
import com.telrerix.eventsential.activity.SocialProfileActivity
import com.telrerix.eventsential.databinding.FragmentLeaderboardBinding
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.greendao.dao.ExhibitorDao
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Tools

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * Owns the whole screen. The binding is valid only from onCreateView to onDestroyView, and the
 * item kind and metric are fixed once onActivityCreated has run.
 */
class LeaderboardFragment : BaseFragment() {

    /**
     * Kind of row being ranked. It decides which loader runs, how getView casts each item and
     * which screen a tap opens. UNKNOWN is set when the ContentType argument matches none of the
     * expected strings.
     */
    private enum class ItemType {
        SESSION, EXHIBITOR, CONTRIBUTOR, GAME_PARTICIPANT, UNKNOWN
    }
    /**
     * Decides the default header text and, for people, which score label is shown. It stays null
     * when the argument is not recognised.
     */
    private enum class RankingMetric {
        MOST_SELECTED, MOST_DISCUSSED, MOST_LIKED, TOP_CONTRIBUTOR, GAME_SCORE
    }


    private var _binding: FragmentLeaderboardBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so only the lifecycle methods and
     * loaders between those points use it.
     */
    private val binding get() = _binding!!

    private var adapter: LeaderboardAdapter? = null
    /**
     * Shared with the adapter by reference. Each loader clears and refills it before creating a
     * new adapter over it.
     */
    private val listItems = ArrayList<GroupedListItem<Any>>()
    /**
     * Roles of the current user for the selected event. They are filled only by loadSessions and
     * checked in getView against each session's access requirements.
     */
    private val userRoles = HashSet<String>()


    /**
     * Null until onActivityCreated resolves it. Code that runs earlier sees null, not UNKNOWN.
     */
    private var itemType: ItemType? = null
    private var rankingMetric: RankingMetric? = null
    /**
     * Raw JSON string from the arguments. Sessions and exhibitors read an "items" array of objects
     * with "id"; people read a "leaders" array.
     */
    private var content: String? = null
    private var intentTitle = ""
    private var intentItemType = ""
    private var intentMetric = ""
    private var typeLabel = ""
    /**
     * One Drawable instance is given to every row's arrow, so the colour filter applied in
     * onResume reaches all rows at once.
     */
    private var disclosureDrawable: Drawable? = null



    /**
     * Only copies argument strings into fields. Turning them into enums and loading data waits for
     * onActivityCreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Load bundle arguments.
        arguments?.let { args ->
            intentTitle = args.getString("Title", "")
            // Missing keys fall back to the empty string, which later maps to ItemType.UNKNOWN and
            // a null metric.
            intentItemType = args.getString("ContentType", "")
            intentMetric = args.getString("RankingMetric", "")
            content = args.getString("Content")
        }

        setHasOptionsMenu(true)
    }


    /**
     * Inflates the layout and wires row taps. Data is loaded later, in onActivityCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentLeaderboardBinding.inflate(inflater, container, false)

        // Attach click listener if we are on a list of items.
        if (itemType != ItemType.UNKNOWN) {
            // The listener checks itemType at tap time, so it sees the value assigned in
            // onActivityCreated, not the value at the moment it is attached.
            binding.listView.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(adapterView: AdapterView<*>?, listItem: View, valueIndex: Int, id: Long) {
                    // A tap does nothing if no event is selected or the fragment is no longer
                    // attached to an activity.
                    val selectedEvent = ESApp.getInstance().selectedEvent ?: return
                    val context = activity ?: return

                    if (itemType == ItemType.SESSION || itemType == ItemType.EXHIBITOR) {

                        // Navigate to SessionDetailActivity or ExhibitorDetailActivity.
                        val itemId = listItem.getTag(R.id.itemId) as Long
                        // Session and exhibitor rows store their ID as a Long tag in getView,
                        // which is why the cast above matches these two kinds.
                        val intent = if (itemType == ItemType.SESSION) {
                            val i = Intent(context, SessionDetailActivity::class.java)
                            i.putExtra("SessionID", itemId)
                            i
                        } else {
                            val i = Intent(context, ExhibitorDetailActivity::class.java)
                            i.putExtra("ExhibitorID", itemId)
                            i
                        }
                        // ContextEventID is sent for both detail screens, so the target activity
                        // knows which event the item came from.
                        intent.putExtra("ContextEventID", selectedEvent.id)
                        startActivity(intent)

                    } else if (itemType == ItemType.CONTRIBUTOR || itemType == ItemType.GAME_PARTICIPANT) {

                        // Navigate to SocialProfileActivity.
                        val intent = Intent(context, SocialProfileActivity::class.java)
                        intent.putExtra("EventID", selectedEvent.id)
                        intent.putExtra("ContextEventID", selectedEvent.id)
                        // Person rows store the user ID as a String, unlike the Long stored for
                        // sessions and exhibitors. A hard cast here depends on getView having
                        // tagged the row with the same kind.
                        intent.putExtra("UserID", listItem.getTag(R.id.itemId) as String)
                        // The profile fields use safe casts because getView may have stored null
                        // for any of them.
                        intent.putExtra("GivenName", listItem.getTag(R.id.givenName) as? String)
                        intent.putExtra("FamilyName", listItem.getTag(R.id.familyName) as? String)
                        intent.putExtra("Title", listItem.getTag(R.id.title) as? String)
                        intent.putExtra("Company", listItem.getTag(R.id.org) as? String)
                        intent.putExtra("URL", listItem.getTag(R.id.pictureUrl) as? String)
                        intent.putExtra("EmailHash", listItem.getTag(R.id.emailHash) as? String)
                        startActivity(intent)
                    }
                }
            }
        }

        return binding.root
    }


    /**
     * Resolves the item kind and metric from the argument strings, then runs the matching loader.
     * Both loaders for people share loadContributors, and they differ only in how rankingMetric is
     * shown.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val context = activity ?: return

        // Loaded once per activity creation. onResume tints it, and getView hands it to newly
        // built rows.
        disclosureDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_disclosure)
        // typeLabel is what replaces the "[type]" placeholder in the default headers built in
        // getView.
        typeLabel = intentTitle

        // Determine type of item.
        itemType = when (intentItemType) {
            "Session" -> ItemType.SESSION
            "Exhibitor" -> ItemType.EXHIBITOR
            "Contributor" -> ItemType.CONTRIBUTOR
            "Game Participant" -> ItemType.GAME_PARTICIPANT
            else -> {
                // Unrecognised kinds are logged and mapped to UNKNOWN, and the final branch below
                // then shows the empty state.
                Timber.e("Item type was unrecognized: $intentItemType")
                ItemType.UNKNOWN
            }
        }

        // Determine the ranking metric being used.
        rankingMetric = when (intentMetric) {
            "Most Selected" -> RankingMetric.MOST_SELECTED
            "Most Discussed" -> RankingMetric.MOST_DISCUSSED
            "Most Liked" -> RankingMetric.MOST_LIKED
            "Top Contributor" -> RankingMetric.TOP_CONTRIBUTOR
            "Game Score" -> RankingMetric.GAME_SCORE
            else -> {
                // A null metric still lets the list load. The header then falls back to blank, and
                // people rows hide their score.
                Timber.e("Ranking metric was unrecognized: $intentMetric")
                null
            }
        }

        // Only one loader runs per creation. Any kind other than the four known ones shows the
        // empty state without parsing content.
        when (itemType) {
            ItemType.SESSION -> loadSessions()
            ItemType.EXHIBITOR -> loadExhibitors()
            ItemType.CONTRIBUTOR, ItemType.GAME_PARTICIPANT -> loadContributors()
            else -> showEmpty()
        }
    }


    override fun onResume() {
        super.onResume()
        // Uses the branding colour at each resume, so the shared arrow drawable follows that value
        // without rows being rebuilt.
        disclosureDrawable?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not held, and the binding getter is
        // not meant to be read after this.
        _binding = null
    }


    /**
     * Loads the ranked session IDs from content, fetches those sessions from the database and
     * lists them in ranking order. It returns silently if the fragment is detached or no event is
     * selected.
     */
    private fun loadSessions() {
        val context = activity ?: return
        val selectedEvent = ESApp.getInstance().selectedEvent ?: return

        // Collect roles for this user.
        userRoles.clear()
        // Refreshes roles before the adapter is built, because getView reads them to decide
        // between the arrow and the lock icon.
        userRoles.addAll(Tools.getUserRoles(selectedEvent.id!!))

        // Parse list of item IDs in the order they should appear.
        val sessionIds = ArrayList<Long>()
        // A null content makes content!! throw inside this try, so it ends the same way as
        // malformed JSON: null, then the empty state.
        val sessionsArray = try {
            val contentJson = JSONObject(content!!)
            contentJson.optJSONArray("items")
        } catch (e: Exception) {
            Timber.e(e, "Could not parse JSON content")
            null
        }

        // An absent or empty "items" array shows the empty state and stops here, without querying
        // the database.
        if (sessionsArray == null || sessionsArray.length() == 0) {
            showEmpty()
            return
        }

        // Get list of session IDs in order of presentation.
        for (i in 0 until sessionsArray.length()) {
            // Entries that are not objects are skipped. An object without "id" adds 0 through
            // optLong, and 0 matches no row below.
            val obj = sessionsArray.optJSONObject(i) ?: continue
            sessionIds.add(obj.optLong("id"))
        }

        // Request session info from database.
        val sessions = ESApp.getInstance().daoSession
            .sessionDao.queryBuilder()
            .where(SessionDao.Properties.EventId.eq(selectedEvent.id),
                SessionDao.Properties.Id.`in`(sessionIds)).list()

        // Load sessions in order of presentation.
        listItems.clear()
        // Counts only sessions actually found, so IDs missing from the database do not shift the
        // grouping. For three found sessions the types are ONLY_ITEM_IN_GROUP, FIRST_IN_GROUP and
        // MIDDLE_OF_GROUP, which sets the top-ranked row apart from the rest.
        var sequenceIndex = 0

        for (sessionId in sessionIds) {

            // Find session with this ID.
            val session = sessions.firstOrNull { it.id == sessionId } ?: continue

            // The database result is unordered, so each ID from the ranking is looked up in it.
            // That keeps the order from content rather than query order.
            when (sequenceIndex) {
                0 -> listItems.add(GroupedListItem(GroupedListItemType.ONLY_ITEM_IN_GROUP, session))
                1 -> listItems.add(GroupedListItem(GroupedListItemType.FIRST_IN_GROUP, session))
                else -> listItems.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, session))
            }

            sequenceIndex += 1
        }

        // Called after the last row is added, so the group type of the final row can be adjusted
        // once the list length is known.
        Tools.terminatePreviousGroupIfNecessary(listItems)

        adapter = LeaderboardAdapter(context, R.layout.listitem_leaderboard, listItems)
        binding.listView.adapter = adapter
    }


    /**
     * Same flow as loadSessions, but for exhibitors and without collecting user roles.
     */
    private fun loadExhibitors() {
        val context = activity ?: return
        val selectedEvent = ESApp.getInstance().selectedEvent ?: return

        // Parse list of item IDs in the order they should appear.
        val exhibitorIds = ArrayList<Long>()
        val exhibitorsArray = try {
            val contentJson = JSONObject(content!!)
            contentJson.optJSONArray("items")
        } catch (e: Exception) {
            Timber.e(e, "Could not parse JSON content")
            null
        }

        // Unlike loadSessions, an empty or missing array still goes on to the query and then sets
        // an adapter, over an empty list.
        if (exhibitorsArray == null || exhibitorsArray.length() == 0) {
            showEmpty()
        } else {
            // Get list of exhibitor IDs in order of presentation.
            for (i in 0 until exhibitorsArray.length()) {
                val obj = exhibitorsArray.optJSONObject(i) ?: continue
                exhibitorIds.add(obj.optLong("id"))
            }
        }

        // Request exhibitor info from database.
        val exhibitors = ESApp.getInstance().daoSession
            .exhibitorDao.queryBuilder()
            .where(ExhibitorDao.Properties.EventId.eq(selectedEvent.id),
                ExhibitorDao.Properties.Id.`in`(exhibitorIds)).list()

        // Load exhibitors in order of presentation.
        listItems.clear()
        // Same grouping rule as the other loaders: the first found exhibitor is alone in its
        // group, and the later ones form a second group.
        var sequenceIndex = 0

        for (exhibitorId in exhibitorIds) {

            // Find exhibitor with this ID.
            val exhibitor = exhibitors.firstOrNull { it.id == exhibitorId } ?: continue

            when (sequenceIndex) {
                0 -> listItems.add(GroupedListItem(GroupedListItemType.ONLY_ITEM_IN_GROUP, exhibitor))
                1 -> listItems.add(GroupedListItem(GroupedListItemType.FIRST_IN_GROUP, exhibitor))
                else -> listItems.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, exhibitor))
            }

            sequenceIndex += 1
        }

        Tools.terminatePreviousGroupIfNecessary(listItems)

        adapter = LeaderboardAdapter(context, R.layout.listitem_leaderboard, listItems)
        binding.listView.adapter = adapter
    }


    /**
     * Builds people rows straight from the "leaders" JSON. It keeps the array order and does no
     * database lookup, because each entry carries its own profile.
     */
    private fun loadContributors() {
        val context = activity ?: return
        val selectedEvent = ESApp.getInstance().selectedEvent ?: return

        // Parse JSON and convert into data structure for the table.
        val contributors = ArrayList<Any>()
        val leaderboard = ArrayList<LeaderboardContributor>()

        // Here null or blank content is caught before parsing, logged and shown as empty. The list
        // below is still built, with no rows.
        if (content == null || content!!.isBlank()) {
            // Log the missing data and show an empty list.
            Timber.e("No contributors data was found.")
            showEmpty()

        } else {
            // A parse failure or a missing "leaders" key gives null, which leads to the empty
            // state.
            val leaderboardArray = try {
                val contentJson = JSONObject(content!!)
                contentJson.optJSONArray("leaders")
            } catch (e: Exception) {
                Timber.e(e, "Could not parse JSON content")
                null
            }

            if (leaderboardArray == null || leaderboardArray.length() == 0) {
                showEmpty()
            } else {

                // Collect list of contributors.
                for (i in 0 until leaderboardArray.length()) {
                    // Each entry is parsed on its own, so one bad entry is logged and skipped
                    // without losing the rest.
                    try {
                        val contributorJson = leaderboardArray.optJSONObject(i) ?: continue
                        val contributorProfileJson = contributorJson.optJSONObject("poster") ?: continue

                        // getString throws when userID, givenName or familyName is missing, so
                        // such entries are dropped by the catch below. The other profile fields
                        // are optional.
                        val contributorId = contributorProfileJson.getString("userID")
                        val givenName = contributorProfileJson.getString("givenName")
                        val familyName = contributorProfileJson.getString("familyName")
                        val title = Tools.optString(contributorProfileJson, "title")
                        val org = Tools.optString(contributorProfileJson, "organization")
                        val photoUrl = Tools.optString(contributorProfileJson, "pictureURL")
                        val emailHash = Tools.optString(contributorProfileJson, "emailHash")

                        // A missing score becomes 0 through optInt.
                        val score = contributorJson.optInt("score")

                        leaderboard.add(LeaderboardContributor(contributorId, givenName, familyName, title, org, photoUrl, emailHash, score))

                    } catch (e: Exception) {
                        Timber.e(e, "Failed to parse leaderboard contributors")
                    }
                }
            }
        }

        // Populate table.
        listItems.clear()
        // Grouping follows the order of the parsed leaders, so the first entry that parsed becomes
        // the lone top row.
        var sequenceIndex = 0

        for (contributor in leaderboard) {

            when (sequenceIndex) {
                0 -> listItems.add(GroupedListItem(GroupedListItemType.ONLY_ITEM_IN_GROUP, contributor))
                1 -> listItems.add(GroupedListItem(GroupedListItemType.FIRST_IN_GROUP, contributor))
                else -> listItems.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, contributor))
            }

            sequenceIndex += 1
        }

        // Adjusts the final row's group type now that the list is complete, as the other loaders
        // do.
        Tools.terminatePreviousGroupIfNecessary(listItems)

        adapter = LeaderboardAdapter(context, R.layout.listitem_leaderboard, listItems)
        binding.listView.adapter = adapter
    }


    /**
     * Needs the binding, so it is only safe between onCreateView and onDestroyView. The loaders
     * and onActivityCreated call it within that window.
     */
    private fun showEmpty() {
        // Hide the list and show the empty-state message.
        binding.listView.hide()
        binding.noItems.show()
    }


    /**
     * Binds each GroupedListItem to a row view. As an inner class it reads the fragment's
     * itemType, rankingMetric, intentTitle, typeLabel, userRoles and disclosureDrawable while
     * drawing.
     */
    private inner class LeaderboardAdapter(private val ctx: Context, private val resource: Int, items: ArrayList<GroupedListItem<Any>>) : ArrayAdapter<GroupedListItem<Any>>(ctx, resource, items) {

        /**
         * Built from the context passed in, not the fragment's inflater, and used to inflate each
         * new row into its RelativeLayout wrapper.
         */
        private val inflater: LayoutInflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        /**
         * One builder is reused for every row. getView resets it first so text from the previous
         * row does not carry over.
         */
        private val sb = StringBuilder()
        private val dfDate = DateFormat.getDateInstance(DateFormat.SHORT)
        private val dfTime = DateFormat.getTimeInstance(DateFormat.SHORT)
        /**
         * "E" gives the short weekday name in the device locale, which is shown before the date in
         * session rows.
         */
        private val dfDayOfWeek: DateFormat = SimpleDateFormat("E", Locale.getDefault())


        /**
         * Session times are formatted in the selected event's time zone when it has one, and
         * otherwise in the default zone of the formatters.
         */
        init {
            // Get time zone of current event so that we can display based on adjusted time.
            val selectedEvent = ESApp.getInstance().selectedEvent
            if (selectedEvent != null) {
                val tz = selectedEvent.timeZone
                if (tz != null) {
                    dfDate.timeZone = tz
                    dfTime.timeZone = tz
                    dfDayOfWeek.timeZone = tz
                }
            }
        }


        /**
         * Builds or reuses a row, caches its child views, sets the grouped background and the
         * header, fills text by item kind, and stores the tags the click listener reads.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A missing item gives an empty RelativeLayout, so the list never receives null.
            val item = getItem(position) ?: return RelativeLayout(ctx)
            var listItem: RelativeLayout

            // Clears the text left by the previous call before any session text is added.
            sb.setLength(0)

            // New rows are a RelativeLayout wrapping the inflated layout. Recycled rows are reused
            // only if they are that same wrapper type.
            if (convertView == null) {
                // Display list item.
                listItem = RelativeLayout(ctx)
                inflater.inflate(resource, listItem, true)
            } else {
                listItem = convertView as? RelativeLayout ?: return RelativeLayout(ctx)
            }

            // Cast the item based on the specific type used.
            var listSession: Session? = null
            var listExhibitor: Exhibitor? = null
            var listContributor: LeaderboardContributor? = null

            // The cast follows the fragment's itemType. An item of an unexpected class is logged,
            // and the row is returned without fresh content.
            try {
                when (itemType) {
                    ItemType.SESSION -> listSession = item.item as Session
                    ItemType.EXHIBITOR -> listExhibitor = item.item as Exhibitor
                    ItemType.CONTRIBUTOR, ItemType.GAME_PARTICIPANT -> listContributor = item.item as LeaderboardContributor
                    else -> throw IllegalArgumentException("Item was not a recognized type.")
                }
            } catch (e: Exception) {
                Timber.e(e, "Exception while trying to cast leaderboard item")
                // The returned row may be a recycled one, so it can still show data from another
                // position.
                return listItem
            }

            // ViewHolder pattern to cache views.
            val title: TextView
            val subtitle1: TextView
            val subtitle2: TextView
            val arrow: ImageView
            val lock: ImageView
            val backgroundTop: View
            val backgroundBottom: View
            val divider: View
            val sectionHeader: TextView
            val topPadding: View

            // The holder is stored on the row itself, so the findViewById lookups run once per
            // created row and not on every bind.
            if (listItem.getTag(R.id.viewHolder) != null) {
                // Reuse the views cached in this row's view holder.
                val viewHolder = listItem.getTag(R.id.viewHolder) as LeaderboardViewHolder
                title = viewHolder.title
                subtitle1 = viewHolder.subtitle1
                subtitle2 = viewHolder.subtitle2
                arrow = viewHolder.arrow
                lock = viewHolder.lock
                backgroundTop = viewHolder.backgroundTop
                backgroundBottom = viewHolder.backgroundBottom
                divider = viewHolder.divider
                sectionHeader = viewHolder.sectionHeader
                topPadding = viewHolder.topPadding
            } else {
                // This row has no view holder yet, so look up its views and cache them.
                title = listItem.findViewById(R.id.title)
                subtitle1 = listItem.findViewById(R.id.subtitle1)
                subtitle2 = listItem.findViewById(R.id.subtitle2)
                arrow = listItem.findViewById(R.id.disclosure)
                arrow.setImageDrawable(disclosureDrawable)
                lock = listItem.findViewById(R.id.lock)
                backgroundTop = listItem.findViewById(R.id.backgroundTop)
                backgroundBottom = listItem.findViewById(R.id.backgroundBottom)
                divider = listItem.findViewById(R.id.divider)
                sectionHeader = listItem.findViewById(R.id.sectionHeader)
                topPadding = listItem.findViewById(R.id.topPadding)

                // The arrow got the shared drawable just above, so only new rows set it. Recycled
                // rows keep theirs.
                val viewHolder = LeaderboardViewHolder(title, subtitle1, subtitle2, arrow, lock, backgroundTop, backgroundBottom, divider, sectionHeader, topPadding)
                listItem.setTag(R.id.viewHolder, viewHolder)
            }

            // Set appearance based on location within grouped list system.
            Tools.setGroupedListItemViews(item.type, backgroundTop, backgroundBottom, divider, topPadding)

            // Only the first position shows the header, so the title appears once at the top of
            // the list.
            if (position == 0) {
                // Have this list item display its header row.
                var sectionHeaderString: CharSequence? = intentTitle
                // A non-blank Title argument wins. Otherwise the header comes from the metric, and
                // the three item metrics replace "[type]" with typeLabel.
                if (sectionHeaderString.isNullOrBlank()) {
                    sectionHeaderString = when (rankingMetric) {
                        RankingMetric.MOST_SELECTED -> getString(R.string.LeaderboardMostSelected).replace("[type]", typeLabel)
                        RankingMetric.MOST_DISCUSSED -> getString(R.string.LeaderboardMostDiscussed).replace("[type]", typeLabel)
                        RankingMetric.MOST_LIKED -> getString(R.string.LeaderboardMostLiked).replace("[type]", typeLabel)
                        RankingMetric.TOP_CONTRIBUTOR -> getString(R.string.LeaderboardTopContributor)
                        RankingMetric.GAME_SCORE -> getString(R.string.LeaderboardGameScore)
                        else -> null // Unknown metric: the header is left blank.
                    }
                }
                // Shows the header text. When no title and no known metric apply, the header is
                // left with null text.
                sectionHeader.showText(sectionHeaderString)
            } else {
                // Do not display a header on this list item.
                sectionHeader.hide()
            }

            if (listSession != null) {
                // This is a Session. Display it properly.
                title.text = listSession.name

                // Builds a line of weekday, short date and start time, then the end time after the
                // dash, all in the event time zone.
                sb.append(dfDayOfWeek.format(listSession.startTime))
                sb.append(" ")
                sb.append(dfDate.format(listSession.startTime))
                sb.append(" ")
                sb.append(dfTime.format(listSession.startTime))
                sb.append(" &ndash; ")
                sb.append(dfTime.format(listSession.endTime))
                subtitle1.showText(Tools.fromHtml(sb.toString()))
                subtitle2.showText(listSession.location)

                // If the user has appropriate permissions, display row as enabled.
                var hasPermission = true
                // Rows start as accessible. Only a visibility that is non-blank and not "Visible"
                // (in any letter case) triggers the role check.
                val visibility = listSession.visibility
                if (!visibility.isNullOrBlank() && !visibility.equals("Visible", ignoreCase = true)) {
                    //Check to see if user has permission to see this item
                    try {
                        // Access requirements are a JSON array of role names. If it fails to
                        // parse, the error is logged and the row stays accessible.
                        val restricted = JSONArray(listSession.accessRequirements)
                        // An empty requirement array leaves the row accessible. Otherwise one
                        // matching role is enough: requirements ["Staff","VIP"] with roles {"VIP"}
                        // give access.
                        if (restricted.length() > 0) {
                            hasPermission = false
                            for (i in 0 until restricted.length()) {
                                if (userRoles.contains(Tools.optString(restricted, i))) {
                                    hasPermission = true
                                    break
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Timber.e(e, "Failed to check user roles against restricted item " + listSession + ".name")
                    }
                }

                // Exactly one of the arrow and the lock is visible, and makeInvisible keeps the
                // hidden one's space in the layout.
                if (hasPermission) {
                    // Indicate that this item is accessible.
                    arrow.show()
                    lock.makeInvisible()
                } else {
                    // Indicate that this item is not accessible.
                    arrow.makeInvisible()
                    lock.show()
                }

            } else if (listExhibitor != null) {
                // This is an Exhibitor. Display it properly.
                title.text = listExhibitor.name

                // A literal "null" string is treated the same as a missing booth, so the subtitle
                // is hidden.
                if (!listExhibitor.booth.isNullOrBlank() && listExhibitor.booth != "null") {
                    // Fills "[Booth]" with the event's term for a booth and "[boothNumber]" with
                    // the exhibitor's value.
                    val booth = getString(R.string.ExhibitorBooth)
                            .replace("[Booth]", EventTerminologyHelper.getExhibitorPropertyBooth(ESApp.getInstance()))
                            .replace("[boothNumber]", listExhibitor.booth!!)
                    subtitle1.showText(booth)

                } else {
                    subtitle1.hide()
                }

                subtitle2.hide()

            } else if (listContributor != null) {
                // This is a Contributor. Display it properly.
                if (listContributor.givenName.isBlank() && listContributor.familyName.isBlank()) {
                    // The fallback label is used only when both name parts are blank.
                    title.showText(getString(R.string.LeaderboardUnknownItem))
                } else {
                    // Trimming drops the joining space when one part is empty, so "Ana" and ""
                    // become "Ana".
                    title.showText((listContributor.givenName + " " + listContributor.familyName).trim())
                }

                // Only the two people metrics show a score, for example a score of 12 replacing
                // "[n]" in the likes or points text.
                when (rankingMetric) {
                    RankingMetric.TOP_CONTRIBUTOR -> subtitle1.showText(getString(R.string.LeaderboardScoreLikes).replace("[n]", listContributor.score.toString()))
                    RankingMetric.GAME_SCORE -> subtitle1.showText(getString(R.string.LeaderboardScorePoints).replace("[n]", listContributor.score.toString()))
                    else -> subtitle1.hide()
                }

                subtitle2.hide()
            }

            // Save the item ID to the view for use when an item in the list is selected.
            if (listSession != null) {
                // This tag has the type the click listener casts to: a Long for sessions and
                // exhibitors, a String for people.
                listItem.setTag(R.id.itemId, listSession.id)
            } else if (listExhibitor != null) {
                listItem.setTag(R.id.itemId, listExhibitor.id)
            } else if (listContributor != null) {
                listItem.setTag(R.id.itemId, listContributor.userId)
            }

            // Store metadata in case this item is a contributor.
            listItem.setTag(R.id.givenName, listContributor?.givenName)
            // These profile tags are written on every bind, null for non-people rows, so a
            // recycled row never keeps another person's details.
            listItem.setTag(R.id.familyName, listContributor?.familyName)
            listItem.setTag(R.id.title, listContributor?.title)
            listItem.setTag(R.id.org, listContributor?.org)
            listItem.setTag(R.id.pictureUrl, listContributor?.photoUrl)
            listItem.setTag(R.id.emailHash, listContributor?.emailHash)

            // Every path that binds content also sets the tags, so a tap on any shown row finds
            // the data it needs.
            return listItem
        }

    }


    /**
     * One parsed "leaders" entry: the profile fields taken from its "poster" object and the score.
     * The three required strings are never null, and the rest may be.
     */
    private class LeaderboardContributor(
            var userId: String,
            var givenName: String,
            var familyName: String,
            var title: String?,
            var org: String?,
            var photoUrl: String?,
            var emailHash: String?,
            var score: Int
    )


    /**
     * Child views of one row, cached as the viewHolder tag so that recycled rows skip
     * findViewById.
     */
    private class LeaderboardViewHolder(
            val title: TextView,
            val subtitle1: TextView,
            val subtitle2: TextView,
            val arrow: ImageView,
            val lock: ImageView,
            val backgroundTop: View,
            val backgroundBottom: View,
            val divider: View,
            val sectionHeader: TextView,
            val topPadding: View
    )

}
