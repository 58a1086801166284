package com.telrerix.eventsential.dialog

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import com.telrerix.eventsential.ESApp
import java.util.Calendar
import androidx.fragment.app.DialogFragment

class DatePickerDialogFragment : DialogFragment() {

    /**
     * These fields are set only by newInstance and are not saved in arguments, so a fragment
     * recreated by the system has them null.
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
        // A null sDate falls back to today's date, and a null sContext falls back to the
        // application context.
        val ds = DatePickerDialog(
            sContext ?: ESApp.instance.applicationContext,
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
            dpdf.arguments = args
            return dpdf
        }
    }
}
