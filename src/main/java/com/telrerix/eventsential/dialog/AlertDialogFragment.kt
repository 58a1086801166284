package com.telrerix.eventsential.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.telrerix.eventsential.ESApp

/**
 * A message with one button that only closes it. Reads "iconId", "title" and "message" from its
 * arguments, like MultiButtonDialogFragment.
 */
class AlertDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A missing "iconId" gives 0, which shows no icon.
        val iconId = arguments?.getInt("iconId") ?: 0
        val title = arguments?.getString("title")
        val message = arguments?.getString("message")
        val context = activity ?: ESApp.instance.applicationContext

        return AlertDialog.Builder(context)
            .setIcon(iconId)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    companion object {
        fun newInstance(): AlertDialogFragment {
            val fragment = AlertDialogFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
