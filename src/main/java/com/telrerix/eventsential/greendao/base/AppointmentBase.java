package com.telrerix.eventsential.greendao.base;

import java.util.Date;

/** Hand-kept members of the generated Appointment entity. */
public abstract class AppointmentBase {

    public abstract Date getStartTime();

    public abstract String getName();

    // Export order: by start, then by name.

    public Date getSortKey1() {
        return getStartTime();
    }

    public String getSortKey2() {
        return getName();
    }
}
