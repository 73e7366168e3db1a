package network;

import java.util.Set;

/** Asks the server for the device-trigger campaigns of the given event names. */
public class SyncRequest {
    public final com.moengage.core.b_2 config;
    public final Set<String> eventNames;
    /** Milliseconds. */
    public final long syncInterval;
    public final String timeZone;

    public SyncRequest(com.moengage.core.b_2 config, Set<String> eventNames, long syncInterval, String timeZone) {
        this.config = config;
        this.eventNames = eventNames;
        this.syncInterval = syncInterval;
        this.timeZone = timeZone;
    }
}
