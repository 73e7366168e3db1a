/*
 * Turns notification-action broadcasts about calls into actions on the call screen. Broadcasts
 * without extras are ignored. Otherwise onReceive reads the action key, the open-activity flag and
 * the video data, and performClickAction acts on the key. An accept key clears notifications and
 * music before opening CallPopActivity in direct-call mode. A cancel key only clears them, and a
 * popup key opens CallPopActivity with the video data. Separately from the key, shouldOpenActivity
 * decides whether CallPopActivity is opened a further time, based on the flag, the API level and
 * overlay permission.
 */
package dh.health.digital.hospital

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import dh.health.digital.hospital.common.SettingsCompat
import dh.health.digital.hospital.common.constant.KEnum
import dh.health.digital.hospital.push.MusicControl
import dh.health.digital.hospital.video.CallPopActivity

class ActivityOpener : BroadcastReceiver() {

    /**
     * Below API 23 (M) this returns true. From M on it first asks SettingsCompat to enable drawing
     * over other apps, then returns what canDrawOverlays reports. It never opens a settings
     * screen.
     */
    private fun checkOverlayPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SettingsCompat.setDrawOverlays(context, true)
            if (!SettingsCompat.canDrawOverlays(context)) {
                return false
            }
        }
        return true
    }

    private fun closeNotification(context: Context) {
        // The system broadcast collapses open system dialogs such as the notification shade. After
        // that, every notification of this app is cancelled and MusicControl's playback is
        // stopped.
        context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
        MusicControl.getInstance(context).stopMusic()
    }

    private fun performClickAction(
        context: Context,
        actionKey: String,
        km: KeyguardManager,
        intent: Intent,
        shouldOpenActivity: Boolean
    ) {
        // A key that matches none of the three branches does nothing here.
        when (actionKey) {
            KEnum.NotificationKey.CallReceiveCall.value -> {
                // Start failures are caught and printed so the receiver does not crash.
                try {
                    closeNotification(context)
                    val callPopIntent = Intent(context, CallPopActivity::class.java)
                    callPopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Unlike the popup branch, no video data is passed here, only the direct-call
                    // flag set to true.
                    callPopIntent.putExtra(KEnum.NotificationKey.DirectCallUI.value, true)
                    context.startActivity(callPopIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            KEnum.NotificationKey.CallCancelCall.value -> {
                closeNotification(context)
            }
            KEnum.NotificationKey.CallActivityPopup.value -> {
                try {
                    val videoData = intent.getStringExtra(KEnum.NotificationKey.VideoData.value)
                    val callPopIntent = Intent(context, CallPopActivity::class.java)
                    // Combined with NEW_TASK, CLEAR_TASK finishes any activities already in the
                    // task that CallPopActivity starts in.
                    callPopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    callPopIntent.putExtra(KEnum.NotificationKey.VideoData.value, videoData)
                    context.startActivity(callPopIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * For example, with the flag true on API 28 and a device that isn't a custom OEM, this gives
     * true. On API 29 or above it always gives false. On a custom OEM it also needs overlay
     * permission.
     */
    private fun shouldOpenActivity(shouldOpenActivity: Boolean, context: Context): Boolean {
        return shouldOpenActivity &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                (!SettingsCompat.isCustomOem() || checkOverlayPermission(context))
    }

    override fun onReceive(context: Context, intent: Intent) {
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // Broadcasts that carry no extras are dropped without any action.
        if (intent.extras != null) {
            val actionKey =
                intent.getStringExtra(KEnum.NotificationKey.CallResponseActionKey.value)
            val shouldOpenActivity =
                intent.getBooleanExtra(KEnum.NotificationKey.OpenActivity.value, false)
            val videoData = intent.getStringExtra(KEnum.NotificationKey.VideoData.value)
            // If the action key is missing, no branch runs, but the open-activity check below
            // still does.
            if (actionKey != null)
                performClickAction(context, actionKey, km, intent, shouldOpenActivity)
            // This check runs after the action dispatch and apart from it. So one broadcast can
            // start CallPopActivity both from a popup key and from here.
            if (shouldOpenActivity(shouldOpenActivity, context)) {
                val callPopIntent = Intent(context, CallPopActivity::class.java)
                callPopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                callPopIntent.putExtra(KEnum.NotificationKey.VideoData.value, videoData)
                context.startActivity(callPopIntent)
            }
        }
    }

}
