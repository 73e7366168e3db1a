package inappmodel;

import org.json.JSONObject;

/**
 * One campaign's content as the server sends it: which campaign, its template type, how long it
 * stays and whether it can be dismissed, and its content (HTML text for a general in-app, the
 * app's own data for a self-handled one). campaignContext is the campaign's context from the meta
 * sync, set when the payload is fetched for a selected campaign.
 */
public class CampaignPayload {
    public final String campaignId;
    public final String campaignName;
    public final String templateType;
    public final long dismissInterval;
    public final boolean isCancellable;
    public final String content;
    public JSONObject campaignContext;

    public CampaignPayload(String campaignId, String campaignName, String templateType, long dismissInterval,
                           boolean isCancellable, String content) {
        this.campaignId = campaignId;
        this.campaignName = campaignName;
        this.templateType = templateType;
        this.dismissInterval = dismissInterval;
        this.isCancellable = isCancellable;
        this.content = content;
    }

    @Override
    public String toString() {
        return "CampaignPayload{campaignId='" + campaignId + "', templateType='" + templateType + "', content='" + content + "'}";
    }
}
