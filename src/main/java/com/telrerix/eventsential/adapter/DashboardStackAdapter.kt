/*
 * Renders an event's dashboard as a RecyclerView that shows a fixed list of DashboardItem cards as
 * an endless, repeating strip. getItemViewType reads each item's itemType, onCreateViewHolder
 * inflates the matching card layout, and onBindViewHolder hands the item to that holder's
 * bindResult. Each holder either parses the item's contentJson or reads its session/appointment,
 * fills in the card, and attaches click listeners that start detail activities. The adapter builds
 * its branding colours, the event-timezone date formatters and the user roles once at
 * construction, and every holder shares them. Listeners read IDs back from view tags set during
 * binding.
 */
package com.telrerix.eventsential.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.AccessDeniedActivity
import com.telrerix.eventsential.activity.AppointmentDetailActivity
import com.telrerix.eventsential.activity.ConversationDetailActivity
import com.telrerix.eventsential.activity.EventConversationsActivity
import com.telrerix.eventsential.activity.EventMainActivity
import com.telrerix.eventsential.activity.GameLeaderboardActivity
import com.telrerix.eventsential.activity.LeaderboardActivity
import com.telrerix.eventsential.activity.PromotedPostDetailActivity
import com.telrerix.eventsential.activity.SessionDetailActivity
import com.telrerix.eventsential.activity.TimelinePostDetailActivity
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.greendao.DashboardItem
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.SocialProfile
import com.telrerix.eventsential.greendao.TimelinePost
import com.telrerix.eventsential.greendao.dao.MessageDao
import com.telrerix.eventsential.greendao.dao.TimelinePostDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.ContentStash
import com.telrerix.eventsential.model.Conversation
import com.telrerix.eventsential.model.EventUserProfile
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.models.Tweet
import com.twitter.sdk.android.tweetui.SearchTimeline
import com.twitter.sdk.android.tweetui.TimelineResult
import com.twitter.sdk.android.tweetui.TweetView
import com.twitter.sdk.android.tweetui.UserTimeline

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import org.json.JSONObject

import timber.log.Timber

/**
 * The adapter keeps the ArrayList it is given, not a copy, so addItem and clear also change the
 * caller's list. ctx is used both to inflate and to start activities, and in AgendaHolder it is
 * cast to EventMainActivity.
 */
class DashboardStackAdapter(val ctx: Context, val event: Event, val items: ArrayList<DashboardItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Inflates the card layouts in onCreateViewHolder and also each row of a highlights card.
     */
    private val inflater = LayoutInflater.from(ctx)
    /**
     * Read once from the event, this colour tints arrows, icons, relative-time text, avatars and
     * the loading spinner.
     */
    private val brandingColor = event.getBrandingColor()
    /**
     * Mixes brandingColor with white at factor .2f through Tools.blendColor, and serves as the
     * tint for every card title background.
     */
    private val lightBrandingColor = Tools.blendColor(brandingColor, Color.WHITE, .2f)
    /**
     * One Drawable instance is shared by all accessible highlight rows, so it is tinted once in
     * init rather than per row. It may be null, which is why init uses a safe call.
     */
    private val disclosureArrow = AppCompatResources.getDrawable(ctx, R.drawable.ic_disclosure)
    /**
     * Fetched once for this event's ID. Roles that change later are not seen by the highlight
     * access check until a new adapter is built.
     */
    private val userRoles = Tools.getUserRoles(event.getId())
    /**
     * Together with dfTime and dfDayOfWeek, these formatters build the agenda and highlight
     * subtitles. init switches them to the event display timezone before any card is bound.
     */
    private val dfDate = DateFormat.getDateInstance(DateFormat.SHORT)
    private val dfTime = DateFormat.getTimeInstance(DateFormat.SHORT)
    /**
     * Pattern "E" gives the abbreviated weekday name in the device's default locale, such as Mon
     * in English.
     */
    private val dfDayOfWeek = SimpleDateFormat("E", Locale.getDefault())
    /**
     * Holds a fixed 360 dp converted to pixels, not a measured width. It is passed as the size
     * limit when promoted and timeline images are loaded.
     */
    private val screenWidth = Tools.convertDipsIntoPx(ctx, 360)

    init {

        // SRC_ATOP keeps the arrow's shape and paints its visible pixels with the branding colour.
        disclosureArrow?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)

        // All three formatters must use this one zone. Otherwise a late-evening session could show
        // the weekday of one zone next to the time of another.
        val eventDisplayTimezone = Tools.getEventDisplayTimezone(ctx, event)

        dfDate.setTimeZone(eventDisplayTimezone)
        dfTime.setTimeZone(eventDisplayTimezone)
        dfDayOfWeek.setTimeZone(eventDisplayTimezone)

    }

    /**
     * Maps view types 1 to 6 to promoted post, agenda, conversations, tweet, timeline post and
     * highlights cards. Any other value, including the 0 that getItemViewType returns for a null
     * itemType, gets a blank layout and an EmptyHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val v: View

        when (viewType) {
            1 -> {
                v = inflater.inflate(R.layout.dashboard_card_promoted, parent, false)
                return PromotedPostHolder(v)
            }
            2 -> {
                v = inflater.inflate(R.layout.dashboard_card_agenda, parent, false)
                return AgendaHolder(v)
            }
            3 -> {
                v = inflater.inflate(R.layout.dashboard_card_conversations, parent, false)
                return ConversationsHolder(v)
            }
            4 -> {
                v = inflater.inflate(R.layout.dashboard_card_tweet, parent, false)
                return LatestTweetHolder(v)
            }
            5 -> {
                v = inflater.inflate(R.layout.dashboard_card_timeline_post, parent, false)
                return TimelinePostHolder(v)
            }
            6 -> {
                v = inflater.inflate(R.layout.dashboard_card_highlights, parent, false)
                return HighlightsHolder(v)
            }
            else -> {
                // The blank layout keeps unknown item types from crashing the list; EmptyHolder
                // binds nothing visible.
                v = inflater.inflate(R.layout.blank, parent, false)
                return EmptyHolder(v)
            }
        }

    }

    /**
     * Binding is split in two: the view type decides which holder class is expected, and the is
     * check makes sure a holder of another class never receives the item.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Maps the huge adapter position back into the list. For example, with 5 items, position
        // 12 binds items[2].
        val i = position % items.size

        // getItemViewType applies the same modulo, so the type chosen here always matches the item
        // at index i.
        when (getItemViewType(position)) {
            1 -> if (holder is PromotedPostHolder) holder.bindResult(items[i])
            2 -> if (holder is AgendaHolder) holder.bindResult(items[i])
            3 -> if (holder is ConversationsHolder) holder.bindResult(items[i])
            4 -> if (holder is LatestTweetHolder) holder.bindResult(items[i])
            5 -> if (holder is TimelinePostHolder) holder.bindResult(items[i])
            6 -> if (holder is HighlightsHolder) holder.bindResult(items[i])
            else -> if (holder is EmptyHolder) holder.bindResult(items[i])
        }

    }

    /**
     * items must not be empty here, or the modulo would divide by zero. getItemCount returns 0 for
     * an empty list, so RecyclerView never asks in that case.
     */
    override fun getItemViewType(position: Int): Int {

        val i = position % items.size

        // A null itemType falls back to 0, which onCreateViewHolder turns into the blank
        // EmptyHolder.
        return items[i].itemType ?: 0

    }

    /**
     * The ID comes from the item's hashCode, so every repeat of an item shares it. With 5 items,
     * positions 2 and 7 report the same ID.
     */
    override fun getItemId(position: Int): Long {

        val i = position % items.size

        return items[i].hashCode().toLong()

    }

    /**
     * Inserts at index when one is given, otherwise appends. An index outside 0..items.size makes
     * ArrayList.add throw IndexOutOfBoundsException.
     */
    fun addItem(item: DashboardItem, index : Int? = null) {

        if (index != null)
            items.add(index, item)
        else
            items.add(item)

        // Every position is taken modulo items.size, so a change in size moves what all positions
        // show. That is why the whole data set is invalidated instead of one position.
        notifyDataSetChanged()

    }

    /**
     * With items empty, getItemCount falls to 0 and the list shows nothing until addItem is
     * called.
     */
    fun clear() {

        items.clear()
        notifyDataSetChanged()

    }

    override fun getItemCount(): Int {

        // With items, the list reports Integer.MAX_VALUE rows so it scrolls without end; every
        // position is mapped back onto items with position % items.size, so the cards repeat in a
        // cycle.
        return if (items.isEmpty()) 0 else Integer.MAX_VALUE
    }

    /**
     * Promoted post card. It shows the first entry of the "posts" array as an ad image or text
     * blurb, and a tap opens either a web link or a text detail screen.
     */
    inner class PromotedPostHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var item: DashboardItem? = null
        private val cardView: RelativeLayout = itemView.findViewById<View>(R.id.card) as RelativeLayout
        private val label: TextView = itemView.findViewById<View>(R.id.cardTitle) as TextView
        private val text: TextView = itemView.findViewById<View>(R.id.textContent) as TextView
        private val image: ImageView = itemView.findViewById<View>(R.id.imageContent) as ImageView

        fun bindResult(item: DashboardItem) {

            this.item = item

            val json: JSONObject
            try {
                // If contentJson cannot be parsed, the error is logged and binding stops, so a
                // recycled card keeps the views from its previous bind.
                json = JSONObject(item.contentJson)
            } catch (ex: Exception) {
                Timber.e("Failed to inflate dashboard item: could not parse JSON content: " + item.contentJson)
                return
            }

            val posts = json.optJSONArray("posts")
            // Only the first post is used. A missing or empty "posts" array leaves every field
            // null, so the card falls back to the default title and sets no listener.
            val post = if (posts != null && posts.length() > 0) posts.optJSONObject(0) else null
            val title = if (post != null) Tools.optString(post, "title") else null
            val blurb = if (post != null) Tools.optString(post, "blurb") else null
            val content = if (post != null) Tools.optString(post, "content") else null
            val url = if (post != null) Tools.optString(post, "url") else null
            val adURL = if (post != null) Tools.optString(post, "adURL") else null

            // An example title "Sponsor" is shown as is; a blank or missing title falls back to
            // the generic promoted post string.
            if (!title.isNullOrBlank()) {
                label.text = title
            } else {
                label.text = ctx.getString(R.string.DashboardCardTitlePromotedPost)
            }

            // An ad image takes priority over the blurb. A literal "null" text is treated the same
            // as a missing URL, and the image is requested at most screenWidth in size through
            // Extensions.withMaxSize.
            if (!adURL.isNullOrBlank() && adURL != "null") {
                PicassoHttp.getInstance(ctx)?.load(Extensions.withMaxSize(adURL, screenWidth))?.into(image)
                Extensions.show(image)
                Extensions.hide(text)
            } else if (!blurb.isNullOrBlank()) {
                text.text = blurb
                Extensions.show(text)
                Extensions.hide(image)
            }

            // A url takes priority over content. With both present, the card opens the web view
            // and the content is ignored.
            if (!url.isNullOrBlank()) {

                // The listener reads url and title from tags instead of capturing them, so a
                // recycled card uses the values from its latest bind.
                cardView.setTag(R.id.url, url)
                cardView.setTag(R.id.name, title)

                cardView.setOnClickListener(View.OnClickListener { view ->

                    try {
                        // A url tag that is not a String makes this cast throw; the catch below
                        // logs it instead of crashing.
                        val url = view.getTag(R.id.url) as String
                        val title = view.getTag(R.id.name) as? String

                        val intent = Intent(ctx, WebViewActivity::class.java)
                        // The web view gets the content type "URL", the link and the title as
                        // extras.
                        intent.putExtra("ContentType", "URL")
                        intent.putExtra("URL", url)
                        intent.putExtra("Title", title)
                        ctx.startActivity(intent)
                    } catch (ex: Exception) {
                        Timber.e(ex, "Failed to open promoted post link")
                    }
                })

            } else if (!content.isNullOrBlank()) {

                // The content text is stored on the view so the listener below can read it back
                // when the card is tapped.
                cardView.setTag(R.id.content, content)
                cardView.setTag(R.id.name, title)

                cardView.setOnClickListener(View.OnClickListener { view ->

                    try {
                        val content = view.getTag(R.id.content) as String
                        val title = view.getTag(R.id.name) as? String

                        val intent = Intent(ctx, PromotedPostDetailActivity::class.java)
                        // The text goes through ContentStash instead of the intent. It must be
                        // stored before startActivity so the detail screen finds it when it
                        // starts.
                        ContentStash.setActiveTextBlob(content)
                        intent.putExtra("Title", title)
                        intent.putExtra("EventID", event.id)
                        intent.putExtra("ContextEventID", event.id)
                        ctx.startActivity(intent)
                    } catch (ex: Exception) {
                        Timber.e(ex, "Failed to open promoted post detail")
                    }
                })
            }

        }

    }

    /**
     * Agenda card. It shows either one upcoming session or appointment with its time range and
     * relative start, or a message when there is nothing to show.
     */
    inner class AgendaHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var item: DashboardItem? = null
        private val cardTitle: TextView = itemView.findViewById<View>(R.id.cardTitle) as TextView
        private val messageContainer: RelativeLayout = itemView.findViewById<View>(R.id.messageContainer) as RelativeLayout
        private val message: TextView = itemView.findViewById<View>(R.id.message) as TextView
        private val messageDisclosure: ImageView = itemView.findViewById<View>(R.id.messageDisclosure) as ImageView
        private val agendaContainer: RelativeLayout = itemView.findViewById<View>(R.id.agendaContainer) as RelativeLayout
        private val title: TextView = itemView.findViewById<View>(R.id.agendaTitle) as TextView
        private val subtitle: TextView = itemView.findViewById<View>(R.id.agendaSubtitle) as TextView
        private val relativeTime: TextView = itemView.findViewById<View>(R.id.agendaRelativeTime) as TextView
        private val disclosure: ImageView = itemView.findViewById<View>(R.id.agendaDisclosure) as ImageView

        fun bindResult(item: DashboardItem) {

            this.item = item

            // This tint is applied to the title background Drawable on every bind, so each card
            // title picks up the lighter branding colour.
            cardTitle.background.setColorFilter(lightBrandingColor, PorterDuff.Mode.SRC_ATOP)

            cardTitle.setOnClickListener(View.OnClickListener {
                //nop to eat touches
            })

            // Captured once so the happening-now check and the relative time string measure
            // against the same instant.
            val now = Date()

            // With neither a session nor an appointment, the card shows only a message. The text
            // depends on whether contentJson carries the "past_only" marker.
            if (item.session == null && item.appointment == null) {

                Extensions.hide(agendaContainer)

                // "past_only" marks an agenda that has already finished. That message has no
                // disclosure arrow and, in this branch, no new click listener.
                if (item.contentJson == "past_only") {

                    Extensions.show(messageContainer)
                    Extensions.hide(messageDisclosure)
                    Extensions.showText(message, ctx.getString(R.string.DashboardCardAgendaFinished))

                } else {

                    Extensions.show(messageContainer)
                    Extensions.show(messageDisclosure)
                    messageDisclosure.setColorFilter(brandingColor)
                    Extensions.showText(message, ctx.getString(R.string.DashboardCardAgendaEmpty))

                    // Tapping the empty-agenda message switches the main screen to the schedule.
                    messageContainer.setOnClickListener {

                        // The safe cast makes the tap do nothing when the adapter is hosted by any
                        // activity other than EventMainActivity.
                        val parent = ctx as? EventMainActivity
                        parent?.selectItem("screen://schedule")

                    }
                }

            } else {

                Extensions.hide(messageContainer)
                Extensions.show(agendaContainer)

                val name: String
                val date: String
                val relTimeStr: String

                // When both are present, the session wins and the appointment is ignored.
                if (item.session != null) {

                    val session = item.session
                    name = session!!.name.trim()

                    // Builds the subtitle as day of week, short date, then "start – end" and a
                    // timezone label for the start time, plus the location when there is one.
                    // &ndash; is an HTML entity, so the string must go through Tools.fromHtml.
                    var dateStr = dfDayOfWeek.format(session.startTime)
                    dateStr += " " + dfDate.format(session.startTime)
                    dateStr += ", " + dfTime.format(session.startTime)
                    dateStr += " &ndash; " + dfTime.format(session.endTime)
                    dateStr += " " + Tools.getTimeZoneLabel(dfTime.timeZone, session.startTime)

                    // A location of blank or the literal text "null" is left off the subtitle.
                    if (!session.location.isNullOrBlank() && session.location != "null")
                        dateStr += ", " + session.location

                    date = dateStr

                    // Any start time before now, even one for a session that has already ended,
                    // shows the happening-now text instead of a relative time.
                    if (session.startTime.before(now))
                        relTimeStr = ctx.getString(R.string.DashboardCardAgendaHappeningNow)
                    else
                        relTimeStr = DateUtils.getRelativeTimeSpanString(session.startTime.time, now.time, DateUtils.MINUTE_IN_MILLIS).toString()

                    // The appointment tag is cleared so a recycled card that last showed an
                    // appointment does not keep its ID. The listener checks sessionId first.
                    agendaContainer.setTag(R.id.sessionId, session.id)
                    agendaContainer.setTag(R.id.appointmentId, null)

                } else if (item.appointment != null) {

                    val appointment = item.appointment
                    // Appointments are formatted the same way as sessions: weekday, date,
                    // start–end, timezone label and optional location.
                    name = appointment!!.name.trim()

                    var dateStr = dfDayOfWeek.format(appointment.startTime)
                    dateStr += " " + dfDate.format(appointment.startTime)
                    dateStr += ", " + dfTime.format(appointment.startTime)
                    dateStr += " &ndash; " + dfTime.format(appointment.endTime)
                    dateStr += " " + Tools.getTimeZoneLabel(dfTime.timeZone, appointment.startTime)

                    if (!appointment.location.isNullOrBlank() && appointment.location != "null")
                        dateStr += ", " + appointment.location

                    date = dateStr

                    if (appointment.startTime.before(now))
                        relTimeStr = ctx.getString(R.string.DashboardCardAgendaHappeningNow)
                    else
                        relTimeStr = DateUtils.getRelativeTimeSpanString(appointment.startTime.time, now.time, DateUtils.MINUTE_IN_MILLIS).toString()

                    // This mirrors the session branch: the session tag is cleared so that only the
                    // appointment path runs on tap.
                    agendaContainer.setTag(R.id.appointmentId, appointment.id)
                    agendaContainer.setTag(R.id.sessionId, null)

                } else {

                    Timber.e("Agenda item was neither a session nor an appointment!")
                    return // skip
                }

                title.text = name
                // The subtitle contains the &ndash; entity, so it is rendered through
                // Tools.fromHtml rather than assigned as plain text.
                subtitle.text = Tools.fromHtml(date)
                relativeTime.text = relTimeStr
                relativeTime.setTextColor(brandingColor)
                disclosure.setColorFilter(brandingColor)

                // The listener reads IDs from tags instead of captured values, so it follows
                // whatever the view was most recently bound to.
                agendaContainer.setOnClickListener(View.OnClickListener { view ->

                    val sessionId = view.getTag(R.id.sessionId) as? Long
                    val appointmentId = view.getTag(R.id.appointmentId) as? Long
                    // When the locked tag is absent or not a Boolean, the item is treated as
                    // unlocked.
                    val isLocked = view.getTag(R.id.locked) as? Boolean ?: false

                    try {

                        // A locked session opens AccessDeniedActivity with the name and
                        // instructions tags. Otherwise the session detail opens with the session
                        // ID and the event as context.
                        if (sessionId != null) {

                            if (isLocked) {
                                val name = view.getTag(R.id.name) as? String ?: ""
                                val userMessage = view.getTag(R.id.instructions) as? String
                                val intent = Intent(ctx, AccessDeniedActivity::class.java)
                                intent.putExtra("Title", name)
                                intent.putExtra("Subtitle", userMessage)
                                ctx.startActivity(intent)
                            } else {
                                val intent = Intent(ctx, SessionDetailActivity::class.java)
                                intent.putExtra("SessionID", sessionId)
                                intent.putExtra("ContextEventID", event.id)
                                ctx.startActivity(intent)
                            }

                        } else if (appointmentId != null) {

                            // Appointments have no locked check and always open their detail
                            // screen.
                            val intent = Intent(ctx, AppointmentDetailActivity::class.java)
                            intent.putExtra("AppointmentID", appointmentId)
                            intent.putExtra("ContextEventID", event.id)
                            ctx.startActivity(intent)

                        }

                    } catch (ex: Exception) {

                        Timber.e(ex, "Failed to open agenda item detail")
                    }
                })

            }


        }
    }

    /**
     * Conversations card. It shows the newest incoming message with its sender, unread badges, and
     * totals across all of this event's conversations.
     */
    inner class ConversationsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var item: DashboardItem? = null
        private val cardTitle: TextView = itemView.findViewById<View>(R.id.cardTitle) as TextView
        private val lastMessageContainer: RelativeLayout = itemView.findViewById<View>(R.id.lastMessageContainer) as RelativeLayout
        private val avatar: AvatarLayout = itemView.findViewById<View>(R.id.avatar) as AvatarLayout
        private val messageBadge: TextView = itemView.findViewById<View>(R.id.messageBadge) as TextView
        private val timestamp: TextView = itemView.findViewById<View>(R.id.timestamp) as TextView
        private val name: TextView = itemView.findViewById<View>(R.id.name) as TextView
        private val message: TextView = itemView.findViewById<View>(R.id.message) as TextView
        private val divider: View = itemView.findViewById<View>(R.id.divider)
        private val conversationsContainer: RelativeLayout = itemView.findViewById<View>(R.id.conversationsContainer) as RelativeLayout
        private val conversationsIcon: ImageView = itemView.findViewById<View>(R.id.conversationsIcon) as ImageView
        private val conversationsBadge: TextView = itemView.findViewById<View>(R.id.conversationsBadge) as TextView
        private val conversationsTotal: TextView = itemView.findViewById<View>(R.id.conversationsTotal) as TextView
        private val conversationsUnread: TextView = itemView.findViewById<View>(R.id.conversationsUnread) as TextView

        fun bindResult(item: DashboardItem) {

            this.item = item

            cardTitle.background.setColorFilter(lightBrandingColor, PorterDuff.Mode.SRC_ATOP)

            cardTitle.setOnClickListener(View.OnClickListener {
                //nop to eat touches
            })

            // Selects incoming messages for this event whose other party is not muted, newest
            // SentOn first. limit(1) means unique() sees at most one row and returns null when
            // none exist.
            val lastMessage = ESApp.getInstance().daoSession.messageDao.queryBuilder()
                    .where(
                            MessageDao.Properties.EventId.eq(event.getId()),
                            MessageDao.Properties.IsOutgoing.eq(false),
                            MessageDao.Properties.OtherPartyId.notIn(ESAccountManager.getMutedUsersList()))
                    .orderDesc(MessageDao.Properties.SentOn)
                    .limit(1)
                    .unique()

            if (lastMessage != null) {

                Extensions.show(lastMessageContainer)
                Extensions.show(divider)

                // If the profile lookup throws, the error is logged and sender stays null, so the
                // card shows the message row without an avatar or click target.
                var sender: EventUserProfile? = null
                try {
                    sender = Tools.locateEventUserProfile(ESApp.getInstance().daoSession, event.getId(), lastMessage.otherPartyId)
                } catch (ex: Exception) {

                    Timber.e("Sender social profile was not unique")
                }

                if (sender != null) {

                    Extensions.show(avatar)

                    avatar.setAvatar(sender!!.profile.pictureUrl,
                            sender!!.profile.givenName,
                            sender!!.profile.familyName,
                            brandingColor,
                            ESAccountManager.isFavoriteEmailHash(sender!!.profile.emailHash))

                    name.text = sender!!.profile.givenName + " " + sender!!.profile.familyName
                    message.text = lastMessage.content

                    // Counts unread incoming messages from this sender only; a message whose
                    // IsRead is null counts as unread, the same as false.
                    val unreadQueryBuilder = ESApp.getInstance().daoSession.getMessageDao().queryBuilder()
                    unreadQueryBuilder.where(
                            MessageDao.Properties.EventId.eq(event.getId()),
                            MessageDao.Properties.IsOutgoing.eq(false),
                            MessageDao.Properties.OtherPartyId.eq(sender!!.profile.id),
                            unreadQueryBuilder.or(
                                    MessageDao.Properties.IsRead.isNull(),
                                    MessageDao.Properties.IsRead.eq(false)
                            ))
                    val unreadCount = unreadQueryBuilder.count()
                    // A count of 0 hides the badge; otherwise the badge shows the number, such as
                    // 3.
                    if (unreadCount > 0) {
                        messageBadge.text = unreadCount.toString()
                        Extensions.show(messageBadge)
                    } else {
                        Extensions.hide(messageBadge)
                    }

                    // SECOND_IN_MILLIS with FORMAT_ABBREV_ALL and FORMAT_NUMERIC_DATE gives short
                    // relative text for recent messages and a numeric date for older ones.
                    val relativeTimestamp = DateUtils.getRelativeTimeSpanString(lastMessage.sentOn.time, Date().time, DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_NUMERIC_DATE)
                    timestamp.text = relativeTimestamp


                    // The sender's profile ID is stored on the row and read back in the listener
                    // as the UserID extra.
                    lastMessageContainer.setTag(R.id.userId, sender!!.profile.id)

                    lastMessageContainer.setOnClickListener(View.OnClickListener { view ->

                        try {

                            val otherPartyId = view.getTag(R.id.userId) as String

                            val intent = Intent(ctx, ConversationDetailActivity::class.java)
                            intent.putExtra("UserID", otherPartyId)
                            intent.putExtra("EventID", event.id)
                            intent.putExtra("ContextEventID", event.id)
                            ctx.startActivity(intent)

                        } catch (ex: Exception) {

                            Timber.e(ex, "Failed to open conversation item detail")
                        }
                    })

                } else {

                    // The avatar goes to Extensions.makeInvisible, and the listener is removed so
                    // a recycled row cannot open an earlier sender's conversation.
                    Extensions.makeInvisible(avatar)
                    lastMessageContainer.setOnClickListener(null)
                }

            } else {

                // With no incoming message, the last-message row and its divider are both passed
                // to Extensions.hide.
                Extensions.hide(lastMessageContainer)
                Extensions.hide(divider)
            }

            // The totals come from ESAccountManager's conversation list, separate from the message
            // query above.
            val conversations: List<Conversation> = ESAccountManager.getConversationsForEvent(event.getId())
            var totalUnread = 0
            var minConversations = 0

            val total = conversations.size
            for (conversation in conversations) {

                // minConversations counts conversations that have any unread messages, and
                // totalUnread adds up their counts. For example, unread counts of 2, 0 and 5 give
                // total 3, minConversations 2 and totalUnread 7.
                if (conversation.unreadMessageCount > 0) {
                    totalUnread += conversation.unreadMessageCount
                    minConversations++
                }
            }

            conversationsIcon.setColorFilter(brandingColor)
            var conversationsTotalText = ctx.getString(R.string.DirectoryConversationsTotal)
            // The string resource carries a literal [n] placeholder that is replaced by hand
            // rather than through format arguments.
            conversationsTotalText = conversationsTotalText.replace("[n]", total.toString())
            conversationsTotal.text = conversationsTotalText
            var conversationsUnreadText = ctx.getString(R.string.DirectoryConversationsUnread)
            conversationsUnreadText = conversationsUnreadText.replace("[n]", minConversations.toString())
            conversationsUnread.text = conversationsUnreadText

            if (totalUnread > 0) {
                conversationsBadge.text = totalUnread.toString()
                Extensions.show(conversationsBadge)
            } else {
                Extensions.hide(conversationsBadge)
            }

            // Tapping the totals area opens the full conversation list for this event.
            conversationsContainer.setOnClickListener(View.OnClickListener {

                try {
                    val intent = Intent(ctx, EventConversationsActivity::class.java)
                    intent.putExtra("EventID", event.id)
                    intent.putExtra("ContextEventID", event.id)
                    ctx.startActivity(intent)

                } catch (ex: Exception) {

                    Timber.e(ex, "Failed to open conversations list")
                }

            })



        }

    }

    /**
     * Latest tweet card. It asks the Twitter kit for one page of a search or user timeline and
     * shows its first tweet in tweetStub.
     */
    inner class LatestTweetHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var item: DashboardItem? = null
        val container: LinearLayout = itemView.findViewById<View>(R.id.container) as LinearLayout
        val tweetStub: FrameLayout = itemView.findViewById<View>(R.id.tweetStub) as FrameLayout
        private val cardTitle: TextView = itemView.findViewById<View>(R.id.cardTitle) as TextView
        val loading: ProgressBar = itemView.findViewById<View>(R.id.loading) as ProgressBar

        fun bindResult(newItem: DashboardItem) {

            item = newItem

            cardTitle.background.setColorFilter(lightBrandingColor, PorterDuff.Mode.SRC_ATOP)

            cardTitle.setOnClickListener(View.OnClickListener {
                //nop to eat touches
            })

            val loadDrawable = loading.indeterminateDrawable
            // The spinner shows while the timeline request is pending; both callbacks pass it to
            // Extensions.hide.
            loadDrawable.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)

            try {

                // The timeline type is compared case-insensitively, so "Search" and "search" both
                // choose the search timeline. Any other value starts no request.
                if (!event.getTwitterTimelineType().isNullOrBlank() && event.getTwitterTimelineType().equals("search", true)) {

                    val searchTimeline = SearchTimeline.Builder()
                            .query(event.getTwitterTimelineKeyword())
                            .build()

                    // next runs asynchronously. bindResult returns at once, and the callbacks fill
                    // or hide the card later.
                    searchTimeline.next(null, object : Callback<TimelineResult<Tweet>>() {

                        override fun success(result: Result<TimelineResult<Tweet>>) {

                            Extensions.hide(loading)
                            // Only the newest tweet on the page is shown. An empty page hides the
                            // whole container.
                            val tweet = result.data.items.firstOrNull()
                            if (tweet != null) {
                                // Old views are removed first so a rebound card does not stack
                                // several TweetViews.
                                tweetStub.removeAllViews()
                                tweetStub.addView(TweetView(ctx, tweet))
                            } else {
                                Extensions.hide(container)
                            }
                        }

                        // On any request failure, the error is logged and the spinner and card are
                        // both passed to Extensions.hide.
                        override fun failure(exception: TwitterException) {

                            Timber.e(exception, "Unable to load latest tweet")
                            Extensions.hide(loading)
                            Extensions.hide(container)
                        }
                    })

                } else if (!event.getTwitterTimelineType().isNullOrBlank() && event.getTwitterTimelineType().equals("user", true)) {

                    // A blank keyword passes the container to Extensions.hide, and execution then
                    // continues to build the user timeline.
                    if (event.getTwitterTimelineKeyword().isNullOrBlank()) {

                        Extensions.hide(container)
                    }

                    // Leading or inline @ signs are stripped, so "@example" becomes "example". A
                    // null reply or retweet setting defaults to including them.
                    val userTimeline = UserTimeline.Builder()
                            .screenName(event.getTwitterTimelineKeyword().replace("@", ""))
                            .includeReplies(event.getTwitterTimelineIncludeReplies() ?: true)
                            .includeRetweets(event.getTwitterTimelineIncludeRetweets() ?: true)
                            .build()

                    // The user timeline is asked for its page with the position argument 1L;
                    // success and failure are handled like the search timeline.
                    userTimeline.next(1L, object : Callback<TimelineResult<Tweet>>() {

                        override fun success(result: Result<TimelineResult<Tweet>>) {

                            Extensions.hide(loading)
                            val tweet = result.data.items.firstOrNull()
                            if (tweet != null) {
                                tweetStub.removeAllViews()
                                tweetStub.addView(TweetView(ctx, tweet))
                            } else {
                                Extensions.hide(container)
                            }
                        }

                        override fun failure(exception: TwitterException) {

                            Timber.e(exception, "Unable to load latest tweet")
                            Extensions.hide(loading)
                            Extensions.hide(container)
                        }
                    })
                }

            } catch (ex: Exception) {

                // Exceptions thrown while building or starting a request hide the card instead of
                // crashing the bind.
                Timber.e(ex, "Unable to load latest tweet")
                Extensions.hide(container)
            }

        }

    }

    /**
     * Timeline post card. It rebuilds a TimelinePost from JSON, shows author, time, text and
     * optional photo, and on tap ensures the post is stored locally before opening its detail.
     */
    inner class TimelinePostHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var item: DashboardItem? = null
        private val cardView: CardView = itemView.findViewById<View>(R.id.cardView) as CardView
        private val cardTitle: TextView = itemView.findViewById<View>(R.id.cardTitle) as TextView
        private val contentContainer: RelativeLayout = itemView.findViewById<View>(R.id.mainContent) as RelativeLayout
        private val avatar: AvatarLayout = itemView.findViewById<View>(R.id.avatar) as AvatarLayout
        private val timestamp: TextView = itemView.findViewById<View>(R.id.timestamp) as TextView
        private val authorName: TextView = itemView.findViewById<View>(R.id.name) as TextView
        private val content: TextView = itemView.findViewById<View>(R.id.message) as TextView
        private val photo: ImageView = itemView.findViewById<View>(R.id.photo) as ImageView

        fun bindResult(item: DashboardItem) {

            this.item = item

            cardTitle.background.setColorFilter(lightBrandingColor, PorterDuff.Mode.SRC_ATOP)

            cardTitle.setOnClickListener(View.OnClickListener {
                //nop to eat touches
            })

            val jpost: JSONObject
            val jposter: JSONObject

            // Both "post" and its "poster" object are required. getJSONObject throws when either
            // is missing, and binding then stops.
            try {

                val json = JSONObject(item.contentJson)
                jpost = json.getJSONObject("post")
                jposter = jpost.getJSONObject("poster")

            } catch (ex: Exception) {

                Timber.e(ex, "Failed to load dashboard item: could not parse JSON content")
                return // show nothing, give up
            }

            // Missing numbers become 0 and missing booleans false through the opt getters. Dates
            // go through Tools.parseDateString.
            val post = TimelinePost(Tools.optString(jpost, "id"),
                    jpost.optLong("eventID"),
                    Tools.optString(jposter, "userID"),
                    Tools.optString(jpost, "content"),
                    Tools.optString(jpost, "photoURL"),
                    null,
                    null, null,
                    Tools.parseDateString(Tools.optString(jpost, "postedOn")),
                    jpost.optLong("timestamp"),
                    Tools.parseDateString(Tools.optString(jpost, "latestContentOn")),
                    jpost.optInt("commentsCount"),
                    jpost.optInt("likesCount"),
                    jpost.optBoolean("likedByUser"),
                    jpost.optBoolean("isRemoved"),
                    false)

            val poster: SocialProfile = Tools.parseProfile(jposter)

            // The presence of a photo decides both whether the photo shows and which card title
            // string is used.
            if (!post.photoUrl.isNullOrBlank()) {

                Extensions.show(photo)
                // The image is requested within a screenWidth by screenWidth bound.
                PicassoHttp.getInstance(ctx)?.load(Extensions.withMaxSize(post.photoUrl, screenWidth, screenWidth))?.into(photo)
                // The post object is kept on the view so the tap handler does not depend on the
                // holder's latest bind.
                photo.setTag(R.id.post, post)

                photo.setOnClickListener(View.OnClickListener { view ->

                    val post = view.getTag(R.id.post) as? TimelinePost ?: return@OnClickListener


                    // The detail screen looks the post up by ID, so a local row is inserted when
                    // none exists. If unique() throws because of duplicates, storedPost stays null
                    // and insertOrReplace still runs.
                    val timelinePostDao = ESApp.getInstance().daoSession.getTimelinePostDao()

                    var storedPost: TimelinePost? = null
                    try {

                        storedPost = timelinePostDao.queryBuilder()
                                .where(TimelinePostDao.Properties.Id.eq(post.id))
                                .unique()

                    } catch (ex: Exception) {

                        Timber.e("Timeline post was not unique!")
                    }

                    if (storedPost == null)
                        timelinePostDao.insertOrReplace(post)


                    try {
                        val intent = Intent(ctx, TimelinePostDetailActivity::class.java)
                        intent.putExtra("PostID", post.id)
                        intent.putExtra("ContextEventID", event.id)
                        // Refresh true is passed with the post ID so the detail screen is asked to
                        // refresh the post.
                        intent.putExtra("Refresh", true)
                        ctx.startActivity(intent)

                    } catch (ex: Exception) {

                        Timber.e(ex, "Failed to open timeline post detail")
                    }
                })

                cardTitle.text = ctx.getString(R.string.DashboardCardTitleTimelinePhoto)
            } else {

                Extensions.hide(photo)

                cardTitle.text = ctx.getString(R.string.DashboardCardTitleTimelinePost)
            }

            avatar.setAvatar(poster.pictureUrl, poster.givenName, poster.familyName, brandingColor, ESAccountManager.isFavoriteEmailHash(poster.emailHash))
            // Times later than now are clamped to now. A post stamped 10 seconds ahead of the
            // device clock therefore reads as just posted instead of a future time.
            val now = Date().time
            val postedOn = post.postedOn.time
            timestamp.text = DateUtils.getRelativeTimeSpanString(if (postedOn > now) now else postedOn, now, DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_NUMERIC_DATE)
            authorName.text = poster.givenName + " " + poster.familyName

            // A blank body passes the text view to Extensions.hide, so a photo-only post shows
            // just the image.
            if (!post.content.isNullOrBlank()) {
                Extensions.show(content)
                content.text = post.content

            } else {
                Extensions.hide(content)
            }

            contentContainer.setTag(R.id.post, post)

            // Tapping the text area follows the same store-then-open steps as tapping the photo.
            contentContainer.setOnClickListener(View.OnClickListener { view ->
                val post = view.getTag(R.id.post) as? TimelinePost ?: return@OnClickListener

                val timelinePostDao = ESApp.getInstance().daoSession.getTimelinePostDao()

                var storedPost: TimelinePost? = null
                try {

                    storedPost = timelinePostDao.queryBuilder()
                            .where(TimelinePostDao.Properties.Id.eq(post.id))
                            .unique()

                } catch (ex: Exception) {

                    Timber.e("Timeline post was not unique!")
                }

                if (storedPost == null)
                    timelinePostDao.insertOrReplace(post)


                try {
                    val intent = Intent(ctx, TimelinePostDetailActivity::class.java)
                    intent.putExtra("PostID", post.id)
                    intent.putExtra("ContextEventID", event.id)
                    intent.putExtra("Refresh", true)
                    ctx.startActivity(intent)

                } catch (ex: Exception) {

                    Timber.e(ex, "Failed to open timeline post detail")
                }
            })
        }
    }

    /**
     * Highlights card. It lists the container item plus its innerItems as rows, each showing a top
     * session, exhibitor, contributor or game leader chosen by keywords in the item ID.
     */
    inner class HighlightsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var containerItem: DashboardItem? = null


        fun bindResult(containerItem: DashboardItem) {
            this.containerItem = containerItem

            // Views are looked up on each bind instead of once in the holder.
            val cardTitle = itemView.findViewById<View>(R.id.cardTitle) as TextView

            cardTitle.background.setColorFilter(lightBrandingColor, PorterDuff.Mode.SRC_ATOP)

            cardTitle.setOnClickListener(View.OnClickListener {
                //nop to eat touches
            })

            // This local items is the LinearLayout of rows and hides the adapter's items list
            // inside this method.
            val items = itemView.findViewById<View>(R.id.itemsContainer) as LinearLayout

            // The container item itself is always the first row, followed by its inner items in
            // order.
            val allItems = ArrayList<DashboardItem>()
            allItems.add(containerItem)
            val innerItems = containerItem.innerItems
            if (innerItems != null) {
                allItems.addAll(innerItems)
            }

            // Rows are rebuilt from scratch on every bind, so old rows are removed first to avoid
            // duplicates.
            items.removeAllViews()


            for ((idx, nextItem) in allItems.withIndex()) {

                // Inflated without a parent and attached later with addView.
                val view = inflater.inflate(R.layout.dashboard_card_highlights_item, null, false) as RelativeLayout


                val nextContent: JSONObject

                // A row whose JSON fails to parse ends the whole bind. Rows already added stay,
                // and the rest are skipped.
                try {
                    nextContent = JSONObject(nextItem.contentJson)

                } catch (ex: Exception) {

                    Timber.e(ex, "Failed to load dashboard item: could not parse JSON content")
                    return // give up
                }

                val avatar = view.findViewById<View>(R.id.avatar) as AvatarLayout
                val title = view.findViewById<View>(R.id.title) as TextView
                val subtitle = view.findViewById<View>(R.id.subtitle) as TextView
                val icon = view.findViewById<View>(R.id.icon) as ImageView
                val label = view.findViewById<View>(R.id.label) as TextView
                val divider = view.findViewById<View>(R.id.divider)
                // arrow and lock are cast as nullable and every use checks them for null.
                val arrow = view.findViewById<View>(R.id.selectionArrow) as ImageView?
                val lock = view.findViewById<View>(R.id.lock) as ImageView?

                Extensions.hide(avatar)
                // Every row but the last gets a divider. With three rows, rows 0 and 1 show one
                // and row 2 does not.
                Extensions.showIf(divider, idx != allItems.size - 1)


                val itemId = nextItem.id


                var cardTitleText = ""

                // The first matching keyword picks the label. Session and exhibitor labels replace
                // [Session] or [Exhibitor] with the event's singular term. An ID with no keyword
                // leaves the label empty.
                when {
                    itemId.contains("MostSelectedSession") -> {
                        var replacement = ctx.getString(R.string.DashboardCardTitleMostSelectedSession)
                        replacement = replacement.replace("[Session]", EventTerminologyHelper.getSessionName(ESApp.getInstance(), EventTerminologyHelper.TerminologyStyle.SINGULAR))

                        cardTitleText = replacement
                    }
                    itemId.contains("MostDiscussedSession") -> {
                        var replacement = ctx.getString(R.string.DashboardCardTitleMostDiscussedSession)
                        replacement = replacement.replace("[Session]", EventTerminologyHelper.getSessionName(ESApp.getInstance(), EventTerminologyHelper.TerminologyStyle.SINGULAR))

                        cardTitleText = replacement
                    }
                    itemId.contains("MostLikedSession") -> {
                        var replacement2 = ctx.getString(R.string.DashboardCardTitleMostLikedSession)
                        replacement2 = replacement2.replace("[Session]", EventTerminologyHelper.getSessionName(ESApp.getInstance(), EventTerminologyHelper.TerminologyStyle.SINGULAR))

                        cardTitleText = replacement2
                    }
                    itemId.contains("MostSelectedExhibitor") -> {
                        var replacement3 = ctx.getString(R.string.DashboardCardTitleMostSelectedExhibitor)
                        replacement3 = replacement3.replace("[Exhibitor]", EventTerminologyHelper.getExhibitorName(ESApp.getInstance(), EventTerminologyHelper.TerminologyStyle.SINGULAR))

                        cardTitleText = replacement3
                    }
                    itemId.contains("TopContributor") -> cardTitleText = ctx.getString(R.string.DashboardCardTitleTopContributor)
                    // Game leaders reuse the top contributor title string.
                    itemId.contains("EventGamification") -> cardTitleText = ctx.getString(R.string.DashboardCardTitleTopContributor)
                }

                Extensions.showText(label, cardTitleText)
                label.setTextColor(brandingColor)

                // Copied into a val so each row's click listener captures its own label as the
                // leaderboard title.
                val replacementText = cardTitleText
                var replacementIcon: Drawable? = null

                // The icon keywords are checked in order, so an ID containing both Session and
                // Exhibitor gets the session icon. With no match, the layout's default icon stays.
                when {
                    itemId.contains("Session") -> replacementIcon = AppCompatResources.getDrawable(ctx, R.drawable.cus_gradhat)
                    itemId.contains("Contributor") || itemId.contains("EventGamification") -> replacementIcon = AppCompatResources.getDrawable(ctx, R.drawable.nav_topcontributor)
                    itemId.contains("Exhibitor") -> replacementIcon = AppCompatResources.getDrawable(ctx, R.drawable.nav_exhibitors)
                }

                icon.setColorFilter(brandingColor)
                if (replacementIcon != null)
                    icon.setImageDrawable(replacementIcon)


                // Session and exhibitor rows show only the first entry of the "items" array.
                if (itemId.contains("Session") || itemId.contains("Exhibitor")) {

                    // This items is the JSON array and hides both the LinearLayout and the adapter
                    // list inside this block.
                    val items = nextContent.optJSONArray("items")
                    if (items != null && items.length() > 0) {

                        val jitem = items.optJSONObject(0)
                        if (jitem != null) {
                            // optLong yields 0 for a missing id, and the id > 0 check below then
                            // skips the database lookup.
                            val id = jitem!!.optLong("id")
                            val type = Tools.optString(jitem!!, "type")
                            val name = Tools.optString(jitem!!, "name")

                            Extensions.showText(title, name)

                            // The type and the full JSON are stored as tags; only the top
                            // contributor click handler reads such tags.
                            view.setTag(R.id.itemType, type)
                            view.setTag(R.id.content, nextContent.toString())

                            // restricted items are accessible only when the user holds one of the required roles
                            var accessible = true

                            // Only a non-blank visibility other than "Visible" (any case) triggers
                            // the role check. A missing accessRequirements array or an empty one
                            // leaves the row accessible.
                            val visibility = Tools.optString(jitem!!, "visibility")
                            if (!visibility.isNullOrBlank() && !visibility.equals("Visible", true)) {

                                val rolesJson = jitem!!.optJSONArray("accessRequirements")
                                if (rolesJson != null) {
                                    try {
                                        accessible = true
                                        if (rolesJson.length() > 0) {
                                            accessible = false
                                            // Any one matching role is enough. With requirements
                                            // ["Speaker", "Staff"] and a user holding Staff, the
                                            // loop sets accessible and stops on the second entry.
                                            for (i in 0 until rolesJson.length()) {
                                                val roleName = Tools.optString(rolesJson, i)
                                                if (userRoles.contains(roleName)) {
                                                    accessible = true
                                                    break
                                                }
                                            }
                                        }
                                    } catch (ex: Exception) {

                                        // If reading a role throws, accessible keeps its current
                                        // value, which is false once the loop has begun.
                                        Timber.e(ex, "Failed to check user roles against restricted item $name")
                                    }

                                }
                            }

                            // Accessible rows show the shared tinted arrow; restricted rows pass
                            // the arrow to Extensions.makeInvisible and show the lock instead.
                            if (accessible) {
                                if (arrow != null) {
                                    Extensions.show(arrow)
                                    arrow.setImageDrawable(disclosureArrow)
                                }

                                if (lock != null) {
                                    Extensions.makeInvisible(lock)
                                }
                            } else {
                                if (arrow != null) {
                                    Extensions.makeInvisible(arrow)
                                }

                                if (lock != null) {
                                    Extensions.show(lock)
                                }
                            }

                            if (type != null && id > 0) {
                                if (type == "Session") {

                                    // load returns null for an unknown key. The row then keeps the
                                    // name from JSON and the layout's subtitle.
                                    val session = ESApp.getInstance().daoSession.getSessionDao().load(id)

                                    if (session != null) {

                                        Extensions.showText(title, session.name.trim())

                                        // Built in the same format as the agenda card, using the
                                        // same event-timezone formatters.
                                        var date = dfDayOfWeek.format(session.startTime)
                                        date += " " + dfDate.format(session.startTime)
                                        date += ", " + dfTime.format(session.startTime)
                                        date += " &ndash; " + dfTime.format(session.endTime)
                                        date += " " + Tools.getTimeZoneLabel(dfTime.timeZone, session.startTime)

                                        if (!session.location.isNullOrBlank() && session.location != "null")
                                            date += ", " + session.location

                                        Extensions.showText(subtitle, Tools.fromHtml(date))
                                    }

                                } else if (type == "Exhibitor") {

                                    val exhibitor = ESApp.getInstance().daoSession.getExhibitorDao().load(id)

                                    if (exhibitor != null) {

                                        Extensions.showText(title, exhibitor.name.trim())

                                        if (!exhibitor.booth.isNullOrBlank()) {

                                            // Both placeholders are filled, so a booth of 12
                                            // yields the booth text with the event's booth term
                                            // and 12.
                                            var boothText = ctx.getString(R.string.ExhibitorBooth)
                                            boothText = boothText.replace("[Booth]", EventTerminologyHelper.getExhibitorPropertyBooth(ctx))
                                            boothText = boothText.replace("[boothNumber]", exhibitor.booth ?: "")
                                            Extensions.showText(subtitle, boothText)

                                        } else {
                                            Extensions.hide(subtitle)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    Extensions.hide(avatar)

                } else if (itemId.contains("TopContributor") || itemId.contains("EventGamification")) {

                    // Contributor and game rows show the first leader only. A missing poster
                    // leaves the title and avatar untouched.
                    val leaders = nextContent.optJSONArray("leaders")
                    if (leaders != null && leaders.length() > 0) {

                        val leader = leaders.optJSONObject(0)

                        if (leader != null) {

                            // The -1 default marks a missing score, which hides the subtitle
                            // instead of showing zero.
                            val scoreValue = leader.optInt("score", -1)

                            val poster = leader.optJSONObject("poster")

                            if (poster != null) {

                                val posterGivenName = Tools.optString(poster, "givenName")
                                val posterFamilyName = Tools.optString(poster, "familyName")

                                Extensions.showText(title, "$posterGivenName $posterFamilyName")

                                if (scoreValue >= 0) {
                                    // A contributor score is shown as likes and a game score as
                                    // points, each filling the [n] placeholder.
                                    if (itemId.contains("TopContributor")) {

                                        var scoreText = ctx.getString(R.string.LeaderboardScoreLikes)
                                        scoreText = scoreText.replace("[n]", scoreValue.toString())
                                        Extensions.showText(subtitle, scoreText)

                                    } else if (itemId.contains("EventGamification")) {

                                        var scoreText = ctx.getString(R.string.LeaderboardScorePoints)
                                        scoreText = scoreText.replace("[n]", scoreValue.toString())
                                        Extensions.showText(subtitle, scoreText)
                                    }

                                } else {
                                    Extensions.hide(subtitle)
                                }

                                val pictureUrl = Tools.optString(poster, "pictureURL")
                                // The dimension is converted to whole pixels and passed as the
                                // avatar diameter.
                                val diameter = ctx.resources.getDimension(R.dimen.dashboard_initials_size).toInt()
                                avatar.setAvatar(pictureUrl, posterGivenName, posterFamilyName, diameter, brandingColor)
                                Extensions.show(avatar)

                                // The ContentType extra for the leaderboard comes from this tag;
                                // it is set only when a leader with a poster exists.
                                if (itemId.contains("TopContributor")) {
                                    view.setTag(R.id.itemType, "Contributor")
                                } else if (itemId.contains("EventGamification")) {
                                    view.setTag(R.id.itemType, "Game Participant")
                                }
                                view.setTag(R.id.content, nextContent.toString())
                            }
                        }
                    }

                } else {

                    Extensions.hide(avatar)
                }

                // The item ID tag is set on every row, whatever its kind.
                view.setTag(R.id.itemId, nextItem.id)

                // Only contributor and game rows get listeners. Session and exhibitor rows are
                // tagged but have no tap action here.
                if (itemId.contains("TopContributor")) {

                    view.setOnClickListener(View.OnClickListener { viewInner ->
                        try {

                            val intent = Intent(ctx, LeaderboardActivity::class.java)
                            // If the type or content tag was never set because there was no
                            // leader, the as String cast throws, and the catch logs it instead of
                            // opening the screen.
                            val id = viewInner.getTag(R.id.itemId) as String
                            val type = viewInner.getTag(R.id.itemType) as String
                            val content = viewInner.getTag(R.id.content) as String

                            intent.putExtra("id", id)
                            intent.putExtra("EventID", event.id)
                            intent.putExtra("ContextEventID", event.id)
                            intent.putExtra("ContentType", type)
                            intent.putExtra("Title", replacementText)
                            intent.putExtra("Content", content)
                            ctx.startActivity(intent)

                        } catch (ex: Exception) {

                            Timber.e(ex, "Failed to open leaderboard")
                        }
                    })

                } else if (itemId.contains("EventGamification")) {

                    // The game leaderboard needs only the event ID, so no tags are read.
                    view.setOnClickListener(View.OnClickListener {
                        try {

                            val intent = Intent(ctx, GameLeaderboardActivity::class.java)
                            intent.putExtra("EventID", event.id)
                            intent.putExtra("ContextEventID", event.id)
                            ctx.startActivity(intent)

                        } catch (ex: Exception) {

                            Timber.e(ex, "Failed to open game leaderboard")
                        }
                    })
                }


                // Each finished row is appended in allItems order.
                items.addView(view)
            }

        }
    }

    /**
     * Holder for item types without a card; binding only stores the item and draws nothing.
     */
    inner class EmptyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var item: DashboardItem? = null

        fun bindResult(item: DashboardItem) {

            this.item = item


        }
    }

}
