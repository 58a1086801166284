/*
 * Supplies the directory entry's search text: the subclass supplies given name, family name, title
 * and organization, and toString joins whichever are non-null through SearchText into one
 * lowercased string.
 */
package com.telrerix.eventsential.greendao.base;

/** Hand-kept members of the generated EventDirectoryEntry entity. */
public abstract class EventDirectoryEntryBase {

    public abstract String getGivenName();

    public abstract String getFamilyName();

    public abstract String getTitle();

    public abstract String getOrganization();

    /** The text the directory's search looks in (DirectoryFragment matches it with contains). */
    @Override
    public String toString() {
        return SearchText.of(getGivenName(), getFamilyName(), getTitle(), getOrganization());
    }
}
