/*
 * Hosts the Flutter UI and connects it to native screens and stored preferences. onCreate colours
 * the status bar and opens the default SharedPreferences. It also reports a first install or a
 * version update, records whether the launch came from a chat push, and keeps the deep-link URI.
 * configureFlutterEngine then registers five method channels. The video and webview channels start
 * activities for a result and keep the pending Flutter reply in the shared result field.
 * onActivityResult answers that reply and clears it. The other channels read, reset or clear
 * preference values and the chat flag.
 */
package dh.health.digital.hospital

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Window

import com.moe.pushlibrary.MoEHelper

import dh.health.digital.hospital.common.AppVersionManager
import dh.health.digital.hospital.common.AppVersionManager.AppStartStatus
import dh.health.digital.hospital.common.CommonWebview
import dh.health.digital.hospital.common.SettingsCompat
import dh.health.digital.hospital.common.constant.KEnum
import dh.health.digital.hospital.common.constant.KEnum.NotificationKey
import dh.health.digital.hospital.push.MusicControl
import dh.health.digital.hospital.video.VideoCallActivity

import hb.a_2

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import org.json.JSONObject

class MainActivity : FlutterActivity() {

    /**
     * When this is set, it receives ACTION_VIEW intents that reach the activity through
     * onNewIntent.
     */
    private var linksReceiver: BroadcastReceiver? = null
    /**
     * Holds the data URI of the launching intent as text, or null when that intent has no data.
     */
    private var startString: String? = null

    private val CHANNEL_VIDEO_CALL = "dh.app/video_call"
    private val CHANNEL_WEBVIEW = "dh.app/webview_call"
    private val CHANNEL_SHARED_PREF = "dh.app/sharedpref"
    private val CHANNEL_DOCTOR_CHAT_REDIRECT = "dh.app/doctor_chat_push"
    private val CHANNEL_SAVE_INFO = "dh.app/save_info"

    /**
     * Holds one pending reply shared by the video and webview channels. A new call replaces it,
     * and onActivityResult answers it and then sets it to null.
     */
    private var result: MethodChannel.Result? = null

    /**
     * These request codes let onActivityResult tell a returning video call apart from a returning
     * webview.
     */
    private val VIDEO_REQUEST = 1
    private val WEBVIEW_REQUEST = 2

    lateinit var appSharedPrefs: SharedPreferences
    lateinit var prefsEditor: SharedPreferences.Editor
    private val TAG = "MainActivity"

    /**
     * Set from the launch intent and handed over to Dart once, because the redirect channel resets
     * it after reading it.
     */
    private var chatPushIntent = false

    /**
     * Only the intent that created the activity is checked, not intents that arrive later through
     * onNewIntent.
     */
    private fun checkDoctorChatRedirect() {
        this.intent?.run {
            when (this.action) {
                "ChatActivity" -> {
                    chatPushIntent = true
                }
                else -> {
                    //do nothing
                }
            }
        }
    }

    /**
     * Unlike the receiver's version, this opens the overlay-permission screen through
     * manageDrawOverlays when permission is missing.
     */
    private fun checkOverlayPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SettingsCompat.setDrawOverlays(context, true)
            if (!SettingsCompat.canDrawOverlays(context)) {
                SettingsCompat.manageDrawOverlays(activity)
                return false
            }
        }
        return true
    }

    private fun handleAppVersionStatus() {
        val appStartStatus = AppVersionManager.checkAppStart(this)
        // FIRST_TIME passes INSTALL and FIRST_TIME_VERSION passes UPDATE to j of the object from
        // MoEHelper.b. Any other status does nothing.
        when (appStartStatus) {
            AppStartStatus.FIRST_TIME -> {
                val moEHelper = MoEHelper.b(applicationContext)
                moEHelper.j(a_2.INSTALL)
            }
            AppStartStatus.FIRST_TIME_VERSION -> {
                val moEHelper = MoEHelper.b(applicationContext)
                moEHelper.j(a_2.UPDATE)
            }
            else -> {
                // Do nothing
            }
        }
    }

    // ================================= APP START =============================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The statusBarColor setter needs API 21 (Lollipop). The literal 0xFF272C8C is an opaque
        // ARGB colour; it is above Int.MAX_VALUE, so toInt() turns it into the matching negative
        // Int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window: Window = window
            window.statusBarColor
            // change the color:
            window.statusBarColor = 0xFF272C8C.toInt()
        }
        // The channel handlers use these lateinit fields. A handler that ran before this line
        // would throw UninitializedPropertyAccessException.
        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.applicationContext)
        prefsEditor = appSharedPrefs.edit()
        handleAppVersionStatus() // 휴대폰에 앱을 설치한 후 처음 시작일 때, 신버전 설치 후 시작일 때 각 이벤트 call 해주기 위함
        checkDoctorChatRedirect()
        val appLinkIntent = intent
        val appLinkData: Uri? = appLinkIntent.data
        // Stays null when the app is started without a URI, such as from the launcher.
        startString = appLinkData?.toString()
    }

    // ====================================== Intent Handler ====================================
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent);
        // Only view (deep-link) intents are forwarded, and only when a receiver has been set.
        if (Intent.ACTION_VIEW == intent.action && linksReceiver != null) {
            linksReceiver?.onReceive(applicationContext, intent);
        }
    }

    // =================================== MethodChannel =============================================
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        /****************************************************
         *
         * METHOD CHANNELS
         *
         ****************************************************/

        // Video call METHOD CHANNEL
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL_VIDEO_CALL
        ).setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            if (call.method == "video_call") {
                val videocall = call.argument<String>("video_call")
                if (videocall != null) {
                    // The reply is kept so that onActivityResult can answer it with 1 when
                    // VideoCallActivity ends with RESULT_OK. If the argument is missing, nothing
                    // is launched or stored.
                    this.result = result
                    launchVideoCall(videocall)
                }
            } else {
                result.notImplemented()
            }
        }

        // webview METHOD CHANNEL
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL_WEBVIEW
        ).setMethodCallHandler { call, result ->
            if (call.method == "webview_call") {
                // The reply is stored before the launch. onActivityResult later completes it with
                // a JSON string or a plain message.
                this.result = result
                val webviewUrl = call.argument<String>("url")
                val webviewTitle = call.argument<String>("title")
                val appbarVisibility = call.argument<Boolean>("appbar_visibility")
                val backEnabled = call.argument<Boolean>("back_enabled")
                val isVideo = call.argument<Boolean>("is_video")
                launchWebview(webviewUrl, webviewTitle, appbarVisibility, backEnabled)
            } else {
                result.notImplemented()
            }
        }

        // Shared Pref METHOD CHANNEL
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_SHARED_PREF).setMethodCallHandler { call, result ->

            if (call.method == "sharedpref") {
                // isVideo is reset to false right after it is read, so stored video data is handed
                // over at most once per set flag.
                val isVideo = appSharedPrefs.getBoolean("isVideo", false)
                val notifValue =
                    appSharedPrefs.getString(NotificationKey.VideoData.value, "")
                val shouldTriggerFromFlutter =
                    appSharedPrefs.getBoolean(NotificationKey.ShouldTriggerFromFlutter.value, true)
                prefsEditor.putBoolean("isVideo", false).apply()

                // Example: with isVideo true and the trigger flag true, the music stops and the
                // stored video data is returned. With isVideo false the reply is "". With the
                // trigger flag false, the flag is set back to true and "" is returned without
                // stopping the music, so a false value skips exactly one call.
                if (shouldTriggerFromFlutter) {
                    val musicControl = MusicControl.getInstance(context)
                    musicControl.stopMusic()

                    if (isVideo) {
                        result.success(notifValue)
                        return@setMethodCallHandler
                    }
                } else {
                    prefsEditor.putBoolean(NotificationKey.ShouldTriggerFromFlutter.value, true).apply()
                }
            } else if (call.method == "sharedpref_video_clear") {
                // The stored video data is emptied, and the shared success reply below then
                // returns "".
                prefsEditor.putString(NotificationKey.VideoData.value, "").apply()
            } else {
                result.notImplemented()
                return@setMethodCallHandler
            }

            // This is reached by every handled branch that did not reply already: an empty string.
            result.success("")

        }

        // Save user info to shared pref
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_SAVE_INFO).setMethodCallHandler { call, result ->
            if (call.method == "save_info") {
                val value = call.argument<String>("msisdn");
                // If msisdn is missing, nothing is stored, yet the reply is still true.
                value?.let {
                    prefsEditor.putString("msisdn", value).apply()
                }
            } else if (call.method == "delete_info") {
                // clear() empties the whole default preferences file, including isVideo, VideoData
                // and the trigger flag, not just msisdn.
                prefsEditor.clear().apply()
            } else {
                result.notImplemented();
                return@setMethodCallHandler
            }
            result.success(true);
        }

        // Doctor chat redirect METHOD CHANNEL
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_DOCTOR_CHAT_REDIRECT).setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            if (call.method == "redirect_doctor_chat") {
                // Read and reset together, so only the first redirect_doctor_chat call after a
                // chat launch gets true.
                val status = chatPushIntent
                chatPushIntent = false
                result.success(status)
            } else {
                result.notImplemented()
            }
        }
    }

    private fun launchVideoCall(videoCall: String) {
        val intent = Intent(this, VideoCallActivity::class.java)
        intent.putExtra("video_call", videoCall)
        startActivityForResult(intent, VIDEO_REQUEST)
    }

    private fun launchWebview(
        webviewUrl: String?,
        webviewTitle: String?,
        appbarVisibility: Boolean?,
        backEnabled: Boolean?
    ) {
        val intent = Intent(this, CommonWebview::class.java)
        intent.putExtra(KEnum.IntentKey.Url.value, webviewUrl)
        intent.putExtra(KEnum.IntentKey.Title.value, webviewTitle)
        intent.putExtra(KEnum.IntentKey.AppbarVisibilty.value, appbarVisibility)
        intent.putExtra(KEnum.IntentKey.BackEnabled.value, backEnabled)
        // The webview's result comes back in onActivityResult under WEBVIEW_REQUEST.
        startActivityForResult(intent, WEBVIEW_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.VIDEO_REQUEST) {
            // Only RESULT_OK answers the Dart call. Any other result code leaves it unanswered
            // while result is still cleared below.
            if (resultCode == Activity.RESULT_OK) {
                result?.success(1)
            }
        }
        if (requestCode == this.WEBVIEW_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                var jsonString = ""
                val msg = data?.getStringExtra("message")
                val pay = data?.getStringExtra("payload")
                // A payload yields a JSON object. Without one, the bare message is returned, which
                // may be null.
                if (pay != null) {

                    // For example, msg "ok" and pay "abc" give {"message":"ok","payload":"abc"}. A
                    // null msg is written as the text null; quotes and backslashes are escaped.
                    jsonString = JSONObject().put("message", msg.toString()).put("payload", pay).toString()

                    result?.success(jsonString)
                } else {
                    result?.success(msg)
                }

            }

        }

        // Cleared after every returning activity, whatever its request code, so no stored reply is
        // answered twice.
        result = null
    }
}
