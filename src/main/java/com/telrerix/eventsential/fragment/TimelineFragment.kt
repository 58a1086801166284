/*
 * Shows the social timeline for the selected event, or for a single event item when a positive
 * EventItemID argument is given, as a scrolling list of posts with their newest comments, likes
 * and report flags. The list is never read straight from the post tables: a per-timeline
 * TimelineSnapshot row owns copies of posts, comments and likes, and loadSnapshot turns those
 * copies into listItems for the TimelineAdapter. Fetches run on the IO dispatcher through
 * updateTimelineFromAPI, and the insert methods then merge newer, older or newly composed posts
 * into the snapshot before reloading it. A 60-second handler loop and a broadcast receiver mark
 * the snapshot outdated, which slides in a new-activity button; tapping it merges the new posts.
 * Lifecycle order matters: views are bound in onCreateView, drawables and the polling runnable are
 * built in onActivityCreated, onResume tints, registers and loads, and onPause undoes the
 * registration and polling.
 */
package com.telrerix.eventsential.fragment

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.FragmentManager
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.AccountLoginChooserActivity
import com.telrerix.eventsential.activity.ExhibitorDetailActivity
import com.telrerix.eventsential.activity.PhotoViewerActivity
import com.telrerix.eventsential.activity.ReportContentActivity
import com.telrerix.eventsential.activity.SessionDetailActivity
import com.telrerix.eventsential.activity.SocialProfileActivity
import com.telrerix.eventsential.activity.SpeakerDetailActivity
import com.telrerix.eventsential.activity.TimelineCommentComposeActivity
import com.telrerix.eventsential.activity.TimelinePostComposeActivity
import com.telrerix.eventsential.activity.TimelinePostDetailActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.greendao.Speaker
import com.telrerix.eventsential.greendao.TimelineComment
import com.telrerix.eventsential.greendao.TimelineLike
import com.telrerix.eventsential.greendao.TimelinePost
import com.telrerix.eventsential.greendao.TimelineSnapshot
import com.telrerix.eventsential.greendao.TimelineSnapshotComment
import com.telrerix.eventsential.greendao.TimelineSnapshotLike
import com.telrerix.eventsential.greendao.TimelineSnapshotPost
import com.telrerix.eventsential.greendao.dao.TimelineCommentDao
import com.telrerix.eventsential.greendao.dao.TimelineLikeDao
import com.telrerix.eventsential.greendao.dao.TimelinePostDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotCommentDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotLikeDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotPostDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.ESAccountInfo
import com.telrerix.eventsential.model.EventUserProfile
import com.telrerix.eventsential.model.PackedTimelinePost
import com.telrerix.eventsential.model.PackedTimelineSnapshotPost
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIfNot
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools

import java.util.Date
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.greenrobot.greendao.DaoException
import org.greenrobot.greendao.query.Query

import timber.log.Timber

/**
 * Fragment that owns the snapshot lifecycle and the list UI; most of its state lives in fields
 * that the insert and load methods share, so they must run on the thread that owns the views.
 */
class TimelineFragment : BaseFragment() {

    /**
     * Selects what updateTimelineFromAPI asks for: activity newer than the event cursor, the next
     * older page below the snapshot's oldest post, or a complete reload.
     */
    enum class LoadType {
        NEW_ACTIVITY, LOAD_MORE, FULL_REFRESH
    }

    /**
     * Caches every subview of one list row so a recycled row skips the findViewById calls; getView
     * stores it in the row's R.id.viewHolder tag and reads it back when the row is reused.
     */
    private class PostViewHolder(val card: LinearLayout, val authorPhoto: AvatarLayout,
                                 val name: TextView, val timestamp: TextView, val taggedContent: TextView,
                                 val content: TextView, val photoContent: ImageView,
                                 val flag: ImageView, val likeButtonContainer: LinearLayout,
                                 val likeButton: ImageView, val likeButtonBackground: ImageView,
                                 val commentButtonContainer: LinearLayout, val commentButton: ImageView,
                                 val commentButtonBackground: ImageView, val likeLabel: TextView,
                                 val likeTotal: TextView, val commentLabel: TextView,
                                 val commentTotal: TextView, val comment1: RelativeLayout,
                                 val comment2: RelativeLayout, val comment1Photo: AvatarLayout,
                                 val comment1Content: TextView, val comment1Timestamp: TextView,
                                 val comment1Flag: ImageView, val comment2Photo: AvatarLayout,
                                 val comment2Content: TextView, val comment2Timestamp: TextView,
                                 val comment2Flag: ImageView, val interactionsTopDivider: View,
                                 val interactionsBottomDivider: View, val oldContentIndicator: TextView,
                                 val loading: ProgressBar)

    /**
     * Pull-to-refresh wrapper; several methods set isRefreshing to true before a FULL_REFRESH, and
     * loadSnapshot is the place that clears it again.
     */
    lateinit var refresh: SwipeRefreshLayout

    /**
     * Created lazily on the first successful loadSnapshot and kept for the fragment's life; later
     * loads only call notifyDataSetChanged on it.
     */
    var adapter: TimelineFragment.TimelineAdapter? = null

    /**
     * Backing list handed to the adapter, which works on this same list instance, so it is cleared
     * and refilled in place rather than replaced; it may end with the load-more placeholder and
     * contain one old-content placeholder.
     */
    val listItems: ArrayList<PackedTimelineSnapshotPost> = arrayListOf()

    /**
     * Refreshed on every onResume and read by the adapter to decide whether like, comment and flag
     * taps act or open the login screen.
     */
    private var isLoggedIn: Boolean = false

    /**
     * Filled in onResume only when logged in; stays at its last value otherwise.
     */
    private var myUserId: String? = null

    /**
     * Profiles for every post and comment author in the current snapshot, keyed by profile id;
     * loadSnapshot clears and rebuilds it, and rows whose author is missing here are hidden.
     */
    private val socialProfiles: MutableMap<String, EventUserProfile> = ConcurrentHashMap()

    /**
     * Width used to size photo requests; the 720 default only applies until onResume reads the
     * real width.
     */
    private var screenWidth: Int = 720

    /**
     * Public so the fetch code can store the next-page address; a LOAD_MORE passes it on, and
     * createAndLoadSnapshot clears it when a fresh snapshot starts.
     */
    var loadMoreNextPageUrl: String? = null

    /**
     * Latch that stops the scroll listener from firing LOAD_MORE again while the list stays
     * scrolled to the bottom; it resets once the bottom row leaves the screen or a new snapshot is
     * built.
     */
    private var hasLoadedMore: Boolean = false

    /**
     * When true, loadSnapshot appends the load-more placeholder row and the scroll listener may
     * request older pages; set false once a page returns fewer than pageSize posts or nothing at
     * all.
     */
    var showLoadMoreIndicator: Boolean = true

    /**
     * Number of posts per page; onActivityCreated replaces the default of 40 with the event's
     * socialTimelinePageSize when set, and snapshots are culled to three times this value.
     */
    var pageSize: Int = 40

    /**
     * Initials text sizes in pixels for post and comment avatars, read from dimension resources in
     * onActivityCreated and again on each resume.
     */
    private var postAuthorTextSize: Int = 0

    private var commentAuthorTextSize: Int = 0

    /**
     * Icons and backgrounds for the like and comment actions; they are tinted once per resume and
     * shared by every row, so the tint applies to all rows at once.
     */
    private var likeButtonOff: Drawable? = null
    /**
     * Built in onActivityCreated as a mutated copy of likeButtonOff, so its white filter does not
     * tint the off icon that shares the same source drawable.
     */
    private var likeButtonOn: Drawable? = null
    private var commentButtonOff: Drawable? = null
    private var actionBackgroundOff: Drawable? = null
    private var actionBackgroundOn: Drawable? = null

    /**
     * Allows exactly one automatic FULL_REFRESH per fragment instance when a new snapshot would be
     * empty; later empty results create an empty snapshot instead of fetching again.
     */
    private var hasAutoRefreshedEmptyList: Boolean = false

    private var receiver: TimelineUpdateReceiver? = null

    /**
     * Polling task built in onActivityCreated; it stays null if the activity was missing then, in
     * which case onResume and onPause skip scheduling.
     */
    private var newActivityRunnable: Runnable? = null

    /**
     * 1000 * 60 = 60000 ms between polls.
     */
    private val newActivityCheckInterval: Long = 1000 * 60     //Check for new activity every 60 seconds
    /**
     * Created with no Looper argument, so it posts to the thread that constructs the fragment,
     * where the runnable touches views and listItems.
     */
    private val newActivityHandler: Handler = Handler()

    /**
     * Tracks the button's logical state so show and hide animate only on a real change; it flips
     * as soon as an animation starts, not when it ends.
     */
    private var newActivityButtonShowing: Boolean = false

    /**
     * Positive value restricts every snapshot and post query to that event item; 0 or null means
     * the event-wide timeline.
     */
    private var timelineEventItemId: Long? = 0L
    /**
     * Snapshot query built once on the first getCurrentSnapshot call and reused, so it keeps the
     * event id and item id that were current at that moment.
     */
    private var qryGetSnapshot: Query<TimelineSnapshot>? = null

    private lateinit var listView: ListView
    private lateinit var noItemsIcon: ImageView
    private lateinit var noItemsText: TextView
    private lateinit var noItemsSubtext: TextView
    private lateinit var compose: FloatingActionButton
    private lateinit var newActivityButtonContainer: FrameLayout
    private lateinit var newActivityButton: TextView

    /**
     * Handles incoming timeline update broadcasts so that new activity can be disclosed to the user.
     */
    inner class TimelineUpdateReceiver : BroadcastReceiver() {

        /**
         * Reacts to the timeline broadcast registered in onResume; the button appears only when
         * the broadcast's EventID extra matches the selected event and the stored snapshot is
         * already flagged outdated.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val selectedEvent = ESApp.instance.selectedEvent

            if (selectedEvent == null) {
                return
            }

            if (activity != null) {

                // A missing EventID extra reads as 0L, which matches no event id; for example an
                // extra of 12 with selected event 12 passes the first check.
                val isUpdateOnActiveEvent: Boolean = selectedEvent != null && intent.getLongExtra("EventID", 0L) == selectedEvent.id
                if (isUpdateOnActiveEvent && newActivityAvailable()) {
                    showNewActivityButton()
                }
            }
        }
    }

    /**
     * Returns the single snapshot for this timeline, or null when there is no selected event, no
     * row yet, or the lookup failed; callers usually respond to null by building a new snapshot.
     */
    private fun getCurrentSnapshot(): TimelineSnapshot? {

        val selectedEvent = ESApp.instance.selectedEvent

        if (selectedEvent == null) {
            return null
        }

        // The query is cached in a field; forCurrentThread below gives each calling thread its own
        // instance of it.
        if (qryGetSnapshot == null) {

            val qryBuilder = ESApp.instance.daoSession.timelineSnapshotDao.queryBuilder()

            qryBuilder.where(TimelineSnapshotDao.Properties.EventId.eq(selectedEvent.id))

            // Item timelines match their own EventItemId exactly, while the event-wide timeline
            // accepts a null or 0 item id, so the two kinds never see each other's snapshot.
            if ((timelineEventItemId ?: 0L) > 0L) {
                qryBuilder.where(TimelineSnapshotDao.Properties.EventItemId.isNotNull,
                                TimelineSnapshotDao.Properties.EventItemId.eq(timelineEventItemId))

            } else {
                // whereOr adds one OR group that is ANDed with the EventId condition already on
                // the builder.
                qryBuilder.whereOr(TimelineSnapshotDao.Properties.EventItemId.isNull,
                                TimelineSnapshotDao.Properties.EventItemId.eq(0L))
            }

            qryGetSnapshot = qryBuilder.build()
        }

        // unique() throws DaoException when more than one row matches; that case removes every
        // snapshot for this timeline so the next load can rebuild a single one.
        try {
            return qryGetSnapshot?.forCurrentThread()?.unique()

        } catch (daoException: DaoException) {
            Timber.e(daoException, "Timeline snapshot was not unique! Deleting all snapshots for this timeline.")
            deleteExistingSnapshots()

        } catch (e: Exception) {
            Timber.e(e, "Failed to load snapshot")
        }

        return null
    }

    /**
     * Reads the optional item id before any view exists, since every later query depends on it;
     * getLong returns 0 when the argument is absent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Only when arguments exist; otherwise the field keeps its 0L initial value, which means
        // the event-wide timeline.
        arguments?.let { args ->
            timelineEventItemId = args.getLong("EventItemID")
        }

        setHasOptionsMenu(false)

        receiver = TimelineUpdateReceiver()
    }

    /**
     * Inflates the layout and wires the list, scroll and refresh listeners; no data is loaded
     * here, that waits for onResume.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val v: View = inflater.inflate(R.layout.fragment_timeline, container, false)

        listView = v.findViewById(R.id.listView)

        noItemsIcon = v.findViewById(R.id.noItemsIcon)
        noItemsText = v.findViewById(R.id.noItemsText)
        noItemsSubtext = v.findViewById(R.id.noItemsSubtext)

        refresh = v.findViewById(R.id.refresh)

        compose = v.findViewById(R.id.fabCompose)

        newActivityButtonContainer = v.findViewById(R.id.newActivityButtonContainer)
        newActivityButton = v.findViewById(R.id.newActivityButton)

        // The row's R.id.postId tag is set by the adapter only for real posts, so placeholder rows
        // and rows without a tag do not open anything.
        listView.setOnItemClickListener { adapterView, view, i, l ->

            val postId: String? = view.getTag(R.id.postId) as? String

            // Blank ids and the two placeholder ids are refused here, matching the check in
            // TimelineAdapter.isEnabled.
            if (postId != null && postId.isNotBlank() && postId != "__ID_LOAD_MORE" && postId != "__ID_OLD_CONTENT") {
                openPost(postId)
            }
        }

        // Infinite scroll: when the last row becomes visible, one LOAD_MORE is requested and the
        // latch blocks repeats until the user scrolls away from the bottom.
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
            }

            override fun onScroll(absListView: AbsListView, firstVisibleItem: Int,
                                  visibleItemCount: Int, totalItemCount: Int) {
                if (!showLoadMoreIndicator) {
                    return
                }

                // The list reports zero visible items before layout; without this guard 0 + 0 == 0
                // on an empty list would trigger a load.
                if (visibleItemCount == 0) {
                    return
                }

                // Example: first visible 30 plus 10 visible rows equals a total of 40, so the
                // bottom row is showing and the next page is requested once.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !hasLoadedMore) {
                    hasLoadedMore = true
                    updateTimelineFromAPI(TimelineFragment.LoadType.LOAD_MORE)
                    return
                }

                // Scrolling back up, for example 25 + 10 < 40, re-arms the latch for the next time
                // the bottom is reached.
                if (hasLoadedMore && firstVisibleItem + visibleItemCount < totalItemCount) {
                    hasLoadedMore = false
                    return
                }
            }
        })

        // The spinner is set explicitly so it also shows for refreshes started from code;
        // loadSnapshot turns it off after the reload.
        refresh.setOnRefreshListener {
            refresh.isRefreshing = true
            updateTimelineFromAPI(TimelineFragment.LoadType.FULL_REFRESH)
        }

        return v
    }

    /**
     * Prepares the action drawables, initials sizes and the polling runnable, and applies the
     * event's page size; it returns early without an activity, leaving these null and pageSize at
     * its default.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = this.activity ?: return

        likeButtonOff = AppCompatResources.getDrawable(activity, R.drawable.timeline_like)
        // constantState.newDrawable().mutate() gives an independent drawable state, so the later
        // white filter on this copy leaves likeButtonOff unchanged.
        likeButtonOn = likeButtonOff?.constantState?.newDrawable()?.mutate()
        actionBackgroundOff = AppCompatResources.getDrawable(activity, R.drawable.timeline_action_background_off)
        actionBackgroundOn = AppCompatResources.getDrawable(activity, R.drawable.timeline_action_background_on)
        commentButtonOff = AppCompatResources.getDrawable(activity, R.drawable.timeline_comment)

        postAuthorTextSize = resources.getDimension(R.dimen.timeline_post_author_initials_text_size).toInt()
        commentAuthorTextSize = resources.getDimension(R.dimen.timeline_post_comment_initials_text_size).toInt()

        // Each run chooses a full refresh when the list is empty and a new-activity check
        // otherwise, then schedules itself again; onPause removes it.
        newActivityRunnable = object : Runnable {
            override fun run() {

                // An empty list has no cursor worth checking against, so a full fetch is the only
                // way to get content.
                if (listItems.isEmpty()) {
                    updateTimelineFromAPI(TimelineFragment.LoadType.FULL_REFRESH)

                } else {
                    updateTimelineFromAPI(TimelineFragment.LoadType.NEW_ACTIVITY)
                }

                // Reposting from inside run keeps the loop going every 60 seconds until
                // removeCallbacks in onPause.
                newActivityHandler.postDelayed(this, newActivityCheckInterval)
            }
        }

        // socialTimelinePageSize is converted with toInt, so every later page, limit and cull uses
        // the event's own value.
        val selectedEvent = ESApp.instance.selectedEvent
        if (selectedEvent != null && selectedEvent.socialTimelinePageSize != null) {
            pageSize = selectedEvent.socialTimelinePageSize!!.toInt()
        }
    }

    /**
     * Logs one timeline view per start while an event is selected.
     */
    override fun onStart() {
        super.onStart()

        val selectedEvent = ESApp.instance.selectedEvent

        if (selectedEvent != null) {
            Analytics.logView_timeline(selectedEvent)
        }
    }

    /**
     * Each resume registers the receiver, refreshes login state and sizes, tints the shared
     * drawables, sets up the compose button, shows the stored snapshot or builds one, and starts
     * polling immediately.
     */
    override fun onResume() {
        super.onResume()

        // Everything here needs a live activity; with none attached the whole resume step is
        // skipped, including the snapshot load and polling.
        activity?.let { activity ->

            activity.registerReceiver(receiver, IntentFilter("RD_Palermo_Timeline"))

            // Login state and user id are refreshed on each resume so a login finished in another
            // screen applies when returning.
            isLoggedIn = ESAccountManager.isLoggedIn(activity)
            if (isLoggedIn) {
                ESAccountManager.getAccountInfo(activity)?.let { accountInfo ->
                    myUserId = accountInfo.id
                }
            }

            screenWidth = Tools.getScreenWidth(activity)

            postAuthorTextSize = resources.getDimension(R.dimen.timeline_post_author_initials_text_size).toInt()
            commentAuthorTextSize = resources.getDimension(R.dimen.timeline_post_comment_initials_text_size).toInt()

            // brandingColor is applied at every resume, and because the drawables are shared the
            // filters change every row that uses them.
            refresh.setColorSchemeColors(brandingColor)
            likeButtonOff?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            // The liked icon is white on the branded on background, while the unliked icon takes
            // the branding colour itself.
            likeButtonOn?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
            commentButtonOff?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            actionBackgroundOff?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            actionBackgroundOn?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            newActivityButton.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            compose.backgroundTintList = ColorStateList.valueOf(brandingColor)

            // Logged-in users go to the composer after the approval check; anyone else is sent to
            // the login chooser with the TimelinePost message type.
            if (isLoggedIn) {

                compose.setOnClickListener { v ->

                    this@TimelineFragment.activity?.let { activity ->

                        val selectedEvent = ESApp.instance.selectedEvent ?: return@setOnClickListener

                        // Unapproved users get the approval dialog instead of the composer.
                        if (!ESAccountManager.isApprovedForSocialFeatures(selectedEvent.id)) {
                            displayApprovalPrompt()
                            return@setOnClickListener
                        }

                        val intent = Intent(activity, TimelinePostComposeActivity::class.java)
                        // An item timeline passes its item id so the composed post is tagged with
                        // it.
                        if ((timelineEventItemId ?: 0L) > 0L) {
                            intent.putExtra("EventItemID", timelineEventItemId)
                        }
                        // The request is started on the hosting activity, and the code it is
                        // started with is the one onActivityResult checks.
                        activity.startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_POST)
                    }
                }

            } else {
                compose.setOnClickListener { v ->
                    openAccountSalesPitch("TimelinePost")
                }
            }

            // A stored snapshot is shown as it stands; only when none exists is one built from the
            // post tables, with the discontinuity check enabled.
            val currentSnapshot = getCurrentSnapshot()
            if (currentSnapshot != null) {
                loadSnapshot(currentSnapshot)
            } else {
                createAndLoadSnapshot(false)
            }

            // post runs the polling task on the next loop pass, so a check happens right after
            // resume rather than 60 seconds later.
            if (newActivityRunnable != null) {
                newActivityHandler.post(newActivityRunnable!!)
            }
        }
    }

    /**
     * Mirrors onResume: the receiver is unregistered and the polling loop cancelled; unregister
     * errors, such as a receiver that was never registered, are only logged.
     */
    override fun onPause() {
        try {
            if (activity != null) {
                activity!!.unregisterReceiver(receiver)
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to unregister receiver")
        }

        if (newActivityRunnable != null) {
            newActivityHandler.removeCallbacks(newActivityRunnable!!)
        }

        super.onPause()
    }

    /**
     * Merges posts newer than the snapshot's mostRecentActivityTimestamp into the current
     * snapshot, culls it to three pages, marks where old content begins and reloads the list at
     * the top; several conditions fall back to rebuilding or refreshing instead.
     */
    private fun insertNewActivity() {

        val currentSnapshot = getCurrentSnapshot()

        if (currentSnapshot == null) {
            Timber.e("Unable to load snapshot in order to insert new activity: creating new snapshot.")
            createAndLoadSnapshot(false)
            return
        }

        val selectedEvent = ESApp.instance.selectedEvent ?: return

        // A missing event cursor is treated as an unusable snapshot state, so the timeline is
        // rebuilt from local posts.
        if (selectedEvent.socialTimelineCursor == null) {
            Timber.e("Unable to load event cursor. creating new snapshot.")
            createAndLoadSnapshot(false)
            return
        }

        val daoSession = ESApp.instance.daoSession
        val timelinePostDao = daoSession.timelinePostDao
        val timelineCommentDao = daoSession.timelineCommentDao
        val timelineLikeDao = daoSession.timelineLikeDao
        val timelineSnapshotPostDao = daoSession.timelineSnapshotPostDao
        val timelineSnapshotCommentDao = daoSession.timelineSnapshotCommentDao
        val timelineSnapshotLikeDao = daoSession.timelineSnapshotLikeDao
        val timelineSnapshotDao = daoSession.timelineSnapshotDao

        // A discontinuity at or after the snapshot's newest activity (null counts as 0) means the
        // stored copy cannot be extended; for example a discontinuity of 500 against a newest post
        // of 450 takes this path.
        if (selectedEvent.lastSocialTimelineDiscontinuity != null &&
            selectedEvent.lastSocialTimelineDiscontinuity!! >= (currentSnapshot.mostRecentActivityTimestamp ?: 0L)) {

            // Item timelines fetch everything from the server, while the event-wide timeline
            // rebuilds its snapshot from local data.
            if (timelineEventItemId != null && timelineEventItemId!! > 0L) {
                refresh.isRefreshing = true
                updateTimelineFromAPI(LoadType.FULL_REFRESH)
                return

            } else {
                createAndLoadSnapshot(false)
                return
            }
        }

        // Only posts strictly newer than this value are merged, so posts already in the snapshot
        // are not picked up again.
        val timestamp = currentSnapshot.mostRecentActivityTimestamp ?: 0L

        val postQryBuilder = timelinePostDao.queryBuilder()
                .where(TimelinePostDao.Properties.EventId.eq(selectedEvent.id),
                       TimelinePostDao.Properties.IsRemoved.notEq(true),
                       TimelinePostDao.Properties.Timestamp.gt(timestamp))

        // The item filter is ANDed onto the query so an item timeline only receives its own posts.
        if (timelineEventItemId != null && timelineEventItemId!! > 0L) {
            postQryBuilder.where(TimelinePostDao.Properties.EventItemId.isNotNull,
                                 TimelinePostDao.Properties.EventItemId.eq(timelineEventItemId))
        }

        // Newest first, so newPosts[0] later becomes the snapshot's new most recent timestamp.
        postQryBuilder.orderDesc(TimelinePostDao.Properties.Timestamp)

        val newPosts = postQryBuilder.list()

        // Nothing newer was found, so the outdated flag is cleared, which also hides the button if
        // it is showing.
        if (newPosts.isEmpty()) {
            Timber.e("Expected new timeline activity, but couldn't find any.")
            setSnapshotOutdated(false)
            return
        }

        // More than one page of new posts is not merged; a fresh snapshot starting from the newest
        // page is built instead, for example 41 new posts with a page size of 40.
        if (newPosts.size > pageSize) {
            createAndLoadSnapshot(false)
            return
        }

        // The ids of the new posts select their comments and likes from the master tables.
        val postIds = HashSet<String>()
        for (newPost in newPosts) {
            postIds.add(newPost.id)
        }

        val newComments: MutableList<TimelineComment> = timelineCommentDao.queryBuilder()
                                                                            .where(TimelineCommentDao.Properties.TimelinePostId.`in`(postIds))
                                                                            .list()

        val newLikes: MutableList<TimelineLike> = timelineLikeDao.queryBuilder()
                                                                    .where(TimelineLikeDao.Properties.TimelinePostId.`in`(postIds))
                                                                    .list()

        //Copy new data to snapshot
        val newSnapshotPosts = Tools.convertTimelinePostsToSnapshot(currentSnapshot.id!!, newPosts)
        // Each record is copied with the snapshot id so the list reads stable snapshot rows rather
        // than the live tables.
        val newSnapshotComments = Tools.convertTimelineCommentsToSnapshot(currentSnapshot.id!!, newComments)
        val newSnapshotLikes = Tools.convertTimelineLikesToSnapshot(currentSnapshot.id!!, newLikes)

        // insertOrReplace lets a post already copied into this snapshot be overwritten rather than
        // duplicated.
        timelineSnapshotPostDao.insertOrReplaceInTx(newSnapshotPosts)
        timelineSnapshotCommentDao.insertOrReplaceInTx(newSnapshotComments)
        timelineSnapshotLikeDao.insertOrReplaceInTx(newSnapshotLikes)

        //Cull old data to a reasonable amount so it doesn't accumulate forever
        val allSnapshotPosts: MutableList<TimelineSnapshotPost> = timelineSnapshotPostDao.queryBuilder()
                .where(TimelineSnapshotPostDao.Properties.SnapshotId.eq(currentSnapshot.id))
                .orderDesc(TimelineSnapshotPostDao.Properties.Timestamp)
                .list()

        // Keeps the newest three pages: with page size 40 and 130 stored posts, entries 120 to 129
        // are the oldest ten and are removed.
        if (allSnapshotPosts.size > pageSize * 3) {
            // The list is sorted newest first, so everything from index pageSize * 3 onward is the
            // oldest part.
            val deleteUs = allSnapshotPosts.subList(pageSize * 3, allSnapshotPosts.size)

            val allDeleteMePostIds = HashSet<String>()
            for (temp in deleteUs) {
                allDeleteMePostIds.add(temp.postId)
            }

            // Posts, comments and likes are deleted by post id within this snapshot only;
            // executeDeleteWithoutDetachingEntities deletes the rows without clearing greenDAO's
            // cached entities.
            timelineSnapshotPostDao.queryBuilder()
                    .where(TimelineSnapshotPostDao.Properties.SnapshotId.eq(currentSnapshot.id),
                            TimelineSnapshotPostDao.Properties.PostId.`in`(allDeleteMePostIds))
                    .buildDelete().executeDeleteWithoutDetachingEntities()

            timelineSnapshotCommentDao.queryBuilder()
                    .where(TimelineSnapshotCommentDao.Properties.SnapshotId.eq(currentSnapshot.id),
                            TimelineSnapshotCommentDao.Properties.SnapshotPostId.`in`(allDeleteMePostIds))
                    .buildDelete().executeDeleteWithoutDetachingEntities()

            timelineSnapshotLikeDao.queryBuilder()
                    .where(TimelineSnapshotLikeDao.Properties.SnapshotId.eq(currentSnapshot.id),
                            TimelineSnapshotLikeDao.Properties.SnapshotPostId.`in`(allDeleteMePostIds))
                    .buildDelete().executeDeleteWithoutDetachingEntities()
        }

        //Update snapshot metadata
        currentSnapshot.oldContentMarkerTimestamp = currentSnapshot.mostRecentActivityTimestamp  //Add a listitem to delineate between old and new content
        // The previous newest timestamp becomes the old-content marker just above, and
        // loadSnapshot later inserts a divider row at that boundary.
        currentSnapshot.mostRecentActivityTimestamp = newPosts[0].timestamp
        currentSnapshot.isOutdated = false

        timelineSnapshotDao.update(currentSnapshot)

        // Reloading rebuilds listItems, and setSelection(0) scrolls to the top where the new posts
        // appear.
        loadSnapshot(currentSnapshot)
        listView.setSelection(0)

        if (newActivityButtonShowing) {
            hideNewActivityButton()
        }
    }

    /**
     * Public entry point that appends an older page to the current snapshot, using the given posts
     * only for their ids and reading the posts themselves from the local table.
     */
    fun insertOlderActivity(posts: Collection<PackedTimelinePost>) {

        val selectedEvent = ESApp.instance.selectedEvent ?: return
        val currentSnapshot: TimelineSnapshot? = getCurrentSnapshot()

        if (currentSnapshot == null) {
            Timber.e("Unable to load snapshot in order to append earlier activity: creating new snapshot.")
            createAndLoadSnapshot(false)
            return
        }

        // A short page means the server has nothing further back, so the load-more row is not
        // shown again; for example 12 posts with a page size of 40.
        if (posts.size < pageSize) {
            showLoadMoreIndicator = false
        }

        // Items with no post are skipped; only real post ids select rows from the local table.
        val newPostIds = HashSet<String?>()
        for (post in posts) {
            if (post.post != null) {
                newPostIds.add(post.post!!.id)
            }
        }

        val daoSession = ESApp.instance.daoSession
        val timelinePostDao = daoSession.timelinePostDao
        val timelineCommentDao = daoSession.timelineCommentDao
        val timelineLikeDao = daoSession.timelineLikeDao
        val timelineSnapshotPostDao = daoSession.timelineSnapshotPostDao
        val timelineSnapshotCommentDao = daoSession.timelineSnapshotCommentDao
        val timelineSnapshotLikeDao = daoSession.timelineSnapshotLikeDao
        val timelineSnapshotDao = daoSession.timelineSnapshotDao

        // The id list is narrowed to the selected event and capped at one page, newest first.
        val postQryBuilder = timelinePostDao.queryBuilder()
                .where(TimelinePostDao.Properties.EventId.eq(selectedEvent.id),
                       TimelinePostDao.Properties.Id.`in`(newPostIds))
                .orderDesc(TimelinePostDao.Properties.Timestamp)
                .limit(pageSize)

        // Item timelines keep only posts tagged with their own item id.
        if (timelineEventItemId != null && timelineEventItemId!! > 0L) {
            postQryBuilder.where(TimelinePostDao.Properties.EventItemId.isNotNull,
                                 TimelinePostDao.Properties.EventItemId.eq(timelineEventItemId))
        }

        val newPosts = postQryBuilder.list()

        // The last post in newest-first order is the oldest, and its timestamp becomes the next
        // LOAD_MORE position; it is saved before any follow-up fetch below reads it.
        if (newPosts.isNotEmpty()) {
            currentSnapshot.oldestPostTimestamp = newPosts[newPosts.size - 1].timestamp
            timelineSnapshotDao.update(currentSnapshot)
        }

        //Check whether any of the posts can be rendered (they could all be from muted users or removed)
        var containsRenderableContent = false

        // A page counts as renderable if at least one post is neither from a muted user nor
        // removed.
        for (post in newPosts) {
            if (!ESAccountManager.isMutedUserId(post.userId) && post.isRemoved != true) {
                containsRenderableContent = true
                break
            }
        }

        //Gather the post IDs for the comment and like lookups
        val newCommentIds = HashSet<String?>()
        // The same post ids select the comments and likes of this page.
        for (post in newPosts) {
            newCommentIds.add(post.id)
        }

        val newComments = timelineCommentDao.queryBuilder()
                .where(TimelineCommentDao.Properties.TimelinePostId.`in`(newCommentIds)).list() as List<TimelineComment>

        val newLikes = timelineLikeDao.queryBuilder()
                .where(TimelineLikeDao.Properties.TimelinePostId.`in`(newCommentIds)).list() as List<TimelineLike>

        //Copy new data to snapshot
        val newSnapshotPosts = Tools.convertTimelinePostsToSnapshot(currentSnapshot.id!!, newPosts)
        val newSnapshotComments = Tools.convertTimelineCommentsToSnapshot(currentSnapshot.id!!, newComments)
        val newSnapshotLikes = Tools.convertTimelineLikesToSnapshot(currentSnapshot.id!!, newLikes)

        // Plain inserts here, unlike the replace used for newer activity.
        timelineSnapshotPostDao.insertInTx(newSnapshotPosts)
        timelineSnapshotCommentDao.insertInTx(newSnapshotComments)
        timelineSnapshotLikeDao.insertInTx(newSnapshotLikes)

        // Empty page: the load-more row is dropped. Page with nothing renderable: another
        // LOAD_MORE runs at once from the oldest timestamp just stored, so the user never sees an
        // empty step.
        if (newPosts.isEmpty()) {
            Timber.e("Expected earlier timeline activity, but couldn't find any.")
            showLoadMoreIndicator = false

        } else if (newPosts.isNotEmpty() && !containsRenderableContent) {
            Timber.d("Earlier timeline activity was received, but all of it is either from muted users or has been moderated.")

            //Nothing in this page can be shown, so keep loading further pages
            updateTimelineFromAPI(TimelineFragment.LoadType.LOAD_MORE)
        }

        // The snapshot is fetched again instead of reusing currentSnapshot, so the reload reads
        // the row as now stored.
        loadSnapshot(getCurrentSnapshot())
    }

    /**
     * Adds a post the user just composed to every snapshot that should show it, and reloads the
     * list only when the current snapshot is among them; a blank id throws
     * IllegalArgumentException.
     */
    private fun insertNewlyComposedPost(newPostId: String) {

        val selectedEvent = ESApp.instance.selectedEvent ?: return

        if (newPostId.isBlank()) {
            throw IllegalArgumentException("NewPostId is required.")
        }

        val currentSnapshot = getCurrentSnapshot()

        if (currentSnapshot == null) {
            Timber.e("Unable to load snapshot in order to insert newly-composed post: creating new snapshot.")
            createAndLoadSnapshot(false)
            return
        }

        try {
            val daoSession = ESApp.instance.daoSession

            val post = daoSession.timelinePostDao.queryBuilder()
                    .where(TimelinePostDao.Properties.Id.eq(newPostId)).unique()

            if (post == null) {
                Timber.e("Expected newly-composed post with ID $newPostId, but couldn't find it.")
                return
            }

            // Candidate snapshots belong to the selected event; the conditions below narrow them
            // by item id.
            val snapshotQryBuilder = daoSession.timelineSnapshotDao.queryBuilder()
                    .where(TimelineSnapshotDao.Properties.EventId.eq(selectedEvent.id))

            // A post tagged with an item goes to the event-wide snapshots (null or 0 item id) and
            // to that item's snapshot; an untagged post goes only to the event-wide ones.
            if ((post.eventItemId ?: 0L) > 0L) {
                snapshotQryBuilder.whereOr(TimelineSnapshotDao.Properties.EventItemId.isNull,
                                           TimelineSnapshotDao.Properties.EventItemId.eq(0L),
                                           TimelineSnapshotDao.Properties.EventItemId.eq(post.eventItemId))

            } else {
                snapshotQryBuilder.whereOr(TimelineSnapshotDao.Properties.EventItemId.isNull,
                                           TimelineSnapshotDao.Properties.EventItemId.eq(0L))
            }

            val snapshotsList = snapshotQryBuilder.list()

            if (snapshotsList.isNotEmpty()) {
                //Add the post to all applicable snapshots, but only display the current one

                var isInCurrentSnapshot = false

                val newSnapshotPosts = mutableListOf<TimelineSnapshotPost>()

                // One snapshot copy of the post is made per matching snapshot, each with that
                // snapshot's id.
                for (snapshot in snapshotsList) {

                    newSnapshotPosts.add(Tools.convertTimelinePostToSnapshot(snapshot.id!!, post))

                    if (snapshot.id == currentSnapshot.id) {
                        isInCurrentSnapshot = true
                    }
                }

                // Only the post row is copied; a newly composed post is inserted without comments
                // or likes.
                daoSession.timelineSnapshotPostDao.insertInTx(newSnapshotPosts)

                if (isInCurrentSnapshot) {
                    loadSnapshot(currentSnapshot)
                }

            } else {
                Timber.w("Tried to insert newly-composed post but no applicable snapshots were found.")
            }

        } catch (e: Exception) {
            // Any failure while reading or inserting is only logged, and the list stays as it was.
            Timber.e("Unable to load newly-composed post with ID $newPostId")
        }
    }

    /**
     * Deletes this timeline's snapshots and builds a new one from the newest page of local posts,
     * unless the posts cross the event's last discontinuity or the first empty result triggers a
     * one-time full refresh; errors are logged and shown as a toast.
     */
    fun createAndLoadSnapshot(ignoreDiscontinuities: Boolean) {

        val selectedEvent = ESApp.instance.selectedEvent ?: return

        try {
            // Old snapshots and all their child rows go first, so the new snapshot starts clean
            // and needs no culling.
            deleteExistingSnapshots()

            val daoSession = ESApp.instance.daoSession
            val timelinePostDao = daoSession.timelinePostDao
            val timelineCommentDao = daoSession.timelineCommentDao
            val timelineLikeDao = daoSession.timelineLikeDao
            val timelineSnapshotPostDao = daoSession.timelineSnapshotPostDao
            val timelineSnapshotCommentDao = daoSession.timelineSnapshotCommentDao
            val timelineSnapshotLikeDao = daoSession.timelineSnapshotLikeDao

            //Query the new posts
            val qryBuilderPosts = timelinePostDao.queryBuilder()
                    .where(TimelinePostDao.Properties.EventId.eq(selectedEvent.id),
                           TimelinePostDao.Properties.IsRemoved.notEq(true))

            // Item timelines limit the rebuild to posts carrying their item id.
            if ((timelineEventItemId ?: 0L) > 0L) {
                qryBuilderPosts.where(TimelinePostDao.Properties.EventItemId.isNotNull,
                                      TimelinePostDao.Properties.EventItemId.eq(timelineEventItemId))
            }

            qryBuilderPosts.orderDesc(TimelinePostDao.Properties.Timestamp)
            qryBuilderPosts.limit(pageSize)

            var newPosts: MutableList<TimelinePost> = qryBuilderPosts.list()

            //Discontinuity check
            var discontinuityDiscovered: Boolean = false

            // Unless told to ignore it, a positive lastSocialTimelineDiscontinuity marks local
            // posts at or before that time as unreliable.
            if (!ignoreDiscontinuities &&
                    selectedEvent.lastSocialTimelineDiscontinuity != null &&
                    selectedEvent.lastSocialTimelineDiscontinuity!! > 0L) {

                val discontinuity = selectedEvent.lastSocialTimelineDiscontinuity!!
                val doomedPosts = ArrayList<TimelinePost>()

                for (post in newPosts) {
                    // Example: discontinuity 1000; posts at 1200 and 900 leave only 1200, and the
                    // presence of the 900 post is enough to trigger a full refresh.
                    if (post.timestamp!! <= discontinuity) {
                        doomedPosts.add(post)
                        discontinuityDiscovered = true
                    }
                }

                if (doomedPosts.size > 0) {
                    newPosts.removeAll(doomedPosts)
                }
            }

            // The method returns here, after the old snapshots are already deleted and before a
            // new one exists.
            if (discontinuityDiscovered) {
                //Posts from before the last discontinuity were found, so do a full refresh instead
                refresh.isRefreshing = true
                updateTimelineFromAPI(LoadType.FULL_REFRESH)
                return
            }

            // The first empty result fetches from the server once; after that, an empty snapshot
            // with null timestamps is created and shown.
            if (newPosts.isEmpty() && !hasAutoRefreshedEmptyList) {
                hasAutoRefreshedEmptyList = true
                refresh.isRefreshing = true
                updateTimelineFromAPI(LoadType.FULL_REFRESH)
                return
            }

            //Create a snapshot
            val newSnapshot = TimelineSnapshot(null, selectedEvent.id, timelineEventItemId,
                    if (newPosts.isEmpty()) null else newPosts[0].timestamp,
                    if (newPosts.isEmpty()) null else newPosts[newPosts.size - 1].timestamp,
                    null, false)

            // After insert the snapshot has its generated id, which the child copies below depend
            // on.
            daoSession.timelineSnapshotDao.insert(newSnapshot)

            //Gather the post IDs for the comment and like lookups
            val newCommentIds = HashSet<String>()
            // The kept posts' ids select the comments and likes to copy.
            for (post in newPosts) {
                newCommentIds.add(post.id)
            }

            val newComments = timelineCommentDao.queryBuilder()
                                    .where(TimelineCommentDao.Properties.TimelinePostId.`in`(newCommentIds))
                                    .list() as List<TimelineComment>

            val newLikes = timelineLikeDao.queryBuilder()
                                    .where(TimelineLikeDao.Properties.TimelinePostId.`in`(newCommentIds))
                                    .list() as List<TimelineLike>

            //Copy new data to snapshot
            val newSnapshotPosts = Tools.convertTimelinePostsToSnapshot(newSnapshot.id!!, newPosts)
            // Comments and likes are copied in full here; loadSnapshot trims comments to two per
            // post when it reads them.
            val newSnapshotComments = Tools.convertTimelineCommentsToSnapshot(newSnapshot.id!!, newComments)
            val newSnapshotLikes = Tools.convertTimelineLikesToSnapshot(newSnapshot.id!!, newLikes)

            // The three child tables are filled after the snapshot row exists, each in its own
            // transaction.
            timelineSnapshotPostDao.insertInTx(newSnapshotPosts)
            timelineSnapshotCommentDao.insertInTx(newSnapshotComments)
            timelineSnapshotLikeDao.insertInTx(newSnapshotLikes)

            //We don't do any culling of old data here because it's been deleted before calling this method.
            showLoadMoreIndicator = true
            // Paging restarts from the new snapshot: the load-more row is allowed again, the
            // scroll latch is re-armed and no next-page address is carried over.
            hasLoadedMore = false
            loadMoreNextPageUrl = null

            // A rebuilt snapshot already holds the newest local posts, so a visible new-activity
            // button is hidden.
            if (newActivityButtonShowing) {
                hideNewActivityButton()
            }

            // Any exception in the delete, query, insert or load steps lands in the catch below.
            loadSnapshot(newSnapshot)
        } catch (e: Exception) {
            // The toast is skipped when the fragment has no activity.
            Timber.e(e, "Failed to create snapshot")
            activity?.let {
                ctx -> ctx.toast(R.string.ErrorFailedToLoadTimeline)
            }
        }
    }

    /**
     * Turns a snapshot into listItems: filters removed and muted posts, trims each post to its two
     * newest comments, loads author profiles, inserts the old-content and load-more placeholders,
     * then updates the adapter, the spinner, the button and the empty-state views.
     */
    private fun loadSnapshot(snap: TimelineSnapshot?) {

        val activity = this.activity ?: return
        val selectedEvent = ESApp.instance.selectedEvent ?: return

        // A null snapshot is replaced by rebuilding, which calls back into this method with the
        // new one.
        if (snap == null) {
            Timber.e("Cannot load snapshot: the provided snapshot was null.")
            createAndLoadSnapshot(false)
            return
        }

        try {
            val daoSession = ESApp.instance.daoSession

            // The profile cache is rebuilt from scratch for each load, so rows never use profiles
            // left from an earlier snapshot.
            socialProfiles.clear()

            val timelineSnapshotPostDao = daoSession.timelineSnapshotPostDao
            val timelineSnapshotCommentDao = daoSession.timelineSnapshotCommentDao

            // The unfiltered list is only used to decide whether the snapshot is truly empty.
            val qryBuilderAllPosts = timelineSnapshotPostDao.queryBuilder()
                    .where(TimelineSnapshotPostDao.Properties.SnapshotId.eq(snap.id))
                    .orderDesc(TimelineSnapshotPostDao.Properties.Timestamp)

            val allPosts = qryBuilderAllPosts.list()

            // This visible list excludes removed posts and muted users, so it may be empty while
            // allPosts is not.
            val qryBuilderFilteredPosts = timelineSnapshotPostDao.queryBuilder()
                    .where(TimelineSnapshotPostDao.Properties.SnapshotId.eq(snap.id),
                           TimelineSnapshotPostDao.Properties.IsRemoved.notEq(true),
                           TimelineSnapshotPostDao.Properties.UserId.notIn(ESAccountManager.getMutedUsersList()))
                    .orderDesc(TimelineSnapshotPostDao.Properties.Timestamp)

            val filteredPosts = qryBuilderFilteredPosts.list()

            val profilesNeeded = HashSet<String>()

            val loadedPosts: MutableList<PackedTimelineSnapshotPost> = arrayListOf()

            // Each post runs its own comment query, newest first, also excluding removed comments
            // and muted users.
            for (post in filteredPosts) {

                val packedPost = PackedTimelineSnapshotPost(snap.id, post)

                val commentsQryBuilder = timelineSnapshotCommentDao.queryBuilder()
                        .where(TimelineSnapshotCommentDao.Properties.SnapshotId.eq(snap.id),
                                TimelineSnapshotCommentDao.Properties.SnapshotPostId.eq(post!!.postId),
                                TimelineSnapshotCommentDao.Properties.IsRemoved.notEq(true),
                                TimelineSnapshotCommentDao.Properties.UserId.notIn(ESAccountManager.getMutedUsersList()))
                        .orderDesc(TimelineSnapshotCommentDao.Properties.PostedOn)

                val comments = commentsQryBuilder.list()

                // The full visible count is kept for the row's comment total even though at most
                // two comments are attached.
                packedPost.setVisibleComments(comments.size)

                // Example: 5 comments give visibleComments 5 and the two newest attached; 2 or
                // fewer are attached as they are.
                if (comments.size <= 2) {
                    packedPost.setComments(comments)

                } else {
                    packedPost.setComments(ArrayList(comments.subList(0, 2)))
                }

                profilesNeeded.add(post!!.userId)

                for (comment in packedPost.comments.orEmpty()) {
                    profilesNeeded.add(comment.userId)
                }

                loadedPosts.add(packedPost)
            }

            // Profiles are looked up once for the post and comment author ids collected above; the
            // ids went into a set, so repeats are asked for once.
            val profiles = Tools.locateEventUserProfilesList(ESApp.instance.daoSession,
                                                            selectedEvent.id, ArrayList(profilesNeeded))
            for (profile in profiles) {
                socialProfiles[profile!!.profile!!.id] = profile
            }

            //Copy the contents to the list UI
            listItems.clear()
            // The list is cleared and refilled in place because the adapter holds this same list.
            listItems.addAll(loadedPosts)

            //Insert an "old content" marker if there really is old content present
            if (snap.oldContentMarkerTimestamp != null && snap.oldContentMarkerTimestamp!! > 0) {

                // Counts the leading posts newer than the marker; the first post at or before it
                // ends the count.
                var newListItemsCount = 0

                // Placeholders have no post and are not counted.
                for (lPost in listItems) {
                    if (lPost.post != null) {
                        if (lPost.post!!.timestamp != null && lPost.post!!.timestamp!! <= snap.oldContentMarkerTimestamp!!) {
                            break
                        }
                        newListItemsCount++
                    }
                }

                // The divider is only inserted strictly between new and old posts and not right
                // before the last item; with 10 items and 3 newer posts it goes in at index 3,
                // while counts of 0, 9 or 10 insert nothing.
                if (newListItemsCount in 1 until listItems.size - 1) {
                    // The third constructor argument is the value getView, isEnabled and the click
                    // listener compare against postId to recognise this placeholder.
                    val placeholder = TimelineSnapshotPost(null, null,
                            "__ID_OLD_CONTENT",
                            null, null, null, null, null, null, null,
                            null, null, null, null, null, null, null)

                    listItems.add(newListItemsCount, PackedTimelineSnapshotPost(null, placeholder))
                }
            }

            //Modify loadMore indicator
            if (allPosts.isEmpty()) {
                // An empty snapshot has nothing older to page from. One where every post was
                // filtered out keeps the row, so the user can page past hidden content.
                showLoadMoreIndicator = false
            } else if (filteredPosts.isEmpty()) {
                showLoadMoreIndicator = true
            }

            // The load-more row always goes last, which is the row the scroll listener detects
            // reaching.
            if (showLoadMoreIndicator) {
                val loadMoreIndicatorPost = TimelineSnapshotPost(null, null,
                        "__ID_LOAD_MORE", null, null,
                        null, null, null, null, null, null, null,
                        null, null, null, null, null)

                listItems.add(PackedTimelineSnapshotPost(null, loadMoreIndicatorPost))
            }

            // The adapter wraps listItems once; after that only a data-changed notification is
            // needed.
            if (adapter == null) {
                adapter = TimelineAdapter(activity, R.layout.listitem_timeline_post, listItems)
                listView.adapter = adapter

            } else {
                adapter?.notifyDataSetChanged()
            }

            // Ends any pull-to-refresh or code-started refresh spinner now that data is on screen.
            refresh.isRefreshing = false

            // A snapshot already flagged outdated gets its button back after a reload.
            if (!newActivityButtonShowing && newActivityAvailable()) {
                showNewActivityButton()
            }

            // An empty list shows the empty-state views, with wording that names the session term
            // on item timelines; otherwise they are hidden.
            if (listItems.isEmpty()) {
                if ((timelineEventItemId ?: 0L) > 0L) {
                    noItemsIcon.show()
                    noItemsText.showText(getString(R.string.TimelineNoItemsSession)
                            .replace("[session]",
                                    EventTerminologyHelper.getSessionName(activity, EventTerminologyHelper.TerminologyStyle.SINGULAR)))
                    noItemsSubtext.show()

                } else {
                    noItemsIcon.show()
                    noItemsText.showText(getString(R.string.TimelineNoItemsEvent))
                    noItemsSubtext.show()
                }

            } else {
                noItemsIcon.hide()
                noItemsText.hide()
                noItemsSubtext.hide()
            }

        } catch (e: Exception) {
            Timber.e(e, "Failed to load snapshot")
        }
    }

    /**
     * Removes every snapshot of this timeline together with its post, comment and like copies;
     * snapshots of other timelines of the same event are kept.
     */
    private fun deleteExistingSnapshots() {

        val selectedEvent = ESApp.instance.selectedEvent ?: return
        val daoSession = ESApp.instance.daoSession

        val qryBuilder = daoSession.timelineSnapshotDao.queryBuilder()
            .where(TimelineSnapshotDao.Properties.EventId.eq(selectedEvent.id))

        // The same filter as getCurrentSnapshot, so exactly the snapshots that lookup could return
        // are deleted.
        if ((timelineEventItemId ?: 0L) > 0L) {
            qryBuilder.where(TimelineSnapshotDao.Properties.EventItemId.isNotNull,
                TimelineSnapshotDao.Properties.EventItemId.eq(timelineEventItemId))

        } else {
            qryBuilder.whereOr(TimelineSnapshotDao.Properties.EventItemId.isNull,
                TimelineSnapshotDao.Properties.EventItemId.eq(0L))
        }

        val snapshotsToDelete = qryBuilder.list()

        //Collect the IDs of the snapshots being deleted
        val snapshotIds = HashSet<Long?>()
        for (snapshot in snapshotsToDelete) {
            snapshotIds.add(snapshot.id)
        }

        //Delete all child content.
        daoSession.timelineSnapshotPostDao.queryBuilder()
            .where(TimelineSnapshotPostDao.Properties.SnapshotId.`in`(snapshotIds))
            .buildDelete().executeDeleteWithoutDetachingEntities()

        // Children are deleted by snapshot id before the snapshot rows themselves go.
        daoSession.timelineSnapshotCommentDao.queryBuilder()
            .where(TimelineSnapshotCommentDao.Properties.SnapshotId.`in`(snapshotIds))
            .buildDelete().executeDeleteWithoutDetachingEntities()

        daoSession.timelineSnapshotLikeDao.queryBuilder()
            .where(TimelineSnapshotLikeDao.Properties.SnapshotId.`in`(snapshotIds))
            .buildDelete().executeDeleteWithoutDetachingEntities()

        //Delete the snapshots themselves
        daoSession.timelineSnapshotDao.deleteInTx(snapshotsToDelete)
    }

    /**
     * Persists the outdated flag on the current snapshot and brings the new-activity button in
     * line with it; with no snapshot, only the button logic runs.
     */
    private fun setSnapshotOutdated(isOutdated: Boolean) {

        val currentSnapshot = getCurrentSnapshot()

        if (currentSnapshot != null) {
            currentSnapshot.isOutdated = isOutdated
            ESApp.instance.daoSession.timelineSnapshotDao.update(currentSnapshot)
        }

        if (isOutdated && newActivityAvailable()) {
            showNewActivityButton()

        } else if (!isOutdated && newActivityButtonShowing) {
            hideNewActivityButton()
        }
    }

    /**
     * True only when a current snapshot exists and its isOutdated is true; a null flag counts as
     * false.
     */
    fun newActivityAvailable(): Boolean {

        val currentSnapshot = getCurrentSnapshot()

        return (currentSnapshot != null && currentSnapshot.isOutdated != null && currentSnapshot.isOutdated == true)
    }

    /**
     * Routes a load type to fetchTimelinePosts with the matching item id, since-position and page
     * address; nothing happens without an activity or a selected event.
     */
    private fun updateTimelineFromAPI(loadType: LoadType) {

        val activity = this.activity ?: return
        val selectedEvent = ESApp.instance.selectedEvent ?: return

        when (loadType) {

            // The new-activity check passes no item id and uses the event's socialTimelineCursor
            // as the since-position.
            LoadType.NEW_ACTIVITY -> {
                //"Has new activity" check
                fetchTimelinePosts(activity, selectedEvent, null, selectedEvent.socialTimelineCursor, loadType, null)
            }

            // Older pages continue from the snapshot's oldestPostTimestamp and the stored
            // next-page address; without a snapshot the request is dropped.
            LoadType.LOAD_MORE -> {
                //Load more
                val currentSnapshot = getCurrentSnapshot()

                if (currentSnapshot == null) {
                    Timber.e("Failed to load snapshot.")
                    return
                }

                fetchTimelinePosts(activity, selectedEvent, timelineEventItemId, currentSnapshot.oldestPostTimestamp, loadType, loadMoreNextPageUrl)
            }

            // Full refresh sends no since-position and no address.
            LoadType.FULL_REFRESH -> {
                //Full refresh
                fetchTimelinePosts(activity, selectedEvent, timelineEventItemId, null, loadType, null)
            }
        }
    }

    /**
     * Starts the request on a new CoroutineScope on the IO dispatcher and hands the fragment to
     * the background function.
     */
    private fun fetchTimelinePosts(ctx: Context, selectedEvent: Event, eventItemId: Long?,
                                   sinceAt: Long?, loadType: LoadType, explicitUrl: String?) {
        // The scope is not tied to the fragment's lifecycle, so the request keeps running after
        // the fragment pauses.
        CoroutineScope(Dispatchers.IO).launch {
            //Fetch the posts on the IO thread
            fetchTimelinePostsInBackground(ctx, selectedEvent, eventItemId, sinceAt, loadType, explicitUrl, this@TimelineFragment)
        }
    }

    /**
     * Phones open the post in its own activity with the event id; tablets swap a detail fragment
     * into detailFragmentStub and pass only the post id.
     */
    private fun openPost(postId: String) {

        val activity = this.activity ?: return
        val selectedEvent = ESApp.instance.selectedEvent ?: return

        if (!ESApp.instance.isTabletMode) {
            val intent = Intent(activity, TimelinePostDetailActivity::class.java)
            intent.putExtra("PostID", postId)
            intent.putExtra("ContextEventID", selectedEvent.id)
            startActivity(intent)

        } else {

            val postFragment = TimelinePostDetailFragment()
            val args = Bundle()
            args.putString("PostID", postId)
            postFragment.arguments = args

            fragmentManager?.beginTransaction()
                    ?.replace(R.id.detailFragmentStub, postFragment, "TimelinePostDetailFragment")
                    ?.commit()
        }
    }

    /**
     * Opens a social profile; on tablets an existing SocialProfileFragment is reused and refreshed
     * instead of being replaced.
     */
    private fun openProfile(userId: String?) {

        val selectedEvent = ESApp.instance.selectedEvent ?: return

        if (!ESApp.instance.isTabletMode) {
            val intent = Intent(activity, SocialProfileActivity::class.java)
            intent.putExtra("UserID", userId)
            intent.putExtra("EventID", selectedEvent.id)
            intent.putExtra("ContextEventID", selectedEvent.id)
            startActivity(intent)

        } else {

            // The fragment is found by tag, so only the one added under "SocialProfileFragment" is
            // reused.
            var profileFragment: SocialProfileFragment? = fragmentManager?.findFragmentByTag("SocialProfileFragment") as? SocialProfileFragment

            if (profileFragment == null) {
                profileFragment = SocialProfileFragment()

                val args = Bundle()
                args.putString("UserID", userId)
                profileFragment.arguments = args

                fragmentManager?.beginTransaction()
                        ?.replace(R.id.detailFragmentStub, profileFragment, "SocialProfileFragment")
                        ?.commit()

            } else {
                // Reused fragments get their content set and load details directly, without a
                // transaction.
                profileFragment.setContent(null, userId, selectedEvent.id)
                profileFragment.loadDetails()
            }
        }
    }

    /**
     * Opens whichever detail screen matches an event item id, trying sessions, then exhibitors,
     * then speakers; the first table that has the id decides the screen.
     */
    private fun openEventItem(eventItemId: Long) {

        activity ?: return

        val daoSession = ESApp.instance.daoSession

        // Each later table is only asked when the earlier ones had no row with that id.
        var mySession: Session? = daoSession.sessionDao.load(eventItemId)
        var myExhibitor: Exhibitor? = null
        var mySpeaker: Speaker? = null

        if (mySession == null) {
            myExhibitor = daoSession.exhibitorDao.load(eventItemId)
        }

        if (mySession == null && myExhibitor == null) {
            mySpeaker = daoSession.speakerDao.load(eventItemId)
        }

        // An id found in no table is only logged.
        if (mySession == null && myExhibitor == null && mySpeaker == null) {
            Timber.e("Event item not found: $eventItemId")
            return
        }

        // Phones start the matching detail activity; tablets replace the detail stub with the
        // matching fragment.
        if (!ESApp.instance.isTabletMode) {
            val intent: Intent

            if (mySession != null) {
                intent = Intent(activity, SessionDetailActivity::class.java)
                intent.putExtra("SessionID", eventItemId)

            } else if (myExhibitor != null) {
                intent = Intent(activity, ExhibitorDetailActivity::class.java)
                intent.putExtra("ExhibitorID", eventItemId)

            } else if (mySpeaker != null) {
                intent = Intent(activity, SpeakerDetailActivity::class.java)
                intent.putExtra("SpeakerID", eventItemId)

            } else {
                return
            }

            startActivity(intent)

        } else {

            if (mySession != null) {

                val sessionFragment = SessionDetailFragment()
                val args = Bundle()
                args.putLong("SessionID", eventItemId)
                sessionFragment.arguments = args

                fragmentManager?.beginTransaction()
                    ?.replace(R.id.detailFragmentStub, sessionFragment, "SessionDetailFragment")
                    ?.commit()

            } else if (myExhibitor != null) {

                val exhibitorFragment = ExhibitorDetailFragment()
                val args = Bundle()
                args.putLong("ExhibitorID", eventItemId)
                exhibitorFragment.arguments = args

                fragmentManager?.beginTransaction()
                    ?.replace(R.id.detailFragmentStub, exhibitorFragment, "ExhibitorDetailFragment")
                    ?.commit()

            } else if (mySpeaker != null) {

                val speakerFragment = SpeakerDetailFragment()
                val args = Bundle()
                args.putLong("SpeakerID", eventItemId)
                speakerFragment.arguments = args

                fragmentManager?.beginTransaction()
                    ?.replace(R.id.detailFragmentStub, speakerFragment, "SpeakerDetailFragment")
                    ?.commit()
            }
        }
    }

    /**
     * Passes the already sized viewer address straight to the photo viewer.
     */
    private fun openPhoto(url: String?) {

        val activity = this.activity ?: return
        val intent = Intent(activity, PhotoViewerActivity::class.java)
        intent.putExtra("URL", url)
        startActivity(intent)
    }

    /**
     * Opens the comment composer for approved users and shows the approval dialog to everyone
     * else.
     */
    private fun openCommentActivity(postId: String) {

        val activity = this.activity ?: return
        val selectedEvent = ESApp.instance.selectedEvent ?: return

        if (!ESAccountManager.isApprovedForSocialFeatures(selectedEvent.id)) {
            displayApprovalPrompt()

        } else {
            val intent = Intent(activity, TimelineCommentComposeActivity::class.java)
            intent.putExtra("PostID", postId)
            // Started from the fragment with the comment request code; onActivityResult here only
            // acts on the compose-post code.
            startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_COMMENT)
        }
    }

    /**
     * Sends the user to the login chooser with a message type naming the action they tried, such
     * as TimelinePost, LikeOrComment or ReportContent, and the event id.
     */
    private fun openAccountSalesPitch(messageType: String) {

        val activity = this.activity ?: return
        val selectedEvent = ESApp.instance.selectedEvent ?: return

        val loginIntent = Intent(activity, AccountLoginChooserActivity::class.java)
        loginIntent.putExtra("LoginMessage", messageType)
        loginIntent.putExtra("EventID", selectedEvent.id)
        startActivity(loginIntent)
    }

    /**
     * Shows the not-approved dialog; its negative button, labelled check status, runs
     * checkApprovalStatus, and the others only close it.
     */
    private fun displayApprovalPrompt() {

        val manager: FragmentManager? = fragmentManager

        if (manager != null) {

            val dialog = MultiButtonDialogFragment.newInstance()
            val args = Bundle()
            args.putInt("iconId", 0)
            args.putString("title", getString(R.string.DialogUnapprovedTitle))
            args.putString("message", getString(R.string.DialogUnapprovedMessageTimeline))
            args.putString("yesButtonText", getString(android.R.string.ok))
            args.putString("noButtonText", getString(R.string.DialogUnapprovedCheckStatus))

            dialog.arguments = args
            // Only the negative action does anything.
            dialog.setListener(
                    object : MultiButtonDialogFragmentListener {
                override fun onNegativeActionSelected() {
                    checkApprovalStatus()
                }

                override fun onNeutralActionSelected() {
                    //Do nothing
                }

                override fun onPositiveActionSelected() {
                    //Do nothing
                }
            })

            // Nothing is shown when the fragment has no fragment manager.
            dialog.show(manager, "YesNoDialogFragment")
        }
    }

    /**
     * Shows a loading dialog and checks approval on the IO dispatcher, passing the fragment to the
     * background function.
     */
    private fun checkApprovalStatus() {

        val activity = this.activity ?: return
        val eventId = ESApp.instance.selectedEvent?.id ?: return

        val manager: FragmentManager? = fragmentManager

        if (manager != null) {
            // The loading dialog is skipped without a manager, but the background check still
            // starts.
            LoadingDialogFragment
                    .newInstance(getString(R.string.DialogMessageCheckingApprovalStatus))
                    .show(manager, "LoadingDialogFragment")
        }

        // Like the fetch, this scope is not tied to the fragment's lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            //Check the approval status on the IO thread
            checkApprovalStatusInBackground(activity, eventId, this@TimelineFragment)
        }
    }

    /**
     * Likes a post locally first, updating the list item, every snapshot copy, the master post and
     * the like tables, then refreshes the list, broadcasts the change and sends it to the server;
     * a local failure is logged and stops before the broadcast and server call.
     */
    private fun likePost(postId: String) {

        val activity = this.activity ?: return
        val selectedEvent = ESApp.instance.selectedEvent ?: return

        if (!ESAccountManager.isApprovedForSocialFeatures(selectedEvent.id)) {
            displayApprovalPrompt()
            return
        }

        val daoSession = ESApp.instance.daoSession
        val currentSnapshot = getCurrentSnapshot()

        if (currentSnapshot == null) {
            Timber.e("Failed to like post, unable to find snapshot")
            return
        }

        // All local steps share one try block, so a failure part way leaves earlier writes in
        // place and skips the rest.
        try {
            //Update the current list
            for (foo in listItems) {
                // Only the first matching list item is flagged, and its like count is left
                // unchanged.
                if (foo.post?.postId == postId) {
                    foo.post?.likedByUser = true
                    break
                }
            }

            //Update the snapshot posts
            val snapshotsList = daoSession.timelineSnapshotPostDao.queryBuilder()
                    .where(TimelineSnapshotPostDao.Properties.PostId.eq(postId))
                    .list()

            // Snapshot ids are collected so a like copy can be added to each snapshot holding this
            // post.
            val snapshotIds: MutableSet<Long?> = HashSet()

            for (snapshotPost in snapshotsList) {
                snapshotIds.add(snapshotPost.snapshotId)

                snapshotPost.likedByUser = true
                // A null count becomes 1, otherwise it grows by one; for example 4 becomes 5.
                snapshotPost.likesCount = (snapshotPost.likesCount ?: 0) + 1
            }

            // Every snapshot's copy of the post is written back in one transaction.
            daoSession.timelineSnapshotPostDao.insertOrReplaceInTx(snapshotsList)

            //Update the master post
            val primaryModel = daoSession.timelinePostDao.queryBuilder()
                    .where(TimelinePostDao.Properties.Id.eq(postId))
                    .unique()

            // The master post gets the same flag and count change when it exists.
            if (primaryModel != null) {
                primaryModel.likedByUser = true
                primaryModel.likesCount = (primaryModel.likesCount ?: 0) + 1

                daoSession.timelinePostDao.update(primaryModel)
            } else {
                Timber.e("Could not find saved TimelinePost in order to like it")
            }

            //Save the corresponding like objects
            if (this.activity != null) {
                // The like rows need the user's stored profile; without account info or a profile
                // the counts are still changed but no like rows are written.
                val myAccountInfo: ESAccountInfo? = ESAccountManager.getAccountInfo(activity)

                if (myAccountInfo != null) {
                    val myProfile = daoSession.userProfileDao.load(myAccountInfo.id)

                    if (myProfile != null) {

                        //Add myself to the liked by summary
                        val likes = arrayListOf<TimelineSnapshotLike>()
                        // One like copy per snapshot that holds the post, each keyed to that
                        // snapshot.
                        for (temp in snapshotIds) {
                            likes.add(TimelineSnapshotLike(null, temp, postId, myProfile.id))
                        }

                        daoSession.timelineSnapshotLikeDao.insertOrReplaceInTx(likes)

                        //Add to the master table
                        daoSession.timelineLikeDao.insertOrReplace(TimelineLike(null, postId, myProfile.id))
                    }
                }
            }

        } catch (e: Exception) {
            Timber.e(e, "Failed to like post")
            return
        }

        // The list is redrawn only after the local writes succeeded.
        adapter?.notifyDataSetChanged()

        //Let other features know about the change
        ESApp.instance.sendUpdateBroadcast("RD_Palermo_Timeline", null, selectedEvent.id,true)

        //Send the same update to the web server
        likePostAPI(postId)
    }

    /**
     * Sends the like in the background; without an activity the server call is skipped and the
     * local change stays.
     */
    private fun likePostAPI(postId: String) {

        val activity = this.activity ?: return

        CoroutineScope(Dispatchers.IO).launch {
            likePostAPIInBackground(activity, postId)
        }
    }

    /**
     * Reverses likePost in the same order: list item, snapshot copies, master post and like rows,
     * then redraw, broadcast and server call.
     */
    private fun unlikePost(postId: String) {

        val activity = this.activity ?: return
        val selectedEvent = ESApp.instance.selectedEvent ?: return

        if (!ESAccountManager.isApprovedForSocialFeatures(selectedEvent.id)) {
            displayApprovalPrompt()
            return
        }

        val daoSession = ESApp.instance.daoSession
        val currentSnapshot = getCurrentSnapshot()

        if (currentSnapshot == null) {
            Timber.e("Failed to unlike post, unable to find snapshot")
            return
        }

        try {
            //Update the current list
            for (foo in listItems) {
                if (foo.post?.postId == postId) {
                    foo.post?.likedByUser = false
                    break
                }
            }

            //Update the snapshot posts
            val snapshotsList = daoSession.timelineSnapshotPostDao.queryBuilder()
                    .where(TimelineSnapshotPostDao.Properties.PostId.eq(postId))
                    .list()

            for (snapshotPost in snapshotsList) {
                snapshotPost.likedByUser = false

                // Counts never go below zero: 3 becomes 2, while 0 or null become 0.
                if (snapshotPost.likesCount != null && snapshotPost.likesCount!! > 0) {
                    snapshotPost.likesCount = snapshotPost.likesCount!! - 1
                } else {
                    snapshotPost.likesCount = 0
                }
            }

            daoSession.timelineSnapshotPostDao.insertOrReplaceInTx(snapshotsList)

            //Update the master post
            val primaryModel = daoSession.timelinePostDao.queryBuilder()
                    .where(TimelinePostDao.Properties.Id.eq(postId))
                    .unique()

            if (primaryModel != null) {
                primaryModel.likedByUser = false

                if (primaryModel.likesCount != null && primaryModel.likesCount!! > 0) {
                    primaryModel.likesCount = primaryModel.likesCount!! - 1
                } else {
                    primaryModel.likesCount = 0
                }

                daoSession.timelinePostDao.update(primaryModel)
            } else {
                Timber.e("Could not find saved TimelinePost in order to unlike it")
            }

            //Delete the corresponding like objects
            if (this.activity != null) {
                val myAccountInfo = ESAccountManager.getAccountInfo(activity)

                // The user's like rows are deleted by post id and user id in every snapshot, then
                // in the master table.
                if (myAccountInfo != null) {
                    //Purge myself from the summary table
                    daoSession.timelineSnapshotLikeDao.queryBuilder()
                            .where(TimelineSnapshotLikeDao.Properties.SnapshotPostId.eq(postId),
                                    TimelineSnapshotLikeDao.Properties.UserId.eq(myAccountInfo.id))
                            .buildDelete().executeDeleteWithoutDetachingEntities()

                    //Purge from the master table
                    daoSession.timelineLikeDao.queryBuilder()
                            .where(TimelineLikeDao.Properties.TimelinePostId.eq(postId),
                                    TimelineLikeDao.Properties.UserId.eq(myAccountInfo.id))
                            .buildDelete().executeDeleteWithoutDetachingEntities()
                }
            }

        } catch (e: Exception) {
            Timber.e(e, "Failed to unlike post")
            return
        }

        // Redraw, broadcast and server call happen only after the local changes succeeded.
        adapter?.notifyDataSetChanged()

        //Let other features know about the change
        ESApp.instance.sendUpdateBroadcast("RD_Palermo_Timeline", null, selectedEvent.id, true)

        //Send the same update to the web server
        unlikePostAPI(postId)
    }

    /**
     * Sends the unlike in the background; without an activity the server call is skipped.
     */
    private fun unlikePostAPI(postId: String) {

        val activity = this.activity ?: return

        CoroutineScope(Dispatchers.IO).launch {
                unlikePostAPIInBackground(activity, postId)
            }
    }

    /**
     * Opens the report screen with the item id, its content type, such as TimelinePost or
     * TimelineComment, and the author's id and name.
     */
    private fun reportContent(itemId: String, contentType: String, authorId: String, authorName: String) {

        val activity = this.activity ?: return

        val intent = Intent(activity, ReportContentActivity::class.java)
        intent.putExtra("id", itemId)
        intent.putExtra("ContentType", contentType)
        intent.putExtra("UserID", authorId)
        intent.putExtra("Name", authorName)
        startActivity(intent)
    }

    /**
     * Slides the new-activity button down into place; a second call while it is showing does
     * nothing.
     */
    fun showNewActivityButton() {

        val activity = this.activity ?: return

        // The flag is checked first, so repeated broadcasts or polls do not restart the animation.
        if (newActivityButtonShowing) { //Don't animate repeatedly
            return
        }

        // Starting position is 200 dp above, converted to pixels and negated; at a density of 2
        // that is -400 px.
        val yOff: Float = (Tools.convertDipsIntoPx(activity, 200) * -1).toFloat()

        // A tap merges the waiting posts, and insertNewActivity hides the button once it has done
        // so.
        newActivityButtonContainer.setOnClickListener { insertNewActivity() }

        newActivityButtonContainer.show()
        newActivityButtonShowing = true

        //Begin the animation with the new activity notice placed off-screen (not visible)
        newActivityButtonContainer.translationY = yOff

        // Animates translationY from the off-screen offset to 0 over 500 ms with a
        // fast-out-slow-in curve.
        val animator: ObjectAnimator = ObjectAnimator.ofFloat(newActivityButtonContainer, View.TRANSLATION_Y, yOff, 0f)
        animator.interpolator = FastOutSlowInInterpolator()
        animator.duration = 500

        animator.start()
    }

    /**
     * Slides the button back up and hides it when the animation ends; it does nothing if the
     * button is not marked as showing.
     */
    private fun hideNewActivityButton() {

        val activity = this.activity ?: return

        if (!newActivityButtonShowing) { //Don't animate repeatedly
            return
        }

        val yOff: Float = (Tools.convertDipsIntoPx(activity, 200) * -1).toFloat()

        // The click listener is removed first so a tap during the exit animation cannot start
        // another merge.
        newActivityButtonContainer.setOnClickListener(null)

        newActivityButtonContainer.show()
        newActivityButtonShowing = false

        //Begin the animation with the new activity notice placed off-screen (not visible)
        newActivityButtonContainer.setTranslationY(yOff)

        // Runs from 0 back to the off-screen offset over 500 ms.
        val animator: ObjectAnimator = ObjectAnimator.ofFloat(newActivityButtonContainer, View.TRANSLATION_Y, 0f, yOff)
        animator.interpolator = FastOutSlowInInterpolator()
        animator.setDuration(500)
        animator.addListener(object : Animator.AnimatorListener {

            override fun onAnimationStart(animation: Animator) {
                //Do nothing
            }

            override fun onAnimationRepeat(animation: Animator) {
                //Do nothing
            }

            override fun onAnimationCancel(animation: Animator) {
                //Do nothing
            }

            // The container is only hidden after the slide finishes, so it stays visible while
            // moving.
            override fun onAnimationEnd(animation: Animator) {
                newActivityButtonContainer.hide()
            }
        })

        animator.start()
    }

    /**
     * Handles only a successful compose-post result that carries a PostID extra, inserting that
     * post into the matching snapshots.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK && data != null && requestCode == Constants.REQUEST_CODE_COMPOSE_POST) {

            val newPostId: String? = data.getStringExtra("PostID")

            if (newPostId != null) {
                insertNewlyComposedPost(newPostId)
            }
        }
    }

    /**
     * List adapter over listItems that renders real posts as cards and the two placeholder ids as
     * a spinner row or an old-content divider.
     */
    inner class TimelineAdapter(private val ctx: Context,
                                private val resource: Int,
                                items: ArrayList<PackedTimelineSnapshotPost>) : ArrayAdapter<PackedTimelineSnapshotPost>(ctx, resource, items) {

        /**
         * The event is read once when the adapter is created; every row uses its id for the
         * approval checks.
         */
        private val event: Event? = ESApp.instance.selectedEvent
        private val inflater: LayoutInflater
        /**
         * One reusable buffer for the comment text, reset before each use.
         */
        private val sb: StringBuilder = java.lang.StringBuilder()

        init {
            inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        /**
         * Placeholder rows and rows without a post id are disabled, so the ListView does not treat
         * them as clickable items.
         */
        override fun isEnabled(position: Int): Boolean {
            val item = getItem(position)

            val postId = item?.post?.postId

            return (postId != null && postId.isNotBlank() && postId != "__ID_LOAD_MORE" && postId != "__ID_OLD_CONTENT")
        }

        /**
         * Builds or recycles a row; a recycled row keeps the state set for its previous post, so
         * each branch below sets visibility and listeners in both directions.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            var v: View
            var holder: PostViewHolder? = null

            // One time value per row, so the post and comment timestamps are all relative to the
            // same moment.
            val now: Long = Date().time

            // Without an event an empty FrameLayout is returned, as in the error branches below.
            if (event == null) {
                return FrameLayout(ctx)
            }

            val item: PackedTimelineSnapshotPost?
            val post: TimelineSnapshotPost?
            var comments: List<TimelineSnapshotComment>? = null

            // Any failure reading the item gives an empty placeholder row instead of throwing from
            // the list.
            try {

                item = getItem(position)

                post = item?.post
                comments = item?.comments

            } catch (ex: java.lang.NullPointerException) {
                Timber.e(ex, "List item was null (position: $position)")
                return FrameLayout(ctx)

            } catch (ex: java.lang.IndexOutOfBoundsException) {

                Timber.e(ex, "Index out of bounds")
                return FrameLayout(ctx)

            } catch (ex: java.lang.Exception) {

                Timber.e(ex, "Unknown exception")
                return FrameLayout(ctx)
            }

            // New rows are a FrameLayout with the item layout inflated into it, so recycled rows
            // must also be FrameLayouts.
            if (convertView == null) {

                v = FrameLayout(ctx)
                inflater.inflate(resource, v, true)

            } else {
                v = convertView

                // A recycled view of another type cannot hold this layout, so an empty row is
                // returned.
                if (v !is FrameLayout) {
                    return FrameLayout(ctx)
                }
            }

            // The holder is created once per row view and stored in its tag for reuse.
            if (v.getTag(R.id.viewHolder) != null) {
                holder = v.getTag(R.id.viewHolder) as PostViewHolder

            } else {
                val card = v.findViewById(R.id.card) as LinearLayout
                val authorPhoto = v.findViewById(R.id.authorPhoto) as AvatarLayout
                val name = v.findViewById(R.id.authorName) as TextView
                val timestamp = v.findViewById(R.id.timestamp) as TextView
                val taggedContent = v.findViewById(R.id.taggedContent) as TextView
                val content = v.findViewById(R.id.content) as TextView
                val photoContent = v.findViewById(R.id.photoContent) as ImageView
                val flag = v.findViewById(R.id.flag) as ImageView
                val likeButtonContainer = v.findViewById(R.id.likeButtonContainer) as LinearLayout
                val likeButton = v.findViewById(R.id.likeButton) as ImageView
                val likeButtonBackground = v.findViewById(R.id.likeButtonBackground) as ImageView
                val commentButtonContainer = v.findViewById(R.id.commentButtonContainer) as LinearLayout
                val commentButton = v.findViewById(R.id.commentButton) as ImageView
                val commentButtonBackground = v.findViewById(R.id.commentButtonBackground) as ImageView
                val likeLabel = v.findViewById(R.id.likeLabel) as TextView
                val likeTotal = v.findViewById(R.id.likeTotal) as TextView
                val commentLabel = v.findViewById(R.id.commentLabel) as TextView
                val commentTotal = v.findViewById(R.id.commentTotal) as TextView
                val comment1 = v.findViewById(R.id.comment1) as RelativeLayout
                val comment2 = v.findViewById(R.id.comment2) as RelativeLayout
                val comment1Photo = comment1.findViewById(R.id.photo) as AvatarLayout
                val comment1Content = comment1.findViewById(R.id.content) as TextView
                val comment1Timestamp = comment1.findViewById(R.id.timestamp) as TextView
                val comment1Flag = comment1.findViewById(R.id.flag) as ImageView
                val comment2Photo = comment2.findViewById(R.id.photo) as AvatarLayout
                val comment2Content = comment2.findViewById(R.id.content) as TextView
                val comment2Timestamp = comment2.findViewById(R.id.timestamp) as TextView
                val comment2Flag = comment2.findViewById(R.id.flag) as ImageView
                val interactionsTopDivider = v.findViewById(R.id.interactionsTopDivider) as View
                val interactionsBottomDivider = v.findViewById(R.id.interactionsBottomDivider) as View
                val oldContentIndicator = v.findViewById(R.id.oldContentIndicator) as TextView
                val loading = v.findViewById(R.id.progress) as ProgressBar

                holder = PostViewHolder(card, authorPhoto, name, timestamp, taggedContent, content, photoContent,
                        flag, likeButtonContainer, likeButton, likeButtonBackground, commentButtonContainer,
                        commentButton, commentButtonBackground, likeLabel, likeTotal, commentLabel, commentTotal,
                        comment1, comment2, comment1Photo, comment1Content, comment1Timestamp, comment1Flag,
                        comment2Photo, comment2Content, comment2Timestamp, comment2Flag, interactionsTopDivider,
                        interactionsBottomDivider, oldContentIndicator, loading)

                v.setTag(R.id.viewHolder, holder)
            }

            // A row with no post gets no binding at all.
            if (post != null) {
                //If there's nothing to render (either 'loading new items' or 'old content' placeholder)
                if (post.postId == "__ID_LOAD_MORE") {
                    holder.loading.show()
                    holder.card.hide()
                    return v

                } else if (post.postId == "__ID_OLD_CONTENT") {
                    holder.oldContentIndicator.show()
                    holder.loading.hide()
                    holder.card.hide()
                    return v

                } else {
                    holder.loading.hide()
                    holder.oldContentIndicator.hide()
                }

                // A missing author profile hides the card instead of showing a post with no
                // author.
                var userProfile: EventUserProfile? = socialProfiles[post.userId]

                if (userProfile == null) {
                    Timber.e("Missing social profile ID ${post.userId} for post ${post.postId}")
                    holder.card.hide()
                    return v
                }

                val authorProfile: EventUserProfile = userProfile

                holder.card.show()
                // This tag is what the list's item click listener reads to open the post.
                v.setTag(R.id.postId, post.postId)

                holder.authorPhoto.setAvatar(userProfile.profile.pictureUrl,
                        userProfile.profile.givenName,
                        userProfile.profile.familyName,
                        postAuthorTextSize,
                        brandingColor,
                        ESAccountManager.isFavoriteEmailHash(userProfile.profile.emailHash))

                holder.authorPhoto.setTag(R.id.userId, userProfile.profile.id)

                // The avatar and the name both carry the author id in a tag and open that profile
                // on tap.
                holder.authorPhoto.setOnClickListener { v ->
                    val userId = v.getTag(R.id.userId) as? String

                    if (userId != null && userId.isNotBlank()) {
                        openProfile(userId)
                    }
                }

                holder.name.text = userProfile.profile.givenName + " " + userProfile.profile.familyName
                holder.name.setTag(R.id.userId, userProfile.profile.id)

                holder.name.setOnClickListener { v ->
                    val userId = v.getTag(R.id.userId) as? String

                    if (userId != null && userId.isNotBlank()) {
                        openProfile(userId)
                    }
                }

                //Cap timestamps in the future to the current time
                var cappedTimestamp: Long = post.postedOn.time

                // Future timestamps are shown as now; for example a post stamped 30 seconds ahead
                // of the device clock reads as the current time.
                if (cappedTimestamp > now) {
                    cappedTimestamp = now
                }

                holder.timestamp.text = DateUtils.getRelativeTimeSpanString(cappedTimestamp,
                        now, DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_NUMERIC_DATE)

                //Tagged content
                if (post.eventItemName != null && post.eventItemName!!.isNotBlank()) {
                    holder.taggedContent.text = post.eventItemName
                    holder.taggedContent.setTextColor(brandingColor)
                    holder.taggedContent.setTag(R.id.eventItemId, post.eventItemId)

                    holder.taggedContent.setOnClickListener { v ->
                        val eventItemId = v.getTag(R.id.eventItemId) as? Long

                        if (eventItemId != null && eventItemId > 0L) {
                            openEventItem(eventItemId)
                        }
                    }

                    holder.taggedContent.show()
                } else {
                    holder.taggedContent.text = ""
                    holder.taggedContent.makeInvisible()
                }

                //Post content
                holder.content.showText(post.content)

                // The list loads a copy limited to the screen width and half its height, 720 by
                // 360 for a 720 px screen.
                if (post.photoUrl != null && post.photoUrl.isNotBlank()) {

                    PicassoHttp.getInstance(ctx)?.let { picasso ->
                        picasso
                            .load(post.photoUrl.withMaxSize(screenWidth, screenWidth / 2))
                            .error(R.drawable.image_loading_failed)
                            .placeholder(R.drawable.photo_loading_placeholder)
                            .into(holder.photoContent)
                    }

                    // The viewer gets a copy up to twice the screen width, 1440 for 720, with
                    // quality 85 appended to the address.
                    val viewerPhotoUrl: String = post.photoUrl.withMaxSize(screenWidth * 2) + "&quality=85"

                    holder.photoContent.setTag(R.id.url, viewerPhotoUrl)
                    holder.photoContent.setOnClickListener { v ->
                        val url = v.getTag(R.id.url) as? String

                        if (url != null && url.isNotBlank()) {
                            openPhoto(url)
                        }
                    }

                    holder.photoContent.show()

                } else {
                    holder.photoContent.hide()
                }

                //Post content - flag
                holder.flag.showIfNot(post.hasBeenReportedByUser == true)

                // Logged-in users report the post under its author's id and name; others are sent
                // to the login chooser.
                holder.flag.setOnClickListener {
                    if (isLoggedIn) {
                        reportContent(post.postId, "TimelinePost", authorProfile.profile.id, authorProfile.profile.givenName + " " + authorProfile.profile.familyName)

                    } else {
                        openAccountSalesPitch("ReportContent")
                    }
                }

                //Interactions - like
                if (isLoggedIn && ESAccountManager.isApprovedForSocialFeatures(event.id)) {
                    // Approved, logged-in users get a toggle: a liked post shows the on icon and
                    // unlikes on tap, otherwise the off icon likes it.
                    if (post.likedByUser == true) {
                        holder.likeButton.setImageDrawable(likeButtonOn)
                        holder.likeButtonBackground.setImageDrawable(actionBackgroundOn)

                        holder.likeButtonContainer.setOnClickListener { v ->
                            unlikePost(v.getTag(R.id.postId) as String)
                        }

                    } else {
                        holder.likeButton.setImageDrawable(likeButtonOff)
                        holder.likeButtonBackground.setImageDrawable(actionBackgroundOff)

                        holder.likeButtonContainer.setOnClickListener { v ->
                            likePost(v.getTag(R.id.postId) as String)
                        }
                    }

                } else {

                    // Everyone else sees the off icon, and a tap shows the approval dialog or the
                    // login chooser.
                    holder.likeButton.setImageDrawable(likeButtonOff)
                    holder.likeButtonBackground.setImageDrawable(actionBackgroundOff)

                    holder.likeButtonContainer.setOnClickListener {
                        if (isLoggedIn) {
                            displayApprovalPrompt()

                        } else {
                            openAccountSalesPitch("LikeOrComment")
                        }
                    }
                }

                holder.likeLabel.setTextColor(brandingColor)
                holder.likeTotal.setTextColor(brandingColor)

                // The like listeners read the post id from this tag, which is set after the
                // listeners but before any tap can happen.
                holder.likeButtonContainer.setTag(R.id.postId, post.postId)
                // The [n] token is replaced with the like count, for example 7.
                holder.likeTotal.text = getString(R.string.TimelinePostInteractionTotal).replace("[n]", "${post.likesCount}")

                //Interactions - comment
                if (isLoggedIn && ESAccountManager.isApprovedForSocialFeatures(event.id)) {

                    holder.commentButton.setImageDrawable(commentButtonOff)
                    holder.commentButtonBackground.setImageDrawable(actionBackgroundOff)

                    holder.commentButtonContainer.setOnClickListener {
                        openCommentActivity(post.postId)
                    }

                } else {

                    holder.commentButton.setImageDrawable(commentButtonOff)
                    holder.commentButtonBackground.setImageDrawable(actionBackgroundOff)

                    holder.commentButtonContainer.setOnClickListener {
                        if (isLoggedIn) {
                            displayApprovalPrompt()

                        } else {
                            openAccountSalesPitch("LikeOrComment")
                        }
                    }
                }

                holder.commentLabel.setTextColor(brandingColor)
                holder.commentTotal.setTextColor(brandingColor)

                holder.commentButtonContainer.setTag(R.id.postId, post.postId)
                // The total uses the full visible comment count from loadSnapshot, not just the
                // two shown; with no comment list it shows 0.
                holder.commentTotal.text = getString(R.string.TimelinePostInteractionTotal).replace("[n]", if (comments != null) "" + item?.visibleComments else 0.toString())

                //Interactions - comment 1
                if (comments != null && comments.isNotEmpty()) {
                    // comments holds at most the two newest visible comments, so index 0 is the
                    // most recent one.
                    val comment = comments[0]
                    userProfile = socialProfiles[comment.userId]

                    if (userProfile == null) {
                        Timber.e("Missing social profile ID ${comment.userId} for comment ID ${comment.commentId}")
                        holder.comment1.hide()

                    } else {

                        holder.comment1.show()
                        holder.comment1Photo.setAvatar(userProfile.profile.pictureUrl,
                                userProfile.profile.givenName,
                                userProfile.profile.familyName,
                                commentAuthorTextSize,
                                brandingColor,
                                ESAccountManager.isFavoriteEmailHash(userProfile.profile.emailHash))

                        holder.comment1Photo.setTag(R.id.userId, userProfile.profile.id)

                        holder.comment1Photo.setOnClickListener { v ->
                            val userId = v.getTag(R.id.userId) as? String

                            if (userId != null && userId.isNotBlank()) {
                                openProfile(userId)
                            }
                        }

                        // The author's name is wrapped in bold markup ahead of the comment text
                        // and turned into styled text by Tools.fromHtml.
                        sb.setLength(0)

                        sb.append("<b>")
                                .append(userProfile.profile.givenName).append(" ")
                                .append(userProfile.profile.familyName)
                                .append(":</b> ")
                                .append(comment.content)

                        // Comment timestamps are not capped the way the post timestamp is.
                        holder.comment1Content.text = Tools.fromHtml(sb.toString())
                        holder.comment1Timestamp.text = DateUtils.getRelativeTimeSpanString(comment.postedOn.time,
                                now,
                                DateUtils.SECOND_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_NUMERIC_DATE)

                        // Tapping a shown comment opens the post it belongs to.
                        holder.comment1.setTag(R.id.postId, post.postId)

                        holder.comment1.setOnClickListener { v ->
                            val postId = v.getTag(R.id.postId) as? String

                            if (postId != null) {
                                openPost(postId)
                            }
                        }

                        holder.comment1Flag.showIfNot(comment.hasBeenReportedByUser == true)
                        holder.comment1Flag.setOnClickListener {
                            socialProfiles[comment.userId]?.profile?.let {
                                if (isLoggedIn) {
                                    reportContent(comment.commentId, "TimelineComment", it.id, it.givenName + " " + it.familyName)

                                } else {
                                    openAccountSalesPitch("ReportContent")
                                }
                            }
                        }

                        holder.interactionsBottomDivider.show()
                    }

                } else {
                    // With no comments the first slot and the divider below the interactions are
                    // hidden.
                    holder.comment1.hide()
                    holder.interactionsBottomDivider.hide()
                }

                //Interactions - comment 2
                if (comments != null && comments.size > 1) {
                    val comment = comments[1]
                    userProfile = socialProfiles[comment.userId]

                    // The second comment is skipped when its author's profile is missing.
                    val commentProfile = userProfile?.profile

                    if (commentProfile == null) {
                        Timber.e("Missing social profile ID ${comment.userId} for comment ID ${comment.commentId}")
                        holder.comment2.hide()

                    } else {
                        holder.comment2.show()
                        holder.comment2Photo.setAvatar(commentProfile.pictureUrl,
                                commentProfile.givenName,
                                commentProfile.familyName,
                                commentAuthorTextSize,
                                brandingColor,
                                ESAccountManager.isFavoriteEmailHash(commentProfile.emailHash))

                        holder.comment2Photo.setTag(R.id.userId, commentProfile.id)

                        holder.comment2Photo.setOnClickListener { v ->
                            val userId = v.getTag(R.id.userId) as? String

                            if (userId != null && userId.isNotBlank()) {
                                openProfile(userId)
                            }
                        }

                        sb.setLength(0)

                        sb.append("<b>")
                                .append(commentProfile.givenName).append(" ")
                                .append(commentProfile.familyName)
                                .append(":</b> ")
                                .append(comment.content)

                        holder.comment2Content.text = Tools.fromHtml(sb.toString())
                        holder.comment2Timestamp.text = DateUtils.getRelativeTimeSpanString(comment.postedOn.time,
                                now,
                                DateUtils.SECOND_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_NUMERIC_DATE)

                        holder.comment2.setTag(R.id.postId, post.postId)

                        holder.comment2.setOnClickListener { v ->
                            val postId = v.getTag(R.id.postId) as? String

                            if (postId != null) {
                                openPost(postId)
                            }
                        }

                        holder.comment2Flag.showIfNot(comment.hasBeenReportedByUser == true)
                        holder.comment2Flag.setOnClickListener {
                            socialProfiles[comment.userId]?.profile?.let {
                                if (isLoggedIn) {
                                    reportContent(comment.commentId, "TimelineComment", it.id, it.givenName + " " + it.familyName)

                                } else {
                                    openAccountSalesPitch("ReportContent")
                                }
                            }
                        }

                        holder.interactionsBottomDivider.show()
                    }

                } else {
                    // The second slot is hidden when fewer than two comments are attached.
                    holder.comment2.hide()
                }
            }

            // Placeholder rows returned earlier; every other case ends here with the bound or
            // untouched row.
            return v
        }
    }
}
