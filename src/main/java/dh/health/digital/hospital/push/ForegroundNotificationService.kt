/*
 * Runs an incoming-call alert as a foreground service. Each start reads and clears a stored stop
 * flag, then either stops at once or posts a high-priority call notification. That notification's
 * full-screen intent is a broadcast PendingIntent aimed at ActivityOpener, carrying the message
 * payload. The notification is shown through startForeground under id 100. A main-looper handler
 * stops the service 40 seconds later unless another start resets that delay. Removing the app task
 * also stops the service.
 */
package dh.health.digital.hospital.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import dh.health.digital.hospital.ActivityOpener
import dh.health.digital.hospital.R
import dh.health.digital.hospital.common.constant.KEnum

class ForegroundNotificationService : Service() {

    private val TAG = "ForegroundNotification"
    /**
     * The handler is bound to the main looper, so the delayed stop runs on the main thread. It is
     * kept across starts so foregroundStopTimer can cancel an earlier pending stop.
     */
    private val alertHandler = Handler(Looper.getMainLooper())

    /**
     * Returning null means clients can only start this service, never bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // message is null when the intent or the extra is missing; startNotification then falls
        // back to string resources for the title and body.
        val message = intent?.getParcelableExtra<RemoteMessage>(KEnum.NotificationKey.RemoteMessageKey.getValue())
        val appSharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val prefsEditor = appSharedPrefs.edit()

        // A missing flag reads as true, so a start that comes before anything has written the flag
        // stops the service instead of notifying.
        val shouldCloseService:Boolean = appSharedPrefs.getBoolean(KEnum.ACTION.STOPFOREGROUND_ACTION.getValue(), true)
        // reset the flag so the next start shows the notification
        prefsEditor.putBoolean(KEnum.ACTION.STOPFOREGROUND_ACTION.getValue(), false)
        prefsEditor.apply()
        // The flag was already cleared above, so one stop request affects only this single start.
        if (shouldCloseService) {
            stopForeground(true)
            stopSelf()
            return START_NOT_STICKY
        } else {
            startNotification(message, applicationContext)
        }

        return START_NOT_STICKY
    }

    /**
     * Stops the service when the user removes the app's task, so the call notification does not
     * outlive the task.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        stopForeground(true)
        stopSelf()
    }

    /**
     * Creates the channel only on Android O and above, and only if no channel with this ID exists.
     * An existing channel keeps its old sound and importance, so changes made here do not reach
     * installs that already have it.
     */
    private fun createNotificationChannel(CHANNEL_ID: String, notificationManager: NotificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = notificationManager.getNotificationChannel(CHANNEL_ID)
            if (channel == null) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "Call Notification",
                    NotificationManager.IMPORTANCE_HIGH
                )
                // Configure the notification channel.
                channel.description = "Call Notifications"

                // The channel sound uses ring-stream, ringtone attributes, so it behaves like a
                // ringtone.
                channel.setSound(
                    Uri.parse("android.resource://" + applicationContext.packageName + "/" + R.raw.ringtone),
                    AudioAttributes.Builder().setContentType(
                        AudioAttributes.CONTENT_TYPE_SONIFICATION
                    )
                        .setLegacyStreamType(AudioManager.STREAM_RING)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
                )
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                channel.enableVibration(true)

                val notificationManager =
                    applicationContext.getSystemService(NotificationManager::class.java)!!
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    /**
     * startForeground both posts the notification under id and keeps the service in the
     * foreground. Reusing the same id replaces the visible notification rather than adding
     * another.
     */
    private fun showNotification(context: Context, builder: NotificationCompat.Builder, id: Int) {
        startForeground(id, builder.build())
    }

    private fun foregroundStopTimer() {
        try {
            // A later call restarts the 40 s, so an earlier call's timer cannot end it
            alertHandler.removeCallbacksAndMessages(null)
            // Fires 40000 ms after the most recent start. stopForeground(true) also removes the
            // notification.
            alertHandler.postDelayed({
                stopForeground(true)
                stopSelf()
            }, 40000)
        } catch (e: Exception) {
            Log.e(TAG, "foreground service error : $e")
        }
    }

    /**
     * Takes "title", "body" and "payload" from the message data map. The title and body fall back
     * to string resources, and the payload is attached only when present.
     */
    private fun startNotification(message: RemoteMessage?, context: Context) {
        val openActivityIntent = Intent(context, ActivityOpener::class.java)
        openActivityIntent.putExtra(
            KEnum.NotificationKey.CallResponseActionKey.getValue(),
            KEnum.NotificationKey.CallActivityPopup.getValue()
        )
        message?.data?.get("payload")?.let {
            openActivityIntent.putExtra(
                KEnum.NotificationKey.DataKey.getValue(), it
            )
        }
        // A fixed request code of 1202 with FLAG_UPDATE_CURRENT means each call updates the extras
        // of the same pending broadcast instead of creating a new one.
        val myPendingIntent = PendingIntent.getBroadcast(
            context,
            1202,
            openActivityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notificationManager: NotificationManager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        val title = message?.data?.get("title") ?: applicationContext.getString(R.string.receive_call_title)
        val msgBody = message?.data?.get("body") ?: applicationContext.getString(R.string.receive_call_body)

        val CHANNEL_ID = context.getString(R.string.call_notification_channel_id)
        // On Android O and above the channel must exist before the notification is posted, or the
        // notification is not shown.
        createNotificationChannel(CHANNEL_ID, notificationManager)

        // The full-screen intent fires the broadcast PendingIntent when the system presents the
        // call at full screen, for example over a locked screen. setAutoCancel(false) keeps the
        // notification after a tap.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentText(msgBody)
            .setContentTitle(title)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(false)
            .setFullScreenIntent(myPendingIntent, true)

        // CallReceiveFragment cancels this same id 100 when the user answers or declines, so the
        // two values must stay equal.
        val id = 100
        showNotification(context, builder, id)

        // Timer to close the foreground service
        foregroundStopTimer()
    }
}
