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
    /** Push settings (the SDK's push config); d.b() holds the notification's settings. */
    public final PushSettings d = new PushSettings();

    /** Push settings: b() is the notification's settings (meta). */
    public static final class PushSettings {
        private final NotificationSettings meta = new NotificationSettings();

        public NotificationSettings b() {
            return meta;
        }
    }

    /**
     * Notification settings: a() large icon, b() colour, c() small icon (drawable or colour
     * resource ids, -1 when not set), f() whether a large icon is shown. Plain settable values.
     */
    public static final class NotificationSettings {
        private int largeIcon = -1;
        private int color = -1;
        private int smallIcon = android.R.drawable.stat_notify_chat;
        private boolean largeIconEnabled = true;

        public int a() {
            return largeIcon;
        }

        public int b() {
            return color;
        }

        public int c() {
            return smallIcon;
        }

        public boolean f() {
            return largeIconEnabled;
        }

        public void setLargeIcon(int largeIcon) {
            this.largeIcon = largeIcon;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public void setSmallIcon(int smallIcon) {
            this.smallIcon = smallIcon;
        }

        public void setLargeIconEnabled(boolean largeIconEnabled) {
            this.largeIconEnabled = largeIconEnabled;
        }
    }
}
