// Stand-in for Flutter's io.flutter.plugin.common.MethodChannel, not the real thing.
// Setting a handler registers it with the stand-in messenger under the channel's name; the
// stand-in engine (DartExecutor.invokeFromDart) delivers the Dart side's calls to it.
package io.flutter.plugin.common;

public class MethodChannel {

    /** Answers one method call, once. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    /** Handles the method calls of one channel. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        if (messenger == null || name == null) {
            throw new IllegalArgumentException("messenger and name are required");
        }
        this.messenger = messenger;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }
}
