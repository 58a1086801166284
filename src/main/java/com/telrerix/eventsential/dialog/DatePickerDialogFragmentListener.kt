package com.telrerix.eventsential.dialog

import java.util.Calendar

/**
 * Told the date picked in a DatePickerDialogFragment. Implementers override onDateTimeSelected;
 * the fragment reports through datePickerDialogFragmentDateSet, which hands the date on to it.
 */
interface DatePickerDialogFragmentListener {
    fun onDateTimeSelected(calendar: Calendar)

    fun datePickerDialogFragmentDateSet(date: Calendar) {
        onDateTimeSelected(date)
    }
}
