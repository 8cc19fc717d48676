/*
 * Runs the whole dialog life cycle inside onClick: it inflates and binds the layout, builds an
 * AlertDialog from the preference's dialog attributes with the platform OK and Cancel texts as
 * fallbacks, lets the subclass adjust and observe it, then shows it. The hooks fire in a fixed
 * order: onBindDialogView, onPrepareDialogBuilder, onDialogCreated, onShowDialog, a button hook if
 * a button is pressed, then onDialogClosed. A local flag captured by the positive button's lambda
 * carries the outcome to the dismiss listener.
 */
package com.welviro.preferenceui

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.preference.DialogPreference

/**
 * A dialog preference that shows its own AlertDialog on click instead of asking the fragment for
 * one. The dialog shows the inflated dialog layout, with a positive and a negative button; the
 * subclass binds the view, adjusts the builder and handles the buttons through the hooks below.
 *
 * attrs may be null for preferences built in code.
 */
abstract class SlnkDialogPreference(
    context: Context,
    attrs: AttributeSet?
) : DialogPreference(context, attrs) {

    /** Binds the freshly inflated dialog layout. */
    abstract fun onBindDialogView(view: View)

    /** Adjusts the builder, which already holds the title, view and both buttons. */
    abstract fun onPrepareDialogBuilder(builder: AlertDialog.Builder): AlertDialog.Builder

    /** Called once the dialog is created, before it shows. */
    abstract fun onDialogCreated(dialog: Dialog)

    /** Called when the dialog shows; its buttons exist from here on. */
    abstract fun onShowDialog(dialog: DialogInterface)

    abstract fun onPositiveButtonClick(dialog: DialogInterface, which: Int)

    abstract fun onNegativeButtonClick(dialog: DialogInterface, which: Int)

    /** Called when the dialog goes away; positiveResult tells whether the positive button closed it. */
    abstract fun onDialogClosed(positiveResult: Boolean)

    override fun onClick() {
        // Inflated without a parent because AlertDialog attaches the view itself through setView.
        val view = LayoutInflater.from(context).inflate(dialogLayoutResource, null)
        onBindDialogView(view)

        // Set only by the positive button; the negative button, back press or a touch outside
        // leave it false when onDialogClosed runs.
        var positiveResult = false
        val builder = AlertDialog.Builder(context)
            .setTitle(dialogTitle ?: title)
            .setIcon(dialogIcon)
            .setMessage(dialogMessage)
            .setView(view)
            .setPositiveButton(positiveButtonText ?: context.getString(android.R.string.ok)) { dialog, which ->
                positiveResult = true
                onPositiveButtonClick(dialog, which)
            }
            .setNegativeButton(negativeButtonText ?: context.getString(android.R.string.cancel)) { dialog, which ->
                onNegativeButtonClick(dialog, which)
            }

        // The builder the hook returns is the one used, so a subclass may return another builder
        // entirely.
        val dialog = onPrepareDialogBuilder(builder).create()
        onDialogCreated(dialog)
        dialog.setOnShowListener { onShowDialog(it) }
        // An AlertDialog button runs its click listener before dismissing, so positiveResult is
        // already set when this reads it.
        dialog.setOnDismissListener { onDialogClosed(positiveResult) }
        dialog.show()
    }
}
