package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter messenger between the app and the Dart side. Calls cross it as
 * MethodCall objects, not as encoded bytes.
 */
public interface BinaryMessenger {
    /**
     * The real interface has none of these; it carries encoded ByteBuffer messages through send
     * and setMessageHandler.
     */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void invokeMethod(String channel, MethodCall call);
}
