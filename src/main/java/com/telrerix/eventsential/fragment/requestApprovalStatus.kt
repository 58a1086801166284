package com.telrerix.eventsential.fragment

import androidx.fragment.app.FragmentActivity

import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.api.ESAccountManager

/**
 * Re-reads the user's participation for the event from the API (stored locally on success); the
 * caller shows the result.
 */
internal fun requestApprovalStatus(ctx: FragmentActivity, eventId: Long): NetworkResponse =
        ESAccountManager.pullSocialParticipationFromAPI(ctx, eventId)
