/*
 * Describes a menu item inserted into a tenant's menu. The item is placed at an offset from the
 * start, from the end or from the item whose href matches listPositionHref. listPositionHref is
 * needed only for RELATIVE_TO_HREF.
 */
package com.telrerix.eventsential.model

import com.telrerix.eventsential.greendao.TenantNavMenuItem

/**
 * A menu item the app adds to an organization's menu itself, placed relative to the start, the
 * end or an item with a given href.
 */
interface ICustomMenuItem {
    val menuItem: TenantNavMenuItem
    val listPositionType: ListPositionType
    val listPositionOffset: Int
    val listPositionHref: String?

    enum class ListPositionType {
        RELATIVE_TO_START,
        RELATIVE_TO_END,
        RELATIVE_TO_HREF
    }
}
