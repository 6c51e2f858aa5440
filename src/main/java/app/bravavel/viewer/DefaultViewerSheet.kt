/*
 * A bottom sheet that invites the user to set this app as the default PDF viewer; subclasses
 * change only its text through message(). The fragment needs a "path" string argument, and the
 * app's FileProvider under packageName.provider must cover that file. The listener is called when
 * the view is created and again on every dismissal, whether by the button or otherwise.
 */
package app.bravavel.viewer

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.io.File
import pdf.Reader.pdf.viewer.pdf.editor.pdf.go.R

/**
 * Asks the user to make this app the default PDF viewer. Its button opens the "path" argument with
 * ACTION_VIEW, so that the system chooser offers "Always". The listener hears when it shows and closes.
 */
open class DefaultViewerSheet(private val listener: DefaultViewerListener) : BottomSheetDialogFragment() {

    interface DefaultViewerListener {
        fun onDisplayOpened()
        fun onDisplayClosed()
    }

    protected open fun message() = "Open your PDFs with this app: choose it and tap \"Always\"."

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sheet_viewer, container, false)
        view.findViewById<TextView>(R.id.sheetText).text = message()
        view.findViewById<View>(R.id.sheetButton).setOnClickListener {
            // A missing "path" argument makes the !! throw when the button is tapped, not when the
            // sheet opens.
            val file = File(requireArguments().getString("path")!!)
            val uri = FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.provider", file)
            // The read grant lets whichever app the user picks open the content URI.
            startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            dismiss()
        }
        listener.onDisplayOpened()
        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener.onDisplayClosed()
    }
}
