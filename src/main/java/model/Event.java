/*
 * Holds an event name and a read-only copy of its attributes taken at construction, so later
 * changes to the caller's map don't show; null attributes become an empty map.
 */
package model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A tracked event (a data point): its name and its attributes by name.
 */
public class Event {
    public final String eventName;
    public final Map<String, Object> eventAttributes;

    public Event(String eventName, Map<String, Object> eventAttributes) {
        this.eventName = eventName;
        this.eventAttributes = eventAttributes == null
                ? Collections.<String, Object>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(eventAttributes));
    }

    @Override
    public String toString() {
        return "Event{eventName='" + eventName + "', eventAttributes=" + eventAttributes + "}";
    }
}
