package model;

import org.json.JSONObject;

/** What fires a smart in-app: an event name and the filters that the event's attributes must meet. */
public class Trigger {
    public final Condition condition;

    public Trigger(Condition condition) {
        this.condition = condition;
    }

    public static class Condition {
        public final String eventName;
        /** In the condition evaluator's form; null or empty when the campaign has no filters. */
        public final JSONObject filters;

        public Condition(String eventName, JSONObject filters) {
            this.eventName = eventName;
            this.filters = filters;
        }
    }
}
