package time;

/** Time as the device-trigger module reads it. */
public class TimeUtils {

    /** The current time in milliseconds since the epoch. */
    public static long currentMillis() {
        return System.currentTimeMillis();
    }
}
