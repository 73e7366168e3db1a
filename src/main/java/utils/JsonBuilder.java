/*
 * Wraps one JSONObject and writes into it with chained puts. build() returns that same object, so
 * any put made after build() still changes it.
 */
package utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Chains puts into a JSONObject; a null value leaves the key out. */
public class JsonBuilder {
    private final JSONObject json;

    public JsonBuilder() {
        this(new JSONObject());
    }

    /**
     * Writes into the given object itself rather than into a copy, so its existing keys stay
     * unless a put replaces them.
     */
    public JsonBuilder(JSONObject json) {
        this.json = json;
    }

    public JsonBuilder putString(String key, String value) throws JSONException {
        // putOpt skips a null value and leaves any earlier value for the key unchanged; the
        // primitive puts below always write.
        json.putOpt(key, value);
        return this;
    }

    public JsonBuilder putLong(String key, long value) throws JSONException {
        json.put(key, value);
        return this;
    }

    public JsonBuilder putInt(String key, int value) throws JSONException {
        json.put(key, value);
        return this;
    }

    public JsonBuilder putBoolean(String key, boolean value) throws JSONException {
        json.put(key, value);
        return this;
    }

    public JsonBuilder putJsonObject(String key, JSONObject value) throws JSONException {
        json.putOpt(key, value);
        return this;
    }

    public JsonBuilder putJsonArray(String key, JSONArray value) throws JSONException {
        json.putOpt(key, value);
        return this;
    }

    public JSONObject build() {
        return json;
    }
}
