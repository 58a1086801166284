/*
 * Shows a three-choice log-out dialog from a custom layout. Export maps to the listener's positive
 * callback, log out and delete to neutral, and cancel to negative. The callbacks go to the
 * sListener inherited from MultiButtonDialogFragment, and no button here dismisses the dialog
 * itself.
 */
package com.telrerix.eventsential.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R

class LogoutWithNotesDialog : MultiButtonDialogFragment() {

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val d = activity ?: ESApp.instance.applicationContext
        // With the empty arguments from newInstance this is null, and unlike the confirm dialog
        // there is no fallback string, so the dialog has no title unless a caller supplies one.
        val title = arguments?.getString("title")
        val builder = AlertDialog.Builder(d).setTitle(title)

        val inflater = LayoutInflater.from(d)
        val dialogView = inflater.inflate(R.layout.dialog_logout_with_notes, null)
        builder.setView(dialogView)

        val buttonActionFirst = dialogView.findViewById<AppCompatButton>(R.id.export)
        val buttonActionSecond = dialogView.findViewById<AppCompatButton>(R.id.logOutAndDelete)
        val buttonActionThird = dialogView.findViewById<AppCompatButton>(R.id.cancel)

        buttonActionFirst.setOnClickListener { sListener?.onPositiveActionSelected() }
        buttonActionSecond.setOnClickListener { sListener?.onNeutralActionSelected() }
        buttonActionThird.setOnClickListener { sListener?.onNegativeActionSelected() }
        return builder.create()
    }

    companion object {
        fun newInstance(): LogoutWithNotesDialog {
            val fragment = LogoutWithNotesDialog()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
