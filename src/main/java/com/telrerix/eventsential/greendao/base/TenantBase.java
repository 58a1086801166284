/*
 * Makes toString return the tenant's name unchanged; unlike the other bases it is not lowercased,
 * and a null name gives null.
 */
package com.telrerix.eventsential.greendao.base;

/** Hand-kept members of the generated Tenant entity. */
public abstract class TenantBase {

    public abstract String getName();

    /** OrgAddActivity searches organizations by this text. */
    @Override
    public String toString() {
        return getName();
    }
}
