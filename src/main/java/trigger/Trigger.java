package trigger;

import org.json.JSONObject;

/**
 * What fires a device-trigger campaign: the event's name and the condition that the event's
 * attributes must meet (in the condition evaluator's form; empty when the campaign has none).
 */
public class Trigger {
    private final String eventName;
    private final JSONObject condition;

    public Trigger(String eventName, JSONObject condition) {
        this.eventName = eventName;
        this.condition = condition == null ? new JSONObject() : condition;
    }

    public String getEventName() {
        return eventName;
    }

    public JSONObject getCondition() {
        return condition;
    }

    @Override
    public String toString() {
        return "Trigger{eventName='" + eventName + "', condition=" + condition + "}";
    }
}
