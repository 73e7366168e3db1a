/*
 * Tests CampaignSelector.selectCampaign, which picks one in-app campaign from a list given the
 * global state and the app's active contexts. Each case builds campaigns with campaign(), varying
 * priority, expiry, show limits, per-campaign delay and contexts, and checks which id is chosen or
 * that none is.
 */
package inapp;

import static org.junit.Assert.*;

import campaign.CampaignMeta;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import model.CampaignState;
import model.GlobalState;
import model.InAppCampaign;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampaignSelectorTest {
    /**
     * NOW and every show time are in milliseconds, while delay_secs is in seconds.
     */
    private static final long NOW = 1_000_000_000L;
    private final CampaignSelector selector = new CampaignSelector();

    private static InAppCampaign campaign(String id, long priority, long expiry, int maxTimes, int delaySecs,
                                          String contexts, long shows, long lastShow) throws Exception {
        // priority is stored as both updated_time and the delivery priority.
        JSONObject json = new JSONObject().put("campaign_id", id).put("template_type", "POP_UP")
                .put("expiry_time", expiry).put("updated_time", priority)
                .put("delivery", new JSONObject().put("priority", priority).put("max_times", maxTimes).put("delay_secs", delaySecs));
        if (contexts != null) {
            json.put("contexts", new org.json.JSONArray().put(contexts));
        }
        // The state holds the show count and last show time, with the third flag false.
        return new InAppCampaign(CampaignMeta.fromJson(json), new CampaignState(shows, lastShow, false));
    }

    private String select(List<InAppCampaign> campaigns, GlobalState state, String... appContexts) {
        InAppCampaign chosen = selector.selectCampaign(campaigns, state, Arrays.asList(appContexts));
        return chosen == null ? null : chosen.campaignMeta.campaignId;
    }

    @Test
    public void rules() throws Exception {
        // Going by the last cases, the arguments are a global gap in ms, the last show time and
        // the current time; a gap of zero blocks nothing.
        GlobalState free = new GlobalState(0, 0, NOW);
        InAppCampaign low = campaign("low", 1, NOW + 1, 0, 0, null, 0, 0);
        assertEquals("high", select(Arrays.asList(low, campaign("high", 9, NOW + 1, 0, 0, null, 0, 0)), free));
        // An expiry equal to NOW counts as expired, so "expired" is skipped despite priority 9.
        assertEquals("low", select(Arrays.asList(low, campaign("expired", 9, NOW, 0, 0, null, 0, 0)), free));
        // 2 shows with max_times 2 hits the limit, while 1 show in the next case is still under
        // it.
        assertEquals("low", select(Arrays.asList(low, campaign("limit", 9, NOW + 1, 2, 0, null, 2, 1)), free));
        assertEquals("under", select(Arrays.asList(low, campaign("under", 9, NOW + 1, 2, 0, null, 1, 1)), free));
        // The last show was 59 000 ms ago, which is under the 60 s delay, so the campaign is
        // skipped; at exactly 60 000 ms it qualifies.
        assertEquals("low", select(Arrays.asList(low, campaign("delay", 9, NOW + 1, 0, 60, null, 1, NOW - 59_000)), free));
        assertEquals("late", select(Arrays.asList(low, campaign("late", 9, NOW + 1, 0, 60, null, 1, NOW - 60_000)), free));
        List<InAppCampaign> withContext = Arrays.asList(low, campaign("ctx", 9, NOW + 1, 0, 0, "home", 0, 0));
        // A campaign with contexts is chosen only when an app context matches one of them, and
        // "low" without contexts qualifies either way.
        assertEquals("low", select(withContext, free, "cart"));
        assertEquals("ctx", select(withContext, free, "cart", "home"));
        // A 60 000 ms global gap with the last show 59 999 ms ago blocks every campaign; at 60 000
        // ms it does not.
        assertNull(select(Collections.singletonList(low), new GlobalState(60_000, NOW - 59_999, NOW)));
        assertEquals("low", select(Collections.singletonList(low), new GlobalState(60_000, NOW - 60_000, NOW)));
        assertNull(select(Collections.<InAppCampaign>emptyList(), free));
    }
}
