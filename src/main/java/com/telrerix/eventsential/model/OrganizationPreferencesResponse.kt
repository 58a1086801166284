/*
 * Holds one organization's notification flag and its email and push frequency strings.
 */
package com.telrerix.eventsential.model

data class OrganizationPreferencesResponse (
    var organizationID: Long,
    var hasNotifications: Boolean,
    var emailNotificationFrequency: String,
    var pushNotificationFrequency: String
)
