package permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * Runtime permissions for the call screens. initialize keeps the application context for
 * isGranted; request asks the activity for what is missing and keeps the callback until the
 * activity hands the result to handleRequestPermissionsResult.
 */
public final class PermissionHelper {
    private static final int FIRST_REQUEST_CODE = 7100;

    private static Context appContext;
    private static int nextRequestCode = FIRST_REQUEST_CODE;
    private static final Map<Integer, PermissionCallback> pending = new HashMap<>();

    private PermissionHelper() {
    }

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * False until initialize or request has supplied a context.
     */
    public static boolean isGranted(String permission) {
        return appContext != null
                && ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Answers at once when everything is already granted; otherwise the answer comes through
     * handleRequestPermissionsResult.
     */
    public static synchronized void request(Activity activity, String[] permissions, PermissionCallback callback) {
        if (appContext == null) {
            initialize(activity);
        }
        boolean allGranted = true;
        for (String permission : permissions) {
            if (!isGranted(permission)) {
                allGranted = false;
                break;
            }
        }
        if (allGranted) {
            if (callback != null) callback.permissionGranted();
            return;
        }
        int requestCode = nextRequestCode++;
        if (nextRequestCode > 0xffff) nextRequestCode = FIRST_REQUEST_CODE;
        pending.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Results for codes this helper did not hand out are ignored. An empty result (the request
     * was interrupted) counts as refused.
     */
    public static synchronized void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!pending.containsKey(requestCode)) return;
        PermissionCallback callback = pending.remove(requestCode);
        if (callback == null) return;
        boolean granted = grantResults != null && grantResults.length > 0;
        if (granted) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        if (granted) callback.permissionGranted();
        else callback.permissionRefused();
    }
}
