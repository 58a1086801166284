/*
 * Closes the shared loading dialog by its tag so that no failure there reaches the caller.
 */
package com.telrerix.eventsential.fragment

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import timber.log.Timber

/**
 * Closes the loading dialog shown under the "LoadingDialogFragment" tag, if it is still there.
 * State loss is allowed because results can arrive after the screen saved its state.
 */
internal fun dismissLoadingDialog(fragmentManager: FragmentManager?) {
    // A null manager, no fragment under the tag, or a fragment that is not a DialogFragment all
    // end as a no-op.
    try {
        (fragmentManager?.findFragmentByTag("LoadingDialogFragment") as? DialogFragment)?.dismissAllowingStateLoss()
    } catch (e: Exception) {
        Timber.w(e, "Could not close the loading dialog")
    }
}
