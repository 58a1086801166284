/*
 * Shows one timeline post in full, with its author, tagged item, photo, like avatars and comments,
 * all read from the local greenDAO tables. Each resume registers a broadcast receiver, may start
 * one background fetch, and calls loadPost. loadPost corrects the stored like count and liked
 * flag, rebuilds the profile map, and binds a header view that is inflated once and placed above a
 * ListView of comments. Liking and unliking write the local post, snapshot and like rows first,
 * then broadcast on the action the receiver listens for, then call the server on the IO
 * dispatcher. The receiver calls loadPost again when a broadcast reports success for the selected
 * event.
 */
package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.AccountLoginChooserActivity
import com.telrerix.eventsential.activity.ExhibitorDetailActivity
import com.telrerix.eventsential.activity.PhotoViewerActivity
import com.telrerix.eventsential.activity.ReportContentActivity
import com.telrerix.eventsential.activity.SessionDetailActivity
import com.telrerix.eventsential.activity.SocialLikesActivity
import com.telrerix.eventsential.activity.SocialProfileActivity
import com.telrerix.eventsential.activity.SpeakerDetailActivity
import com.telrerix.eventsential.activity.TimelineCommentComposeActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.greendao.SocialParticipation
import com.telrerix.eventsential.greendao.TimelineComment
import com.telrerix.eventsential.greendao.TimelineLike
import com.telrerix.eventsential.greendao.TimelinePost
import com.telrerix.eventsential.greendao.TimelineSnapshotLike
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao
import com.telrerix.eventsential.greendao.dao.TimelineCommentDao
import com.telrerix.eventsential.greendao.dao.TimelineLikeDao
import com.telrerix.eventsential.greendao.dao.TimelinePostDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotLikeDao
import com.telrerix.eventsential.greendao.dao.TimelineSnapshotPostDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.layout.NotifyingLinearLayout
import com.telrerix.eventsential.layout.OnSizeChangedListener
import com.telrerix.eventsential.model.EventUserProfile
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

import java.util.Date
import java.util.LinkedList

import kotlin.math.min

/**
 * Lifecycle order matters here: onCreate reads the arguments, and onActivityCreated builds the
 * tinted drawables and pixel sizes before onResume calls loadPost, which assigns those drawables
 * to the buttons.
 */
class TimelinePostDetailFragment : BaseFragment() {
    /**
     * The post row found by the last loadPost; showLikes, likePost, unlikePost and the flag click
     * all return early while it is null.
     */
    private var post: TimelinePost? = null
    private var postId: String? = null
    /**
     * When true, loadPost builds a new adapter and adds the header again instead of refreshing the
     * existing adapter; that path sets it back to false.
     */
    private var reinitAdapter = false
    /**
     * Fallback width in pixels until onResume reads the real screen width; loadPost passes it to
     * Extensions.withMaxSize when building the photo URL.
     */
    private var screenWidth = 720
    /**
     * Set only while logged in; loadPost uses it to move the user's own like to the front, and
     * verifyLikedByUserStatus uses it to check the liked flag.
     */
    private var myUserId: String? = null

    private var receiver: TimelineUpdateReceiver? = null
    private var isLoggedIn = false

    private var socialParticipation: SocialParticipation? = null

    /**
     * Starts true, so a fragment created without arguments fetches once; with arguments that lack
     * "Refresh", getBoolean returns false and no fetch is made.
     */
    private var refreshContent = true

    private lateinit var listView: ListView
    private var postContainer: LinearLayout? = null
    private lateinit var authorPhoto: AvatarLayout
    private lateinit var authorName: TextView
    private lateinit var taggedContent: TextView
    private lateinit var timestamp: TextView
    private lateinit var content: TextView
    private lateinit var photoContent: ImageView
    private lateinit var flag: ImageView
    private lateinit var interactionsTopDivider: View
    private lateinit var likeButtonContainer: LinearLayout
    private lateinit var likeLabel: TextView
    private lateinit var likeButton: ImageView
    private lateinit var likeButtonBackground: ImageView
    private lateinit var commentButtonContainer: LinearLayout
    private lateinit var commentLabel: TextView
    private lateinit var commentButton: ImageView
    private lateinit var commentButtonBackground: ImageView
    private lateinit var likeTotal: TextView
    private lateinit var likesPhotosContainer: NotifyingLinearLayout
    private lateinit var commentTotal: TextView
    private var adapter: TimelinePostAdapter? = null

    /**
     * The like icon has an off and an on drawable, the action background has off and on forms, and
     * the comment icon has only an off form, because the comment button never shows a selected
     * state.
     */
    private var likeButtonOff: Drawable? = null
    private var likeButtonOn: Drawable? = null
    private var actionBackgroundOff: Drawable? = null
    private var actionBackgroundOn: Drawable? = null
    private var commentButtonOff: Drawable? = null

    /**
     * Pixel sizes read from dimension resources and cut to Int; the comment photo size also sets
     * the size of each liker avatar in showLikes.
     */
    private var postAuthorPhotoSize = 0
    private var postAuthorTextSize = 0
    private var commentAuthorPhotoSize = 0
    private var commentAuthorTextSize = 0

    /**
     * A LinkedList so that loadPost can move the current user's like to the front with addFirst.
     */
    private val likes = LinkedList<TimelineLike>()
    /**
     * ArrayAdapter keeps this same list, so after loadPost clears and refills it,
     * notifyDataSetChanged is enough to redraw the comments.
     */
    private val comments = ArrayList<TimelineComment>()
    /**
     * Keyed by profile id and rebuilt by every loadPost: the post author first, then every liker
     * and commenter found locally.
     */
    private val socialProfiles = HashMap<String, EventUserProfile>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // "PostID" picks the post to show; "Refresh" decides whether the first resume starts a
        // network fetch.
        arguments?.apply {
            postId = this.getString("PostID")
            refreshContent = this.getBoolean("Refresh")
        }

        // Created once per fragment; it is registered in each onResume and unregistered in each
        // onPause.
        receiver = TimelineUpdateReceiver()
        setHasOptionsMenu(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_timelinepostdetail, container, false)
        listView = view.findViewById(R.id.listView)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without an attached activity there is no context, so no drawables are prepared.
        val context = activity ?: return

        likeButtonOff = AppCompatResources.getDrawable(context, R.drawable.timeline_like)
        // Drawables loaded from the same resource share their constant state, so the on drawable
        // is a mutated copy; without mutate, the white filter below would also tint the off
        // drawable.
        likeButtonOn = likeButtonOff?.constantState?.newDrawable()?.mutate()
        actionBackgroundOff = AppCompatResources.getDrawable(context, R.drawable.timeline_action_background_off)
        actionBackgroundOn = AppCompatResources.getDrawable(context, R.drawable.timeline_action_background_on)
        commentButtonOff = AppCompatResources.getDrawable(context, R.drawable.timeline_comment)

        postAuthorPhotoSize = resources.getDimension(R.dimen.timeline_post_author_photo_size).toInt()
        postAuthorTextSize = resources.getDimension(R.dimen.timeline_post_author_initials_text_size).toInt()
        commentAuthorPhotoSize = resources.getDimension(R.dimen.timeline_post_comment_photo_size).toInt()
        commentAuthorTextSize = resources.getDimension(R.dimen.timeline_post_comment_initials_text_size).toInt()

        // The off icons take the branding color and the on icon turns white, so it stands out
        // against the branded background.
        likeButtonOff?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        likeButtonOn?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        commentButtonOff?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        actionBackgroundOff?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        actionBackgroundOn?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
    }

    override fun onResume() {
        super.onResume()

        // Returns before the receiver is registered when there is no activity or no selected
        // event; onPause catches the error that unregistering then raises.
        val context = activity ?: return
        val event = ESApp.instance.selectedEvent ?: return

        activity?.registerReceiver(receiver, IntentFilter("RD_Palermo_Timeline"))

        // The login state and user id are read again on every resume, so logging in elsewhere and
        // coming back changes which click handlers loadPost attaches.
        isLoggedIn = ESAccountManager.isLoggedIn(context)
        if (isLoggedIn) {
            ESAccountManager.getAccountInfo(context)?.apply {
                myUserId = this.id
            }
        }

        screenWidth = Tools.getScreenWidth(context)

        // The flag is cleared before the fetch starts, so later resumes reuse local data and only
        // the broadcast receiver triggers reloads.
        if (refreshContent) {
            refreshContent = false
            fetchTimelinePosts(ESApp.instance, event.id, event.socialTimelineCursor)
        }

        // Runs on every resume, so the screen rebinds from the database after returning from the
        // comment composer, the report screen or login.
        loadPost()
    }

    override fun onPause() {
        // unregisterReceiver throws when the receiver was not registered, which happens when
        // onResume returned before registering it.
        try {
            activity?.unregisterReceiver(receiver)
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to unregister receiver")
        }

        super.onPause()
    }

    /**
     * Reads the post, its likes, its comments and the needed profiles from the database, then
     * binds the header and the adapter. It returns without changing the screen when the id is
     * blank, and shows an error toast when the post or its author profile is missing locally. The
     * receiver calls it again after each successful update broadcast.
     */
    fun loadPost() {
        val context = activity ?: return
        val event = ESApp.instance.selectedEvent ?: return

        if (postId.isNullOrBlank()) {
            return
        }

        val postDao = ESApp.instance.daoSession.timelinePostDao
        val likeDao = ESApp.instance.daoSession.timelineLikeDao
        val commentDao = ESApp.instance.daoSession.timelineCommentDao

        // unique() expects at most one row for the id and yields null when there is none.
        val storedPost = postDao.queryBuilder()
                .where(TimelinePostDao.Properties.Id.eq(postId)).unique()
        if (storedPost == null) {
            Extensions.toast(context, R.string.ErrorUnableToLoadItem)
            return
        }

        post = storedPost

        // Cleared before the author lookup so profiles from an earlier load do not linger; an
        // author failure leaves the map empty.
        socialProfiles.clear()
        val postAuthor = Tools.locateEventUserProfile(ESApp.instance.daoSession,
                storedPost.eventId, storedPost.userId)
        if (postAuthor == null) {
            Extensions.toast(context, R.string.ErrorUnableToLoadItem)
            return
        } else {
            socialProfiles[postAuthor.profile.id] = postAuthor
        }


        // Likes come back in ascending user id order; the only reordering after that is moving the
        // current user's like to the front.
        val postLikes = likeDao.queryBuilder()
                .where(TimelineLikeDao.Properties.TimelinePostId.eq(postId))
                .orderAsc(TimelineLikeDao.Properties.UserId)
                .list()
        likes.clear()
        likes.addAll(postLikes)

        // The stored count is replaced by the number of local like rows, so a post stored with 5
        // likes but 3 like rows is saved with 3.
        if (storedPost.likesCount != postLikes.size) {
            storedPost.likesCount = postLikes.size
            postDao.update(post)
        }

        // We want the current user to appear at the top of the list, so find their like
        // and move it
        var userLikesPost: TimelineLike? = null
        // Both ids must be non-blank and are compared without case; if several rows match, the
        // last one wins and only that one moves to the front.
        for (like in likes) {
            if (!myUserId.isNullOrBlank() && !like.userId.isNullOrBlank()) {
                if (like.userId.equals(myUserId, ignoreCase=true)) {
                    userLikesPost = like
                }
            }
        }
        if (userLikesPost != null) {
            likes.remove(userLikesPost)
            likes.addFirst(userLikesPost)
        }
        // Runs after the likes list is final, because the check looks for the current user in that
        // list.
        verifyLikedByUserStatus()


        // Removed comments and comments by muted users are left out, and the rest come newest
        // first.
        val postComments = commentDao.queryBuilder()
                .where(TimelineCommentDao.Properties.TimelinePostId.eq(postId),
                        TimelineCommentDao.Properties.IsRemoved.notEq(true),
                        TimelineCommentDao.Properties.UserId.notIn(ESAccountManager.getMutedUsersList()))
                .orderDesc(TimelineCommentDao.Properties.PostedOn)
                .list()
        comments.clear()
        comments.addAll(postComments)

        // A set, so a user who both liked and commented is looked up only once.
        val userIDList = HashSet<String>()
        for (like in likes) {
            userIDList.add(like.userId)
        }
        for (comment in comments) {
            userIDList.add(comment.userId)
        }

        val userProfiles = Tools.locateEventUserProfilesList(ESApp.instance.daoSession,
                storedPost.eventId, ArrayList(userIDList))
        for (profile in userProfiles) {
            socialProfiles[profile.profile.id] = profile
        }

        // unique() throws when more than one participation row exists for the event; the catch
        // treats that case as no participation, which disables liking and commenting.
        try {
            socialParticipation = ESApp.instance.daoSession.socialParticipationDao
                    .queryBuilder()
                    .where(SocialParticipationDao.Properties.EventId.eq(event.id))
                    .unique()
        } catch (e: Exception) {
            Timber.e("Social participation record was not unique!")
            socialParticipation = null
        }

        // The header is inflated once and reused on later loads, so the ListView keeps a single
        // header instance.
        if (postContainer == null) {
            val inflater = layoutInflater
            postContainer = inflater.inflate(R.layout.listitem_timeline_post_detail,
                    listView, false) as? LinearLayout
        }
        val selectedPostContainer = postContainer
        // The child views are looked up again on each load; they are lateinit, so binding below
        // only works once this block has run.
        if (selectedPostContainer != null) {
            authorPhoto = selectedPostContainer.findViewById(R.id.authorPhoto)
            authorName = selectedPostContainer.findViewById(R.id.authorName)
            taggedContent = selectedPostContainer.findViewById(R.id.taggedContent)
            timestamp = selectedPostContainer.findViewById(R.id.timestamp)
            content = selectedPostContainer.findViewById(R.id.content)
            photoContent = selectedPostContainer.findViewById(R.id.photoContent)
            flag = selectedPostContainer.findViewById(R.id.flag)
            interactionsTopDivider = selectedPostContainer.findViewById(R.id.interactionsTopDivider)
            likeButtonContainer = selectedPostContainer.findViewById(R.id.likeButtonContainer)
            likeLabel = selectedPostContainer.findViewById(R.id.likeLabel)
            likeButton = selectedPostContainer.findViewById(R.id.likeButton)
            likeButtonBackground = selectedPostContainer.findViewById(R.id.likeButtonBackground)
            commentButtonContainer = selectedPostContainer.findViewById(R.id.commentButtonContainer)
            commentLabel = selectedPostContainer.findViewById(R.id.commentLabel)
            commentButton = selectedPostContainer.findViewById(R.id.commentButton)
            commentButtonBackground = selectedPostContainer.findViewById(R.id.commentButtonBackground)
            likeTotal = selectedPostContainer.findViewById(R.id.likeTotal)
            likesPhotosContainer = selectedPostContainer.findViewById(R.id.likesPhotosContainer)
            commentTotal = selectedPostContainer.findViewById(R.id.commentTotal)
        }

        // The user id sits in a view tag so that the click handler reads it from the clicked view.
        authorPhoto.setAvatar(postAuthor.profile.pictureUrl, postAuthor.profile.givenName,
                postAuthor.profile.familyName, postAuthorTextSize, brandingColor, false)
        authorPhoto.setTag(R.id.userId, storedPost.userId)
        authorPhoto.setOnClickListener { v ->
            val userId = v.getTag(R.id.userId) as? String
            if (!userId.isNullOrBlank()) {
                openProfile(userId)
            }
        }

        authorName.text = postAuthor.profile.givenName + " " + postAuthor.profile.familyName
        authorName.setTag(R.id.userId, storedPost.userId)
        authorName.setOnClickListener { v ->
            val userId = v.getTag(R.id.userId) as? String
            if (!userId.isNullOrBlank()) {
                openProfile(userId)
            }
        }

        // The post time is not clamped to now the way comment times are in the adapter, so a post
        // dated in the future gets a future relative span.
        val postMillis = storedPost.postedOn.time
        val now = Date().time
        timestamp.text = DateUtils.getRelativeTimeSpanString(postMillis, now,
                DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_NUMERIC_DATE)

        // The tagged item name is shown only when present; otherwise the view is made invisible
        // rather than hidden.
        if (!storedPost.eventItemName.isNullOrBlank()) {
            taggedContent.text = storedPost.eventItemName
            taggedContent.setTextColor(brandingColor)
            taggedContent.setTag(R.id.eventItemId, storedPost.eventItemId)
            taggedContent.setOnClickListener { v ->
                val eventItemId = v.getTag(R.id.eventItemId) as? Long
                if (eventItemId != null && eventItemId > 0) {
                    openEventItem(eventItemId)
                }
            }
            Extensions.show(taggedContent)
        } else {
            Extensions.makeInvisible(taggedContent)
        }

        Extensions.showText(content, storedPost.content)

        // A photo counts as present only when the URL is non-blank and is not the literal text
        // "null". With a photo, the divider above the action buttons is hidden; without one, it is
        // shown.
        if (listOf(storedPost.photoUrl).any { !it.isNullOrBlank() && it != "null" }) {
            val picasso = PicassoHttp.getInstance(context)
            // Picasso loads the URL built from the stored URL and the screen width, while the
            // click tag keeps the stored URL for the photo viewer.
            val url = Extensions.withMaxSize(storedPost.photoUrl, screenWidth)
            picasso?.load(url)
                    ?.error(R.drawable.image_loading_failed)
                    ?.placeholder(R.drawable.photo_loading_placeholder)
                    ?.into(photoContent)
            photoContent.setTag(R.id.url, storedPost.photoUrl)
            photoContent.setOnClickListener { v ->
                val photoUrl = v.getTag(R.id.url) as? String
                if (!photoUrl.isNullOrBlank()) {
                    openPhoto(photoUrl)
                }
            }
            Extensions.show(photoContent)
            Extensions.hide(interactionsTopDivider)
        } else {
            Extensions.hide(photoContent)
            Extensions.show(interactionsTopDivider)
        }

        // There are three cases. When logged in and approved, the button shows the stored liked
        // state and toggles it. When logged in but not approved, a click shows the approval
        // prompt. When logged out, a click opens the login screen.
        if (isLoggedIn && socialParticipation?.isApproved == true) {
            if (storedPost.likedByUser == true) {
                likeButton.setImageDrawable(likeButtonOn)
                likeButtonBackground.setImageDrawable(actionBackgroundOn)
                likeButtonContainer.setOnClickListener { unlikePost() }
            } else {
                likeButton.setImageDrawable(likeButtonOff)
                likeButtonBackground.setImageDrawable(actionBackgroundOff)
                likeButtonContainer.setOnClickListener { likePost() }
            }
        } else {
            // User needs to log in or be approved
            likeButton.setImageDrawable(likeButtonOff)
            likeButtonBackground.setImageDrawable(actionBackgroundOff)
            likeButtonContainer.setOnClickListener {
                if (isLoggedIn) {
                    displayApprovalPrompt()
                } else {
                    openAccountSalesPitch("LikeOrComment")
                }
            }
        }
        likeLabel.setTextColor(brandingColor)

        // The comment button always shows its off state; only the click action depends on login
        // and approval, in the same way as the like button.
        if (isLoggedIn && socialParticipation?.isApproved == true) {
            commentButton.setImageDrawable(commentButtonOff)
            commentButtonBackground.setImageDrawable(actionBackgroundOff)
            commentButtonContainer.setOnClickListener { openCommentActivity() }
        } else {
            commentButton.setImageDrawable(commentButtonOff)
            commentButtonBackground.setImageDrawable(actionBackgroundOff)
            commentButtonContainer.setOnClickListener {
                if (isLoggedIn) {
                    displayApprovalPrompt()
                } else {
                    openAccountSalesPitch("LikeOrComment")
                }
            }
        }
        commentLabel.setTextColor(brandingColor)

        // The flag's visibility depends on whether the user has already reported the post.
        // Reporting needs a login, so a logged-out click opens the login screen instead.
        Extensions.showIfNot(flag, storedPost.hasBeenReportedByUser == true)
        flag.setOnClickListener {
            val localPost = post ?: return@setOnClickListener
            if (isLoggedIn) {
                val authorFullName = postAuthor.profile.givenName + " " + postAuthor.profile.familyName
                reportContent(localPost.id, "TimelinePost", localPost.userId, authorFullName)
            } else {
                openAccountSalesPitch("ReportContent")
            }
        }

        // showLikes may only show the container while its measured size is still zero; the size
        // listener calls it again once the width is known, and again on each later size change.
        showLikes()
        likesPhotosContainer.setOnSizeChangedListener(object : OnSizeChangedListener {
            override fun onSizeChanged(w: Int, h: Int) {
                showLikes()
            }
        })

        // This is the count of comments kept after filtering, not a stored count, so removed
        // comments and comments by muted users are not included.
        commentTotal.text = comments.size.toString()

        // Reuse path: the existing adapter shares the comments list, so a refresh is enough. The
        // header is added only when the ListView has none.
        if (adapter != null && !reinitAdapter) {
            if (listView.headerViewsCount == 0) {
                listView.addHeaderView(postContainer, null, false)
            }
            adapter?.notifyDataSetChanged()
        } else {
            // The selected comment id from the previous adapter, if any, is carried over to the
            // new one.
            val selectedCommentId = adapter?.selectedId
            adapter = TimelinePostAdapter(context, R.layout.listitem_timeline_comment_full, comments)
            adapter!!.selectedId = selectedCommentId

            // The header is added with isSelectable false, and it is added before the adapter is
            // set.
            listView.addHeaderView(postContainer, null, false)
            listView.adapter = adapter

            reinitAdapter = false
        }
    }

    /**
     * Runs fetchTimelinePostsRequest on the IO dispatcher in a new scope that is not tied to the
     * fragment's lifecycle.
     */
    private fun fetchTimelinePosts(context: Context, eventId: Long, cursor: Long?) {
        CoroutineScope(Dispatchers.IO).launch {
            val fragment = this@TimelinePostDetailFragment
            fetchTimelinePostsRequest(context, eventId, cursor, fragment)
        }
    }

    /*  Makes post.likedByUser agree with whether the current user appears in the list of
     *  users who have liked the post, and copies the corrected value to the post's
     *  snapshot records. */
    private fun verifyLikedByUserStatus() {
        val post = this.post ?: return

        // Compares ids exactly, unlike the case-insensitive match that loadPost uses to move the
        // user's like to the front.
        val userIsLiker = likes.any { it.userId == myUserId }

        val daoSession = ESApp.instance.daoSession
        val postDao = daoSession.timelinePostDao
        val snapshotPostDao = daoSession.timelineSnapshotPostDao
        // Each branch rewrites the post and every snapshot row that has the same post id, so every
        // stored copy of the post shows the same liked state.
        if (post.likedByUser == true && !userIsLiker) {
            post.likedByUser = false
            postDao.update(post)

            val snapshotPosts = snapshotPostDao.queryBuilder()
                    .where(TimelineSnapshotPostDao.Properties.PostId.eq(postId))
                    .list()
            for (snapshotPost in snapshotPosts) {
                snapshotPost.likedByUser = false
            }
            snapshotPostDao.insertOrReplaceInTx(snapshotPosts)

            Timber.v("Found Like record for the current user but likedByUser was false; corrected.")
        } else if (post.likedByUser != true && userIsLiker) {
            post.likedByUser = true
            postDao.update(post)

            val snapshotPosts = snapshotPostDao.queryBuilder()
                    .where(TimelineSnapshotPostDao.Properties.PostId.eq(postId))
                    .list()
            for (snapshotPost in snapshotPosts) {
                snapshotPost.likedByUser = true
            }
            snapshotPostDao.insertOrReplaceInTx(snapshotPosts)

            Timber.v("Found no Like record for the current user but likedByUser was true; corrected.")
        }
    }

    /**
     * Shows the like total and fills the avatar row with as many liker photos as fit the
     * container's measured width. When more likers exist than fit, the last slot becomes a "+N"
     * overflow avatar.
     */
    private fun showLikes() {
        val context = activity ?: return
        val screenPost = post ?: return

        // The total shows the stored likesCount, which loadPost aligns with the like rows and
        // which likePost and unlikePost change by one.
        val likeCount = screenPost.likesCount
        likeTotal.text = likeCount.toString()

        if (likes.isEmpty()) {
            Extensions.hide(likesPhotosContainer)
            return
        }

        try {
            if (likesPhotosContainer.visibility != View.VISIBLE) {
                Extensions.show(likesPhotosContainer)
            }

            // Nothing is inflated until the container has a positive measured width and height.
            if (likesPhotosContainer.lastMeasuredWidth > 0 && likesPhotosContainer.lastMeasuredHeight > 0) {
                val marginPx = Tools.convertDipsIntoPx(context, 8)
                val sizePlusMargin = commentAuthorPhotoSize + marginPx
                // Worked example: a width of 600 px, photos of 64 px and an 8 dp margin of 16 px
                // give 600 / 80 = 7 slots. With 10 likes, maxCount is min(7, 10) = 7.
                val maxCount = min(likesPhotosContainer.lastMeasuredWidth
                        / sizePlusMargin, likes.size)

                // Avatars are rebuilt only when the slot count changes; otherwise the existing
                // children are rebound below.
                if (maxCount != likesPhotosContainer.childCount) {
                    likesPhotosContainer.removeAllViews()
                    val inflater = LayoutInflater.from(context)
                    for (i in 0 until maxCount) {
                        val avatar = inflater
                                .inflate(R.layout.avatar, likesPhotosContainer, false) as AvatarLayout
                        // A liker avatar carries its user id in the plain view tag; the overflow
                        // avatar's tag is null, so clicking it opens the full likes list.
                        avatar.setOnClickListener { v ->
                            val userId = v.tag as? String
                            if (!userId.isNullOrBlank()) {
                                openProfile(userId)
                            } else {
                                openLikesList()
                            }
                        }
                        // The right margin and the end margin are both set, so the gap is the same
                        // in left-to-right and right-to-left layouts.
                        val params = LinearLayout.LayoutParams(commentAuthorPhotoSize, commentAuthorPhotoSize)
                        params.setMargins(0, 0, marginPx, 0)
                        params.marginEnd = marginPx
                        avatar.layoutParams = params
                        likesPhotosContainer.addView(avatar)
                    }
                }

                // The number of likes that have no slot of their own.
                val countRemainder = likes.size - maxCount

                for (i in 0 until likesPhotosContainer.childCount) {
                    val layout = likesPhotosContainer.getChildAt(i) as? AvatarLayout
                    if (layout == null) {
                        Timber.e("Avatar at index $i was null")
                    } else {
                        // The last slot replaces one liker, so it shows the hidden count plus one.
                        // With 10 likes and 7 slots, the remainder is 3, and the seventh slot
                        // shows "+4" for likes 7 to 10.
                        if (countRemainder > 0 && i == likesPhotosContainer.childCount - 1) {
                            val initials = "+" + (countRemainder + 1)
                            layout.setAvatar(initials, 16)
                            layout.tag = null
                        } else {
                            // Slot i shows likes[i], so the current user's like, moved to the
                            // front, takes the first slot.
                            val timelineLike = likes[i]
                            layout.tag = timelineLike.userId
                            val profile = socialProfiles[timelineLike.userId]?.profile
                            if (profile != null) {
                                Timber.v("Loading photo url: " + profile.pictureUrl)
                                layout.setAvatar(profile.pictureUrl, profile.givenName,
                                        profile.familyName, commentAuthorTextSize, brandingColor, false)
                            } else {
                                layout.setAvatar(null, null, null, commentAuthorTextSize, brandingColor, false)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to display liker photos")
        }
    }

    /**
     * Sends every liker's user id in list order to the likes screen; it does nothing when there
     * are no likes.
     */
    private fun openLikesList() {
        val context = activity ?: return
        if (likes.isEmpty()) {
            return
        }

        val userIdList = ArrayList<String>()
        for (like in likes) {
            userIdList.add(like.userId)
        }

        val intent = Intent(context, SocialLikesActivity::class.java)
        intent.putStringArrayListExtra("UserID", userIdList)
        startActivity(intent)
    }


    /**
     * Phones open the profile as a new activity. Tablet mode replaces the detail pane in the same
     * activity, and that fragment gets only the user id.
     */
    private fun openProfile(userId: String) {
        val context = activity ?: return
        val event = ESApp.instance.selectedEvent ?: return

        if (!ESApp.instance.isTabletMode) {
            val intent = Intent(context, SocialProfileActivity::class.java)
            intent.putExtra("UserID", userId)
            intent.putExtra("EventID", event.id)
            intent.putExtra("ContextEventID", event.id)
            startActivity(intent)
        } else {
            val profileFragment = SocialProfileFragment()
            val args = Bundle()
            args.putString("UserID", userId)
            profileFragment.arguments = args

            fragmentManager?.beginTransaction()
                ?.replace(R.id.detailFragmentStub, profileFragment, "SocialProfileFragment")
                ?.commit()
        }
    }

    /**
     * The same id is tried as a session, then an exhibitor, then a speaker; the first table with a
     * row decides the screen, and the later tables are not queried.
     */
    private fun openEventItem(eventItemId: Long) {
        val context = activity ?: return

        // See if this ID is a session, an exhibitor, or a speaker
        val daoSession = ESApp.instance.daoSession
        val session = daoSession.sessionDao.load(eventItemId)
        val exhibitor = if (session == null) daoSession.exhibitorDao.load(eventItemId) else null
        val speaker = if (session == null && exhibitor == null) daoSession.speakerDao.load(eventItemId) else null

        if (session == null && exhibitor == null && speaker == null) {
            Timber.e("Event item not found: $eventItemId")
            return
        }

        if (!ESApp.instance.isTabletMode) {
            val intent = when {
                session != null -> Intent(context, SessionDetailActivity::class.java).apply {
                    this.putExtra("SessionID", eventItemId)
                }
                exhibitor != null -> Intent(context, ExhibitorDetailActivity::class.java).apply {
                    this.putExtra("ExhibitorID", eventItemId)
                }
                speaker != null -> Intent(context, SpeakerDetailActivity::class.java).apply {
                    this.putExtra("SpeakerID", eventItemId)
                }

                else -> return
            }
            startActivity(intent)
        } else {
            when {
                session != null -> {
                    val fragment = SessionDetailFragment()
                    val args = Bundle()
                    args.putLong("SessionID", eventItemId)
                    fragment.arguments = args

                    fragmentManager?.beginTransaction()
                            ?.replace(R.id.detailFragmentStub, fragment, "SessionDetailFragment")
                            ?.commit()
                }
                exhibitor != null -> {
                    val fragment = ExhibitorDetailFragment()
                    val args = Bundle()
                    args.putLong("ExhibitorID", eventItemId)
                    fragment.arguments = args

                    fragmentManager?.beginTransaction()
                            ?.replace(R.id.detailFragmentStub, fragment, "ExhibitorDetailFragment")
                            ?.commit()
                }
                speaker != null -> {
                    val fragment = SpeakerDetailFragment()
                    val args = Bundle()
                    args.putLong("SpeakerID", eventItemId)
                    fragment.arguments = args

                    fragmentManager?.beginTransaction()
                            ?.replace(R.id.detailFragmentStub, fragment, "SpeakerDetailFragment")
                            ?.commit()
                }
            }
        }
    }

    private fun openPhoto(photoUrl: String) {
        val context = activity ?: return
        val intent = Intent(context, PhotoViewerActivity::class.java)
        intent.putExtra("URL", photoUrl)
        startActivity(intent)
    }

    /**
     * Approval is checked again here, so the composer opens only with an approved participation
     * record.
     */
    private fun openCommentActivity() {
        val participation = socialParticipation
        if (participation == null || participation.isApproved != true) {
            displayApprovalPrompt()
        } else {
            val i = Intent(activity, TimelineCommentComposeActivity::class.java)
            i.putExtra("PostID", postId)
            startActivity(i)
        }
    }

    /**
     * The message key tells the login screen which action the user tried, for example
     * "LikeOrComment" or "ReportContent".
     */
    private fun openAccountSalesPitch(message: String) {
        val context = activity ?: return
        val event = ESApp.instance.selectedEvent ?: return

        val intent = Intent(context, AccountLoginChooserActivity::class.java)
        intent.putExtra("LoginMessage", message)
        intent.putExtra("EventID", event.id)
        startActivity(intent)
    }

    /**
     * The positive button only closes the dialog, and the button labelled to check status runs
     * checkApprovalStatus.
     */
    private fun displayApprovalPrompt() {
        val manager = fragmentManager ?: return
        val fragment = MultiButtonDialogFragment.newInstance()
        val args = Bundle()
        args.putInt("iconId", 0)
        args.putString("title", getString(R.string.DialogUnapprovedTitle))
        args.putString("message", getString(R.string.DialogUnapprovedMessageTimeline))
        args.putString("yesButtonText", getString(android.R.string.ok))
        args.putString("noButtonText", getString(R.string.DialogUnapprovedCheckStatus))
        fragment.arguments = args
        fragment.setListener(object : MultiButtonDialogFragmentListener {
            override fun onPositiveActionSelected() {
            }

            override fun onNegativeActionSelected() {
                checkApprovalStatus()
            }

            override fun onNeutralActionSelected() {
            }
        })
        fragment.show(manager, "YesNoDialogFragment")
    }

    /**
     * The loading dialog is shown before the request starts on the IO dispatcher; the request
     * receives this fragment so it can act on the result.
     */
    private fun checkApprovalStatus() {
        val context = activity ?: return
        val eventId = ESApp.instance.selectedEvent?.id ?: return
        fragmentManager?.apply {
            val msg = getString(R.string.DialogMessageCheckingApprovalStatus)
            val dialog = LoadingDialogFragment.newInstance(msg)
            dialog.show(this, "LoadingDialogFragment")
        }

        CoroutineScope(Dispatchers.IO).launch {
            val fragment = this@TimelinePostDetailFragment
            checkApprovalStatusRequest(context, eventId, fragment)
        }
    }

    /**
     * Updates the database before the server: every snapshot copy and the main post get
     * likedByUser set and their count raised by one, and then snapshot like and like rows are
     * saved. Any exception stops the method before the broadcast and the server call.
     */
    private fun likePost() {
        val context = activity ?: return
        if (post == null) {
            return
        }
        val event = ESApp.instance.selectedEvent ?: return
        if (!ESAccountManager.isApprovedForSocialFeatures(event.id)) {
            displayApprovalPrompt()
            return
        }

        val daoSession = ESApp.instance.daoSession
        try {
            // Load all the timeline post snapshot items so we can update them.
            val snapshotPostDao = daoSession.timelineSnapshotPostDao
            val snapshotPosts = snapshotPostDao.queryBuilder()
                    .where(TimelineSnapshotPostDao.Properties.PostId.eq(postId))
                    .list()
            // Snapshot ids go into a set, so each snapshot gets exactly one snapshot like even
            // when it has several rows for this post.
            val snapshotIds = HashSet<Long>()
            for (snapshotPost in snapshotPosts) {
                snapshotIds.add(snapshotPost.snapshotId)

                // Update the properties on the snapshot post.
                snapshotPost.likedByUser = true
                // A null count is treated as zero, so the first like stores 1 instead of failing
                // on the addition.
                if (snapshotPost.likesCount == null) {
                    snapshotPost.likesCount = 1
                } else {
                    snapshotPost.likesCount = snapshotPost.likesCount + 1
                }
            }
            snapshotPostDao.insertOrReplaceInTx(snapshotPosts)

            // Update the same properties on the main timeline post.
            val postDao = daoSession.timelinePostDao
            val storedPost = postDao.queryBuilder()
                    .where(TimelinePostDao.Properties.Id.eq(postId)).unique()
            if (storedPost != null) {
                storedPost.likedByUser = true
                if (storedPost.likesCount == null) {
                    storedPost.likesCount = 1
                } else {
                    storedPost.likesCount = storedPost.likesCount + 1
                }

                postDao.update(storedPost)
            } else {
                Timber.e("Could not find saved TimelinePost in order to like it")
            }

            // Save a snapshot like for each snapshot that was modified.
            val account = ESAccountManager.getAccountInfo(context)
            if (account != null) {
                val profile = daoSession.userProfileDao.load(account.id)
                if (profile != null) {
                    val snapshotLikes = ArrayList<TimelineSnapshotLike>()
                    for (snapshotId in snapshotIds) {
                        snapshotLikes.add(TimelineSnapshotLike(null, snapshotId, postId, profile.id))
                    }
                    daoSession.timelineSnapshotLikeDao.insertOrReplaceInTx(snapshotLikes)

                    // Save the like itself; the counts were already incremented above.
                    val timelineLikeDao = daoSession.timelineLikeDao
                    timelineLikeDao.insertOrReplace(TimelineLike(null, postId, profile.id))
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to like post")
            return
        }

        // The broadcast uses the action the receiver listens for, and the server call runs only
        // after the local writes succeed.
        ESApp.instance.sendUpdateBroadcast("RD_Palermo_Timeline", null, event.id, true)
        likePostAPI()
    }

    /**
     * Both the activity and the post id must exist; the request then runs on the IO dispatcher in
     * a new scope.
     */
    private fun likePostAPI() {
        val context = activity ?: return
        val id = postId ?: return
        CoroutineScope(Dispatchers.IO).launch {
            likePostApiRequest(context, id)
        }
    }

    /**
     * Mirrors likePost: it clears likedByUser, lowers the counts, deletes the user's snapshot like
     * and like rows, then broadcasts and calls the server.
     */
    private fun unlikePost() {
        val context = activity ?: return
        if (post == null) {
            return
        }
        val event = ESApp.instance.selectedEvent ?: return
        if (!ESAccountManager.isApprovedForSocialFeatures(event.id)) {
            displayApprovalPrompt()
            return
        }

        val daoSession = ESApp.instance.daoSession
        try {
            val snapshotPostDao = daoSession.timelineSnapshotPostDao
            val snapshotPosts = snapshotPostDao.queryBuilder()
                    .where(TimelineSnapshotPostDao.Properties.PostId.eq(postId))
                    .list()
            for (snapshotPost in snapshotPosts) {
                snapshotPost.likedByUser = false
                // Counts never drop below zero: 3 becomes 2, while 0 or null becomes 0.
                if ((snapshotPost.likesCount ?: 0) > 0) {
                    snapshotPost.likesCount = snapshotPost.likesCount - 1
                } else {
                    snapshotPost.likesCount = 0
                }
            }
            snapshotPostDao.insertOrReplaceInTx(snapshotPosts)

            val postDao = daoSession.timelinePostDao
            val post = postDao.queryBuilder()
                    .where(TimelinePostDao.Properties.Id.eq(postId)).unique()
            if (post != null) {
                post.likedByUser = false
                if ((post.likesCount ?: 0) > 0) {
                    post.likesCount = post.likesCount - 1
                } else {
                    post.likesCount = 0
                }

                postDao.update(post)
            } else {
                Timber.e("Could not find saved TimelinePost in order to unlike it")
            }

            // Both deletes match this post id and the account id, so other users' likes stay. They
            // run without detaching cached entities.
            val account = ESAccountManager.getAccountInfo(context)
            if (account != null) {
                daoSession.timelineSnapshotLikeDao
                        .queryBuilder()
                        .where(TimelineSnapshotLikeDao.Properties.SnapshotPostId.eq(postId),
                                TimelineSnapshotLikeDao.Properties.UserId.eq(account.id))
                        .buildDelete()
                        .executeDeleteWithoutDetachingEntities()

                daoSession.timelineLikeDao
                        .queryBuilder()
                        .where(TimelineLikeDao.Properties.TimelinePostId.eq(postId),
                                TimelineLikeDao.Properties.UserId.eq(account.id))
                        .buildDelete()
                        .executeDeleteWithoutDetachingEntities()
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to unlike post")
            return
        }

        ESApp.instance.sendUpdateBroadcast("RD_Palermo_Timeline", null, event.id, true)
        unlikePostAPI()
    }

    private fun unlikePostAPI() {
        val context = activity ?: return
        val id = postId ?: return
        CoroutineScope(Dispatchers.IO).launch {
            unlikePostApiRequest(context, id)
        }
    }

    /**
     * Passes the content id, its type string, and the author's id and name to the report screen.
     */
    private fun reportContent(itemId: String, contentType: String, authorId: String, authorName: String) {
        val context = activity ?: return
        val intent = Intent(context, ReportContentActivity::class.java)
        intent.putExtra("id", itemId)
        intent.putExtra("ContentType", contentType)
        intent.putExtra("UserID", authorId)
        intent.putExtra("Name", authorName)
        startActivity(intent)
    }

    /**
     * Binds comment rows from the shared comments list, using the profile map for names and
     * avatars.
     */
    private inner class TimelinePostAdapter(private val ctx: Context, private val resource: Int,
                                            items: ArrayList<TimelineComment>)
        : ArrayAdapter<TimelineComment>(ctx, resource, items) {

        var selectedId: String? = null
        private val inflater: LayoutInflater =
                ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        private val sb = StringBuilder()

        /**
         * Every row reports itself as disabled, so comment rows do not respond to list clicks and
         * only their own views handle taps.
         */
        override fun areAllItemsEnabled(): Boolean {
            return false
        }

        override fun isEnabled(position: Int): Boolean {
            return false
        }

        /**
         * Any failure to read the item yields an empty FrameLayout, so one bad row does not break
         * the list.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val now = Date().time
            val item = try {
                getItem(position)
            } catch (e: NullPointerException) {
                Timber.e(e, "List item was null (position: $position)")
                return FrameLayout(ctx)
            } catch (e: IndexOutOfBoundsException) {
                Timber.e(e, "Index out of bounds")
                return FrameLayout(ctx)
            } catch (e: Exception) {
                Timber.e(e, "Unknown exception")
                return FrameLayout(ctx)
            }

            val layout: FrameLayout
            val photo: AvatarLayout
            val content: TextView
            val timestamp: TextView
            val flag: ImageView

            // New rows inflate the resource into a FrameLayout wrapper. A recycled view that is
            // not a FrameLayout is not reused, and an empty frame is returned instead.
            if (convertView == null) {
                layout = FrameLayout(context)
                inflater.inflate(resource, layout, true)
            } else {
                if (convertView !is FrameLayout) return FrameLayout(ctx)
                layout = convertView
            }

            // The first bind stores the four child views in a holder tag, so recycled rows skip
            // the findViewById calls.
            if (layout.getTag(R.id.viewHolder) != null) {
                val viewHolder = layout.getTag(R.id.viewHolder) as CommentViewHolder
                photo = viewHolder.photo
                content = viewHolder.content
                timestamp = viewHolder.timestamp
                flag = viewHolder.flag
            } else {
                photo = layout.findViewById(R.id.photo)
                content = layout.findViewById(R.id.content)
                timestamp = layout.findViewById(R.id.timestamp)
                flag = layout.findViewById(R.id.flag)
                layout.setTag(R.id.viewHolder, CommentViewHolder(photo, content, timestamp, flag))
            }

            item?.also { item ->
                val profile = socialProfiles[item.userId]
                if (profile != null) {
                    photo.setAvatar(profile.profile.pictureUrl, profile.profile.givenName,
                            profile.profile.familyName, commentAuthorTextSize, brandingColor, false)
                    photo.setTag(R.id.userId, item.userId)
                    photo.setOnClickListener { v ->
                        val userId = v.getTag(R.id.userId) as? String
                        if (!userId.isNullOrBlank()) {
                            openProfile(userId)
                        }
                    }

                    // A single builder is reused for every row. The author's name is wrapped in
                    // bold markup before the comment text and then parsed as HTML.
                    sb.setLength(0)
                    sb.append("<b>").append(profile.profile.givenName).append(" ").append(profile.profile.familyName).append(":</b> ")
                    sb.append(item.content)
                    content.text = Tools.fromHtml(sb.toString())

                    // A comment dated in the future is shown as posted now; for example, a time 30
                    // seconds ahead of the device clock shows the relative span for now.
                    val commentMillis = if (item.postedOn.time > now) now else item.postedOn.time
                    timestamp.text = DateUtils.getRelativeTimeSpanString(commentMillis, now,
                            DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_NUMERIC_DATE)

                    // These values are copied into locals, so the flag click reports this row's
                    // comment even after the view is recycled.
                    val commentId = item.id
                    val userId = item.userId
                    val userName = profile.profile.givenName + " " + profile.profile.familyName
                    Extensions.showIfNot(flag, item.hasBeenReportedByUser == true)
                    flag.setOnClickListener {
                        if (isLoggedIn) {
                            reportContent(commentId, "TimelineComment", userId, userName)
                        } else {
                            openAccountSalesPitch("ReportContent")
                        }
                    }
                } else {
                    // Without a profile, the row shows a blank avatar, the raw comment text and no
                    // timestamp, and the flag is hidden and its listener removed.
                    Timber.e("Missing social profile ID ${item.userId}")
                    photo.setAvatar(null, null, null, commentAuthorTextSize, brandingColor, false)
                    photo.setTag(R.id.userId, item.userId)
                    content.text = Tools.fromHtml(item.content)
                    timestamp.text = ""
                    Extensions.hide(flag)
                    flag.setOnClickListener(null)
                }
            }

            return layout
        }
    }

    /**
     * Reloads the post when a broadcast for the selected event reports success; other broadcasts
     * are ignored.
     */
    inner class TimelineUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ESApp.instance.selectedEvent == null) {
                return
            }

            val event = ESApp.instance.selectedEvent
            // A missing EventID extra reads as 0, so such a broadcast matches only an event whose
            // id is 0.
            val checkEvent = event != null && intent.getLongExtra("EventID", 0L) == event.id
            if (checkEvent) {
                if (intent.getBooleanExtra("Success", false)) {
                    loadPost()
                }
            }
        }
    }

    /**
     * Holds the four child views of a comment row, stored in the row's view holder tag.
     */
    private class CommentViewHolder(val photo: AvatarLayout, val content: TextView,
                                    val timestamp: TextView, val flag: ImageView)
}
