package inappmodel;

/**
 * The answer to a test-campaign request: its payload when the server found it, else the server's
 * error message (null when it gave none).
 */
public class TestCampaignResponse {
    public final boolean isSuccessful;
    public final String errorMessage;
    public final CampaignPayload payload;

    public TestCampaignResponse(boolean isSuccessful, String errorMessage, CampaignPayload payload) {
        this.isSuccessful = isSuccessful;
        this.errorMessage = errorMessage;
        this.payload = payload;
    }
}
