/*
 * Flattens an exhibitor lead into seventeen CSV columns, keeping the positions in step with
 * ExhibitorLeadMappingStrategy's header. fromLead copies the lead's fields straight across, nulls
 * included, so the export shows exactly what is stored. A column added here needs a matching
 * position and a matching header title. Existing positions must keep their numbers so the header
 * stays aligned.
 */
package com.telrerix.eventsential.model

import com.opencsv.bean.CsvBindByPosition
import com.telrerix.eventsential.greendao.ExhibitorLead
import java.util.Date

/**
 * The exported columns of one exhibitor lead, in CSV order.
 */
class ExhibitorLeadMapping(
    @field:CsvBindByPosition(position = 0) val givenName: String?,
    @field:CsvBindByPosition(position = 1) val familyName: String?,
    @field:CsvBindByPosition(position = 2) val title: String?,
    @field:CsvBindByPosition(position = 3) val organization: String?,
    @field:CsvBindByPosition(position = 4) val emailAddress: String?,
    @field:CsvBindByPosition(position = 5) val phoneNumber: String?,
    @field:CsvBindByPosition(position = 6) val websiteUrl: String?,
    @field:CsvBindByPosition(position = 7) val address1: String?,
    @field:CsvBindByPosition(position = 8) val address2: String?,
    @field:CsvBindByPosition(position = 9) val city: String?,
    @field:CsvBindByPosition(position = 10) val region: String?,
    @field:CsvBindByPosition(position = 11) val postalCode: String?,
    @field:CsvBindByPosition(position = 12) val country: String?,
    @field:CsvBindByPosition(position = 13) val custom1: String?,
    @field:CsvBindByPosition(position = 14) val custom2: String?,
    @field:CsvBindByPosition(position = 15) val notes: String?,
    @field:CsvBindByPosition(position = 16) val originatedOn: Date?
) {
    companion object {
        /**
         * Argument order follows positions 0 to 16; originatedOn goes last and appears under the
         * "Scanned On" header.
         */
        fun fromLead(lead: ExhibitorLead) = ExhibitorLeadMapping(
            lead.givenName, lead.familyName, lead.title, lead.organization, lead.emailAddress,
            lead.phoneNumber, lead.websiteUrl, lead.address1, lead.address2, lead.city, lead.region,
            lead.postalCode, lead.country, lead.custom1, lead.custom2, lead.notes, lead.originatedOn
        )
    }
}
