package com.telrerix.eventsential.greendao.base;

import java.util.Locale;
import java.util.Objects;

/** Hand-kept members of the generated Session entity. */
public abstract class SessionBase {

    public abstract String getName();

    public abstract String getLocation();

    /** The text the schedule's search looks in (ScheduleFragment matches it with contains). */
    @Override
    public String toString() {
        return (Objects.toString(getName(), "") + " " + Objects.toString(getLocation(), "")).toLowerCase(Locale.ROOT);
    }
}
