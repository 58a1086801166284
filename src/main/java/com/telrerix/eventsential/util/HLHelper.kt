/*
 * Performs the two network calls behind the community profile screen. loadCommunityDetails
 * resolves a provider name to a community and caches its IAM key, after which the fragment can
 * load the profile through loadProfile. Each call does its network work on the caller's
 * dispatcher, then switches to the main thread to dismiss the loading dialog and touch the
 * fragment. parseCommunity turns the first response into an HLCommunity or null.
 */
package com.telrerix.eventsential.util

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.HLNetworkDelegate
import com.telrerix.eventsential.api.HLUserDataManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.fragment.HLProfileFragment
import com.telrerix.eventsential.fragment.dismissLoadingDialog
import com.telrerix.eventsential.model.HLCommunity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

/**
 * Network steps of the community (HL) profile screen. Both run on a background coroutine and hand
 * the result back to the fragment on the main thread.
 */
object HLHelper {
    /**
     * Looks up the community behind provider and caches its IAM key, then lets the fragment go on
     * to load the profile with it.
     */
    suspend fun loadCommunityDetails(context: Context, provider: String, fragment: HLProfileFragment) {
        val response = NetworkDelegate.getExternalIdentityProviderDetails(context, "HigherLogic", provider)
        // Anything short of success with a parsable string body leaves community null and takes
        // the error branch below. A missing name or IAM key also counts as failure.
        val community = if (response.success) parseCommunity(response.data as? String) else null
        // Caching happens before the switch to the main thread, so the key is already stored when
        // the fragment is called.
        community?.let { HLUserDataManager.setIamKeyCache(context, provider, it.iamKey) }
        withContext(Dispatchers.Main) {
            dismissLoadingDialog(fragment.fragmentManager)
            if (community == null) {
                Timber.e("Unable to load community details for provider $provider (${response.statusCode})")
                Extensions.toast(context, R.string.ErrorUnableToLoadProfile)
            } else {
                // The key is cached now, so this goes straight on to the profile.
                fragment.getCommunityDetails()
            }
        }
    }

    /**
     * Fetches the member's contact record; the stored community token is sent when there is one.
     */
    suspend fun loadProfile(context: Context, provider: String, iamKey: String, contactKey: String,
                            fragmentManager: FragmentManager?, fragment: HLProfileFragment) {
        val token = HLUserDataManager.getAuthToken(context, provider)
        val response = HLNetworkDelegate.getUserProfile(context, iamKey, contactKey, token)
        withContext(Dispatchers.Main) {
            dismissLoadingDialog(fragmentManager)
            if (!response.success) Timber.e("Unable to load community profile (${response.statusCode})")
            // Null data makes the fragment clear the person and show its error.
            fragment.parsePersonJson(if (response.success) response.data as? String else null)
            // setUpView runs on success and failure alike, after the person has been parsed or
            // cleared.
            fragment.setUpView()
        }
    }

    /**
     * Reads `{name, iamKey, logoURL, mainColor}`; name and iamKey are required.
     */
    fun parseCommunity(data: String?): HLCommunity? {
        return try {
            // A null body returns null at once, without logging. Malformed JSON throws and is
            // logged by the catch below.
            val json = JSONObject(data ?: return null)
            val name = Tools.optString(json, "name")
            val iamKey = Tools.optString(json, "iamKey")
            // Blank counts as missing, so a name of only spaces also yields null. logoURL may be
            // null, and a missing mainColor becomes 0.
            if (name.isNullOrBlank() || iamKey.isNullOrBlank()) null
            else HLCommunity(name, iamKey, Tools.optString(json, "logoURL"), json.optInt("mainColor"))
        } catch (e: Exception) {
            Timber.e(e, "Unable to parse community details")
            null
        }
    }
}
