package repository;

import java.util.List;
import java.util.Set;

import model.InAppCampaign;

/**
 * The stored campaigns as the show tasks read them: general in-apps, self-handled ones, and the
 * names of the events that fire smart ones. Each field is replaced whole by updateCache.
 */
public class InAppCache {
    public volatile List<InAppCampaign> allCampaigns;
    public volatile List<InAppCampaign> generalCampaigns;
    public volatile List<InAppCampaign> selfHandledCampaigns;
    public volatile Set<String> triggerEvents;
}
