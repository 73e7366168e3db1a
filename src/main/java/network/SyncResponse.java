package network;

import java.util.List;

import rtt.DndTime;
import trigger.TriggerCampaign;

/** A good sync answer: the sync interval (ms), the DND window and the campaigns. */
public class SyncResponse {
    private final long syncInterval;
    private final DndTime dndTime;
    private final List<TriggerCampaign> campaigns;

    public SyncResponse(long syncInterval, DndTime dndTime, List<TriggerCampaign> campaigns) {
        this.syncInterval = syncInterval;
        this.dndTime = dndTime;
        this.campaigns = campaigns;
    }

    public long getSyncInterval() {
        return syncInterval;
    }

    public DndTime getDndTime() {
        return dndTime;
    }

    public List<TriggerCampaign> getCampaigns() {
        return campaigns;
    }
}
