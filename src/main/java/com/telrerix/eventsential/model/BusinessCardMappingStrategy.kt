/*
 * Keeps the position-based column mapping and replaces only the header with ten titles for
 * positions 0–9.
 */
package com.telrerix.eventsential.model

import com.opencsv.bean.ColumnPositionMappingStrategy

/**
 * Writes the business card columns by position, under a readable header row.
 */
class BusinessCardMappingStrategy : ColumnPositionMappingStrategy<BusinessCard>() {
    override fun generateHeader(bean: BusinessCard): Array<String> {
        // The base call sets the strategy up for writing; its header (none) is replaced.
        super.generateHeader(bean)
        // Titles follow BusinessCard's positions 0–9 in order, so a column added or moved there
        // must also be added or moved here.
        return arrayOf("Name", "Given Name", "Family Name", "Title", "Organization", "Phone Number",
            "Email Address", "Website", "Notes", "Added On")
    }
}
