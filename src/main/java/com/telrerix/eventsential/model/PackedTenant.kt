/*
 * Bundles a tenant with its events, menu items and groups, custom list definitions, role names and
 * identity sources; every field is nullable and starts as null, so each must be checked before
 * use.
 */
package com.telrerix.eventsential.model

import com.telrerix.eventsential.greendao.CustomListDefinition
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.IdentitySource
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.TenantNavMenuItem
import com.telrerix.eventsential.greendao.TenantNavMenuItemGroup

class PackedTenant {
    var tenant: Tenant? = null
    var events: List<Event>? = null
    var menuItems: List<TenantNavMenuItem>? = null
    var menuItemGroups: List<TenantNavMenuItemGroup>? = null
    var customListDefinitions: List<CustomListDefinition>? = null
    /**
     * Being a Set, duplicate role names collapse into one entry.
     */
    var userRoles: Set<String>? = null
    var identitySources: List<IdentitySource>? = null
    var bolognaContentIsOmitted = false
}
