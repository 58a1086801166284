/*
 * Turns incoming Airship push messages into local Android notifications, or into a local session
 * invalidation, based on the payload's "type" extra. The one callback reads the type and the
 * optional event and organization IDs from the push bundle, parses the IDs, then dispatches on the
 * type. Most branches start a data refresh, build a NotificationCompat on a channel named after
 * the type, and attach a content PendingIntent built with a TaskStackBuilder so that Back leads
 * through parent activities. Branches only fill in tag, notificationId and notification, and a
 * single notify call after the dispatch posts the result. Every exception is logged and swallowed,
 * so a bad push never reaches Airship's caller.
 */
package com.telrerix.eventsential.util

import android.app.Notification
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.makeramen.roundedimageview.RoundedTransformationBuilder
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.ConversationDetailActivity
import com.telrerix.eventsential.activity.EventBagBusinessCardsActivity
import com.telrerix.eventsential.activity.EventMainActivity
import com.telrerix.eventsential.activity.OrgMainActivity
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.greendao.dao.TenantSocialProfileDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.urbanairship.push.PushListener
import com.urbanairship.push.PushMessage
import timber.log.Timber
import java.util.ArrayList

/**
 * Implements Airship's PushListener callback and keeps no fields, so each push is handled only
 * from its arguments and the app-wide singletons.
 */
class AirshipPushListener : PushListener {
    /**
     * notificationPosted is only logged; the method builds and posts its own notification whatever
     * that flag says.
     */
    override fun onPushReceived(message: PushMessage, notificationPosted: Boolean) {
        Timber.i("Push received. Message: $message; posted: $notificationPosted")

        // The application context is used because the listener has no activity; the builders,
        // intents, resources and notification manager below all take it.
        val context: Context = ESApp.getInstance().applicationContext
        try {
            val extras = message.pushBundle
            val msgType = extras.getString("type")
            // A push with a missing or empty type stops here, before any ID parsing, and nothing
            // is posted.
            if (msgType.isNullOrEmpty()) {
                Timber.e("No notification type specified, unable to process.")
                return
            }

            val eventIdStr = extras.getString("eventId")
            val organizationIdStr = extras.getString("organizationId")

            var eventId: Long? = null
            // "0" counts as absent, so eventId stays null; a non-numeric value such as "abc"
            // throws NumberFormatException, which is caught and logged, and eventId also stays
            // null.
            if (!eventIdStr.isNullOrEmpty() && eventIdStr != "0") {
                try {
                    eventId = eventIdStr.toLong()
                } catch (ignored: Exception) {
                    Timber.e("Failed to parse event ID: $eventIdStr")
                }
            }

            var organizationId: Long? = null
            // Parsed the same way as the event ID: empty, "0" or unparsable values all leave
            // organizationId null.
            if (!organizationIdStr.isNullOrEmpty() && organizationIdStr != "0") {
                try {
                    organizationId = organizationIdStr.toLong()
                } catch (ignored: Exception) {
                    Timber.e("Failed to parse organization ID: $organizationIdStr")
                }
            }

            // This check runs before the type dispatch, so every type except "invalidateSession"
            // needs at least one usable ID.
            if (eventId == null && organizationId == null &&
                !msgType.equals("invalidateSession", ignoreCase = true)
            ) {
                Timber.e("No event ID or organization ID was found.")
                return
            }

            // notificationId 0 with a null notification means "nothing to post", and the check
            // after the dispatch reports that as an unrecognized type.
            var tag: String? = null
            var notificationId = 0
            var notification: Notification? = null

            if (msgType.equals("privateMessage", ignoreCase = true)) {
                // The constructor's channel is the raw type, which may differ in case;
                // setChannelId below replaces it, so "PRIVATEMESSAGE" still lands on the
                // "privateMessage" channel.
                val builder = NotificationCompat.Builder(context, msgType)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)

                val senderId = extras.getString("senderId")
                // Splits only at the first colon followed by whitespace: "Ann: meet at 5: ok"
                // gives ["Ann", "meet at 5: ok"], while an alert with no ": " gives one element
                // and the string-resource fallbacks are used instead.
                val alertSplit = message.alert?.split(":\\s".toRegex(), limit = 2)?.toTypedArray()

                var senderName: String?
                var messageText: String?

                if (extras.containsKey("senderName")) {
                    // An explicit senderName extra takes precedence even if its value is null; the
                    // alert text is parsed only when the key is absent.
                    senderName = extras.getString("senderName")
                } else if (alertSplit == null || alertSplit.size != 2) {
                    senderName = context.getString(R.string.NotificationMessageSingleTitle)
                } else {
                    senderName = alertSplit[0]
                }

                if (extras.containsKey("messageText")) {
                    messageText = extras.getString("messageText")
                } else if (alertSplit == null || alertSplit.size != 2) {
                    messageText = context.getString(R.string.NotificationMessageGenericContent)
                } else {
                    messageText = alertSplit[1]
                }

                builder.setContentTitle(senderName)
                    .setContentText(messageText)
                    .setSmallIcon(R.drawable.ic_stat_message)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setChannelId("privateMessage")
                    .setStyle(NotificationCompat.BigTextStyle().bigText(messageText))

                // The tag uses the raw ID strings, not the parsed ones. Event ID "42" with sender
                // "u7" gives "E=42/S=u7", and an event ID string of "0" still produces an "E=0"
                // prefix. Without a sender ID the tag stays null.
                if (!senderId.isNullOrEmpty()) {
                    tag = if (!eventIdStr.isNullOrEmpty()) {
                        "E=[eventId]/S=[senderId]"
                            .replace("[eventId]", eventIdStr)
                            .replace("[senderId]", senderId)
                    } else if (!organizationIdStr.isNullOrEmpty()) {
                        "O=[orgId]/S=[senderId]"
                            .replace("[orgId]", organizationIdStr)
                            .replace("[senderId]", senderId)
                    } else {
                        "S=[senderId]"
                            .replace("[senderId]", senderId)
                    }
                }

                // With a sender ID, the picture comes from the event profile lookup, and only when
                // an event ID was parsed. The tenant profile query runs only in the branch where
                // senderId is null or empty.
                var senderImageUrl: String? = null
                if (!senderId.isNullOrEmpty()) {
                    if (eventId != null) {
                        val senderContact = Tools.locateEventUserProfile(
                            ESApp.getInstance().daoSession,
                            eventId,
                            senderId
                        )
                        if (senderContact != null) {
                            senderImageUrl = senderContact.profile.pictureUrl
                        }
                    }
                } else {
                    val query = ESApp.getInstance().daoSession.tenantSocialProfileDao
                        .queryBuilder()
                        .where(
                            TenantSocialProfileDao.Properties.TenantId.eq(organizationId),
                            TenantSocialProfileDao.Properties.UserId.eq(senderId)
                        )
                    // greenDAO's unique() returns null when no row matches, which leaves
                    // senderImageUrl null.
                    val profile = query.unique()
                    if (profile != null) {
                        senderImageUrl = profile.pictureUrl
                    }
                }

                // Skips the literal text "null" as well as empty or missing URLs, so no image load
                // is attempted for them.
                if (!senderImageUrl.isNullOrEmpty() && senderImageUrl != "null") {
                    try {
                        // Platform dimensions are in pixels as floats, truncated to Int, and are
                        // used both to request the image and to scale it.
                        val iconHeight =
                            context.resources.getDimension(android.R.dimen.notification_large_icon_height)
                                .toInt()
                        val iconWidth =
                            context.resources.getDimension(android.R.dimen.notification_large_icon_width)
                                .toInt()

                        var bitmap: Bitmap? = null
                        val instance = PicassoHttp.getInstance(context)
                        if (instance != null) {
                            val creator = instance.load(
                                senderImageUrl.withMaxSize(
                                    iconWidth,
                                    iconHeight
                                )
                            )
                            if (creator != null) {
                                val transform =
                                    creator.transform(RoundedTransformationBuilder().oval(true).build())
                                if (transform != null) {
                                    // Picasso's get() loads synchronously, so this blocks until
                                    // the image arrives or fails; a failure is caught below and
                                    // the notification goes out without a large icon.
                                    bitmap = transform.get()
                                }
                            }
                        }

                        if (bitmap != null) {
                            // Scales to the exact icon size even if the loaded bitmap differs;
                            // filtering is off.
                            val resized =
                                Bitmap.createScaledBitmap(bitmap, iconWidth, iconHeight, false)
                            builder.setLargeIcon(resized)
                        }
                    } catch (ex: Exception) {
                        Timber.e(ex, "Failed to load notification picture")
                    }
                }

                // Starts a refresh of the conversation data. The event scope wins when both IDs
                // are present, matching the intent extras and parent stack below.
                if (eventId != null) {
                    ESApp.getInstance().fetchEventMessages(context, eventId)
                } else if (organizationId != null) {
                    ESApp.getInstance().fetchOrgMessages(context, organizationId)
                }

                val conversationDetailsIntent =
                    Intent(context, ConversationDetailActivity::class.java)
                // When eventId is null, organizationId must be non-null here, because the earlier
                // check rejects every non-session type that has neither ID.
                if (eventId != null) {
                    conversationDetailsIntent.putExtra("EventID", eventId)
                    conversationDetailsIntent.putExtra("ContextEventID", eventId)
                } else {
                    conversationDetailsIntent.putExtra("TenantID", organizationId)
                    conversationDetailsIntent.putExtra("ContextTenantID", organizationId)
                }
                conversationDetailsIntent.putExtra("UserID", senderId)
                conversationDetailsIntent.putExtra("FromNotification", true)

                // addParentStack inserts the manifest-declared parent chain of the given activity
                // ahead of the conversation intent, which shapes Back navigation after a tap.
                val messageStackBuilder = TaskStackBuilder.create(context)
                if (eventId != null) {
                    messageStackBuilder.addParentStack(EventMainActivity::class.java)
                } else {
                    messageStackBuilder.addParentStack(OrgMainActivity::class.java)
                }
                messageStackBuilder.addNextIntent(conversationDetailsIntent)

                // The request code is the tag's hash, so separate conversations get separate
                // pending intents; with a null tag it is 0. FLAG_CANCEL_CURRENT discards any
                // earlier pending intent with the same code, so a tap always carries this push's
                // extras. FLAG_IMMUTABLE satisfies newer Android versions, which require a
                // mutability flag.
                builder.setContentIntent(
                    messageStackBuilder.getPendingIntent(
                        if (!tag.isNullOrEmpty()) tag.hashCode() else 0,
                        PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )

                // All private messages share this ID, and only the tag separates them; pushes with
                // the same tag replace each other, and untagged ones share one slot.
                notificationId = Constants.NOTIFICATION_ID_MESSAGES
                notification = builder.build()
            } else if (msgType.equals("announcement", ignoreCase = true)) {
                // The earlier check accepts organization-only pushes, but an event announcement
                // still needs an event ID.
                if (eventId == null) {
                    Timber.e("Event ID wasn't found, could not process event announcement push notification")
                    return
                }

                val builder = NotificationCompat.Builder(context, msgType)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)

                try {
                    // A failed refresh is only logged; the notification is still built and shown.
                    ESApp.getInstance().fetchEventAnnouncements(eventId)
                } catch (ex: Exception) {
                    Timber.e(ex, "Failed to retrieve new event announcements")
                }

                builder.setContentTitle(context.getString(R.string.EventNotificationSingleTitle))
                    .setContentText(message.alert)
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(NotificationCompat.CATEGORY_EMAIL)
                    .setChannelId("announcement")
                    .setStyle(NotificationCompat.BigTextStyle().bigText(message.alert))

                val activityIntent = Intent(context, EventMainActivity::class.java)
                activityIntent.putExtra("EventID", eventId)
                activityIntent.putExtra("ContextEventID", eventId)
                activityIntent.putExtra("SelectedItemHref", "screen://announcements")

                // A missing extra returns the "" default, which like any non-numeric text parses
                // to null, so no InResponseToAlertId extra is added.
                val inResponseToAlertId = message.getExtra("announcementId", "").toLongOrNull()
                if (inResponseToAlertId != null) {
                    Timber.v("Found embedded announcement ID: $inResponseToAlertId")
                    activityIntent.putExtra("InResponseToAlertId", inResponseToAlertId)
                }

                val activityStackBuilder = TaskStackBuilder.create(context)
                activityStackBuilder.addParentStack(EventMainActivity::class.java)
                activityStackBuilder.addNextIntent(activityIntent)

                // Request code 0 with FLAG_UPDATE_CURRENT means a later push with a matching
                // intent overwrites the extras of the existing pending intent instead of creating
                // a new one.
                builder.setContentIntent(
                    activityStackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )

                // The tag stays null, so a new event announcement replaces the previous one posted
                // under this ID.
                notificationId = Constants.NOTIFICATION_ID_EVENT_ALERTS
                notification = builder.build()
            } else if (msgType.equals("org-announce", ignoreCase = true)) {
                // Mirrors the event announcement branch, but it is keyed on the organization ID
                // and opens the organization screen.
                if (organizationId == null) {
                    Timber.e("Organization ID wasn't found, could not process organization announcement push notification")
                    return
                }

                val builder = NotificationCompat.Builder(context, msgType)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)

                try {
                    // Refresh failures are logged and do not stop the notification.
                    ESAccountManager.fetchOrganizationAnnouncements(context, organizationId)
                } catch (ex: Exception) {
                    Timber.e(ex, "Failed to fetch organization announcements")
                }

                builder.setContentTitle(context.getString(R.string.OrgNotificationSingleTitle))
                    .setContentText(message.alert)
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(NotificationCompat.CATEGORY_EMAIL)
                    .setChannelId("org-announce")
                    .setStyle(NotificationCompat.BigTextStyle().bigText(message.alert))

                val activityIntent = Intent(context, OrgMainActivity::class.java)
                activityIntent.putExtra("TenantID", organizationId)
                activityIntent.putExtra("ContextTenantID", organizationId)
                activityIntent.putExtra("SelectedItemHref", "screen://announcements")

                // Parsed the same way as in the event announcement branch: a missing or
                // non-numeric value adds no extra.
                val inResponseToAlertId = message.getExtra("announcementId", "").toLongOrNull()
                if (inResponseToAlertId != null) {
                    Timber.v("Found embedded announcement ID: $inResponseToAlertId")
                    activityIntent.putExtra("InResponseToAlertId", inResponseToAlertId)
                }

                val activityStackBuilder = TaskStackBuilder.create(context)
                activityStackBuilder.addParentStack(EventMainActivity::class.java)
                activityStackBuilder.addNextIntent(activityIntent)

                builder.setContentIntent(
                    activityStackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )

                notificationId = Constants.NOTIFICATION_ID_ORG_ALERTS
                notification = builder.build()
            } else if (msgType.equals("invalidateSession", ignoreCase = true)) {
                Timber.i("Received push signal to invalidate local session")
                // The only type accepted without any ID. It returns right away, so it skips both
                // posting and the "unrecognized type" log.
                ESAccountManager.invalidateSession(
                    context,
                    "Invalidation via push notification"
                )
                return
            } else if (msgType.equals("registrant-bag", ignoreCase = true)) {
                // This log runs before the null check, so it can print "null" for a push that is
                // then rejected.
                Timber.i("Received push signal to update registrant bag for event $eventId")

                if (eventId == null) {
                    Timber.e("Event ID wasn't found, could not process event bag update notification")
                    return
                }

                val builder = NotificationCompat.Builder(context, msgType)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)

                try {
                    // Failures of the bag update are logged, and the notification is still posted.
                    ESAccountManager.updateEventBag(context, eventId, null, ArrayList())
                } catch (ex: Exception) {
                    Timber.e(ex, "Failed to retrieve new event bag content")
                }

                builder.setContentTitle(context.getString(R.string.RegistrantBagNotificationTitle))
                    .setContentText(message.alert)
                    .setSmallIcon(R.drawable.ic_stat_bag)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(NotificationCompat.CATEGORY_SOCIAL)
                    .setChannelId("registrant-bag")
                    .setStyle(NotificationCompat.BigTextStyle().bigText(message.alert))

                val eventBagIntent =
                    Intent(context, EventBagBusinessCardsActivity::class.java)
                eventBagIntent.putExtra("ContextEventID", eventId)
                eventBagIntent.putExtra("EventID", eventId)
                // FromNotification is also set by the private-message branch before it opens its
                // screen.
                eventBagIntent.putExtra("FromNotification", true)

                val bagStackBuilder = TaskStackBuilder.create(context)
                bagStackBuilder.addParentStack(EventMainActivity::class.java)
                bagStackBuilder.addNextIntent(eventBagIntent)

                builder.setContentIntent(
                    bagStackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )

                notificationId = Constants.NOTIFICATION_ID_REGISTRANT_BAG
                notification = builder.build()
            } else if (msgType.equals("community-activity", ignoreCase = true)) {
                // Community activity needs an organization ID, because both the dashboard intent
                // and the back stack are organization-scoped.
                if (organizationId == null) {
                    Timber.e("Organization ID wasn't found, could not process organization community activity push notification")
                    return
                }

                val builder = NotificationCompat.Builder(context, msgType)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)

                builder.setContentTitle(context.getString(R.string.OrgDiscussionNotificationTitle))
                    .setContentText(message.alert)
                    .setSmallIcon(R.drawable.ic_stat_community_activity)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(NotificationCompat.CATEGORY_SOCIAL)
                    .setChannelId("community-activity")
                    .setStyle(NotificationCompat.BigTextStyle().bigText(message.alert))

                val orgDashboardIntent = Intent(context, OrgMainActivity::class.java)
                orgDashboardIntent.putExtra("TenantID", organizationId)
                orgDashboardIntent.putExtra("ContextTenantID", organizationId)

                val overlayStackBuilder = TaskStackBuilder.create(context)
                overlayStackBuilder.addParentStack(OrgMainActivity::class.java)
                overlayStackBuilder.addNextIntent(orgDashboardIntent)

                // A non-blank url pushes a WebViewActivity on top of the dashboard intent, so a
                // tap opens the page and Back returns to the dashboard. Without the url, a tap
                // opens only the dashboard.
                val activityUrl = message.getExtra("url")
                if (!activityUrl.isNullOrBlank()) {
                    val webViewIntent =
                        Intent(context, WebViewActivity::class.java)
                    webViewIntent.putExtra("URL", activityUrl)
                    overlayStackBuilder.addNextIntent(webViewIntent)
                }

                builder.setContentIntent(
                    overlayStackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )

                notificationId = Constants.NOTIFICATION_ID_DISCUSSION_ACTIVITY
                notification = builder.build()
            }

            // Posting needs both a positive ID and a built notification. A type that matched no
            // branch leaves the defaults and lands in the else. The pair of tag and ID decides
            // which existing notification is replaced.
            if (notificationId > 0 && notification != null) {
                val manager = NotificationManagerCompat.from(context)
                manager.notify(tag, notificationId, notification)
            } else {
                Timber.e("Unrecognized notification type: $msgType")
            }
        } catch (e: SecurityException) {
            Timber.e(e, "Failed to generate notification because the app doesn't have notification permissions")
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to generate notification")
        }
    }
}
