/*
 * Runs one launch under Robolectric and prints what the viewer shows instead of asserting it: the
 * title, whether pages loaded, any error text, the latest dialog message and which bar buttons are
 * visible.
 */
package app.bravavel

import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import pdf.Reader.pdf.viewer.pdf.editor.pdf.go.R

/**
 * The start example (the README's start command; surefire's default includes skip it): Android starts
 * PdfChannelActivity, Dart launches the viewer on the file given as -Dpdf=..., and this prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = startApp().get()
        val given = File(System.getProperty("pdf"))
        // The pdf property must be set, since a null path makes File throw; the copy overwrites
        // any earlier file of that name.
        val file = given.copyTo(File(app.filesDir, given.name), true)
        // Option 3 is NonCloud in PdfViewerOption.
        val viewer = app.openViewer(file, option = 3)
        fun shown(id: Int) = viewer.findViewById<View>(id).visibility == View.VISIBLE
        println("title: ${viewer.supportActionBar!!.title}")
        println("pages loaded (bottom bar shown): ${shown(R.id.bottomBar)}")
        if (shown(R.id.errorText)) println("error: ${viewer.findViewById<TextView>(R.id.errorText).text}")
        // Prints the message of a password prompt, if one was shown.
        ShadowAlertDialog.getLatestAlertDialog()?.let { println("prompt: ${shadowOf(it).message}") }
        val buttons = mapOf("WhatsApp" to R.id.whatsapp, "URL" to R.id.url, "Share" to R.id.share, "Print" to R.id.print, "More" to R.id.more)
        println("bar buttons: ${buttons.filterValues(::shown).keys.joinToString()}")
    }
}
