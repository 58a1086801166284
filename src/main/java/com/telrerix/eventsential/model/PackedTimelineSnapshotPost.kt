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
}
