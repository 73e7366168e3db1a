// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger, not the real thing.
// The real one carries encoded byte messages between the host and Dart; this one keeps the
// method-call handler set for each channel name, so the stand-in engine can hand calls to them.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Sets (or, with null, removes) the handler of the channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** The handler set for the channel, or null. */
    MethodChannel.MethodCallHandler getMethodCallHandler(String channel);
}
