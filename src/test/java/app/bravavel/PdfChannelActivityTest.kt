/*
 * Checks each method that PdfChannelActivity answers on the app channel. Each one is called as
 * Dart would call it, and the test inspects the intent it starts, the value or error it returns,
 * or the toast it shows. Package manager state is set up through Robolectric shadows, so
 * resolution and installed-app checks are predictable.
 */
package app.bravavel

import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Intents.Insert
import android.provider.Settings
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pdf.Reader.pdf.viewer.pdf.editor.pdf.go.R

@RunWith(RobolectricTestRunner::class)
class PdfChannelActivityTest {
    /**
     * JUnit makes one instance per test, so every test gets its own started activity and files
     * directory.
     */
    private val controller = startApp()
    private val app = controller.get()
    /**
     * Each read takes the next started intent off the queue, so two reads give two different
     * intents, or null.
     */
    private val started get() = shadowOf(app).nextStartedActivity

    /**
     * The file holds plain text; a .pdf name does not make it a PDF.
     */
    private fun file(name: String, text: String = "x") = File(app.filesDir, name).apply { writeText(text) }

    @Test
    fun getDefaultViewerAnswersThePackageThatOpensTheFile() {
        val pdf = file("a.pdf")
        val reader = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.reader" } }
        // The resolve info is keyed on the same content URI the activity builds for this file, so
        // the lookup answers com.reader.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, app.contentUri(pdf)), reader)
        assertEquals("com.reader", app.callFromDart("getDefaultViewer", mapOf("path" to pdf.path)))
    }

    @Test
    fun openAppSettingsOpensThatAppsDetails() {
        app.callFromDart("openAppSettings", mapOf("packageId" to "com.example.app"))
        val intent = started
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals(Uri.parse("package:com.example.app"), intent.data)
    }

    @Test
    fun addContactPrefillsTheEditorWithOnePhoneRowPerNumber() {
        app.callFromDart("addContact", mapOf("name" to "Ann", "phone" to listOf("111", "222"), "email" to "a@b.c", "org" to "Org"))
        val intent = started
        assertEquals(listOf(Insert.ACTION, "Ann", "a@b.c"), listOf(intent.action, intent.getStringExtra(Insert.NAME), intent.getStringExtra(Insert.EMAIL)))
        // Two numbers go in and two ContentValues rows come out, in the same order.
        val rows = intent.getParcelableArrayListExtra<ContentValues>(Insert.DATA)!!
        assertEquals(listOf("111", "222"), rows.map { it.getAsString(Phone.NUMBER) })
    }

    @Test
    fun shareImagesWhatsappSharesContentUrisAndTextOrNothing() {
        // An empty paths list must start nothing at all, even when text is given.
        app.callFromDart("shareImagesWhatsapp", mapOf("paths" to emptyList<String>(), "text" to "hi"))
        assertNull(started)
        val images = listOf(file("1.jpg"), file("2.jpg"))
        app.callFromDart("shareImagesWhatsapp", mapOf("paths" to images.map { it.path }, "text" to "hi"))
        val intent = started
        assertEquals(listOf(Intent.ACTION_SEND_MULTIPLE, "com.whatsapp", "hi"), listOf(intent.action, intent.`package`, intent.getStringExtra(Intent.EXTRA_TEXT)))
        assertEquals(images.map(app::contentUri), intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
        // Only the read-grant bit is compared, since other flags may also be set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun getPushPayloadAnswersAPushIntentsExtrasOnceThenNull() {
        // The launch intent carries wzrk_pn, and the expected payload holds all of that intent's
        // extras.
        val launch = startApp(Intent().putExtra("wzrk_pn", "true").putExtra("id", "7"))
        assertEquals(mapOf("wzrk_pn" to "true", "id" to "7"), launch.get().callFromDart("getPushPayload"))
        assertNull(launch.get().callFromDart("getPushPayload"))
        // A new intent without wzrk_pn leaves the payload empty; one that has it supplies a new
        // payload.
        launch.newIntent(Intent().putExtra("id", "8"))
        assertNull(launch.get().callFromDart("getPushPayload"))
        launch.newIntent(Intent().putExtra("wzrk_pn", "1"))
        assertEquals(mapOf("wzrk_pn" to "1"), launch.get().callFromDart("getPushPayload"))
    }

    @Test
    fun launchViewerSendsItsExtrasWithTheDialogFlagsOnlyTheFirstTime() {
        // The same launchViewer call is made twice. The dialog flags are true on the first intent
        // and false on the second, while path, option and trialInDays pass through unchanged.
        for (first in listOf(true, false)) {
            app.callFromDart("launchViewer", mapOf("path" to "/x.pdf", "option" to 2, "showDefaultDialog" to true, "showTrialDialog" to true, "trialInDays" to 5))
            val intent = started
            assertEquals("PdfViewActivity", intent.component!!.shortClassName.substringAfterLast('.'))
            assertEquals(listOf("/x.pdf", 2, 5), listOf(intent.getStringExtra("path"), intent.getIntExtra("option", 0), intent.getIntExtra("trialInDays", 0)))
            assertEquals(listOf(first, first), listOf("showDefaultDialog", "showTrialDialog").map { intent.getBooleanExtra(it, false) })
        }
    }

    @Test
    fun askForDefaultViewerViewsTheFileWithAReadGrant() {
        val pdf = file("a.pdf")
        app.callFromDart("askForDefaultViewer", mapOf("path" to pdf.path))
        val intent = started
        assertEquals(listOf(Intent.ACTION_VIEW, app.contentUri(pdf)), listOf(intent.action, intent.data))
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun encryptThenIsEncryptedThenDecrypt() {
        val plain = File(app.filesDir, "plain.pdf").path
        // A one-page document saved by PdfBox serves as the unencrypted input.
        PDDocument().use { it.addPage(PDPage()); it.save(plain) }
        val (locked, unlocked) = listOf("locked.pdf", "unlocked.pdf").map { File(app.filesDir, it).path }
        app.callFromDart("encryptPdf", mapOf("path" to plain, "encryptedPdfPath" to locked, "password" to "pw"))
        assertEquals(listOf(false, true), listOf(plain, locked).map { app.callFromDart("isEncrypted", mapOf("path" to it)) })
        // Opening the file with the password and reading its key length checks that encryptPdf
        // used a 128-bit key.
        PDDocument.load(File(locked), "pw").use { assertEquals(128, it.encryption.length) }
        val decrypt = { password: String -> app.callFromDart("decryptPdf", mapOf("path" to locked, "decryptedPdfPath" to unlocked, "password" to password)) }
        // A wrong password yields error code 401. The right one succeeds with null, and the output
        // file is then unencrypted.
        assertEquals("error 401 Wrong Password", decrypt("no"))
        assertEquals(null, decrypt("pw"))
        assertEquals(false, app.callFromDart("isEncrypted", mapOf("path" to unlocked)))
    }

    @Test
    fun pdfCallsAnswerInvalidFileForNoPdfAndErrorOccurredForAMissingArgument() {
        // A text file with a .pdf name is the input that the PDF calls reject as Invalid File.
        val text = file("notes.pdf", "not a pdf").path
        assertEquals("error 401 Invalid File", app.callFromDart("isEncrypted", mapOf("path" to text)))
        assertEquals("error 401 Invalid File", app.callFromDart("decryptPdf", mapOf("path" to text, "decryptedPdfPath" to "$text.out", "password" to "pw")))
        // With decryptedPdfPath or the password left out, the failure is the generic Error
        // Occurred, even though the file is also not a PDF.
        assertEquals("error 401 Error Occurred", app.callFromDart("decryptPdf", mapOf("path" to text, "password" to "pw")))
        assertEquals("error 401 Error Occurred", app.callFromDart("encryptPdf", mapOf("path" to text)))
    }

    @Test
    fun isWhatsappInstalledAnswersWhetherItIs() {
        // Nothing is installed in the shadow package manager at first, so the answer starts as
        // false.
        assertEquals(false, app.callFromDart("isWhatsappInstalled"))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        assertEquals(true, app.callFromDart("isWhatsappInstalled"))
    }

    @Test
    fun showToastShowsTheContentAndOtherMethodsAreNotImplemented() {
        app.callFromDart("showToast", mapOf("content" to "Saved", "length" to 1))
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        // An unknown method is answered notImplemented, which callFromDart turns into that string.
        assertEquals("notImplemented", app.callFromDart("nothingLikeThis"))
    }

    @Test
    fun bothNativeAdFactoriesBuildTheAdUntilTheActivityIsDestroyed() {
        // An anonymous NativeAd that supplies the three texts the factories read.
        val ad = object : NativeAd() {
            override fun getHeadline() = "Headline"
            override fun getBody() = "Body"
            override fun getCallToAction() = "Install"
        }
        val ids = listOf("nativeAdView", "smallNativeAdView")
        for (id in ids) {
            // The plugin looks up the factory registered under each id for this engine; the !!
            // fails the test if none is registered.
            val view = GoogleMobileAdsPlugin.createNativeAd(app.flutterEngine, id, ad)!!
            val texts = listOf(R.id.adHeadline, R.id.adBody, R.id.adCallToAction).map { view.findViewById<TextView>(it).text.toString() }
            assertEquals(listOf("Headline", "Body", "Install"), texts)
        }
        // After destroy, the test expects both factories to be gone, so createNativeAd answers
        // null for each id.
        controller.pause().stop().destroy()
        assertEquals(listOf(null, null), ids.map { GoogleMobileAdsPlugin.createNativeAd(app.flutterEngine, it, ad) })
    }
}
