/*
 * Gathers messages with another user, that user's profile fields, and paging values; most fields
 * start null.
 */
package com.telrerix.eventsential.model

import com.telrerix.eventsential.greendao.Message

class PackedConversation {
    var eventId: Long? = null
    var tenantId: Long? = null
    var otherUserId: String? = null
    var currentThrough: Long? = null
    var nextPageUrl: String? = null
    /**
     * Starts as an empty list rather than null, so it can be filled without a null check.
     */
    var messages: ArrayList<Message> = ArrayList()
    var otherUserEmailHash: String? = null
    var otherUserFamilyName: String? = null
    var otherUserGivenName: String? = null
    var otherUserTitle: String? = null
    var otherUserOrganization: String? = null
    var otherUserPictureUrl: String? = null;
    var isOtherUserMessagingOption: Boolean = false
    var discontinuity: Long? = null
}
