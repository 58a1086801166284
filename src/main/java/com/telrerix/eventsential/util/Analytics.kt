/*
 * Gives each analytics screen view and user action its own entry point, so callers pass only the
 * organization, event and extra fields that name needs. Every public method forwards to logView or
 * logEvent with a fixed name. Both meet in log, which formats one info line through Timber. No
 * state is kept, so the methods can be called in any order.
 */
package com.telrerix.eventsential.util

import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.Tenant
import timber.log.Timber

/**
 * Screen views (logView_) and user actions (logEvent_) for analytics. The analytics service is
 * outside this code, so each call is written to the log with the organization and event it
 * concerns.
 */
object Analytics {

    fun logView_aboutThisApp(org: Tenant?, event: Event?) = logView("aboutThisApp", org, event)

    fun logView_announcements(org: Tenant?, event: Event?) = logView("announcements", org, event)

    fun logView_community(org: Tenant?, event: Event?) = logView("community", org, event)

    /**
     * The id becomes an extra id=value field after the org and event ids. A null id prints as
     * id=null.
     */
    fun logView_contentFeed(org: Tenant?, event: Event?, id: Long?) = logView("contentFeed", org, event, "id" to id)

    /**
     * Only the organization is known here, so event is passed as null and logs as event=null.
     */
    fun logView_conversationDetailForBologna(org: Tenant?) = logView("conversationDetailForBologna", org, null)

    fun logView_conversationDetailForEvent(event: Event?) = logView("conversationDetailForEvent", null, event)

    fun logView_conversationPeopleForBologna(org: Tenant?) = logView("conversationPeopleForBologna", org, null)

    fun logView_conversationPeopleForEvent(event: Event?) = logView("conversationPeopleForEvent", null, event)

    fun logView_conversationsWithPersonForBologna(org: Tenant?) =
        logView("conversationsWithPersonForBologna", org, null)

    /**
     * Both extras are written in this order, e.g. title=Speakers listId=7, and nulls print as
     * null.
     */
    fun logView_customList(org: Tenant?, event: Event?, title: String?, listId: String?) =
        logView("customList", org, event, "title" to title, "listId" to listId)

    fun logView_dashboard(event: Event?) = logView("dashboard", null, event)

    fun logView_directory(event: Event?) = logView("directory", null, event)

    fun logView_eventDetails(event: Event?) = logView("eventDetails", null, event)

    fun logView_exhibitors(event: Event?) = logView("exhibitors", null, event)

    fun logView_help(org: Tenant?, event: Event?) = logView("help", org, event)

    fun logView_help_appTipsItem(org: Tenant?, event: Event?, itemNumber: String?) =
        logView("help_appTipsItem", org, event, "item" to itemNumber)

    fun logView_htmlContent(org: Tenant?, event: Event?, id: Long?) = logView("htmlContent", org, event, "id" to id)

    fun logView_maps(event: Event?) = logView("maps", null, event)

    fun logView_schedule(event: Event?) = logView("schedule", null, event)

    fun logView_speakers(event: Event?) = logView("speakers", null, event)

    fun logView_timeline(event: Event?) = logView("timeline", null, event)

    fun logView_timeline_commenting(event: Event?) = logView("timeline_commenting", null, event)

    fun logView_timeline_posting(event: Event?) = logView("timeline_posting", null, event)

    fun logView_twitter(org: Tenant?, event: Event?) = logView("twitter", org, event)

    /**
     * User actions go through logEvent, so their log line reads "event" where screen views read
     * "view".
     */
    fun logEvent_activity_event_added_preview_code(event: Event?) =
        logEvent("activity_event_added_preview_code", null, event)

    fun logEvent_event_entered(event: Event?) = logEvent("event_entered", null, event)

    fun logEvent_event_selected(event: Event?) = logEvent("event_selected", null, event)

    fun logEvent_memberCentric_launched(org: Tenant?, event: Event?, appName: String?) =
        logEvent("memberCentric_launched", org, event, "app" to appName)

    fun logEvent_organization_entered(org: Tenant?) = logEvent("organization_entered", org, null)

    fun logEvent_organization_events_list_opened(org: Tenant?) = logEvent("organization_events_list_opened", org, null)

    fun logEvent_organization_selected(org: Tenant?) = logEvent("organization_selected", org, null)

    fun logEvent_shared_content(org: Tenant?, event: Event?, contentType: String?, format: String?) =
        logEvent("shared_content", org, event, "content" to contentType, "format" to format)

    /**
     * The vararg lets each caller add any number of key/value pairs. They reach log as an array,
     * which is empty when none are given.
     */
    private fun logView(name: String, org: Tenant?, event: Event?, vararg details: Pair<String, Any?>) =
        log("view", name, org, event, details)

    private fun logEvent(name: String, org: Tenant?, event: Event?, vararg details: Pair<String, Any?>) =
        log("event", name, org, event, details)

    /**
     * With org id 3, event id 12 and details ("id" to 5), a view named contentFeed logs "Analytics
     * view contentFeed: org=3 event=12 id=5". Each extra brings its own leading space, so with no
     * details the line ends right after the event id.
     */
    private fun log(kind: String, name: String, org: Tenant?, event: Event?, details: Array<out Pair<String, Any?>>) {
        val extra = details.joinToString("") { (key, value) -> " $key=$value" }
        Timber.i("Analytics $kind $name: org=${org?.id} event=${event?.id}$extra")
    }
}
