/*
 * Asks the user to choose formatted or plain-text sharing through a custom layout. A formatted
 * choice is reported as the listener's positive callback and a plain-text choice as its negative
 * one. Unlike its base class, it reads no arguments.
 */
package com.telrerix.eventsential.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.util.Tools

class ShareFormatDialog : MultiButtonDialogFragment() {

	@SuppressLint("InflateParams")
	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val d = activity ?: ESApp.instance.applicationContext
		val builder = AlertDialog.Builder(d).setTitle(getString(R.string.DialogShareFormatTitle))

		val inflater = LayoutInflater.from(d)
		val dialogView = inflater.inflate(R.layout.dialog_share_format, null)
        builder.setView(dialogView)

		val descriptionView = dialogView.findViewById<TextView>(R.id.exampleFormatted)
		// The formatted sample is rendered from HTML through Tools.fromHtml, while the plain-text
		// sample keeps the text set in its layout.
		descriptionView.text = Tools.fromHtml(getString(R.string.DialogShareFormatExampleFormatted))

        val exampleView = dialogView.findViewById<TextView>(R.id.examplePlaintext)

        val buttonActionFirst = dialogView.findViewById<AppCompatButton>(R.id.buttonFormatted)
        val buttonActionSecond = dialogView.findViewById<AppCompatButton>(R.id.buttonPlaintext)

        // Each choice has two tap targets, its sample text and its button, and both send the same
        // callback; the dialog is not dismissed here.
        descriptionView.setOnClickListener { sListener?.onPositiveActionSelected() }
        buttonActionFirst.setOnClickListener { sListener?.onPositiveActionSelected() }

        exampleView.setOnClickListener { sListener?.onNegativeActionSelected() }
        buttonActionSecond.setOnClickListener { sListener?.onNegativeActionSelected() }

		return builder.create()
	}
}
