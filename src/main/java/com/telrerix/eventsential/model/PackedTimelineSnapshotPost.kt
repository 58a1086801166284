package com.telrerix.eventsential.model

import com.telrerix.eventsential.greendao.TimelineSnapshotComment
import com.telrerix.eventsential.greendao.TimelineSnapshotLike
import com.telrerix.eventsential.greendao.TimelineSnapshotPost

/**
 * snapshotId may be null; comments and likes stay null until assigned.
 */
class PackedTimelineSnapshotPost(
    var snapshotId: Long?,
    var post: TimelineSnapshotPost
) {
    var comments: List<TimelineSnapshotComment>? = null
    var likes: List<TimelineSnapshotLike>? = null
    var visibleComments: Int = 0

    // Setter forms TimelineFragment calls; renamed on the JVM so they don't clash with the
    // properties' setters.
    @JvmName("assignComments")
    fun setComments(comments: List<TimelineSnapshotComment>?) {
        this.comments = comments
    }

    @JvmName("assignVisibleComments")
    fun setVisibleComments(visibleComments: Int) {
        this.visibleComments = visibleComments
    }
}
