/*
 * Persists app-wide, per-event and per-organization settings in a single private SharedPreferences
 * file, with a getter and setter pair for each setting. Every method opens that file by name
 * through the passed Context, so the object itself keeps no state and calls can come in any order.
 * Per-entity settings build their key by joining a base key constant with an id, so each event,
 * tenant, org or conversation gets its own entry. Reads return a fixed default when a key is
 * absent, and the later methods also catch exceptions, log them with Timber and return a fallback.
 * Most writes use apply(), which persists in the background, while setInstallReferrer and
 * clearAllData use commit().
 */
package com.telrerix.eventsential.util

import android.content.Context

import java.util.HashSet
import java.util.UUID

import timber.log.Timber

/**
 * Holds nothing but the key constants, and each call reaches the preferences file through the
 * Context it is given, which is why every method takes one.
 */
object SettingsManager {
    /**
     * Each constant's value, not its name, is the key written to disk, so changing a value leaves
     * entries stored under the old key unread. For instance, lastViewedOrgMenuItemKey and
     * lastViewedEventMenuItemKey store under strings worded differently from their names.
     */
    private const val preferencesFilename = "palermo"
    private const val installationIdKey = "INSTALLATIONID"
    private const val campaignTrackingReferrerKey = "CAMPAIGNTRACKINGREFERRER"
    private const val lastViewedTenantKey = "LASTVIEWEDTENANT"
    private const val lastViewedTenantNameKey = "LASTVIEWEDTENANTNAME"
    private const val lastViewedEventKey = "LASTVIEWEDEVENT"
    private const val lastViewedOrgMenuItemKey = "LASTVIEWEDORGFRAGMENT"
    private const val lastViewedEventMenuItemKey = "LASTVIEWEDFRAGMENT"
    private const val lastUpdatedOrgCatalogKey = "LASTUPDATEDORGCATALOG"
    private const val lastCheckedForAppUpdatesKey = "LASTNOTIFIEDOFAPPUPDATE"
    private const val lastCheckedAllMessagesKey = "LASTCHECKEDMESSAGES"
    private const val lastOutgoingMessageKey = "LASTOUTGOINGMESSAGE"
    private const val pendingTimelinePostsKey = "PENDINGTIMELINEPOSTS"
    /**
     * The flags from here down to the maps flag are plain booleans read with a default of false.
     * On a fresh install, or after clearAllData, each one reads false until its setter stores
     * true.
     */
    private const val hasSentAnalyticsForSelectedOrgsForES2018_4_Key =
        "HASSENTANALYTICSFORES20184"
    private const val hasResetEventDataForES2019_4_Key = "HASRESETEVENTDATAFORES20194"
    private const val hasResetEventDataForES2020_2_Key = "HASRESETEVENTDATAFORES20202"
    private const val hasResetOrgContentForES2020_2_Key = "HASRESETORGCONTENTFORES20202"
    private const val hasResetOrgAlertsForES2021_6_Key = "HASRESETORGALERTSFORES20216"
    private const val hasRedownloadedMapsForES2022_v3_2_Key = "HASREDOWNLOADEDMAPSFORES2022V32"
    /**
     * These two base keys are used as suffixes after an org id, while the other per-entity keys
     * are prefixes before the id.
     */
    private const val orgAccountLinkAlertStatusKey = "ORGACCOUNTLINKALERTSTATUS"
    private const val orgAccountLinkAlertPromptKey = "ORGACCOUNTLINKALERTPROMPT"
    private const val eventTimezoneDisplayKey = "EVENTTIMEZONEPREF"
    private const val userMustReloginKey = "USERMUSTRELOGIN"
    private const val shouldShowExactAlarmsPromptKey = "SHOULDSHOWEXACTALARMSPROMPT"
    private const val sessionRemindersEnabledKey = "SESSIONREMINDERSENABLED"

    /**
     * Creates the id lazily. The first call stores a random UUID with a platform suffix and
     * returns the string it just built, so the caller has the value even before the background
     * apply() reaches disk. Later calls read it back, and the ?: "" only guards the nullable
     * return type of getString. After clearAllData the key is gone, so the next call yields a new
     * id.
     */
    fun getInstallationId(context: Context): String {
        val sharedPreferences =
            context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
        if (!sharedPreferences.contains(installationIdKey)) {
            val installationId =
                UUID.randomUUID().toString() + "; Android" // e.g. "ca5446-adf-ada-adf; Android"
            sharedPreferences.edit().putString(installationIdKey, installationId).apply()
            return installationId
        }
        return sharedPreferences.getString(installationIdKey, "") ?: ""
    }

    /**
     * A null tenantId is stored as 0, so getLastViewedTenant returns 0 for a null, for a tenant
     * that was never set and for a real id of 0, and callers cannot tell these apart.
     */
    fun setLastViewedTenant(context: Context, tenantId: Long?) {
        val sharedPreferences =
            context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putLong(lastViewedTenantKey, tenantId ?: 0)
        editor.apply()
    }

    fun getLastViewedTenant(context: Context): Long {
        return context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
            .getLong(lastViewedTenantKey, 0)
    }

    /**
     * Passing null for tenantName makes the SharedPreferences editor remove the key, so
     * getLastViewedTenantName then returns its null default.
     */
    fun setLastViewedTenantName(context: Context, tenantName: String?) {
        val sharedPreferences =
            context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString(lastViewedTenantNameKey, tenantName)
        editor.apply()
    }

    fun getLastViewedTenantName(context: Context): String? {
        return context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
            .getString(lastViewedTenantNameKey, null)
    }

    /**
     * Follows the same null-to-0 rule as setLastViewedTenant, so getLastViewedEvent returns 0 when
     * no event has been stored.
     */
    fun setLastViewedEvent(context: Context, eventId: Long?) {
        val sharedPreferences =
            context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putLong(lastViewedEventKey, eventId ?: 0)
        editor.apply()
    }

    fun getLastViewedEvent(context: Context): Long {
        return context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
            .getLong(lastViewedEventKey, 0)
    }

    fun setLastViewedEventMenuItem(context: Context, eventId: Long, href: String?) {
        val sharedPreferences =
            context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        // The key is the base key, a hyphen and the event id. For example, eventId 42 gives
        // "LASTVIEWEDFRAGMENT-42", so each event remembers its own href.
        editor.putString("$lastViewedEventMenuItemKey-$eventId", href)
        editor.apply()
    }

    fun getLastViewedEventMenuItem(context: Context, eventId: Long): String? {
        return context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
            .getString("$lastViewedEventMenuItemKey-$eventId", null)
    }

    fun setLastViewedOrgMenuItem(context: Context, tenantId: Long, menuItemId: Long) {
        val sharedPreferences =
            context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        // Keyed per tenant like the event menu item: tenantId 3 gives "LASTVIEWEDORGFRAGMENT-3".
        // getLastViewedOrgMenuItem returns 0 for a tenant with no stored item.
        editor.putLong("$lastViewedOrgMenuItemKey-$tenantId", menuItemId)
        editor.apply()
    }

    fun getLastViewedOrgMenuItem(context: Context, tenantId: Long): Long {
        return context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
            .getLong("$lastViewedOrgMenuItemKey-$tenantId", 0)
    }

    /**
     * This timestamp, like the catalog and app-update ones below, is stored exactly as given. Its
     * getter returns 0L when nothing has been stored.
     */
    fun setLastCheckedAllMessagesTimestamp(context: Context, timeInMillis: Long) {
        val sharedPreferences =
            context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putLong(lastCheckedAllMessagesKey, timeInMillis)
        editor.apply()
    }

    fun getLastCheckedAllMessagesTimestamp(context: Context): Long {
        return context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
            .getLong(lastCheckedAllMessagesKey, 0L)
    }

    fun setLastOutgoingMessageTimestamp(
        context: Context,
        eventId: Long?,
        otherPartyId: String,
        timeInMillis: Long
    ) {
        val sharedPreferences =
            context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        // Keyed by both the event and the other party, joined with underscores. For example,
        // eventId 7 and otherPartyId "u1" give "LASTOUTGOINGMESSAGE_7_u1". A null eventId is
        // rendered by the string template as "null", giving "LASTOUTGOINGMESSAGE_null_u1".
        editor.putLong("${lastOutgoingMessageKey}_${eventId}_$otherPartyId", timeInMillis)
        editor.apply()
    }

    fun getLastOutgoingMessageTimestamp(
        context: Context,
        eventId: Long?,
        otherPartyId: String
    ): Long {
        // Must be called with the same eventId and otherPartyId as the setter to reach the same
        // key; any other pair reads the 0L default.
        return context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
            .getLong("${lastOutgoingMessageKey}_${eventId}_$otherPartyId", 0L)
    }

    fun setLastUpdatedOrgCatalog(context: Context, timeInMillis: Long) {
        val sharedPreferences =
            context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putLong(lastUpdatedOrgCatalogKey, timeInMillis)
        editor.apply()
    }

    fun getLastUpdatedOrgCatalog(context: Context): Long {
        return context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
            .getLong(lastUpdatedOrgCatalogKey, 0L)
    }

    fun setLastCheckedForAppUpdates(context: Context, timeInMillis: Long) {
        val sharedPreferences =
            context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putLong(lastCheckedForAppUpdatesKey, timeInMillis)
        editor.apply()
    }

    fun getLastCheckedForAppUpdates(context: Context): Long {
        return context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
            .getLong(lastCheckedForAppUpdatesKey, 0L)
    }

    fun setHasRedownloadedMapsForES_2022_v3_2(context: Context, hasRedownloadedMaps: Boolean) {
        val sharedPreferences =
            context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean(hasRedownloadedMapsForES2022_v3_2_Key, hasRedownloadedMaps)
        editor.apply()
    }

    fun getHasRedownloadedMapsForES_2022_v3_2(context: Context): Boolean {
        return context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
            .getBoolean(hasRedownloadedMapsForES2022_v3_2_Key, false)
    }

    fun setHasSentAnalyticsForSelectedOrgsForES2018_4(
        context: Context,
        hasSent: Boolean
    ) {
        val sharedPreferences =
            context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean(
            hasSentAnalyticsForSelectedOrgsForES2018_4_Key,
            hasSent
        )
        editor.apply()
    }

    fun getHasSentAnalyticsForSelectedOrgsForES2018_4(context: Context): Boolean {
        return context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
            .getBoolean(hasSentAnalyticsForSelectedOrgsForES2018_4_Key, false)
    }

    fun setHasResetEventDataForES_2019_4(context: Context, hasResetData: Boolean) {
        val sharedPreferences =
            context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean(hasResetEventDataForES2019_4_Key, hasResetData)
        editor.apply()
    }

    fun getHasResetEventDataForES_2019_4(context: Context): Boolean {
        return context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
            .getBoolean(hasResetEventDataForES2019_4_Key, false)
    }

    fun setHasResetEventDataForES_2020_2(context: Context, hasResetData: Boolean) {
        val sharedPreferences =
            context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean(hasResetEventDataForES2020_2_Key, hasResetData)
        editor.apply()
    }

    fun getHasResetEventDataForES_2020_2(context: Context): Boolean {
        return context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
            .getBoolean(hasResetEventDataForES2020_2_Key, false)
    }

    fun setHasResetOrgContentForES_2020_2(context: Context, hasResetData: Boolean) {
        val sharedPreferences =
            context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean(hasResetOrgContentForES2020_2_Key, hasResetData)
        editor.apply()
    }

    fun getHasResetOrgContentForES_2020_2(context: Context): Boolean {
        return context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
            .getBoolean(hasResetOrgContentForES2020_2_Key, false)
    }

    fun setHasResetOrgAlertsForES_2021_6(context: Context, hasResetData: Boolean) {
        val sharedPreferences =
            context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean(hasResetOrgAlertsForES2021_6_Key, hasResetData)
        editor.apply()
    }

    fun getHasResetOrgAlertsForES_2021_6(context: Context): Boolean {
        return context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
            .getBoolean(hasResetOrgAlertsForES2021_6_Key, false)
    }

    fun setPendingTimelinePostIds(
        context: Context,
        eventId: Long?,
        pendingTimelinePostIds: Set<String>
    ) {
        val sharedPreferences =
            context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        // The key is the base key, an underscore and the event id, such as
        // "PENDINGTIMELINEPOSTS_12", and a null eventId becomes "_null". The given set replaces
        // any earlier set stored for that event.
        editor.putStringSet("${pendingTimelinePostsKey}_$eventId", pendingTimelinePostIds)
        editor.apply()
    }

    fun getPendingTimelinePostIds(context: Context, eventId: Long?): Set<String> {
        val sharedPreferences =
            context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
        // Reads with an empty set as the default, so an event with no pending posts yields an
        // empty set.
        val ret = sharedPreferences.getStringSet(
            "${pendingTimelinePostsKey}_$eventId",
            HashSet<String>()
        )
        // Copies into a new HashSet because Android documents that the set returned by
        // getStringSet must not be modified. Callers can change the copy freely, but must pass it
        // back through setPendingTimelinePostIds for the changes to persist.
        return HashSet(ret)
    }

    fun setInstallReferrer(context: Context, referrer: String) {
        try {
            // Writes with commit(), so the value is on disk when this returns. The Boolean result
            // of commit() is not checked, and any exception is only logged.
            context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE).edit()
                .putString(campaignTrackingReferrerKey, referrer)
                .commit()
        } catch (e: Exception) {
            Timber.e(e, "Exception caught in PreferencesManager.setInstallReferrer()")
        }
    }

    /**
     * Returns null both when no referrer is stored and when the read throws.
     */
    fun getInstallReferrer(context: Context): String? {
        return try {
            context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
                .getString(campaignTrackingReferrerKey, null)
        } catch (e: Exception) {
            Timber.e(e, "Exception caught in PreferencesManager.getInstallReferrer()")
            null
        }
    }

    /**
     * Removes only the referrer key, in the background via apply(); all other settings are kept.
     */
    fun clearInstallReferrer(context: Context) {
        try {
            context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE).edit()
                .remove(campaignTrackingReferrerKey).apply()
        } catch (e: Exception) {
            Timber.e(e, "Exception caught in PreferencesManager.clearInstallReferrer()")
        }
    }

    fun setOrgAccountLinkAlertStatus(
        context: Context,
        orgId: Long,
        active: Boolean
    ) {
        try {
            val sharedPreferences =
                context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            // Here the org id comes first: orgId 5 gives "5_ORGACCOUNTLINKALERTSTATUS".
            editor.putBoolean("${orgId}_$orgAccountLinkAlertStatusKey", active)
            editor.apply()
        } catch (e: Exception) {
            Timber.e(
                e,
                "Exception caught in PreferencesManager.setOrgAccountLinkAlertStatus()"
            )
        }
    }

    /**
     * An org with no stored status is treated as active, since both the missing-key default and
     * the exception fallback are true.
     */
    fun getOrgAccountLinkAlertStatus(context: Context, orgId: Long): Boolean {
        return try {
            context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
                .getBoolean("${orgId}_$orgAccountLinkAlertStatusKey", true)
        } catch (e: Exception) {
            Timber.e(e, "Exception caught in PreferencesManager.setOrgAccountLinkAlertStatus()")
            true
        }
    }

    fun setHasShownOrgAccountLinkPrompt(
        context: Context,
        orgId: Long,
        hasShown: Boolean
    ) {
        try {
            val sharedPreferences =
                context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putBoolean(
                "${orgId}_$orgAccountLinkAlertPromptKey", hasShown
            )
            editor.apply()
        } catch (e: Exception) {
            Timber.e(
                e,
                "Exception caught in PreferencesManager.setHasShownOrgAccountLinkPrompt()"
            )
        }
    }

    /**
     * An unset key reads false, so the prompt counts as not yet shown. If the read throws, the
     * method returns true, which treats the prompt as already shown.
     */
    fun hasShownOrgAccountLinkPrompt(context: Context, orgId: Long): Boolean {
        return try {
            context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
                .getBoolean("${orgId}_$orgAccountLinkAlertPromptKey", false)
        } catch (e: Exception) {
            Timber.e(
                e, "Exception caught in PreferencesManager.hasShownOrgAccountLinkPrompt()"
            )
            true
        }
    }

    /**
     * timeDisplay is stored as any string; nothing here checks it against the "EventTimeZone"
     * value that the getter uses as its default.
     */
    fun setEventTimezoneDisplayPreference(context: Context, eventId: Long, timeDisplay: String) {
        try {
            val preferencesManager =
                context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
            val editor = preferencesManager.edit()
            editor.putString("${eventTimezoneDisplayKey}_$eventId", timeDisplay)
            editor.apply()
        } catch (e: Exception) {
            Timber.e(
                e, "Exception caught in PreferencesManager.setEventTimezoneDisplayPreference()"
            )
        }
    }

    /**
     * Returns "EventTimeZone" when no choice is stored, when the stored value comes back null, or
     * when the read throws, so the result is never null.
     */
    fun getEventTimezoneDisplayPreference(context: Context, eventId: Long): String {
        return try {
            context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
                .getString("${eventTimezoneDisplayKey}_$eventId", "EventTimeZone")
                ?: "EventTimeZone"
        } catch (e: Exception) {
            Timber.e(
                e, "Exception caught in PreferencesManager.getEventTimezoneDisplayPreference()"
            )
            "EventTimeZone"
        }
    }

    /**
     * Uses contains() because getEventTimezoneDisplayPreference returns the same default string
     * whether or not a value was stored. This tells an explicitly saved "EventTimeZone" apart from
     * no choice at all, and it returns false on error.
     */
    fun hasSetEventTimezoneDisplayPreference(context: Context, eventId: Long): Boolean {
        return try {
            context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
                .contains("${eventTimezoneDisplayKey}_$eventId")
        } catch (e: Exception) {
            Timber.e(
                e,
                "Exception caught in PreferencesManager.hasSetEventTimezoneDisplayPreference()"
            )
            false
        }
    }

    /**
     * Reads the current flag first and writes only when the value changes, so
     * Tools.logDiagnosticEvent runs once per real transition. For example, two calls with true log
     * and write on the first call, and the second only logs at verbose level. The source text
     * appears in the info log line either way.
     */
    fun setUserMustRelogin(context: Context, enabled: Boolean, source: String?) {
        try {
            Timber.i("setUserMustRelogin($enabled) from $source")
            val previousValue = getUserMustRelogin(context)
            if (previousValue != enabled) {
                Tools.logDiagnosticEvent(context, "setUserMustRelogin($enabled) [$source]")
                context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE).edit()
                    .putBoolean(userMustReloginKey, enabled).apply()
            } else {
                Timber.v(
                    "userMustRelogin value is already set to $previousValue, " +
                            "so not setting it again."
                )
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception caught in PreferencesManager.setUserMustRelogin()")
        }
    }

    /**
     * Also called by setUserMustRelogin to detect a change. A missing key and a failed read both
     * give false.
     */
    @Suppress("WeakerAccess")
    fun getUserMustRelogin(context: Context): Boolean {
        return try {
            context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
                .getBoolean(userMustReloginKey, false)
        } catch (e: Exception) {
            Timber.e(e, "Exception caught in PreferencesManager.getUserMustRelogin()")
            false
        }
    }

    /**
     * A missing key gives true, so the prompt shows until setShouldShowExactAlarmsPrompt stores
     * false. A failed read gives false, which hides it.
     */
    fun getShouldShowExactAlarmsPrompt(context: Context): Boolean {
        return try {
            context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
                .getBoolean(shouldShowExactAlarmsPromptKey, true)
        } catch (e: Exception) {
            Timber.e(e, "Exception caught in PreferencesManager.getShouldShowExactAlarmsPrompt()")
            false
        }
    }

    fun setShouldShowExactAlarmsPrompt(context: Context, shouldShow: Boolean) {
        try {
            val sharedPreferences =
                context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putBoolean(shouldShowExactAlarmsPromptKey, shouldShow)
            editor.apply()
        } catch (e: Exception) {
            Timber.e(e, "Exception caught in PreferencesManager.setShouldShowExactAlarmsPrompt()")
        }
    }

    /**
     * Uses a per-event key: eventId 9 gives "SESSIONREMINDERSENABLED_9". Reminders count as
     * enabled until they are turned off, but a failed read returns false.
     */
    fun getSessionRemindersEnabled(context: Context, eventId: Long): Boolean {
        return try {
            context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
                .getBoolean("${sessionRemindersEnabledKey}_$eventId", true)
        } catch (e: Exception) {
            Timber.e(e, "Exception caught in PreferencesManager.getSessionRemindersEnabled()")
            false
        }
    }

    fun setSessionRemindersEnabled(context: Context, eventId: Long, enabled: Boolean) {
        try {
            val sharedPreferences =
                context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putBoolean("${sessionRemindersEnabledKey}_$eventId", enabled)
            editor.apply()
        } catch (e: Exception) {
            Timber.e(e, "Exception caught in PreferencesManager.setSessionRemindersEnabled()")
        }
    }

    // Removes every stored preference, synchronously.
    fun clearAllData(context: Context) {
        // Reset everything
        val sharedPreferences =
            context.getSharedPreferences(preferencesFilename, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        // Clearing wipes every key in the file, including the installation id and all per-event
        // and per-org entries. Afterwards getInstallationId creates a fresh id and each getter
        // falls back to its default, and the Boolean result of commit() is not checked.
        editor.clear()
        editor.commit()
    }
}
