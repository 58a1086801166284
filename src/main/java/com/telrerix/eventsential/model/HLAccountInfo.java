/*
 * Holds an immutable username and password pair. isValid requires both values to be non-null and
 * to contain more than whitespace.
 */
package com.telrerix.eventsential.model;

/**
 * Community (HL) login credentials. Java, so callers can use both isValid() and isValid.
 */
public class HLAccountInfo {
    private final String username;
    private final String password;

    public HLAccountInfo(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Whitespace-only counts as missing: (" ", "pw") is not valid.
     */
    public boolean isValid() {
        return username != null && !username.trim().isEmpty() && password != null && !password.trim().isEmpty();
    }
}
