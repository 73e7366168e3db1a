/*
 * Collects the URI, method, headers, body and timeout of a call and turns them into a Request.
 * Each setter returns the builder for chaining, and build() rejects a body on GET or DELETE.
 */
package rest;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** Builds a Request. A body is sent only with POST and PUT. */
public class RequestBuilder {

    public enum RequestType {
        GET, POST, PUT, DELETE
    }

    private final Uri uri;
    private final RequestType requestType;
    /**
     * Insertion-ordered, so RestClient sets headers in the order they were added; adding a name
     * twice keeps the last value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private JSONObject body;
    /**
     * Used for both the connect and the read timeout; 10 seconds unless setTimeout is called.
     */
    private int timeoutMillis = 10_000;

    public RequestBuilder(Uri uri, RequestType requestType) {
        this.uri = uri;
        this.requestType = requestType;
    }

    public RequestBuilder addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public RequestBuilder addBody(JSONObject body) {
        this.body = body;
        return this;
    }

    public RequestBuilder setTimeout(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        return this;
    }

    public Request build() {
        if (body != null && requestType != RequestType.POST && requestType != RequestType.PUT) {
            throw new IllegalStateException(requestType + " request cannot carry a body");
        }
        return new Request(uri, requestType, headers, body, timeoutMillis);
    }
}
