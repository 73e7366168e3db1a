package time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/** Time as the device-trigger module reads it. */
public class TimeUtils {

    /** The current time in milliseconds since the epoch. */
    public static long currentMillis() {
        return System.currentTimeMillis();
    }

    /** Milliseconds since the epoch of an ISO-8601 UTC time such as 2099-12-31T23:59:59.000Z. */
    public static long parseIsoTime(String time) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(time).getTime();
    }
}
