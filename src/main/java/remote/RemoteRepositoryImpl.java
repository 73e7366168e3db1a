/*
 * Both server calls build a JSON body starting from baseBody's query_params (app id and platform)
 * and add their own fields. They send it through post, which joins the path onto RestUtils' base
 * URI and runs the request on a new RestClient. A successful status with a body goes to
 * ResponseParser, and its result is returned as it is. Anything else, including an exception while
 * building or sending, is logged and becomes NetworkResult.failure(). Between calls the class
 * keeps no state except the one parser.
 */
package remote;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logger.Logger;
import network.NetworkResult;
import network.SyncRequest;
import network.SyncResponse;
import network.UisData;
import network.UisRequest;
import rest.Request;
import rest.RequestBuilder;
import rest.Response;
import rest.RestClient;
import utils.RestUtils;

/**
 * Calls the engagement backend (RestUtils' base URL): POST v1/sdk-trigger/sync for the campaigns of
 * some event names, POST v1/sdk-trigger/uis for one campaign's content for an event. Any failure
 * (no connection, an error status, an unreadable answer) is a failed result.
 */
public class RemoteRepositoryImpl implements RemoteRepository {
    private static final String TAG = "RTT_1.0.03_RemoteRepositoryImpl";
    private final ResponseParser parser = new ResponseParser();

    @Override
    public NetworkResult<SyncResponse> requestSync(SyncRequest request) {
        try {
            JSONObject body = baseBody(request.config);
            JSONArray eventNames = new JSONArray();
            for (String name : request.eventNames) {
                eventNames.put(name);
            }
            body.put("event_names", eventNames);
            // The value is divided by 1000, the reverse of ResponseParser multiplying the answer's
            // sync_interval by 1000; e.g. 900000 is sent as 900.
            body.put("sync_interval", request.syncInterval / 1000);
            body.put("timezone", request.timeZone);
            Response response = post("v1/sdk-trigger/sync", request.config, body);
            // A successful status alone is not enough: with a null body there is nothing to parse,
            // so the call falls through to the failure result.
            if (response.isSuccessful() && response.responseBody != null) {
                return parser.parseSyncResponse(response.responseBody);
            }
            Logger.error(TAG + " requestSync() : Sync failed " + response);
        } catch (Exception e) {
            // This catches a JSONException from building the body as well as whatever the REST
            // layer throws, so a failure in either step comes back as a failed result rather than
            // an exception.
            Logger.error(TAG + " requestSync() : ", e);
        }
        return NetworkResult.failure();
    }

    @Override
    public NetworkResult<UisData> fetchUisCampaign(UisRequest request) {
        try {
            JSONObject body = baseBody(request.config);
            body.put("campaign_id", request.campaignId);
            body.put("event", request.attributes);
            body.put("timezone", request.timeZone);
            Response response = post("v1/sdk-trigger/uis", request.config, body);
            if (response.isSuccessful() && response.responseBody != null) {
                return parser.parseUisResponse(response.responseBody);
            }
            Logger.error(TAG + " fetchUisCampaign() : Request failed " + response);
        } catch (Exception e) {
            Logger.error(TAG + " fetchUisCampaign() : ", e);
        }
        return NetworkResult.failure();
    }

    private static JSONObject baseBody(com.moengage.core.b_2 config) throws JSONException {
        JSONObject queryParams = new JSONObject();
        queryParams.put("app_id", config.getAppId());
        queryParams.put("os", "ANDROID");
        JSONObject body = new JSONObject();
        body.put("query_params", queryParams);
        return body;
    }

    private static Response post(String path, com.moengage.core.b_2 config, JSONObject body) {
        // appendEncodedPath adds the path as written, so its slashes become path segments instead
        // of being escaped.
        Uri uri = RestUtils.getBaseUriBuilder().appendEncodedPath(path).build();
        Request request = RestUtils.createRequestBuilder(uri, RequestBuilder.RequestType.POST, config.getAppId())
                .addBody(body).build();
        return new RestClient(request).executeRequest();
    }
}
