/*
 * Gathers stateless helpers used across the app: view and pixel measures, lenient JSON and date
 * parsing, colour handling, event date text, link routing, timeline snapshot copying, profile
 * lookups over the local greenDAO session, grouped-list styling, QR bitmaps and diagnostic
 * logging. The profile lookups read two tables, directory entries and social profiles, with the
 * same filters and wrap each row in an EventUserProfile. Grouped lists are built in two steps:
 * terminatePreviousGroupIfNecessary fixes the last item's position type before a new group starts,
 * and setGroupedListItemViews later turns each type into view visibility. The two shared date
 * formatters are reconfigured on every parse, so their time zone is whatever the last call set.
 */
package com.telrerix.eventsential.util

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.format.DateUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.greendao.ContactlessInteraction
import com.telrerix.eventsential.greendao.DiagnosticEvent
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.EventDirectoryEntry
import com.telrerix.eventsential.greendao.SocialProfile
import com.telrerix.eventsential.greendao.TimelineComment
import com.telrerix.eventsential.greendao.TimelineLike
import com.telrerix.eventsential.greendao.TimelinePost
import com.telrerix.eventsential.greendao.TimelineSnapshotComment
import com.telrerix.eventsential.greendao.TimelineSnapshotLike
import com.telrerix.eventsential.greendao.TimelineSnapshotPost
import com.telrerix.eventsential.greendao.dao.DaoSession
import com.telrerix.eventsential.greendao.dao.EventDirectoryEntryDao
import com.telrerix.eventsential.greendao.dao.SocialProfileDao
import com.telrerix.eventsential.greendao.dao.UserRoleDao
import com.telrerix.eventsential.model.EventUserProfile
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Formatter
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt

object Tools {
    /**
     * Used for strings ending in a literal Z; parseDateString assigns its time zone before every
     * parse, and that zone stays set afterwards.
     */
    private val udf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    /**
     * Used for strings carrying a numeric offset instead of a trailing Z; the parsed offset fixes
     * the instant, whatever zone the formatter holds.
     */
    private val udfTz = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US)

    /**
     * Stops at the first VISIBLE view; INVISIBLE and GONE both count as not visible, and an empty
     * argument list gives false.
     */
    fun isAnyVisible(vararg views: View): Boolean {
        for (v in views) {
            if (v.visibility == View.VISIBLE) return true
        }

        return false
    }

    /**
     * applyDimension multiplies by the display density, so 16 dp at density 2.75 gives 44.0,
     * rounded to 44 px.
     */
    fun convertDipsIntoPx(context: Context, dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            context.resources.displayMetrics
        ).roundToInt()
    }

    /**
     * Fills a fresh DisplayMetrics from the activity's default display and returns its width in
     * pixels.
     */
    fun getScreenWidth(activity: Activity): Int {
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)

        return metrics.widthPixels
    }

    /**
     * An absent key or a JSON null yields the default, except that a null default or the text
     * "null" in any case yields null. Example: {"a":null} with default "x" gives "x", and with
     * default "NULL" gives null. A present value goes through optString, so numbers and booleans
     * come back as text.
     */
    fun optString(o: JSONObject, key: String, defaultValue: String?): String? {
        if (!o.has(key) || o.isNull(key))
            return if (defaultValue == null || defaultValue.equals("null", ignoreCase = true)) null else defaultValue

        return o.optString(key)
    }

    fun optString(o: JSONObject, key: String): String? {
        return optString(o, key, null)
    }

    /**
     * isNull also reports true for an index past the end, so both that and a JSON null give null
     * instead of text.
     */
    fun optString(a: JSONArray, index: Int): String? {
        return if (a.isNull(index)) null else a.optString(index)
    }

    /**
     * Null or blank input returns defaultValue at once. A supplied dateFormat has its own time
     * zone overwritten and is used alone; without one, the shape of the string picks a shared
     * formatter. Any parse failure is logged and also returns defaultValue, so callers cannot tell
     * a bad string from a blank one.
     */
    @JvmOverloads
    fun parseDateString(
        dateString: String?,
        dateFormat: DateFormat? = null,
        defaultValue: Date? = null,
        timeZone: TimeZone = TimeZone.getTimeZone("UTC")
    ): Date? {
        if (dateString.isNullOrBlank())
            return defaultValue

        try {
            // The elvis branch runs when no dateFormat was passed, so the built-in patterns serve
            // only as the default, not as a retry after a failed custom parse.
            return dateFormat
                ?.apply { this.timeZone = timeZone }
                ?.parse(dateString)
                ?: if (dateString.endsWith("Z"))
                    udf.apply { this.timeZone = timeZone }.parse(dateString)
                else
                    udfTz.apply { this.timeZone = timeZone }.parse(dateString)
        } catch (e: Exception) {
            Timber.e(e, "Unable to parse date string [" + dateString + "]")
        }

        return defaultValue
    }

    fun shouldShowYear(event: Event): Boolean {
        val eventStart = Calendar.getInstance()
        eventStart.time = event.startDate

        val eventEnd = Calendar.getInstance()
        eventEnd.time = event.endDate

        return shouldShowYear(eventStart, eventEnd)
    }

    /**
     * The year is shown when the event began more than six months before now or ends more than six
     * months after now. An event that started seven months ago gives true, while one running from
     * today to next week gives false.
     */
    fun shouldShowYear(eventStart: Calendar, eventEnd: Calendar): Boolean {
        val sixMonthsAgo = Calendar.getInstance()
        sixMonthsAgo.add(Calendar.MONTH, -6)

        val sixMonthsAhead = Calendar.getInstance()
        sixMonthsAhead.add(Calendar.MONTH, 6)

        return eventStart.before(sixMonthsAgo) || eventEnd.after(sixMonthsAhead)
    }

    /**
     * Null, blank or the text "null" keeps the fallback. A missing # is added, so "FF0000" and
     * "#FF0000" both give opaque red. Text that Color.parseColor rejects is logged as a warning
     * and also keeps the fallback.
     */
    fun parseHexColor(hexColor: String?, fallback: Int): Int {
        var result = fallback
        if (!hexColor.isNullOrBlank() && hexColor != "null") {
            try {
                result = if (hexColor.startsWith("#")) Color.parseColor(hexColor) else Color.parseColor("#$hexColor")
            } catch (e: Exception) {
                Timber.w("Unable to parse hex color: " + hexColor)
            }
        }

        return result
    }

    /**
     * Two lines means the date range followed by the locality.
     */
    fun generateDateAndLocationStringForEvent(ctx: Context, formatter: Formatter, event: Event): String {
        return generateDateAndLocationStringForEvent(ctx, formatter, event, 2)
    }

    /**
     * Returns HTML text meant for fromHtml: the date range, then the venue when lines is 3 or
     * more, then the locality when lines is 2 or more, each after a <br>. With lines of 1 only the
     * dates remain.
     */
    fun generateDateAndLocationStringForEvent(ctx: Context, formatter: Formatter, event: Event, lines: Int): String {
        var result: String
        try {
            val from = Calendar.getInstance()
            from.time = event.startDate

            val to = Calendar.getInstance()
            to.time = event.endDate

            // The range is formatted in the UTC zone with the year always shown, and the end is
            // passed one millisecond after the event's end instant.
            result = DateUtils.formatDateRange(
                ctx,
                formatter,
                from.timeInMillis,
                to.timeInMillis + 1,
                DateUtils.FORMAT_SHOW_YEAR,
                "UTC"
            ).toString()
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to format the event date")
            // A formatting failure leaves the date part empty, but venue and locality are still
            // appended below.
            result = ""
        }

        // The "null" text check guards against values that arrived from JSON as that literal
        // string.
        if (lines >= 3 && !event.venue.isNullOrBlank() && event.venue != "null") {
            result += "<br>" + event.venue
        }

        if (lines >= 2 && !event.locality.isNullOrBlank() && event.locality != "null") {
            result += "<br>" + event.locality
        }

        return result
    }

    /**
     * Maps one API profile object onto a SocialProfile. userID fills two constructor positions,
     * the type literal is the same "Profile" the query filters below use, fields the JSON lacks
     * are null, and the record is stamped with the current time.
     */
    fun parseProfile(p: JSONObject): SocialProfile {
        return SocialProfile(
            optString(p, "userID"),
            p.optLong("eventID"),
            "Profile",
            optString(p, "userID"),
            null,
            optString(p, "emailHash"),
            optString(p, "givenName"),
            optString(p, "familyName"),
            optString(p, "title"),
            optString(p, "organization"),
            null,
            null,
            null,
            optString(p, "pictureURL"),
            null,
            null,
            null,
            p.optBoolean("messagingOption"),
            false,
            true,
            Date()
        )
    }

    /**
     * Null and empty input come back unchanged. Otherwise two indexes move inward past
     * Character.isWhitespace characters, and subSequence cuts the result, so the input's own
     * CharSequence type decides the returned type.
     */
    fun trim(s: CharSequence?): CharSequence? {
        if (s == null || s.isEmpty()) return s

        var start = 0
        var end = s.length

        // Example: "  ab \n" moves start to 2 and end to 4, giving "ab"; text that is all
        // whitespace ends with start equal to end, giving an empty sequence.
        while (start < end && Character.isWhitespace(s[start])) { start++ }
        while (end > start && Character.isWhitespace(s[end - 1])) { end-- }

        return s.subSequence(start, end)
    }

    /**
     * Wraps the fragment in a full HTML page whose CSS shrinks images and iframes to the container
     * width. The fragment is inserted exactly as given.
     */
    fun limitHtmlImageWidth(html: String): String {
        return "<html><head><style>img{max-width: 100%; height: auto;} iframe{max-width: 100%;}</style></head><body>$html</body></html>"
    }

    /**
     * One null and one non-null value give false; two nulls give true.
     */
    fun areBothNullOrEqual(s1: String?, s2: String?) : Boolean {
        if (s1 == null && s2 == null) return true
        if (s1 != null && s2 != null) return s1 == s2
        return false
    }

    fun areBothNullOrEqual(s1: Char?, s2: Char?) : Boolean {
        if (s1 == null && s2 == null) return true
        if (s1 != null && s2 != null) return s1 == s2
        return false
    }

    /**
     * Each channel is a weighted average with the base weighted by baseColorOpacity. A white base
     * at 0.25 over black gives 255 × 0.25 = 63.75, truncated to 63. The alpha channels of both
     * inputs are ignored and the result is always opaque.
     */
    fun blendColor(baseColor: Int, blendColor: Int, baseColorOpacity: Float): Int {
        val blendColorOpacity = 1.0f - baseColorOpacity

        return Color.argb(
            255,
            (Color.red(baseColor) * baseColorOpacity + Color.red(blendColor) * blendColorOpacity).toInt(),
            (Color.green(baseColor) * baseColorOpacity + Color.green(blendColor) * blendColorOpacity).toInt(),
            (Color.blue(baseColor) * baseColorOpacity + Color.blue(blendColor) * blendColorOpacity).toInt()
        )
    }

    /**
     * The checks run in order and the first match wins; true means the caller should pass the link
     * to another app, false means it stays in-app. A null or blank URL is logged and gives false.
     */
    fun shouldOpenUrlInExternalBrowser(url: String?): Boolean {
        if (url.isNullOrBlank()) {
            Timber.e("URL given to shouldOpenUrlInExternalBrowser was null or blank")
            return false
        }

        // mailto and tel links need a handler outside the app.
        if (url.startsWith("mailto:")) return true
        if (url.startsWith("tel:")) return true

        // Custom app schemes are handed off to other apps
        if (url.contains("://") && !url.startsWith("http") && !url.startsWith("ftp")) return true

        // These host checks are substring and case-sensitive matches over the whole URL, so a host
        // name appearing in a path or query also sends the link out.
        if (url.contains("youtube.com")) return true
        if (url.contains("youtu.be")) return true

        if (url.contains("google.com/maps")) return true
        if (url.contains("goo.gl/maps")) return true

        if (url.contains("twitter.com")) return true

        if (url.contains("facebook.com")) return true

        if (url.contains("linkedin.com")) return true

        // Only an all-lowercase or all-uppercase .pdf suffix matches, and anything after the
        // suffix, such as a query string, defeats the check.
        if (url.endsWith(".pdf") || url.endsWith(".PDF")) return true

        // Plain http, https and ftp pages that match nothing above stay in the app.
        return false
    }

    /**
     * Copies every field of a live post into a snapshot row. null goes in the first constructor
     * position, snapshotId ties the row to its snapshot, and the source post id is kept next to
     * it.
     */
    fun convertTimelinePostToSnapshot(snapshotId: Long, post: TimelinePost): TimelineSnapshotPost {
        return TimelineSnapshotPost(
            null,
            snapshotId,
            post.id,
            post.userId,
            post.content,
            post.photoUrl,
            post.eventItemId,
            post.eventItemType,
            post.eventItemName,
            post.postedOn,
            post.timestamp,
            post.latestContentOn,
            post.commentsCount,
            post.likesCount,
            post.likedByUser,
            post.isRemoved,
            post.hasBeenReportedByUser
        )
    }

    /**
     * Produces one snapshot post per input post, in the same order; an empty list gives an empty
     * list.
     */
    fun convertTimelinePostsToSnapshot(snapshotId: Long, posts: List<TimelinePost>): List<TimelineSnapshotPost> {
        val snapshotPosts = ArrayList<TimelineSnapshotPost>()

        for (p in posts) {
            snapshotPosts.add(convertTimelinePostToSnapshot(snapshotId, p))
        }

        return snapshotPosts
    }

    /**
     * Each comment keeps its post id and its own id in that order, so a snapshot comment can be
     * matched to its snapshot post through the source post id.
     */
    fun convertTimelineCommentsToSnapshot(snapshotId: Long, comments: List<TimelineComment>): List<TimelineSnapshotComment> {
        val snapshotComments = ArrayList<TimelineSnapshotComment>()

        for (c in comments) {
            snapshotComments.add(
                TimelineSnapshotComment(
                    null,
                    snapshotId,
                    c.timelinePostId,
                    c.id,
                    c.userId,
                    c.content,
                    c.postedOn,
                    c.isRemoved,
                    c.hasBeenReportedByUser
                )
            )
        }

        return snapshotComments
    }

    /**
     * A like carries only its post and user ids, so the snapshot like holds just those two next to
     * the snapshot id.
     */
    fun convertTimelineLikesToSnapshot(snapshotId: Long, likes: List<TimelineLike>): List<TimelineSnapshotLike> {
        val snapshotLikes = ArrayList<TimelineSnapshotLike>()

        for (l in likes) {
            snapshotLikes.add(TimelineSnapshotLike(null, snapshotId, l.timelinePostId, l.userId))
        }

        return snapshotLikes
    }

    /**
     * Null gives null and an empty array gives an empty string. Otherwise the entries' text is
     * joined with "|", skipping any entry whose text is empty; ["a","b"] gives "a|b".
     */
    fun serializeJSONArray(jsonArray: JSONArray?): String? {
        if (jsonArray == null) return null
        if (jsonArray.length() == 0) return ""

        val sb = StringBuilder()
        for (i in 0 until jsonArray.length()) {
            val s = jsonArray.optString(i)
            if (!s.isNullOrEmpty()) {
                if (i > 0) sb.append("|")
                sb.append(s)
            }
        }

        return sb.toString()
    }

    /**
     * Each object entry becomes field^isDescending, joined with "|", and entries that are not
     * objects are skipped. {"field":"name","isDescending":true} gives "name^true"; a missing
     * isDescending writes false.
     */
    fun serializeCustomListSortProperties(jsonArray: JSONArray?): String? {
        if (jsonArray == null) return null
        if (jsonArray.length() == 0) return ""

        val sb = StringBuilder()
        for (i in 0 until jsonArray.length()) {
            val p = jsonArray.optJSONObject(i)
            if (p != null) {
                if (i > 0) sb.append("|")
                sb.append(optString(p, "field"))
                sb.append("^")
                sb.append(p.optBoolean("isDescending", false))
            }
        }

        return sb.toString()
    }

    /**
     * Null or blank input gives null. From API 24 the legacy mode flag is passed, and older
     * devices use the one-argument overload, which is deprecated, hence the suppression.
     */
    @Suppress("DEPRECATION")
    fun fromHtml(html: String?): Spanned? {
        if (html.isNullOrBlank()) return null

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        else
            Html.fromHtml(html)
    }

    /**
     * Directory entries are searched first and social profiles only when no entry matches, so an
     * entry wins over a profile with the same id. unique() throws when more than one row matches;
     * the catch logs that and the method returns null.
     */
    fun locateEventUserProfile(daoSession: DaoSession, eventId: Long, userId: String): EventUserProfile? {
        try {
            var entry: EventDirectoryEntry? = daoSession.eventDirectoryEntryDao.queryBuilder()
                .where(
                    EventDirectoryEntryDao.Properties.EventId.eq(eventId),
                    EventDirectoryEntryDao.Properties.Id.eq(userId),
                    EventDirectoryEntryDao.Properties.Type.eq("Profile")
                )
                .unique()

            if (entry != null) return EventUserProfile(entry)

            var profile: SocialProfile? = daoSession.socialProfileDao.queryBuilder()
                .where(
                    SocialProfileDao.Properties.EventId.eq(eventId),
                    SocialProfileDao.Properties.UserId.eq(userId),
                    SocialProfileDao.Properties.Type.eq("Profile")
                )
                .unique()

            if (profile != null) return EventUserProfile(profile)
        } catch (e: Exception) {
            Timber.e(e, "Failed to locate user profile " + userId + " for event " + eventId)
        }

        return null
    }

    /**
     * A null eventId or null userIds drops that filter, widening the search to all events or all
     * users. Results are keyed by user id, and social profiles are inserted after entries, so here
     * a profile replaces an entry with the same id. Any failure is logged and yields an empty map.
     */
    fun locateEventUserProfilesMap(daoSession: DaoSession, eventId: Long?, userIds: List<String>?): MutableMap<String, EventUserProfile> {
        try {
            // Each further where call on a greenDAO query builder adds a condition joined by AND.
            val entryQuery = daoSession.eventDirectoryEntryDao.queryBuilder()
                .where(EventDirectoryEntryDao.Properties.Type.eq("Profile"))

            val profileQuery = daoSession.socialProfileDao.queryBuilder()
                .where(SocialProfileDao.Properties.Type.eq("Profile"))

            if (eventId != null) {
                entryQuery.where(EventDirectoryEntryDao.Properties.EventId.eq(eventId))
                profileQuery.where(SocialProfileDao.Properties.EventId.eq(eventId))
            }

            if (userIds != null) {
                entryQuery.where(EventDirectoryEntryDao.Properties.Id.`in`(userIds))
                profileQuery.where(SocialProfileDao.Properties.UserId.`in`(userIds))
            }

            val entries = entryQuery.list()
            val profiles = profileQuery.list()
            val eventUserProfilesMap = HashMap<String, EventUserProfile>()

            for (entry in entries) {
                eventUserProfilesMap[entry.id] = EventUserProfile(entry)
            }

            for (profile in profiles) {
                eventUserProfilesMap[profile.userId] = EventUserProfile(profile)
            }

            return eventUserProfilesMap
        } catch (e: Exception) {
            Timber.e(e, "Failed to build event profiles map")
            return HashMap()
        }
    }

    fun locateEventUserProfilesList(daoSession: DaoSession, eventId: Long?, userIds: List<String>?): List<EventUserProfile> {
        try {
            val entryQuery = daoSession.eventDirectoryEntryDao.queryBuilder()
                .where(EventDirectoryEntryDao.Properties.Type.eq("Profile"))

            val profileQuery = daoSession.socialProfileDao.queryBuilder()
                .where(SocialProfileDao.Properties.Type.eq("Profile"))

            if (eventId != null) {
                entryQuery.where(EventDirectoryEntryDao.Properties.EventId.eq(eventId))
                profileQuery.where(SocialProfileDao.Properties.EventId.eq(eventId))
            }

            if (userIds != null) {
                entryQuery.where(EventDirectoryEntryDao.Properties.Id.`in`(userIds))
                profileQuery.where(SocialProfileDao.Properties.UserId.`in`(userIds))
            }

            val entries = entryQuery.list()
            val profiles = profileQuery.list()

            // Both lists are concatenated without merging, so a user present in both tables
            // appears twice. Sorting is by family name, then given name, organization and email
            // hash, with null keys first.
            return (entries.map { EventUserProfile(it) } + profiles.map { EventUserProfile(it) })
                .sortedWith(
                    compareBy<EventUserProfile> { it.profile.familyName }
                        .thenBy { it.profile.givenName }
                        .thenBy { it.profile.organization }
                        .thenBy { it.profile.emailHash }
                )
        } catch (e: Exception) {
            Timber.e(e, "Failed to build event profiles list")
            return ArrayList()
        }
    }

    /**
     * Returns message recipients for the event: profiles of either table that have messaging
     * enabled and are not the signed-in user. Favourites come first and the rest follow, each part
     * sorted the same way as the list above. With no account info, or on any failure, the list is
     * empty.
     */
    fun getMessageRecipientsForEvent(context: Context, daoSession: DaoSession, eventId: Long): List<EventUserProfile> {
        try {
            val accountInfo = ESAccountManager.getAccountInfo(context) ?: return ArrayList()
            // Favourites are looked up by email hash as keys of this map.
            val favs = ESAccountManager.favoriteEmailHashes

            val entries = daoSession.eventDirectoryEntryDao.queryBuilder()
                .where(
                    EventDirectoryEntryDao.Properties.EventId.eq(eventId),
                    EventDirectoryEntryDao.Properties.Type.eq("Profile"),
                    EventDirectoryEntryDao.Properties.MessagingOption.eq(true),
                    EventDirectoryEntryDao.Properties.Id.notEq(accountInfo.id)
                )
                .list()
                .map { EventUserProfile(it) }

            val profiles = daoSession.socialProfileDao.queryBuilder()
                .where(
                    SocialProfileDao.Properties.EventId.eq(eventId),
                    SocialProfileDao.Properties.Type.eq("Profile"),
                    SocialProfileDao.Properties.MessagingOption.eq(true),
                    SocialProfileDao.Properties.UserId.notEq(accountInfo.id)
                )
                .list()
                .map { EventUserProfile(it) }

            // Favorites first, then everyone else, each group sorted by name
            return (entries.filter { e -> favs.containsKey(e.profile.emailHash) } +
                    profiles.filter { p -> favs.containsKey(p.profile.emailHash) })
                .sortedWith(
                    compareBy<EventUserProfile> { it.profile.familyName }
                        .thenBy { it.profile.givenName }
                        .thenBy { it.profile.organization }
                        .thenBy { it.profile.emailHash }
                ) +
                    (entries.filter { e -> !favs.containsKey(e.profile.emailHash) } +
                            profiles.filter { p -> !favs.containsKey(p.profile.emailHash) })
                        .sortedWith(
                            compareBy<EventUserProfile> { it.profile.familyName }
                                .thenBy { it.profile.givenName }
                                .thenBy { it.profile.organization }
                                .thenBy { it.profile.emailHash }
                        )
        } catch (e: Exception) {
            Timber.e(e, "Failed to build recipients list")
            return ArrayList()
        }
    }

    /**
     * Each batch holds at most 998 ids plus the event id, so every delete binds at most 999
     * parameters. For 2000 ids that means batches of 998, 998 and 4, giving three delete
     * statements.
     */
    fun deleteEventDirectoryEntriesById(daoSession: DaoSession, eventId: Long, deletedIds: List<String>) {
        try {
            // Delete in batches to keep the number of query parameters bounded
            for (list in deletedIds.chunked(998)) {
                val builderDelete = daoSession.eventDirectoryEntryDao.queryBuilder()
                    .where(
                        EventDirectoryEntryDao.Properties.EventId.eq(eventId),
                        EventDirectoryEntryDao.Properties.Id.`in`(list)
                    )
                    .buildDelete()

                // forCurrentThread gives a query instance bound to the calling thread. Rows are
                // removed in the database only, so entities already loaded into the session cache
                // stay attached there.
                builderDelete.forCurrentThread().executeDeleteWithoutDetachingEntities()
            }
        } catch (e: Exception) {
            // No transaction spans the batches, so when a later batch fails the earlier ones
            // remain deleted.
            Timber.e(e, "Failed to deleted event directory entries")
        }
    }

    /**
     * Call this before appending the first item of a new group. It closes the previous group:
     * FIRST_IN_GROUP becomes ONLY_ITEM_IN_GROUP, MIDDLE_OF_GROUP becomes LAST_IN_GROUP, and other
     * types or an empty list are left as they are.
     */
    fun <T> terminatePreviousGroupIfNecessary(items: MutableList<GroupedListItem<T>>) {
        if (items.isNotEmpty()) {
            val li = items.last()
            if (li.type == GroupedListItemType.FIRST_IN_GROUP)
                li.type = GroupedListItemType.ONLY_ITEM_IN_GROUP
            else if (li.type == GroupedListItemType.MIDDLE_OF_GROUP)
                li.type = GroupedListItemType.LAST_IN_GROUP
        }
    }

    // Receiver form, as DashboardWidgetConfigurationActivity calls it; renamed on the JVM, where it
    // would clash with the plain form.
    @JvmName("terminateLastGroupIfNecessary")
    fun <T> MutableList<GroupedListItem<T>>.terminatePreviousGroupIfNecessary() = terminatePreviousGroupIfNecessary(this)

    /**
     * Turns a position type into view visibility. The top background shows on the first or only
     * item and the bottom background on the last or only item. The divider follows the first and
     * middle items, and the top padding precedes the middle and last items. Any other type hides
     * all four views.
     */
    fun setGroupedListItemViews(type: GroupedListItemType, backgroundTop: View, backgroundBottom: View, divider: View, topPadding: View) {
        when (type) {
            GroupedListItemType.ONLY_ITEM_IN_GROUP -> {
                backgroundTop.show()
                backgroundBottom.show()
                divider.hide()
                topPadding.hide()
            }
            GroupedListItemType.FIRST_IN_GROUP -> {
                backgroundTop.show()
                backgroundBottom.hide()
                divider.show()
                topPadding.hide()
            }
            GroupedListItemType.MIDDLE_OF_GROUP -> {
                backgroundTop.hide()
                backgroundBottom.hide()
                divider.show()
                topPadding.show()
            }
            GroupedListItemType.LAST_IN_GROUP -> {
                backgroundTop.hide()
                backgroundBottom.show()
                divider.hide()
                topPadding.show()
            }
            else -> {
                backgroundTop.hide()
                backgroundBottom.hide()
                divider.hide()
                topPadding.hide()
            }
        }
    }

    /**
     * When logged in and a token is available, its authToken is added as a query parameter, using
     * & if the URL already has a ? and ? otherwise. "page?a=1" becomes "page?a=1&token=abc". In
     * every other case the URL is returned unchanged.
     */
    fun appendGatewayToken(ctx: Context, url: String): String {
        var result = url

        if (ESAccountManager.isLoggedIn(ctx)) {
            ESAccountManager.getToken(ctx, true)?.let { token ->
                token.authToken?.let { at ->
                    result += if (result.contains("?"))
                        "&token=$at"
                    else
                        "?token=$at"
                }
            }
        }

        return result
    }

    /**
     * Virtual events use the event's zone only when the per-event setting is "EventTimeZone" and
     * the device zone otherwise; all other events use the event's zone. A null event zone falls
     * back to the device default in both branches.
     */
    fun getEventDisplayTimezone(ctx: Context, event: Event): TimeZone {
        return if (!event.timeDisplay.isNullOrBlank() && event.timeDisplay == "Virtual") {
            if (SettingsManager.getEventTimezoneDisplayPreference(ctx, event.id) == "EventTimeZone")
                event.timeZone ?: TimeZone.getDefault()
            else
                TimeZone.getDefault()
        } else {
            event.timeZone ?: TimeZone.getDefault()
        }
    }

    /**
     * Passing the instant makes the short name match whether daylight time is in force at that
     * moment, so one zone can give two labels across the year.
     */
    fun getTimeZoneLabel(timeZone: TimeZone, time: Date): String {
        return timeZone.getDisplayName(
            timeZone.inDaylightTime(time),
            TimeZone.SHORT
        )
    }

    /**
     * Reads the role rows for the event from the app-wide session; the set removes duplicate role
     * ids.
     */
    fun getUserRoles(eventId: Long): HashSet<String> {
        val result = HashSet<String>()
        for (r in ESApp.getInstance()!!.daoSession.userRoleDao.queryBuilder()
            .where(UserRoleDao.Properties.EventId.eq(eventId))
            .list()
        ) {
            result.add(r.roleId)
        }
        return result
    }

    /**
     * The status string picks the icon and tint, and any other status, null included, hides the
     * view. The three known statuses set only image and tint and leave the view's visibility as it
     * was.
     */
    fun configureContactlessInteractionStatusIcon(
        i: ContactlessInteraction,
        iv: ImageView,
        pendingColor: Int,
        successColor: Int,
        errorColor: Int
    ) {
        when (i.status) {
            "successful" -> {
                iv.setImageResource(R.drawable.cloud_done)
                iv.setColorFilter(successColor)
            }
            "unsent" -> {
                iv.setImageResource(R.drawable.cloud_upload)
                iv.setColorFilter(pendingColor)
            }
            "failed" -> {
                iv.setImageResource(R.drawable.cloud_error)
                iv.setColorFilter(errorColor)
            }
            else -> iv.hide()
        }
    }

    // Receiver form, as ExhibitorModeLeadDetailActivity calls it.
    @JvmName("configureStatusIconOf")
    fun ContactlessInteraction.configureContactlessInteractionStatusIcon(iv: ImageView, pendingColor: Int, successColor: Int, errorColor: Int) =
        configureContactlessInteractionStatusIcon(this, iv, pendingColor, successColor, errorColor)

    // Receiver forms, as FeedItemDetailFragment and CustomContentDetailFragment call them; renamed
    // on the JVM, where they would clash with the plain forms.
    @JvmName("eventDisplayTimezoneOf")
    fun Context.getEventDisplayTimezone(event: Event) = getEventDisplayTimezone(this, event)

    /**
     * Like the receiver forms above, each of these passes its receiver as the first argument to
     * the plain method of the same name, and the JvmName keeps the two apart for Java callers.
     */
    @JvmName("timeZoneLabelOf")
    fun TimeZone.getTimeZoneLabel(time: Date) = getTimeZoneLabel(this, time)

    @JvmName("htmlWithLimitedImageWidth")
    fun String.limitHtmlImageWidth() = limitHtmlImageWidth(this)

    @JvmName("htmlToSpanned")
    fun String?.fromHtml() = fromHtml(this)

    @JvmName("trimmed")
    fun CharSequence?.trim() = trim(this)

    /**
     * Encodes the payload as a 512 × 512 QR matrix and copies it pixel by pixel into an RGB_565
     * bitmap, with x as the outer loop and y as the inner, black for set modules and white
     * otherwise.
     */
    fun generateQRCodeBitmap(payload: String): Bitmap {
        val hints = HashMap<EncodeHintType, Any>()
        // A margin of zero removes the white border, so the code runs right to the bitmap's edges.
        hints.put(EncodeHintType.MARGIN, 0)

        val qrCodeWriter = QRCodeWriter()
        val bitMatrix = qrCodeWriter.encode(payload, BarcodeFormat.QR_CODE, 512, 512, hints)

        val bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.RGB_565)
        for (i in 0 until 512) {
            for (j in 0 until 512) {
                bitmap.setPixel(i, j, if (bitMatrix.get(i, j)) Color.BLACK else Color.WHITE)
            }
        }

        return bitmap
    }

    fun logDiagnosticEvent(ctx: Context, message: String) {
        // Nothing is recorded in production builds.
        if (ESApp.getInstance()!!.isProduction())
            return

        val org = ESApp.getInstance()!!.selectedOrg
        val evt = ESApp.getInstance()!!.selectedEvent
        val acct = ESAccountManager.getAccountInfo(ctx)

        // The row stores the selected organization, event and account ids, each of which may be
        // null, along with a fixed label and the current time.
        val e = DiagnosticEvent(
            null,
            org?.id,
            evt?.id,
            acct?.id,
            "onAPIRequestFailed",
            Date()
        )

        ESApp.getInstance()!!.daoSession.diagnosticEventDao.insert(e)
    }
}
