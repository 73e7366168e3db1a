package network;

import org.json.JSONObject;

/** Asks the server for the content of one campaign, with the event that triggered it. */
public class UisRequest {
    public final com.moengage.core.b_2 config;
    public final String campaignId;
    /** The triggering event as a data point (EventUtils.getDataPointJson). */
    public final JSONObject attributes;
    public final String timeZone;

    public UisRequest(com.moengage.core.b_2 config, String campaignId, JSONObject attributes, String timeZone) {
        this.config = config;
        this.campaignId = campaignId;
        this.attributes = attributes;
        this.timeZone = timeZone;
    }
}
