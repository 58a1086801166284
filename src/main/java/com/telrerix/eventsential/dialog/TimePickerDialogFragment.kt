/*
 * Shows the platform time picker seeded from a Calendar passed to newInstance. It writes the
 * chosen hour and minute back into that same Calendar before handing it to the listener. The
 * context, Calendar and listener live only in fields. A recreated fragment therefore falls back to
 * the application context and the current time.
 */
package com.telrerix.eventsential.dialog

import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.text.format.DateFormat
import androidx.fragment.app.DialogFragment
import com.telrerix.eventsential.ESApp
import java.util.Calendar

class TimePickerDialogFragment : DialogFragment() {

    private var sContext: Context? = null
    private var sDate: Calendar? = null
    private var sListener: TimePickerDialogFragmentListener? = null

    /**
     * Only the hour and minute change, while the date, seconds and zone stay. For example, a
     * Calendar at 9:05 on some day becomes 14:30 on that same day. When sDate is null, a pick
     * reports nothing.
     */
    private val timeSetListener = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
        sDate?.let {
            it.set(Calendar.HOUR_OF_DAY, hourOfDay)
            it.set(Calendar.MINUTE, minute)
            sListener?.timePickerDialogFragmentDateSet(it)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): TimePickerDialog {
        val context = sContext ?: ESApp.instance.applicationContext
        return TimePickerDialog(
            context,
            timeSetListener,
            sDate?.get(Calendar.HOUR_OF_DAY) ?: Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
            sDate?.get(Calendar.MINUTE) ?: Calendar.getInstance().get(Calendar.MINUTE),
            DateFormat.is24HourFormat(context)
        )
    }

    fun setTimePickerDialogFragmentListener(listener: TimePickerDialogFragmentListener) {
        sListener = listener
    }

    companion object {
        fun newInstance(context: Context, titleResource: Int, date: Calendar): TimePickerDialogFragment {
            val tpdf = TimePickerDialogFragment()
            tpdf.sContext = context
            tpdf.sDate = date
            val args = Bundle()
            args.putInt("title", titleResource)
            tpdf.arguments = args
            return tpdf
        }
    }
}
