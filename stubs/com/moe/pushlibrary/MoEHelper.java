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
}
