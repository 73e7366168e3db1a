package utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CoreUtils {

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

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
