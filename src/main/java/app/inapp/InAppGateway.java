/*
 * Pairs each InAppApiManager call with the matching ResponseParser method, so callers receive
 * parsed models instead of raw Responses.
 */
package app.inapp;

import inappmodel.CampaignPayload;
import inappmodel.CampaignRequest;
import inappmodel.MetaRequest;
import inappmodel.MetaResponse;
import inappmodel.TestCampaignResponse;

import rest.Response;

public class InAppGateway {
	private InAppApiManager apiManager;
	private ResponseParser responseParser;

	public InAppGateway() {
		apiManager = new InAppApiManager();
		responseParser = new ResponseParser();
	}

	/**
	 * A request failure reaches the parser as a null Response, and the result in that case is
	 * decided by ResponseParser.
	 */
	public MetaResponse fetchMeta(MetaRequest metaRequest) {
		Response apiResponse = apiManager.fetchCampaignMeta(metaRequest);
		return responseParser.parseCampaignMeta(apiResponse);
	}

	public CampaignPayload fetchInAppPayload(CampaignRequest payloadRequest) {
		Response response = apiManager.fetchCampaignPayload(payloadRequest);
		return responseParser.parseCampaignPayload(response);
	}

	/**
	 * Makes the same network call as fetchInAppPayload; only the parsing differs, through the
	 * sync-specific parser method.
	 */
	public CampaignPayload fetchInAppPayloadForSync(CampaignRequest payloadRequest) {
		Response response = apiManager.fetchCampaignPayload(payloadRequest);
		return responseParser.parseCampaignPayloadForSync(response);
	}

	/**
	 * Test campaigns go through the GET test endpoint and are parsed into a TestCampaignResponse.
	 */
	public TestCampaignResponse fetchTestInApp(CampaignRequest payloadRequest) {
		Response response = apiManager.fetchTestCampaign(payloadRequest);
		return responseParser.parseTestCampaign(response);
	}
}
