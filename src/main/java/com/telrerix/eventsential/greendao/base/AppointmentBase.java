/*
 * Adds sort keys and search text to the Appointment entity, on top of the abstract accessors that
 * the generated subclass implements.
 */
package com.telrerix.eventsential.greendao.base;

import java.util.Date;

/** Hand-kept members of the generated Appointment entity. */
public abstract class AppointmentBase {

    public abstract Date getStartTime();

    public abstract String getName();

    public abstract String getLocation();

    // Export order: by start, then by name.

    public Date getSortKey1() {
        return getStartTime();
    }

    public String getSortKey2() {
        return getName();
    }

    /** The text the schedule's search looks in (ScheduleFragment matches it with contains). */
    @Override
    public String toString() {
        // Because toString is overridden, anything that prints an appointment gets this search
        // text.
        return SearchText.of(getName(), getLocation());
    }
}
