/*
 * Extension functions that apply ProfilePreferencesActivity's network results. The two fetch
 * handlers copy values into the activity and refresh its controls, while the two upload handlers
 * only log. The response is the receiver, so a call reads as response.handle…(activity).
 */
package com.telrerix.eventsential.activity

import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.model.OrganizationPreferencesResponse
import timber.log.Timber

/**
 * The pull stored the participation record, so the controls are refilled from it.
 */
internal fun NetworkResponse.handleSocialParticipationStatus(activity: ProfilePreferencesActivity) {
    // On failure the controls keep whatever they showed before.
    if (success) {
        activity.updateSocialParticipationControls()
    } else {
        Timber.e("Failed to fetch social participation status: $statusCode")
    }
}

/**
 * A missing response (failed pull) leaves the organization preferences hidden as they were.
 */
internal fun OrganizationPreferencesResponse?.handleOrganizationPreferences(activity: ProfilePreferencesActivity) {
    if (this == null) {
        Timber.e("Failed to fetch organization preferences")
        return
    }
    // All three values are set on the activity before updateOrgPreferencesControls is called.
    // Calling it earlier would refresh the controls with partly old values.
    activity.orgHasNotifications = hasNotifications
    activity.orgEmailFrequency = emailNotificationFrequency
    activity.orgPushFrequency = pushNotificationFrequency
    activity.updateOrgPreferencesControls()
}

// The uploads change nothing on screen; a failure is only logged, and the next change sends the
// current values again.

internal fun NetworkResponse.handleSocialParticipationUpload() {
    if (success) Timber.v("Uploaded social participation") else Timber.e("Failed to upload social participation: $statusCode")
}

internal fun NetworkResponse.handleOrgPreferencesUpload() {
    if (success) Timber.v("Uploaded organization preferences") else Timber.e("Failed to upload organization preferences: $statusCode")
}
