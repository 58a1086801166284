/*
 * Supplies the session's search text: the subclass supplies name and location, and toString joins
 * them through SearchText into one lowercased string.
 */
package com.telrerix.eventsential.greendao.base;

/** Hand-kept members of the generated Session entity. */
public abstract class SessionBase {

    public abstract String getName();

    public abstract String getLocation();

    /** The text the schedule's search looks in (ScheduleFragment matches it with contains). */
    @Override
    public String toString() {
        return SearchText.of(getName(), getLocation());
    }
}
