package rtt;

import logger.Logger;
import trigger.TriggerCampaign;

/**
 * Decides whether a stored device-trigger campaign may be shown now. All times are milliseconds.
 */
public class CampaignValidator {
    private static final String TAG = "RTT_1.0.03_CampaignValidator";

    /**
     * Valid when the campaign has not expired, has been shown fewer times than its limit, was last
     * shown at least its minimum delay ago, and was refreshed by a sync no longer ago than the sync
     * interval plus its allowed sync delay.
     */
    public boolean isValid(TriggerCampaign campaign, long syncInterval, long currentTime) {
        if (campaign.getExpiryTime() < currentTime) {
            Logger.verbose(TAG + " isValid() : Campaign expired " + campaign.getCampaignId());
            return false;
        }
        if (campaign.getState().getShowCount() >= campaign.getMaxCount()) {
            Logger.verbose(TAG + " isValid() : Show limit reached " + campaign.getCampaignId());
            return false;
        }
        if (campaign.getState().getLastShowTime() + campaign.getMinimumDelay() > currentTime) {
            Logger.verbose(TAG + " isValid() : Minimum delay not over " + campaign.getCampaignId());
            return false;
        }
        if (campaign.getLastUpdatedTime() + syncInterval + campaign.getMaxSyncDelayTime() < currentTime) {
            Logger.verbose(TAG + " isValid() : Campaign not synced recently " + campaign.getCampaignId());
            return false;
        }
        return true;
    }
}
