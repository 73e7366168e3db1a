// Stand-in for the engagement SDK's configuration object (obfuscated name com.moengage.core.b_2),
// not the real SDK class. It holds one app-wide config: the app id, whether the account (app) and
// the device-trigger feature are enabled, and whether the SDK is on. Plain settable values.
package com.moengage.core;

public class b_2 {

    private static b_2 instance;

    private String appId = "";
    private boolean appEnabled = true;
    private boolean rttEnabled = true;
    private boolean sdkEnabled = true;

    /** The app-wide config. */
    public static synchronized b_2 a() {
        if (instance == null) {
            instance = new b_2();
        }
        return instance;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isAppEnabled() {
        return appEnabled;
    }

    public void setAppEnabled(boolean appEnabled) {
        this.appEnabled = appEnabled;
    }

    public boolean isRttEnabled() {
        return rttEnabled;
    }

    public void setRttEnabled(boolean rttEnabled) {
        this.rttEnabled = rttEnabled;
    }

    public boolean isSdkEnabled() {
        return sdkEnabled;
    }

    public void setSdkEnabled(boolean sdkEnabled) {
        this.sdkEnabled = sdkEnabled;
    }
}
