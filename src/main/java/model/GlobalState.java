package model;

/** The in-app state across campaigns: the least time between two in-apps, the last show, now (millis). */
public class GlobalState {
    public final long globalDelay;
    public final long lastShowTime;
    public final long currentTime;

    public GlobalState(long globalDelay, long lastShowTime, long currentTime) {
        this.globalDelay = globalDelay;
        this.lastShowTime = lastShowTime;
        this.currentTime = currentTime;
    }
}
