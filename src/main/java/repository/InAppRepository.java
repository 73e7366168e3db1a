package repository;

import android.content.Context;

import app.inapp.InAppGateway;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import campaign.CampaignMeta;

import inappmodel.CampaignPayload;
import inappmodel.CampaignRequest;
import inappmodel.MetaRequest;
import inappmodel.MetaResponse;
import inappmodel.TestCampaignResponse;

import logger.Logger;

import model.InAppCampaign;

import org.json.JSONObject;

import utils.CoreUtils;

/** The in-app data of one app id: the store on the device, its cache, and the backend. */
public class InAppRepository {
    public static final String SELF_HANDLED = "SELF_HANDLED";

    public final InAppLocalRepository localRepository;
    public final InAppCache cache = new InAppCache();
    private final InAppGateway gateway;

    public InAppRepository(Context context, String appId) {
        this(new InAppLocalRepository(context, appId), new InAppGateway());
    }

    public InAppRepository(InAppLocalRepository localRepository, InAppGateway gateway) {
        this.localRepository = localRepository;
        this.gateway = gateway;
        updateCache();
    }

    /**
     * Fetches the live campaign list and stores it (see InAppLocalRepository.saveMeta); false,
     * with nothing stored, when the fetch fails.
     */
    public boolean fetchMeta() {
        try {
            MetaResponse meta = gateway.fetchMeta(new MetaRequest(localRepository.getBaseRequest()));
            if (meta == null) {
                return false;
            }
            localRepository.saveMeta(meta, CoreUtils.currentMillis());
            return true;
        } catch (Exception e) {
            Logger.error("InApp_5.0.02_InAppRepository fetchMeta() : ", e);
            return false;
        }
    }

    /** Reloads the cache from the store. */
    public void updateCache() {
        List<InAppCampaign> all = localRepository.getAllCampaigns();
        List<InAppCampaign> general = new ArrayList<>();
        List<InAppCampaign> selfHandled = new ArrayList<>();
        Set<String> triggerEvents = new HashSet<>();
        for (InAppCampaign campaign : all) {
            CampaignMeta meta = campaign.campaignMeta;
            if (meta.isSmart()) {
                triggerEvents.add(meta.trigger.condition.eventName);
            } else if (SELF_HANDLED.equals(meta.templateType)) {
                selfHandled.add(campaign);
            } else {
                general.add(campaign);
            }
        }
        cache.allCampaigns = Collections.unmodifiableList(all);
        cache.generalCampaigns = Collections.unmodifiableList(general);
        cache.selfHandledCampaigns = Collections.unmodifiableList(selfHandled);
        cache.triggerEvents = Collections.unmodifiableSet(triggerEvents);
    }

    /** The campaign's payload, carrying the campaign's payload context; null when the fetch fails. */
    public CampaignPayload fetchCampaignPayload(CampaignRequest request, JSONObject payloadContext) {
        CampaignPayload payload = gateway.fetchInAppPayload(request);
        if (payload != null) {
            payload.campaignContext = payloadContext;
        }
        return payload;
    }

    /** A self-handled campaign's payload; null when the fetch fails or it is not self-handled. */
    public CampaignPayload fetchSelfHandledPayload(CampaignRequest request) {
        CampaignPayload payload = gateway.fetchInAppPayload(request);
        if (payload != null && !SELF_HANDLED.equals(payload.templateType)) {
            Logger.warn("InApp_5.0.02_InAppRepository fetchSelfHandledPayload() : not a self-handled payload: " + payload);
            return null;
        }
        return payload;
    }

    /** The test campaign by id; null when the server could not be asked. */
    public TestCampaignResponse fetchTestCampaign(String campaignId) {
        try {
            return gateway.fetchTestInApp(new CampaignRequest(localRepository.getBaseRequest(), campaignId, null, null));
        } catch (Exception e) {
            Logger.error("InApp_5.0.02_InAppRepository fetchTestCampaign() : ", e);
            return null;
        }
    }
}
