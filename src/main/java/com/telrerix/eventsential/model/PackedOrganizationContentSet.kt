/*
 * Holds one page of organization content for a single tenant, with tag data, deleted item IDs and
 * version and paging fields; the collections are read-only references that start empty, so callers
 * fill them in place.
 */
package com.telrerix.eventsential.model

import com.telrerix.eventsential.greendao.CustomListItem
import com.telrerix.eventsential.greendao.TenantCustomListItemTag
import com.telrerix.eventsential.greendao.TenantResource
import com.telrerix.eventsential.greendao.TenantTag
import com.telrerix.eventsential.greendao.TenantTagGroup

class PackedOrganizationContentSet {
    var tenantId: Long = 0
    val items = ArrayList<CustomListItem>()
    val resources = ArrayList<TenantResource>()
    var hasTagInfo: Boolean = false
    val deletedItemIds = ArrayList<Long>()
    val tagGroups = ArrayList<TenantTagGroup>()
    val tags = ArrayList<TenantTag>()
    /**
     * Keyed by a Long, and each value is a mutable list, so more item-tag links can be appended
     * under a key that already exists.
     */
    val itemTagRelationships = HashMap<Long, MutableList<TenantCustomListItemTag>>()
    var latestVersionOnServer: String? = null
    var changesAfterVersion: String? = null
    var remainingPages: Int = 0
    var previewCode: String? = null

    var latestVersionInThisPage: String? = null
    var nextPageUrl: String? = null
}
