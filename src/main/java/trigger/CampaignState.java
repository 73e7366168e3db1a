/*
 * Mutable record of how a campaign has been shown on this device. CampaignValidator compares
 * showCount with the campaign's maxCount, and lastShowTime plus minimumDelay with the current
 * time.
 */
package trigger;

/** How often and when last a device-trigger campaign was shown on this device. */
public class CampaignState {
    /**
     * Epoch millis. With the value 0 that fromJson sets, the minimum-delay check passes once the
     * current time is at least minimumDelay.
     */
    private long lastShowTime;
    private int showCount;

    public CampaignState(long lastShowTime, int showCount) {
        this.lastShowTime = lastShowTime;
        this.showCount = showCount;
    }

    public long getLastShowTime() {
        return lastShowTime;
    }

    public void setLastShowTime(long lastShowTime) {
        this.lastShowTime = lastShowTime;
    }

    public int getShowCount() {
        return showCount;
    }

    public void setShowCount(int showCount) {
        this.showCount = showCount;
    }

    @Override
    public String toString() {
        return "CampaignState{lastShowTime=" + lastShowTime + ", showCount=" + showCount + "}";
    }
}
