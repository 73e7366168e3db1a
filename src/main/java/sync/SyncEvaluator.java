package sync;

/** Decides when the in-app meta must be fetched again. */
public class SyncEvaluator {

    /**
     * A sync is due when none has run in this process yet, or when the sync interval has passed
     * since the last one (times in millis).
     */
    public boolean isSyncRequired(long lastSyncTime, long currentTime, long syncInterval, boolean isInAppSynced) {
        return !isInAppSynced || lastSyncTime + syncInterval < currentTime;
    }
}
