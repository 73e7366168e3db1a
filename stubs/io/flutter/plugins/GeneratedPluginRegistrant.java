// Stand-in for the io.flutter.plugins.GeneratedPluginRegistrant that the Flutter tool generates,
// not the real thing. This app's build has no Flutter plugins, so there is nothing to register.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {
    }

    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
