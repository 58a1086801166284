package com.telrerix.eventsential.fragment

import androidx.fragment.app.FragmentActivity

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.greendao.Message
import com.telrerix.eventsential.model.ConversationMessage
import com.telrerix.eventsential.util.Extensions

import timber.log.Timber

/**
 * The message is matched by id, ignoring case; the last match wins. After a switch of conversation
 * no row matches and the list is untouched, but an error toast still shows.
 */
internal fun ConversationDetailFragment.handleSendMessageResult(
  msg: Message, resp: NetworkResponse, activity: FragmentActivity) {

  //In case user has navigated elsewhere, locate message and update UI
  //If we've already navigated to a new conversation, this will be null
  var lastMessage: ConversationMessage? = null
  for (toUpdate in messages) {
    if (toUpdate.message != null && toUpdate.message!!.getId().equals(msg.getId(), ignoreCase = true)) {
      lastMessage = toUpdate
    }
  }
  if (lastMessage != null) {
    //Set message status as success or failure
    if (resp.success) {
      lastMessage.status = ConversationMessage.Status.SUCCESSFUL

      try {
        // On success the returned copy replaces the local one. If data is not a Message, the local
        // copy stays, marked SUCCESSFUL.
        lastMessage.message = resp.data as Message
      } catch (ex: Exception) {
        Timber.e(ex, "Failed to retrieve API copy of sent message")
      }

    } else {
      lastMessage.status = ConversationMessage.Status.FAILED
    }

    updateAdapter()

    // If in tablet mode, remove the temporary conversation for this user
    if (!userId.isNullOrBlank() && ESApp.getInstance().isTabletMode) {
      val eventsFragment = fragmentManager?.findFragmentByTag("ConversationsFragment")
        as EventConversationsFragment?
      if (eventsFragment != null) {
        eventsFragment.removeTemporaryConversationForUserId(userId)
      }
    }

    // Broadcast that messages were updated
    ESApp.getInstance().sendUpdateBroadcast(
      "RD_Palermo_Messages",
      msg.tenantId, msg.eventId, true)
  }

  //Alert user of errors
  if (!resp.success) {
    Timber.e("SendMessageTask failed: " + resp.statusCode)
    // 400 is reported as messaging disabled and 401 as an invalid session.
    if (resp.statusCode == 400) {
      Extensions.toast(activity, R.string.ErrorUserHasDisabledMessaging)
    } else if (resp.statusCode == 401) {
      Extensions.toast(activity, R.string.ErrorInvalidSession)
    } else {
      Extensions.toast(activity, R.string.ErrorFailedToSendMessage)
    }
  }
}
