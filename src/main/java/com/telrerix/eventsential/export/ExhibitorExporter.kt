/*
 * Turns exhibitor records into shareable text, with HTML getting bold names and every other
 * TextFormat getting plain text. Each method appends to the builder the caller passes in, or to a
 * new one when null, and returns it, so calls can be chained into one result. The single-item
 * export writes the name and then each non-blank field on its own line; the list export sorts by
 * name and puts two line breaks between items. The notes methods follow the same pattern but emit
 * only exhibitors whose notes are non-blank.
 */
package com.telrerix.eventsential.export

import android.content.Context
import com.telrerix.eventsential.R
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.Extensions.appendLinebreak

class ExhibitorExporter(val context: Context) {
    fun export(item: Exhibitor, textFormat: TextFormat, stringBuilder: StringBuilder?): StringBuilder {
        // Reusing the caller's builder is what lets the list overloads and NotesExporter build one
        // combined result.
        val sb = stringBuilder ?: StringBuilder()
        if (textFormat == TextFormat.HTML) {
            sb.append("<b>")
            sb.append(item.name)
            sb.append("</b>")
        }
        else {
            sb.append(item.name)
        }
        // Every optional field is skipped when null or blank, and its break comes before it, so
        // the output never ends with a trailing break; an item with only a name and email gives
        // the name, one break, the email heading and the email.
        if (!item.booth.isNullOrBlank()) {
            sb.appendLinebreak(textFormat)
            sb.append(item.booth)
        }
        if (!item.aboutContent.isNullOrBlank()) {
            sb.appendLinebreak(textFormat)
            sb.append(item.aboutContent)
        }
        if (!item.url.isNullOrBlank()) {
            sb.appendLinebreak(textFormat)
            // The website and email headings go directly before their values, while the fields
            // below put ": " between heading and value.
            sb.append(context.getString(R.string.ExhibitorWebsiteHeading))
            sb.append(item.url)
        }
        if (!item.email.isNullOrBlank()) {
            sb.appendLinebreak(textFormat)
            sb.append(context.getString(R.string.ExhibitorEmailHeading))
            sb.append(item.email)
        }
        if (!item.phone.isNullOrBlank()) {
            sb.appendLinebreak(textFormat)
            sb.append(context.getString(R.string.ExhibitorPhoneHeading))
            sb.append(": ")
            sb.append(item.phone)
        }
        if (!item.fax.isNullOrBlank()) {
            sb.appendLinebreak(textFormat)
            sb.append(context.getString(R.string.ExhibitorFaxHeading))
            sb.append(": ")
            sb.append(item.fax)
        }
        if (!item.facebookUrl.isNullOrBlank()) {
            sb.appendLinebreak(textFormat)
            sb.append(context.getString(R.string.ExhibitorFacebook))
            sb.append(": ")
            sb.append(item.facebookUrl)
        }
        if (!item.linkedinUrl.isNullOrBlank()) {
            sb.appendLinebreak(textFormat)
            sb.append(context.getString(R.string.ExhibitorLinkedIn))
            sb.append(": ")
            sb.append(item.linkedinUrl)
        }
        if (!item.twitterUrl.isNullOrBlank()) {
            sb.appendLinebreak(textFormat)
            sb.append(context.getString(R.string.ExhibitorTwitter))
            sb.append(": ")
            sb.append(item.twitterUrl)
        }
        if (!item.youtubeUrl.isNullOrBlank()) {
            sb.appendLinebreak(textFormat)
            sb.append(context.getString(R.string.ExhibitorYouTube))
            sb.append(": ")
            sb.append(item.youtubeUrl)
        }
        // The custom fields are appended without any heading.
        if (!item.custom1.isNullOrBlank()) {
            sb.appendLinebreak(textFormat)
            sb.append(item.custom1)
        }
        if (!item.custom2.isNullOrBlank()) {
            sb.appendLinebreak(textFormat)
            sb.append(item.custom2)
        }

        return sb
    }

    fun export(items: List<Exhibitor>, textFormat: TextFormat, stringBuilder: StringBuilder?): StringBuilder {
        var sb = stringBuilder ?: StringBuilder()

        // Sorting returns a new list and leaves the input unchanged; Kotlin's sortedBy puts null
        // names before all others.
        val sorted = items.sortedBy {
            it.name
        }

        for ((index, item) in sorted.withIndex()) {
            // Separators go only between items, and an empty list returns the builder unchanged.
            if (index > 0) {
                sb.appendLinebreak(textFormat)
                sb.appendLinebreak(textFormat)
            }
            sb = export(item, textFormat, sb)
        }

        return sb
    }

    fun exportNotes(item: Exhibitor, textFormat: TextFormat, stringBuilder: StringBuilder?): StringBuilder {
        val sb = stringBuilder ?: StringBuilder()

        // Without notes nothing is appended, not even the name.
        if (item.notes.isNullOrBlank()) {
            return sb
        }

        // HTML wraps each item in its own paragraph, while other formats frame the block with
        // breaks, so consecutive items end up separated by two breaks.
        when (textFormat) {
            TextFormat.HTML -> {
                sb.append("<p><b>")
                sb.append(item.name)
                sb.append("</b>")
                sb.appendLinebreak(textFormat)
                sb.append(item.notes)
                sb.append("</p>")
            }
            else -> {
                sb.appendLinebreak(textFormat)
                sb.append(item.name)
                sb.appendLinebreak(textFormat)
                sb.append(item.notes)
                sb.appendLinebreak(textFormat)
            }
        }

        return sb
    }

    fun exportNotes(items: List<Exhibitor>, textFormat: TextFormat, stringBuilder: StringBuilder?): StringBuilder {
        var sb = stringBuilder ?: StringBuilder()

        // Filtering before sorting means that only exhibitors with notes are ordered by name and
        // exported.
        val filtered = items.filter {
            !it.notes.isNullOrBlank()
        }
        val sorted = filtered.sortedBy {
            it.name
        }

        for (item in sorted) {
            sb = exportNotes(item, textFormat, sb)
        }

        return sb
    }
}
