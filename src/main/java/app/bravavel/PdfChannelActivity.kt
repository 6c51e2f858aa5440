/*
 * Hosts the Flutter UI and answers calls on one method channel with native Android work: checking,
 * encrypting and decrypting PDFs through PdfBox, opening a native PDF viewer, and firing contact,
 * share, settings and file-view intents. configureFlutterEngine registers plugins, two native ad
 * factories and the channel handler, and cleanUpFlutterEngine unregisters the same two factory
 * ids. In the handler, branches that reply themselves return early, and the rest fall through to
 * one shared success(null). Push extras from the launching or a new intent are copied into a map
 * that Dart drains with getPushPayload.
 */
package app.bravavel

import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.Settings
import android.widget.Toast
import androidx.annotation.NonNull
import androidx.core.content.FileProvider
import com.fennera.documentscanner.camscanner.doc_scanner.pdfviewer.PdfViewActivity
import app.bravavel.viewer.AppPluginRegistrar
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PdfChannelActivity : FlutterActivity() {
    // The viewer's dialogs are only offered on its first launch
    private var viewerLaunched = false
    /**
     * Must match, character for character, the channel name used on the Dart side, or no calls
     * arrive here.
     */
    private val channelName = "io.flutter.channel/app_methods"
    /**
     * Filled by onCreate and onNewIntent and emptied by getPushPayload, so it holds only extras
     * not yet delivered; a key seen again overwrites the earlier value.
     */
    private val pushPayload: HashMap<String, String> = HashMap()
    val dummyPdfName = "r9Dx6TopsypFG64WnGTaD9Ea54jt_dummy.pdf"


    override fun configureFlutterEngine(@NonNull flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)


        AppPluginRegistrar.afterConfigSetup(flutterEngine = flutterEngine)
        // These factory ids are the names Dart uses to request these ad layouts and the same ids
        // removed in cleanUpFlutterEngine.
        GoogleMobileAdsPlugin.registerNativeAdFactory(flutterEngine, "nativeAdView", NativeAdViewFactory(layoutInflater))
        GoogleMobileAdsPlugin.registerNativeAdFactory(flutterEngine, "smallNativeAdView", SmallNativeAdViewFactory(layoutInflater))

        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
        // Each call must get exactly one reply: any branch that calls result itself returns early
        // so the shared success(null) at the end is not sent a second time.
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "getDefaultViewer" -> {
                    // The !! makes a missing argument throw before any reply is sent, as in every
                    // branch that uses it.
                    val filePath = call.argument<String>("path")!!
                    // Replies with the package of the app that would open the file, or null when
                    // no app resolves.
                    result.success(findDefaultViewer(filePath))
                    return@setMethodCallHandler
                }
                "openAppSettings" -> {
                    val packageId = call.argument<String>("packageId")!!
                    openAppSettings(packageId)
                }
                "addContact" -> {
                    val name = call.argument<String>("name")!!
                    val phone = call.argument<List<String>>("phone")!!
                    val email = call.argument<String>("email")!!
                    val org = call.argument<String>("org")!!
                    addContact(name, phone, email, org)
                }

                "shareImagesWhatsapp" -> {
                    val imagesPath = call.argument<List<String?>>("paths")!!
                    val text = call.argument<String>("text")
                    shareImagesWhatsapp(imagesPath, text)
                }
                "getPushPayload" -> {
                    // With an empty map this branch falls through to the shared success(null), so
                    // Dart gets null rather than an empty map; clearing after sending hands each
                    // payload over only once.
                    if(pushPayload.isNotEmpty()){
                        result.success(pushPayload)
                        pushPayload.clear()
                        return@setMethodCallHandler
                    }

                }
                "launchViewer" -> {
                    val filePath = call.argument<String>("path")!!

                    val option = call.argument<Int>("option")!!
                    val showDefaultDialog = call.argument<Boolean>("showDefaultDialog")!!
                    val showTrialDialog = call.argument<Boolean>("showTrialDialog")!!
                    val trialInDays = call.argument<Int>("trialInDays")!!

                    // The dialogs are passed through only on the first launch from this activity
                    // instance: a first call asking for the trial dialog passes true, and every
                    // later call passes false whatever Dart asks.
                    launchViewer(filePath, option, showDefaultDialog && !viewerLaunched, showTrialDialog && !viewerLaunched, trialInDays)
                    viewerLaunched = true

                }
                "askForDefaultViewer" -> {
                    val filePath = call.argument<String>("path")!!
                    openFile(filePath)
                }
                "decryptPdf" -> {
                    val pdfPath = call.argument<String>("path")
                    val pdfPathDecrypted = call.argument<String>("decryptedPdfPath")
                    val password = call.argument<String>("password")

                    // The reply is deferred until the coroutine finishes, and the PDF work itself
                    // switches to the IO dispatcher inside decryptPdf, so the main thread is not
                    // blocked while result is still called on it.
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            decryptPdf(pdfPath!!, pdfPathDecrypted!!, password!!)
                            result.success(null)
                        }catch (e:InvalidPasswordException){
                            result.error("401","Wrong Password",null)
                        }catch (e:IOException){
                            result.error("401","Invalid File",null)
                        }
                        catch (e:Exception){
                            result.error("401","Error Occurred",null)
                        }

                    }
                    // Returning here stops the shared success(null) from answering before the
                    // coroutine does.
                    return@setMethodCallHandler
                }
                "encryptPdf" -> {
                    val pdfPath = call.argument<String>("path")
                    val pdfPathEncrypted = call.argument<String>("encryptedPdfPath")
                    val password = call.argument<String>("password")

                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            encryptPdf(pdfPath!!, pdfPathEncrypted!!, password!!)
                            result.success(null)
                        }catch (e:Exception){
                            result.error("401","Error Occurred",null)
                        }
                    }
                    return@setMethodCallHandler
                }
                "isEncrypted" -> {
                    val pdfPath = call.argument<String>("path")

                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            // isEncrypted turns a password failure into true, so an IOException
                            // here means the file could not be read as a PDF.
                            result.success(isEncrypted(pdfPath!!))
                        }catch (e:IOException){
                            result.error("401","Invalid File",null)
                        }catch (e:Exception){
                            result.error("401","Error Occurred",null)
                        }
                    }
                    return@setMethodCallHandler
                }
                "isWhatsappInstalled" -> {
                    result.success(isWhatsappInstalled())
                    return@setMethodCallHandler
                }
                "showToast" -> {
                    val content = call.argument<String>("content")!!
                    val length = call.argument<Int>("length")!!
                    showToast(content, length)
                }
                else -> {
                    // Unknown methods get notImplemented and return, so they never also get the
                    // shared success(null).
                    result.notImplemented()
                    return@setMethodCallHandler
                }
            }
            // The shared reply for every branch that has not already answered, including an empty
            // getPushPayload and a shareImagesWhatsapp call that failed inside its own catch.
            result.success(null)

        }
    }

    /**
     * Opens the contacts app's insert screen already filled in; nothing is saved until the user
     * confirms there.
     */
    private fun addContact(name: String, numbers: List<String>, email: String, org: String) {
        val intent = Intent(ContactsContract.Intents.Insert.ACTION)
        val contactData = ArrayList<ContentValues>()

        intent.type = ContactsContract.Contacts.CONTENT_TYPE
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name)

        // Each number becomes its own phone data row marked TYPE_OTHER, so an empty list adds no
        // numbers and two numbers add two rows.
        for (number in numbers) {
            val phoneNumber = ContentValues()
            phoneNumber.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            phoneNumber.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
            phoneNumber.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
            contactData.add(phoneNumber)
        }

        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email)
        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, org)
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contactData)

        startActivity(intent)
    }

    /**
     * Opening with the password lets PdfBox decrypt the file; marking all security for removal
     * makes save write an unencrypted copy to the separate output path and leaves the source
     * untouched.
     */
    private suspend fun decryptPdf(pdfPath: String, pdfPathDecrypted: String, password: String) {
        withContext(Dispatchers.IO) {
            val destFile = File(pdfPathDecrypted)
            // A wrong password throws InvalidPasswordException from here, before the try, so there
            // is no document left to close.
            val doc = PDDocument.load(File(pdfPath), password)
            try {
                doc.isAllSecurityToBeRemoved = true
                doc.save(destFile)
            } finally {
                // Runs even when save fails, so the loaded document is always released.
                doc.close()
            }
        }
    }

    /**
     * Protects a copy of the PDF, saved at the output path, with the same string as user and owner
     * password, so whoever can open it also holds owner rights.
     */
    private suspend fun encryptPdf(pdfPath: String, pdfPathEncrypted: String, password: String) {
        withContext(Dispatchers.IO) {
            val document = PDDocument.load(File(pdfPath))
            try {
                // A fresh AccessPermission grants every permission, so the output limits only who
                // can open it, not what they can do.
                val accessPermission = AccessPermission()
                val keyLength = 128
                val stpp = StandardProtectionPolicy(password, password, accessPermission)
                stpp.encryptionKeyLength = keyLength
                stpp.permissions = accessPermission
                document.protect(stpp)
                document.save(pdfPathEncrypted)
            } finally {
                document.close()
            }
        }
    }

    /**
     * Loads without a password: files that need a password to open hit the catch below, while a
     * file that opens still reports isEncrypted when it carries encryption.
     */
    private suspend fun isEncrypted(pdfPath: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val document = PDDocument.load(File(pdfPath))
                val isEncrypted = document.isEncrypted
                document.close()
                isEncrypted
            } catch (e: InvalidPasswordException) {
                // A password error means the file is encrypted
                true
            }
        }
    }

    private fun findDefaultViewer(filePath: String): String? {

        // The path must lie inside a root configured for this FileProvider authority; otherwise
        // getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(this, "$packageName.provider", File(filePath))

        val intent = Intent(Intent.ACTION_VIEW, uri)
        // MATCH_DEFAULT_ONLY limits matches to activities that accept the default category, which
        // is what a plain ACTION_VIEW start would use.
        val resInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        return resInfo?.activityInfo?.packageName

    }

    private fun isWhatsappInstalled(): Boolean {
        return try {
            // Only whether the lookup succeeds matters here; a missing package throws
            // NameNotFoundException and gives false.
            packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES)
            true

        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Keeps extras only when the push marker key is present, and then copies every key, so
     * unrelated intents leave the map alone.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.extras != null) {
            val keys: Set<String> = intent.extras!!.keySet()
            if (keys.contains("wzrk_pn")) {
                for (key in keys) {
                    // getString gives null for a non-String value, and toString on that null
                    // stores the text "null", so an Int extra arrives in Dart as "null".
                    pushPayload[key] = intent.extras!!.getString(key).toString()
                }
            }
        }

    }
    /**
     * Same copy as onNewIntent but for the intent that started the activity, so a push that
     * launched the app is also waiting for getPushPayload.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(intent?.extras != null) {
            val keys: Set<String> = intent.extras!!.keySet()
            if (keys.contains("wzrk_pn")) {
                for (key in keys) {
                    pushPayload[key] = intent.extras!!.getString(key).toString()
                }
            }
        }

    }


    /**
     * Passes the call's arguments to PdfViewActivity as intent extras named like the Dart
     * arguments.
     */
    private fun launchViewer(filePath: String, option:Int, showDefaultDialog:Boolean, showTrialDialog:Boolean, trialInDays: Int) {
        val intent = Intent(this, PdfViewActivity::class.java)
        intent.putExtra("path", filePath)
        intent.putExtra("option", option)
        intent.putExtra("showDefaultDialog", showDefaultDialog)
        intent.putExtra("showTrialDialog", showTrialDialog)
        intent.putExtra("trialInDays", trialInDays)
        startActivity(intent)

    }


    private fun openAppSettings(packageId: String) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // A package: URI naming the app id makes the settings action open that app's details page.
        val uri = Uri.fromParts("package", packageId, null)
        intent.data = uri
        startActivity(intent)

    }

    /**
     * Asks the system to open the file with any viewer; the read grant lets the receiving app open
     * the content URI, and with no handler startActivity throws ActivityNotFoundException.
     */
    private fun openFile(filePath: String) {

        val file = File(filePath)
        val uri =
            FileProvider.getUriForFile(this, "$packageName.provider", file)

        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)

    }

    private fun shareImagesWhatsapp( imagesPath: List<String?>?, text: String?) {

        try {
            // A null or empty list does nothing, and null entries inside the list are skipped, so
            // two paths with one null share one image.
            if (!imagesPath.isNullOrEmpty()) {
                val uriList = ArrayList<Uri>()
                val share = Intent(Intent.ACTION_SEND_MULTIPLE)
                share.setPackage("com.whatsapp")
                // Every stream is declared as JPEG whatever the files really are.
                share.type = "image/jpeg"
                if (text != null) {
                    share.putExtra(Intent.EXTRA_TEXT, text)
                }
                for (i in imagesPath) {
                    if (i != null) {
                        uriList.add(
                            FileProvider.getUriForFile(
                                this,
                                "${applicationContext.packageName}.provider",
                                File(i)
                            )
                        )
                    }
                }
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList)
                startActivity(share)
            }

        } catch (e: Exception) {
            // Errors are printed and swallowed, so Dart still gets the shared success(null) when
            // sharing failed.
            print(e.toString())
        }
    }

    private fun showToast(content: String, length: Int) {
        // length goes straight to Toast, so Dart should send Toast.LENGTH_SHORT (0) or
        // Toast.LENGTH_LONG (1).
        Toast.makeText(applicationContext, content, length).show()
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Removes the same two factory ids registered in configureFlutterEngine.
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "nativeAdView")
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "smallNativeAdView")
    }


}
