/*
 * Clears call notifications when the device is unlocked, and reacts only to ACTION_USER_PRESENT.
 * It reads a notification id saved in the default shared preferences and cancels that
 * notification. It then resets the stored value to -1, so a later unlock does not cancel it again.
 * The fixed id 100 is then cancelled on every unlock.
 */
package dh.health.digital.hospital.video

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import dh.health.digital.hospital.common.constant.KEnum

class KeyguardReceiver : BroadcastReceiver() {

    private fun cancelNotification(context: Context?, notificationId: Int) {
        val manager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(notificationId)
    }

    private fun closeNotificationForeground(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This id is cancelled whether or not a stored id was found.
        notificationManager.cancel(100)
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (Intent.ACTION_USER_PRESENT == intent?.action) {
            // Handle presenting of user
            val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            val prefsEditor = defaultPrefs.edit()
            // -1 is both the default and the reset value, and it means no notification is pending.
            val notificationId = defaultPrefs.getInt(KEnum.NotificationKey.NotificationIdKey.value, -1)
            if(notificationId != -1) {
                cancelNotification(context, notificationId)
                prefsEditor.putInt(KEnum.NotificationKey.NotificationIdKey.value, -1)
                prefsEditor.apply()
            }
            closeNotificationForeground(context)
        }
    }
}
