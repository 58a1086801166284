/*
 * Supplies the exhibitor's search text: the subclass supplies name and booth, and toString joins
 * them through SearchText, which skips nulls and lowercases the result.
 */
package com.telrerix.eventsential.greendao.base;

/** Hand-kept members of the generated Exhibitor entity. */
public abstract class ExhibitorBase {

    public abstract String getName();

    public abstract String getBooth();

    /**
     * The text the exhibitor search looks in. ExhibitorsFragment matches the lowercased search
     * term case-sensitively, so the text is lowercase too.
     */
    @Override
    public String toString() {
        return SearchText.of(getName(), getBooth());
    }
}
