// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor, not the real thing.
// It runs no Dart; it plays the Dart side: invokeFromDart delivers a method call to the handler
// that the app set on the channel and hands back the handler's reply.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public MethodChannel.MethodCallHandler getMethodCallHandler(String channel) {
        return handlers.get(channel);
    }

    /**
     * Plays the Dart side calling {@code method} on {@code channel} with {@code arguments} (a Map,
     * a JSONObject, a value or null). The reply may come at once or later (after another screen
     * returns); a channel without a handler answers not implemented, as the real engine does.
     */
    public DartReply invokeFromDart(String channel, String method, Object arguments) {
        DartReply reply = new DartReply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }
}
