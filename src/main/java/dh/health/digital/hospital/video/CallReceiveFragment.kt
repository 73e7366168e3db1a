/*
 * Shows the answer/decline screen for an incoming call. When the view is created, it clears the
 * app's notifications and starts a 40 second timer that ends the activity's task. Answering
 * cancels that timer, stops the ringtone, cancels notification 100, and swaps in VideoCallFragment
 * with the activity's VideoData extra. Declining does the same cleanup but finishes the task. Both
 * buttons set ShouldTriggerFromFlutter to true in the default shared preferences.
 */
package dh.health.digital.hospital.video

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.app.NotificationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import dh.health.digital.hospital.R
import dh.health.digital.hospital.common.constant.KEnum
import dh.health.digital.hospital.push.MusicControl

class CallReceiveFragment : Fragment() {

    private var param1: String? = null
    private var param2: String? = null
    /**
     * One handler holds the auto-close timer, so either button can cancel it with
     * removeCallbacksAndMessages(null).
     */
    val handler = Handler()
    lateinit var appSharedPrefs: SharedPreferences
    lateinit var prefsEditor: SharedPreferences.Editor
    private val TAG = "CallReceiveFragmentTAG"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments is null when the fragment is built with its plain constructor, as
        // CallPopActivity does, which leaves both params null.
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The editor is created here, before onViewCreated attaches the click listeners that write
        // through it.
        prefsEditor = appSharedPrefs.edit()
        return inflater.inflate(R.layout.fragment_call_receive, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<ImageButton>(R.id.receive_call).setOnClickListener {
            closeNotificationForeground()
            MusicControl.getInstance(this.context).stopMusic()
            // videoData may be null; after logging, it is still passed to
            // VideoCallFragment.newInstance unchanged.
            val videoData = this.activity?.intent?.getStringExtra(KEnum.NotificationKey.VideoData.getValue())
            if (videoData == null) {
                Log.e(TAG, "unable to get video data inside CallReceiveFragment")
            }
            // Cancels the pending 40 s close before the video call begins, so that timer cannot
            // finish the task mid-call.
            handler.removeCallbacksAndMessages(null)
            val fragment = VideoCallFragment.newInstance(videoData)

            changeFragment(fragment)
            prefsEditor.putBoolean(KEnum.NotificationKey.ShouldTriggerFromFlutter.getValue(), true)
            prefsEditor.apply()
        }

        view.findViewById<ImageButton>(R.id.end_call).setOnClickListener {
            closeNotificationForeground()
            MusicControl.getInstance(this.context).stopMusic()
            // API 16 to 20 uses finishAffinity, and API 21 and up uses finishAndRemoveTask, which
            // also removes the task from recents. For example, API 19 takes the first branch, API
            // 21 the second, and below API 16 neither branch runs.
            if((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)) {
                activity?.finishAffinity()
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                activity?.finishAndRemoveTask()
            }
            this.handler.removeCallbacksAndMessages(null)
            prefsEditor.putBoolean(KEnum.NotificationKey.ShouldTriggerFromFlutter.getValue(), true)
            prefsEditor.apply()
        }
        // Closes system dialogs such as the notification shade and clears this app's posted
        // notifications as soon as the screen is shown.
        closeNotification(context)
        callCloseTimer()
    }

    /**
     * Uses the same 40 s as the service's stop timer. If neither button is pressed, the task ends
     * by the same version rule as declining.
     */
    private fun callCloseTimer() {
        this.handler.postDelayed({
            if((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)) {
                activity?.finishAffinity()
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                activity?.finishAndRemoveTask()
            }
        }, 40000)
    }

    private fun changeFragment(fragment: Fragment) {
        val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
        fragmentTransaction?.replace(R.id.contentFragment, fragment)
        fragmentTransaction?.commit()
    }

    /**
     * Plays the ringtone, then 40 s later stops it, cancels vibration, clears notifications and
     * finishes the activity. The try block covers only the code that runs before the delayed block
     * is posted.
     */
    private fun playNotificationSound(context: Context?) {
        try {
            MusicControl.getInstance(context).playMusic(R.raw.ringtone)
            val alertHandler = Handler(Looper.getMainLooper())
            alertHandler.postDelayed({
                MusicControl.getInstance(context).stopMusic()
                val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                vibrator.cancel()
                closeNotification(context)
                this.activity?.finish()
            }, 40000)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A null context skips the broadcast, but the cast to NotificationManager then throws.
     */
    private fun closeNotification(context: Context?) {
        val closeDialogsIntent = Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        context?.sendBroadcast(closeDialogsIntent)

        val notificationManager =
            context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
    }

    /**
     * Cancels only id 100, the id ForegroundNotificationService posts under, and leaves other
     * notifications in place.
     */
    private fun closeNotificationForeground() {
        val notificationManager =
            context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(100)
    }

    companion object {
        /**
         * Stores both values in arguments, which onCreate reads back under the same keys.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            CallReceiveFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }

        // the fragment initialization parameters
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"
    }
}
