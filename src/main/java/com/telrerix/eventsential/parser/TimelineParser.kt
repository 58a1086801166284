/*
 * Reads one page of an event timeline from a stream into a PackedTimelinePostSet with page
 * metadata, posts, the ids of removed posts and the profiles of everyone who appears.
 * readJsonStream drives the root, and readPost builds each post with readEventItem, readComment
 * and readProfile. Every profile found anywhere is routed through addProfile into one map shared
 * across the whole page, which is why readPost and readComment receive that map. Keys match
 * regardless of case, nulls are consumed and leave defaults, and unknown keys are skipped with
 * their whole value.
 */
package com.telrerix.eventsential.parser

import android.util.JsonReader
import android.util.JsonToken
import com.telrerix.eventsential.greendao.SocialProfile
import com.telrerix.eventsential.greendao.TimelineComment
import com.telrerix.eventsential.greendao.TimelineLike
import com.telrerix.eventsential.greendao.TimelinePost
import com.telrerix.eventsential.model.PackedTimelinePost
import com.telrerix.eventsential.model.PackedTimelinePostSet
import com.telrerix.eventsential.util.Tools
import timber.log.Timber
import java.io.IOException
import java.util.Date

/**
 * Streaming parser for a page of an event timeline: `{eventID, cursor, pageSize, discontinuity,
 * nextPageURL, removedPostIDs, posters, posts}`. Posts use the same keys as the dashboard's
 * timeline cards; every profile met in a post, comment or like is added to the posters.
 */
class TimelineParser {
    @Throws(IOException::class)
    fun readJsonStream(reader: JsonReader): PackedTimelinePostSet {
        val set = PackedTimelinePostSet()
        val posts: MutableList<PackedTimelinePost> = ArrayList()
        // Keyed by user id; the first profile seen for a user is kept.
        val posters = LinkedHashMap<String, SocialProfile>()
        // A set, so an id listed twice is kept once. The ids are handed to the caller as they are,
        // and no posts are filtered out here.
        val removedPostIds: MutableSet<String> = HashSet()
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            when {
                key.equals("eventID", ignoreCase = true) -> set.eventId = reader.nextLong()
                // cursor, pageSize and discontinuity are stored as sent; nothing here uses them to
                // decide on paging.
                key.equals("cursor", ignoreCase = true) -> set.cursor = reader.nextLong()
                key.equals("pageSize", ignoreCase = true) -> set.pageSize = reader.nextInt()
                key.equals("discontinuity", ignoreCase = true) -> set.discontinuity = reader.nextLong()
                key.equals("nextPageURL", ignoreCase = true) -> set.nextPageUrl = reader.nextString()
                key.equals("removedPostIDs", ignoreCase = true) -> {
                    reader.beginArray()
                    // nextString also accepts numbers and returns their text, so numeric ids are
                    // kept as digits.
                    while (reader.hasNext()) removedPostIds.add(reader.nextString())
                    reader.endArray()
                }
                key.equals("posters", ignoreCase = true) -> {
                    reader.beginArray()
                    // Because the first profile seen for a user is kept, key order decides which
                    // copy wins. If posters comes before posts, the top-level entries win; if
                    // posts comes first, profiles embedded in posts, comments and likes win.
                    while (reader.hasNext()) addProfile(posters, readProfile(reader))
                    reader.endArray()
                }
                key.equals("posts", ignoreCase = true) -> {
                    reader.beginArray()
                    while (reader.hasNext()) posts.add(readPost(reader, posters))
                    reader.endArray()
                }
                else -> {
                    Timber.w("Unrecognized key '$key' in root element; skipping")
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        set.posts = posts
        // values gives the profiles in the order each user was first seen, because the map is a
        // LinkedHashMap.
        set.posters = posters.values
        set.removedPostIds = removedPostIds
        return set
    }

    /**
     * Profiles with a null or blank userId are dropped, and a user already in the map keeps the
     * earlier profile. For example, adding u1, u2 and then u1 again leaves two entries, holding
     * the first u1.
     */
    private fun addProfile(posters: MutableMap<String, SocialProfile>, profile: SocialProfile) {
        val userId = profile.userId
        if (!userId.isNullOrBlank() && !posters.containsKey(userId)) posters[userId] = profile
    }

    /**
     * comments and likerIds stay null when their keys are absent or null, but become empty lists
     * when the arrays are empty. That lets callers tell "no data" from "no items".
     */
    @Throws(IOException::class)
    private fun readPost(reader: JsonReader, posters: MutableMap<String, SocialProfile>): PackedTimelinePost {
        // Built like the dashboard's timeline cards: not reported by this user until the user
        // reports it.
        val post = TimelinePost()
        post.hasBeenReportedByUser = false
        var comments: List<TimelineComment>? = null
        var likerIds: List<String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            when {
                key.equals("id", ignoreCase = true) -> post.id = reader.nextString()
                key.equals("eventID", ignoreCase = true) -> post.eventId = reader.nextLong()
                key.equals("posterID", ignoreCase = true) -> post.userId = reader.nextString()
                // posterID and poster both set userId, so whichever comes later in the object
                // wins. The poster object sets userId to its profile's userId even when that one
                // is unset.
                key.equals("poster", ignoreCase = true) -> {
                    val profile = readProfile(reader)
                    post.userId = profile.userId
                    addProfile(posters, profile)
                }
                key.equals("content", ignoreCase = true) -> post.content = reader.nextString()
                key.equals("photoURL", ignoreCase = true) -> post.photoUrl = reader.nextString()
                // eventItem is flattened into the post's eventItem fields instead of being kept as
                // its own entity.
                key.equals("eventItem", ignoreCase = true) -> readEventItem(reader, post)
                key.equals("postedOn", ignoreCase = true) -> post.postedOn = Tools.parseDateString(reader.nextString())
                key.equals("timestamp", ignoreCase = true) -> post.timestamp = reader.nextLong()
                key.equals("latestContentOn", ignoreCase = true) -> post.latestContentOn = Tools.parseDateString(reader.nextString())
                key.equals("commentsCount", ignoreCase = true) -> post.commentsCount = reader.nextInt()
                key.equals("likesCount", ignoreCase = true) -> post.likesCount = reader.nextInt()
                key.equals("likedByUser", ignoreCase = true) -> post.likedByUser = reader.nextBoolean()
                key.equals("isRemoved", ignoreCase = true) -> post.isRemoved = reader.nextBoolean()
                key.equals("comments", ignoreCase = true) -> {
                    val list = ArrayList<TimelineComment>()
                    reader.beginArray()
                    while (reader.hasNext()) list.add(readComment(reader, posters))
                    reader.endArray()
                    comments = list
                }
                key.equals("likers", ignoreCase = true) -> {
                    val ids = ArrayList<String>()
                    reader.beginArray()
                    while (reader.hasNext()) {
                        val profile = readProfile(reader)
                        // A liker without a userId gives no like and, through addProfile, no
                        // poster entry either.
                        profile.userId?.let { ids.add(it) }
                        addProfile(posters, profile)
                    }
                    reader.endArray()
                    likerIds = ids
                }
                else -> {
                    Timber.w("Unrecognized key '$key' in post; skipping")
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A comment that named its own postID keeps it; only blank ones take this post's id.
        val packed = PackedTimelinePost(post)
        // Comments and likes point at their post, whatever the key order was in the JSON.
        packed.comments = comments?.onEach { if (it.timelinePostId.isNullOrBlank()) it.timelinePostId = post.id }
        // One like per liker id, in array order, so a liker listed twice gives two likes.
        packed.likes = likerIds?.map { TimelineLike(null, post.id, it) }
        return packed
    }

    /**
     * Writes straight into the post and skips unknown keys without a warning.
     */
    @Throws(IOException::class)
    private fun readEventItem(reader: JsonReader, post: TimelinePost) {
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            when {
                key.equals("id", ignoreCase = true) -> post.eventItemId = reader.nextLong()
                key.equals("name", ignoreCase = true) -> post.eventItemName = reader.nextString()
                key.equals("type", ignoreCase = true) -> post.eventItemType = reader.nextString()
                else -> reader.skipValue()
            }
        }
        reader.endObject()
    }

    /**
     * Unlike readPost, an explicit posterID always wins. If poster comes first, its userId fills
     * the blank field and a later posterID overwrites it; if posterID comes first, the poster's
     * userId is ignored. The poster's profile is added to the shared map either way.
     */
    @Throws(IOException::class)
    private fun readComment(reader: JsonReader, posters: MutableMap<String, SocialProfile>): TimelineComment {
        val comment = TimelineComment()
        comment.hasBeenReportedByUser = false
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            when {
                key.equals("id", ignoreCase = true) -> comment.id = reader.nextString()
                key.equals("postID", ignoreCase = true) -> comment.timelinePostId = reader.nextString()
                key.equals("posterID", ignoreCase = true) -> comment.userId = reader.nextString()
                key.equals("poster", ignoreCase = true) -> {
                    val profile = readProfile(reader)
                    if (comment.userId.isNullOrBlank()) comment.userId = profile.userId
                    addProfile(posters, profile)
                }
                key.equals("content", ignoreCase = true) -> comment.content = reader.nextString()
                // Like the dashboard cards, a comment without a usable date is dated now.
                key.equals("postedOn", ignoreCase = true) -> comment.postedOn = Tools.parseDateString(reader.nextString(), null, Date())
                key.equals("isRemoved", ignoreCase = true) -> comment.isRemoved = reader.nextBoolean()
                else -> {
                    Timber.w("Unrecognized key '$key' in comment; skipping")
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return comment
    }

    /**
     * Reads a person the way Tools.parseProfile does: a stub event profile, updated now.
     */
    @Throws(IOException::class)
    private fun readProfile(reader: JsonReader): SocialProfile {
        // The defaults are set before the loop so that JSON values override them; updatedOn is the
        // time of parsing, not a time from the server.
        val p = SocialProfile()
        p.type = "Profile"
        p.messagingOption = false
        p.hideEmail = false
        p.isStub = true
        p.updatedOn = Date()
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            when {
                key.equals("userID", ignoreCase = true) -> {
                    // id receives the same text as userId, so whenever userID is given the
                    // profile's id equals its userId; without userID neither is assigned here.
                    p.userId = reader.nextString()
                    p.id = p.userId
                }
                key.equals("eventID", ignoreCase = true) -> p.eventId = reader.nextLong()
                key.equals("emailHash", ignoreCase = true) -> p.emailHash = reader.nextString()
                key.equals("givenName", ignoreCase = true) -> p.givenName = reader.nextString()
                key.equals("familyName", ignoreCase = true) -> p.familyName = reader.nextString()
                key.equals("title", ignoreCase = true) -> p.title = reader.nextString()
                key.equals("organization", ignoreCase = true) -> p.organization = reader.nextString()
                key.equals("pictureURL", ignoreCase = true) -> p.pictureUrl = reader.nextString()
                key.equals("messagingOption", ignoreCase = true) -> p.messagingOption = reader.nextBoolean()
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        return p
    }
}
