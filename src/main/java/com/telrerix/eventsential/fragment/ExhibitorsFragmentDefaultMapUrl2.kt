package com.telrerix.eventsential.fragment

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.greendao.dao.FloorplanDao
import timber.log.Timber

/**
 * Returns the selected event's default map URL, or null when no event is selected or no usable
 * floorplan exists.
 */
internal fun defaultMapUrl(): String? {
    val event = ESApp.instance.selectedEvent ?: return null
    if (event.defaultMap.isNullOrBlank()) {
        // No default map set. Try to repair it from the exhibitor floorplans.
        val f = ESApp.instance.daoSession.floorplanDao.queryBuilder()
            .where(
                FloorplanDao.Properties.EventId.eq(event.id),
                FloorplanDao.Properties.Type.eq("Dynamic"),
                FloorplanDao.Properties.IsActive.eq(true),
                FloorplanDao.Properties.Area.eq("Exhibitors"),
            )
            .orderAsc(FloorplanDao.Properties.Url)
            .limit(1)
            .unique()
        if (f == null || f.url.isNullOrBlank()) {
            return null
        }

        // Looks like there are floorplans but no default map. Use the first.
        Timber.v("Repairing default map property: ${f.url}")
        // The repaired value is saved and reassigned to selectedEvent, so later calls skip this
        // query.
        event.defaultMap = f.url
        ESApp.instance.daoSession.eventDao.update(event)
        ESApp.instance.selectedEvent = event
    }
    return event.defaultMap
}
