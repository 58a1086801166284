/*
 * Turns an Appointment into readable text or into a calendar intent. The single-item export writes
 * the name, start date and time, end time, location and about text into a StringBuilder, with an
 * HTML layout or a plain one. The list export sorts the items, puts two line breaks between them,
 * and passes one builder and one pair of formats to each single-item call. exportCalendarEvent
 * works on its own: it builds an ACTION_EDIT intent for the event item type and fills in the
 * title, times, location and a description built from the about text and notes.
 */
package com.telrerix.eventsential.export

import android.content.Context
import android.content.Intent
import android.provider.CalendarContract

import com.telrerix.eventsential.greendao.Appointment
import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.Extensions.appendLinebreak
import com.telrerix.eventsential.util.Tools

import java.text.DateFormat

class AppointmentExporter(val context: Context) {
    /**
     * Appends one appointment to the given builder, or to a new one, and returns that same builder
     * so callers can chain calls. Unless a format is passed in, the date uses the FULL style and
     * the time uses the SHORT style. In plain text, an item with a name, start and end comes out
     * as the name, a break, then "date start -- end". Null or blank optional fields are skipped
     * along with the break before them.
     */
    fun export(
        item: Appointment,
        textFormat: TextFormat = TextFormat.PLAINTEXT,
        stringBuilder: StringBuilder? = null,
        inboundDateFormat: DateFormat? = null,
        inboundTimeFormat: DateFormat? = null
    ): StringBuilder {
        val carrier = stringBuilder ?: StringBuilder()
        val dateFormat = inboundDateFormat ?: DateFormat.getDateInstance(DateFormat.FULL)
        val timeFormat = inboundTimeFormat ?: DateFormat.getTimeInstance(DateFormat.SHORT)
        when (textFormat) {
            TextFormat.HTML -> {
                carrier.apply {
                    append("<b>")
                    append(item.name)
                    append("</b>")
                    if (item.startTime != null) {
                        appendLinebreak(textFormat)
                        append(dateFormat.format(item.startTime))
                        append(" ")
                        append(Tools.fromHtml(timeFormat.format(item.startTime)))
                    }
                    // The end time is only joined onto the current line, so when the start is null
                    // it follows the name directly.
                    if (item.endTime != null) {
                        append(Tools.fromHtml(" &ndash; "))
                        append(timeFormat.format(item.endTime))
                    }
                    if (!item.location.isNullOrBlank()) {
                        appendLinebreak(textFormat)
                        append(item.location)
                    }
                    if (!item.aboutContent.isNullOrBlank()) {
                        appendLinebreak(textFormat)
                        append(item.aboutContent)
                    }
                }
            }
            else -> {
                // This layout covers every format other than HTML. Here the about text goes
                // through Tools.fromHtml and toString, so its markup is flattened to text, while
                // the HTML branch appends it as stored.
                carrier.apply {
                    append(item.name)
                    if (item.startTime != null) {
                        appendLinebreak(textFormat)
                        append(dateFormat.format(item.startTime))
                        append(" ")
                        append(timeFormat.format(item.startTime))
                    }
                    if (item.endTime != null) {
                        append(" -- ")
                        append(timeFormat.format(item.endTime))
                    }
                    if (!item.location.isNullOrBlank()) {
                        appendLinebreak(textFormat)
                        append(item.location)
                    }
                    if (!item.aboutContent.isNullOrBlank()) {
                        appendLinebreak(textFormat)
                        append(Tools.fromHtml(item.aboutContent).toString())
                    }
                }
            }
        }
        return carrier
    }

    /**
     * Sorts a copy of the list by sortKey1, then sortKey2, so the caller's list keeps its order.
     * There are two breaks between items and none before the first or after the last. An empty
     * list returns the builder unchanged. The formats are resolved once here so every item uses
     * the same ones.
     */
    fun export(
        items: List<Appointment>,
        textFormat: TextFormat = TextFormat.PLAINTEXT,
        stringBuilder: StringBuilder? = null,
        inboundDateFormat: DateFormat? = null,
        inboundTimeFormat: DateFormat? = null
    ): StringBuilder {
        var carrier = stringBuilder ?: StringBuilder()
        val dateFormat = inboundDateFormat ?: DateFormat.getDateInstance(DateFormat.FULL)
        val timeFormat = inboundTimeFormat ?: DateFormat.getTimeInstance(DateFormat.SHORT)
        for ((index, item) in items.sortedWith(compareBy<Appointment>({ it.sortKey1 }, { it.sortKey2 })).withIndex()) {
            if (index > 0) {
                carrier.appendLinebreak(textFormat)
                carrier.appendLinebreak(textFormat)
            }
            // Reassigning is harmless because export returns the builder it was given.
            carrier = export(item, textFormat, carrier, dateFormat, timeFormat)
        }
        return carrier
    }

    fun exportCalendarEvent(item: Appointment): Intent {
        val intent = Intent()
        intent.action = Intent.ACTION_EDIT
        intent.type = "vnd.android.cursor.item/event"
        // A name, location or about text equal to the literal text "null" is treated as missing.
        if (!item.name.isNullOrBlank() && item.name != "null") {
            intent.putExtra(CalendarContract.Events.TITLE, Tools.fromHtml(item.name).toString())
        }
        if (item.startTime != null) {
            // Begin and end are passed as epoch milliseconds taken from Date.time.
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, item.startTime.time)
        }
        if (item.endTime != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, item.endTime.time)
        }
        if (!item.location.isNullOrBlank() && item.location != "null") {
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, Tools.fromHtml(item.location).toString())
        }
        // About text and notes are joined by a blank line. For example, about "A" and notes "B"
        // give "A\n\nB", and notes "B" alone give "B". The description extra is only set when the
        // result is not blank.
        var descriptionStr = ""
        if (!item.aboutContent.isNullOrBlank() && item.aboutContent != "null") {
            descriptionStr = item.aboutContent
        }
        if (!item.notes.isNullOrBlank()) {
            if (descriptionStr.isNotBlank()) {
                descriptionStr += "\n\n"
            }
            descriptionStr += item.notes
        }
        if (descriptionStr.isNotBlank()) {
            intent.putExtra(CalendarContract.Events.DESCRIPTION, descriptionStr)
        }
        return intent
    }
}
