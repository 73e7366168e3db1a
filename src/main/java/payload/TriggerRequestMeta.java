package payload;

import org.json.JSONObject;

/** The event that fired a trigger campaign, sent with the payload request. */
public class TriggerRequestMeta {
    public final String name;
    public final JSONObject attributes;
    public final String time;

    public TriggerRequestMeta(String name, JSONObject attributes, String time) {
        this.name = name;
        this.attributes = attributes;
        this.time = time;
    }
}
