/*
 * Describes one filter list row with a label, an optional heading or item row type, an optional
 * stock item kind and optional tag ids.
 */
package com.telrerix.eventsential.model

class FilterListItem(var label: String, var rowType: RowType? = null, var stockItemType: StockItemType?, val tagId: Long?, var tagGroupId: Long?) {
    /**
     * Passes null for rowType, giving the same result as omitting it in the primary constructor.
     */
    constructor(label: String, stockItemType: StockItemType?, tagId: Long?, tagGroupId: Long?) : this(label, null, stockItemType, tagId, tagGroupId)

    enum class StockItemType {
        AGENDA, NOTES
    }

    enum class RowType {
        HEADING, ITEM
    }
}
