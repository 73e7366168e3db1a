package app.inapp;

import java.util.ArrayList;
import java.util.List;

import campaign.CampaignMeta;

import inappmodel.CampaignPayload;
import inappmodel.MetaResponse;
import inappmodel.TestCampaignResponse;

import logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rest.Response;

/**
 * Turns the backend's answers into models. A missing response, a failed status or a body that is
 * not what is expected gives null (the test campaign: an unsuccessful result).
 */
class ResponseParser {

    /**
     * {"sync_interval": secs, "min_delay_btw_inapps": secs, "campaigns": [campaign meta...]}.
     * A campaign that does not parse is left out; the others are kept.
     */
    MetaResponse parseCampaignMeta(Response response) {
        JSONObject body = successBody(response);
        if (body == null) {
            return null;
        }
        try {
            JSONArray array = body.getJSONArray("campaigns");
            List<CampaignMeta> campaigns = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                try {
                    campaigns.add(CampaignMeta.fromJson(array.getJSONObject(i)));
                } catch (JSONException e) {
                    Logger.error("InApp_5.0.02_ResponseParser parseCampaignMeta() : skipping campaign " + i, e);
                }
            }
            return new MetaResponse(campaigns, body.getLong("sync_interval") * 1000L,
                    body.optLong("min_delay_btw_inapps", 0) * 1000L);
        } catch (JSONException e) {
            Logger.error("InApp_5.0.02_ResponseParser parseCampaignMeta() : ", e);
            return null;
        }
    }

    CampaignPayload parseCampaignPayload(Response response) {
        return parsePayload(successBody(response), false);
    }

    /** As parseCampaignPayload, but the payload must also carry content, to be kept for later. */
    CampaignPayload parseCampaignPayloadForSync(Response response) {
        return parsePayload(successBody(response), true);
    }

    /**
     * Null without a response (the call failed before reaching the server); otherwise the payload,
     * or for a failed status the server's "description" as the error message.
     */
    TestCampaignResponse parseTestCampaign(Response response) {
        if (response == null) {
            return null;
        }
        if (!response.isSuccessful()) {
            String message = null;
            try {
                message = new JSONObject(response.responseBody).optString("description", null);
            } catch (Exception e) {
                Logger.error("InApp_5.0.02_ResponseParser parseTestCampaign() : error body unreadable", e);
            }
            return new TestCampaignResponse(false, message, null);
        }
        CampaignPayload payload = parsePayload(successBody(response), false);
        return new TestCampaignResponse(payload != null, null, payload);
    }

    /**
     * {"campaign_id", "campaign_name", "template_type", "dismiss_interval": secs,
     * "cancellable": bool, "content": "..."}.
     */
    private CampaignPayload parsePayload(JSONObject body, boolean requireContent) {
        if (body == null) {
            return null;
        }
        try {
            String content = body.optString("content", "");
            if (requireContent && content.isEmpty()) {
                Logger.debug("InApp_5.0.02_ResponseParser parsePayload() : payload has no content");
                return null;
            }
            return new CampaignPayload(body.getString("campaign_id"), body.optString("campaign_name", ""),
                    body.getString("template_type"), body.optLong("dismiss_interval", 0),
                    body.optBoolean("cancellable", true), content);
        } catch (JSONException e) {
            Logger.error("InApp_5.0.02_ResponseParser parsePayload() : ", e);
            return null;
        }
    }

    private static JSONObject successBody(Response response) {
        if (response == null || !response.isSuccessful() || response.responseBody == null) {
            Logger.debug("InApp_5.0.02_ResponseParser : no successful response: " + response);
            return null;
        }
        try {
            return new JSONObject(response.responseBody);
        } catch (JSONException e) {
            Logger.error("InApp_5.0.02_ResponseParser : body is not JSON", e);
            return null;
        }
    }
}
