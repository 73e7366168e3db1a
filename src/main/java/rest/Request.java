/*
 * Holds one HTTP call as fields that RestClient reads. The constructor is package-private, so code
 * outside package rest gets one through RequestBuilder.build().
 */
package rest;

import android.net.Uri;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/** One HTTP call to make: where, how, with which headers and JSON body. Built by RequestBuilder. */
public class Request {
    public final Uri uri;
    public final RequestBuilder.RequestType requestType;
    public final Map<String, String> headers;
    public final JSONObject body;
    public final int timeoutMillis;

    Request(Uri uri, RequestBuilder.RequestType requestType, Map<String, String> headers, JSONObject body,
            int timeoutMillis) {
        this.uri = uri;
        this.requestType = requestType;
        // A read-only view of the builder's map, not a copy: a header added to the same builder
        // after build() also shows here.
        this.headers = Collections.unmodifiableMap(headers);
        this.body = body;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public String toString() {
        return requestType + " " + uri + " headers=" + headers + " body=" + body;
    }
}
