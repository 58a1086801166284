/*
 * Wraps either a navigation menu item or a menu item group so both can sit in one list. The access
 * flag is true unless the two-argument item constructor is given false.
 */
package com.telrerix.eventsential.model

import com.telrerix.eventsential.greendao.TenantNavMenuItem
import com.telrerix.eventsential.greendao.TenantNavMenuItemGroup

class OrgMenuItemContainer {
    var item: TenantNavMenuItem?
    var group: TenantNavMenuItemGroup?
    private var hasAccess = false

    constructor(item: TenantNavMenuItem) {
        this.item = item
        group = null
        hasAccess = true
    }

    constructor(item: TenantNavMenuItem, hasAccess: Boolean) {
        this.item = item
        group = null
        this.hasAccess = hasAccess
    }

    constructor(group: TenantNavMenuItemGroup) {
        this.group = group
        item = null
        hasAccess = true
    }

    val isItem: Boolean
        get() = item != null

    /**
     * Requires item to be null, so a container that later has both properties set counts only as
     * an item.
     */
    val isGroup: Boolean
        get() = item == null && group != null

    fun hasAccess(): Boolean {
        return hasAccess
    }
}
