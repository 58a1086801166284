/*
 * Carries one page of timeline posts for an event, with their posters, removed post IDs and paging
 * values; all fields are nullable and start as null.
 */
package com.telrerix.eventsential.model

import com.telrerix.eventsential.greendao.SocialProfile

class PackedTimelinePostSet {
    var eventId: Long? = null
    var cursor: Long? = null
    var pageSize: Int? = null
    var posts: Collection<PackedTimelinePost>? = null
    var posters: Collection<SocialProfile>? = null
    var removedPostIds: Set<String>? = null
    var discontinuity: Long? = null
    var nextPageUrl: String? = null
}
