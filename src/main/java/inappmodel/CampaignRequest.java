package inappmodel;

import java.util.Collection;

import payload.TriggerRequestMeta;

/**
 * The request for one campaign's payload (live or test): the campaign id, the screen the app is
 * on, the app's in-app contexts and, for a trigger campaign, the event that fired it.
 */
public class CampaignRequest extends BaseRequest {
    public final String campaignId;
    public final String screenName;
    public final Collection<String> contexts;
    public final TriggerRequestMeta triggerEvent;

    public CampaignRequest(BaseRequest base, String campaignId, String screenName, Collection<String> contexts) {
        this(base, campaignId, screenName, contexts, null);
    }

    public CampaignRequest(BaseRequest base, String campaignId, String screenName, Collection<String> contexts,
                           TriggerRequestMeta triggerEvent) {
        super(base);
        this.campaignId = campaignId;
        this.screenName = screenName;
        this.contexts = contexts;
        this.triggerEvent = triggerEvent;
    }
}
