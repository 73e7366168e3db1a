/*
 * Stand-in for the engagement SDK's obfuscated push handler kb.a_2 (not the real thing).
 * It turns a push that the SDK claims into the SDK's notification.
 */
package kb;

import android.content.Context;

import java.util.Map;

public class a_2 {

    /** The holder that callers reach as {@code kb.a_2.d.a()}. */
    public static final Holder d = new Holder();

    public static final class Holder {
        private final a_2 instance = new a_2();

        public a_2 a() {
            return instance;
        }
    }

    /** Handles a push's data map that qc.a_2 claimed. */
    public void d(Context context, Map<String, String> data) {
    }
}
