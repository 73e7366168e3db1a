package action;

import java.util.Collections;
import java.util.Map;

/** A navigation action of an in-app: a screen or deep link/URL to go to, with its extras. */
public class NavigationAction {
    public final String navigationType;
    public final String navigationUrl;
    public final Map<String, Object> keyValuePairs;

    public NavigationAction(String navigationType, String navigationUrl, Map<String, Object> keyValuePairs) {
        this.navigationType = navigationType;
        this.navigationUrl = navigationUrl;
        this.keyValuePairs = keyValuePairs == null ? Collections.<String, Object>emptyMap() : keyValuePairs;
    }

    @Override
    public String toString() {
        return "NavigationAction{navigationType='" + navigationType + "', navigationUrl='" + navigationUrl
                + "', keyValuePairs=" + keyValuePairs + "}";
    }
}
