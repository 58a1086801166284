package com.telrerix.eventsential.greendao.base;

import java.util.Locale;
import java.util.Objects;

/** Hand-kept members of the generated EventDirectoryEntry entity. */
public abstract class EventDirectoryEntryBase {

    public abstract String getGivenName();

    public abstract String getFamilyName();

    public abstract String getTitle();

    public abstract String getOrganization();

    /** The text the directory's search looks in (DirectoryFragment matches it with contains). */
    @Override
    public String toString() {
        return (Objects.toString(getGivenName(), "") + " " + Objects.toString(getFamilyName(), "") + " "
                + Objects.toString(getTitle(), "") + " " + Objects.toString(getOrganization(), "")).toLowerCase(Locale.ROOT);
    }
}
