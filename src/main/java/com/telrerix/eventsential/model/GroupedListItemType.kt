/*
 * Lists a row's place within a group, with NOT_IN_GROUP for ungrouped rows.
 */
package com.telrerix.eventsential.model

/**
 * Where a row sits in its group; decides which rounded backgrounds and dividers it shows.
 */
enum class GroupedListItemType {
    NOT_IN_GROUP,
    ONLY_ITEM_IN_GROUP,
    FIRST_IN_GROUP,
    MIDDLE_OF_GROUP,
    LAST_IN_GROUP
}
