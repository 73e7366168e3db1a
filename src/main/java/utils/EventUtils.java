package utils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds the JSON form of a tracked event (a data point). */
public class EventUtils {

    /** {"name": eventName, "time": now as ISO-8601 UTC, "attributes": {...}}. */
    public static JSONObject getDataPointJson(String eventName, Map<String, Object> attributes) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", eventName);
        json.put("time", CoreUtils.currentTime());
        json.put("attributes", AttributeUtils.toJson(attributes));
        return json;
    }
}
