package dh.health.digital.hospital.common;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * The "draw over other apps" permission across Android versions and OEM ROMs.
 */
public class SettingsCompat {
    private static final String TAG = "SettingsCompat";

    /** AppOpsManager.OP_SYSTEM_ALERT_WINDOW, hidden in the SDK. */
    private static final int OP_SYSTEM_ALERT_WINDOW = 24;

    private static final String[] CUSTOM_OEMS = {
            "xiaomi", "huawei", "honor", "oppo", "vivo", "meizu", "oneplus", "realme", "letv", "qiku", "360"
    };

    private SettingsCompat() {
    }

    /** Whether the app may draw over other apps. Below M the permission is granted at install. */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * Tries to set the overlay app-op directly. That needs a system-level permission, which
     * ordinary installs lack, so it usually fails quietly; the answer tells whether it worked.
     */
    public static boolean setDrawOverlays(Context context, boolean allowed) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method setMode = AppOpsManager.class.getMethod("setMode", int.class, int.class, String.class, int.class);
            setMode.invoke(manager, OP_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), context.getPackageName(),
                    allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
            return true;
        } catch (Throwable e) {
            Log.d(TAG, "setDrawOverlays not permitted: " + e);
            return false;
        }
    }

    /** Opens the system screen where the user allows drawing over other apps. */
    public static boolean manageDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Unable to open the overlay settings", e);
            return false;
        }
    }

    /** Whether the device runs an OEM ROM that manages the overlay permission its own way. */
    public static boolean isCustomOem() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        for (String oem : CUSTOM_OEMS) {
            if (manufacturer.contains(oem)) {
                return true;
            }
        }
        return false;
    }
}
