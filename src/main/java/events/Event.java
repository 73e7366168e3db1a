/*
 * Holds an event's name and a read-only copy of its attributes. The copy is made when the event is
 * built and keeps the caller's key order, so later changes to the caller's map don't reach the
 * event.
 */
package events;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A tracked event: its name and attributes. */
public class Event {
    public final String name;
    public final Map<String, Object> attributes;

    public Event(String name, Map<String, Object> attributes) {
        this.name = name;
        // A null map becomes the empty map, so attributes is never null.
        this.attributes = attributes == null
                ? Collections.<String, Object>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
    }

    @Override
    public String toString() {
        return "Event{name='" + name + "', attributes=" + attributes + "}";
    }
}
