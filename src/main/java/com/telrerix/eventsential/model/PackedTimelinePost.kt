package com.telrerix.eventsential.model

import com.telrerix.eventsential.greendao.TimelineComment
import com.telrerix.eventsential.greendao.TimelineLike
import com.telrerix.eventsential.greendao.TimelinePost

class PackedTimelinePost {
    var post: TimelinePost
    var comments: List<TimelineComment>? = null
    var likes: List<TimelineLike>? = null
    /**
     * Private, and set only through the four-argument constructor.
     */
    private var visibleComments: Int = 0

    /**
     * Leaves comments and likes null and visibleComments at 0.
     */
    constructor(post: TimelinePost) {
        this.post = post
    }

    constructor(post: TimelinePost, comments: List<TimelineComment>, likes: List<TimelineLike>, visibleComments: Int) {
        this.post = post
        this.comments = comments
        this.likes = likes
        this.visibleComments = visibleComments
    }
}
