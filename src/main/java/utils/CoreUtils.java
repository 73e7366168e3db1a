package utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class CoreUtils {

    private static final Map<String, Context> APP_CONTEXTS = new ConcurrentHashMap<>();

    /**
     * The SDK's app id for this app (its package name); remembers the application context under
     * it, for code that is handed only the app id.
     */
    public static String getAppId(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String appId = appContext.getPackageName();
        APP_CONTEXTS.put(appId, appContext);
        return appId;
    }

    /** The application context remembered by getAppId for this app id, or null. */
    public static Context getContext(String appId) {
        return appId == null ? null : APP_CONTEXTS.get(appId);
    }

    public static boolean isEmptyString(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static long currentMillis() {
        return System.currentTimeMillis();
    }

    /** The current time as an ISO-8601 string in UTC. */
    public static String currentTime() {
        return isoFormat().format(new Date());
    }

    public static String getFormattedTime(long millis) {
        return isoFormat().format(new Date(millis));
    }

    /**
     * Loads a bitmap from an http(s) URL. Null for an empty URL, a failed request or data that is
     * not an image. Runs the request on the calling thread, so never call it on the main thread.
     */
    public static Bitmap loadBitmap(String imageUrl) {
        if (isEmptyString(imageUrl)) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(imageUrl.trim()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                logger.Logger.warn("CoreUtils loadBitmap() : " + imageUrl + " answered " + connection.getResponseCode());
                return null;
            }
            try (InputStream stream = connection.getInputStream()) {
                return BitmapFactory.decodeStream(stream);
            }
        } catch (Exception e) {
            logger.Logger.error("CoreUtils loadBitmap() : " + imageUrl, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
