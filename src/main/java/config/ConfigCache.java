package config;

/**
 * Gives the SDK config that is in force: whether the account (app) and the device-trigger
 * feature are enabled.
 */
public class ConfigCache {

    public static com.moengage.core.b_2 getConfig() {
        return com.moengage.core.b_2.a();
    }
}
