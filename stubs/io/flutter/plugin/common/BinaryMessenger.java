// Stand-in for the Flutter embedding (the host; no registry serves it). The messenger keeps each channel's
// handler by the channel's name, so the host's side (Dart's part) reaches a plugin by that name. As in
// Flutter's engine, a reply or an event sent from any thread but the main one throws and never reaches Dart.
package io.flutter.plugin.common;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    /** Dart's invokeMethod: false when no handler is set on that channel; a handler's exception is an "error" reply. */
    public boolean send(String channel, String method, Object arguments, MethodChannel.Result dart) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                onMainThread();
                dart.success(value);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                onMainThread();
                dart.error(errorCode, errorMessage, errorDetails);
            }

            @Override
            public void notImplemented() {
                onMainThread();
                dart.notImplemented();
            }
        };
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            result.error("error", e.getMessage(), null);
        }
        return true;
    }

    /** Dart's receiveBroadcastStream().listen: false when no handler is set on that channel. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onListen(arguments, event -> {
            onMainThread();
            events.success(event);
        });
        return true;
    }

    private static void onMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Methods marked with @UiThread must be executed on the main thread. Current thread: "
                    + Thread.currentThread().getName());
        }
    }

    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }
}
