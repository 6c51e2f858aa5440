/*
 * Displays a local PDF in a PDF view and uses the view's load, error, tap and page-change
 * callbacks to drive a progress bar, error text, a password prompt and the hiding of the action
 * and bottom bars. Launch intent extras pick a viewer option, which decides the visible buttons
 * and the file options in the recycler list, and whether a trial or default-viewer sheet is
 * offered. When AppPluginRegistrar.isUnlocked() is true, the bottom-bar buttons share or print
 * directly; otherwise the request goes to AppPluginRegistrar. The last password used to load is
 * kept so that printing can first write an unsecured copy to a cache folder. Method-channel calls
 * are answered here too, and only "finish" is acted on.
 */
package com.fennera.documentscanner.camscanner.doc_scanner.pdfviewer

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bravavel.viewer.AppPluginRegistrar
import app.bravavel.viewer.DefaultViewerSheet
import app.bravavel.viewer.PasswordDialog
import app.bravavel.viewer.PdfFileOption
import app.bravavel.viewer.PdfOptionsAdapter
import app.bravavel.viewer.PdfPrintAdapter
import app.bravavel.viewer.PdfViewerOption
import app.bravavel.viewer.TrialViewerSheet
import com.github.barteksc.pdfviewer.PDFView
import com.google.android.material.bottomappbar.BottomAppBar
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.listener.OnTapListener
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.tom_roush.pdfbox.pdmodel.PDDocument
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import pdf.Reader.pdf.viewer.pdf.editor.pdf.go.R

/**
 * One activity serves as the listener for the PDF view callbacks, the button clicks, the option
 * list, the method channel and the default-viewer sheet, so all of them share the fields below.
 */
class PdfViewActivity : AppCompatActivity(), OnPageChangeListener, OnTapListener, View.OnClickListener,
    MethodChannel.MethodCallHandler, PdfOptionsAdapter.OptionClickListener, OnErrorListener, OnLoadCompleteListener, DefaultViewerSheet.DefaultViewerListener {

    private lateinit var pdfView: PDFView
    private lateinit var actionBar: ActionBar
    private lateinit var whatsappButton: LinearLayout
    private lateinit var urlButton: LinearLayout
    private lateinit var printButton: LinearLayout
    private lateinit var moreButton: LinearLayout
    private lateinit var shareButton: LinearLayout
    private lateinit var bottomAppBar: BottomAppBar
    private lateinit var pdfViewerOption: PdfViewerOption
    private lateinit var file: File
    private lateinit var progressBar: ProgressBar
    private lateinit var errorTextView: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var optionsAdapter: PdfOptionsAdapter
    /**
     * Built anew on each wrong or missing password; the dialog callbacks rely on it being set
     * before show().
     */
    private var passwordDialog: PasswordDialog? = null
    /**
     * Stays null until a password is submitted; it then selects the retry wording in
     * showPasswordDialog and makes printing export an unsecured copy.
     */
    private var password: String? = null

    private var showTrialDialog = false
    private var showDefaultDialog = false
    private var trialInDays = 0

    /**
     * Last page reported by onPageChanged, used only to tell which way the user scrolled.
     */
    private var currentPage = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_view)

        // Initialize views
        pdfView = findViewById(R.id.pdfView)
        bottomAppBar = findViewById(R.id.bottomBar)
        whatsappButton = findViewById(R.id.whatsapp)
        urlButton = findViewById(R.id.url)
        printButton = findViewById(R.id.print)
        moreButton = findViewById(R.id.more)
        shareButton = findViewById(R.id.share)
        progressBar = findViewById(R.id.progressBar)
        errorTextView = findViewById(R.id.errorText)



        // Set click listeners
        whatsappButton.setOnClickListener(this)
        urlButton.setOnClickListener(this)
        printButton.setOnClickListener(this)
        moreButton.setOnClickListener(this)
        shareButton.setOnClickListener(this)

        AppPluginRegistrar.attachActivity(this)


        // Throws at once if the launching intent carries no "path" extra.
        val filePath = intent.getStringExtra("path")!!
        val optionIndex = intent.getIntExtra("option", 0)
        showTrialDialog = intent.getBooleanExtra("showTrialDialog", false)
        trialInDays = intent.getIntExtra("trialInDays", 0)
        // The trial sheet takes precedence: when showTrialDialog is true the default-viewer flag
        // is forced to false, so at most one of the two is ever set.
        showDefaultDialog =
            if (!showTrialDialog) {
                intent.getBooleanExtra("showDefaultDialog", false)
            } else {
                false
            }

        // The extra is an enum ordinal; the default 0 means the first constant, and an index
        // outside the range throws.
        pdfViewerOption = PdfViewerOption.values()[optionIndex]

        setupActionBar(filePath)
        setUpRecyclerView()


        // Only Cloud keeps the URL button; every other option swaps it for the share button.
        when (pdfViewerOption) {
            PdfViewerOption.Cloud -> {}
            else -> showShareOnlyLayout()
        }

        // Must be assigned before loadPdf and showViewerPrompt, which both read this lateinit
        // field.
        file = File(filePath)

        // The first load has no password; an encrypted file fails and comes back through onError,
        // which opens the password dialog.
        loadPdf(null)
        if (AppPluginRegistrar.isUnlocked()) hideMoreButton()

        showViewerPrompt()


    }

    private fun showViewerPrompt() {
        val filePath = file.absolutePath
        // When no single app is the default PDF handler, Android resolves ACTION_VIEW to its own
        // chooser in the "android" package; only in that case is a sheet offered.
        if (!isResolvedToSystem(filePath)) return
        if (showTrialDialog) showTrialSheet()
        else if (showDefaultDialog) showDefaultSheet()
    }

    override fun onClick(view: View) {
        when (view) {
            urlButton -> {
                showProgressThenHideDelayed()
            }
            whatsappButton -> {
                if (AppPluginRegistrar.isUnlocked()) shareToWhatsApp(file.absolutePath, "", false)
                else AppPluginRegistrar.requestWhatsAppShare()
            }
            printButton -> {
                // A non-null password means the file is encrypted, so a copy with security removed
                // is written and printed instead of the original.
                if (AppPluginRegistrar.isUnlocked()) printFile(if (password != null) exportDecryptedFile() else file)
                else AppPluginRegistrar.requestPrint(password)
            }

            moreButton -> {
                toggleRecyclerView()
            }

            shareButton -> {
                if (AppPluginRegistrar.isUnlocked()) shareFile()
                else AppPluginRegistrar.openFileOption(PdfFileOption.ShareOutside)
            }
        }
    }

    override fun onError(throwable: Throwable?) {
        // Any error whose message contains the lowercase text "password" is treated as an
        // encryption failure; every other error, including a null throwable, ends loading and
        // shows the error text.
        if (throwable?.localizedMessage?.contains("password") == true) showPasswordDialog()
        else {
            hideProgressBar()
            showErrorText()
        }
    }


    override fun onOptionClicked(fileOption: PdfFileOption) {
        recyclerView.visibility = View.GONE
        AppPluginRegistrar.openFileOption(fileOption)
    }

    override fun onBackPressed() {
        // Lets AppPluginRegistrar know that an outside PDF is being closed before the activity
        // goes.
        if (pdfViewerOption == PdfViewerOption.OutsidePdf) AppPluginRegistrar.onOutsidePdfClosed()
        super.onBackPressed()
    }

    private fun printFile(file: File) {
        val printManager = getSystemService(PRINT_SERVICE) as PrintManager
        val printAdapter = PdfPrintAdapter(file)
        // No attributes are set, so the print dialog starts from its defaults.
        val printAttributes = PrintAttributes.Builder()
            .build()
        printManager.print("Document", printAdapter, printAttributes)
    }


    private fun shareFile() {
        val intent = Intent(Intent.ACTION_SEND)
        // The authority must match a FileProvider declared as packageName + ".provider", and the
        // file must lie under its configured paths, or this call throws.
        val uri = FileProvider.getUriForFile(
            this,
            applicationContext.packageName + ".provider",
            file
        )
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_STREAM, uri)

        // Add necessary flags
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, "Share pdf using"))
    }


    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Only the "finish" method is acted on; any other is answered as not implemented.
        if (call.method == "finish") {
            finish()
            result.success(null)
        } else result.notImplemented()
    }

    private fun setupActionBar(filePath: String) {
        actionBar = supportActionBar!!
        // Resources.getColor(int, Theme) exists only from API 23; on older devices the action bar
        // keeps its themed background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            actionBar.setBackgroundDrawable(
                ColorDrawable(
                    resources.getColor(
                        R.color.colorAccent,
                        theme
                    )
                )
            )
        }
        // Shows only the last path segment, e.g. "/sdcard/Docs/report.pdf" gives "report.pdf".
        actionBar.title = filePath.split("/").last()
    }

    private fun loadPdf(password: String?) {
        showProgress()
        // Stored before loading so that, if the load fails, onError and showPasswordDialog can
        // tell that a password was already tried.
        this.password = password
        // FitPolicy.BOTH scales each page to fit both width and height; each listener set here
        // points back to this activity.
        pdfView.fromFile(file).onLoad(this).onError(this)
            .pageFitPolicy(FitPolicy.BOTH).password(password).onPageChange(this)
            .onTap(this).load()
    }

    private fun showShareOnlyLayout() {
        urlButton.visibility = View.GONE
        shareButton.visibility = View.VISIBLE
    }

    private fun hideMoreButton() {
        moreButton.visibility = View.GONE
        // Hiding "more" also switches to the share-only layout, and AppPluginRegistrar is told the
        // menu is hidden.
        showShareOnlyLayout()
        AppPluginRegistrar.setMoreHidden(true)
    }

    private fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    private fun showTrialSheet() {
        val startTrialBs = TrialViewerSheet(this, trialInDays)
        val args = Bundle().apply { putString("path", file.absolutePath) }
        startTrialBs.arguments = args
        startTrialBs.show(supportFragmentManager, "startTrialBs")
    }

    private fun showDefaultSheet() {
        val makeDefaultBs = DefaultViewerSheet(this)
        val args = Bundle().apply { putString("path", file.absolutePath) }
        makeDefaultBs.arguments = args
        makeDefaultBs.show(supportFragmentManager, "makeDefaultBs")
    }

    private fun hideProgressBar() {
        progressBar.visibility = View.GONE
    }

    private fun showErrorText() {
        errorTextView.visibility = View.VISIBLE
    }

    private fun toggleRecyclerView() {
        recyclerView.visibility =
            if (recyclerView.visibility == View.VISIBLE) View.GONE else View.VISIBLE

    }

    private fun setUpRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.apply {
            layoutManager = LinearLayoutManager(
                this@PdfViewActivity,
                LinearLayoutManager.VERTICAL,
                false
            )
            optionsAdapter = PdfOptionsAdapter(
                this@PdfViewActivity,
                getOptionsForViewerOption(),
                this@PdfViewActivity
            )
            adapter = optionsAdapter
        }
    }

    /**
     * The when is exhaustive over PdfViewerOption, so a new constant needs a branch here. Cloud
     * gets the same eleven options as the rest plus ShareOutside, twelve in all.
     */
    private fun getOptionsForViewerOption(): List<PdfFileOption> {

        return when (pdfViewerOption) {
            PdfViewerOption.Cloud -> arrayListOf(
                PdfFileOption.Edit,
                PdfFileOption.AddWatermark,
                PdfFileOption.InvertPdf,
                PdfFileOption.RemoveCopies,
                PdfFileOption.LockFile,
                PdfFileOption.PDF_TO_JPEG,
                PdfFileOption.PDF_TO_PNG,
                PdfFileOption.PDF_TO_XLS,
                PdfFileOption.PDF_TO_PPT,
                PdfFileOption.PDF_TO_ZIP,
                PdfFileOption.PDF_TO_DOC,
                PdfFileOption.ShareOutside
            )

            PdfViewerOption.OutsidePdf, PdfViewerOption.Zipped, PdfViewerOption.NonCloud -> arrayListOf(
                PdfFileOption.Edit,
                PdfFileOption.AddWatermark,
                PdfFileOption.InvertPdf,
                PdfFileOption.RemoveCopies,
                PdfFileOption.LockFile,
                PdfFileOption.PDF_TO_JPEG,
                PdfFileOption.PDF_TO_PNG,
                PdfFileOption.PDF_TO_XLS,
                PdfFileOption.PDF_TO_PPT,
                PdfFileOption.PDF_TO_ZIP,
                PdfFileOption.PDF_TO_DOC
            )
        }
    }

    private fun createDecryptedFile(): File {
        val cacheDir = getCacheDirectory()
        // A millisecond timestamp in the name keeps each export from overwriting an earlier one.
        return File(cacheDir, "decrypted${System.currentTimeMillis()}.pdf")
    }

    private fun getCacheDirectory(): File {
        // Falls back to internal filesDir when external storage is missing or its cache folder
        // does not exist.
        return externalCacheDir?.takeIf { it.exists() } ?: filesDir
    }

    // Saves a copy of the password-protected PDF with its security removed
    private fun exportDecryptedFile(): File {
        val decryptedFile = createDecryptedFile()
        // Opening with the stored password throws if that password is wrong, so this only runs
        // after a successful load.
        val document = PDDocument.load(file, password)
        // `use` closes the document even if writing the copy throws.
        document.use { doc ->

            doc.isAllSecurityToBeRemoved = true
            doc.save(decryptedFile)
        }

        return decryptedFile
    }


    private fun shareToWhatsApp(url: String?, body: String?, isBusiness: Boolean) {
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            // isBusiness chooses between two fixed package names, so the chooser is skipped and
            // the intent goes straight to that app.
            shareIntent.setPackage(if (isBusiness) "com.whatsapp.w4b" else "com.whatsapp")
            shareIntent.putExtra(Intent.EXTRA_TEXT, body)
            // TextUtils.isEmpty is true for both null and "", so a missing path sends text only.
            if (!TextUtils.isEmpty(url)) {
                shareIntent.type = "*/*"
                print(url + "url is not empty")
                val media = File(url!!)
                val uri = FileProvider.getUriForFile(
                    this,
                    applicationContext.packageName + ".provider",
                    media
                )
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            } else {
                shareIntent.type = "text/plain"
            }
            startActivity(shareIntent)
        } catch (e: Exception) {
            Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun isResolvedToSystem(filePath: String): Boolean {
        val resolvedPackageName = getResolvingPackage(filePath)
        return resolvedPackageName == "android"
    }

    private fun getResolvingPackage(filePath: String): String? {
        val file = File(filePath)
        val fileUri = FileProvider.getUriForFile(this, "${packageName}.provider", file)
        val intent = Intent(Intent.ACTION_VIEW, fileUri)
        val resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        return resolveInfo?.activityInfo?.packageName
    }

    private fun hideBars() {
        actionBar.hide()
        bottomAppBar.performHide()
        // The option list is hidden a short while after the bars start their hide animation.
        if (recyclerView.visibility == View.VISIBLE) Handler().postDelayed({ hideRecyclerView() }, 100)
    }

    private fun showBars() {
        actionBar.show()
        bottomAppBar.performShow()
    }

    private fun showProgressThenHideDelayed() {
        showProgress()
        AppPluginRegistrar.openUrl()
        // The progress bar is hidden after two seconds whatever the outcome of openUrl.
        Handler().postDelayed({ hideProgressBar() }, 2000)
    }

     override fun loadComplete(pageCount: Int) {
        // The bottom bar only becomes visible once the document has loaded.
        bottomAppBar.visibility = View.VISIBLE
        hideProgressBar()
    }

    override fun onDisplayOpened() {
        // Since the two flags are never both true, at most one "opened" call reaches
        // AppPluginRegistrar; the more button is hidden either way.
        if (showDefaultDialog) AppPluginRegistrar.onDefaultDialogOpened()
        else if (showTrialDialog) AppPluginRegistrar.onTrialDialogOpened()
        hideMoreButton()
    }

    override fun onDisplayClosed() {
        // Only the trial sheet reports being closed.
        if (showTrialDialog) AppPluginRegistrar.onTrialDialogClosed()
    }

    override fun onTap(e: MotionEvent?): Boolean {
        // A tap while the option list is open just closes the list; the bars stay as they are.
        if (recyclerView.visibility == View.VISIBLE) {
            recyclerView.visibility = View.GONE
            return true
        }
        // Otherwise taps toggle both bars together, keyed on the action bar's state.
        if (actionBar.isShowing) hideBars() else showBars()
        return true
    }

     override fun onPageChanged(page: Int, pagesCount: Int) {
        // Moving to a higher page hides the bars, a lower page shows them, and the same page
        // changes nothing. For example, 2→3 hides, 3→1 shows. `currentPage` starts at 0, so the
        // first report of any later page hides them.
        if (currentPage < page) hideBars() else if (currentPage > page) showBars()
        currentPage = page
    }

    private fun showPasswordDialog() {
        // No password yet gives the "protected" message, while a password that was tried and
        // failed gives the "correct password" message.
        val message = password?.let { "Please enter correct password" } ?: "The PDF is password protected"
        passwordDialog = PasswordDialog.PasswordDialogBuilder()
            .setContext(this)
            .setMessage(message)
            .setCallback(object : PasswordDialog.PasswordDialogCallback {
                override fun onPasswordEntered(password: String?) {
                    // The new password starts a fresh load; if it is wrong, onError builds this
                    // dialog again with the retry message.
                    passwordDialog!!.dismiss()
                    loadPdf(password)
                }

                override fun onCancelled() {
                   passwordDialog!!.dismiss()
                    Toast.makeText(this@PdfViewActivity, "PDF is password protected", Toast.LENGTH_SHORT).show()
                    // Cancelling leaves no way to show the document, so the activity is closed.
                    finish()
                }
            }).build()
        passwordDialog!!.show()
    }

    private fun hideRecyclerView() {
       // Posted from hideBars so it runs after the 100 ms delay rather than during the tap.
       recyclerView.visibility = View.GONE
    }
}
