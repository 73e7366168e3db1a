package model;

import campaign.CampaignMeta;

/** A stored campaign: what the server said about it and its state on this device. */
public class InAppCampaign {
    public final CampaignMeta campaignMeta;
    public final CampaignState campaignState;

    public InAppCampaign(CampaignMeta campaignMeta, CampaignState campaignState) {
        this.campaignMeta = campaignMeta;
        this.campaignState = campaignState;
    }

    @Override
    public String toString() {
        return "InAppCampaign{" + campaignMeta + ", " + campaignState + "}";
    }
}
