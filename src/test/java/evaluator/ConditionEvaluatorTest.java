/*
 * Tests ConditionEvaluator against one fixed attribute object, with one boolean evaluation per
 * condition JSON. The cases cover comparison operators, data types, case handling, existence and
 * negation, and and/or groups of filters.
 */
package evaluator;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

public class ConditionEvaluatorTest {
    private static final String ATTRS = "{\"amount\":800,\"city\":\"Pune\",\"paid\":true,\"tags\":[\"a\",\"VIP\"],\"code\":\"AB-12\"}";

    private static boolean eval(String condition) throws Exception {
        return new ConditionEvaluator(new JSONObject(condition), new JSONObject(ATTRS)).evaluate();
    }

    /**
     * The value is pasted in raw, so callers pass a JSON literal: a quoted string with escaped
     * quotes, a bare number, a JSON array, or null.
     */
    private static String f(String name, String op, String value) {
        return "{\"name\":\"" + name + "\",\"operator\":\"" + op + "\",\"value\":" + value + "}";
    }

    @Test
    public void operators() throws Exception {
        assertTrue(eval("{}"));
        // 800.0 matches the integer 800, so numbers are compared by value and not as text.
        assertTrue(eval(f("amount", "eq", "800.0")));
        assertTrue(eval(f("amount", "gt", "799")) && eval(f("amount", "gte", "800")) && eval(f("amount", "lte", "800")));
        assertFalse(eval(f("amount", "lt", "800")) || eval(f("amount", "neq", "800")));
        // The string "1000" with data_type double is compared as a number, and 800 > 1000 is
        // false.
        assertFalse(eval("{\"name\":\"amount\",\"operator\":\"gt\",\"value\":\"1000\",\"data_type\":\"double\"}"));
        // Between includes its upper bound: 800 lies in 500..800.
        assertTrue(eval("{\"name\":\"amount\",\"operator\":\"between\",\"value\":500,\"value1\":800}"));
        // Without case_sensitive, "pune" matches "Pune".
        assertTrue(eval(f("city", "eq", "\"pune\"")));
        assertFalse(eval("{\"name\":\"city\",\"operator\":\"eq\",\"value\":\"pune\",\"case_sensitive\":true}"));
        // Against the array attribute "tags", eq is true because one element, "VIP", matches "vip"
        // when case is ignored.
        assertTrue(eval(f("city", "in", "[\"Mumbai\",\"PUNE\"]")) && eval(f("tags", "eq", "\"vip\"")));
        assertTrue(eval(f("code", "contains", "\"b-1\"")) && eval(f("code", "starts_with", "\"ab\"")) && eval(f("code", "ends_with", "\"12\"")));
        assertTrue(eval("{\"name\":\"paid\",\"operator\":\"eq\",\"value\":\"true\",\"data_type\":\"boolean\"}"));
        // A missing attribute makes neq false as well, not true by default.
        assertTrue(eval(f("city", "exists", "null")) && !eval(f("zip", "exists", "null")) && !eval(f("zip", "neq", "1")));
        // Here "negate" turns "zip does not exist" into true.
        assertTrue(eval("{\"name\":\"zip\",\"operator\":\"exists\",\"negate\":true}"));
        assertTrue(eval("{\"filter_operator\":\"or\",\"filters\":[" + f("amount", "lt", "1") + "," + f("city", "eq", "\"Pune\"") + "]}"));
        assertFalse(eval("{\"filter_operator\":\"and\",\"filters\":[" + f("amount", "lt", "1") + "," + f("city", "eq", "\"Pune\"") + "]}"));
    }

    /**
     * An operator the evaluator does not know throws instead of evaluating to false.
     */
    @Test(expected = Exception.class)
    public void unknownOperatorFails() throws Exception {
        eval(f("amount", "approx", "800"));
    }
}
