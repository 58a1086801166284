/*
 * Builds the lowercased search text that the entity base classes return from toString, joining
 * their fields into a single string.
 */
package com.telrerix.eventsential.greendao.base;

import java.util.Locale;

/** The lowercased text the lists' searches look in (they match a lowercased term with contains). */
final class SearchText {

    private SearchText() {
    }

    static String of(String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            // Null parts are skipped and every kept part gets a trailing separator, so of("Ann",
            // null, "Acme") gives "ann | acme | " and a term spanning two fields, such as "ann
            // acme", does not match.
            if (part != null) text.append(part).append(" | ");
        }
        return text.toString().toLowerCase(Locale.ROOT);
    }
}
