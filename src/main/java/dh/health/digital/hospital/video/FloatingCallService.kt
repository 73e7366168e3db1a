package dh.health.digital.hospital.video

import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.ImageView
import dh.health.digital.hospital.R
import dh.health.digital.hospital.common.constant.KEnum

/**
 * Shows a small floating call view over other apps while the call screen is left. Tapping it
 * reopens CallPopActivity with FromFloatingView, which stops this service; dragging moves it.
 * The view is removed when the service stops.
 */
class FloatingCallService : Service() {

    private val TAG = "FloatingCallService"
    private var windowManager: WindowManager? = null
    private var floatingView: View? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A second start while the view is shown keeps the one view.
        if (floatingView == null) {
            showFloatingView()
        }
        return START_NOT_STICKY
    }

    private fun showFloatingView() {
        try {
            val manager = getSystemService(WINDOW_SERVICE) as WindowManager
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                @Suppress("DEPRECATION")
                WindowManager.LayoutParams.TYPE_PHONE
            }
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            )
            params.gravity = Gravity.TOP or Gravity.START
            params.x = 0
            params.y = 100

            val view = ImageView(this)
            view.setImageResource(R.mipmap.ic_launcher)
            view.contentDescription = getString(R.string.app_name)
            view.setOnClickListener { openCallScreen() }
            view.setOnTouchListener(DragListener(manager, params))

            manager.addView(view, params)
            windowManager = manager
            floatingView = view
        } catch (e: Exception) {
            // Without the overlay permission the window is refused; the service then has nothing
            // to show.
            Log.e(TAG, "unable to show floating view: $e")
            stopSelf()
        }
    }

    private fun openCallScreen() {
        val intent = Intent(this, CallPopActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra(KEnum.NotificationKey.FromFloatingView.getValue(), true)
        // The floating view stands for a call that is going on, so the call UI opens directly.
        intent.putExtra(KEnum.NotificationKey.DirectCallUI.getValue(), true)
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        floatingView?.let {
            try {
                windowManager?.removeView(it)
            } catch (e: Exception) {
                Log.e(TAG, "unable to remove floating view: $e")
            }
        }
        floatingView = null
    }

    /**
     * Moves the view with the finger; a touch that hardly moves is left to the click listener.
     */
    private class DragListener(
        private val manager: WindowManager,
        private val params: WindowManager.LayoutParams
    ) : View.OnTouchListener {
        private var startX = 0
        private var startY = 0
        private var touchX = 0f
        private var touchY = 0f
        private var moved = false

        override fun onTouch(view: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startX = params.x
                    startY = params.y
                    touchX = event.rawX
                    touchY = event.rawY
                    moved = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = (event.rawX - touchX).toInt()
                    val dy = (event.rawY - touchY).toInt()
                    val slop = ViewConfiguration.get(view.context).scaledTouchSlop
                    if (moved || Math.abs(dx) > slop || Math.abs(dy) > slop) {
                        moved = true
                        params.x = startX + dx
                        params.y = startY + dy
                        manager.updateViewLayout(view, params)
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (!moved) view.performClick()
                }
            }
            return true
        }
    }
}
