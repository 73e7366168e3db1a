package utils;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Turns event attributes into JSON. */
public class AttributeUtils {

    /**
     * One key per attribute. Strings, numbers and booleans stay as they are, dates become ISO-8601
     * UTC strings, collections and arrays become JSON arrays, nested maps JSON objects; null
     * values are left out.
     */
    public static JSONObject toJson(Map<String, Object> attributes) throws JSONException {
        JSONObject json = new JSONObject();
        if (attributes == null) {
            return json;
        }
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            Object value = toJsonValue(entry.getValue());
            if (value != null) {
                json.put(entry.getKey(), value);
            }
        }
        return json;
    }

    @SuppressWarnings("unchecked")
    private static Object toJsonValue(Object value) throws JSONException {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return CoreUtils.getFormattedTime(((Date) value).getTime());
        }
        if (value instanceof Map) {
            return toJson((Map<String, Object>) value);
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<Object>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        return JSONObject.wrap(value);
    }
}
