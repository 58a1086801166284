package com.telrerix.eventsential.greendao.base;

import java.util.Locale;

/** Hand-kept members of the generated CustomListItem entity. */
public abstract class CustomListItemBase {

    public abstract String getName();

    public abstract String getCustom1();

    public abstract String getCustom2();

    public abstract String getKeywords();

    /** The text CustomContentListFragment searches, lowercased as the control panel's search term is. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (String part : new String[]{getName(), getCustom1(), getCustom2(), getKeywords()}) {
            if (part != null) text.append(part).append(" | ");
        }
        return text.toString().toLowerCase(Locale.ROOT);
    }
}
