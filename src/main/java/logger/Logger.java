/*
 * Sends messages at five levels to android.util.Log, all under one fixed tag, so filtering the
 * device log by that tag shows every SDK line.
 */
package logger;

import android.util.Log;

/** The SDK's log: every line goes to Android's log under one tag. */
public class Logger {

    private static final String TAG = "MoEngage";

    public static void verbose(String message) {
        Log.v(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    /**
     * Log.e with a Throwable also prints its stack trace.
     */
    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
