/*
 * Adds an alias getter that returns the same user id the subclass supplies through getUserId.
 */
package com.telrerix.eventsential.greendao.base;

/** Hand-kept members of the generated MutedUser entity. */
public abstract class MutedUserBase {

    public abstract String getUserId();

    /** The muted user's id under the name ESAccountManager reads. */
    public String getEsUserId() {
        return getUserId();
    }
}
