/*
 * Declares an open broadcast receiver whose onReceive ignores every intent, so subclasses can
 * override it.
 */
package dh.health.digital.hospital.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

open class NetworkBroadcastReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {

    }

}
