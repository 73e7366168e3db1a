package filter;

import android.os.Bundle;

import java.util.Map;

/**
 * Tells the engagement SDK's pushes from other pushes: a push is the SDK's when its data carries
 * "push_from" with the value "moengage".
 */
public class MessageFilter {

    public static final String KEY_PUSH_FROM = "push_from";
    public static final String PUSH_FROM_SDK = "moengage";

    private static final MessageFilter instance = new MessageFilter();

    public static MessageFilter getInstance() {
        return instance;
    }

    /** Whether a push's extras are the SDK's. */
    public boolean isValidPayload(Bundle extras) {
        return extras != null && isSdkSource(extras.getString(KEY_PUSH_FROM));
    }

    /** Whether a push's data map is the SDK's. */
    public boolean isValidPayload(Map<String, String> data) {
        return data != null && isSdkSource(data.get(KEY_PUSH_FROM));
    }

    private static boolean isSdkSource(String pushFrom) {
        return pushFrom != null && PUSH_FROM_SDK.equalsIgnoreCase(pushFrom.trim());
    }
}
