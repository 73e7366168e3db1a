package action;

import java.util.Collections;
import java.util.Map;

/** A custom action of an in-app: the key-value pairs that the app handles itself. */
public class CustomAction {
    public final Map<String, Object> keyValuePairs;

    public CustomAction(Map<String, Object> keyValuePairs) {
        this.keyValuePairs = keyValuePairs == null ? Collections.<String, Object>emptyMap() : keyValuePairs;
    }

    @Override
    public String toString() {
        return "CustomAction{keyValuePairs=" + keyValuePairs + "}";
    }
}
