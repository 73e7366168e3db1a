package network;

import org.json.JSONObject;

/** The content of a device-trigger campaign as the server sent it for one event. */
public class UisData {
    private final String campaignId;
    private final JSONObject payload;

    public UisData(String campaignId, JSONObject payload) {
        this.campaignId = campaignId;
        this.payload = payload;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public JSONObject getPayload() {
        return payload;
    }
}
