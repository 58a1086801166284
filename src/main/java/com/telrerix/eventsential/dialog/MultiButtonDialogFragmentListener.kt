package com.telrerix.eventsential.dialog

/**
 * Told which button of a MultiButtonDialogFragment (or one of its subclasses) was chosen.
 */
interface MultiButtonDialogFragmentListener {
    fun onPositiveActionSelected()
    fun onNegativeActionSelected()
    fun onNeutralActionSelected()
}
