package registry;

import listeners.InAppMessageListener;

/** Holds the app's in-app listener, one per process. */
public class ListenerRegistry {
    private static final ListenerRegistry instance = new ListenerRegistry();

    private volatile InAppMessageListener inAppMessageListener;

    public static ListenerRegistry getInstance() {
        return instance;
    }

    public InAppMessageListener getInAppMessageListener() {
        return inAppMessageListener;
    }

    /** Sets (or with null removes) the app's listener. */
    public void setInAppMessageListener(InAppMessageListener listener) {
        this.inAppMessageListener = listener;
    }
}
