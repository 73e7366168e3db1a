/*
 * Hosts the call screen shown over the lock screen. onCreate makes the window full-screen,
 * wake-on-show and immersive, then places VideoCallFragment or CallReceiveFragment in
 * contentFragment depending on the DirectCallUI extra. Back presses and destruction set the
 * ShouldTriggerFromFlutter preference to true, and back also stops the ringtone through
 * MusicControl. A KeyguardReceiver is registered on each resume and unregistered on destroy.
 * showFloatingView hands the call to FloatingCallService after checking overlay permission.
 */
package dh.health.digital.hospital.video

import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import dh.health.digital.hospital.R
import dh.health.digital.hospital.common.SettingsCompat
import dh.health.digital.hospital.common.constant.KEnum
import dh.health.digital.hospital.push.MusicControl
import permission.PermissionHelper

class CallPopActivity : AppCompatActivity() {

    private lateinit var keyguardReceiver: KeyguardReceiver
    lateinit var appSharedPrefs: SharedPreferences
    lateinit var prefsEditor: SharedPreferences.Editor
    private var isFromFloatingView:Boolean = false
    private var isDirectCallUi:Boolean = false

    /**
     * Back does not call super, so it never closes this screen. It only sets the flag and stops
     * the ringtone.
     */
    override fun onBackPressed() {
        prefsEditor.putBoolean(KEnum.NotificationKey.ShouldTriggerFromFlutter.getValue(), true)
        prefsEditor.apply()
        MusicControl.getInstance(applicationContext).stopMusic()
    }

    /**
     * replace swaps out whatever fragment is in contentFragment. commit is asynchronous, so the
     * new fragment is not yet attached when this method returns.
     */
    private fun changeFragment(fragment: Fragment) {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.contentFragment, fragment)
        fragmentTransaction.commit()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Every permission result goes to PermissionHelper, which onCreate initializes before any
        // fragment can request permissions.
        PermissionHelper.handleRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // These flags let the activity appear over the keyguard, wake the display and keep it on
        // while the call screen is up.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_FULLSCREEN or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        window.decorView.systemUiVisibility = getSystemUiVisibility()
        setContentView(R.layout.activity_call_pop)
        isFromFloatingView = intent.getBooleanExtra(KEnum.NotificationKey.FromFloatingView.getValue(), false)
        isDirectCallUi = intent.getBooleanExtra(KEnum.NotificationKey.DirectCallUI.getValue(), false)
        intent.getStringExtra(KEnum.NotificationKey.VideoData.getValue())
        // When FromFloatingView is true, FloatingCallService is stopped, so the call is not shown
        // in both places at once.
        if (isFromFloatingView) {
            stopService(Intent(this, FloatingCallService::class.java))
        }

        PermissionHelper.initialize(applicationContext)

        // Both preference fields are lateinit and must be set here, because onBackPressed and
        // onDestroy write through prefsEditor.
        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        prefsEditor = appSharedPrefs.edit()
        keyguardReceiver = KeyguardReceiver()

        var fragment: Fragment
        // DirectCallUI true skips the answer/decline screen and goes straight to the video call.
        // Otherwise CallReceiveFragment is shown first.
        if (isDirectCallUi) {
            fragment = VideoCallFragment()
        } else {
            fragment = CallReceiveFragment()
        }

        changeFragment(fragment)
    }

    override fun onResume() {
        super.onResume()
        registerKeyguardBroadcast()
    }
    /**
     * On KitKat and above, the sticky immersive flag lets the bars reappear briefly after a swipe
     * and then hide again. Older versions get plain fullscreen with hidden navigation.
     */
    private fun getSystemUiVisibility(): Int {
        val flags = if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        } else {
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }

        return flags
    }

    /**
     * ACTION_USER_PRESENT is sent after the user unlocks the device.
     */
    private fun registerKeyguardBroadcast() {
        val filter = IntentFilter(Intent.ACTION_USER_PRESENT)
        registerReceiver(keyguardReceiver, filter)
    }

    /**
     * On M and above, returns false and calls SettingsCompat.manageDrawOverlays when the overlay
     * permission is missing. Below M it returns true without checking.
     */
    private fun checkOverlayPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SettingsCompat.setDrawOverlays(this, true)
            if (!SettingsCompat.canDrawOverlays(this)) {
                Toast.makeText(this, "You can't draw overlay", Toast.LENGTH_LONG).show()
                SettingsCompat.manageDrawOverlays(this)
                return false
            }
        }
        return true
    }

    /**
     * Does nothing while the overlay permission is missing, so it must be called again after the
     * permission is granted. The intent's action is STOPFOREGROUND_ACTION.
     */
    fun showFloatingView() {
        if (!checkOverlayPermission()) {
            return
        }
        val floatingCallIntent = Intent(this, FloatingCallService::class.java)
        floatingCallIntent.action = KEnum.ACTION.STOPFOREGROUND_ACTION.getValue()
        startService(floatingCallIntent)
    }

    /**
     * Sets the flag whichever way the activity ends, then unregisters the receiver that onResume
     * registered.
     */
    override fun onDestroy() {
        super.onDestroy()
        prefsEditor.putBoolean(KEnum.NotificationKey.ShouldTriggerFromFlutter.getValue(), true)
        prefsEditor.apply()
        unregisterReceiver(keyguardReceiver)
    }
}
