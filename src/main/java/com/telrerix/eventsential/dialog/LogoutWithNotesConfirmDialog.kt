/*
 * Builds a two-button log-out confirmation from its own layout instead of the base class's builder
 * buttons. The log-out button reports the listener's positive callback and cancel reports its
 * negative one. Both go through the sListener inherited from MultiButtonDialogFragment, so the
 * host must set it.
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

class LogoutWithNotesConfirmDialog : MultiButtonDialogFragment() {
    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val d = activity ?: ESApp.instance.applicationContext
        // newInstance leaves the arguments empty, so this fallback string is the title unless a
        // caller adds a "title" argument.
        val title = arguments?.getString("title")
            ?: d.getString(R.string.DialogLogOutConfirmTitle)
        val builder = AlertDialog.Builder(d).setTitle(title)

        val inflater = LayoutInflater.from(d)
        val dialogView = inflater.inflate(R.layout.dialog_logout_with_notes_confirm, null)
        builder.setView(dialogView)

        val buttonActionPrimary = dialogView.findViewById<AppCompatButton>(R.id.logOutAndDelete)
        val buttonActionSecondary = dialogView.findViewById<AppCompatButton>(R.id.cancel)

        // These are layout buttons rather than AlertDialog buttons, so a click does not dismiss
        // the dialog; closing it is left to the listener.
        buttonActionPrimary.setOnClickListener { sListener?.onPositiveActionSelected() }
        buttonActionSecondary.setOnClickListener { sListener?.onNegativeActionSelected() }
        return builder.create()
    }

    companion object {

        fun newInstance(): LogoutWithNotesConfirmDialog {
            val fragment = LogoutWithNotesConfirmDialog()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
