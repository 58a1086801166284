package com.telrerix.eventsential.model

import com.telrerix.eventsential.greendao.TenantSocialProfile

/**
 * Wrapper class that can hold an EventUserProfile or a TenantSocialProfile
 * and provide a single interface for code to retrieve a user ID.
 */
class SocialProfileContainer {
    val eventProfile: EventUserProfile?
    val orgProfile: TenantSocialProfile?
    val userId: String?

    /**
     * Exactly one profile is set; userId is taken from it here, and all three stay fixed
     * afterwards.
     */
    constructor(eventProfile: EventUserProfile) {
        this.eventProfile = eventProfile
        orgProfile = null
        userId = eventProfile.profile.id
    }

    constructor(orgProfile: TenantSocialProfile) {
        this.orgProfile = orgProfile
        eventProfile = null
        userId = orgProfile.userId
    }
}
