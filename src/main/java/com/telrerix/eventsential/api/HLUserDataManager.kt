/*
 * Keeps per-provider login data in three private SharedPreferences files: credentials, auth
 * tokens, and a cached IAM key. Credential and token entries are keyed as the provider name plus
 * "_" plus a fixed suffix, so several providers can share one file. Passwords go through
 * KeyStoreManager on write and read. Every setter and most getters catch exceptions and log them
 * instead of throwing, so callers only see missing values.
 */
package com.telrerix.eventsential.api

import android.content.Context
import com.telrerix.eventsential.model.HLAccountInfo
import com.telrerix.eventsential.model.HLAuthToken
import timber.log.Timber
import java.util.Date

/**
 * Little repository class used for persisting HL API-related user data between sessions (e.g. user credentials, auth tokens).
 */
internal object HLUserDataManager {

    /**
     * Names of the three SharedPreferences files used below.
     */
    private const val credentialsKey = "HLCRED"
    private const val authTokenKey = "HLAUTHTOKEN"
    private const val iamKeyCache = "IAMKEYCACHE"

    /**
     * Suffixes joined to the provider name, e.g. provider "x" stores its password under "x_PW".
     */
    private const val unKey = "UN"
    private const val pwKey = "PW"

    private const val tokenKey = "TOKEN"
    private const val iamKey = "IAMKEY"
    private const val timestampKey = "TS"


    /**
     * Empties the credentials and token files for every provider; the IAM key cache file is not
     * touched. apply() writes in the background.
     */
    fun clearAllData(context: Context) {
        context.getSharedPreferences(credentialsKey, Context.MODE_PRIVATE).apply {
            edit().apply {
                clear()
                apply()
            }
        }

        context.getSharedPreferences(authTokenKey, Context.MODE_PRIVATE).apply {
            edit().apply {
                clear()
                apply()
            }
        }
    }

    fun setCredentials(context: Context, provider: String, creds: HLAccountInfo) {
        try {
            with(context.getSharedPreferences(credentialsKey, Context.MODE_PRIVATE).edit()) {
                putString(provider + "_" + unKey, creds.username)
                // encryptString returns null for a blank password or on failure, and putString
                // with null removes the key, so getCredentials later returns an empty password.
                putString(provider + "_" + pwKey, KeyStoreManager.instance.encryptString(context, creds.password))
                apply()
            }
        } catch (e: Exception) {
            Timber.w(e, "Exception caught in HLUserDataManager.setCredentials()")
        }

    }

    /**
     * Retrieves the credentials from local storage.
     *
     * @param context  The Application Context
     * @return  The stored credentials as an HLAccountInfo object (may be empty)
     */
    fun getCredentials(context: Context, provider: String): HLAccountInfo {
        val sp = context.getSharedPreferences(credentialsKey, Context.MODE_PRIVATE)
        var un = sp.getString(provider + "_" + unKey, "")
        // Replaces a null from getString with an empty string, so HLAccountInfo always gets
        // non-null values.
        if (un == null) un = ""
        var pw = sp.getString(provider + "_" + pwKey, "")
        if (pw == null) pw = ""
        // Decrypting is skipped for an empty value, since decryptString would return null for it
        // anyway.
        if (pw.isNotEmpty()) {
            // Values written before encryption was in place are returned as stored
            pw = KeyStoreManager.instance.decryptString(context, pw) ?: pw
        }
        return HLAccountInfo(un, pw)
    }

    fun setAuthToken(context: Context, provider: String, token: HLAuthToken) {
        try {
            with(context.getSharedPreferences(authTokenKey, Context.MODE_PRIVATE).edit()) {
                putString(provider + "_" + tokenKey, token.token)
                putString(provider + "_" + iamKey, token.iamKey)
                // Stored as epoch milliseconds; getAuthToken turns it back into a Date.
                putLong(provider + "_" + timestampKey, token.createdOn.time)
                apply()
            }
        } catch (e: Exception) {
            Timber.w(e, "Exception caught in HLUserDataManager.setAuthToken()")
        }
    }

    /**
     * Retrieves the authentication token from local storage.
     *
     * @param context  The Application Context
     * @return  The stored authentication token as an HLAuthToken object (if one was found)
     */
    fun getAuthToken(context: Context, provider: String): HLAuthToken? {
        var tokenObj: HLAuthToken? = null
        try {
            val sp = context.getSharedPreferences(authTokenKey, Context.MODE_PRIVATE)
            val token = sp.getString(provider + "_" + tokenKey, null)
            val iamKey = sp.getString(provider + "_" + iamKey, null)
            // A missing timestamp defaults to 0, giving a Date at the epoch.
            val timestamp = Date(sp.getLong(provider + "_" + timestampKey, 0))

            // A token is returned only when both the token and the IAM key are non-blank; an entry
            // missing either one reads as no token.
            if (!token.isNullOrBlank() && !iamKey.isNullOrBlank()) {
                tokenObj = HLAuthToken(token, iamKey, provider, timestamp)
            }
        } catch (e: Exception) {
            Timber.w(e, "Exception caught in HLUserDataManager.getAuthToken()")
        }

        return tokenObj
    }

    fun setIamKeyCache(context: Context, provider: String, iamKey: String) {
        try {
            with(context.getSharedPreferences(iamKeyCache, Context.MODE_PRIVATE).edit()) {
                // This file is keyed by the provider name alone, with no suffix.
                putString(provider, iamKey)
                apply()
            }
        } catch (e: Exception) {
            Timber.w(e, "Exception caught in HLUserDataManager.setIamKeyCache()")
        }
    }

    fun getIamKeyCache(context: Context, provider: String): String? {
        var token: String? = null

        try {
            // Null when nothing is cached for the provider or when reading throws.
            token = context.getSharedPreferences(iamKeyCache, Context.MODE_PRIVATE).getString(provider, null)
        } catch (e: Exception) {
            Timber.w(e, "Exception caught in HLUserDataManager.getIamKeyCache()")
        }
        return token
    }

}
