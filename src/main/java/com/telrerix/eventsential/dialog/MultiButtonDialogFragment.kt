/*
 * A base dialog fragment that holds one listener and by default builds an AlertDialog whose icon,
 * title, message and up to three buttons all come from the arguments bundle. Subclasses replace
 * onCreateDialog with their own layouts but keep the listener and the retained-instance handling.
 * Each button is added only when its text argument is present, and newInstance fills in none of
 * them.
 */
package com.telrerix.eventsential.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.telrerix.eventsential.ESApp

open class MultiButtonDialogFragment : DialogFragment() {
    protected var sListener: MultiButtonDialogFragmentListener? = null

    fun setListener(listener: MultiButtonDialogFragmentListener) {
        sListener = listener
    }

    // Property form of setListener, for callers that assign `listener = ...`.
    var listener: MultiButtonDialogFragmentListener?
        get() = sListener
        @JvmName("assignListener") set(value) {
            sListener = value
        }

    /**
     * Retaining the instance keeps sListener across configuration changes, since it is never
     * written to any bundle.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Save the user's current dialog instance
        retainInstance = true
    }

    override fun onDestroyView() {
        // Clearing the dismiss listener before the base class tears down the view keeps the
        // dismissal that happens during that teardown from being reported back to a retained
        // fragment.
        if (retainInstance)
            dialog?.setOnDismissListener(null)

        super.onDestroyView()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val iconId = arguments?.getInt("iconId") ?: 0
        val title = arguments?.getString("title")
        val message = arguments?.getString("message")
        val context = activity ?: ESApp.instance.applicationContext

        val builder = AlertDialog.Builder(context)
            .setIcon(iconId)
            .setTitle(title)
            .setMessage(message)

        val yesButtonText = arguments?.getString("yesButtonText")
        // Blank text skips the button, so a text of " " adds no positive button; the negative and
        // neutral buttons follow the same rule.
        if (!yesButtonText.isNullOrBlank()) {
            builder.setPositiveButton(yesButtonText) { _, _ ->
                sListener?.onPositiveActionSelected()
            }
        }

        val noButtonText = arguments?.getString("noButtonText")
        if (!noButtonText.isNullOrBlank()) {
            builder.setNegativeButton(noButtonText) { _, _ ->
                sListener?.onNegativeActionSelected()
            }
        }

        val neutralButtonText = arguments?.getString("neutralButtonText")
        if (!neutralButtonText.isNullOrBlank()) {
            builder.setNeutralButton(neutralButtonText) { _, _ ->
                sListener?.onNeutralActionSelected()
            }
        }

        return builder.create()
    }

    companion object {
        fun newInstance(): MultiButtonDialogFragment {
            val fragment = MultiButtonDialogFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
