/*
 * Reports whether the device has an available, connected active network, using one shared instance
 * that reads the context stored by getInstance.
 */
package dh.health.digital.hospital.common

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log

class Connectivity {

    internal var wifiInfo: NetworkInfo? = null
    internal var mobileInfo: NetworkInfo? = null
    private var connected = false
    private var connectivityManager: ConnectivityManager? = null

    companion object {
        private val instance = Connectivity()
        internal lateinit var context: Context

        /**
         * Must be called before isOnline, because context is lateinit. Each call replaces the
         * stored application context, and every caller gets the same instance.
         */
        fun getInstance(ctx: Context): Connectivity {
            context = ctx.applicationContext
           return instance
        }
    }


    fun isOnline(): Boolean {
        try{
            connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager!!.activeNetworkInfo
            connected = (networkInfo != null
                    && networkInfo.isAvailable
                    && networkInfo.isConnected)
            return connected
        } catch (e: Exception) {
            Log.v("connectivity", e.toString())
        }
        // If any step throws, the result of the last successful check is returned instead, which
        // starts as false.
        return connected
    }
}
