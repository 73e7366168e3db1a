package inappmodel;

import utils.JsonBuilder;

/** What every in-app request carries: the app, the device's unique id, the SDK version, the OS. */
public class BaseRequest {
    public final String appId;
    public final String uniqueId;
    public final int sdkVersion;
    public final String platform;
    public final JsonBuilder defaultParams;

    public BaseRequest(String appId, String uniqueId, int sdkVersion, String platform, JsonBuilder defaultParams) {
        this.appId = appId;
        this.uniqueId = uniqueId;
        this.sdkVersion = sdkVersion;
        this.platform = platform;
        this.defaultParams = defaultParams;
    }

    protected BaseRequest(BaseRequest base) {
        this(base.appId, base.uniqueId, base.sdkVersion, base.platform, base.defaultParams);
    }
}
