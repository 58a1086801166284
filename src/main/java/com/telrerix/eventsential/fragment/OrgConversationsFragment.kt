/*
 * Shows the selected organization's conversations as a list with one row per other user, and sends
 * a tap either to a direct compose screen or to a thread picker. On resume the fragment registers
 * a broadcast receiver, sets the action bar and compose button, then loadConversations refills the
 * shared conversations list from ESAccountManager and updateListContent sorts it with
 * ConversationsComparator and binds it through ConversationsAdapter. The adapter wraps that same
 * list object, so refilling it in place and calling notifyDataSetChanged refreshes the rows
 * without building a new adapter. The sort menu flips sortByName and re-sorts, and a matching
 * broadcast triggers a reload. When nobody is logged in, the list is hidden and the compose button
 * opens a login prompt instead.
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
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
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
import com.telrerix.eventsential.activity.OrgConversationThreadPickerActivity
import com.telrerix.eventsential.activity.OrgMessageComposePickerActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.FragmentConversationsBinding
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.greendao.dao.MessageDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.Conversation
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText

import java.util.Collections
import java.util.Date

import timber.log.Timber

class OrgConversationsFragment : BaseFragment() {
    /**
     * Holds a value only between onCreateView and onDestroyView; the binding getter throws if it
     * is read outside that window.
     */
    private var _binding : FragmentConversationsBinding? = null
    private val binding get() = _binding!!

    /**
     * Created on the first update that has rows and reused after that; it holds the conversations
     * list itself, not a copy.
     */
    private var adapter : ConversationsAdapter? = null
    private var receiver : MessagesUpdateReceiver? = null
    /**
     * False by default, so the list starts in most-recent-first order.
     */
    private var sortByName = false

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Created once here, so the instance registered in onResume is the same one onPause
        // unregisters.
        receiver = MessagesUpdateReceiver()
    }

    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : View? {
        _binding = FragmentConversationsBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onActivityCreated(savedInstanceState : Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity : Activity = getActivity() ?: return
        // Starts a contacts fetch for the selected org once the activity exists; nothing happens
        // when logged out or when no org is selected.
        if (ESAccountManager.isLoggedIn(activity)) {
            ESApp.instance.selectedOrg?.let {
                ESAccountManager.fetchKnownContacts(activity, it.id)
            }
        }
    }

    override fun onActivityResult(requestCode : Int, resultCode : Int, data : Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // Handles the recipient picker launched by the compose button; its UserID extra
                // goes to openConversationThreadPicker, and cancelled or other results are
                // ignored.
                if (requestCode == Constants.REQUEST_CODE_CHOOSE_RECIPIENT) {
                    val userId = data.getStringExtra("UserID")
                    userId?.let { openConversationThreadPicker(it) }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // analytics
        ESApp.instance.selectedOrg?.let { Analytics.logView_conversationPeopleForBologna(it) }
    }

    override fun onResume() {
        super.onResume()

        getActivity() ?: return
        // Returning here skips registering the receiver, so onPause may later unregister a
        // receiver that was never registered.
        val selectedOrg = ESApp.instance.selectedOrg ?: return

        // register broadcast receiver
        getActivity()?.registerReceiver(receiver, IntentFilter("RD_Palermo_Messages"))

        // update activity title and subtitle
        (getActivity() as? AppCompatActivity)?.let {
            it.supportActionBar?.let { ab ->
                ab.title = getString(R.string.ActivityTitleConversations)
                ab.subtitle = selectedOrg.name
            }
        }

        // update branding color
        binding.compose.backgroundTintList = ColorStateList.valueOf(brandingColor)

        // load data, update content
        loadConversations()
    }

    override fun onPause() {
        // un-register broadcast receiver
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which can happen when onResume returned early; the catch keeps onPause going.
            getActivity()?.unregisterReceiver(receiver)
        } catch (e : Exception) { Timber.e(e, "Exception caught while attempting to unregister receiver") }

        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view hierarchy; the fragment instance, the adapter and the list outlive the
        // view.
        _binding = null
    }

    // region Data Loading

    private var conversations = ArrayList<Conversation>()

    private fun loadConversations() {
        val activity = getActivity() ?: return
        val selectedOrg = ESApp.instance.selectedOrg ?: return

        // check logged in status
        if (!ESAccountManager.isLoggedIn(activity)) {
            // replace compose button
            binding.listView.hide()
            binding.noItems.show()
            binding.noItems.setText(R.string.ConversationsNotLoggedIn)
            // Sends "Messaging" as the message type the login chooser receives.
            binding.compose.setOnClickListener { openLoginPrompt("Messaging") }
            return
        }

        // enable compose button
        binding.compose.setOnClickListener {
            // Activity and org are read again at click time because they may have changed since
            // the listener was set.
            val activity = getActivity() ?: return@setOnClickListener
            val selectedOrg = ESApp.instance.selectedOrg ?: return@setOnClickListener
            val intent = Intent(activity, OrgMessageComposePickerActivity::class.java)
            intent.putExtra("ContextTenantID", selectedOrg.id)
            // Started on the activity with the request code that onActivityResult checks for; the
            // picker is limited to this org through ContextTenantID.
            activity.startActivityForResult(intent, Constants.REQUEST_CODE_CHOOSE_RECIPIENT)
        }

        // load conversations
        conversations.clear()
        conversations.addAll(ESAccountManager.getConversationsForOrg(selectedOrg.id))

        // update content
        updateListContent()
    }

    private fun updateListContent() {
        (getActivity() ?: return)

        // Sorts in place on every call, so both the menu toggles and the reloads reorder the rows
        // the adapter shows.
        Collections.sort(conversations, ConversationsComparator())

        if (conversations.size > 0) {
            // An empty first load leaves the adapter null, so it is created on the first call that
            // actually has rows.
            if (adapter == null) {
                adapter = ConversationsAdapter(getActivity() ?: return, R.layout.listitem_conversation_person, conversations)
                binding.listView.adapter = adapter
            } else {
                adapter?.notifyDataSetChanged()
            }

            // The row's tag is the other user's id, set at the end of getView; rows that returned
            // early keep a null tag and are ignored here.
            binding.listView.setOnItemClickListener { _, view, _, _ ->
                // open thread
                var userId = view?.tag as? String ?: return@setOnItemClickListener
                if (userId.isNotBlank()) {
                    openConversationThreadPicker(userId)
                }
            }

            binding.noItems.hide()
            binding.listView.show()
        } else {
            binding.listView.hide()
            binding.noItems.show()
            binding.noItems.setText(R.string.ConversationsNoItems)
        }
    }

    // endregion

    // region Opening Activities & Prompts

    private fun openConversationThreadPicker(userId : String) {
        // Without a selected org there is no tenant to scope the lookup by, so nothing opens.
        val selectedOrg = ESApp.instance.selectedOrg ?: return

        if (userId.isBlank()) return

        // get the org's active events that have social features
        val events = ESApp.instance.daoSession.eventDao.queryBuilder()
                .where(EventDao.Properties.TenantId.eq(selectedOrg.id), EventDao.Properties.IsActive.eq(true), EventDao.Properties.HasSocial.eq(true))
                .list()
        val eventIds = HashSet<Long>()
        events.forEach { eventIds.add(it.id) }
        val messagePartner = ESApp.instance.daoSession.messageDao.queryBuilder()
                .where(MessageDao.Properties.OtherPartyId.eq(userId), MessageDao.Properties.EventId.`in`(eventIds))
                .list()

        // With no messages the user goes straight to composing (tenant sent as TenantID);
        // otherwise the thread picker lets them choose among existing threads (tenant sent as
        // ContextTenantID).
        if (messagePartner.isEmpty()) {
            // open message compose
            val intent = Intent(getActivity(), ConversationDetailActivity::class.java)
            intent.putExtra("UserID", userId)
            intent.putExtra("TenantID", selectedOrg.id)
            startActivity(intent)
        } else {
            // open conversation picker
            val intent = Intent(getActivity(), OrgConversationThreadPickerActivity::class.java)
            intent.putExtra("UserID", userId)
            intent.putExtra("ContextTenantID", selectedOrg.id)
            startActivity(intent)
        }
    }

    private fun openLoginPrompt(messageType : String) {
        (getActivity() ?: return)
        val selectedOrg = ESApp.instance.selectedOrg ?: return
        val intent = Intent(getActivity(), AccountLoginChooserActivity::class.java)
        intent.putExtra("LoginMessage", messageType)
        intent.putExtra("TenantID", selectedOrg.id)
        startActivity(intent)
    }

    // endregion

    // region Options Menu

    override fun onCreateOptionsMenu(menu : Menu, inflater : MenuInflater) {
        inflater.inflate(R.menu.conversations_org, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item : MenuItem) : Boolean {
        // Both sort options re-sort the list already loaded and do not fetch it again from
        // ESAccountManager.
        if (item.itemId == R.id.sortName) {
            sortByName = true
            updateListContent()
            return true
        } else if (item.itemId == R.id.sortRecent) {
            sortByName = false
            updateListContent()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    // endregion

    // region List Adapters, Items, Etc.

    private class ConversationViewHolder(val name : TextView, val timestamp : TextView, val message : TextView,
                                         val badgeContainer : FrameLayout, val badge : TextView, val avatar : AvatarLayout)

    /**
     * Inner so it reads sortByName at compare time, which is why a menu toggle followed by a
     * re-sort changes the order.
     */
    private inner class ConversationsComparator : Comparator<Conversation> {
        override fun compare(lhs : Conversation, rhs : Conversation) : Int {
            // Recency ordering applies only when name sorting is off and at least one side has a
            // timestamp; when both are null the comparison falls through to names.
            if (!sortByName && (lhs.latestMessageTimestamp != null || rhs.latestMessageTimestamp != null)) {
                // A conversation with a timestamp always comes before one without. With both
                // present, rhs.compareTo(lhs) gives newest first: lhs at 10:05 and rhs at 09:00
                // returns a negative value, so lhs comes first.
                return if (lhs.latestMessageTimestamp != null && rhs.latestMessageTimestamp == null) {
                    -1
                } else if (lhs.latestMessageTimestamp == null && rhs.latestMessageTimestamp != null) {
                    1
                } else {
                    rhs.latestMessageTimestamp?.compareTo(lhs.latestMessageTimestamp) ?: 0
                }
            }

            // The sort key reads the org profile first, while getView displays the event profile
            // when one exists; a missing name becomes the empty string, which sorts first.
            val lhsLastName = when {
                lhs.otherUserProfile?.orgProfile != null -> lhs.otherUserProfile?.orgProfile?.familyName.orEmpty()
                else -> lhs.otherUserProfile?.eventProfile?.profile?.familyName.orEmpty()
            }
            val rhsLastName = when {
                rhs.otherUserProfile?.orgProfile != null -> rhs.otherUserProfile?.orgProfile?.familyName.orEmpty()
                else -> rhs.otherUserProfile?.eventProfile?.profile?.familyName.orEmpty()
            }
            // Ignores case, so "smith" and "Smith" tie and are then ordered by userId, again
            // ignoring case, with a missing id sorting first.
            var nameResult = lhsLastName.compareTo(rhsLastName, true)
            if (nameResult == 0) { // same last name, so sort by id
                val lhsId = lhs.otherUserProfile?.userId ?: ""
                val rhsId = rhs.otherUserProfile?.userId ?: ""
                nameResult = lhsId.compareTo(rhsId, true)
            }

            return nameResult
        }
    }

    /**
     * Inner so getView can read brandingColor; items is the fragment's own conversations list.
     */
    private inner class ConversationsAdapter(private val ctx : Context, private val resource : Int, items : ArrayList<Conversation>) : ArrayAdapter<Conversation>(ctx, resource, items) {
        private val inflater : LayoutInflater
        /**
         * Reused by every getView call to build the display name and reset with setLength(0)
         * before each use.
         */
        private val sb = StringBuilder(0)

        init {
            inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        override fun getView(position : Int, convertView : View?, parent : ViewGroup) : View {
            // A failed lookup returns an empty placeholder layout that has no view holder, instead
            // of throwing out of the list.
            val item = try {
                getItem(position)
            } catch (e : NullPointerException) {
                Timber.e(e, "List item was null (position: $position)")
                return RelativeLayout(ctx)
            } catch (e : IndexOutOfBoundsException) {
                Timber.e(e, "Index out of bounds")
                return RelativeLayout(ctx)
            } catch (e : Exception) {
                Timber.e(e, "Unknown exception")
                return RelativeLayout(ctx)
            }

            // get references to list item components
            var view : RelativeLayout
            var viewHolder : ConversationViewHolder?
            if (convertView == null) {
                view = RelativeLayout(ctx)
                inflater.inflate(resource, view, true)
            } else {
                view = convertView as? RelativeLayout ?: return RelativeLayout(ctx)
            }

            if (item == null) {
                return RelativeLayout(ctx)
            }

            val name : TextView
            val timestamp : TextView
            val badgeContainer : FrameLayout
            val badge : TextView
            val avatar : AvatarLayout

            // The holder is kept under the R.id.viewHolder key, apart from the plain tag that
            // carries the user id.
            if (view.getTag(R.id.viewHolder) != null) {
                // recycled, get references
                viewHolder = view.getTag(R.id.viewHolder) as ConversationViewHolder
                name = viewHolder.name
                timestamp = viewHolder.timestamp
                badgeContainer = viewHolder.badgeContainer
                badge = viewHolder.badge
                avatar = viewHolder.avatar
            } else {
                // new, set reference
                name = view.findViewById(R.id.name)
                timestamp = view.findViewById(R.id.timestamp)
                val message = view.findViewById<TextView>(R.id.message)
                badgeContainer = view.findViewById(R.id.badgeContainer)
                badge = view.findViewById(R.id.badge)
                avatar = view.findViewById(R.id.avatar)
                viewHolder = ConversationViewHolder(name, timestamp, message, badgeContainer, badge, avatar)
                view.setTag(R.id.viewHolder, viewHolder)
            }

            // Clear values left from a recycled row.
            view.tag = null
            name.text = ""
            avatar.setAvatar(null, null, null, brandingColor, false)

            // user name...
            var firstName : String?
            var lastName : String?
            var avatarPic : String?
            var isFavorite = false
            // Rows without another user's profile go back blank.
            val userProfile = item.otherUserProfile ?: return view
            if (userProfile.orgProfile != null) {
                // org user profile
                firstName = userProfile.orgProfile.givenName
                lastName = userProfile.orgProfile.familyName
                avatarPic = userProfile.orgProfile.pictureUrl
                // Only an explicit true counts as a favorite; null and false both give false.
                isFavorite = (userProfile.orgProfile.isFavorite != null) && (userProfile.orgProfile.isFavorite == true)
            } else {
                firstName = null
                lastName = null
                avatarPic = null
            }
            // When present, the event profile overrides the name, picture and favorite flag from
            // the org profile; the favorite flag then comes from the email-hash lookup.
            if (userProfile.eventProfile != null) {
                // event user profile takes precedence
                firstName = userProfile.eventProfile.profile.givenName
                lastName = userProfile.eventProfile.profile.familyName
                avatarPic = userProfile.eventProfile.profile.pictureUrl
                isFavorite = ESAccountManager.isFavoriteEmailHash(userProfile.eventProfile.profile.emailHash)
            }
            // With both names blank the row keeps its cleared name and null tag and is logged as
            // an error.
            if (firstName.isNullOrBlank() && lastName.isNullOrBlank()) {
                Timber.e("Unable to locate user profile")
                return view
            }
            sb.setLength(0)
            name.text = sb.append(firstName).append(" ").append(lastName).toString()

            // timestamp
            val still = Date().time
            // A missing timestamp becomes 0, which is the epoch. A time at or after now is clamped
            // to 1 ms before now, so a message stamped 5 s in the future shows as just past
            // instead of as a future time.
            var timeMillis = item.latestMessageTimestamp?.time ?: 0L
            if (timeMillis >= still) {
                timeMillis = still - 1L
            }
            // Abbreviated relative text with a resolution of seconds, measured against the same
            // value of now that was used for the clamp.
            val formatted = DateUtils.getRelativeTimeSpanString(timeMillis, still, DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_ABBREV_RELATIVE)
            timestamp.showText(formatted)

            // badge container
            if (item.unreadMessageCount > 0) {
                badge.text = item.unreadMessageCount.toString()
                badgeContainer.show()
            } else {
                badgeContainer.hide()
            }

            // user avatar
            avatar.setAvatar(avatarPic, firstName, lastName, brandingColor, isFavorite)

            // tag
            view.tag = userProfile.userId

            return view
        }
    }

    // endregion

    // region Events & Broadcasts

    inner class MessagesUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context : Context, intent : Intent) {
            // Ignores broadcasts while detached or when no org is selected.
            if ((getActivity() == null) || (ESApp.instance.selectedOrg == null)) return
            val selectedOrg = ESApp.instance.selectedOrg
            // A broadcast without a TenantID extra compares as 0 against the selected org's id.
            val orgSelected = selectedOrg?.let { (intent.getLongExtra("TenantID", 0) == it.id) } ?: false
            if (orgSelected) {
                // Only a broadcast that reports Success reloads; a failed update leaves the
                // current list on screen.
                if (intent.getBooleanExtra("Success", false)) {
                    loadConversations()
                }
            }
        }
    }

    // endregion
}
