/*
 * Turns pending scans and stored leads into one kind of row with a name, title, organization and
 * timestamp. The private constructor is reached only through the two public ones, so exactly one
 * of pendingScan and lead is set. combine builds rows from both lists, filters, sorts, truncates,
 * then tags every row with its place in one group. Callers tell the row kinds apart by which
 * source is non-null.
 */
package com.telrerix.eventsential.model

import com.telrerix.eventsential.greendao.ContactlessInteraction
import com.telrerix.eventsential.greendao.ExhibitorLead
import java.util.Date

/**
 * One row of an exhibitor's lead list: either a scan still waiting to be uploaded or a lead the
 * server already holds.
 */
class ExhibitorLeadScanListItem private constructor(
    val pendingScan: ContactlessInteraction?,
    val lead: ExhibitorLead?,
    val name: String?,
    val title: String?,
    val organization: String?,
    val timestamp: Date?
) {
    /**
     * A pending scan has only its label and time, so title and organization stay null and a filter
     * can match it only by label.
     */
    constructor(pendingScan: ContactlessInteraction) :
            this(pendingScan, null, pendingScan.label, null, null, pendingScan.occurredOn)

    /**
     * Null name parts are dropped before joining, so a lead with only a family name gives "Smith"
     * with no leading space.
     */
    constructor(lead: ExhibitorLead) :
            this(null, lead, listOfNotNull(lead.givenName, lead.familyName).joinToString(" "),
                lead.title, lead.organization, lead.originatedOn)

    companion object {
        enum class SortMode {
            TIMESTAMP
        }

        /**
         * Merges pending scans and stored leads into one grouped list, newest first. filter keeps
         * rows whose name, title or organization contain it (ignoring case); limit caps the list.
         */
        fun combine(
            pendingScans: List<ContactlessInteraction>,
            leads: List<ExhibitorLead>,
            sortMode: SortMode,
            filter: String?,
            limit: Int?
        ): List<GroupedListItem<ExhibitorLeadScanListItem>> {
            // Pending scans come first; sortedByDescending is stable, so on equal timestamps a
            // pending scan stays above a lead.
            var items = pendingScans.map { ExhibitorLeadScanListItem(it) } + leads.map { ExhibitorLeadScanListItem(it) }
            // A null or whitespace-only filter keeps every row.
            if (!filter.isNullOrBlank()) {
                items = items.filter { item ->
                    listOf(item.name, item.title, item.organization).any { it?.contains(filter, true) == true }
                }
            }
            items = when (sortMode) {
                // Null timestamps compare lowest and so sort to the end.
                SortMode.TIMESTAMP -> items.sortedByDescending { it.timestamp }
            }
            // The limit is applied after sorting, so it keeps the newest rows; a limit of 0 gives
            // an empty list and a negative limit makes take throw.
            if (limit != null) items = items.take(limit)
            // The whole result is one group: three rows become FIRST, MIDDLE, LAST, one row
            // becomes ONLY_ITEM_IN_GROUP, and an empty list stays empty.
            return items.mapIndexed { i, item ->
                val type = when {
                    items.size == 1 -> GroupedListItemType.ONLY_ITEM_IN_GROUP
                    i == 0 -> GroupedListItemType.FIRST_IN_GROUP
                    i == items.size - 1 -> GroupedListItemType.LAST_IN_GROUP
                    else -> GroupedListItemType.MIDDLE_OF_GROUP
                }
                GroupedListItem(type, item)
            }
        }
    }
}
