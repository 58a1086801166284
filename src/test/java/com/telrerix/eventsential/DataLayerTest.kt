/*
 * Checks greenDAO persistence on its own, without the app around it. It opens a database file,
 * stores a tenant's menu group and an item pointing at that group, and clears the session cache so
 * the item is read back from SQLite. It then checks that the item comes back with its group joined
 * in and that OrgMenuItemContainer treats it as an item, not a group, with no access.
 */
package com.telrerix.eventsential

import com.telrerix.eventsential.greendao.TenantNavMenuItem
import com.telrerix.eventsential.greendao.TenantNavMenuItemGroup
import com.telrerix.eventsential.greendao.dao.DaoMaster
import com.telrerix.eventsential.greendao.dao.TenantNavMenuItemDao
import com.telrerix.eventsential.model.OrgMenuItemContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    /** An organization's menu item and its group go through greenDAO into SQLite and come back joined. */
    @Test
    fun storesAndReadsMenuItemsWithTheirGroup() {
        val db = DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "datalayer.db").writableDb
        val session = DaoMaster(db).newSession()
        val group = TenantNavMenuItemGroup().apply { tenantId = 7L; name = "Resources" }
        // insert fills in the group's id, which is why the group goes in before the item that
        // refers to it through group.id.
        session.tenantNavMenuItemGroupDao.insert(group)
        session.tenantNavMenuItemDao.insert(TenantNavMenuItem(null, 7L, "Events", "nav_events", "screen://events",
            null, "screen", null, null, null, true, group.id, 70L, 2, false))

        // Without clear() the query would hand back the cached entities from the inserts and never
        // show what SQLite joined.
        session.clear()
        val items = session.tenantNavMenuItemDao.queryBuilder()
            .where(TenantNavMenuItemDao.Properties.TenantId.eq(7L)).list()
        assertEquals(1, items.size)
        // The group is loaded through the item's relation, so its name shows the join worked.
        assertEquals("Resources", items[0].group.name)

        val container = OrgMenuItemContainer(items[0], false)
        assertTrue(container.isItem)
        assertFalse(container.isGroup)
        assertFalse(container.hasAccess())
    }
}
