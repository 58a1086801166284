/*
 * Exposes the definition's sort order under a second name.
 */
package com.telrerix.eventsential.greendao.base;

/** Hand-kept members of the generated CustomListDefinition entity. */
public abstract class CustomListDefinitionBase {

    public abstract Integer getSortOrder();

    /** The list's sortOrder under the name the content screens sort by. */
    public Integer getSorting() {
        // A null sortOrder is passed through as null.
        return getSortOrder();
    }
}
