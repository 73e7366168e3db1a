/*
 * Receives Firebase Cloud Messaging pushes and turns each into either an incoming video-call alert
 * or an ordinary tappable notification. onMessageReceived routes video-call data through
 * saveVideoData and then callNotification, and routes plain title/body pairs to sendNotification.
 * callNotification builds the call notification, and shouldShowHeadsup then chooses between
 * posting it (or starting ForegroundNotificationService) and firing an immediate alarm broadcast
 * through openPopupActivity. playNotificationSound rings for up to 40 seconds. State is shared
 * through the default SharedPreferences, written by one editor made in onCreate, and through the
 * isDoctorNotification, pushMsisdn and pushTime fields.
 */
package dh.health.digital.hospital.push

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.preference.PreferenceManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import dh.health.digital.hospital.ActivityOpener
import dh.health.digital.hospital.MainActivity
import dh.health.digital.hospital.R
import dh.health.digital.hospital.common.SettingsCompat
import dh.health.digital.hospital.common.constant.KEnum

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone

import org.json.JSONObject

class FlutterFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Set in onCreate, so every method that touches preferences relies on onCreate having run
     * first; reading these earlier throws UninitializedPropertyAccessException.
     */
    lateinit var backgroundContext: Context
    /**
     * One editor is reused for every write in this class, and each write is followed by apply(),
     * which saves asynchronously.
     */
    lateinit var prefsEditor: SharedPreferences.Editor
    lateinit var appSharedPrefs: SharedPreferences

    /**
     * Compared with the data map's click_action value to flag pushes that sendNotification should
     * treat as doctor notifications.
     */
    val doctorClickAction = "ChatActivity"
    /**
     * Set in onMessageReceived's fallback path and reset by the next sendNotification call.
     */
    var isDoctorNotification: Boolean = false
    /**
     * pushMsisdn is filled by msisdnMatch and pushTime by dateMatch, and hashMatched hashes both,
     * so it must run after those two.
     */
    var pushMsisdn: String = ""
    var pushTime: String = ""

    override fun onCreate() {
        super.onCreate()
        backgroundContext = applicationContext
        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(backgroundContext)
        prefsEditor = appSharedPrefs.edit()
    }

    /**
     * Only forwards to the base class; the refreshed token is not stored or sent anywhere from
     * here.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        // Logging is wrapped so that a failure while turning the message into log text cannot stop
        // delivery.
        try {
            Log.d(TAG, "onMessageReceived")
            Log.d(TAG, "data message: " + remoteMessage.getData())
            Log.d(TAG, "notificaiton message: " + remoteMessage.notification)
        } catch (err: Exception) {
            Log.e(TAG, err.toString())
        }

        // When the first check accepts the data map, the whole map goes to the second call and
        // none of the notification handling below runs.
        if (qc.a_2.d.a().f(remoteMessage.data)) kb.a_2.d.a().d(applicationContext, remoteMessage.data)
        else {
            var handled = false
            // A data message with a notificationType only acts on VideoCall, and any other type
            // value is ignored. The title/body branch runs only when that key is absent or empty,
            // and only when both title and body are present.
            if (remoteMessage.data.isEmpty().not()) when {
                !remoteMessage.data["notificationType"].isNullOrEmpty() -> {
                    when (remoteMessage.data["notificationType"]) {
                        KEnum.NotificationType.VideoCall.value -> {
                            // saveVideoData runs before callNotification so the videoCall JSON is
                            // already in preferences when the call alert goes out; isVideo is
                            // written last.
                            saveVideoData(remoteMessage)
                            callNotification(applicationContext, remoteMessage)
                            prefsEditor.putBoolean("isVideo", true)
                            prefsEditor.apply()
                        }
                    }
                }
                else -> {
                    val title = remoteMessage.data["title"]
                    val body = remoteMessage.data["body"]
                    if (title != null && body != null) {
                        sendNotification(title, body)
                    }
                }
            }
            // A notification block with both title and body is always shown, even if the data
            // branch already posted one. Both go through sendNotification, which notifies with ID
            // 1, so the later notification replaces the earlier one.
            if (remoteMessage.notification != null && remoteMessage.notification!!.title != null && remoteMessage.notification!!.body != null) {
                sendNotification(
                    title = remoteMessage.notification!!.title!!,
                    body = remoteMessage.notification!!.body!!
                )
                handled = true
            }

            // Reached when the notification block is absent or lacks a title or body. A body alone
            // is still shown, with an empty title: a body "Hi" with a null title posts "Hi" under
            // the title "".
            if (!handled) {
                if (remoteMessage.data["click_action"] == doctorClickAction) {
                    // Consumed and reset by the sendNotification call that follows.
                    isDoctorNotification = true
                }
                if (remoteMessage.notification?.body != null) {
                    sendNotification(title = "", body = remoteMessage.notification?.body!!)
                }
            }
        }
    }

    /**
     * Builds the incoming-call alert from three broadcast intents (accept, cancel and full-screen
     * popup), a ringtone channel, and a builder chosen by whether the app is in the foreground.
     * Any exception ends at the catch, and nothing is shown. Examples are payload text that is not
     * valid JSON or a payload without a videoCall key.
     */
    private fun callNotification(context: Context, message: RemoteMessage) {
        try {
            // The random ID falls in 0..499, so two calls can share an ID, and the later one then
            // replaces the earlier notification.
            val notificationId = Random().nextInt(500)
            val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

            val intent = Intent(context, ActivityOpener::class.java)
            intent.putExtra(KEnum.NotificationKey.CallResponseActionKey.value, KEnum.NotificationKey.CallReceiveCall.value)

            val cancelCallIntent = Intent(context, ActivityOpener::class.java)
            cancelCallIntent.putExtra(KEnum.NotificationKey.CallResponseActionKey.value, KEnum.NotificationKey.CallCancelCall.value)

            val popupCallIntent = Intent(context, ActivityOpener::class.java)
            popupCallIntent.putExtra(KEnum.NotificationKey.CallResponseActionKey.value, KEnum.NotificationKey.CallActivityPopup.value)


            // Each of the three intents carries the same videoCall JSON text, so the receiver gets
            // the call details whichever action fires.
            if (!message.data["payload"].isNullOrEmpty()) {
                val payLoad = message.data["payload"].toString()
                val videoData = JSONObject(payLoad).get("videoCall").toString()
                intent.putExtra(KEnum.NotificationKey.VideoData.value, videoData)
                cancelCallIntent.putExtra(KEnum.NotificationKey.VideoData.value, videoData)
                popupCallIntent.putExtra(KEnum.NotificationKey.VideoData.value, videoData)
            }

            // Distinct actions and distinct request codes keep the three PendingIntents from
            // matching each other. FLAG_UPDATE_CURRENT lets a newer call overwrite the extras of
            // an older pending intent with the same code.
            intent.action = KEnum.NotificationKey.CallReceiveCall.value
            cancelCallIntent.action = KEnum.NotificationKey.CallCancelCall.value
            popupCallIntent.action = KEnum.NotificationKey.CallActivityPopup.value

            val updateReceiveId = 1200
            val updateCancelId = 1201
            val updateOpenPopUp = 1202

            val contentIntent = PendingIntent.getBroadcast(context, updateReceiveId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val cancelIntent = PendingIntent.getBroadcast(context, updateCancelId, cancelCallIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            val popUpIntent = PendingIntent.getBroadcast(context, updateOpenPopUp, popupCallIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            val channelId = context.getString(R.string.call_notification_channel_id)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // The title and body start as resource strings, and a title or body in the data map
            // overrides each one independently.
            var title = applicationContext.getString(R.string.receive_call_title)
            var body = applicationContext.getString(R.string.receive_call_body)

            val dynamicTitle = message.data["title"]
            val dynamicBody = message.data["body"]

            if (dynamicTitle != null) {
                title = dynamicTitle
            }
            if (dynamicBody != null) {
                body = dynamicBody
            }

            // The channel must exist before notify, because on Android 8+ a notification posted to
            // a missing channel is not shown.
            createNotificationChannel(channelId, notificationManager)

            val powerManager = context.getSystemService(POWER_SERVICE) as PowerManager
            // Uses isInteractive on API 20+ and the older isScreenOn below it.
            val isScreenOn: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                powerManager.isInteractive
            } else {
                powerManager.isScreenOn
            }
            if (!isScreenOn) {
                val wakeLock: PowerManager.WakeLock = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "myApp:notificationLock")
                // The lock is taken only when the screen is off. It releases itself after 3000 ms,
                // so no release call is needed.
                wakeLock.acquire(3000)
            }

            val notificationBuilder: NotificationCompat.Builder
            // In the foreground the alert uses the default notification sound and has no accept or
            // cancel actions. Its full-screen intent is the cancel broadcast.
            if (isApplicationForeground(this)) {
                val doubleBeep = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                notificationBuilder = NotificationCompat.Builder(context, channelId)
                    .setContentText(body)
                    .setContentTitle(title)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setTimeoutAfter(3000)
                    .setSound(doubleBeep)
                    .setFullScreenIntent(cancelIntent, true)
                // Marks in preferences that the call was raised while the app was in the
                // foreground.
                prefsEditor.putBoolean(KEnum.NotificationKey.ShouldTriggerFromFlutter.value, true)
                prefsEditor.apply()
            } else {
                // In the background the notification carries accept and cancel actions, and its
                // full-screen intent is the popup broadcast.
                notificationBuilder = NotificationCompat.Builder(context, channelId)
                    .setContentText(body)
                    .setContentTitle(title)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .addAction(R.drawable.rectangle_drawable, applicationContext.getString(R.string.receive_call), contentIntent)
                    .addAction(R.drawable.rectangle_drawable_red, applicationContext.getString(R.string.cancel_call), cancelIntent)
                    .setShowWhen(true)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setFullScreenIntent(popUpIntent, true)
                // The notification ID is persisted only on a locked screen in the background
                // branch; otherwise the stored ID keeps its previous value.
                if (keyguardManager.isKeyguardLocked) {
                    prefsEditor.putInt(KEnum.NotificationKey.NotificationIdKey.value, notificationId)
                    prefsEditor.putBoolean(KEnum.NotificationKey.ShouldTriggerFromFlutter.value, false)
                    prefsEditor.apply()
                }
            }
            // A false result skips notify entirely and relies on the alarm broadcast in
            // openPopupActivity.
            val shouldShowHeadsUp: Boolean = shouldShowHeadsup(context, keyguardManager)
            if (shouldShowHeadsUp) {
                showHeadsupNotification(context, message, notificationManager, notificationBuilder, keyguardManager, notificationId)
            } else {
                openPopupActivity(context, message)
            }
        } catch (e: Exception) {
            // A call notification that fails to build is dropped, with a log line
            Log.e(TAG, "call notification not shown: $e")
        }
    }

    /**
     * Cancels every notification this app has posted, not only the call one; it is reached from
     * the delayed stop in playNotificationSound.
     */
    private fun closeNotification(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
    }

    /**
     * Starts ForegroundNotificationService with the stop extra set. startForegroundService is used
     * on Android 8+, where background starts of a plain service are restricted.
     */
    private fun closeNotificationForeground(context: Context) {
        val startIntent = Intent(context, ForegroundNotificationService::class.java)
        startIntent.putExtra(KEnum.ACTION.STOPFOREGROUND_ACTION.value, true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(startIntent)
        } else {
            context.startService(startIntent)
        }
    }

    /**
     * Because && binds tighter than ||, this reads as four alternatives. It is false only below
     * Android 10, with the app not in the foreground, and with either a non-custom OEM or a custom
     * OEM that has overlay permission and an unlocked screen. checkOverlayPermission can run twice
     * here and repeats its side effect each time.
     */
    private fun shouldShowHeadsup(context: Context, keyguardManager: KeyguardManager): Boolean {
        return (isApplicationForeground(this)
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || SettingsCompat.isCustomOem() && checkOverlayPermission(context) && keyguardManager.isKeyguardLocked
                || SettingsCompat.isCustomOem() && !checkOverlayPermission(context))
    }

    /**
     * On Android 6+ it calls SettingsCompat.setDrawOverlays before reading canDrawOverlays.
     * Earlier versions have no runtime overlay check, so they return true.
     */
    private fun checkOverlayPermission(context: Context): Boolean {
        val result: Boolean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SettingsCompat.setDrawOverlays(context, true)
            result = SettingsCompat.canDrawOverlays(context)
        } else {
            result = true
        }
        return result
    }

    /**
     * The channel is created only when absent. After creation Android keeps the channel's sound,
     * importance and vibration, so changing these values here does not affect devices that already
     * have the channel unless the channel ID changes.
     */
    private fun createNotificationChannel(channelId: String, notificationManager: NotificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val existingChannel = notificationManager.getNotificationChannel(channelId)
            if (existingChannel == null) {
                val name = "Call Notification"
                val channelDescription = "Call Notifications"
                val channelImportance = NotificationManager.IMPORTANCE_HIGH
                // An android.resource URI built from the package name and the raw resource ID,
                // pointing the channel at the bundled ringtone.
                val soundUri = Uri.parse("android.resource://" + applicationContext.packageName + "/" + R.raw.ringtone)
                val channel = NotificationChannel(channelId, name, channelImportance)
                channel.description = channelDescription;
                // The legacy STREAM_RING type ties the channel sound to the ring volume, and the
                // usage marks it as a ringtone.
                channel.setSound(soundUri, AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_RING)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build())
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                channel.enableVibration(true)
                val notificationManager = applicationContext.getSystemService(NotificationManager::class.java) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    /**
     * On a locked screen the call is handed to ForegroundNotificationService along with the whole
     * RemoteMessage. When unlocked, the prebuilt builder is posted directly under notificationId.
     */
    private fun showHeadsupNotification(
        context: Context,
        message: RemoteMessage,
        notificationManager: NotificationManager,
        notificationBuilder: NotificationCompat.Builder,
        keyguardManager: KeyguardManager,
        notificationId: Int
    ) {
        if (keyguardManager.isKeyguardLocked) {
            showForegroundNotification(context, message)
        } else {
            showNotification(context, notificationManager, notificationBuilder, notificationId)
        }
    }

    /**
     * The ringtone plays only when the app is not in the foreground, where the foreground builder
     * already has its own sound. The vibration pattern always runs.
     */
    private fun showNotification(
        context: Context,
        notificationManager: NotificationManager,
        notificationBuilder: NotificationCompat.Builder,
        notificationId: Int
    ) {
        notificationManager.notify(notificationId, notificationBuilder.build())
        val applicationInForeground = isApplicationForeground(context)
        if (!applicationInForeground) playNotificationSound(context)
        createVibration(context)
    }

    /**
     * Plays the ringtone, then schedules an alarm for the current time, so the broadcast to
     * ActivityOpener fires almost at once.
     */
    private fun openPopupActivity(context: Context, message: RemoteMessage) {
        playNotificationSound(context)
        val alarmManager = this.getSystemService(ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, ActivityOpener::class.java)
        // In the foreground the broadcast is told not to open an activity and carries no video
        // data. Otherwise it carries the videoCall JSON. A missing payload becomes the text
        // "null", which JSONObject rejects, and that exception reaches callNotification's catch.
        if (isApplicationForeground(this)) intent.putExtra(KEnum.NotificationKey.OpenActivity.value, false)
        else {
            intent.putExtra(KEnum.NotificationKey.OpenActivity.value, true)
            val payLoad = message.data["payload"].toString()
            val videoData= JSONObject(payLoad).get("videoCall").toString()
            intent.putExtra(KEnum.NotificationKey.VideoData.value, videoData)
        }
        val notificationIntent = PendingIntent.getBroadcast(context, 0, intent, 0)
        // Uses setExactAndAllowWhileIdle on 6+ so the alarm still fires in Doze, setExact on 4.4+,
        // where plain set became inexact, and set before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            Calendar.getInstance().timeInMillis,
            notificationIntent
        )
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(
                    AlarmManager.RTC_WAKEUP,
                    Calendar.getInstance().timeInMillis,
                    notificationIntent
                )
            } else {
                alarmManager.set(
                    AlarmManager.RTC_WAKEUP,
                    Calendar.getInstance().timeInMillis,
                    notificationIntent
                )
            }
        }
    }

    /**
     * Each call starts the bundled ringtone through MusicControl and posts a 40000 ms (40 s)
     * stop on the main thread. That stop ends playback, cancels vibration and clears all of this
     * app's notifications. A second call inside the window replaces the earlier stop.
     */
    private fun playNotificationSound(context: Context) {
        try {
            MusicControl.getInstance(context).playMusic(R.raw.ringtone)
            ringStopHandler.removeCallbacksAndMessages(null)
            ringStopHandler.postDelayed({
                MusicControl.getInstance(context).stopMusic()
                (context.getSystemService(VIBRATOR_SERVICE) as Vibrator).cancel()
                closeNotification(context)
            }, 40000)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun createVibration(context: Context) {
        // Get instance of Vibrator from current Context
        val v = context.getSystemService(VIBRATOR_SERVICE) as Vibrator
        // Timings alternate off and on, starting with a 0 ms wait. That gives a 100 ms buzz, then
        // six rounds of a 1000 ms pause and a 300 ms buzz, about 7.9 s in total. The -1 plays it
        // once without repeating.
        val pattern = longArrayOf(
            0, 100, 1000, 300, 1000, 300, 1000, 300, 1000, 300, 1000, 300, 1000, 300
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } else {
            v.vibrate(pattern, -1)
        }
    }

    /**
     * Posts a general notification on the default channel under ID 1, so each new one replaces the
     * last. NotificationHelper(this).createNotification is called first with the same title and
     * body.
     */
    private fun sendNotification(title: String, body: String) {
        NotificationHelper(this).createNotification(title, body)
        // The flag is consumed and reset here, and both branches build the same MainActivity
        // intent.
        val intent = if (isDoctorNotification) {
            isDoctorNotification = false
            Intent(this, MainActivity::class.java)
        } else
            Intent(this, MainActivity::class.java)
        // With CLEAR_TOP, tapping brings an existing MainActivity to the top. FLAG_ONE_SHOT lets
        // the PendingIntent fire only once.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)

        val channelId = getString(R.string.default_notification_channel_id)
        val sound: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
        notificationBuilder.setLargeIcon(
            BitmapFactory.decodeResource(
                resources,
                R.mipmap.ic_launcher
            )
        )
        notificationBuilder.setContentTitle(title)
        notificationBuilder.setContentText(body).build()
        notificationBuilder.setAutoCancel(true)
        notificationBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(body))
        notificationBuilder.setSound(sound)
        notificationBuilder.setContentIntent(pendingIntent)
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
        notificationBuilder.setColor(ContextCompat.getColor(this, R.color.colorPrimary))

        // On Android 8+ createNotificationChannel runs on every call. Calling it with an existing
        // ID does not reset the sound or importance the channel already has.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
            notificationBuilder.setChannelId(channelId)
        }

        notificationManager.notify(1, notificationBuilder.build())
    }

    /**
     * A payload that is not JSON, or has no videoCall key, takes the fallback that stores an
     * empty string. The stored value is the same videoCall JSON text that
     * callNotification puts into its intents.
     */
    private fun saveVideoData(message: RemoteMessage) {
        val payLoad = message.data["payload"].toString()
        try {
            val payloadJson = JSONObject(payLoad)
            val videoData = payloadJson.get("videoCall")
            prefsEditor.putString(KEnum.NotificationKey.VideoData.value, videoData.toString())
            prefsEditor.apply()
        } catch (err: Exception) {
            Log.e(TAG, "video data not available inside payload")
            prefsEditor.putString(KEnum.NotificationKey.VideoData.value, "")
            prefsEditor.apply()
        }
    }

    /**
     * The RemoteMessage is passed as an extra, which works because it is Parcelable.
     * STOPFOREGROUND_ACTION is reset to false in preferences before the start. On Android 8+ the
     * started service must call startForeground soon after startForegroundService.
     */
    private fun showForegroundNotification(context: Context, message: RemoteMessage) {
        val startIntent = Intent(this, ForegroundNotificationService::class.java)
        startIntent.putExtra(KEnum.NotificationKey.RemoteMessageKey.value, message)
        prefsEditor.putBoolean(KEnum.ACTION.STOPFOREGROUND_ACTION.value, false)
        prefsEditor.apply()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(startIntent)
        } else {
            context.startService(startIntent)
        }
        playNotificationSound(context)
    }

    /**
     * Returns false at once when there is no payload. The short-circuit order matters: msisdnMatch
     * and dateMatch fill pushMsisdn and pushTime, which hashMatched then hashes, so hashMatched
     * called alone would read whatever values those fields last held.
     */
    private fun shouldTriggerCallPush(message: RemoteMessage): Boolean {
        if (message.data["payload"].isNullOrEmpty()) return false
        if (msisdnMatch(message) && dateMatch(message) && hashMatched(message)) {
            Log.e(TAG, "shouldTriggerCallPush: true")
            return true
        }
        Log.e(TAG, "shouldTriggerCallPush: false")
        return false
    }

    /**
     * Matching is by containment, not equality: the stored msisdn must contain the push value as a
     * substring. pushMsisdn is updated before the comparison, so it is set even when the match
     * fails. A missing msisdn key is caught and yields false.
     */
    private fun msisdnMatch(message: RemoteMessage): Boolean {
        val payLoad = message.data["payload"].toString()
        val payloadJson = JSONObject(payLoad)
        try {
            val pushMsisdn = payloadJson.get("msisdn")
            val msisdn = appSharedPrefs.getString("msisdn", "")
            this.pushMsisdn = pushMsisdn.toString()
            return msisdn!!.contains(this.pushMsisdn)
        } catch (err: Exception) {
            Log.e(TAG, "msisdn not found: $err")
        }
        return false

    }

    // Accepts the push only when its timestamp lies within five minutes of the current time
    private fun dateMatch(message: RemoteMessage): Boolean {
        // Any Kotlin toString of a missing payload gives "null", and parsing happens outside the
        // try.
        val payLoad = message.data["payload"].toString()
        val payloadTime = JSONObject(payLoad)
        try {
            pushTime = payloadTime.get("time").toString()
            // Expects UTC time with milliseconds and a literal Z suffix, in the form
            // yyyy-MM-ddTHH:mm:ss.SSSZ. pushTime is stored before parsing, so hashMatched sees the
            // raw text.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
            sdf.timeZone = TimeZone.getTimeZone("GMT")
            val pushDate: Date? = sdf.parse(pushTime)
            // The GMT zone on the Calendar does not change calendar.time, which is epoch
            // milliseconds.
            val calendar: Calendar = Calendar.getInstance()
            calendar.timeZone = TimeZone.getTimeZone("GMT")
            val currentDate = calendar.time
            val currentDateMilli = currentDate.time
            val pushDateMilli = pushDate?.time
            // Integer division truncates toward zero. A 359 s difference gives 5 minutes and
            // passes, while 360 s gives 6 and fails. A negative difference means the push time is
            // ahead of the device clock.
            val diffMilli = currentDateMilli - pushDateMilli!!
            val seconds = diffMilli / 1000
            val minutes = seconds / 60
            val compareValue = 5L
            val isValidTime = minutes <= compareValue && minutes >= -compareValue
            Log.e(TAG, "dateMatch: $isValidTime")
            return isValidTime
        } catch (err: Exception) {
            Log.e(TAG, "dateMatch: " + err.message)
            Log.e(TAG, "time not found: $err")
            Log.e(TAG, "date not matched: false")
        }
        return false
    }

    // Compares the payload hash with the SHA-256 of the push time and msisdn
    fun hashMatched(remoteMessage: RemoteMessage): Boolean {
        // Hashes pushTime, a dot, pushMsisdn and a fixed suffix, in that order. The comparison
        // with the payload's hash ignores case, so upper-case hex from the payload also matches.
        val stringToHash = pushTime + "." + pushMsisdn + ".YOUR_HASH_SALT"
        val hash = stringToHash.sha256()
        val payLoad = remoteMessage.data["payload"].toString()
        val payloadHash = JSONObject(payLoad)
        try {
            val serverHash = payloadHash.get("hash").toString()
            val isSameHash = hash.equals(serverHash, ignoreCase = true)
            Log.e(TAG, "hash not matched:$isSameHash")
            return isSameHash
        } catch (err: Exception) {
            Log.e(TAG, "hash not found: $err")
        }
        return false
    }

    /**
     * A member extension, so sha256() is callable on strings only inside this class.
     */
    fun String.sha256(): String {
        return hashString(this, "SHA-256")
    }

    /**
     * Each digest byte becomes two lowercase hex digits, so SHA-256 yields 64 characters. The
     * input is encoded as UTF-8, the default for toByteArray.
     */
    private fun hashString(input: String, algorithm: String): String {
        return MessageDigest
            .getInstance(algorithm)
            .digest(input.toByteArray())
            .fold("", { str, it -> str + "%02x".format(it) })
    }

    companion object {
        private const val TAG = "FlutterFcmServiceTAG"
        // Shared by every service instance, so a later call's ringtone outlives an earlier call's stop
        private val ringStopHandler = Handler(Looper.getMainLooper())

        // Foreground means the screen is unlocked and this process has foreground importance
        private fun isApplicationForeground(context: Context): Boolean {
            val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            if (keyguardManager.isKeyguardLocked) {
                return false
            }
            // Scans the running processes for this PID; a null list or no matching entry counts as
            // not in the foreground.
            val myPid = android.os.Process.myPid()
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val runningAppProcesses = activityManager.runningAppProcesses
            if (runningAppProcesses != null) {
                for (processInfo in runningAppProcesses) {
                    if (processInfo.pid == myPid) {
                        // Only IMPORTANCE_FOREGROUND counts, so a process that is merely visible
                        // or runs a foreground service returns false.
                        return processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    }
                }
            }
            return false
        }
    }
}
