/*
 * Lazily builds one Picasso and caches it. Later calls return it whatever context they pass.
 */
package com.telrerix.eventsential.util

import android.content.Context
import com.squareup.picasso.Picasso

/**
 * The one Picasso instance the app loads its images with, built on first use from the
 * application context.
 */
object PicassoHttp {

    private var instance: Picasso? = null

    /**
     * Returns null only when there is no context to build it from (a detached fragment).
     */
    @Synchronized
    fun getInstance(context: Context?): Picasso? {
        // @Synchronized makes concurrent first calls build only one instance.
        instance?.let { return it }
        val appContext = context?.applicationContext ?: return null
        return Picasso.Builder(appContext).build().also { instance = it }
    }
}
