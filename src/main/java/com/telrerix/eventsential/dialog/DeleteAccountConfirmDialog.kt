/*
 * Builds a two-button confirmation dialog from an inflated layout and routes taps through
 * sListener: delete goes to its positive callback and cancel to its negative one. newInstance
 * attaches an empty Bundle, so the "title" read in onCreateDialog is null unless a caller adds
 * that key.
 */
package com.telrerix.eventsential.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R

class DeleteAccountConfirmDialog : MultiButtonDialogFragment() {

    companion object {

    fun newInstance(): DeleteAccountConfirmDialog {
        val frag =
            DeleteAccountConfirmDialog()
        frag.arguments = Bundle()
        return frag
    }

}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Falls back to the application context when the fragment is not attached to an activity.
        val context = activity ?: ESApp.getInstance().applicationContext
        val title = arguments?.getString("title")
        val builder = AlertDialog.Builder(context).setTitle(title)

        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.dialog_delete_account_confirm, null)
        builder.setView(view)

        val deleteBtn = view.findViewById<AppCompatButton>(R.id.deleteAccount)

        val cancelBtn = view.findViewById<AppCompatButton>(R.id.cancel)

        deleteBtn.setOnClickListener {
            // The safe call makes a tap do nothing when sListener is null.
            sListener?.onPositiveActionSelected()
        }

        cancelBtn.setOnClickListener {
            sListener?.onNegativeActionSelected()
        }

        return builder.create()
    }

}
