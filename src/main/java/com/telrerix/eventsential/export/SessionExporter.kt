/*
 * Renders sessions as HTML or plain text into a StringBuilder, and builds a calendar edit Intent
 * from one session. The list overloads sort the sessions by start time and name. They then feed
 * each session into the single-session overload, sharing one builder and one pair of date and time
 * formats, so every entry is written in the same style. Related custom items are delegated to
 * CustomListItemExporter, which receives the builder and returns the one that later appends must
 * use. Notes export is separate from the main export and skips sessions without notes.
 */
package com.telrerix.eventsential.export

import android.content.Context
import android.content.Intent
import com.telrerix.eventsential.R
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.Extensions.appendLinebreak
import com.telrerix.eventsential.util.Tools

/**
 * Holds the Context only to read localized label strings through getString.
 */
class SessionExporter(val context: Context) {

    /**
     * Appends one session: name, optional parent line, date and time range, location, description
     * and related items, each later part preceded by a line break and written only when present.
     * Pass a builder to append to it, otherwise a new one is made; either way, use the returned
     * builder.
     */
    fun export(
            item: Session,
            textFormat: TextFormat,
            stringBuilder: StringBuilder? = null,
            dateFormat: java.text.DateFormat? = null,
            timeFormat: java.text.DateFormat? = null): StringBuilder {

        // A var because exportRelatedItems hands back a builder that replaces this reference.
        var sb = stringBuilder ?: StringBuilder()

        // Without given formats the default locale is used, with the full date style for the day
        // and the short style for clock times.
        val dateFormat = dateFormat ?: java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL)
        val timeFormat = timeFormat ?: java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT)


        when (textFormat) {

            TextFormat.HTML -> {

                sb.append("<b>")
                sb.append(item.name)
                sb.append("</b>")

                // Parent names that are blank or the literal text null are skipped. A shown parent
                // line gets a break on both sides, so the date line after it starts after an empty
                // line.
                item.parent?.name?.let {
                    if(!it.isNullOrBlank() && it != "null") {

                        sb.appendLinebreak(textFormat)

                        sb.append("<i>")
                        sb.append(context.getString(R.string.ParentSessionIdentifier).replace("[parentSessionName]", it))
                        sb.append("</i>")

                        sb.appendLinebreak(textFormat)
                    }
                }

                // The day is printed once, from the start time; the end time adds only its clock
                // time after the dash.
                if(item.startTime != null) {

                    sb.appendLinebreak(textFormat)
                    sb.append(dateFormat.format(item.startTime))
                    sb.append(" ")
                    sb.append(Tools.fromHtml(timeFormat.format(item.startTime)))
                }
                if(item.endTime != null) {

                    // The dash entity goes through Tools.fromHtml before being appended.
                    sb.append(Tools.fromHtml(" &ndash; "))
                    sb.append(timeFormat.format(item.endTime))
                }
                if(!item.location.isNullOrBlank()) {

                    sb.appendLinebreak(textFormat)

                    sb.append(item.location)
                }
                // In HTML the description is appended as it is, while the text branch below passes
                // it through Tools.fromHtml and toString first.
                if(!item.aboutContent.isNullOrBlank()) {

                    sb.appendLinebreak(textFormat)
                    sb.append(item.aboutContent)
                }
                // relatedCustomItemIds is handed whole to CustomListItemExporter; the non-null
                // assertion holds because the blank check above has ruled out null.
                if(!item.relatedCustomItemIds.isNullOrBlank()) {

                    sb.appendLinebreak(textFormat)

                    val itemExporter = CustomListItemExporter(context)

                    sb = itemExporter.exportRelatedItems(item.relatedCustomItemIds!!, textFormat, sb)
                }
            }
            else -> {

                // The plain text path mirrors the HTML one without bold or italic tags and with a
                // double hyphen as the range separator.
                sb.append(item.name)

                item.parent?.name?.let {
                    if(!it.isNullOrBlank() && it != "null") {

                        sb.appendLinebreak(textFormat)
                        sb.append(context.getString(R.string.ParentSessionIdentifier).replace("[parentSessionName]", it))
                        sb.appendLinebreak(textFormat)
                    }
                }
                if(item.startTime != null) {

                    sb.appendLinebreak(textFormat)
                    sb.append(dateFormat.format(item.startTime))
                    sb.append(" ")
                    sb.append(timeFormat.format(item.startTime))
                }
                if(item.endTime != null) {

                    sb.append(" -- ")
                    sb.append(timeFormat.format(item.endTime))
                }
                if(!item.location.isNullOrBlank()) {

                    sb.appendLinebreak(textFormat)

                    sb.append(item.location)
                }
                if(!item.aboutContent.isNullOrBlank()) {

                    sb.appendLinebreak(textFormat)
                    sb.append(Tools.fromHtml(item.aboutContent).toString())
                }
                if(!item.relatedCustomItemIds.isNullOrBlank()) {

                    sb.appendLinebreak(textFormat)

                    val itemExporter = CustomListItemExporter(context)

                    sb = itemExporter.exportRelatedItems(item.relatedCustomItemIds!!, textFormat, sb)
                }
            }
        }

        return sb
    }

    /**
     * Exports several sessions in order into one builder, with two line breaks between entries and
     * none before the first; an empty list returns the builder untouched.
     */
    fun export(
            items: List<Session>,
            textFormat: TextFormat,
            stringBuilder: StringBuilder? = null,
            dateFormat: java.text.DateFormat? = null,
            timeFormat: java.text.DateFormat? = null): StringBuilder {

        var sb = stringBuilder ?: StringBuilder()

        // Formats are resolved once here and passed down so the per-session calls do not create
        // their own.
        val dateFormat = dateFormat ?: java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL)
        val timeFormat = timeFormat ?: java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT)


        // Sorted by start time, then name; Kotlin's compareBy puts null values first, so sessions
        // without a start time lead and are ordered among themselves by name.
        val sorted = items.sortedWith(compareBy<Session>({ it.startTime }, { it.name }))

        for((index, item) in sorted.withIndex()) {

            if(index > 0) {

                sb.appendLinebreak(textFormat)
                sb.appendLinebreak(textFormat)
            }

            sb = export(item, textFormat, sb, dateFormat, timeFormat)
        }

        return sb
    }

    /**
     * Appends a session's notes under its name and parent line; a session whose notes are null or
     * blank adds nothing and the builder is returned as given.
     */
    fun exportNotes(
        item: Session,
        textFormat: TextFormat,
        stringBuilder: StringBuilder? = null): StringBuilder {

        val sb = stringBuilder ?: StringBuilder()

        if(item.notes.isNullOrBlank()) return sb

        when (textFormat) {

            TextFormat.HTML -> {

                // Each HTML entry is a self-contained paragraph, so the list overload needs no
                // separators between entries.
                sb.append("<p>")
                sb.append("<b>")
                sb.append(item.name)
                sb.append("</b>")

                item.parent?.name?.let {
                    if (!it.isNullOrBlank() && it != "null") {

                        sb.appendLinebreak(textFormat)

                        sb.append("<i>")
                        sb.append(
                            context.getString(R.string.ParentSessionIdentifier)
                                .replace("[parentSessionName]", it)
                        )
                        sb.append("</i>")
                    }
                }

                sb.appendLinebreak(textFormat)

                sb.append(item.notes)
                sb.append("</p>")
            }
            else -> {

                // Plain text entries open and close with a line break, which separates consecutive
                // entries written by the list overload.
                sb.appendLinebreak(textFormat)

                sb.append(item.name)

                item.parent?.name?.let {
                    if (!it.isNullOrBlank() && it != "null") {

                        sb.appendLinebreak(textFormat)
                        sb.append(
                            context.getString(R.string.ParentSessionIdentifier)
                                .replace("[parentSessionName]", it)
                        )
                        sb.appendLinebreak(textFormat)
                    }
                }

                sb.appendLinebreak(textFormat)

                sb.append(item.notes)

                sb.appendLinebreak(textFormat)
            }
        }

        return sb
    }

    fun exportNotes(
        items: List<Session>,
        textFormat: TextFormat,
        stringBuilder: StringBuilder? = null): StringBuilder {

        var sb = stringBuilder ?: StringBuilder()

        // Sessions without notes are dropped before sorting; the order then matches the main list
        // export.
        val sorted = items.filter { !it.notes.isNullOrBlank() }.sortedWith(compareBy<Session>({ it.startTime }, { it.name }))

        for(item in sorted) {

            sb = exportNotes(item, textFormat, sb)
        }

        return sb
    }

    /**
     * Builds an edit Intent for a calendar event carrying the session's fields as extras, for the
     * caller to start. The keys match the calendar provider's event extras, with times in epoch
     * milliseconds taken from Date.time.
     */
    fun exportCalendarEvent(item: Session): Intent {

        val intent = Intent()
        intent.action = Intent.ACTION_EDIT
        intent.type = "vnd.android.cursor.item/event"
        // Name and location that are blank or the literal text null are left out, so the calendar
        // form shows those fields empty.
        if(!item.name.isNullOrBlank() && item.name != "null") {

            intent.putExtra("title", Tools.fromHtml(item.name).toString())
        }
        if(item.startTime != null) {

            intent.putExtra("beginTime", item.startTime.time)
        }
        if(item.endTime != null) {

            intent.putExtra("endTime", item.endTime.time)
        }
        if(!item.location.isNullOrBlank() && item.location != "null") {

            intent.putExtra("eventLocation", Tools.fromHtml(item.location).toString())
        }

        // The description joins the about text and the notes with a blank line, so about A and
        // notes B give A, two newlines, then B; with only one of them present no separator is
        // added.
        var description = ""
        if(!item.aboutContent.isNullOrBlank() && item.aboutContent != "null") {

            description = item.aboutContent!!
        }
        if(!item.notes.isNullOrBlank()) {

            if(description.isNotBlank()) {

                description += "\n\n"
            }
            description += item.notes!!
        }

        // When both parts are missing, no description extra is put at all.
        if(description.isNotBlank()) {

            intent.putExtra("description", description)
        }

        return intent
    }
}
