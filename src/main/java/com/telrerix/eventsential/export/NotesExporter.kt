/*
 * Builds one combined notes export in the requested format, writing session notes first and then
 * exhibitor notes into a single new StringBuilder, which is returned.
 */
package com.telrerix.eventsential.export

import android.content.Context
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.model.TextFormat

class NotesExporter(val context: Context) {
    fun exportAllNotes(sessions: List<Session>, exhibitors: List<Exhibitor>, textFormat: TextFormat): StringBuilder {
        var sb = StringBuilder()

        sb = SessionExporter(context).exportNotes(sessions, textFormat, sb)
        sb = ExhibitorExporter(context).exportNotes(exhibitors, textFormat, sb)

        return sb
    }
}
