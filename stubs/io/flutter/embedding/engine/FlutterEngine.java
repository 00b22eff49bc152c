package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Stand-in for the Flutter engine: it runs no Dart, and only holds the DartExecutor through which
 * the app's channels talk to the Dart side.
 */
public class FlutterEngine {
    /**
     * Built with no Context, unlike the real FlutterEngine, whose constructors take one.
     */
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
