/*
 * Keeps the position-based column mapping and replaces only the header with seventeen titles.
 */
package com.telrerix.eventsential.model

import com.opencsv.bean.ColumnPositionMappingStrategy

/**
 * Writes an exhibitor lead's columns by position, under a readable header row.
 */
class ExhibitorLeadMappingStrategy : ColumnPositionMappingStrategy<ExhibitorLeadMapping>() {
    override fun generateHeader(bean: ExhibitorLeadMapping): Array<String> {
        // The base call sets the strategy up for writing; its header (none) is replaced.
        super.generateHeader(bean)
        // Titles match ExhibitorLeadMapping positions 0–16 one for one; a mismatch would shift
        // every title after it.
        return arrayOf("Given Name", "Family Name", "Title", "Organization", "Email Address",
            "Phone Number", "Website", "Address 1", "Address 2", "City", "Region", "Postal Code",
            "Country", "Custom 1", "Custom 2", "Notes", "Scanned On")
    }
}
