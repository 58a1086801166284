/*
 * Wraps an item with a mutable group type; toString shows only the item.
 */
package com.telrerix.eventsential.model

data class GroupedListItem<T>(var type: GroupedListItemType, val item: T){
    override fun toString(): String {
        return item.toString()
    }
}
