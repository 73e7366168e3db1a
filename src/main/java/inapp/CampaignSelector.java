package inapp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import logger.Logger;

import model.GlobalState;
import model.InAppCampaign;

/** Chooses which campaign to show. */
public class CampaignSelector {

    /**
     * None while the global delay since the last in-app has not passed. Otherwise the first
     * campaign, by priority (higher first) and then most recently updated, that has not expired,
     * has not reached its show limit, whose own delay since its last show has passed, and whose
     * contexts, if it has any, include one of the app's contexts.
     */
    public InAppCampaign selectCampaign(List<InAppCampaign> campaigns, GlobalState globalState, Collection<String> appContexts) {
        long now = globalState.currentTime;
        if (campaigns == null || campaigns.isEmpty()) {
            return null;
        }
        if (globalState.lastShowTime + globalState.globalDelay > now) {
            Logger.debug("InApp_5.0.02_CampaignSelector selectCampaign() : global delay not over");
            return null;
        }
        List<InAppCampaign> sorted = new ArrayList<>(campaigns);
        Collections.sort(sorted, new Comparator<InAppCampaign>() {
            @Override
            public int compare(InAppCampaign a, InAppCampaign b) {
                int byPriority = Long.compare(b.campaignMeta.deliveryInfo.priority, a.campaignMeta.deliveryInfo.priority);
                return byPriority != 0 ? byPriority
                        : Long.compare(b.campaignMeta.lastUpdatedTime, a.campaignMeta.lastUpdatedTime);
            }
        });
        for (InAppCampaign campaign : sorted) {
            if (isEligible(campaign, now, appContexts)) {
                return campaign;
            }
        }
        return null;
    }

    private boolean isEligible(InAppCampaign campaign, long now, Collection<String> appContexts) {
        String id = campaign.campaignMeta.campaignId;
        if (campaign.campaignMeta.expiryTime <= now) {
            Logger.debug("InApp_5.0.02_CampaignSelector : expired " + id);
            return false;
        }
        long maxShowCount = campaign.campaignMeta.deliveryInfo.maxShowCount;
        if (maxShowCount > 0 && campaign.campaignState.showCount >= maxShowCount) {
            Logger.debug("InApp_5.0.02_CampaignSelector : show limit reached " + id);
            return false;
        }
        if (campaign.campaignState.lastShowTime > 0
                && campaign.campaignState.lastShowTime + campaign.campaignMeta.deliveryInfo.showDelay > now) {
            Logger.debug("InApp_5.0.02_CampaignSelector : show delay not over " + id);
            return false;
        }
        if (!campaign.campaignMeta.contexts.isEmpty()
                && (appContexts == null || Collections.disjoint(campaign.campaignMeta.contexts, appContexts))) {
            Logger.debug("InApp_5.0.02_CampaignSelector : contexts do not match " + id);
            return false;
        }
        return true;
    }
}
