package campaign;

import org.json.JSONObject;

/**
 * How a campaign is delivered: its priority (higher first), how often it may show (0 = no limit),
 * the least time between two of its shows (millis), and its payload context, which goes with its
 * payload for tracking.
 */
public class DeliveryInfo {
    public final long priority;
    public final long maxShowCount;
    public final long showDelay;
    public final JSONObject payloadContext;

    public DeliveryInfo(long priority, long maxShowCount, long showDelay, JSONObject payloadContext) {
        this.priority = priority;
        this.maxShowCount = maxShowCount;
        this.showDelay = showDelay;
        this.payloadContext = payloadContext;
    }
}
