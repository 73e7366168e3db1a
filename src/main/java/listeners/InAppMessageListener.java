package listeners;

import app.campaign.MoEInAppCampaign;

/** The app's callback for in-apps: shown ones, and self-handled ones that the app shows itself. */
public interface InAppMessageListener {

    /** An in-app was shown on the screen. */
    default void onShown(MoEInAppCampaign inAppCampaign) {
    }

    /** A self-handled in-app is ready: the app shows it from inAppCampaign.getSelfHandledCampaign(). */
    void onSelfHandledAvailable(MoEInAppCampaign inAppCampaign);
}
