package analytics;

import org.json.JSONException;
import org.json.JSONObject;

import logger.Logger;

/**
 * The attributes of one tracked event, and whether the event is non-interactive (it does not
 * count as the user's activity, such as a notification being shown).
 */
public class PropertiesBuilder {

    private final JSONObject attributes = new JSONObject();
    private boolean nonInteractive = false;

    /** Adds or replaces an attribute. A null name is ignored. */
    public PropertiesBuilder addAttribute(String name, Object value) {
        if (name == null) {
            return this;
        }
        try {
            attributes.put(name, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            Logger.error("PropertiesBuilder addAttribute() : ", e);
        }
        return this;
    }

    /** Marks the event as non-interactive. */
    public PropertiesBuilder setNonInteractive() {
        nonInteractive = true;
        return this;
    }

    public boolean isNonInteractive() {
        return nonInteractive;
    }

    /** A copy of the attributes added so far. */
    public JSONObject getAttributes() {
        try {
            return new JSONObject(attributes.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
