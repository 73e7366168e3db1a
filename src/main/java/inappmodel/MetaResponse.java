package inappmodel;

import java.util.List;

import campaign.CampaignMeta;

/** The live campaign list with the sync interval and the global delay between in-apps (millis). */
public class MetaResponse {
    public final List<CampaignMeta> campaigns;
    public final long syncInterval;
    public final long globalDelay;

    public MetaResponse(List<CampaignMeta> campaigns, long syncInterval, long globalDelay) {
        this.campaigns = campaigns;
        this.syncInterval = syncInterval;
        this.globalDelay = globalDelay;
    }
}
