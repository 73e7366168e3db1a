package utils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import converters.JsonConverter;

/** Turns event attributes into JSON, as JsonConverter does. */
public class AttributeUtils {

    public static JSONObject toJson(Map<String, Object> attributes) throws JSONException {
        return JsonConverter.toJson(attributes);
    }
}
