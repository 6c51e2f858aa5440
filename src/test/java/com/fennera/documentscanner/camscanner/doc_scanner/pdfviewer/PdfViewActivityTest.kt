/*
 * Drives PdfViewActivity under Robolectric. Each test opens PDFs made with PdfBox through
 * openViewer, then checks the visible views, dialogs and started intents, and the calls the viewer
 * made to Dart over the viewer channel. After every click the main looper is idled, so posted work
 * and animations settle. Printing is observed through a shadow PrintManager that keeps the adapter
 * instead of printing.
 */
package com.fennera.documentscanner.camscanner.doc_scanner.pdfviewer

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.bravavel.VIEWER_CHANNEL
import app.bravavel.callFromDart
import app.bravavel.contentUri
import app.bravavel.heardByDart
import app.bravavel.openViewer
import app.bravavel.startApp
import com.github.barteksc.pdfviewer.PDFView
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import java.io.File
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import pdf.Reader.pdf.viewer.pdf.editor.pdf.go.R

@RunWith(RobolectricTestRunner::class)
class PdfViewActivityTest {
    /**
     * Every test starts locked; tests that need the unlocked state set it themselves.
     */
    private val app = startApp().get().apply { callFromDart("setUnlocked", false, VIEWER_CHANNEL) }

    /**
     * Three blank pages, so jumps to page indexes 1 and 2 work and the printed copy's pages can be
     * counted.
     */
    private fun pdf(name: String = "a.pdf") = File(app.filesDir, name).also { file ->
        PDDocument().use { document -> repeat(3) { document.addPage(PDPage()) }; document.save(file) }
    }

    /**
     * Encrypted with password pw by the app's own encryptPdf, from a fresh three-page a.pdf.
     */
    private fun lockedPdf() = File(app.filesDir, "locked.pdf").also {
        app.callFromDart("encryptPdf", mapOf("path" to pdf().path, "encryptedPdfPath" to it.path, "password" to "pw"))
    }

    /**
     * Advances the simulated clock, which also runs delayed posts and animation frames that fall
     * within it.
     */
    private fun idle(millis: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun PdfViewActivity.shown(vararg ids: Int) = ids.map { findViewById<View>(it).visibility == View.VISIBLE }

    private fun PdfViewActivity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    private fun prompt() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    /**
     * A null password presses Cancel; otherwise the text is typed into the dialog's EditText and
     * OK is pressed.
     */
    private fun answerPrompt(password: String?) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        password?.let { (shadowOf(dialog).view as EditText).setText(it) }
        dialog.getButton(if (password == null) AlertDialog.BUTTON_NEGATIVE else AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** The file resolves to package "android", as when the system chooser would open it. */
    private fun resolveToSystem(file: File) {
        val chooser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, app.contentUri(file)), chooser)
    }

    @Test
    fun opensAPdfWithItsTitleBottomBarAndOptions() {
        val bar = intArrayOf(R.id.progressBar, R.id.bottomBar, R.id.url, R.id.share, R.id.more)
        // Option 3 (NonCloud) and option 0 (Cloud) differ only in the bar: URL shows only for
        // Cloud and Share only for NonCloud, while the bottom bar and More show for both.
        for ((option, shown) in listOf(3 to listOf(false, true, false, true, true), 0 to listOf(false, true, true, false, true))) {
            val viewer = app.openViewer(pdf("report.pdf"), option, showDefaultDialog = true)
            assertEquals("report.pdf", viewer.supportActionBar!!.title)
            // Nothing resolves the file to the system chooser here, so the default-viewer sheet
            // stays away even with showDefaultDialog set.
            assertNull(viewer.supportFragmentManager.findFragmentByTag("makeDefaultBs"))
            assertEquals(shown, viewer.shown(*bar))
            // Cloud lists one more option than NonCloud: 12 against 11.
            assertEquals(if (option == 0) 12 else 11, viewer.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        }
    }

    @Test
    fun aProtectedPdfAsksForThePasswordUntilItIsRightOrCancelled() {
        val viewer = app.openViewer(lockedPdf())
        // The first prompt and the retry prompt carry different messages, which is how a retry is
        // told apart.
        assertEquals("The PDF is password protected", prompt())
        answerPrompt("wrong")
        assertEquals("Please enter correct password", prompt())
        assertEquals(listOf(false), viewer.shown(R.id.bottomBar))
        answerPrompt("pw")
        assertEquals(listOf(false, true), viewer.shown(R.id.progressBar, R.id.bottomBar))
        val cancelled = app.openViewer(lockedPdf())
        // Cancelling the prompt on a second viewer shows a toast and finishes that viewer.
        answerPrompt(null)
        assertEquals("PDF is password protected", ShadowToast.getTextOfLatestToast())
        assertTrue(cancelled.isFinishing)
    }

    @Test
    fun aFileThatIsNoPdfShowsTheErrorText() {
        val viewer = app.openViewer(File(app.filesDir, "notes.pdf").apply { writeText("plain text") })
        // Loading fails, so the progress bar hides, the error text shows and the bottom bar stays
        // hidden.
        assertEquals(listOf(false, true, false), viewer.shown(R.id.progressBar, R.id.errorText, R.id.bottomBar))
    }

    @Test
    fun tapsAndPageChangesToggleTheBarsAndATapFirstClosesTheOptions() {
        val viewer = app.openViewer(pdf())
        val pdfView = viewer.findViewById<PDFView>(R.id.pdfView)
        // Both bars show or both hide
        fun barsShown() = idle(1000).let { viewer.supportActionBar!!.isShowing }
            .also { assertEquals(it, viewer.findViewById<View>(R.id.bottomBar).translationY == 0f) }
        // Only an ACTION_UP event is sent; the test relies on PDFView treating it as a tap.
        fun tap() = pdfView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5f, 5f, 0))
        // Each barsShown call first idles for a second, so the hide or show animation has finished
        // before the state is read.
        tap()
        assertFalse(barsShown())
        tap()
        assertTrue(barsShown())
        // Moving forward to page 2 hides the bars, staying on it keeps them hidden, and going back
        // to page 1 shows them again.
        pdfView.jumpTo(2)
        assertFalse(barsShown())
        pdfView.jumpTo(2)
        assertFalse(barsShown())
        pdfView.jumpTo(1)
        assertTrue(barsShown())
        viewer.click(R.id.more)
        // With the options list open, the tap closes the list and leaves the bars shown instead of
        // toggling them off.
        tap()
        assertEquals(listOf(false), viewer.shown(R.id.recyclerView))
        assertTrue(barsShown())
    }

    @Test
    fun moreTogglesTheOptionsAndAPickTellsDart() {
        val viewer = app.openViewer(pdf())
        viewer.click(R.id.more)
        viewer.click(R.id.more)
        assertEquals(listOf(false), viewer.shown(R.id.recyclerView))
        viewer.click(R.id.more)
        // Position 1 holds AddWatermark, the second enum constant, and the row's text comes from
        // its label.
        val row = viewer.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(1)!!.itemView as TextView
        assertEquals("Add watermark", row.text.toString())
        row.performClick()
        assertEquals(listOf(false), viewer.shown(R.id.recyclerView))
        assertEquals(listOf("openFileOption:AddWatermark"), app.heardByDart())
    }

    @Test
    fun shareAndWhatsappAskDartWhenLockedAndShareTheFileWhenUnlocked() {
        val file = pdf()
        val viewer = app.openViewer(file)
        // While locked, Share and WhatsApp start nothing on the device and only ask Dart; Share
        // does so as the ShareOutside option.
        viewer.click(R.id.share)
        viewer.click(R.id.whatsapp)
        assertEquals(listOf("openFileOption:ShareOutside", "requestWhatsAppShare:null"), app.heardByDart())
        assertNull(shadowOf(viewer).nextStartedActivity)
        // Once unlocked, Share starts a chooser whose wrapped intent streams the file's content
        // URI, and WhatsApp targets com.whatsapp with the same URI.
        app.callFromDart("setUnlocked", true, VIEWER_CHANNEL)
        viewer.click(R.id.share)
        val send = shadowOf(viewer).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(app.contentUri(file), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        viewer.click(R.id.whatsapp)
        val whatsapp = shadowOf(viewer).nextStartedActivity
        assertEquals(listOf("com.whatsapp", app.contentUri(file)), listOf(whatsapp.`package`, whatsapp.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)))
    }

    /**
     * A Robolectric shadow for PrintManager.print. It stores the adapter in the companion and
     * returns no job, so the test can drive layout and write itself.
     */
    @Implements(PrintManager::class)
    class CapturingPrintManager {
        @Implementation
        fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
            adapter = documentAdapter
            return null
        }

        companion object {
            var adapter: PrintDocumentAdapter? = null
        }
    }

    @Test
    @Config(shadows = [CapturingPrintManager::class])
    fun printAsksDartWhenLockedAndPrintsADecryptedCopyWhenUnlocked() {
        // The companion is static, so it is cleared in case an earlier test set it.
        CapturingPrintManager.adapter = null
        val viewer = app.openViewer(lockedPdf())
        answerPrompt("pw")
        viewer.click(R.id.print)
        // While locked, Print sends the password the user typed to Dart as requestPrint's argument
        // and prints nothing.
        assertEquals("requestPrint:pw", app.heardByDart().last())
        assertNull(CapturingPrintManager.adapter)
        app.callFromDart("setUnlocked", true, VIEWER_CHANNEL)
        viewer.click(R.id.print)
        val adapter = CapturingPrintManager.adapter!!
        adapter.onLayout(null, null, null, object : PrintDocumentAdapter.LayoutResultCallback() {
            // The document name starts with "decrypted", showing that a decrypted copy is printed
            // rather than the locked file.
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) = assertTrue(info.name.startsWith("decrypted"))
        }, null)
        val printed = File(app.cacheDir, "printed.pdf")
        ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_WRITE_ONLY).use {
            // A null page range and an empty callback are enough here; the written file is checked
            // afterwards.
            adapter.onWrite(null, it, null, object : PrintDocumentAdapter.WriteResultCallback() {})
        }
        PDDocument.load(printed).use { assertEquals(listOf(false, 3), listOf(it.isEncrypted, it.numberOfPages)) }
    }

    @Test
    fun urlTellsDartAndShowsProgressForTwoSeconds() {
        val viewer = app.openViewer(pdf(), option = 0)
        viewer.click(R.id.url)
        assertEquals(listOf("openUrl:null"), app.heardByDart())
        // The click already idled 500 ms. At 1.9 s the progress bar is still shown, and by 2.1 s
        // it is gone.
        idle(1400)
        assertEquals(listOf(true), viewer.shown(R.id.progressBar))
        idle(200)
        assertEquals(listOf(false), viewer.shown(R.id.progressBar))
    }

    @Test
    fun theDefaultViewerSheetShowsWhenTheSystemChooserWouldOpenTheFile() {
        val file = pdf()
        // Resolving the file to package android is the condition for showing the default-viewer
        // sheet.
        resolveToSystem(file)
        val viewer = app.openViewer(file, showDefaultDialog = true)
        assertNotNull(viewer.supportFragmentManager.findFragmentByTag("makeDefaultBs"))
        // Opening the sheet tells Dart, then hides More and reports that too.
        assertEquals(listOf("onDefaultDialogOpened:null", "setMoreHidden:true"), app.heardByDart())
        assertEquals(listOf(false), viewer.shown(R.id.more))
    }

    @Test
    fun theTrialSheetWinsAndItsButtonOpensTheFileForTheChooser() {
        val file = pdf()
        resolveToSystem(file)
        // With both flags set, only the trial sheet appears.
        val viewer = app.openViewer(file, showDefaultDialog = true, showTrialDialog = true)
        assertNull(viewer.supportFragmentManager.findFragmentByTag("makeDefaultBs"))
        val sheet = viewer.supportFragmentManager.findFragmentByTag("startTrialBs")!!.requireView()
        assertTrue(sheet.findViewById<TextView>(R.id.sheetText).text.contains("7-day trial"))
        assertEquals(listOf("onTrialDialogOpened:null", "setMoreHidden:true"), app.heardByDart())
        // The button starts ACTION_VIEW on the content URI and dismisses the sheet, whose closing
        // Dart then hears.
        sheet.findViewById<View>(R.id.sheetButton).performClick()
        idle()
        val view = shadowOf(viewer).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, app.contentUri(file)), listOf(view.action, view.data))
        assertEquals("onTrialDialogClosed:null", app.heardByDart().last())
    }

    @Test
    fun backTellsDartOnlyForAnOutsidePdf() {
        // Back on a NonCloud file tells Dart nothing; only OutsidePdf, option 1, reports the close
        // and finishes.
        app.openViewer(pdf()).onBackPressed()
        assertEquals(emptyList<String>(), app.heardByDart())
        val outside = app.openViewer(pdf(), option = 1)
        outside.onBackPressed()
        assertEquals(listOf("onOutsidePdfClosed:null"), app.heardByDart())
        assertTrue(outside.isFinishing)
    }

    @Test
    fun dartsFinishClosesTheViewer() {
        val viewer = app.openViewer(pdf())
        // finish is one of the viewer-channel calls that the registrar forwards to the attached
        // viewer.
        app.callFromDart("finish", null, VIEWER_CHANNEL)
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun anUnlockedUserGetsTheShareButtonAndNoMoreButton() {
        // Unlocked before opening: More and URL hide, Share shows even for Cloud, and Dart hears
        // only setMoreHidden.
        app.callFromDart("setUnlocked", true, VIEWER_CHANNEL)
        val viewer = app.openViewer(pdf(), option = 0)
        assertEquals(listOf(false, false, true), viewer.shown(R.id.more, R.id.url, R.id.share))
        assertEquals(listOf("setMoreHidden:true"), app.heardByDart())
    }
}
