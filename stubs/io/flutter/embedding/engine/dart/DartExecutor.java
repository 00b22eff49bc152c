package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Stand-in for the Flutter engine's messenger. No Dart runs here: whoever plays the Dart side
 * sends calls with callFromDart and receives the app's invokeMethod calls through setDartReceiver.
 */
public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartReceiver dartReceiver;

    public interface DartReceiver {
        void onCall(String channel, MethodCall call);
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public void invokeMethod(String channel, MethodCall call) {
        if (dartReceiver != null) {
            dartReceiver.onCall(channel, call);
        }
    }

    public void setDartReceiver(DartReceiver receiver) {
        dartReceiver = receiver;
    }

    /**
     * Sends a call from the Dart side to the handler on the channel. A RuntimeException from the
     * handler comes back as the error "error" with its message, as the embedding answers it; with
     * no handler there is no reply.
     */
    public void callFromDart(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            return;
        }
        try {
            // The handler runs at once on the caller's thread, not on the platform thread as in
            // the embedding.
            handler.onMethodCall(call, reply);
        } catch (RuntimeException e) {
            // No details come back, while the embedding sends the stack trace as details.
            reply.error("error", e.getMessage(), null);
        }
    }
}
