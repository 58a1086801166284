/*
 * Records a session's child and selected-child counts, and reports true only when a count is
 * strictly above zero.
 */
package com.telrerix.eventsential.model

class SessionRelationshipInfo(var sessionId: Long, private var childSessions: Long, private var selectedChildSessions: Long, private var parentSessionName: String) {
    fun hasChildSessions(): Boolean {
        return childSessions > 0
    }

    fun hasSelectedChildSessions(): Boolean {
        return selectedChildSessions > 0
    }
}
