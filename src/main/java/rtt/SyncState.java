package rtt;

/** Whether a device-trigger sync has completed in this process. */
public class SyncState {
    private static volatile boolean syncCompleted = false;

    public static boolean isSyncCompleted() {
        return syncCompleted;
    }

    public static void setSyncCompleted(boolean completed) {
        syncCompleted = completed;
    }
}
