/*
 * Stand-in for the engagement SDK's obfuscated push helper qc.a_2 (not the real thing).
 * It answers whether a push's data map belongs to the SDK, by the rule that
 * filter.MessageFilter holds ("push_from" is "moengage").
 */
package qc;

import java.util.Map;

import filter.MessageFilter;

public class a_2 {

    /** The holder that callers reach as {@code qc.a_2.d.a()}. */
    public static final Holder d = new Holder();

    public static final class Holder {
        private final a_2 instance = new a_2();

        public a_2 a() {
            return instance;
        }
    }

    /** True when the data map is a push of the engagement SDK (isFromMoEngagePlatform). */
    public boolean f(Map<String, String> data) {
        return MessageFilter.getInstance().isValidPayload(data);
    }
}
