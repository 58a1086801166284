package com.telrerix.eventsential.fragment

import androidx.fragment.app.FragmentActivity

import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.greendao.Message
import com.telrerix.eventsential.model.PackedConversationSet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Adds an older page of the thread to the top of the list. The page's next-page URL tells the
 * fragment whether more pages remain. The loading flag is cleared on every outcome, so a later
 * scroll can try again.
 */
internal fun applyOlderMessagesResponse(fragment: ConversationDetailFragment, resp: NetworkResponse?) {
    try {
        // A fragment whose view is gone has no list to update.
        if (fragment.view == null) {
            return
        }
        val conversationSet = resp?.data as? PackedConversationSet
        if (resp?.success != true || conversationSet == null) {
            Timber.e("FetchOlderMessagesTask failed: ${resp?.statusCode}")
            return
        }
        val olderMessages = ArrayList<Message>()
        var nextPageUrl: String? = null
        for (conversation in conversationSet.conversations) {
            olderMessages.addAll(conversation.messages)
            if (!conversation.nextPageUrl.isNullOrBlank()) {
                nextPageUrl = conversation.nextPageUrl
            }
        }
        fragment.insertOlderMessages(olderMessages, nextPageUrl)
    } finally {
        fragment.isLoadingMore = false
    }
}

/**
 * Appends the messages a poll returned. A discontinuity from the server makes the fragment reload
 * the whole thread from the database instead.
 */
internal fun applyNewerMessagesResponse(resp: NetworkResponse?, fragment: ConversationDetailFragment) {
    if (fragment.view == null) {
        return
    }
    val conversationSet = resp?.data as? PackedConversationSet
    if (resp?.success != true || conversationSet == null) {
        Timber.e("FetchNewerMessagesTask failed: ${resp?.statusCode}")
        return
    }
    val newerMessages = ArrayList<Message>()
    var discontinuity: Long? = null
    for (conversation in conversationSet.conversations) {
        newerMessages.addAll(conversation.messages)
        if (conversation.discontinuity != null) {
            discontinuity = conversation.discontinuity
        }
    }
    fragment.insertNewerMessages(newerMessages, discontinuity)
}

/**
 * Sends the message shown as pending, in its organization or event thread, and then marks it
 * sent or failed on the main thread.
 */
internal suspend fun sendMessageInBackground(activity: FragmentActivity, msg: Message, fragment: ConversationDetailFragment) {
    val resp = ESAccountManager.sendMessageToUser(activity, msg.tenantId, msg.eventId,
            msg.otherPartyId ?: "", msg.id, msg.content ?: "")

    withContext(Dispatchers.Main) {
        fragment.handleSendMessageResult(msg, resp, activity)
    }
}
