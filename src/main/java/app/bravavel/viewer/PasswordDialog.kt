/*
 * Wraps an AlertDialog that asks for a password. Because the constructor is private, it is created
 * only through PasswordDialogBuilder. The dialog cannot be cancelled by back or by an outside
 * touch, so it ends only through OK, which hands the typed text to the callback, or through
 * Cancel, which calls onCancelled.
 */
package app.bravavel.viewer

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.widget.EditText

// Asks for a PDF's password: the message, a password field, OK and Cancel.
class PasswordDialog private constructor(context: Context, message: String?, callback: PasswordDialogCallback) {

    interface PasswordDialogCallback {
        fun onPasswordEntered(password: String?)
        fun onCancelled()
    }

    private val dialog: AlertDialog

    init {
        val input = EditText(context)
        // The password variation masks the typed characters.
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        dialog = AlertDialog.Builder(context)
            .setMessage(message)
            .setView(input)
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ -> callback.onPasswordEntered(input.text.toString()) }
            .setNegativeButton("Cancel") { _, _ -> callback.onCancelled() }
            .create()
    }

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()

    class PasswordDialogBuilder {
        private var context: Context? = null
        private var message: String? = null
        private var callback: PasswordDialogCallback? = null

        fun setContext(context: Context) = apply { this.context = context }

        fun setMessage(message: String) = apply { this.message = message }

        fun setCallback(callback: PasswordDialogCallback) = apply { this.callback = callback }

        // build throws a NullPointerException if setContext or setCallback was skipped; the
        // message may stay null.
        fun build() = PasswordDialog(context!!, message, callback!!)
    }
}
