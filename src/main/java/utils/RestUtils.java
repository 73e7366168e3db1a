package utils;

import android.net.Uri;

import rest.RequestBuilder;

/** Where the engagement backend is and the headers every SDK call carries. */
public class RestUtils {

    /** Setting for the backend's base URL: this system property, else the env var, else the default. */
    public static final String BASE_URL_PROPERTY = "moe.base.url";
    public static final String BASE_URL_ENV = "MOE_BASE_URL";
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8090";

    public static String getBaseUrl() {
        String url = System.getProperty(BASE_URL_PROPERTY);
        if (CoreUtils.isEmptyString(url)) {
            url = System.getenv(BASE_URL_ENV);
        }
        return CoreUtils.isEmptyString(url) ? DEFAULT_BASE_URL : url.trim();
    }

    /** A builder on the base URL, to which callers append their path and query. */
    public static Uri.Builder getBaseUriBuilder() {
        return Uri.parse(getBaseUrl()).buildUpon();
    }

    /** A request to the backend for this app: the app id goes in the MOE-APPKEY header. */
    public static RequestBuilder createRequestBuilder(Uri uri, RequestBuilder.RequestType requestType, String appId) {
        return new RequestBuilder(uri, requestType)
                .addHeader("MOE-APPKEY", appId == null ? "" : appId);
    }
}
