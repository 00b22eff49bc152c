package io.flutter.embedding.android;

/**
 * Stand-in for the Flutter embedding's fragment-based host activity. The real one is a
 * FragmentActivity; here it shares FlutterActivity's engine handling.
 */
public class FlutterFragmentActivity extends FlutterActivity {
}
