package converters;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CoreUtils;

/** Turns event attributes into JSON. */
public class JsonConverter {

    /**
     * A new JSONObject, one key per attribute: dates become ISO-8601 UTC strings, collections JSON
     * arrays, maps JSON objects; null values are left out.
     */
    public static JSONObject toJson(Map<String, Object> attributes) throws JSONException {
        JSONObject json = new JSONObject();
        if (attributes == null) {
            return json;
        }
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            json.putOpt(entry.getKey(), toJsonValue(entry.getValue()));
        }
        return json;
    }

    @SuppressWarnings("unchecked")
    private static Object toJsonValue(Object value) throws JSONException {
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
        return value == null ? null : JSONObject.wrap(value);
    }
}
