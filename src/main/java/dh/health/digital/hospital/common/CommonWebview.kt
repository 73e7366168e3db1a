/*
 * Hosts one web page in a WebView inside an activity that another screen starts for a result, and
 * hands back a "message" string extra when it ends. onCreate reads the url, title and flags from
 * the launch intent, then configures the WebView and its clients, then the toolbar. A loading
 * animation covers the WebView until the first page commits, and an error animation replaces it on
 * lookup or timeout failures of the launch site. The page talks back in three ways: the appChannel
 * JavaScript object, special URLs caught in onPageStarted, and file chooser requests, which pass
 * through onShowFileChooser, onActivityResult and compressImage before a URI reaches the page.
 * Fields carry the state between these steps, and onBackPressed reads canGoHome to choose between
 * web history, a cart warning and leaving.
 */
package dh.health.digital.hospital.common

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.Window
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable

import dh.health.digital.hospital.R

import id.zelory.compressor.Compressor
import id.zelory.compressor.constraint.quality
import id.zelory.compressor.constraint.size

import java.io.File
import java.io.IOException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.launch

/**
 * Each finish call in this class comes after setResult(RESULT_OK) with a message extra: no_update,
 * closewindow, videosuccess or a string sent by the page.
 */
class CommonWebview : AppCompatActivity() {
    private var file_data: ValueCallback<Uri>? = null
    /**
     * Pending answer to the page's current file chooser; the success paths set it back to null
     * after delivering so it is answered once.
     */
    private var file_path: ValueCallback<Array<Uri>>? = null
    /**
     * Holds "file:" plus the absolute path of the temp image made in onShowFileChooser, or null if
     * none could be made; onActivityResult falls back to it when the picker returns no data.
     */
    private var cam_file_data: String? = null
    private var multiple_files = false
    private var url: String? = ""
    private var title: String? = ""
    private var shouldAppbarVisible: Boolean = false
    private var backEnabled: Boolean = false
    /**
     * Set by onReceivedError; once true, onPageCommitVisible no longer reveals the WebView, so the
     * error animation stays in front for the rest of this activity.
     */
    private var errorAvailable: Boolean = false
    private val file_type = "image/*"
    /**
     * Request code tying the picker launched in onShowFileChooser to its result in
     * onActivityResult.
     */
    private val file_req_code = 1

    private val TAG = CommonWebview::class.java.simpleName
    /**
     * Cleared by the page's cart_added message and set again by cart_cleared; while it is false,
     * onBackPressed shows the cart dialog instead of leaving.
     */
    var canGoHome: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_webview)
        // initData must run first, because initWebView loads the url it reads and initToolbar uses
        // the title and appbar flag.
        initData()
        initWebView()
        initToolbar()
        window.statusBarColor = Color.WHITE
    }




    /**
     * Asks before leaving while the page reports a cart. setCancelable(false) stops back presses
     * and outside taps from closing it, so only the two buttons end it: yes leaves through
     * gotoHome, and no closes the dialog and stays on the page.
     */
    private fun showCartDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.cart_alert_dialog)
        val yesBtn = dialog.findViewById(R.id.btn_yes) as Button
        val noBtn = dialog.findViewById(R.id.btn_no) as Button
        yesBtn.setOnClickListener {
            gotoHome()
        }
        noBtn.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }


    /**
     * Ends the activity with RESULT_OK and message no_update, the same result the toolbar's up
     * arrow returns.
     */
    private fun gotoHome() {
        val intent = Intent()
        intent.putExtra("message", "no_update")
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun initToolbar() {
        val textView =
            findViewById<Toolbar>(R.id.main_app_toolbar).findViewById<View>(R.id.toolbar_title) as TextView
        setSupportActionBar(findViewById<Toolbar>(R.id.main_app_toolbar))
        textView.text = title
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_go_back_arrow)
        findViewById<Toolbar>(R.id.main_app_toolbar).setNavigationOnClickListener {
            val intent = Intent()
            intent.putExtra("message", "no_update")
            setResult(RESULT_OK, intent)
            finish()
        }
        // A null or empty title hides the action bar. appbar_visibility false removes the whole
        // toolbar, although onReceivedError makes it visible again so the back arrow can be
        // reached on the error screen.
        if (title.isNullOrEmpty()) supportActionBar?.hide()
        if (!shouldAppbarVisible)
            findViewById<Toolbar>(R.id.main_app_toolbar).visibility = View.GONE

    }

    /**
     * When extras are missing: url is null and nothing is loaded, the app bar stays visible, back
     * handling is off, and title is null so the action bar is hidden.
     */
    private fun initData() {
        url = intent.getStringExtra("url")
        shouldAppbarVisible = intent.getBooleanExtra("appbar_visibility", true)
        backEnabled = intent.getBooleanExtra("back_enabled", false)
        title = intent.getStringExtra("title")
    }

    private fun initWebView() {
        findViewById<WebView>(R.id.webView).apply {
            isClickable = true
            // Cache is wiped and caching is off, so each launch fetches the page from the network.
            clearCache(true)
            clearHistory()
            settings.setAppCacheEnabled(false)
            settings.domStorageEnabled = true
            settings.javaScriptEnabled = true
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            settings.allowFileAccessFromFileURLs = false
            settings.allowUniversalAccessFromFileURLs = false
            settings.allowFileAccess = true
            settings.allowContentAccess = true
            // Replaces the whole user agent, so the server sees only this string instead of the
            // default browser identification.
            settings.userAgentString = "Android-App"
            settings.javaScriptCanOpenWindowsAutomatically = false
            settings.setSupportMultipleWindows(false)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // An https page may not load http subresources.
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                this.setLayerType(WebView.LAYER_TYPE_HARDWARE, null)
            } else {
                this.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null)
            }
            webChromeClient = ChromeClient()
            webViewClient = WebViewClient()
            // Page scripts reach this object as window.appChannel; JsObject lists the messages it
            // understands.
            addJavascriptInterface(JsObject(), "appChannel")
            // The animation covers the page until onPageCommitVisible swaps them.
            this@CommonWebview.findViewById<LottieAnimationView>(R.id.lottiView).visibility = View.VISIBLE
            this@CommonWebview.findViewById<WebView>(R.id.webView).visibility = View.GONE

            try {
                this@CommonWebview.findViewById<WebView>(R.id.webView).apply {
                    webViewClient = object : WebViewClient() {

                        // Called when the new page's content is about to be drawn. The loading
                        // cover comes off here, unless an error has already switched to the error
                        // screen.
                        override fun onPageCommitVisible(view: WebView?, url: String?) {
                            if (!errorAvailable) {
                                this@CommonWebview.findViewById<LottieAnimationView>(R.id.lottiView).visibility = View.GONE
                                this@CommonWebview.findViewById<WebView>(R.id.webView).apply {
                                    visibility = View.VISIBLE
                                    isFocusable = true
                                    isFocusableInTouchMode = true
                                }
                            }
                        }

                        override fun onPageStarted(
                            view: WebView?,
                            url: String?,
                            favicon: Bitmap?
                        ) {
                            super.onPageStarted(view, url, favicon)
                            url?.let {
                                val activity = this@CommonWebview
                                when {
                                    it == "https://closewindow" -> {
                                        val intent = Intent()
                                        intent.putExtra("message", "closewindow")
                                        activity.setResult(RESULT_OK, intent)
                                        activity.finish()
                                    }
                                    it.contains("video.example/private", true) -> {
                                        val intent = Intent()
                                        intent.putExtra("message", "videosuccess")
                                        activity.setResult(RESULT_OK, intent)
                                        activity.finish()
                                    }
                                    else -> {

                                    }
                                }
                            }

                        }

                        override fun onReceivedError(
                            view: WebView?,
                            request: WebResourceRequest?,
                            error: WebResourceError?
                        ) {
                            if (request?.url != null && error != null) {
                                val url = request.url.toString()

                                if (url.contains(getBaseUrl(this@CommonWebview.url), false)) {

                                    // Only DNS lookup failures and timeouts switch to the looping
                                    // error animation; other error codes are ignored here.
                                    if (error.errorCode == WebViewClient.ERROR_HOST_LOOKUP || error.errorCode == WebViewClient.ERROR_TIMEOUT) {
                                        errorAvailable = true
                                        this@CommonWebview.findViewById<WebView>(R.id.webView).visibility = View.GONE
                                        this@CommonWebview.findViewById<LottieAnimationView>(R.id.lottiView).apply {
                                            visibility = View.VISIBLE
                                            setAnimation(R.raw.error)
                                            repeatCount = LottieDrawable.INFINITE
                                            playAnimation()
                                        }
                                        this@CommonWebview.findViewById<Toolbar>(R.id.main_app_toolbar).visibility =
                                            View.VISIBLE
                                        super.onReceivedError(view, request, error)
                                    }

                                }
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
                this@CommonWebview.findViewById<LottieAnimationView>(R.id.lottiView).visibility = View.GONE
                this@CommonWebview.findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
            }
            // A null url leaves the WebView blank behind the loading animation.
            this@CommonWebview.url?.let { this@CommonWebview.findViewById<WebView>(R.id.webView).loadUrl(it) }
        }


    }

    private fun getBaseUrl(url: String?): String {
        val uri = URL(url)
        return uri.protocol + "://" + uri.host
    }

    /**
     * Returns true when both storage write and camera permissions are granted, or below Android M.
     * Otherwise it asks for both at once and returns false, so the chooser is not opened on this
     * call; a later call finds them granted and goes ahead.
     */
    fun file_permission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED)
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                ), 1
            )
            return false
        } else return true
    }

    inner class ChromeClient : WebChromeClient() {
        override fun onPermissionRequest(request: PermissionRequest) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Only the site that the app opened may use the camera and microphone
                val page = Uri.parse(url)
                // Scheme and host are compared but not port; on a match every resource the page
                // asked for is granted.
                if (request.origin.scheme == page.scheme && request.origin.host == page.host) request.grant(request.resources)
                else request.deny()
            }
        }

        /**
         * Sends page console output to logcat; returning true marks the message as handled by this
         * client.
         */
        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            Log.d("console log", consoleMessage.message().toString())
            return true
        }

        /**
         * Returns true only after storing filePathCallback and launching the picker. Returning
         * false without storing it tells WebView that no chooser was opened.
         */
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            if (file_permission()) {
                file_path = filePathCallback
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.type = file_type
                if (multiple_files) {
                    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
                val list: Array<String> =
                    fileChooserParams.acceptTypes
                var j = 0
                val length: Int = list.size
                // Scans the accepted types until a wildcard type is found
                while (j < length) {
                    if (list[j].split(", ?+".toRegex()).contains("*/*")) {
                        break
                    }
                    j++
                }

                val list1: Array<String> =
                    fileChooserParams.acceptTypes
                var k = 0
                val length1: Int = list1.size
                while (k < length1) {
                    list1[k]
                    k++
                }
                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // When a camera app exists, a temp image file is made and its path kept in
                // cam_file_data for the fallback in onActivityResult; an IOException leaves
                // photoFile null and so clears cam_file_data.
                if (takePictureIntent.resolveActivity(packageManager) != null) {
                    var photoFile: File? = null
                    try {
                        photoFile = create_image()
                        takePictureIntent.putExtra("PhotoPath", cam_file_data)
                    } catch (ex: IOException) {
                    }
                    if (photoFile != null) {
                        cam_file_data = "file:" + photoFile.absolutePath
                        takePictureIntent.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile)
                        )
                    } else {
                        cam_file_data = null
                    }
                }
                // Launches a single-image GET_CONTENT picker under file_req_code; onActivityResult
                // handles its answer.
                val intentOne = Intent(Intent.ACTION_GET_CONTENT)
                intentOne.type = "image/*"
                startActivityForResult(intentOne, file_req_code)
                return true
            } else {
                return false
            }
        }
    }

    /**
     * Runs in lifecycleScope, which is tied to this activity's lifetime. FileUtil turns the URI
     * into a File, Compressor re-encodes it at quality 80 aiming for at most 2,097,152 bytes (2
     * MiB), and the page receives the single compressed file's URI.
     */
    private fun compressImage(filePath: String?) {
        lifecycleScope.launch {
            try {
                val selected_file = FileUtil.from(applicationContext, Uri.parse(filePath))
                val compressedImageFile = Compressor.compress(this@CommonWebview, selected_file) {
                    this.quality(80)
                    this.size(2_097_152)
                }
                val results: Array<Uri> = arrayOf(Uri.fromFile(compressedImageFile))
                file_path?.onReceiveValue(results)
            } catch (e: Exception) {
                // A pick that cannot be copied or decoded goes back to the page as no file
                file_path?.onReceiveValue(null)
            }
            // Cleared after either outcome so the same callback is not answered twice.
            file_path = null
        }
    }

    @Throws(IOException::class)
    private fun create_image(): File? {
        val file_name =
            "img_" + SimpleDateFormat("yyyyMMdd_HHmmss").format(Date()) + "_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image: File = File.createTempFile(file_name, ".jpg", storageDir)
        return image
    }

    /**
     * WebView calls these methods on its own background thread, not the main thread, so canGoHome
     * changes and the finish calls happen there. cart_added and cart_cleared toggle canGoHome,
     * chatsuccess is only acknowledged with true, and any other string ends the activity.
     */
    inner class JsObject {
        @JavascriptInterface
        fun postMessage(data: String): Boolean {
            when (data) {
                "cart_added" -> {
                    canGoHome = false
                    return true
                }
                "cart_cleared" -> {
                    canGoHome = true
                    return true
                }
                "chatsuccess" -> {
                    return true

                }
                else -> {
                    // Any other string, for example done, becomes the returned message and closes
                    // the page; this case returns false.
                    val intent = Intent()
                    intent.putExtra("message", data)
                    setResult(RESULT_OK, intent)
                    finish()
                }
            }
            return false

        }

        @JavascriptInterface
        fun postMessage(data: String, payload: String): Boolean {
            when (data) {
                "cart_added" -> {
                    canGoHome = false
                    return true
                }
                "cart_cleared" -> {
                    canGoHome = true
                    return true
                }
                "chatsuccess" -> {
                    return true

                }
                else -> {
                    val intent = Intent()
                    intent.putExtra("message", payload)
                    setResult(RESULT_OK, intent)
                    finish()
                }

            }
            return false
        }


    }

    @Throws(IOException::class)
    private fun create_video(): File? {
        val file_name =
            "file_" + SimpleDateFormat("yyyy_mm_ss").format(Date()) + "_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image: File = File.createTempFile(file_name, ".3gp", storageDir)
        return image
    }


    /**
     * For a successful pick, several items in clipData go to the page as their original URIs
     * without compression. A single dataString goes through compressImage, and with no data at all
     * the camera path in cam_file_data is used. A cancel answers the page with null, and other
     * result codes leave the callback pending.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val results: Array<Uri>
            //Check if response is positive
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == file_req_code) {
                    // With no pending chooser there is nothing to answer, for example when the
                    // callback was already used.
                    if (null == file_path) {
                        return
                    }
                    var clipData: ClipData?
                    var stringData: String?
                    try {
                        clipData = intent?.clipData
                        stringData = intent?.dataString
                    } catch (e: Exception) {
                        clipData = null
                        stringData = null
                    }
                    // If clipData, dataString and cam_file_data are all null, the else branch
                    // calls compressImage with a null path, and any exception there answers the
                    // page with null.
                    if (clipData == null && stringData == null && cam_file_data != null) {
                        compressImage(cam_file_data)
                    } else {
                        if (clipData != null) { // checking if multiple files selected or not
                            val numSelectedFiles = clipData.itemCount
                            // Sized to the item count and filled with Uri.EMPTY, then overwritten
                            // with each item's URI; three selected images give one three-element
                            // array sent in a single call.
                            results = Array(numSelectedFiles) { Uri.EMPTY }
                            for (i in 0 until clipData.itemCount) {
                                results[i] = clipData.getItemAt(i).uri
                            }
                            file_path?.onReceiveValue(results)
                            file_path = null
                        } else {
                            compressImage(stringData)
                        }

                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (requestCode == file_req_code) {
                    file_path?.onReceiveValue(null)
                    return
                }
            }
        } else {
            if (requestCode == file_req_code) {
                if (null == file_data) return
                // Reads the activity's own launch intent, not the result intent
                val result =
                    if (this.intent == null || resultCode != RESULT_OK) null else this.intent.data
                file_data!!.onReceiveValue(result)
                file_data = null
            }
        }
    }

    /**
     * The order matters: web history first, then the cart warning, then leaving. With back_enabled
     * false both checks are skipped, so back leaves with no_update even when a cart exists; with
     * it true and no history, a false canGoHome shows the dialog.
     */
    override fun onBackPressed() {
        if (backEnabled && findViewById<WebView>(R.id.webView).canGoBack())
            findViewById<WebView>(R.id.webView).goBack()
        else if (backEnabled && !canGoHome) showCartDialog()
        else gotoHome()
    }


}
