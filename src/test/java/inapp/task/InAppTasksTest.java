/*
 * Exercises the in-app tasks on a fresh plain Activity after a FetchMetaTask sync, and checks
 * views by campaign tag and the stored campaign state. Each test builds its task, calls execute(),
 * and checks the result, the screen, the listener or the repository.
 */
package inapp.task;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.campaign.MoEInAppCampaign;
import app.inapp.FetchMetaTask;
import enums.StateUpdateType;
import events.Event;
import inapp.RepositoryProvider;
import java.util.HashMap;
import java.util.Map;
import model.InAppCampaign;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import registry.ListenerRegistry;
import repository.InAppRepository;

/**
 * Showing in-apps (general, self-handled, test, trigger) and recording their state, through the
 * tasks, on an activity, with campaigns synced from the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppTasksTest {
    private Activity activity;
    private InAppRepository repository;

    /**
     * Each test gets a new activity, and the sync must succeed before any task runs, because the
     * tasks read campaigns from the repository it fills.
     */
    @Before
    public void syncAndOpenScreen() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(new FetchMetaTask(activity).execute().isSuccess());
        repository = RepositoryProvider.getInstance().getRepository(activity);
    }

    @After
    public void removeListener() {
        // The listener registry is a singleton, so a listener left set would reach later tests.
        ListenerRegistry.getInstance().setInAppMessageListener(null);
    }

    private View shown(String campaignId) {
        // Shown campaign views are tagged with their campaign id under the content view.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).findViewWithTag(campaignId);
    }

    private InAppCampaign stored(String campaignId) {
        return repository.localRepository.getCampaignById(campaignId);
    }

    @Test
    public void checkAndShowShowsTheTopGeneralCampaign() {
        new CheckAndShowInAppTask(activity).execute();
        assertNotNull(shown("welcome_popup"));
        // Showing the campaign also records one show in its stored state.
        assertEquals(1, stored("welcome_popup").campaignState.showCount);
        // One in-app at a time.
        new CheckAndShowInAppTask(activity).execute();
        assertNull(shown("health_tips"));
    }

    @Test
    public void selfHandledGoesToTheListener() {
        // A one-element array lets the lambda hand the campaign back to the test.
        final MoEInAppCampaign[] received = new MoEInAppCampaign[1];
        ListenerRegistry.getInstance().setInAppMessageListener(campaign -> received[0] = campaign);
        assertTrue(new ShowSelfHandledInAppTask(activity).execute().isSuccess());
        assertEquals("lab_offer", received[0].getCampaignId());
        assertTrue(received[0].getSelfHandledCampaign().getPayload().contains("LAB10"));
        // The dismiss interval and the payload come from the synced self-handled campaign.
        assertEquals(30, received[0].getSelfHandledCampaign().getDismissInterval());
    }

    @Test
    public void testInAppShowsOrExplains() {
        // A draft with a bad layout fails and shows an alert naming the draft id.
        assertFalse(new ShowTestInAppTask(activity, "draft_bad").execute().isSuccess());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Template has an invalid layout\n Draft-id: draft_bad",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(new ShowTestInAppTask(activity, "draft_ok").execute().isSuccess());
        assertNotNull(shown("draft_ok"));
    }

    @Test
    public void triggerEventShowsMatchingCampaignWithTheEvent() {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("amount", 100);
        attributes.put("item", "Vitamin D");
        // An amount of 100 does not meet the cart_added condition, so the task fails.
        assertFalse(new ShowTriggerInAppTask(activity, new Event("cart_added", attributes)).execute().isSuccess());
        // An event with no matching trigger campaign gives a null result instead of a failed one.
        assertNull(new ShowTriggerInAppTask(activity, new Event("app_opened", attributes)).execute());
        attributes.put("amount", 800);
        assertTrue(new ShowTriggerInAppTask(activity, new Event("cart_added", attributes)).execute().isSuccess());
        TextView text = (TextView) ((ViewGroup) shown("cart_reminder")).getChildAt(0);
        // The shown text is filled in from the event's "item" attribute.
        assertEquals("Your Vitamin D is waiting in the cart.", text.getText().toString());
    }

    @Test
    public void updateStateRecordsShownAndClicked() {
        assertTrue(new UpdateCampaignStateTask(activity, StateUpdateType.SHOWN, "health_tips").execute().isSuccess());
        // A second SHOWN update raises the count to 2, which is checked below.
        new UpdateCampaignStateTask(activity, StateUpdateType.SHOWN, "health_tips").execute();
        assertTrue(new UpdateCampaignStateTask(activity, "health_tips", StateUpdateType.CLICKED, false).execute().isSuccess());
        // With the flag true, the CLICKED update reports failure, while the false one above
        // succeeded.
        assertFalse(new UpdateCampaignStateTask(activity, "health_tips", StateUpdateType.CLICKED, true).execute().isSuccess());
        assertFalse(new UpdateCampaignStateTask(activity, StateUpdateType.SHOWN, "no_such_id").execute().isSuccess());
        InAppCampaign campaign = stored("health_tips");
        assertEquals(2, campaign.campaignState.showCount);
        assertTrue(campaign.campaignState.isClicked);
        assertTrue(campaign.campaignState.lastShowTime > 0);
        // A SHOWN update also writes the show time into the global state.
        assertEquals(campaign.campaignState.lastShowTime, repository.localRepository.getGlobalState().lastShowTime);
    }
}
