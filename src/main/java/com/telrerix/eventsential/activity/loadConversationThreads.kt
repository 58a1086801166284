/*
 * Reads stored messages through greenDAO on whatever dispatcher the caller uses, and collects them
 * into OrgConversationThread summaries with buildThread. It then switches to Main to replace the
 * activity's thread list, refresh the adapter and swap the spinner for the list. The organization
 * thread is built before any event thread, so it always comes first.
 */
package com.telrerix.eventsential.activity

import android.widget.ListView
import android.widget.ProgressBar

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.greendao.Message
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.greendao.dao.MessageDao
import com.telrerix.eventsential.model.OrgConversationThread
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds the picker's threads with the person named by the "UserID" extra from stored messages:
 * first the organization's own thread (listed even before it has messages, so one can be started),
 * then one thread for each of the organization's active social events that holds messages with
 * them. When only the organization's thread exists it is opened directly.
 */
internal suspend fun loadConversationThreads(tenant: Tenant, activity: OrgConversationThreadPickerActivity) {
    val userId = activity.intent.getStringExtra("UserID")
    val daoSession = ESApp.instance.daoSession
    val threads = ArrayList<OrgConversationThread>()

    // With no UserID extra no query runs, the list is emptied, and the single-thread rule below
    // does not fire because no thread exists.
    if (!userId.isNullOrBlank()) {
        // Organization-initiated messages carry no event id (null or 0).
        val orgQb = daoSession.messageDao.queryBuilder()
        orgQb.where(MessageDao.Properties.OtherPartyId.eq(userId), MessageDao.Properties.TenantId.eq(tenant.id))
        // whereOr adds an OR group that is joined to the two conditions above by AND.
        orgQb.whereOr(MessageDao.Properties.EventId.isNull(), MessageDao.Properties.EventId.eq(0L))
        // threadId -1 is the picker's id for the organization's own thread.
        threads.add(buildThread(-1L, tenant.name ?: "", tenant.brandingColor, orgQb.list()))

        // Inactive events, and events without social features, never get a thread even if they
        // hold messages.
        val events = daoSession.eventDao.queryBuilder()
                .where(EventDao.Properties.TenantId.eq(tenant.id), EventDao.Properties.IsActive.eq(true),
                        EventDao.Properties.HasSocial.eq(true))
                .list()
        for (event in events) {
            // Event threads match on the person and the event id only. Tenant scope comes from the
            // event list above.
            val eventMessages = daoSession.messageDao.queryBuilder()
                    .where(MessageDao.Properties.OtherPartyId.eq(userId), MessageDao.Properties.EventId.eq(event.id))
                    .list()
            // Events with no messages with this person are left out, unlike the organization
            // thread.
            if (eventMessages.isNotEmpty()) {
                threads.add(buildThread(event.id, event.name ?: "", event.brandingColor, eventMessages))
            }
        }
    }

    withContext(Dispatchers.Main) {
        activity.threads.clear()
        activity.threads.addAll(threads)
        activity.updateAdapter()
        activity.findViewById<ProgressBar>(R.id.loading)?.hide()
        activity.findViewById<ListView>(R.id.listView)?.show()

        // For example, threads [-1] opens the organization thread at once, while [-1, 42] shows
        // the list for the user to choose from.
        if (threads.size == 1 && threads[0].threadId == -1L) {
            activity.openThread(-1L, true)
        }
    }
}

/**
 * A thread shows its latest message and how many messages in it are unread. With no messages the
 * content is blank, which the list shows as "no messages yet".
 */
private fun buildThread(threadId: Long, name: String, brandingColor: Int?, messages: List<Message>): OrgConversationThread {
    // A message with no sentOn counts as time 0, so it is chosen as latest only if no message has
    // a date. With no messages at all, latest is null.
    val latest = messages.maxByOrNull { it.sentOn?.time ?: 0L }
    // An isRead of null counts as unread. For example, flags true, false and null give 2.
    val unread = messages.count { it.isRead != true }.toLong()
    // With no latest message, the content is empty, the time falls back to the current moment, and
    // isOutgoing is false.
    return OrgConversationThread(threadId, name, brandingColor, latest?.content ?: "",
            latest?.sentOn ?: Date(), latest?.isOutgoing == true, unread)
}
