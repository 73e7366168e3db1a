package local;

/** Whether the SDK is on for this app. */
public class SdkStatus {
    private final boolean enabled;

    public SdkStatus(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
