/*
 * Exercises the in-app gateway against a live server and the response parser on its own. The first
 * test builds every request from one base request, runs each gateway call, and then sets the
 * moe.base.url system property to an address the gateway cannot reach. That checks that a failed
 * connection gives a null meta response but still gives a test response, marked unsuccessful. The
 * second test feeds hand-built Response objects to ResponseParser to pin down which inputs give
 * null and which are kept.
 */
package app.inapp;

import static org.junit.Assert.*;


import inapp.RepositoryProvider;
import inappmodel.BaseRequest;
import inappmodel.CampaignRequest;
import inappmodel.MetaRequest;
import inappmodel.MetaResponse;
import inappmodel.TestCampaignResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import rest.Response;

/** The in-app server calls against the backend stand-in (node stubs/backend/server.js), and parse failures. */
@RunWith(RobolectricTestRunner.class)
public class InAppGatewayTest {

    @Test
    public void fetchesAndParsesEachCall() throws Exception {
        // The base request comes from the local repository of the shared repository for the
        // application context, so every request below carries the same base fields.
        BaseRequest base = RepositoryProvider.getInstance()
                .getRepository(RuntimeEnvironment.getApplication()).localRepository.getBaseRequest();
        InAppGateway gateway = new InAppGateway();
        MetaResponse meta = gateway.fetchMeta(new MetaRequest(base));
        assertEquals(4, meta.campaigns.size());
        assertEquals(900_000L, meta.syncInterval);
        assertEquals("POP_UP", gateway.fetchInAppPayload(new CampaignRequest(base, "welcome_popup", null, null)).templateType);
        assertEquals("lab_offer", gateway.fetchInAppPayloadForSync(new CampaignRequest(base, "lab_offer", null, null)).campaignId);
        // An unknown campaign id gives null rather than an exception.
        assertNull(gateway.fetchInAppPayload(new CampaignRequest(base, "no_such_id", null, null)));
        TestCampaignResponse test = gateway.fetchTestInApp(new CampaignRequest(base, "draft_bad", null, null));
        assertFalse(test.isSuccessful);
        assertEquals("Template has an invalid layout", test.errorMessage);
        assertTrue(gateway.fetchTestInApp(new CampaignRequest(base, "draft_ok", null, null)).isSuccessful);

        // The gateway was built before this property is set, yet the calls below fail, so the base
        // URL is read on each call and not fixed at construction.
        System.setProperty("moe.base.url", "http://127.0.0.1:1");
        try {
            assertNull(gateway.fetchMeta(new MetaRequest(base)));
            // Unlike fetchMeta, a failed test call still returns an object, only with isSuccessful
            // false.
            assertFalse(gateway.fetchTestInApp(new CampaignRequest(base, "draft_ok", null, null)).isSuccessful);
        } finally {
            // Cleared in finally so that later tests in the same JVM go back to the default URL
            // even if an assertion above fails.
            System.clearProperty("moe.base.url");
        }
    }

    @Test
    public void parseFailures() {
        ResponseParser parser = new ResponseParser();
        assertNull(parser.parseCampaignMeta(null));
        assertNull(parser.parseCampaignMeta(new Response(200, "not json")));
        // A body without sync_interval gives null even with status 200, and a 500 status gives
        // null even with a complete body.
        assertNull(parser.parseCampaignMeta(new Response(200, "{\"campaigns\":[]}")));
        assertNull(parser.parseCampaignMeta(new Response(500, "{\"sync_interval\":1,\"campaigns\":[]}")));
        // A bad campaign is left out, the good one kept.
        MetaResponse meta = parser.parseCampaignMeta(new Response(200, "{\"sync_interval\":60,\"campaigns\":["
                + "{\"campaign_id\":\"a\",\"template_type\":\"POP_UP\",\"expiry_time\":\"2099-01-01T00:00:00Z\"},"
                + "{\"campaign_id\":\"b\",\"template_type\":\"POP_UP\",\"expiry_time\":\"soon\"},"
                + "{\"campaign_id\":\"c\",\"template_type\":\"POP_UP\",\"campaign_type\":\"smart\",\"expiry_time\":0}]}"));
        // Campaigns b and c are dropped while a survives, so one rejected entry does not fail the
        // whole meta response.
        assertEquals(1, meta.campaigns.size());
        assertEquals("a", meta.campaigns.get(0).campaignId);
        // A payload needs template_type, and the sync parser rejects a body that the plain payload
        // parser accepts, so it requires more than these two fields.
        assertNull(parser.parseCampaignPayload(new Response(200, "{\"campaign_id\":\"a\"}")));
        assertNotNull(parser.parseCampaignPayload(new Response(200, "{\"campaign_id\":\"a\",\"template_type\":\"X\"}")));
        assertNull(parser.parseCampaignPayloadForSync(new Response(200, "{\"campaign_id\":\"a\",\"template_type\":\"X\"}")));
        assertNull(parser.parseTestCampaign(null));
        // A non-JSON error body still yields a response object, unsuccessful and with no error
        // message.
        TestCampaignResponse test = parser.parseTestCampaign(new Response(400, "<html>"));
        assertFalse(test.isSuccessful);
        assertNull(test.errorMessage);
    }
}
