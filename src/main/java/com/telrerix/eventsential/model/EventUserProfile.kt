package com.telrerix.eventsential.model

import com.telrerix.eventsential.greendao.EventDirectoryEntry
import com.telrerix.eventsential.greendao.SocialProfile

/**
 * A person in an event, from the event directory or from a social profile; either way it is read
 * as a directory entry.
 */
class EventUserProfile(val profile: EventDirectoryEntry, val isStub: Boolean = false) {
    // A profile known only from messages or posts is a stub, with no directory details.
    constructor(socialProfile: SocialProfile) : this(
        EventDirectoryEntry(
            socialProfile.userId, socialProfile.eventId, socialProfile.type, socialProfile.emailAddress,
            socialProfile.emailHash, socialProfile.givenName, socialProfile.familyName, socialProfile.title,
            socialProfile.organization, socialProfile.websiteUrl, socialProfile.phoneNumber,
            socialProfile.pictureUrl, socialProfile.bio, socialProfile.custom1, socialProfile.custom2,
            socialProfile.messagingOption, socialProfile.hideEmail, socialProfile.alternateIds, null,
            socialProfile.updatedOn
        ),
        socialProfile.isStub == true
    )
}
