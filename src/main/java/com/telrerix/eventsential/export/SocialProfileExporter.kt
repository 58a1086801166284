/*
 * Formats one contact's profile fields into a StringBuilder as HTML or plain text, appending to a
 * given builder or a new one and returning it. The name comes first, bold in HTML. It is followed
 * by title, company, email, phone and notes, each on its own line and only when not null or blank.
 */
package com.telrerix.eventsential.export

import android.content.Context
import com.telrerix.eventsential.R
import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.Extensions.appendLinebreak

class SocialProfileExporter(val context: Context) {

    fun export(
        name: String?,
        title: String?,
        company: String?,
        email: String?,
        phone: String?,
        notes: String?,
        textFormat: TextFormat,
        stringBuilder: StringBuilder? = null): StringBuilder {

        val sb = stringBuilder ?: StringBuilder()

        if(textFormat == TextFormat.HTML) {

            sb.append("<b>")
            sb.append(name)
            sb.append("</b>")
        }
        else {

            sb.append(name)
        }
        if(!title.isNullOrBlank()) {

            sb.appendLinebreak(textFormat)
            sb.append(title)
        }
        if(!company.isNullOrBlank()) {

            sb.appendLinebreak(textFormat)
            sb.append(company)
        }
        if(!email.isNullOrBlank()) {

            sb.appendLinebreak(textFormat)
            // Email and phone get a localized label read from resources, followed by a colon and a
            // space.
            sb.append(context.getString(R.string.SocialProfileEmail))
            sb.append(": ")
            sb.append(email)
        }
        if(!phone.isNullOrBlank()) {

            sb.appendLinebreak(textFormat)
            sb.append(context.getString(R.string.SocialProfilePhone))
            sb.append(": ")
            sb.append(phone)
        }

        if(!notes.isNullOrBlank()) {

            sb.appendLinebreak(textFormat)
            sb.append(notes)
        }

        return sb
    }
}
