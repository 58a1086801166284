/*
 * Carries one event's directory entries with deleted ids, two custom labels, a version string and
 * a next-page URL.
 */
package com.telrerix.eventsential.model

class PackedDirectoryEntrySet(var eventId: Long, entries: List<PackedEventDirectoryEntry>, deletedIds: List<String>, var custom1Label: String?, var custom2Label: String?, var lastVersion: String?, var nextPageUrl: String?) {
    var entries: List<PackedEventDirectoryEntry> = entries
    var deletedIds: List<String> = deletedIds
}
