package com.telrerix.eventsential.model

import com.opencsv.bean.CsvBindByPosition
import java.util.Date

/**
 * A business card collected in the event bag. The CSV positions give the column order of the
 * export; the ids and the picture are not exported.
 */
class BusinessCard(
    val bagItemId: Long,
    val otherUserId: String?,
    val otherEmailHash: String?,
    @field:CsvBindByPosition(position = 0) val name: String?,
    @field:CsvBindByPosition(position = 1) val givenName: String,
    @field:CsvBindByPosition(position = 2) val familyName: String,
    @field:CsvBindByPosition(position = 3) val title: String?,
    @field:CsvBindByPosition(position = 4) val organization: String?,
    @field:CsvBindByPosition(position = 5) val phoneNumber: String?,
    @field:CsvBindByPosition(position = 6) val emailAddress: String?,
    @field:CsvBindByPosition(position = 7) val websiteUrl: String?,
    val pictureUrl: String?,
    @field:CsvBindByPosition(position = 8) val notes: String?,
    @field:CsvBindByPosition(position = 9) val addedOn: Date?
)
