/*
 * Wraps one required timeline post with optional comment and like lists and a private
 * visible-comment count; the lists stay null and the count stays zero unless they are set.
 */
package com.telrerix.eventsential.model

import com.telrerix.eventsential.greendao.TimelineComment
import com.telrerix.eventsential.greendao.TimelineLike
import com.telrerix.eventsential.greendao.TimelinePost

class PackedTimelinePost {
    var post: TimelinePost
    var comments: List<TimelineComment>? = null
    var likes: List<TimelineLike>? = null
    /**
     * Only the four-argument constructor writes this, so a post built with the one-argument
     * constructor keeps a count of zero.
     */
    private var visibleComments: Int = 0

    // Setter forms DashboardFragment calls; renamed on the JVM so they don't clash with the
    // properties' setters.
    @JvmName("assignComments")
    fun setComments(comments: List<TimelineComment>?) {
        this.comments = comments
    }

    @JvmName("assignLikes")
    fun setLikes(likes: List<TimelineLike>?) {
        this.likes = likes
    }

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
