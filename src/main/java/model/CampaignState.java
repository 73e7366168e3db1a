package model;

/** How often a campaign was shown, when last, and whether it was clicked. */
public class CampaignState {
    public final long showCount;
    public final long lastShowTime;
    public final boolean isClicked;

    public CampaignState(long showCount, long lastShowTime, boolean isClicked) {
        this.showCount = showCount;
        this.lastShowTime = lastShowTime;
        this.isClicked = isClicked;
    }

    @Override
    public String toString() {
        return "CampaignState{showCount=" + showCount + ", lastShowTime=" + lastShowTime + ", isClicked=" + isClicked + "}";
    }
}
