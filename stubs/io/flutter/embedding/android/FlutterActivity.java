// Stand-in for Flutter's io.flutter.embedding.android.FlutterActivity, not the real thing.
// Like the real one it makes the engine in onCreate and calls configureFlutterEngine there, so
// the app sets its channel handlers; instead of a Flutter view it shows an empty view. Tests and
// the start command reach the engine through getFlutterEngine() to play the Dart side.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(getApplicationContext());
        configureFlutterEngine(flutterEngine);
        setContentView(new View(this));
    }

    /** Called once the engine exists; apps set their channels here. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public Context getContext() {
        return this;
    }

    public Activity getActivity() {
        return this;
    }
}
