package local;

import java.util.List;
import java.util.Set;

import rtt.DndTime;
import trigger.TriggerCampaign;

/**
 * The device-trigger module's store on the device: campaigns, the sync interval and DND window, and
 * the last sync and show times. Times are milliseconds.
 */
public interface LocalRepository {

    com.moengage.core.b_2 getConfig();

    SdkStatus getStats();

    /**
     * The event names of all stored campaigns, active or not; a sync asks the server for the
     * campaigns of these.
     */
    Set<String> getEventNames();

    /** The event names of the stored active campaigns. */
    Set<String> getTriggerEventNames();

    long getSyncInterval();

    void setSyncInterval(long syncInterval);

    DndTime getDndTime();

    void setDndTime(DndTime dndTime);

    long getLastSyncTime();

    void setLastSyncTime(long time);

    long getLastShownTime();

    void setLastShownTime(long time);

    /** Stores each campaign as synced now, keeping the show state of one already stored. */
    void saveCampaigns(List<TriggerCampaign> campaigns);

    /** Stores the campaign as it is, replacing the stored one with the same id. */
    void insertCampaign(TriggerCampaign campaign);

    void removeExpiredCampaigns();

    /** The stored active campaigns for the event, in DtCampaignTable's sort order. */
    List<TriggerCampaign> getCampaignsForEvent(String eventName);
}
