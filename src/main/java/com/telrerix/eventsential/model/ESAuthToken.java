/*
 * Holds an immutable access token, refresh token and expiry, with checks and load, save and clear
 * operations. Loading and saving go through ESAccountManager's auth preferences, using the app
 * instance as context. toESCoreDatabase writes the token, the refresh token and the expiry in that
 * order. deleteESCoreDatabase writes null to the same three entries. The checks read only the
 * fields, so they work the same on a loaded token as on a new one.
 */
package com.telrerix.eventsential.model;

import com.telrerix.eventsential.ESApp;
import com.telrerix.eventsential.api.ESAccountManager;

import java.util.Date;

/**
 * The ES API access token, its refresh token and the access token's expiry. Java, so callers can
 * use both isStale() and isStale (likewise isInvalidated, isComplete).
 * The "ESCore database" is the encrypted PALERMO_AUTH preferences that ESAccountManager reads
 * and writes the token parts in.
 */
public class ESAuthToken {
    /** Both token strings hold this after the session was invalidated locally. */
    private static final String INVALIDATED = "!INVALIDATED!";

    private final String authToken;
    private final String refreshToken;
    private final Date expiry;

    public ESAuthToken(String authToken, String refreshToken, Date expiry) {
        this.authToken = authToken;
        this.refreshToken = refreshToken;
        this.expiry = expiry;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Date getExpiry() {
        return expiry;
    }

    /**
     * Blank means null, empty or whitespace only; both tokens must be non-blank. An invalidated
     * token still counts as not empty.
     */
    public boolean isNotEmpty() {
        return authToken != null && !authToken.trim().isEmpty()
                && refreshToken != null && !refreshToken.trim().isEmpty();
    }

    public boolean isComplete() {
        return isNotEmpty();
    }

    /** A missing expiry counts as stale, so the token gets refreshed. */
    public boolean isStale() {
        // Expiry equal to the current millisecond already counts as stale: an expiry at
        // 10:00:00.000 checked at 10:00:00.000 returns true.
        return expiry == null || expiry.getTime() <= new Date().getTime();
    }

    public boolean isInvalidated() {
        // Either token alone carrying the marker is enough to count as invalidated.
        return INVALIDATED.equals(authToken) || INVALIDATED.equals(refreshToken);
    }

    /**
     * Reads back the saved token parts; what comes back for a missing saved token is decided in
     * ESAccountManager.
     */
    public static ESAuthToken fromESCoreDatabase() {
        return ESAccountManager.INSTANCE.getSavedToken(ESApp.getInstance());
    }

    public void toESCoreDatabase() {
        ESAccountManager am = ESAccountManager.INSTANCE;
        am.setESAccountAuthToken(ESApp.getInstance(), am.getAuthPrefs(), authToken);
        am.setESAccountRefreshToken(ESApp.getInstance(), am.getAuthPrefs(), refreshToken);
        am.setESAccountAuthTokenExpiration(am.getAuthPrefs(), expiry);
    }

    public static void deleteESCoreDatabase() {
        ESAccountManager am = ESAccountManager.INSTANCE;
        am.setESAccountAuthToken(ESApp.getInstance(), am.getAuthPrefs(), null);
        am.setESAccountRefreshToken(ESApp.getInstance(), am.getAuthPrefs(), null);
        am.setESAccountAuthTokenExpiration(am.getAuthPrefs(), null);
    }
}
