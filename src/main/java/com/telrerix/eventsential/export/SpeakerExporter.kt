/*
 * Formats a speaker's profile into a StringBuilder as HTML or plain text, appending to a given
 * builder or a new one and returning it. The full name leads, bold in HTML. Each later field is
 * added on its own line, in a fixed order, only when it is not null or blank.
 */
package com.telrerix.eventsential.export

import android.content.Context
import com.telrerix.eventsential.R
import com.telrerix.eventsential.greendao.Speaker
import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.Extensions.appendLinebreak

class SpeakerExporter(val context: Context) {

    fun export(s: Speaker, textFormat: TextFormat, stringBuilder: StringBuilder? = null): StringBuilder {

        val sb = stringBuilder ?: StringBuilder()

        // A missing first or last name becomes an empty string, but the separating space is always
        // written, so a speaker with only a last name starts with a space.
        if(textFormat == TextFormat.HTML) {

            sb.append("<b>")
            sb.append(s.firstName ?: "")
            sb.append(" ")
            sb.append(s.lastName ?: "")
            sb.append("</b>")
        }
        else {

            sb.append(s.firstName ?: "")
            sb.append(" ")
            sb.append(s.lastName ?: "")
        }
        if(!s.title.isNullOrBlank()) {

            sb.appendLinebreak(textFormat)
            sb.append(s.title)
        }
        if(!s.company.isNullOrBlank()) {

            sb.appendLinebreak(textFormat)
            sb.append(s.company)
        }
        if(!s.phone.isNullOrBlank()) {

            sb.appendLinebreak(textFormat)
            // Labelled fields read their label from resources and add a colon and a space; phone,
            // website, email and twitter get labels, while custom1 and custom2 are written bare.
            sb.append(context.getString(R.string.SocialProfilePhone))
            sb.append(": ")
            sb.append(s.phone)
        }
        if(!s.websiteUrl.isNullOrBlank()) {

            sb.appendLinebreak(textFormat)
            sb.append(context.getString(R.string.SocialProfileWebsite))
            sb.append(": ")
            sb.append(s.websiteUrl)
        }
        if(!s.email.isNullOrBlank()) {

            sb.appendLinebreak(textFormat)
            sb.append(context.getString(R.string.SocialProfileEmail))
            sb.append(": ")
            sb.append(s.email)
        }
        if(!s.twitter.isNullOrBlank()) {

            sb.appendLinebreak(textFormat)
            sb.append(context.getString(R.string.SocialProfileTwitter))
            sb.append(": ")
            sb.append(s.twitter)
        }
        if(!s.custom1.isNullOrBlank()) {

            sb.appendLinebreak(textFormat)
            sb.append(s.custom1)
        }
        if(!s.custom2.isNullOrBlank()) {

            sb.appendLinebreak(textFormat)
            sb.append(s.custom2)
        }

        return sb
    }
}
