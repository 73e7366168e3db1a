package dh.health.digital.hospital.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

/**
 * Tells whether this start is the first one after installing, the first one of a newer version,
 * or an ordinary start. The version code of the last start is kept in its own preferences file,
 * so clearing the app's default preferences (delete_info) does not make the next start look like
 * an install.
 */
public class AppVersionManager {

    public enum AppStartStatus {
        FIRST_TIME,
        FIRST_TIME_VERSION,
        NORMAL
    }

    private static final String TAG = "AppVersionManager";
    private static final String PREFS_NAME = "app_version";
    private static final String LAST_APP_VERSION = "last_app_version";

    private AppVersionManager() {
    }

    /** Compares this start's version code with the last one and records this one. */
    public static AppStartStatus checkAppStart(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long currentVersionCode;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVersionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Unable to read the version code", e);
            return AppStartStatus.NORMAL;
        }
        long lastVersionCode = prefs.getLong(LAST_APP_VERSION, -1L);
        prefs.edit().putLong(LAST_APP_VERSION, currentVersionCode).apply();
        return checkAppStart(currentVersionCode, lastVersionCode);
    }

    static AppStartStatus checkAppStart(long currentVersionCode, long lastVersionCode) {
        if (lastVersionCode == -1L) {
            return AppStartStatus.FIRST_TIME;
        } else if (lastVersionCode < currentVersionCode) {
            return AppStartStatus.FIRST_TIME_VERSION;
        } else if (lastVersionCode > currentVersionCode) {
            Log.w(TAG, "Current version code " + currentVersionCode
                    + " is lower than the last one " + lastVersionCode);
        }
        return AppStartStatus.NORMAL;
    }
}
