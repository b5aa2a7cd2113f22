package com.welvodor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/**
 * The host's part that Flutter plays for the plugins: attaches them to the messenger with the application
 * (and the activity for ActivityAware ones), sends Dart's calls and listens by channel name, and runs the
 * main looper while a reply is awaited.
 */
public class Host {
    public final BinaryMessenger messenger = new BinaryMessenger();
    private final Context context;
    private final Activity activity;

    public Host(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        startAppComponents(context);
    }

    /**
     * The Android system's part, which Robolectric leaves out: creates the manifest's providers at app start,
     * and hands a bindService of a declared service the binder of that service's onBind.
     */
    @SuppressWarnings("unchecked")
    private static void startAppComponents(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_SERVICES);
            for (ProviderInfo provider : info.providers) {
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
            }
            for (ServiceInfo service : info.services) {
                ComponentName name = new ComponentName(context, service.name);
                Intent intent = new Intent().setComponent(name);
                Service created = Robolectric.setupService((Class<Service>) Class.forName(service.name));
                shadowOf((Application) context.getApplicationContext())
                        .setComponentNameAndServiceForBindServiceForIntent(intent, name, created.onBind(intent));
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends FlutterPlugin> T attach(T plugin) {
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, messenger));
        if (plugin instanceof ActivityAware && activity != null) {
            ((ActivityAware) plugin).onAttachedToActivity(new ActivityPluginBinding(activity));
        }
        return plugin;
    }

    /** Dart's invokeMethod; the reply is waited for up to timeoutMs while the main looper runs. */
    public Reply call(String channel, String method, Object arguments, long timeoutMs) {
        Reply reply = new Reply();
        if (!messenger.send(channel, method, arguments, reply)) {
            reply.notImplemented();
        }
        reply.await(timeoutMs);
        return reply;
    }

    public Reply call(String channel, String method, Object arguments) {
        return call(channel, method, arguments, 10_000);
    }

    /** Dart's receiveBroadcastStream(argument).listen: every event lands in the returned list. */
    public List<Object> listen(String channel, Object argument, EventChannel.EventSink also) {
        List<Object> events = Collections.synchronizedList(new ArrayList<>());
        messenger.listen(channel, argument, event -> {
            events.add(event);
            if (also != null) {
                also.success(event);
            }
        });
        return events;
    }

    /** Runs the main looper, its clock keeping pace with real time, until the condition holds or timeoutMs passes. */
    public static boolean runUntil(java.util.function.BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** What came back for one call: a value, an error or notImplemented. */
    public static class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;
        public volatile boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        void await(long timeoutMs) {
            runUntil(() -> done, timeoutMs);
        }

        @Override
        public String toString() {
            if (!done) {
                return "no reply";
            }
            if (notImplemented) {
                return "notImplemented";
            }
            if (errorCode != null) {
                return "error " + errorCode + ": " + errorMessage;
            }
            return "success " + Json.write(value);
        }
    }
}
