package com.telrerix.eventsential.dialog

import java.util.Calendar

/**
 * Told the date with the time picked in a TimePickerDialogFragment.
 */
interface TimePickerDialogFragmentListener {
    fun timePickerDialogFragmentDateSet(date: Calendar)
}
