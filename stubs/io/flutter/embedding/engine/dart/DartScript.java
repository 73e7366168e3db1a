// Part of the Flutter host stand-in, not a real Flutter class: reads the Dart side's method calls
// written as text, "CHANNEL METHOD [JSON arguments] [-> SCREEN]" separated by ';', into calls whose
// arguments are the Maps, Lists and values that Flutter's codec would deliver. SCREEN is a note
// for the one who plays the user on a screen that the call opens (for example "back").
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class DartScript {

    public static final class Call {
        public final String channel;
        public final String method;
        public final Object arguments;
        public final String screen;

        Call(String channel, String method, Object arguments, String screen) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
            this.screen = screen;
        }

        @Override
        public String toString() {
            return channel + " " + method;
        }
    }

    private DartScript() {
    }

    /** The calls in the text; a malformed call throws IllegalArgumentException. */
    public static List<Call> parse(String text) {
        List<Call> calls = new ArrayList<>();
        for (String spec : split(text == null ? "" : text)) {
            spec = spec.trim();
            if (!spec.isEmpty()) calls.add(parseOne(spec));
        }
        return calls;
    }

    private static Call parseOne(String spec) {
        String[] head = spec.split("\\s+", 3);
        if (head.length < 2) throw new IllegalArgumentException("needs CHANNEL METHOD [JSON]: " + spec);
        String rest = head.length > 2 ? head[2].trim() : "";
        Object args = null;
        if (!rest.isEmpty() && !rest.startsWith("->")) {
            int end = jsonEnd(rest);
            try {
                args = plain(new JSONTokener(rest.substring(0, end)).nextValue());
            } catch (JSONException e) {
                throw new IllegalArgumentException("bad JSON in: " + spec, e);
            }
            rest = rest.substring(end).trim();
        }
        String screen = rest.startsWith("->") ? rest.substring(2).trim() : null;
        return new Call(head[0], head[1], args, screen);
    }

    /** JSON objects and arrays as Maps and Lists. */
    static Object plain(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(plain(((JSONArray) json).get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    /** Where the JSON value at the start of s ends. */
    private static int jsonEnd(String s) {
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quoted) {
                if (c == '\\') i++;
                else if (c == '"') {
                    quoted = false;
                    if (depth == 0) return i + 1;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                if (--depth == 0) return i + 1;
            } else if (depth == 0 && Character.isWhitespace(c)) {
                return i;
            }
        }
        return s.length();
    }

    /** The text split at the semicolons outside JSON strings. */
    private static List<String> split(String text) {
        List<String> parts = new ArrayList<>();
        boolean quoted = false;
        int from = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted && c == '\\') i++;
            else if (c == '"') quoted = !quoted;
            else if (c == ';' && !quoted) {
                parts.add(text.substring(from, i));
                from = i + 1;
            }
        }
        parts.add(text.substring(from));
        return parts;
    }
}
