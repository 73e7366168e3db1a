// Stand-in for the engagement SDK's com.moe.pushlibrary.MoEHelper, not the real thing: one
// instance per process, reached through b(context), with the members that the app's files call.
package com.moe.pushlibrary;

import android.content.Context;

public class MoEHelper {
    private static MoEHelper instance;

    private final Context context;
    private hb.a_2 appStatus;

    private MoEHelper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The instance (getInstance). */
    public static synchronized MoEHelper b(Context context) {
        if (instance == null) {
            instance = new MoEHelper(context);
        }
        return instance;
    }

    /** Tells the SDK whether the app was just installed or updated (setAppStatus); kept as told. */
    public void j(hb.a_2 status) {
        appStatus = status;
    }

    /** The app status last told through j, or null. */
    public hb.a_2 getAppStatus() {
        return appStatus;
    }

    private final java.util.Set<String> appContexts = new java.util.concurrent.CopyOnWriteArraySet<>();

    /** The app's current contexts (getAppContext), which in-app campaigns may be limited to. */
    public java.util.Set<String> a() {
        return java.util.Collections.unmodifiableSet(new java.util.LinkedHashSet<>(appContexts));
    }

    /** Sets the app's current contexts (setAppContext); null or empty clears them. */
    public void setAppContext(java.util.Set<String> contexts) {
        appContexts.clear();
        if (contexts != null) appContexts.addAll(contexts);
    }
    /** One event tracked through u: its name, attributes and whether it was non-interactive. */
    public static final class TrackedEvent {
        public final String name;
        public final org.json.JSONObject attributes;
        public final boolean nonInteractive;

        TrackedEvent(String name, org.json.JSONObject attributes, boolean nonInteractive) {
            this.name = name;
            this.attributes = attributes;
            this.nonInteractive = nonInteractive;
        }
    }

    private final java.util.List<TrackedEvent> trackedEvents = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Tracks an event with its attributes (trackEvent): logged and kept in order. */
    public void u(String eventName, analytics.PropertiesBuilder properties) {
        org.json.JSONObject attributes = properties == null ? new org.json.JSONObject() : properties.getAttributes();
        boolean nonInteractive = properties != null && properties.isNonInteractive();
        trackedEvents.add(new TrackedEvent(eventName, attributes, nonInteractive));
        android.util.Log.i("MoEHelper", "trackEvent " + eventName + " " + attributes + (nonInteractive ? " (non-interactive)" : ""));
    }

    /** The events tracked through u so far, oldest first. */
    public java.util.List<TrackedEvent> getTrackedEvents() {
        return java.util.Collections.unmodifiableList(new java.util.ArrayList<>(trackedEvents));
    }
}
