/*
 * Builds an event's dashboard from the stored dashboard items for the selected event. It places
 * them in a promoted-post panel (group 1) and two swipeable card stacks (groups 2 and 3).
 * loadItems reads the items in sort order and drops cards that the login or event configuration
 * rules out. It parses timeline cards and saves any new posts and profiles, expands the agenda
 * item into up to three upcoming cards, and merges leaderboards into one card. It then hands every
 * group to addDashboardItem. onResume registers the update receiver, starts an 8-second auto-swipe
 * loop per stack, and loads only when every group is empty; onPause undoes the receiver and the
 * loops. The refresh menu starts a fetch, and the receiver reloads only for a refresh started
 * here.
 */
package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import com.rd.PageIndicatorView
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.PromotedPostDetailActivity
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.adapter.DashboardStackAdapter
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.FragmentDashboardBinding
import com.telrerix.eventsential.greendao.Appointment
import com.telrerix.eventsential.greendao.DashboardItem
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.greendao.SocialProfile
import com.telrerix.eventsential.greendao.TimelineComment
import com.telrerix.eventsential.greendao.TimelineLike
import com.telrerix.eventsential.greendao.TimelinePost
import com.telrerix.eventsential.greendao.dao.AppointmentDao
import com.telrerix.eventsential.greendao.dao.DashboardItemDao
import com.telrerix.eventsential.greendao.dao.EventDirectoryEntryDao
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.greendao.dao.SocialProfileDao
import com.telrerix.eventsential.greendao.dao.TimelinePostDao
import com.telrerix.eventsential.model.ContentStash
import com.telrerix.eventsential.model.PackedTimelinePost
import com.telrerix.eventsential.model.PackedTimelinePostSet
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.removeHiddenOrLocked
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools
import com.yuyakaido.android.cardstackview.CardStackLayoutManager
import com.yuyakaido.android.cardstackview.CardStackListener
import com.yuyakaido.android.cardstackview.Direction
import com.yuyakaido.android.cardstackview.StackFrom
import com.yuyakaido.android.cardstackview.SwipeableMethod
import java.util.Date
import java.util.Locale
import kotlin.math.min
import org.json.JSONObject
import timber.log.Timber

/**
 * The three group lists hold the state shared between loadItems, addDashboardItem and the page
 * indicators. They are rebuilt together, so their sizes always describe what the stacks currently
 * show.
 */
class DashboardFragment : BaseFragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView; the binding getter throws a
     * NullPointerException outside that window, which is why the card-stack callbacks read
     * _binding directly.
     */
    private var _binding: FragmentDashboardBinding? = null
    private val binding get() = _binding!!

    /**
     * Read from the fragment arguments in onCreate and applied to the scroll view in onCreateView,
     * so it must be supplied before the view is created.
     */
    private var disableNestedScrolling = false

    /**
     * Group 1 feeds the promoted-post panel, group 2 the agenda stack (stack2) and group 3 every
     * other card (stack3).
     */
    private val group1Items = ArrayList<DashboardItem>()
    private val group2Items = ArrayList<DashboardItem>()
    private val group3Items = ArrayList<DashboardItem>()

    /**
     * Filled during one loadItems pass with timeline posts not yet in the database, then saved in
     * one batch; cleared at the start of every pass.
     */
    private val newTimelinePosts = ArrayList<PackedTimelinePost>()
    /**
     * Keyed by user ID, so a profile seen on several posts, comments or likes is saved once.
     */
    private val foundProfiles = HashMap<String, SocialProfile>()

    /**
     * Refreshed in onResume before any load, and read by loadItems to gate the Conversations card
     * and the muted-user check.
     */
    private var isLoggedIn = false
    /**
     * Refilled from Tools.getUserRoles on each load and passed to removeHiddenOrLocked to filter
     * the agenda's sessions.
     */
    private val userRoles = HashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments, or without this key, the field keeps its default of false.
        disableNestedScrolling = (arguments?.getBoolean("DisableNestedScrolling", false) ?: disableNestedScrolling)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentDashboardBinding.inflate(inflater, container, false)

        // Nested scrolling stays on unless the host turned it off through the arguments.
        binding.scrollView.isNestedScrollingEnabled = !disableNestedScrolling

        return binding.root
    }

    override fun onStart() {
        super.onStart()

        ESApp.instance.selectedEvent?.let { event ->
            Analytics.logView_dashboard(event)
        }
    }

    override fun onResume() {
        super.onResume()

        // Registered on every resume and unregistered on every pause, so the receiver only hears
        // broadcasts while the fragment is in the foreground.
        activity?.registerReceiver(receiver, IntentFilter("RD_Palermo_EventDetailsUpdated"))

        // Continue auto-scrolling interactive cards (every 8 seconds)
        val stack2Runnable = object : Runnable {
            override fun run() {
                // Each runnable reposts itself after swiping, so one initial post keeps the stack
                // moving until removeCallbacks is called with this same instance.
                binding.stack2.swipe()
                autoScrollHandler.postDelayed(this, AUTO_SWIPE_INTERVAL)
            }
        }
        // Kept in a field so that onPause and the card-drag callback can cancel exactly this
        // runnable.
        stack2AutoScrollRunnable = stack2Runnable
        autoScrollHandler.postDelayed(stack2Runnable, AUTO_SWIPE_INTERVAL)
        val stack3Runnable = object : Runnable {
            override fun run() {
                binding.stack3.swipe()
                autoScrollHandler.postDelayed(this, AUTO_SWIPE_INTERVAL)
            }
        }
        stack3AutoScrollRunnable = stack3Runnable
        autoScrollHandler.postDelayed(stack3Runnable, AUTO_SWIPE_INTERVAL)

        val appContext = ESApp.instance.applicationContext
        // This runs before the load check below because loadItems reads isLoggedIn when deciding
        // on the Conversations card and the muted-user filter.
        ESAccountManager.isLoggedIn(appContext).let { loggedIn ->
            if (loggedIn != isLoggedIn) {
                isLoggedIn = loggedIn
            }
        }

        // onDestroyView empties the groups, so a recreated view reloads here, while a plain resume
        // keeps the current cards. A dashboard that produced no cards at all is retried on every
        // resume.
        if (group1Items.isEmpty() && group2Items.isEmpty() && group3Items.isEmpty())
            loadItems()
    }

    override fun onPause() {
        // Unregister the receiver
        try {
            // Android throws an IllegalArgumentException when unregistering a receiver that is not
            // registered; that case is logged here instead of propagating.
            activity?.unregisterReceiver(receiver)
        } catch (ex: java.lang.Exception) {
            Timber.e(ex, "Exception caught while attempting to unregister receiver")
        }

        // Stop auto-scrolling
        stack2AutoScrollRunnable?.let { runnable -> autoScrollHandler.removeCallbacks(runnable) }
        stack3AutoScrollRunnable?.let { runnable -> autoScrollHandler.removeCallbacks(runnable) }

        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        // The cards went with the view, so a new view loads them again in onResume
        group1Items.clear()
        group2Items.clear()
        group3Items.clear()
    }

    /**
     * Rebuilds every card from the database for the selected event and does nothing without an
     * activity, an event or an event ID. The steps run in order: reset state, sort items into
     * groups, save new timeline data, add the groups to the views, insert the combined
     * leaderboard, and set the indicators. Every group list is complete before the first
     * addDashboardItem call, which later relies on those sizes.
     */
    private fun loadItems() {
        val activity = activity ?: return
        val event = ESApp.instance.selectedEvent ?: return
        val eventId = event.id ?: return

        userRoles.apply {
            clear()
            addAll(Tools.getUserRoles(eventId))
        }

        foundProfiles.clear()
        newTimelinePosts.clear()
        group1Items.clear()
        group2Items.clear()
        group3Items.clear()

        // The existing adapters are emptied but kept, so the adds below reuse them and their
        // layout managers; settings chosen when an adapter was created are not recomputed on
        // reload.
        binding.stack2.adapter?.let { adapter ->
            if (adapter is DashboardStackAdapter) {
                adapter.clear()
            }
        }

        binding.stack3.adapter?.let { adapter ->
            if (adapter is DashboardStackAdapter) {
                adapter.clear()
            }
        }

        // Records where the combined leaderboard card goes in stack3: the group-3 size minus one
        // at the first leaderboard seen. For example, with two group-3 cards already collected,
        // the value is 1.
        var leaderboardIndex = -1
        val leaderboardItems = ArrayList<DashboardItem>()

        // Ordering by SortOrder here is what orders the cards inside each group and stack.
        val itemsFromDb = ESApp.instance.daoSession.dashboardItemDao.queryBuilder().where(
            DashboardItemDao.Properties.EventId.eq(eventId)
        ).orderAsc(DashboardItemDao.Properties.SortOrder).list()

        for (i in itemsFromDb) {
            var group = 3 // 3 is default

            try {
                // Determine the group to add this card to
                group = when (i.id) {
                    "dashboard://org.eventsential.PromotedPosts" -> 1
                    "dashboard://org.eventsential.Agenda" -> 2
                    else -> 3
                }

                // SPECIAL CASE: Only include Conversations if they are logged in and approved for social features
                if (i.id == "dashboard://org.eventsential.Conversations" &&
                    (!isLoggedIn ||
                    !ESAccountManager.isApprovedForSocialFeatures(eventId))) {
                    Timber.w("Omitting Conversations card because the user is not logged in or isn't approved for social features")
                    continue
                }

                // SPECIAL CASE: Only include Latest Tweet if the native Twitter timeline is configured
                if (i.id == "dashboard://org.eventsential.LatestTweet" && event.twitterTimelineType.isNullOrBlank()) {
                    Timber.w("Omitting Latest Tweet card because the native Twitter timeline is not configured")
                    continue
                }
            } catch (ex: java.lang.Exception) {
                // Any failure while classifying drops just this item; the loop moves on to the
                // next one.
                Timber.e(ex, "Failed to set add dashboard item")
                continue
            }

            try {
                // A `continue` inside this block skips the card entirely, which happens when the
                // post or poster object is missing or the poster is muted. A post that is already
                // stored is not parsed again, but its card is still shown.
                if (i.id.contains(".timeline.")) {
                    // Timeline cards carry a post that is stored locally along with its comments and likes
                    try {
                        val itemJson = JSONObject(i.contentJson)
                        val postJson = itemJson.optJSONObject("post") ?: continue
                        val posterJson = postJson.optJSONObject("poster") ?: continue
                        val commentsJson = postJson.optJSONArray("comments")
                        val likersJson = postJson.optJSONArray("likers")

                        // ID of the poster
                        val posterId = Tools.optString(posterJson, "userID")

                        // Store any new profiles we come across
                        val freshProfiles = HashMap<String, SocialProfile>()

                        // Don't do anything with muted users
                        if (isLoggedIn && ESAccountManager.isMutedUserId(posterId ?: "")) {
                            continue
                        }

                        // Look for and skip an existing post by the ID
                        val postId = Tools.optString(postJson, "id")
                        // Returns null when no stored post has this ID, which is the only case
                        // that builds and saves a new post.
                        val existingPost = ESApp.instance.daoSession
                            .timelinePostDao.queryBuilder()
                            .where(TimelinePostDao.Properties.Id.eq(postId))
                            .unique()

                        if (existingPost == null) {
                            // Map all values into objects
                            val post = TimelinePost(
                                postId, postJson.optLong("eventID"), posterId,
                                Tools.optString(postJson, "content"), Tools.optString(
                                    postJson,
                                    "photoURL"
                                ), null, null, null,
                                Tools.parseDateString(Tools.optString(postJson, "postedOn")),
                                postJson.optLong("timestamp"), Tools.parseDateString(
                                    Tools.optString(
                                        postJson,
                                        "latestContentOn"
                                    )
                                ),
                                postJson.optInt("commentsCount"), postJson.optInt("likesCount"),
                                postJson.optBoolean("likedByUser"), postJson.optBoolean("isRemoved"),
                                false
                            )
                            val packedPost = PackedTimelinePost(post)

                            // Parse the poster's profile
                            val profile = Tools.parseProfile(posterJson)

                            // A null poster ID means the poster's profile is parsed but not kept.
                            if (posterId != null)
                                freshProfiles[posterId] = profile

                            // All comments on a post
                            if (commentsJson != null) {
                                val comments = ArrayList<TimelineComment>()

                                for (c in 0 until commentsJson.length()) {
                                    val commentJson = commentsJson.optJSONObject(c)
                                    if (commentJson != null) {
                                        val id = Tools.optString(commentJson, "id")
                                        val postID = Tools.optString(
                                            commentJson,
                                            "postID"
                                        )
                                        val posterID = Tools.optString(commentJson, "posterID")
                                        val content = Tools.optString(commentJson, "content")
                                        val postedOn =
                                            Tools.parseDateString(
                                                Tools.optString(commentJson, "postedOn"),
                                                null,
                                                Date()
                                            )
                                        val isRemoved = commentJson.optBoolean("isRemoved")

                                        comments.add(
                                            TimelineComment(
                                                id,
                                                postID,
                                                posterID,
                                                content,
                                                postedOn,
                                                isRemoved,
                                                false
                                            )
                                        )

                                        // Parse any fresh profile data
                                        val profileJson = commentJson.optJSONObject("poster")
                                        if (profileJson != null) {
                                            val keyUserId = Tools.optString(profileJson, "userID")
                                            // The first profile seen for a user wins, so comment
                                            // data never replaces the poster's own profile within
                                            // the same post.
                                            if (keyUserId != null && !keyUserId.isBlank() && !freshProfiles.containsKey(
                                                    keyUserId
                                                )
                                            ) {
                                                freshProfiles[keyUserId] = Tools.parseProfile(profileJson)
                                            }
                                        }
                                    }
                                }

                                packedPost.setComments(comments)
                            }

                            // All likes for a post
                            if (likersJson != null) {
                                val likes = ArrayList<TimelineLike>()

                                for (c in 0 until likersJson.length()) {
                                    val likerJson = likersJson.optJSONObject(c)
                                    if (likerJson != null) {
                                        val likerID =
                                            Tools.optString(likerJson, "userID")

                                        // Each like points at the parsed post's ID, taken from the
                                        // post object rather than from the comment or liker JSON.
                                        likes.add(TimelineLike(null, packedPost.post?.id, likerID))

                                        // Likers with blank IDs still produce a like but add no
                                        // profile.
                                        if (likerID != null && !likerID.isBlank() && !freshProfiles.containsKey(
                                                likerID
                                            )
                                        ) {
                                            freshProfiles[likerID] = Tools.parseProfile(likerJson)
                                        }
                                    }
                                }

                                packedPost.setLikes(likes)
                            }

                            newTimelinePosts.add(packedPost)
                            // putAll replaces entries by key, so a user seen on a later post
                            // overwrites the profile collected from an earlier one.
                            foundProfiles.putAll(freshProfiles)
                        }

                        // The card is added whether or not the post was new, so posts already in
                        // the database still appear on the dashboard.
                        group3Items.add(i)
                    } catch (ex2: java.lang.Exception) {
                        // A malformed timeline payload only loses this card; the other items
                        // continue to load.
                        Timber.e(ex2, "Unable to parse timeline item for dashboard")
                    }
                } else if (i.id == "dashboard://org.eventsential.Agenda") {
                    // Show the top 3 upcoming sessions along with upcoming appointments, sorted by start time
                    val sDao = ESApp.instance.daoSession.sessionDao
                    val aDao = ESApp.instance.daoSession.appointmentDao

                    val now = Date()
                    val sessions = sDao.queryBuilder()
                        .where(
                            SessionDao.Properties.EventId.eq(eventId),
                            SessionDao.Properties.IsActive.eq(true),
                            SessionDao.Properties.InterestLevel.eq(1),
                            SessionDao.Properties.EndTime.ge(now)
                        )
                        .orderAsc(
                            SessionDao.Properties.StartTime,
                            SessionDao.Properties.Name
                        )
                        .list()
                        .removeHiddenOrLocked(userRoles)
                    // Limiting appointments to three in the query cannot change the result. They
                    // come back sorted by start time, so any appointment in the overall top three
                    // is among the first three appointments.
                    val appointments = aDao.queryBuilder()
                        .where(
                            AppointmentDao.Properties.EventId.eq(eventId),
                            AppointmentDao.Properties.IsActive.eq(true),
                            AppointmentDao.Properties.EndTime.ge(now)
                        )
                        .orderAsc(
                            AppointmentDao.Properties.StartTime,
                            AppointmentDao.Properties.Name
                        )
                        .limit(3) // Only show 3 items on the card
                        .list()

                    // Merge the two lists
                    val allUpcomingEvents = ArrayList<Any>().apply {
                        addAll(sessions)
                        addAll(appointments)
                    }

                    // Find the three soonest session/appointment items
                    val topThree = allUpcomingEvents.sortedWith { o1, o2 ->
                            var date1: Date? = null
                            var text1: String? = null
                            if (o1 is Session) {
                                date1 = o1.startTime
                                text1 = o1.name.trim().lowercase(Locale.getDefault())
                            } else if (o1 is Appointment) {
                                date1 = o1.startTime
                                text1 = o1.name.trim().lowercase(Locale.getDefault())
                            }

                            var date2: Date? = null
                            var text2: String? = null
                            if (o2 is Session) {
                                date2 = o2.startTime
                                text2 = o2.name.trim().lowercase(Locale.getDefault())
                            } else if (o2 is Appointment) {
                                date2 = o2.startTime
                                text2 = o2.name.trim().lowercase(Locale.getDefault())
                            }

                            if (date1 != null && date2 != null && date1 != date2) {
                                date1.compareTo(date2)
                            } else if (text1 != null && text2 != null) {
                                text1.compareTo(text2, true)
                            } else {
                                o1.hashCode().compareTo(o2.hashCode())
                            }
                        }.take(3)

                    if (topThree.isEmpty()) {
                        // These counts drop the end-time filter and the role filter. "empty"
                        // therefore means the event has no sessions of interest or appointments at
                        // all, and "past_only" means it has some but none are still upcoming.
                        val anySessionsBuildCount = sDao.queryBuilder()
                            .where(SessionDao.Properties.EventId.eq(eventId),
                                SessionDao.Properties.IsActive.eq(true),
                                SessionDao.Properties.InterestLevel.eq(1))
                            .buildCount().forCurrentThread()
                        val anySessions = anySessionsBuildCount.count() > 0
                        val anyAppointmentsBuildCount = aDao.queryBuilder()
                            .where(AppointmentDao.Properties.EventId.eq(eventId),
                                AppointmentDao.Properties.IsActive.eq(true))
                            .buildCount().forCurrentThread()
                        val anyAppointments = anyAppointmentsBuildCount.count() > 0
                        val dashboardItem = if (!anySessions && !anyAppointments)
                            // A single placeholder card stands in for the agenda, tagged by the
                            // last constructor argument as "empty" or "past_only".
                            DashboardItem(eventId, i.id, i.sortOrder, 2, "empty")
                        else
                            // Create a 'nothing upcoming' card because there are sessions / appointments but none of them are upcoming
                            DashboardItem(eventId, i.id, i.sortOrder, 2, "past_only")
                        group2Items.add(dashboardItem)
                    } else {
                        for (obj in topThree) {
                            // Every upcoming entry becomes its own card with the agenda's ID and
                            // sort order, so stack2 holds up to three agenda cards.
                            val dashboardItem = DashboardItem(eventId, i.id, i.sortOrder, 2, null)

                            if (obj is Session)
                                dashboardItem.session = obj
                            else if (obj is Appointment)
                                dashboardItem.appointment = obj
                            else {
                                Timber.e("Agenda item was neither a session nor an appointment! $dashboardItem")
                                continue
                            }

                            group2Items.add(dashboardItem)
                        }
                    }
                } else {
                    // Conversations, Latest Tweet and any other card that is neither timeline nor
                    // agenda end up here; only leaderboards are held back.
                    if (i.id.contains(".leaderboard.")) {
                        // Collect leaderboards to be combined into a single card later
                        leaderboardItems.add(i)

                        // Only the first leaderboard sets the position, so later leaderboards do
                        // not move the combined card.
                        if (leaderboardIndex == -1)
                            leaderboardIndex = group3Items.size - 1

                    } else {
                        // Just a "normal" card, add to the group list for creation at the end
                        when (group) {
                            1 -> group1Items.add(i)
                            2 -> group2Items.add(i)
                            else -> group3Items.add(i)
                        }
                    }
                }
            } catch (ex: java.lang.Exception) {
                Timber.e(ex, "Failed to set add dashboard item")
            }
        }

        // New posts and their profiles are saved in one call through
        // ESAccountManager.insertOrUpdateTimelineData, and only when at least one post was new.
        if (newTimelinePosts.isNotEmpty()) {
            // Store the timeline posts found in the dashboard data
            val crudEntity = PackedTimelinePostSet()

            crudEntity.posts = newTimelinePosts

            // If there are profiles we could find, add them into the save operation
            if (foundProfiles.isNotEmpty()) {
                // Do one last check in the DB to track down any profiles we might have already
                val profileList =
                    ESApp.instance.daoSession.socialProfileDao.queryBuilder()
                        .where(SocialProfileDao.Properties.UserId.`in`(foundProfiles.keys))
                        .list()

                // For every found existing match, you don't need to insert it
                if (profileList.isNotEmpty()) {
                    for (profile in profileList)
                        foundProfiles.remove(profile.userId)
                }
                // User IDs that match event directory entry IDs are dropped as well, so only users
                // found in neither table are sent with the posts.
                val directoryEntries =
                    ESApp.instance.daoSession.eventDirectoryEntryDao.queryBuilder()
                        .where(EventDirectoryEntryDao.Properties.Id.`in`(foundProfiles.keys))
                        .list()

                // Skip profiles already in the event directory
                if (directoryEntries.isNotEmpty()) {
                    for (e in directoryEntries) {
                        foundProfiles.remove(e.id)
                    }
                }

                // If we still have profiles, insert them into the set
                if (foundProfiles.isNotEmpty()) {
                    crudEntity.posters = foundProfiles.values
                    Timber.v("Inserted ${foundProfiles.size} social profiles from dashboard data not found in the local database.")
                }
            }
            ESAccountManager.insertOrUpdateTimelineData(activity, null, crudEntity, false)
        }

        // Each group-1 item renders into the same promoted-post panel, so when there are several,
        // the last one's title and content are what remain.
        for (item in group1Items) {
            addDashboardItem(item, 1)
        }

        for (item in group2Items) {
            addDashboardItem(item, 2)
        }

        for (item in group3Items) {
            addDashboardItem(item, 3)
        }

        // At the very end, create a combined leaderboard card if relevant
        if (leaderboardItems.isNotEmpty()) {
            // The first leaderboard becomes the visible card and the remaining ones ride along as
            // its inner items. It is added to group3Items before being shown so the indicator
            // count includes it.
            val item = leaderboardItems.first() // Use one of the items above as a replacement source

            // Keep the other leaderboards as inner items of the combined card
            if (leaderboardItems.size > 1) {
                item.innerItems = ArrayList()
                item.innerItems.addAll(leaderboardItems.drop(1))
            }

            group3Items.add(item)
            // The index is honoured only when stack3 already has an adapter; if the leaderboard is
            // the first group-3 card, a new adapter is created with it alone.
            addDashboardItem(item, 3, leaderboardIndex)
        }

        // Show the page indicators only for stacks with more than one card
        for (group in 2..3) {
            // The indicator count is the group's size; for example, three upcoming agenda entries
            // show three dots, while one placeholder card hides the indicator.
            val indicator: PageIndicatorView = if (group == 2) binding.stack2Indicator else binding.stack3Indicator
            val selectedGroup = if (group == 2) group2Items else group3Items

            if (selectedGroup.size > 1) {
                indicator.setCount(selectedGroup.size)
                indicator.show()
            } else
                indicator.hide()
        }
    }

    /**
     * Places one item in its group. Group 1 renders straight into the promoted-post panel. Groups
     * 2 and 3 set the item's card type and add it to the stack's adapter, creating the adapter and
     * layout manager on the first card. An optional index inserts at a position, falling back to
     * appending if the insert throws. Every error is logged and drops only this item.
     */
    private fun addDashboardItem(item: DashboardItem, group: Int, index: Int? = null) {
        val activity = activity ?: return
        val event = ESApp.instance.selectedEvent

        try {
            if (!(1 == group || 2 == group || 3 == group)) {
                Timber.e("Only group numbers 1, 2, or 3 are allowed! (Specified: $group)")
                return
            }
            if (event == null) {
                Timber.e("Selected event is null, aborting")
                return
            }

            // Leaderboard card is added once at the end instead of potentially multiple times here (for each leaderboard)
            if (item.id.contains(".leaderboard.") && hasAddedLeaderboard)
                return

            // Used only when the adapter is created. Because loadItems fills every list before
            // adding, the size here is the group's full card count.
            val itemsInGroup = if (group == 2) group2Items else group3Items

            if (group == 1) {
                // Show the promoted post container
                binding.promotedPost.container.show()

                // Style the promoted post card and bind data
                renderPromotedPost(item)
                return
            } else if (group == 2)
                binding.stack2.show()
            else
                binding.stack3.show()

            Timber.v("Adding dashboard item ${item.id} to group $group")

            // Pick the card type from the item ID
            item.itemType =
                when {
                    item.id == "dashboard://org.eventsential.PromotedPosts" -> 1
                    item.id == "dashboard://org.eventsential.Agenda" -> 2
                    item.id == "dashboard://org.eventsential.Conversations" -> 3
                    item.id == "dashboard://org.eventsential.LatestTweet" -> 4
                    item.id.contains(".timeline.") -> 5
                    item.id.contains(".leaderboard.") -> 6
                    else -> 0
                }

            val dashboardStackView = if (group == 2) binding.stack2 else binding.stack3
            val existingCardStackAdapter = dashboardStackView.adapter
            if (existingCardStackAdapter is DashboardStackAdapter) {
                if (index != null) {
                    try {
                        existingCardStackAdapter.addItem(item, index)
                    } catch (ex: java.lang.Exception) {
                        Timber.e("Failed to add item to index $index; adding to end of list")
                        existingCardStackAdapter.addItem(item)
                    }
                } else {
                    existingCardStackAdapter.addItem(item)
                }
                // The whole stack is rebound after each add; with change animations disabled
                // below, this does not cross-fade the cards.
                existingCardStackAdapter.notifyDataSetChanged()
            } else {
                // The first card of a group creates the adapter with just that item; every later
                // card in the group goes through addItem above.
                val adapter = DashboardStackAdapter(activity, event, arrayListOf(item))
                val manager = CardStackLayoutManager(activity, object : CardStackListener {
                    override fun onCardDragging(direction: Direction?, ratio: Float) {
                        // Hold off auto-swiping for a while once the user touches the stack
                        val runnable = (if (group == 2) stack2AutoScrollRunnable else stack3AutoScrollRunnable) ?: return
                        autoScrollHandler.removeCallbacks(runnable)
                        autoScrollHandler.postDelayed(runnable, AUTO_SWIPE_COOLDOWN_INTERVAL)
                    }

                    override fun onCardSwiped(direction: Direction?) {
                        // Reads _binding rather than binding because a swipe can complete after
                        // the view has been destroyed.
                        val stack = (if (group == 2) _binding?.stack2 else _binding?.stack3) ?: return
                        val stackManager = stack.layoutManager as? CardStackLayoutManager ?: return
                        val count = stack.adapter?.itemCount ?: 0

                        // Start over once the last card has been swiped away
                        if (count > 0 && stackManager.topPosition >= count) {
                            stackManager.topPosition = 0
                            stack.adapter?.notifyDataSetChanged()
                        }
                    }

                    override fun onCardRewound() {}

                    override fun onCardCanceled() {}

                    override fun onCardAppeared(view: View?, position: Int) {
                        // Keeps the page indicator on the position of the card that just came to
                        // the top.
                        val indicator = (if (group == 2) _binding?.stack2Indicator else _binding?.stack3Indicator) ?: return
                        indicator.setSelection(position)
                    }

                    override fun onCardDisappeared(view: View?, position: Int) {}
                })

                manager.setStackFrom(StackFrom.Top)
                // At most two cards are drawn stacked: one card shows alone, and five cards show
                // the top two.
                manager.setVisibleCount(min(itemsInGroup.size, 2))
                manager.setDirections(Direction.HORIZONTAL)
                manager.setCanScrollHorizontal(true)
                manager.setCanScrollVertical(false)

                // Turn off auto swiping for single-item lists
                if (itemsInGroup.size > 1) {
                    manager.setSwipeableMethod(SwipeableMethod.AutomaticAndManual)
                } else {
                    manager.setSwipeableMethod(SwipeableMethod.None)
                }

                // Cards behind the top one are scaled to 95% and offset by 16, the top card does
                // not rotate while dragged, and the swipe threshold is set to 0.3.
                manager.setScaleInterval(0.95f)
                manager.setTranslationInterval(16.0F)
                manager.setMaxDegree(0.0f)
                manager.setSwipeThreshold(0.3f)

                dashboardStackView.layoutManager = manager
                dashboardStackView.setHasFixedSize(false)
                dashboardStackView.adapter = adapter

                // Disable change animations
                val anim = dashboardStackView.itemAnimator
                // Turns off change animations so the full rebinds from repeated adds and the
                // wrap-around do not animate.
                if (anim is DefaultItemAnimator) {
                    anim.supportsChangeAnimations = false
                }
            }
        } catch (ex: java.lang.Exception) {
            Timber.e(ex, "Failed to add dashboard item")
        }
    }

    /**
     * Fills the promoted-post panel from the first entry of the item's "posts" array and gives up
     * if the JSON cannot be parsed. The title falls back to a stock string. The "adURL" field
     * (held in blurb) shows an image; otherwise the "blurb" text shows. A "url" field opens a web
     * view on tap, and otherwise the "content" field opens the detail screen.
     */
    private fun renderPromotedPost(item: DashboardItem) {
        val activity = activity ?: return
        val event = ESApp.instance.selectedEvent ?: return
        val card = binding.promotedPost.container.findViewById<RelativeLayout>(R.id.card)

        val title = binding.promotedPost.container.findViewById<TextView>(R.id.cardTitle)
        val content = binding.promotedPost.container.findViewById<TextView>(R.id.textContent)
        val image = binding.promotedPost.container.findViewById<ImageView>(R.id.imageContent)

        var name: String? = null
        var contentString: String? = null
        var image1: String? = null
        var imageUrl: String? = null
        var blurb: String? = null

        var json: JSONObject
        try {
            json = JSONObject(item.contentJson)
        } catch (ex: java.lang.Exception) {
            Timber.e("Failed to inflate dashboard item: could not parse JSON content: ${item.contentJson}")
            return
        }

        // Build the story entry from JSON
        val postsJson = json.optJSONArray("posts")
        val posts = if (postsJson != null && postsJson.length() > 0) {
            postsJson.optJSONObject(0)
        } else {
            null
        }

        if (posts != null) {
            name = Tools.optString(posts, "title")
            contentString = Tools.optString(posts, "blurb")
            image1 = Tools.optString(posts, "content")
            imageUrl = Tools.optString(posts, "url")
            blurb = Tools.optString(posts, "adURL")
        }

        // If the item is populated, style the card
        if (name.isNullOrBlank()) {
            title.text = activity.getString(R.string.DashboardCardTitlePromotedPost)
        } else {
            title.text = name
        }

        // The literal text "null" is rejected along with null and blank values. When neither
        // branch applies, the image and text views keep the visibility they already had.
        if (!blurb.isNullOrBlank() && blurb != "null") {
            // Advertisement with a URL to an image
            val picasso = PicassoHttp.getInstance(activity)
            // The URL goes through withMaxSize with 360 dp converted to pixels before Picasso
            // loads it into the image view.
            picasso?.load(blurb.withMaxSize(Tools.convertDipsIntoPx(activity, 360)))?.into(image)
            image.show()
            content.hide()
        } else if (!contentString.isNullOrBlank()) {
            // Just text
            content.text = contentString
            content.show()
            image.hide()
        }

        // The values are stored as tags on the card and read back in the listener. When neither a
        // URL nor content is present, no click listener is set here.
        if (!imageUrl.isNullOrBlank()) {
            card.setTag(R.id.url, imageUrl)
            card.setTag(R.id.name, name)
            card.setOnClickListener { v ->
                try {
                    val innerImageUrl = (v.getTag(R.id.url) as String)
                    val innerName = (v.getTag(R.id.name) as? String)

                    val intent = Intent(activity, WebViewActivity::class.java)
                    intent.putExtra("ContentType", "URL")
                    intent.putExtra("URL", innerImageUrl)
                    intent.putExtra("Title", innerName)
                    activity.startActivity(intent)
                } catch (ex: java.lang.Exception) {
                    Timber.e(ex, "Failed to open promoted post link")
                }
            }
        } else if (!image1.isNullOrBlank()) {
            card.setTag(R.id.content, image1)
            card.setTag(R.id.name, name)
            card.setOnClickListener { v ->
                try {
                    val innerText = (v.getTag(R.id.content) as String)
                    val innerName = (v.getTag(R.id.name) as? String)

                    val textBlob = Intent(activity, PromotedPostDetailActivity::class.java)
                    // The text is handed over through ContentStash rather than the intent, so it
                    // must be stashed before the detail activity starts.
                    ContentStash.setActiveTextBlob(innerText)
                    textBlob.putExtra("Title", innerName)
                    textBlob.putExtra("EventID", event.id)
                    textBlob.putExtra("ContextEventID", event.id)
                    activity.startActivity(textBlob)
                } catch (ex: java.lang.Exception) {
                    Timber.e(ex, "Failed to open promoted post detail")
                }
            }
        }
    }

    /**
     * Starts a server refresh of the selected event and sets isRefreshing so that the receiver
     * will act on the result; without a selected event it does nothing.
     */
    private fun updateData() {
        val activity = activity ?: return
        val event = ESApp.instance.selectedEvent

        if (event != null) {
            isRefreshing = true
            activity.toast(R.string.UpdateStarted)
            ESApp.instance.fetchEventDetails(null, event.id!!, event.isPreview, event.previewCode, event.lastVersion, false, event.catchUpFrom, event.caughtUpThrough)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.dashboard, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // Only the refresh item is handled here; every other item goes to the superclass.
        if (id == R.id.refresh) {
            updateData()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private var stack2AutoScrollRunnable: Runnable? = null
    private var stack3AutoScrollRunnable: Runnable? = null
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment; both
     * stacks share it.
     */
    private val autoScrollHandler = Handler()

    // Define a broadcast receiver to get the status of the server sync
    private val receiver: BroadcastReceiver = DataUpdateReceiver()

    private var hasAddedLeaderboard = false

    /**
     * Set by updateData and cleared by the receiver once a matching result arrives, whether it
     * succeeded or failed.
     */
    private var isRefreshing = false

    /**
     * Reacts to "RD_Palermo_EventDetailsUpdated" broadcasts only for the selected event and only
     * while a refresh from this screen is pending. Success reloads the cards; failure shows a
     * toast. A result that arrives while the fragment is paused is not received, so isRefreshing
     * stays set until the next matching broadcast.
     */
    inner class DataUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (activity == null) {
                return
            }

            val event = ESApp.instance.selectedEvent

            if (event != null) {
                // A missing extra reads as 0, which matches only an event whose ID is 0.
                val selectedEventIdFromIntent = intent.getLongExtra("EventID", 0)
                val isMatchingEvent = event.id != null && selectedEventIdFromIntent == event.id

                if (isMatchingEvent) {
                    // Only react to updates for a refresh started from this screen
                    if (activity != null && isRefreshing) {
                        if (intent.getBooleanExtra("Success", false)) {
                            loadItems()
                        } else {
                            // Let the user know the update failed
                            activity?.let { act ->
                                act.toast(R.string.ErrorFailedToUpdate)
                            }
                        }

                        isRefreshing = false
                    }
                }
            }
        }
    }

    companion object {
        /**
         * 8000 ms, the 8 seconds between automatic swipes.
         */
        private const val AUTO_SWIPE_INTERVAL: Long = 8000

        // Pause before auto-swiping resumes after the user drags a card
        private const val AUTO_SWIPE_COOLDOWN_INTERVAL: Long = 30000
    }
}
