/*
 * Reads the help-article JSON in one forward pass with android.util.JsonReader. readJsonStream
 * expects a root array, calls readCategory for each element, and readCategory calls readArticle
 * for each element of "articles". Keys are matched ignoring case. Null values are consumed and
 * skipped, so a field sent as null keeps its default. Unknown keys are logged with Timber and
 * skipped. Categories are always kept, in server order, even without a name or articles. Malformed
 * JSON, or a value of the wrong type, raises the reader's exception to the caller.
 */
package com.telrerix.eventsential.parser

import android.util.JsonReader
import android.util.JsonToken
import com.telrerix.eventsential.model.AppTip
import com.telrerix.eventsential.model.AppTipCategory
import timber.log.Timber
import java.io.IOException

/**
 * Streaming parser for the help articles: the root is an array of categories, each with a name
 * and its articles.
 */
class AppTipsParser {
    @Throws(IOException::class)
    fun readJsonStream(reader: JsonReader): List<AppTipCategory> {
        val categories: MutableList<AppTipCategory> = ArrayList()
        reader.beginArray()
        while (reader.hasNext()) {
            // Every category is kept, including one with no usable articles, which gives an empty
            // article list.
            categories.add(readCategory(reader))
        }
        reader.endArray()
        return categories
    }

    @Throws(IOException::class)
    private fun readCategory(reader: JsonReader): AppTipCategory {
        // A missing or null name leaves the category named "".
        var name = ""
        val articles: MutableList<AppTip> = ArrayList()
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            // A null value must be consumed before the next name can be read; skipping it keeps
            // the defaults above.
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            if (key.equals("name", ignoreCase = true)) {
                name = reader.nextString()
            } else if (key.equals("articles", ignoreCase = true)) {
                reader.beginArray()
                while (reader.hasNext()) {
                    // Articles without an id can't be listed or opened, so they are dropped.
                    readArticle(reader)?.let { articles.add(it) }
                }
                reader.endArray()
            } else {
                Timber.w("Unrecognized key '$key' in app tip category; skipping")
                reader.skipValue()
            }
        }
        reader.endObject()
        return AppTipCategory(name, articles)
    }

    @Throws(IOException::class)
    private fun readArticle(reader: JsonReader): AppTip? {
        var id: String? = null
        var name: String? = null
        var number: String? = null
        var publicUrl: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            // Same null handling as in readCategory: a null field stays null in the AppTip.
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }
            if (key.equals("id", ignoreCase = true)) {
                // nextString also accepts a JSON number token and returns its text, so a numeric
                // id or number is still read.
                id = reader.nextString()
            } else if (key.equals("name", ignoreCase = true)) {
                name = reader.nextString()
            } else if (key.equals("number", ignoreCase = true)) {
                number = reader.nextString()
            } else if (key.equals("publicURL", ignoreCase = true)) {
                // The key is matched ignoring case, so "publicUrl" and "publicURL" both fill the
                // field.
                publicUrl = reader.nextString()
            } else {
                Timber.w("Unrecognized key '$key' in app tip; skipping")
                reader.skipValue()
            }
        }
        reader.endObject()
        // Only the id is required; name, number and publicUrl may each be null in the returned
        // AppTip.
        return id?.let { AppTip(it, name, number, publicUrl) }
    }
}
