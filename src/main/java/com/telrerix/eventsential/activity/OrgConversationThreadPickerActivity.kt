/*
 * Lists the conversation threads between the selected organization and one user, and opens the
 * chosen thread in ConversationDetailActivity. onCreate reads the "UserID" extra, loads that
 * user's TenantSocialProfile for the selected tenant, titles the action bar and wires up row
 * clicks. Every onResume rebinds the adapter and then starts loadConversationThreads on an IO
 * coroutine, passing this activity. The public threads list is the adapter's backing list, so
 * changes to it reach the screen through updateAdapter. Each row stores its thread id as its view
 * tag, and the click listener passes that id to openThread, where -1 means the organization-wide
 * thread rather than a single event.
 */
package com.telrerix.eventsential.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.greendao.TenantSocialProfile
import com.telrerix.eventsential.greendao.UserProfile
import com.telrerix.eventsential.greendao.dao.TenantSocialProfileDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.OrgConversationThread
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools

import java.util.ArrayList
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * The activity that displays the list of conversation threads between the selected organization
 * and the user.
 */
class OrgConversationThreadPickerActivity : OrgBaseActivity() {

    /* UI */

    private lateinit var listView: ListView
    private lateinit var loading: ProgressBar

    /* Fields */

    // ---- Bundle-provided values:
    private var userId: String? = null
    /**
     * Assigned in onCreate before any row can be bound. If the query fails, the activity finishes
     * and returns first, so getView never reads this field unset.
     */
    private lateinit var otherUserProfile: TenantSocialProfile

    // ---- Internal values:
    val threads = ArrayList<OrgConversationThread>()
    /**
     * Stays null until the first updateAdapter call. After that it is reused, so the list view is
     * bound only once.
     */
    private var adapter: ThreadAdapter? = null

    /* Activity Lifecycle */

    override  fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_org_conversation_thread_picker)
        val tenant = ESApp.instance.selectedOrg
        // Returning here stops onCreate before the lateinit fields are assigned. Nothing below may
        // run in that case.
        if (contextInvalid || tenant == null) {
            finish()
            return
        }

        // Get arguments from Bundle
        userId = intent.getStringExtra("UserID")

        // Setup action bar
        val actionBar = setUpActionBar(findViewById<Toolbar>(R.id.toolbar), brandingColor, false)

        // Load message participant's profile
        try {
            // greenDAO's unique() expects at most one profile per user id and tenant id pair. Any
            // exception thrown while querying is handled below by closing the screen.
            otherUserProfile = ESApp.instance.daoSession.tenantSocialProfileDao.queryBuilder()
                .where(
                    TenantSocialProfileDao.Properties.UserId.eq(userId),
                    TenantSocialProfileDao.Properties.TenantId.eq(tenant.id)
                )
                .unique()
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to load user profile $userId")
            toast(R.string.ErrorUnableToLoadProfile)
            finish()
            return
        }

        // Set action bar title
        actionBar?.let {
            // The "[name]" placeholder in the title resource is replaced with the given and family
            // name joined by a space. The match is case-sensitive.
            var title = getString(R.string.OrgConversationThreadListTitle)
            "${otherUserProfile.givenName} ${otherUserProfile.familyName}".let { userName ->
                title = title.replace("[name]", userName, false)
            }
            it.title = title
            it.subtitle = tenant.name
        }

        // Init loading indicator
        loading = findViewById(R.id.loading)
        // The loading indicator is visible and the list hidden from the start. The code that fills
        // the threads list is responsible for reversing both.
        show(loading)

        // Init list view
        listView = findViewById(R.id.listView)
        hide(listView)
        // Rows whose tag is not a Long are ignored. Passing false keeps this picker on the back
        // stack under the conversation.
        listView.setOnItemClickListener { _, view, _, _ ->
            (view.tag as? Long)?.let { threadId ->
                openThread(threadId, false)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        ESApp.instance.selectedOrg?.let {
            // The view is logged only when an organization is still selected.
            Analytics.logView_conversationsWithPersonForBologna(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // The context is checked again because the activity can resume after it has become
        // invalid.
        if (contextInvalid) {
            finish()
            return
        }

        // Refresh view
        updateAdapter()
        // updateAdapter runs first so that the adapter already wraps threads before the background
        // load begins.
        buildThreads()
    }

    /**
     * Assemble a conversation thread object for each organization-initiated conversation thread
     * between the active organization and the user.
     */
    private fun buildThreads() {
        val tenant = ESApp.instance.selectedOrg
        // The selected organization can be cleared between onCreate and a later onResume. In that
        // case the screen shows an error and closes.
        if (tenant == null) {
            // No tenant
            Timber.e("Failed to assemble conversation threads: no selected organization")
            toast(R.string.ErrorUnableToLoadConversation)
            finish()
        }
        else {
            // Construct list of all organization message threads with this person
            CoroutineScope(Dispatchers.IO).launch {
                // The loader runs on Dispatchers.IO, off the main thread, and receives this
                // activity so it can reach threads and updateAdapter.
                loadConversationThreads(tenant, this@OrgConversationThreadPickerActivity)
            }
        }
    }

    /**
     * Update the thread picker adapter with the latest list of conversation threads.
     */
    fun updateAdapter() {
        // On the first call the adapter is created over the same threads list and attached. Later
        // calls only notify, so the list must be changed in place and never replaced. This touches
        // views, so it must run on the main thread.
        if (adapter == null) {
            // First time adapter creation
            adapter = ThreadAdapter(
                this,
                R.layout.listitem_org_conversation_thread_picker,
                threads
            )
            listView.adapter = adapter
        }
        else {
            // Update upon changes
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Open the conversation detail activity with the thread indicated by [threadId] (the
     * identifier of the event the thread belongs to) and the other user.
     * If [threadId] is `-1`, the conversation is opened for the selected organization instead of
     * a single event.
     * If [isOrgConversationAutoOpen] is true, this activity is finished after the conversation
     * has been opened.
     */
    fun openThread(threadId: Long, isOrgConversationAutoOpen: Boolean) {
        // The other user's id is always forwarded, whichever kind of thread is opened.
        val conversationWindow = Intent(this, ConversationDetailActivity::class.java)
        conversationWindow.putExtra("UserID", userId)
        // For the -1 sentinel, the selected organization's id is sent as "TenantID", and it may be
        // null if no organization is selected. Any other value is sent as "EventID".
        if (threadId == ID_ORG_MESSAGES) {
            // Access all organization-initiated messages
            conversationWindow.putExtra("TenantID", ESApp.instance.selectedOrg?.id)
        }
        else {
            // Access specific event-specific conversation thread
            conversationWindow.putExtra("EventID", threadId)
        }
        startActivity(conversationWindow)
        // When opened automatically, the picker finishes so that Back skips it.
        if (isOrgConversationAutoOpen) {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Pressing the Up arrow only closes this screen.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /* List Item Adapter */

    /**
     * Manages event previews and badges for each message thread.
     */
    private inner class ThreadAdapter(
        private val ctx: Context,
        private val resource: Int,
        items: ArrayList<OrgConversationThread>
    ) : ArrayAdapter<OrgConversationThread>(ctx, resource, items) {

        private val inflater =
            ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        /**
         * The current user's profile is read once, when the adapter is created. It supplies the
         * avatar for rows whose latest message was outgoing.
         */
        private val myProfile: UserProfile? = ESAccountManager.getMyProfile(ctx)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A null item yields an empty RelativeLayout. A lookup that throws is logged and
            // yields a bare View. Neither has a tag, so tapping it does nothing.
            val thread: OrgConversationThread = try {
                getItem(position) ?: return RelativeLayout(ctx)
            } catch (npe: NullPointerException) {
                Timber.e(npe, "List item was null (position: $position)")
                return View(ctx)
            } catch (iobe: IndexOutOfBoundsException) {
                Timber.e(iobe, "Index out of bounds")
                return View(ctx)
            } catch (e: Exception) {
                Timber.e(e, "Unknown exception")
                return View(ctx)
            }

            // Inflate cell
            var view: RelativeLayout?
            if (convertView == null) {
                view = RelativeLayout(ctx)
                // The row layout is attached to a new RelativeLayout wrapper, and that wrapper is
                // what gets returned and recycled.
                inflater.inflate(resource, view, true)
            }
            else {
                // Only RelativeLayout rows are reused, because only those were built by this
                // adapter.
                view = if (convertView is RelativeLayout) {
                    convertView
                }
                else {
                    RelativeLayout(ctx)
                }
            }

            // Map views
            var threadName: TextView
            var userAvatar: AvatarLayout
            var message: TextView
            var timestamp: TextView
            var badgeContainer: FrameLayout
            var badge: TextView
            // The holder is stored under the R.id.viewHolder key so that it doesn't clash with the
            // plain tag, which holds the thread id.
            if (view.getTag(R.id.viewHolder) != null) {
                val viewHolder =
                    view.getTag(R.id.viewHolder) as ThreadViewHolder
                threadName = viewHolder.threadName
                userAvatar = viewHolder.userAvatar
                message = viewHolder.message
                timestamp = viewHolder.timestamp
                badgeContainer = viewHolder.badgeContainer
                badge = viewHolder.badge
            }
            else {
                threadName = view.findViewById(R.id.title)
                userAvatar = view.findViewById(R.id.avatar)
                message = view.findViewById(R.id.message)
                timestamp = view.findViewById(R.id.timestamp)
                badgeContainer = view.findViewById(R.id.badgeContainer)
                badge = view.findViewById(R.id.badge)
                val viewHolder = ThreadViewHolder(
                    userAvatar,
                    threadName,
                    message,
                    timestamp,
                    badgeContainer,
                    badge
                )
                view.setTag(R.id.viewHolder, viewHolder)
            }

            // Event preview --------------------------------------------------------------

            // Name
            threadName.text = thread.threadName

            // Set the color to match the event's branding
            threadName.background.setColorFilter(
                Tools.blendColor(thread.brandingColor,
                    Color.WHITE, 0.2f),
                PorterDuff.Mode.SRC_ATOP
            )

            // Latest message
            val latestMessageContent: String? = thread.latestMessageContent
            // A null or blank latest message sends the row to the "no messages" branch.
            if (!latestMessageContent.isNullOrBlank()) {
                // Avatar and name
                if (!thread.isLatestMessageIsOutgoing) {
                    // The message was from the other user; show their avatar
                    userAvatar.setAvatar(otherUserProfile.pictureUrl,
                        otherUserProfile.givenName,
                        otherUserProfile.familyName,
                        Color.WHITE,
                        brandingColor,
                        otherUserProfile.isFavorite)
                }
                else {
                    // The message was from the current user; show the current user's avatar
                    if (myProfile != null) {
                        // On outgoing rows the avatar shows the current user, and the favorite
                        // flag is always false.
                        userAvatar.setAvatar(myProfile.displayPictureUrl,
                            myProfile.givenName,
                            myProfile.familyName,
                            Color.WHITE,
                            brandingColor,
                            false)
                    } else {
                        // With no profile of its own, the avatar is made invisible rather than
                        // hidden.
                        makeInvisible(userAvatar)
                    }
                }
                message.showText(thread.latestMessageContent)

                // Timestamp
                val latestMessageDate: Date? = thread.latestMessageDate
                // A missing date falls back to 0, the epoch. A message 90 seconds old formats as
                // one minute ago, because whole minutes are counted below an hour.
                timestamp.showText(
                    DateUtils.getRelativeTimeSpanString(
                        latestMessageDate?.time ?: 0L,
                        Date().time,
                        DateUtils.SECOND_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE or DateUtils.FORMAT_ABBREV_ALL
                    )
                )
                // The badge appears only for a positive unread count, and is hidden otherwise so a
                // recycled row drops a stale count.
                if (thread.unreadMessageCount > 0) {
                    // Unread message count badge
                    badge.text = thread.unreadMessageCount.toString()
                    show(badgeContainer)
                }
                else {
                    // No unread messages
                    hide(badgeContainer)
                }
            }
            else {
                // No messages yet
                message.showText(getString(R.string.OrgConversationsThreadNoMessages))
                // The avatar and timestamp are hidden because there is no message to attribute or
                // date.
                hide(userAvatar)
                hide(timestamp)
            }
            // The click listener in onCreate reads this tag back as a Long and passes it to
            // openThread.
            view.tag = thread.threadId
            return view
        }
    }

    /**
     * Thread adapter view holder.
     */
    private class ThreadViewHolder(val userAvatar: AvatarLayout,
                                   val threadName: TextView,
                                   val message: TextView,
                                   val timestamp: TextView,
                                   val badgeContainer: FrameLayout,
                                   val badge: TextView)

    /**
     * An implementation of [Comparator] for conversation thread sorting in the conversation
     * thread list view.
     */
    @Suppress("unused")
    inner class ThreadComparator : Comparator<OrgConversationThread> {
        /**
         * Newest first: two dated threads compare in reverse date order. A dated thread sorts
         * before an undated one (-1 or 1), and two undated threads compare equal.
         */
        override fun compare(lhs: OrgConversationThread, rhs: OrgConversationThread): Int {
            val lhsDate = lhs.latestMessageDate
            val rhsDate = rhs.latestMessageDate
            return if (lhsDate != null && rhsDate != null) {
                rhsDate.compareTo(lhsDate)
            }
            else if (lhsDate != null) {
                -1
            }
            else if (rhsDate != null) {
                1
            }
            else {
                0
            }
        }
    }

    /**
     * openThread compares ID_ORG_MESSAGES against the tag of the tapped row.
     */
    companion object {

        /** On the organization conversation list screen, the event identifier for the list item
         * that corresponds to all organization-initiated messages for one person
         * Value: `-1`
         * Type: Long */
        private const val ID_ORG_MESSAGES: Long = -1
    }
}
