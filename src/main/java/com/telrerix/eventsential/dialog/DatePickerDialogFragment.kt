package com.telrerix.eventsential.dialog

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import java.util.Calendar
import java.util.TimeZone
import androidx.fragment.app.DialogFragment

class DatePickerDialogFragment : DialogFragment() {

    /**
     * These fields are set by newInstance. The date and its zone are also kept in arguments so
     * that a fragment recreated by the system can restore them; its host sets the listener again.
     */
    private var sContext: Context? = null
    private var sDate: Calendar? = null
    private var sListener: DatePickerDialogFragmentListener? = null

    private val dateSetListener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
        sDate?.let {
            // Both DatePickerDialog and Calendar count months from 0, so no conversion is needed.
            it.set(year, month, dayOfMonth)
            sListener?.datePickerDialogFragmentDateSet(it)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): DatePickerDialog {
        val args = arguments
        if (sDate == null && args != null && args.containsKey("date")) {
            sDate = Calendar.getInstance(TimeZone.getTimeZone(args.getString("timeZone"))).apply { timeInMillis = args.getLong("date") }
        }
        // A null sDate falls back to today's date, and a null sContext (after recreation) falls
        // back to the host's context.
        val ds = DatePickerDialog(
            sContext ?: requireContext(),
            dateSetListener,
            sDate?.get(Calendar.YEAR) ?: Calendar.getInstance().get(Calendar.YEAR),
            sDate?.get(Calendar.MONTH) ?: Calendar.getInstance().get(Calendar.MONTH),
            sDate?.get(Calendar.DAY_OF_MONTH) ?: Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        )

        ds.updateDate(
            sDate?.get(Calendar.YEAR) ?: Calendar.getInstance().get(Calendar.YEAR),
            sDate?.get(Calendar.MONTH) ?: Calendar.getInstance().get(Calendar.MONTH),
            sDate?.get(Calendar.DAY_OF_MONTH) ?: Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        )
        return ds
    }

    fun setDatePickerDialogFragmentListener(listener: DatePickerDialogFragmentListener) {
        sListener = listener
    }

    companion object {
        fun newInstance(context: Context, titleResource: Int, date: Calendar): DatePickerDialogFragment {
            val dpdf = DatePickerDialogFragment()
            dpdf.sContext = context
            dpdf.sDate = date
            val args = Bundle()
            args.putInt("title", titleResource)
            args.putLong("date", date.timeInMillis)
            args.putString("timeZone", date.timeZone.id)
            dpdf.arguments = args
            return dpdf
        }
    }
}
