/*
 * Builds and sends three in-app HTTP calls: campaign meta, one campaign's payload, and a test
 * campaign. Each call starts from RestUtils' base URI, appends v3/campaigns/inapp/ plus either
 * live or test, and ties the request to the app id through RestUtils.createRequestBuilder. Every
 * method catches any exception, logs it and returns null, so a null Response means the request
 * could not be built or executed.
 */
package app.inapp;

import android.net.Uri;

import inappmodel.CampaignRequest;
import inappmodel.MetaRequest;

import logger.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import rest.Request;
import rest.RequestBuilder;
import rest.Response;
import rest.RestClient;

import utils.CoreUtils;
import utils.JsonBuilder;
import utils.RestUtils;

class InAppApiManager {

	InAppApiManager() {

	}

	/**
	 * Meta call
	 */
	Response fetchCampaignMeta(MetaRequest metaRequest) {
		try {
			// The query carries unique_id, sdk_ver and os, and appendQueryParameter encodes each
			// value.
			final Uri.Builder baseUrl = RestUtils.getBaseUriBuilder()
					.appendEncodedPath("v3/campaigns/inapp/")
					.appendEncodedPath("live")
					.appendQueryParameter("unique_id", metaRequest.uniqueId)
					.appendQueryParameter("sdk_ver", String.valueOf(metaRequest.sdkVersion))
					.appendQueryParameter("os", metaRequest.platform);

			// The POST body has a single key, query_params, which holds the built default
			// parameters, as in {"query_params": {...}}.
			JSONObject requestBody = new JSONObject();

			JSONObject queryParams = metaRequest.defaultParams.build();

			requestBody.put("query_params", queryParams);
			Request request = RestUtils.createRequestBuilder(baseUrl.build(), RequestBuilder.RequestType.POST, metaRequest.appId)
					.addBody(requestBody).build();

			return new RestClient(request).executeRequest();

		} catch (Exception e) {
			Logger.error("InApp_5.0.02_ApiManager fetchCampaignMeta() : Exception: ", e);
		}

		return null;
	}

	/**
	 * Campaign Payload
	 */
	Response fetchCampaignPayload(CampaignRequest payloadRequest) {
		try {
			// campaignId is added with appendEncodedPath, so it enters the path as given without
			// further encoding; campaign abc gives .../inapp/live/abc.
			final Uri.Builder builder = RestUtils.getBaseUriBuilder()
					.appendEncodedPath("v3/campaigns/inapp/")
					.appendEncodedPath("live")
					.appendEncodedPath(payloadRequest.campaignId)
					.appendQueryParameter("unique_id", payloadRequest.uniqueId)
					.appendQueryParameter("sdk_ver", String.valueOf(payloadRequest.sdkVersion))
					.appendQueryParameter("os", payloadRequest.platform);

			JsonBuilder requestBody = new JsonBuilder();

			// The event block is sent only when a trigger event is present, with its name, time
			// and attributes nested under "event".
			if (payloadRequest.triggerEvent != null) {
				JsonBuilder event = new JsonBuilder();
				event.putString("name", payloadRequest.triggerEvent.name)
						.putString("time", payloadRequest.triggerEvent.time)
						.putJsonObject("attributes", payloadRequest.triggerEvent.attributes);
				requestBody.putJsonObject("event", event.build());
			}

			JSONObject queryParams = payloadRequest.defaultParams.build();
			requestBody.putJsonObject("query_params", queryParams);

			// Optional fields are left out rather than sent empty: screen_name when isEmptyString
			// reports it, and contexts when the list is null or empty. For example, contexts
			// [home, cart] become "contexts":["home","cart"].
			if (!CoreUtils.isEmptyString(payloadRequest.screenName)) {
				requestBody.putString("screen_name", payloadRequest.screenName);
			}

			if (payloadRequest.contexts != null && !payloadRequest.contexts.isEmpty()) {
				final JSONArray json = new JSONArray();
				for (String context : payloadRequest.contexts) {
					json.put(context);
				}
				requestBody.putJsonArray("contexts", json);
			}

			final Request request = RestUtils.createRequestBuilder(builder.build(), RequestBuilder.RequestType.POST, payloadRequest.appId)
					.addBody(requestBody.build()).build();

			return new RestClient(request).executeRequest();

		} catch (Exception e) {
			Logger.error("InApp_5.0.02_ApiManager fetchCampaignPayload() : Exception ", e);
		}

		return null;
	}

	/**
	 * Test call
	 */
	Response fetchTestCampaign(CampaignRequest payloadRequest) {
		try {
			// The test call is a GET with no body and uses the test segment instead of live, with
			// the same three query parameters.
			final Uri url = RestUtils.getBaseUriBuilder()
					.appendEncodedPath("v3/campaigns/inapp/")
					.appendEncodedPath("test")
					.appendEncodedPath(payloadRequest.campaignId)
					.appendQueryParameter("sdk_ver", String.valueOf(payloadRequest.sdkVersion))
					.appendQueryParameter("os", payloadRequest.platform)
					.appendQueryParameter("unique_id", payloadRequest.uniqueId)
					.build();

			RequestBuilder request = RestUtils.createRequestBuilder(url, RequestBuilder.RequestType.GET, payloadRequest.appId);

			return new RestClient(request.build()).executeRequest();
		} catch (Exception e) {
			Logger.error("InApp_5.0.02_ApiManager fetchTestCampaign() : Exception ", e);
		}

		return null;
	}
}
