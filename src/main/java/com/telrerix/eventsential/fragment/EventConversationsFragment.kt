/*
 * Lists the logged-in user's conversations for the currently selected event and routes taps and
 * the compose button to the right next step. loadConversations refills one shared conversations
 * list from ESAccountManager, sorts it and hands it to a single ConversationsAdapter, which draws
 * each row from the other user's event or organisation profile. onResume registers
 * MessagesUpdateReceiver, loads the cached SocialParticipation and requests fresh messages; a
 * matching successful broadcast calls loadConversations again, and onPause unregisters. Compose is
 * gated by login, profile role access and social approval. openConversation shows a thread either
 * in a separate activity or, in tablet mode, in a sibling ConversationDetailFragment.
 */
package com.telrerix.eventsential.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.AccountLoginChooserActivity
import com.telrerix.eventsential.activity.ConversationDetailActivity
import com.telrerix.eventsential.activity.EventMessageComposePickerActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.FragmentConversationsBinding
import com.telrerix.eventsential.dialog.AlertDialogFragment
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.greendao.Message
import com.telrerix.eventsential.greendao.SocialParticipation
import com.telrerix.eventsential.greendao.dao.UserRoleDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.Conversation
import com.telrerix.eventsential.model.SocialProfileContainer
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Tools

import java.util.ArrayList
import java.util.Collections
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

class EventConversationsFragment : BaseFragment() {
    private var _binding: FragmentConversationsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because _binding is null.
     */
    private val binding get() = _binding!!
    private var socialParticipation: SocialParticipation? = null
    private var adapter: ConversationsAdapter? = null
    /**
     * One list instance kept for the fragment's life: loadConversations refills it in place and
     * the adapter is built on it, so notifyDataSetChanged shows the new contents.
     */
    private var conversations: ArrayList<Conversation>? = null
    private var receiver: MessagesUpdateReceiver? = null
    /**
     * Appended on every load whether or not it has messages; removeTemporaryConversationForUserId
     * clears it.
     */
    private var tempComposeConversation: Conversation? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
        // Created once so the same instance can be registered in onResume and unregistered in
        // onPause.
        receiver = MessagesUpdateReceiver()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentConversationsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity ?: return
    }

    /**
     * Reuses convertView and caches child views in a ConversationViewHolder under the
     * R.id.viewHolder key, while the plain view tag carries the row's user id for the list's click
     * listener.
     */
    private inner class ConversationsAdapter constructor(private val ctx: Context,
            private val resource: Int, 	// ID of the XML layout (one to make a row)
            items: ArrayList<Conversation>
    ):
            ArrayAdapter<Conversation>(ctx, resource, items) {
        private val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        /**
         * Shared by every row's name to avoid a new builder per getView call; setLength(0) resets
         * it before each use.
         */
        private val sb = StringBuilder(0)
        var selectedId: String? = null

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item: Conversation?
            try {
                // Any failure reading the item returns an empty placeholder view, so one bad
                // position does not break the whole list.
                item = getItem(position)
            }
            catch (e: NullPointerException) {
                Timber.e("List item was null (position: $position)")
                return activity?.let { View(it) } ?: View(ESApp.instance.applicationContext)
            }
            catch (e: IndexOutOfBoundsException) {
                Timber.e(e, "Index out of bounds")
                return RelativeLayout(ctx)
            }
            catch (e: Exception) {
                Timber.e(e, "Unknown exception")
                return RelativeLayout(ctx)
            }

            val rowView: RelativeLayout
            val nameTextView: TextView
            val timestampTextView: TextView
            val snippetTextView: TextView
            val avatar: AvatarLayout
            val badgeContainer: FrameLayout
            val badge: TextView

            if (convertView == null) {
                rowView = RelativeLayout(ctx)
                inflater.inflate(resource, rowView, true)
            }
            else
                // A recycled view that isn't a RelativeLayout can't be reused.
                rowView = convertView as? RelativeLayout ?: return RelativeLayout(ctx)

            // A recycled row already holds its view references, so findViewById runs only once per
            // newly inflated row.
            if (rowView.getTag(R.id.viewHolder) != null) {
                val holder = rowView.getTag(R.id.viewHolder) as ConversationViewHolder
                nameTextView = holder.name
                timestampTextView = holder.timestamp
                snippetTextView = holder.message
                avatar = holder.avatar
                badgeContainer = holder.badgeContainer
                badge = holder.badge
            }
            else {
                nameTextView = rowView.findViewById<View>(R.id.name) as TextView
                timestampTextView = rowView.findViewById<View>(R.id.timestamp) as TextView
                snippetTextView = rowView.findViewById<View>(R.id.message) as TextView
                avatar = rowView.findViewById<View>(R.id.avatar) as AvatarLayout
                badgeContainer = rowView.findViewById<View>(R.id.badgeContainer) as FrameLayout
                badge = rowView.findViewById<View>(R.id.badge) as TextView
                val holder = ConversationViewHolder(nameTextView, timestampTextView, snippetTextView, avatar, badgeContainer, badge)
                rowView.setTag(R.id.viewHolder, holder)
            }

            // The event profile wins; the organisation profile is used only when there is no event
            // profile, and a row with neither is hidden and returned without data.
            val eventProfile = item?.otherUserProfile?.eventProfile?.profile
            val orgProfile = item?.otherUserProfile?.orgProfile
            var userId: String?
            var firstName: String?
            var lastName: String?
            var pictureUrl: String?
            var profileEmailHash: String?

            if (eventProfile != null) {
                firstName = eventProfile.givenName
                lastName = eventProfile.familyName
                pictureUrl = eventProfile.pictureUrl
                profileEmailHash = eventProfile.emailHash
                userId = eventProfile.id
            }
            else if (orgProfile != null) {
                firstName = orgProfile.givenName
                lastName = orgProfile.familyName
                pictureUrl = orgProfile.pictureUrl
                profileEmailHash = orgProfile.emailHash
                userId = orgProfile.userId
            }
            else {
                Timber.e("Unable to locate user profile")
                rowView.hide()
                return rowView
            }

            sb.setLength(0)
            nameTextView.text = sb.append(firstName).append(" ").append(lastName).toString()

            val now = Date().time
            val latestMessageTimestamp = item!!.latestMessageTimestamp
            val then = latestMessageTimestamp?.time ?: now
            // Clamped so the relative time never describes a future moment: a conversation with no
            // timestamp uses now, becomes now-1 and shows as just elapsed, and a timestamp 5 s
            // ahead of the device clock is clamped the same way.
            val timestampValue = if (then >= now) now-1 else then
            timestampTextView.text = DateUtils.getRelativeTimeSpanString(timestampValue, now, DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE or DateUtils.FORMAT_ABBREV_ALL)

            // need to find the most recent message
            var latestMessage: Message? = null
            run {
                val messageIterator = item.messages.iterator()
                if (messageIterator.hasNext()) {
                    // If the iterator has a next that means we have a latest message. Set it.
                    latestMessage = messageIterator.next()
                    // There are multiple messages. Need to determine which one is most recent.
                    if (messageIterator.hasNext()) {
                        // Linear scan for the greatest timestamp; the strict comparison keeps the
                        // earlier-iterated message on ties. Every message needs a non-null
                        // timestamp, since a null one throws NullPointerException here.
                        var latestTimestamp = latestMessage!!.timestamp!!
                        do {
                            val message = messageIterator.next()
                            val thisTimestamp = message.timestamp!!
                            if (latestTimestamp < thisTimestamp) {
                                latestMessage = message
                                latestTimestamp = thisTimestamp
                            }
                        }
                        while (messageIterator.hasNext())
                    }
                }
            }

            // With no messages latestMessage stays null, and that null is what gets passed to
            // showText.
            snippetTextView.showText(latestMessage?.content)
            // The badge shows only for a positive unread count; zero hides the whole container.
            if (item.unreadMessageCount > 0) {
                badge.showText(item.unreadMessageCount.toString())
                badgeContainer.show()
            }
            else badgeContainer.hide()
            avatar.setAvatar(pictureUrl, firstName, lastName, brandingColor, ESAccountManager.isFavoriteEmailHash(profileEmailHash))
            // The default tag is free because the holder uses a keyed tag; the item-click listener
            // in loadConversations reads this user id back.
            rowView.tag = userId
            return rowView
        }
    }

    private class ConversationViewHolder constructor(
            val name: TextView,
            val timestamp: TextView,
            val message: TextView,
            val avatar: AvatarLayout,
            val badgeContainer: FrameLayout,
            val badge: TextView)

    // Sort recent to least recent
    private class ConversationsComparator: Comparator<Conversation> {
        /**
         * With both timestamps present it compares rhs to lhs, giving descending order, so 10:05
         * sorts before 09:30. A conversation without a timestamp sorts before one that has it, and
         * two missing timestamps compare equal.
         */
        override fun compare(lhs: Conversation, rhs: Conversation): Int {
            val lhsTimestamp = lhs.latestMessageTimestamp
            val rhsTimestamp = rhs.latestMessageTimestamp

            return if (lhsTimestamp != null && rhsTimestamp != null) {
                rhsTimestamp.compareTo(lhsTimestamp)
            }
            else if (lhsTimestamp != null && rhsTimestamp == null) {
                1
            }
            else if (lhsTimestamp == null && rhsTimestamp != null) {
                -1
            }
            else
                0
        }
    }

    override fun onStart() {
        super.onStart()

        val event = ESApp.instance.selectedEvent
        if (event != null)
            Analytics.logView_conversationPeopleForEvent(event)
    }

    override fun onResume() {
        super.onResume()

        val ctx = activity ?: return
        val event = ESApp.instance.selectedEvent ?: return

        // Registered on each resume and unregistered in onPause, so refresh broadcasts are handled
        // only while the fragment is resumed.
        val intentFilter = IntentFilter("RD_Palermo_Messages")
        ctx.registerReceiver(receiver, intentFilter)

        (activity as? AppCompatActivity)?.supportActionBar?.let {
            it.title = getString(R.string.ActivityTitleConversations)
            it.subtitle = event.name
        }

        binding.compose.backgroundTintList = ColorStateList.valueOf(brandingColor)

        // Refreshed only for a logged-in user; otherwise any previously loaded value stays in the
        // field.
        if (ESAccountManager.isLoggedIn(ctx))
            socialParticipation = ESApp.instance.daoSession.socialParticipationDao.load(event.id)

        // Draw from local data first, then request fresh messages; a later successful broadcast
        // for this event reloads the list through the receiver.
        loadConversations()
        //load the outstanding conversation/message data
        ESApp.instance.fetchEventMessages(ctx, event.id!!)
    }

    override fun onPause() {
        // Stop receiving message updates while paused
        try {
            // unregisterReceiver throws when the receiver is not registered, as happens when
            // onResume returned early before registering; the exception is logged and ignored.
            activity?.unregisterReceiver(receiver)
        }
        catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to unregister receiver")
        }
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful recipient pick with a non-blank UserID opens a conversation, in
        // compose mode.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == Constants.REQUEST_CODE_CHOOSE_RECIPIENT) {
                val userId = data.getStringExtra("UserID")
                if (!userId.isNullOrBlank())
                    openConversation(userId, true)
            }
        }
    }

    /**
     * Rebuilds the visible list from local data and decides what compose does. If the user is not
     * logged in, compose opens the sales pitch. Otherwise it shows the no-access prompt, the
     * approval prompt or the recipient picker, in that order of precedence. Also called by the
     * receiver, ApprovalStatusCoroutine and openConversation.
     */
    fun loadConversations() {
        val ctx = activity ?: return
        val event = ESApp.instance.selectedEvent ?: return

        // Determine if this user profile has social access for this event
        var profileHasAccess = true
        // When the event names an access role, the user needs a stored UserRole for this event
        // with that role id; a null or blank role id grants access.
        val roleId = event.profileAccessRoleId
        if (!roleId.isNullOrBlank())
        {
            val userRoles = ESApp.instance.daoSession.userRoleDao.queryBuilder().where(UserRoleDao.Properties.EventId.eq(event.id)).list()
            val roleIds = userRoles.map { role-> role.roleId }
            profileHasAccess = roleIds.contains(event.profileAccessRoleId)
        }

        binding.listView.show()
        binding.noItems.hide()

        if (!ESAccountManager.isLoggedIn(ctx)) {
            binding.listView.hide()
            binding.noItems.show()
            binding.noItems.setText(R.string.ConversationsNotLoggedIn)
            binding.compose.setOnClickListener {
                openAccountSalesPitch("Messaging")
            }
            return
        }

        val sParticipation = socialParticipation

        if (!profileHasAccess) {
            binding.compose.setOnClickListener {
                displayNoProfileAccessPrompt()
            }
        }
        else if (sParticipation == null || sParticipation.isApproved == null || sParticipation.isApproved == false) {
            binding.compose.setOnClickListener {
                displayApprovalPrompt()
            }
        }
        else  {
            binding.compose.setOnClickListener {
                val intent = Intent(activity, EventMessageComposePickerActivity::class.java)
                intent.putExtra("ContextEventID", event.id)
                // onActivityResult here handles REQUEST_CODE_CHOOSE_RECIPIENT and expects a UserID
                // extra.
                ctx.startActivityForResult(intent, Constants.REQUEST_CODE_CHOOSE_RECIPIENT)
            }
        }

        val upToDateConversations = ESAccountManager.getConversationsForEvent(event.id)
        // Refilled in place rather than replaced, because the existing adapter is bound to this
        // same list.
        if (conversations == null)
            conversations = ArrayList(upToDateConversations)
        else {
            conversations!!.clear()
            conversations!!.addAll(upToDateConversations)
        }

        // Check to see if there is a special conversation that should be added that may or may
        // not have any messages.
        if (tempComposeConversation != null)
            conversations!!.add(tempComposeConversation!!)

        Collections.sort<Conversation>(conversations, ConversationsComparator())

        if (!conversations.isNullOrEmpty()) {
            // The adapter is created once; later loads only notify it, while the click listener is
            // set again on every load.
            if (adapter == null) {
                adapter = ConversationsAdapter(ctx, R.layout.listitem_conversation_person, conversations ?: ArrayList())
                binding.listView.adapter = adapter
            }
            else
                adapter!!.notifyDataSetChanged()

            binding.listView.setOnItemClickListener { adapterView, view, position, id ->
                val userId = view.tag as? String
                if (!userId.isNullOrBlank()) {
                    // In tablet mode the adapter records the selection and redraws before the
                    // detail pane changes.
                    if (ESApp.instance.isTabletMode) {
                        adapter?.selectedId = userId
                        adapter?.notifyDataSetChanged()
                    }
                    openConversation(userId, false)
                }
            }

            binding.noItems.hide()
            binding.listView.show()
        }
        else {
            binding.listView.hide()
            binding.noItems.show()
            binding.noItems.setText(R.string.ConversationsNoItems)
        }
    }

    /**
     * On a phone it starts ConversationDetailActivity. In tablet mode it fills the existing
     * ConversationDetailFragment, and falls back to the activity when that fragment, the list or
     * the adapter is absent. isCompose marks a call from the recipient picker, where the
     * conversation may not be in the list yet.
     */
    fun openConversation(userId: String, isCompose: Boolean) {
        val ctx = activity ?: return
        val event = ESApp.instance.selectedEvent ?: return
        val eventId = event.id ?: return

        if (!ESApp.instance.isTabletMode) {
            val intent = Intent(ctx, ConversationDetailActivity::class.java)
            intent.putExtra("UserID", userId)
            intent.putExtra("EventID", eventId)
            startActivity(intent)
        }
        else {
            val fragman = fragmentManager
            val detailFragment = fragman?.findFragmentByTag("ConversationDetailFragment") as? ConversationDetailFragment
            if (detailFragment != null && conversations != null && adapter != null) {
                if (isCompose) {
                    // Now change things to match the user that was selected for the compose
                    // message
                    val conversationFound = conversations!!.any { conversation ->
                        if (conversation.otherUserProfile?.userId != null && conversation.otherUserProfile?.userId == userId) {
                            Timber.d("Existing conversation found in list")
                            true
                        }
                        else
                            false
                    }
                    if (!conversationFound) {
                        // Find out who the user is being composed to
                        val participant = Tools.locateEventUserProfile(ESApp.instance.daoSession, eventId, userId)
                        if (participant != null) {
                            // Add this to the list and sort it so the new position can be determined.
                            Timber.d("Adding conversation to list")
                            // Stamped with the current time, zero unread and no messages, so the
                            // sort places it ahead of every conversation with an earlier
                            // timestamp.
                            val newConversation = Conversation(SocialProfileContainer(participant), Date(), 0, ArrayList<Message>())
                            conversations!!.add(newConversation)
                            Collections.sort<Conversation>(conversations, ConversationsComparator())
                        }
                        else {
                            Timber.e("Unable to find profile $userId")
                            // Without the recipient's profile nothing is opened.
                            return
                        }
                    }

                    detailFragment.setContent(userId, null, eventId)

                    // Let the adapter know which item is selected
                    adapter?.selectedId = userId
                    adapter?.notifyDataSetChanged()
                }
                else {
                    detailFragment.setContent(userId, null, eventId)
                    // A plain open reloads from ESAccountManager, which replaces any locally added
                    // compose conversation with the stored data.
                    loadConversations()
                }
            }
            else {
                // Without a detail fragment to show the conversation in, launch the separate
                // detail activity.
                val intent = Intent(activity, ConversationDetailActivity::class.java)
                intent.putExtra("UserID", userId)
                intent.putExtra("EventID", eventId)
                startActivity(intent)
            }
        }
    }

    /**
     * Sends the user to the login chooser, passing messageType and the selected event id.
     */
    private fun openAccountSalesPitch(messageType: String) {
        val ctx = activity ?: return
        val event = ESApp.instance.selectedEvent ?: return

        val intent = Intent(ctx, AccountLoginChooserActivity::class.java)
        intent.putExtra("LoginMessage", messageType)
        intent.putExtra("EventID", event.id)
        startActivity(intent)
    }

    /**
     * Offers OK, which only closes the dialog, and a check-status button wired to the negative
     * action, which calls checkApprovalStatus.
     */
    private fun displayApprovalPrompt() {
        fragmentManager?.let {
            val dialog = MultiButtonDialogFragment.newInstance()
            val args = Bundle()
            args.putInt("iconId", 0)
            args.putString("title", getString(R.string.DialogUnapprovedTitle))
            args.putString("message", getString(R.string.DialogUnapprovedMessageMessaging))
            args.putString("yesButtonText", getString(android.R.string.ok))
            args.putString("noButtonText", getString(R.string.DialogUnapprovedCheckStatus))
            dialog.arguments = args
            dialog.setListener(object: MultiButtonDialogFragmentListener {
                override fun onPositiveActionSelected() {
                }

                override fun onNegativeActionSelected() {
                    checkApprovalStatus()
                }

                override fun onNeutralActionSelected() {
                    // This button not used
                }

            })

            dialog.show(it, "YesNoDialogFragment")
        }
    }

    /**
     * Shows a loading dialog, requests the status on Dispatchers.IO, then switches to
     * Dispatchers.Main so ApprovalStatusCoroutine can dismiss that dialog and toast the outcome.
     * The activity and event id are captured before launch, so the result refers to the event
     * selected at tap time.
     */
    private fun checkApprovalStatus() {
        val ctx = activity ?: return
        val eventId = ESApp.instance.selectedEvent?.id ?: return

        fragmentManager?.let {
            val loadingMsg = getString(R.string.DialogMessageCheckingApprovalStatus)
            LoadingDialogFragment.newInstance(loadingMsg).show(it, "LoadingDialogFragment")
        }
        CoroutineScope(Dispatchers.IO).launch {
            val resp = requestApprovalStatus(ctx, eventId)
            withContext(Dispatchers.Main) {
                ApprovalStatusCoroutine(this@EventConversationsFragment, resp, eventId, ctx).showResult()
            }
        }
    }

    /**
     * Plain alert with no listener, used when the user lacks the event's access role.
     */
    private fun displayNoProfileAccessPrompt() {
        fragmentManager?.let {
            val dialog = AlertDialogFragment.newInstance()
            val args = Bundle()
            args.putInt("iconId", 0)
            args.putString("title", getString(R.string.DialogCantComposeMessageNoProfileAccessTitle))
            args.putString("message", getString(R.string.DialogCantComposeMessageNoProfileAccessMessage))
            dialog.arguments = args
            dialog.show(it, "AlertDialogFragment")
        }
    }

    /**
     * Clears the temporary conversation only when its other user matches userId; a null userId, or
     * no temporary conversation, leaves it unchanged.
     */
    fun removeTemporaryConversationForUserId(userId: String?) {
        val otherUserId = tempComposeConversation?.otherUserProfile?.userId ?: return

        if (otherUserId == userId)
            tempComposeConversation = null
    }

    /**
     * Reloads only when the fragment has an activity and an event is selected. The intent's
     * EventID must equal that event's id, and Success must be true. A missing EventID defaults to
     * 0, and failed updates leave the list as it is.
     */
    inner class MessagesUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (activity != null && ESApp.instance.selectedEvent != null) {
                // Ensure that this broadcast was sent for the same event
                val sameEvent = ESApp.instance.selectedEvent?.let {
                    val eventId = intent.getLongExtra("EventID", 0)
                    eventId == it.id
                } ?: false

                if (sameEvent) {
                    if (intent.getBooleanExtra("Success", false))
                        loadConversations()
                }
            }
        }
    }
}
