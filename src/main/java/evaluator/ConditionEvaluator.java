package evaluator;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Evaluates a campaign's condition against an event's attributes (both JSON).
 *
 * <p>A condition is a group or a single filter:
 * <pre>
 * group:  {"filter_operator": "and" | "or", "filters": [condition, ...]}
 * filter: {"name": attribute, "operator": op, "value": v, "value1": upper bound (between only),
 *          "data_type": "string" | "double" | "boolean", "negate": false, "case_sensitive": false}
 * </pre>
 * Operators: exists, eq, neq, gt, gte, lt, lte, between (inclusive), in (value is an array),
 * contains, starts_with, ends_with. A missing attribute fails every operator but exists; an array
 * attribute matches when one of its items does; "negate" turns the result round. Without
 * data_type, values compare as numbers when both are numbers, else as strings; strings compare
 * ignoring case unless case_sensitive. An empty condition (no filters) is met by any event.
 */
public class ConditionEvaluator {

    private final JSONObject condition;
    private final JSONObject attributes;

    public ConditionEvaluator(JSONObject condition, JSONObject attributes) {
        this.condition = condition;
        this.attributes = attributes == null ? new JSONObject() : attributes;
    }

    /** Whether the attributes meet the condition. Throws on a malformed condition. */
    public boolean evaluate() throws JSONException {
        if (condition == null || condition.length() == 0) {
            return true;
        }
        return evaluateNode(condition);
    }

    private boolean evaluateNode(JSONObject node) throws JSONException {
        if (node.has("filters")) {
            JSONArray filters = node.getJSONArray("filters");
            boolean isOr = "or".equalsIgnoreCase(node.optString("filter_operator", "and"));
            if (filters.length() == 0) {
                return true;
            }
            for (int i = 0; i < filters.length(); i++) {
                boolean result = evaluateNode(filters.getJSONObject(i));
                if (isOr && result) {
                    return true;
                }
                if (!isOr && !result) {
                    return false;
                }
            }
            return !isOr;
        }
        boolean result = evaluateFilter(node);
        return node.optBoolean("negate", false) != result;
    }

    private boolean evaluateFilter(JSONObject filter) throws JSONException {
        String name = filter.getString("name");
        String operator = filter.getString("operator").toLowerCase(Locale.US);
        Object actual = attributes.opt(name);
        if (actual == null || actual == JSONObject.NULL) {
            return false;
        }
        if ("exists".equals(operator)) {
            return true;
        }
        if (actual instanceof JSONArray) {
            JSONArray items = (JSONArray) actual;
            for (int i = 0; i < items.length(); i++) {
                if (matches(filter, operator, items.get(i))) {
                    return true;
                }
            }
            return false;
        }
        return matches(filter, operator, actual);
    }

    private boolean matches(JSONObject filter, String operator, Object actual) throws JSONException {
        Object value = filter.opt("value");
        switch (operator) {
            case "eq":
                return compare(filter, actual, value) == 0;
            case "neq":
                return compare(filter, actual, value) != 0;
            case "gt":
                return compare(filter, actual, value) > 0;
            case "gte":
                return compare(filter, actual, value) >= 0;
            case "lt":
                return compare(filter, actual, value) < 0;
            case "lte":
                return compare(filter, actual, value) <= 0;
            case "between":
                return compare(filter, actual, value) >= 0
                        && compare(filter, actual, filter.get("value1")) <= 0;
            case "in": {
                JSONArray values = filter.getJSONArray("value");
                for (int i = 0; i < values.length(); i++) {
                    if (compare(filter, actual, values.get(i)) == 0) {
                        return true;
                    }
                }
                return false;
            }
            case "contains":
                return text(filter, actual).contains(text(filter, value));
            case "starts_with":
                return text(filter, actual).startsWith(text(filter, value));
            case "ends_with":
                return text(filter, actual).endsWith(text(filter, value));
            default:
                throw new JSONException("Unknown operator: " + operator);
        }
    }

    private int compare(JSONObject filter, Object actual, Object expected) throws JSONException {
        if (expected == null) {
            throw new JSONException("Filter has no value: " + filter);
        }
        String dataType = filter.optString("data_type", "");
        if ("boolean".equals(dataType)) {
            return Boolean.compare(toBoolean(actual), toBoolean(expected));
        }
        Double actualNumber = toNumber(actual);
        Double expectedNumber = toNumber(expected);
        if ("double".equals(dataType)) {
            if (actualNumber == null || expectedNumber == null) {
                throw new JSONException("Not a number: " + actual + " / " + expected);
            }
            return Double.compare(actualNumber, expectedNumber);
        }
        if (dataType.isEmpty() && actual instanceof Number && expectedNumber != null) {
            return Double.compare(actualNumber, expectedNumber);
        }
        return text(filter, actual).compareTo(text(filter, expected));
    }

    private static Double toNumber(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean toBoolean(Object value) {
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value).trim());
    }

    private static String text(JSONObject filter, Object value) {
        String text = String.valueOf(value);
        return filter.optBoolean("case_sensitive", false) ? text : text.toLowerCase(Locale.US);
    }
}
