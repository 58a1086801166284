/*
 * Shows a one-to-one message thread with another user, scoped to either an event or an
 * organization. Messages stored in the local greenDAO database fill the thread, and network
 * polling keeps it current. setContent, or onResume when the list is empty, fixes the scope and
 * calls initializeList, which resolves the other party's profile, builds the message query, fills
 * the shared messages list and messageIds set, and binds MessagesAdapter. While the fragment is
 * resumed, a timer polls for newer messages, scrolling to the top requests older pages, and
 * sendMessage appends a pending entry before posting it in the background. The list may start with
 * a load-more placeholder, so index arithmetic shifts by one while showLoadMoreIndicator is true.
 */
package com.telrerix.eventsential.fragment

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.ViewCompat

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.SocialProfileActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.FragmentConversationdetailBinding
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.Message
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.dao.MessageDao
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao
import com.telrerix.eventsential.greendao.dao.TenantSocialProfileDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.ConversationMessage
import com.telrerix.eventsential.model.SocialProfileContainer
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools

import java.text.DateFormat
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.HashSet
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.greendao.DaoException
import org.greenrobot.greendao.query.Query

import timber.log.Timber

class ConversationDetailFragment : BaseFragment() {
  /**
   * Non-null only between onCreateView and onDestroyView; reading binding outside that window
   * throws from the !! below.
   */
  private var _binding: FragmentConversationdetailBinding? = null
  private val binding get() = _binding!!

  /**
   * Id of the other participant, matched against OtherPartyId in the message queries and used in
   * the notification tag; internal so the send-result extension can read it.
   */
  internal var userId: String? = null
  /**
   * Scope ids: a conversation is valid only when exactly one of eventId and orgId is positive;
   * polling, sending and mark-as-read all return early when both are zero or both are positive.
   */
  private var eventId: Long = 0
  private var orgId: Long = 0
  private var otherUserProfile: SocialProfileContainer? = null
  /**
   * The same list instance is handed to the ArrayAdapter, so every mutation here must be followed
   * by notifyDataSetChanged through updateAdapter.
   */
  internal val messages = ArrayList<ConversationMessage>()
  /**
   * Filled with ids of messages loaded from the database, newer polled messages and locally sent
   * messages, so a message already shown is not added twice.
   */
  private val messageIds = HashSet<String>() // For duplicate checks
  /**
   * Paging cursor for older-message requests; set to null once a response reports no further page.
   */
  private var _nextPageUrl: String? = null
  private var updateTimer: Timer? = null
  private var updateTask: TimerTask? = null
  private val updateInterval: Long = 1000 * 20 // 20 seconds
  /**
   * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
   * timer callbacks posted here run on that thread rather than the timer thread.
   */
  private val updateHandler = Handler()
  private var adapter: MessagesAdapter? = null
  /**
   * Built once per conversation in initializeList and cleared by setContent so a new conversation
   * gets a new query.
   */
  private var qryMessages: Query<Message>? = null
  /**
   * True while the load-more placeholder sits at index 0 of messages; it decides whether the
   * oldest real message is at index 0 or 1.
   */
  private var showLoadMoreIndicator = true
  private var iAmUnapproved = false
  private var iHaveDisabledMessaging = false
  /**
   * Set when a scroll triggers an older-message request so repeated onScroll callbacks don't start
   * more; pollForOlderMessages resets it when it issues no request.
   */
  internal var isLoadingMore = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val args = arguments
    if (args != null) {
      // Missing arguments leave userId null and both scope ids at 0, which makes initializeList
      // return without building a list.
      userId = args.getString("UserID")
      eventId = args.getLong("EventID")
      orgId = args.getLong("TenantID")
    }
    setHasOptionsMenu(false)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    _binding = FragmentConversationdetailBinding.inflate(inflater, container, false)

    binding.listView.setOnScrollListener(object : AbsListView.OnScrollListener {
      override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
      }

      override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        if (!showLoadMoreIndicator) {
          return
        }
        if (visibleItemCount == 0) {
          return
        }
        // Row 0 on screen means the placeholder, or the oldest message, is visible; with
        // isLoadingMore set, further scroll events are ignored until it is cleared.
        if (firstVisibleItem == 0 && !isLoadingMore) {
          isLoadingMore = true
          pollForOlderMessages()
        }
      }
    })
    // Anchors content to the bottom so the newest messages, which sit at the end of the list, show
    // first.
    binding.listView.setStackFromBottom(true)

    binding.messageInput.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
      // Only flips the button when its state differs. Example: typing the first character into an
      // empty box enables it, and clearing the box disables it again; a blocked user stays
      // disabled whatever is typed.
      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (iAmUnapproved || iHaveDisabledMessaging) {
          binding.send.setEnabled(false)
        } else if (s.length > 0 && !binding.send.isEnabled) {
          binding.send.setEnabled(true)
        } else if (s.length == 0 && binding.send.isEnabled) {
          binding.send.setEnabled(false)
        }
      }

      override fun afterTextChanged(s: Editable) {}
    })
    binding.send.setOnClickListener({ v -> sendMessage() })

    return binding.root
  }

  override fun onResume() {
    super.onResume()

    // Detect whether current user is approved for messaging
    if (eventId > 0) {
      // greenDAO unique() returns null when no row matches and throws DaoException when several
      // do.
      val participation = ESApp.getInstance().daoSession.socialParticipationDao
        .queryBuilder()
        .where(SocialParticipationDao.Properties.EventId.eq(eventId))
        .unique()
      // A null isApproved counts as unapproved, and so does a missing participation row.
      iAmUnapproved = (participation == null || participation!!.isApproved != true)
      // Only an explicit false disables messaging; a null messagingOption or a missing row leaves
      // it enabled.
      iHaveDisabledMessaging =
        if (participation == null) false else participation!!.messagingOption == false
    } else {
      iAmUnapproved = false
      iHaveDisabledMessaging = false
    }

    // For a blocked user, any typed text is discarded and the hint explains why sending is off.
    if (iAmUnapproved) {
      binding.send.setEnabled(false)
      binding.messageInput.setText("")
      binding.messageInput.setHint(R.string.ConversationInputHintUnapproved)
    } else if (iHaveDisabledMessaging) {
      binding.send.setEnabled(false)
      binding.messageInput.setText("")
      binding.messageInput.setHint(R.string.ConversationInputHintMessagingDisabled)
    } else {
      val inputText = binding.messageInput.getText()
      if (inputText.length == 0) {
        binding.send.setEnabled(false)
      } else {
        binding.send.setEnabled(true)
      }
    }

    updateTask = UpdateDataTask()
    updateTimer = Timer("updateTimer", true)
    // A java.util.Timer cannot be reused after cancel, so each resume builds a new daemon timer;
    // the initial delay of 0 runs a poll at once, then every updateInterval (20000 ms).
    updateTimer!!.scheduleAtFixedRate(updateTask, 0, updateInterval)

    // On a return from pause with the list already filled, the thread is not reloaded from the
    // database.
    if (messages.isEmpty()) {
      setContent(userId, orgId, eventId)
    }
  }

  override fun onPause() {
    if (updateTimer != null) {
      // cancel stops further runs of UpdateDataTask; purge drops the cancelled task from the
      // timer's queue.
      updateTimer!!.cancel()
      updateTimer!!.purge()
    }
    updateTimer = null

    super.onPause()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    _binding = null
  }

  /** ****************  */
  /* Build conversation list  */
  /** ****************  */
  private fun initializeList() {
    // Rebuilds the whole thread from the database for the current scope: resolves the event or
    // organization, the other user's profile and the title bar, then replaces messages and
    // messageIds, marks messages read, stamps the last-viewed time and cancels the matching
    // notification. Each failed lookup returns early and leaves the previous list in place.
    val activity = getActivity() ?: return
    var otherParty: Any? = null
    var event: Event? = null
    var tenant: Tenant? = null
    var brandingColor = 0
    // When both ids are set, the event wins; the organization branch runs only when eventId is 0.
    if (eventId > 0) {
      otherParty = ESApp.getInstance().daoSession.eventDao.load(eventId)
      if (otherParty == null) {
        Timber.e("Event $eventId was not found")
        return
      }
      event = otherParty as Event?
      Analytics.logView_conversationDetailForEvent((otherParty as Event?)!!)
      // Falls back to a fixed default color when the event has no branding color.
      brandingColor = (otherParty as Event?)!!.getBrandingColor() ?: Color.parseColor("#1f7697")
    } else if (orgId > 0) {
      otherParty = ESApp.getInstance().daoSession.tenantDao.load(orgId)
      if (otherParty == null) {
        Timber.e("Organization $orgId was not found")
        return
      }
      tenant = otherParty as Tenant?
      Analytics.logView_conversationDetailForBologna((otherParty as Tenant?)!!)
      brandingColor =
        if ((otherParty as Tenant?)!!.getBrandingColor()
            == null
        ) Color.parseColor("#1f7697") else (otherParty as Tenant?)!!.getBrandingColor()!!
    } else {
      return
    }

    // Without another user there is no thread, so the whole container is hidden.
    if (userId.isNullOrEmpty()) {
      Extensions.hide(binding.container)
      return
    } else {
      Extensions.show(binding.container)
    }

    otherUserProfile = null
    // Tries the event profile first and, if none, the organization profile; a DaoException means
    // several profile rows matched.
    try {
      if (eventId > 0) {
        otherUserProfile = eventProfile
      }
      if (otherUserProfile == null && orgId > 0) {
        otherUserProfile = orgProfile
      }
    } catch (ex: DaoException) {
      Timber.e("Social profile was not unique")
      otherUserProfile = null
    }
    // The list is left untouched; the user only sees a toast whose wording depends on whether the
    // thread belongs to an event.
    if (otherUserProfile == null) {
      Timber.e("Failed to load user's profile")
      if (eventId > 0) {
        Extensions.toast(activity, R.string.ErrorUnableToLoadProfileInEventConversation, Toast.LENGTH_LONG)
      } else {
        Extensions.toast(activity, R.string.ErrorUnableToLoadProfile)
      }
      return
    }

    ViewCompat.setBackgroundTintList(binding.send, ColorStateList.valueOf(brandingColor))

    // The action bar title and subtitle are set only outside tablet mode.
    if (!ESApp.getInstance().isTabletMode) {
      val actionBar = (activity as? AppCompatActivity)?.supportActionBar
      if (actionBar != null) {
        var header: String? = null
        if (otherUserProfile!!.eventProfile != null) {
          header = (otherUserProfile?.eventProfile?.profile?.givenName + " "
            + otherUserProfile?.eventProfile?.profile?.familyName)
        } else if (otherUserProfile!!.orgProfile != null) {
          header = otherUserProfile?.orgProfile?.givenName + " " + otherUserProfile?.orgProfile?.familyName
        }
        actionBar.setTitle(header)
        if (event != null) {
          actionBar.setSubtitle(event.getName())
        } else if (tenant != null) {
          actionBar.setSubtitle(tenant.getName())
        }
      }
    }

    // For an organization, only messages with no event (EventId null or 0) match, so event
    // messages under the same tenant stay out. SentOn ascending puts the oldest first, which suits
    // the bottom-stacked list.
    if (qryMessages == null && (eventId > 0 || orgId > 0)) {
      val qb = ESApp.getInstance().daoSession.messageDao.queryBuilder()
      qb.where(MessageDao.Properties.OtherPartyId.eq(userId))
      if (eventId > 0) {
        qb.where(MessageDao.Properties.EventId.eq(eventId))
      } else {
        qb.where(MessageDao.Properties.TenantId.eq(orgId))
        qb.whereOr(MessageDao.Properties.EventId.isNull(), MessageDao.Properties.EventId.eq(0L))
      }
      qb.orderAsc(MessageDao.Properties.SentOn)
      qryMessages = qb.build()
    }

    val loadedMessages = if (qryMessages != null) qryMessages!!.list() else ArrayList<Message>()
    messageIds.clear()
    messages.clear()
    if (!loadedMessages.isEmpty()) {
      // The placeholder with the reserved id __ID_LOAD_MORE is added only when stored messages
      // exist. Example: 3 stored messages give a list of size 4, with real messages at indexes 1
      // to 3.
      messages.add(ConversationMessage(Message("__ID_LOAD_MORE", null, null, null, null, null, null, null, null)))
    }
    showLoadMoreIndicator = !loadedMessages.isEmpty()
    for (msg in loadedMessages) {
      messageIds.add(msg.getId())
      messages.add(ConversationMessage(msg))
    }

    updateAdapter()

    // Once the thread has real messages, tablet mode drops the temporary entry for this user from
    // the conversations list fragment.
    if (!messages.isEmpty() && ESApp.getInstance().isTabletMode) {
      val eventsFragment = fragmentManager?.findFragmentByTag("ConversationsFragment")
        as EventConversationsFragment?
      if (eventsFragment != null) {
        eventsFragment.removeTemporaryConversationForUserId(userId)
      }
    }

    if (!messages.isEmpty()) {
      markMessagesAsRead()
    }

    // Update last-viewed conversation timestamp
    if (orgId > 0
      && otherUserProfile != null
      && otherUserProfile!!.orgProfile != null) {
      // Written back through the DAO so the new last-viewed time persists.
      otherUserProfile!!.orgProfile!!.lastViewedConversation = Date()
      ESApp.getInstance().daoSession.tenantSocialProfileDao.update(otherUserProfile!!.orgProfile)
      Timber.v("Updated last-viewed conversation timestamp")
    }

    // Cancel any notifications
    val notificationTag = if (eventId > 0) {
      "E=[eventId]/S=[senderId]"
        .replace("[eventId]", eventId.toString())
        .replace("[senderId]", userId.toString())
    } else {
      "O=[orgId]/S=[senderId]"
        .replace("[orgId]", orgId.toString())
        .replace("[senderId]", userId.toString())
    }
    // NotificationManagerCompat.cancel removes a notification only when both tag and id match.
    // Example: event 42 with user abc gives the tag E=42/S=abc.
    val notificationManager = NotificationManagerCompat.from(activity)
    notificationManager.cancel(notificationTag, Constants.NOTIFICATION_ID_MESSAGES)
  }

  /**
   * The first call after setContent creates the adapter over the shared messages list and attaches
   * it; later calls only notify it of changes.
   */
  internal fun updateAdapter() {
    val activity = getActivity() ?: return
    if (adapter == null) {
      adapter = MessagesAdapter(activity, R.layout.listitem_conversation_message, messages)
      binding.listView.setAdapter(adapter)
    } else {
      adapter!!.notifyDataSetChanged()
    }
  }

  /**
   * Merges a page of older messages at the top. A blank nextPageUrl means there are no earlier
   * pages, so the placeholder is removed and scroll-to-top stops requesting more.
   */
  internal fun insertOlderMessages(toInsert: List<Message>, nextPageUrl: String?) {
    var update = false

    if (nextPageUrl.isNullOrBlank()) {
      _nextPageUrl = null
      showLoadMoreIndicator = false

      // Remove load-more indicator
      val firstMsg = messages.get(0).message
      if (firstMsg != null && firstMsg.getId() == "__ID_LOAD_MORE") {
        messages.removeAt(0)
        update = true
      }
    }

    if (!toInsert.isEmpty()) {
      // Sort the messages chronologically and insert
      Collections.sort(toInsert, MessagesComparator())
      val toAdd = ArrayList<ConversationMessage>()
      for (msg in toInsert) {
        if (!messageIds.contains(msg.getId())) {
          toAdd.add(ConversationMessage(msg))
        }
      }
      messages.addAll(if (showLoadMoreIndicator) 1 else 0, toAdd)

      update = true
      // Marks read in the database by query, not through the inserted objects.
      markMessagesAsRead()
    }

    if (update) {
      updateAdapter()
    }
  }

  /**
   * A positive discontinuity discards the in-memory list and rebuilds it from the database instead
   * of appending; null or 0 means the batch continues the current tail.
   */
  internal fun insertNewerMessages(toInsert: List<Message>, discontinuity: Long?) {
    if (discontinuity != null && discontinuity > 0) {
      Timber.v("Discontinuity detected at $discontinuity; resetting conversation history")
      initializeList()
      return
    }

    if (!toInsert.isEmpty()) {
      // Sort the messages chronologically and insert
      Collections.sort(toInsert, MessagesComparator())
      val toAdd = ArrayList<ConversationMessage>()
      for (msg in toInsert) {
        if (!messageIds.contains(msg.getId())) {
          toAdd.add(ConversationMessage(msg))
          // Unlike the older-message path, new ids are recorded here so the next poll skips them.
          messageIds.add(msg.getId())
        }
      }
      if (!toAdd.isEmpty()) {
        messages.addAll(toAdd)
        updateAdapter()
        // Scrolls to the last index, which is where the newest message lands.
        binding.listView.smoothScrollToPosition(messages.size - 1)
      }
    }
  }

  /** ****************  */
  /* Update data from API  */
  /** ****************  */
  private inner class UpdateDataTask : TimerTask() {
    /**
     * Runs on the timer thread and only posts the poll to updateHandler, so the list and views are
     * touched on the handler's thread; exceptions are logged so one failed poll doesn't break the
     * posted callback.
     */
    override fun run() {
      updateHandler.post({
        try {
          pollForNewerMessages()
        } catch (ex: Exception) {
          Timber.w(ex, "Error updating data")
        }
      })
    }
  }

  /**
   * Requests the page before the oldest real message: index 1 while the placeholder is present,
   * else index 0. Example: a list of only the placeholder (size 1) yields no timestamp, so no
   * request is made.
   */
  private fun pollForOlderMessages() {
    val activity = getActivity() ?: return
    var oldestTimestamp: Long? = null
    if (if (showLoadMoreIndicator) messages.size > 1 else !messages.isEmpty()) {
      try {
        oldestTimestamp =
          messages.get(if (showLoadMoreIndicator) 1 else 0).message?.getTimestamp()
      } catch (ex: Exception) {
        Timber.e(ex, "Failed to calculate oldest message timestamp")
      }
    }

    val otherUserId = userId
    // Any failed precondition, including a missing or zero oldest timestamp, clears isLoadingMore
    // so a later scroll can try again.
    if (otherUserId.isNullOrEmpty()
      || (eventId == 0L && orgId == 0L) || (eventId > 0 && orgId > 0)
      || (oldestTimestamp ?: 0L) == 0L) {
      isLoadingMore = false
      return
    }

    // The network call runs on the IO dispatcher and its result, success or not, is handed to
    // applyOlderMessagesResponse on the main thread; organization scope is checked first.
    CoroutineScope(Dispatchers.IO).launch {
      var resp: NetworkResponse? = null
      if (orgId > 0) {
        resp = ESAccountManager.getOrganizationMessageThread(
          activity, orgId, otherUserId, null, oldestTimestamp,
          _nextPageUrl
        )
      } else if (eventId > 0) {
        resp = ESAccountManager.getEventMessageThread(
          activity, eventId, otherUserId, null, oldestTimestamp,
          _nextPageUrl
        )
      } else {
        resp = NetworkResponse(false)
      }
      val fResponse = resp

      withContext(Dispatchers.Main) {
        applyOlderMessagesResponse(this@ConversationDetailFragment, fResponse)
      }
    }
  }

  /**
   * Asks the server for messages after the last entry's timestamp; a missing or zero timestamp,
   * such as on an empty thread, means no request.
   */
  private fun pollForNewerMessages() {
    val activity = getActivity() ?: return
    var latestTimestamp: Long? = null
    if (!messages.isEmpty()) {
      try {
        latestTimestamp = messages.get(messages.size - 1).message?.getTimestamp()
      } catch (ex: Exception) {
        Timber.e(ex, "Failed to calculate latest message timestamp")
      }
    }

    val otherUserId = userId
    if (otherUserId.isNullOrEmpty()
      || (eventId == 0L && orgId == 0L) || (eventId > 0 && orgId > 0)
      || latestTimestamp == null || latestTimestamp == 0L) {
      return
    }

    CoroutineScope(Dispatchers.IO).launch {
      var resp: NetworkResponse? = null
      if (orgId > 0) {
        resp = ESAccountManager.getOrganizationMessageThread(
          activity, orgId, otherUserId, latestTimestamp, null,
          null
        )
      } else if (eventId > 0) {
        resp = ESAccountManager.getEventMessageThread(
          activity, eventId, otherUserId, latestTimestamp, null,
          null
        )
      } else {
        resp = NetworkResponse(false)
      }
      val fResponse = resp

      withContext(Dispatchers.Main) {
        applyNewerMessagesResponse(fResponse, this@ConversationDetailFragment)
      }
    }
  }

  /**
   * Uses the same scope rules as the query in initializeList, restricted to unread rows, then
   * writes them back as read in one transaction; an empty result writes nothing.
   */
  private fun markMessagesAsRead() {
    if (userId.isNullOrEmpty()
      || (eventId == 0L && orgId == 0L) || (eventId > 0 && orgId > 0)) {
      return
    }

    val daoSession = ESApp.getInstance().daoSession
    val messageDao = daoSession.messageDao
    val qb = messageDao.queryBuilder()
    qb.where(MessageDao.Properties.OtherPartyId.eq(userId),
      MessageDao.Properties.IsRead.eq(false))
    if (eventId > 0) {
      qb.where(MessageDao.Properties.EventId.eq(eventId))
    } else {
      qb.where(MessageDao.Properties.TenantId.eq(orgId))
      qb.whereOr(MessageDao.Properties.EventId.isNull(), MessageDao.Properties.EventId.eq(0L))
    }
    val unreadMessages = qb.list()
    for (msg in unreadMessages) {
      msg.isRead = true
    }
    messageDao.insertOrReplaceInTx(unreadMessages)
  }

  private fun sendMessage() {
    val activity = getActivity() ?: return
    if (otherUserProfile == null
      || userId.isNullOrEmpty()
      || (eventId == 0L && orgId == 0L) || (eventId > 0 && orgId > 0)) {
      return
    }

    // Ensure this user has enabled messaging
    var messagingEnabled = true
    // The event profile's option wins when set; otherwise the organization option applies; with
    // neither set, sending is allowed.
    if (otherUserProfile!!.eventProfile?.profile?.messagingOption != null) {
      messagingEnabled = otherUserProfile!!.eventProfile?.profile?.messagingOption ?: false
    } else if (otherUserProfile!!.orgProfile != null
      && otherUserProfile!!.orgProfile!!.messagingOption != null) {
      messagingEnabled = otherUserProfile!!.orgProfile!!.messagingOption!!
    }
    if (!messagingEnabled) {
      Extensions.toast(activity, R.string.ErrorUserHasDisabledMessaging)
      return
    }

    // Get the response text
    var responseText = binding.messageInput.getText().toString()
    // Empty input is ignored, but whitespace-only text is sent as is.
    if (responseText.isEmpty()) {
      return
    }
    binding.messageInput.setText("")

    // First add the message with a pending status
    val msgId = UUID.randomUUID().toString()
    val toSend = Message(
      msgId, userId,
      if (orgId > 0) orgId else null,
      if (eventId > 0) eventId else null,
      true, responseText, Date(), null, true
    )
    // Added as PENDING, which getView shows with the sending spinner until the result updates its
    // status.
    messages.add(ConversationMessage(toSend, ConversationMessage.Status.PENDING))
    messageIds.add(toSend.getId())
    if (adapter != null) {
      adapter!!.notifyDataSetChanged()
    }
    binding.listView.smoothScrollToPosition(messages.size - 1)

    // Post
    CoroutineScope(Dispatchers.IO).launch {
      // The activity captured above is passed in, so the background send does not read getActivity
      // after the fragment may have detached.
      sendMessageInBackground(activity, toSend, this@ConversationDetailFragment)
    }
  }

  private fun openOtherUserSocialProfile() {
    val activity = getActivity() ?: return
    // Only event conversations open a profile screen; for an organization thread the avatar tap
    // does nothing.
    if (eventId > 0) {
      val socialProfileIntent = Intent(activity, SocialProfileActivity::class.java)
      socialProfileIntent.putExtra("UserID", userId)
      socialProfileIntent.putExtra("EventID", eventId)
      socialProfileIntent.putExtra("HideSendMessageButton", true)
      startActivity(socialProfileIntent)
    }
  }

  /** ****************  */
  /* MessagesAdapter  */
  /** ****************  */
  private inner class MessagesAdapter(
    private val ctx: Context,
    private val resource: Int,
    items: ArrayList<ConversationMessage>
  ) : ArrayAdapter<ConversationMessage?>(ctx, resource, items) {
    /**
     * Inflater and formatter are created once per adapter and shared by all rows.
     */
    private val inflater: LayoutInflater
    private val df: DateFormat

    init {
      inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
      // Short date plus short time in the default locale, used for both sent and received
      // timestamps.
      df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
    }

    /**
     * Every row uses one layout holding all widgets; the entry type decides which are shown.
     * Lookup errors and unexpected view types return an empty RelativeLayout instead of throwing.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
      val holder: MessageViewHolder
      val msg: ConversationMessage?
      var message: Message? = null

      // Verify data
      try {
        msg = getItem(position)
        message = msg?.message
      } catch (ex: NullPointerException) {
        Timber.e(ex, "List item was null (position: $position)")
        return RelativeLayout(ctx)
      } catch (ex: IndexOutOfBoundsException) {
        Timber.e(ex, "Index out of bounds")
        return RelativeLayout(ctx)
      } catch (ex: Exception) {
        Timber.e(ex, "Unknown exception")
        return RelativeLayout(ctx)
      }

      // Load or retrieve the view
      var convertView = convertView
      // New rows wrap the inflated layout in a RelativeLayout and store a holder under
      // R.id.viewHolder, so recycled rows skip findViewById.
      if (convertView == null) {
        convertView = RelativeLayout(getContext())
        inflater.inflate(resource, convertView, true)

        val receivedMessage = convertView.findViewById<View>(R.id.receivedMessage) as TextView
        val sentMessage = convertView.findViewById<View>(R.id.sentMessage) as TextView
        val receivedTimestamp = convertView.findViewById<View>(R.id.receivedTimestamp) as TextView
        val sentTimestamp = convertView.findViewById<View>(R.id.sentTimestamp) as TextView
        val failed = convertView.findViewById<View>(R.id.failed) as TextView
        val sendingSpinner = convertView.findViewById<View>(R.id.sendingSpinner) as ProgressBar
        val loadingSpinner = convertView.findViewById<View>(R.id.loadingSpinner) as ProgressBar
        val avatar = convertView.findViewById<View>(R.id.avatar) as AvatarLayout
        avatar.setOnClickListener({ v -> openOtherUserSocialProfile() })

        holder = MessageViewHolder(
          receivedMessage, sentMessage,
          receivedTimestamp, sentTimestamp,
          failed, sendingSpinner, loadingSpinner, avatar
        )
        convertView.setTag(R.id.viewHolder, holder)
      } else if (convertView is RelativeLayout) {
        holder = convertView.getTag(R.id.viewHolder) as MessageViewHolder
      } else {
        return RelativeLayout(ctx)
      }

      // Exit if this is null (just in case)
      if (message == null) {
        return RelativeLayout(ctx)
      }

      // Reset visibility
      Extensions.hide(holder.avatar)
      Extensions.hide(holder.receivedMessage)
      Extensions.hide(holder.sentMessage)
      Extensions.hide(holder.receivedTimestamp)
      Extensions.hide(holder.sentTimestamp)
      Extensions.hide(holder.failed)
      Extensions.hide(holder.sendingSpinner)
      Extensions.hide(holder.loadingSpinner)

      // Rows are recycled, so everything was hidden above and only this entry's widgets are shown:
      // the placeholder shows just the loading spinner, outgoing entries the sent bubble, others
      // the avatar and received bubble.
      if (!message.getId().isNullOrBlank() && message.getId().equals("__ID_LOAD_MORE")) {
        Extensions.show(holder.loadingSpinner)
      } else if (message.isOutgoing) {
        Extensions.show(holder.sentMessage)
        holder.sentMessage.setText(message.getContent())
        // The sent timestamp appears only after success; a pending entry shows a spinner and a
        // failed one the failure label.
        if (msg?.status == ConversationMessage.Status.PENDING) {
          Extensions.show(holder.sendingSpinner)
        } else if (msg?.status == ConversationMessage.Status.FAILED) {
          Extensions.show(holder.failed)
        } else if (msg?.status == ConversationMessage.Status.SUCCESSFUL) {
          holder.sentTimestamp.setText(df.format(message.getSentOn()))
          Extensions.show(holder.sentTimestamp)
        }
      } else {
        Extensions.show(holder.avatar)
        Extensions.show(holder.receivedMessage)
        Extensions.show(holder.receivedTimestamp)
        // Event profiles supply a favorite flag from the email hash; organization profiles always
        // pass false; without a profile the default photo is used.
        if (otherUserProfile != null) {
          val eventProfile = otherUserProfile?.eventProfile
          val orgProfile = otherUserProfile?.orgProfile
          if (eventProfile != null) {
            holder.avatar.setAvatar(
              eventProfile.profile.pictureUrl,
              eventProfile.profile.givenName,
              eventProfile.profile.familyName,
              brandingColor,
              ESAccountManager.isFavoriteEmailHash(eventProfile.profile.emailHash)
            )
          } else if (orgProfile != null) {
            holder.avatar.setAvatar(
              orgProfile.pictureUrl,
              orgProfile.givenName,
              orgProfile.familyName, brandingColor, false
            )
          } else {
            holder.avatar.setAvatar(R.drawable.nophoto)
          }
        } else {
          holder.avatar.setAvatar(R.drawable.nophoto)
        }
        holder.receivedMessage.setText(message.getContent())
        holder.receivedTimestamp.setText(df.format(message.getSentOn()))
      }
      return convertView
    } // end getView

    /**
     * Rows are not selectable; the avatar's own click listener still fires.
     */
    override fun isEnabled(position: Int): Boolean {
      return false
    }
  }

  private class MessagesComparator : Comparator<Message> {
    /**
     * Orders by timestamp ascending, with null timestamps first. Example: timestamps [5, null, 3]
     * sort to [null, 3, 5].
     */
    override fun compare(lhs: Message, rhs: Message): Int {
      val ts1 = lhs.getTimestamp()
      val ts2 = rhs.getTimestamp()
      if (ts1 == null && ts2 == null) {
        return 0
      } else if (ts1 == null) {
        return -1
      } else if (ts2 == null) {
        return 1
      }
      return ts1.compareTo(ts2)
    }
  }

  private class MessageViewHolder(
    receivedMessage: TextView,
    sentMessage: TextView,
    receivedTimestamp: TextView,
    sentTimestamp: TextView,
    failed: TextView,
    sendingSpinner: ProgressBar,
    loadingSpinner: ProgressBar,
    avatar: AvatarLayout
  ) {
    /**
     * Holds the child views of one row so recycled rows avoid repeated findViewById lookups.
     */
    val receivedMessage: TextView
    val sentMessage: TextView
    val receivedTimestamp: TextView
    val sentTimestamp: TextView
    val failed: TextView
    val sendingSpinner: ProgressBar
    val loadingSpinner: ProgressBar
    val avatar: AvatarLayout

    init {
      this.receivedMessage = receivedMessage
      this.sentMessage = sentMessage
      this.receivedTimestamp = receivedTimestamp
      this.sentTimestamp = sentTimestamp
      this.failed = failed
      this.sendingSpinner = sendingSpinner
      this.loadingSpinner = loadingSpinner
      this.avatar = avatar
    }
  }

  /** ****************  */
  /* Public methods  */
  /** ****************  */
  fun setContent(userId: String?, orgId: Long?, eventId: Long?) {
    // Non-positive or null ids become 0. Example: setContent("u", null, 42) yields orgId 0 and
    // eventId 42. Profile, adapter and query are cleared so initializeList rebuilds all of them
    // for the new thread.
    this.userId = userId

    if (orgId != null && orgId > 0) {
      this.orgId = orgId
    } else {
      this.orgId = 0
    }

    if (eventId != null && eventId > 0) {
      this.eventId = eventId
    } else {
      this.eventId = 0
    }

    this.otherUserProfile = null
    this.adapter = null
    this.qryMessages = null
    initializeList()
  }

  private val eventProfile: SocialProfileContainer?
    get() {
      // Returns null without querying when no event is set; a null userId is passed as an empty
      // string.
      if (eventId == 0.toLong()) {
        Timber.e("Expected event record, but none was set.")
        return null
      }

      val eventUserProfile = Tools.locateEventUserProfile(
        ESApp.getInstance().daoSession, eventId,
        userId ?: ""
      )
      if (eventUserProfile != null) {
        return SocialProfileContainer(eventUserProfile)
      }

      Timber.v("Found no event profile")
      return null
    }

  private val orgProfile: SocialProfileContainer?
    get() {
      if (orgId == 0.toLong()) {
        Timber.e("Expected organization record, but none was set.")
        return null
      }

      // Exceptions here, including DaoException from unique() when several rows match, are logged
      // and the getter returns null.
      try {
        var orgProfile = ESApp.getInstance().daoSession.tenantSocialProfileDao
          .queryBuilder()
          .where(
            TenantSocialProfileDao.Properties.UserId.eq(userId),
            TenantSocialProfileDao.Properties.TenantId.eq(orgId)
          )
          .unique()
        if (orgProfile != null) {
          return SocialProfileContainer(orgProfile!!)
        }
      } catch (ex: Exception) {
        Timber.e(ex, "Failed to load org user profile")
      }

      Timber.v("Found no org profile")
      return null
    }
}
