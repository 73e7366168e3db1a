package utils;

/** Checks on texts, plain or styled. */
public final class StringUtils {

    private StringUtils() {
    }

    /** True for null or text of only white space. */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }
}
