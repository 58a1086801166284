/*
 * Supplies the search text of a custom list item from its abstract accessors.
 */
package com.telrerix.eventsential.greendao.base;

/** Hand-kept members of the generated CustomListItem entity. */
public abstract class CustomListItemBase {

    public abstract String getName();

    public abstract String getCustom1();

    public abstract String getCustom2();

    public abstract String getKeywords();

    /** The text CustomContentListFragment searches, lowercased as the control panel's search term is. */
    @Override
    public String toString() {
        // The name, both custom fields and the keywords all feed the match, so a term found only
        // in the keywords still finds the item.
        return SearchText.of(getName(), getCustom1(), getCustom2(), getKeywords());
    }
}
