/*
 * Adds derived members to the Event entity: the event's time zone from its stored name,
 * alternative names for the three social default columns, and the search text the events list
 * matches. All of them read or write through the abstract accessors that the generated subclass
 * implements.
 */
package com.telrerix.eventsential.greendao.base;

import java.util.TimeZone;

/** Hand-kept members of the generated Event entity. */
public abstract class EventBase {

    public abstract String getTimeZoneName();

    public abstract String getName();

    public abstract String getSearchKeywords();

    public abstract Boolean getSocialDirectoryDefault();

    public abstract void setSocialDirectoryDefault(Boolean value);

    public abstract Boolean getSocialMessagingDefault();

    public abstract void setSocialMessagingDefault(Boolean value);

    public abstract Boolean getSocialShowEmailDefault();

    public abstract void setSocialShowEmailDefault(Boolean value);

    /** The event's zone, or null when it names none, so callers fall back to the device zone. */
    public TimeZone getTimeZone() {
        String name = getTimeZoneName();
        // Surrounding spaces are trimmed, so " Europe/Paris " resolves like "Europe/Paris", and a
        // blank name gives null. An unrecognized name gives GMT, as TimeZone.getTimeZone does for
        // unknown IDs.
        return name == null || name.trim().isEmpty() ? null : TimeZone.getTimeZone(name.trim());
    }

    // EventsFragment names the social defaults this way; they are the same columns.

    public Boolean getSocialDirectoryVisibleByDefault() {
        return getSocialDirectoryDefault();
    }

    public void setSocialDirectoryVisibleByDefault(Boolean value) {
        setSocialDirectoryDefault(value);
    }

    public Boolean getSocialMessagingAvailable() {
        return getSocialMessagingDefault();
    }

    public void setSocialMessagingAvailable(Boolean value) {
        setSocialMessagingDefault(value);
    }

    public Boolean getSocialEmailVisible() {
        return getSocialShowEmailDefault();
    }

    public void setSocialEmailVisible(Boolean value) {
        setSocialShowEmailDefault(value);
    }

    /** What the events list's search matches: the name and the search keywords. */
    @Override
    public String toString() {
        String keywords = getSearchKeywords();
        // The name "Expo" with the keywords "trade fair" gives "Expo trade fair". Without keywords
        // the result is just "Expo", and a null name prints as "null".
        return keywords == null ? String.valueOf(getName()) : getName() + " " + keywords;
    }
}
