/*
 * Test helpers that drive PdfChannelActivity from the Dart side. They start the activity, send
 * method calls over either channel and wait for the reply, read back what native code invoked on
 * Dart, and launch PdfViewActivity from the intent the activity started. The other test classes
 * build on these.
 */
package app.bravavel

import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import com.fennera.documentscanner.camscanner.doc_scanner.pdfviewer.PdfViewActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// Plays Flutter's Dart side through the engine stand-in, as the app's Dart code uses the two channels.

const val VIEWER_CHANNEL = "io.flutter.channel/viewer_methods"

/** Android starts PdfChannelActivity; FileProvider's cache of roots is emptied, as each test has new dirs. */
fun startApp(intent: Intent? = null) = Robolectric.buildActivity(PdfChannelActivity::class.java, intent).also {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}.setup()

/** Calls [method]; on the app channel, waits for the answer: a value, "error <code> <message>" or "notImplemented". */
fun PdfChannelActivity.callFromDart(method: String, arguments: Any? = null, channel: String = "io.flutter.channel/app_methods"): Any? {
    // Unit marks "no answer yet", since null is a valid success value.
    var answer: Any? = Unit
    flutterEngine.dartExecutor.binaryMessenger.callFromDart(channel, MethodCall(method, arguments), object : MethodChannel.Result {
        // Flutter encodes the answer at once: a copy, as the activity clears its payload map right after
        override fun success(result: Any?) { answer = if (result is Map<*, *>) HashMap(result) else result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode $errorMessage" }
        override fun notImplemented() { answer = "notImplemented" }
    })
    // The main looper is idled until an answer arrives or 20 seconds pass. On the viewer channel
    // it is idled once and the call returns at once, so the result there may still be Unit.
    val deadline = System.currentTimeMillis() + 20_000
    do shadowOf(Looper.getMainLooper()).idle() while (channel != VIEWER_CHANNEL && answer == Unit && System.currentTimeMillis() < deadline)
    return answer
}

/** The content URI that the app's FileProvider gives the file. */
fun PdfChannelActivity.contentUri(file: File) = FileProvider.getUriForFile(this, "$packageName.provider", file)

/** What native invoked on Dart, as "method:arguments". */
fun PdfChannelActivity.heardByDart() = flutterEngine.dartExecutor.binaryMessenger.invokedOnDart.map { "${it.method}:${it.arguments}" }

/** Dart's launchViewer, then Android starts the viewer from the intent the activity sent. */
fun PdfChannelActivity.openViewer(file: File, option: Int = 3, showDefaultDialog: Boolean = false, showTrialDialog: Boolean = false): PdfViewActivity {
    // trialInDays is fixed at 7, which the trial sheet test reads back as "7-day trial".
    val args = mapOf("path" to file.path, "option" to option, "showDefaultDialog" to showDefaultDialog, "showTrialDialog" to showTrialDialog, "trialInDays" to 7)
    callFromDart("launchViewer", args)
    // Takes the intent that launchViewer made the activity start off the started queue.
    return Robolectric.buildActivity(PdfViewActivity::class.java, shadowOf(this).nextStartedActivity).setup().get()
}
