/*
 * Exposes a Flutter method channel named "mini_program" that either reports the Android version or
 * asks WeChat to open a release mini program. onAttachedToEngine must run first, because it stores
 * the application context and channel that the other methods use. A pull request checks that
 * WeChat's package is installed and builds an SDK client for the given app id. It then swaps in a
 * refresh broadcast receiver kept in a field and sends the launch request.
 */
package com.welvodor.mini_program;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class MiniProgramPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private MethodChannel channel;
    private Context context;
    /**
     * Receiver registered by the latest pull request; it is null until the first one, and each
     * later pull unregisters it and replaces it.
     */
    private BroadcastReceiver refreshReceiver;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        this.context = flutterPluginBinding.getApplicationContext();
        this.channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "mini_program");
        this.channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // Stays true unless the package lookup below throws.
        boolean wechatInstalled = true;
        if (methodCall.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (methodCall.method.equals("pullUpMiniProgram")) {
            // Both keys must be present, but their values may still be null; path is optional. If
            // either key is missing, the call answers false.
            if (methodCall.hasArgument("appId") && methodCall.hasArgument("userName")) {
                // WeChat must be installed to launch a mini program
                try {
                    // Only whether this lookup throws matters; the returned package info is
                    // discarded.
                    this.context.getPackageManager().getPackageInfo("com.tencent.mm", PackageManager.GET_ACTIVITIES);
                } catch (PackageManager.NameNotFoundException e) {
                    wechatInstalled = false;
                }
                if (!wechatInstalled) {
                    // A missing WeChat is reported as a normal false result, not an error, and no
                    // receiver is touched.
                    result.success(false);
                    return;
                }
                final String appId = methodCall.argument("appId");
                String path = methodCall.argument("path");
                String userName = methodCall.argument("userName");
                // The third argument turns on the SDK's signature check.
                final IWXAPI api = WXAPIFactory.createWXAPI(this.context, appId, true);
                // re-register the app whenever WeChat asks for a refresh; one receiver, for the
                // latest call, exported since the broadcast comes from WeChat
                if (this.refreshReceiver != null) {
                    this.context.unregisterReceiver(this.refreshReceiver);
                }
                this.refreshReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Uses this call's api and appId, so a refresh re-registers only the app
                        // id of the most recent pull.
                        api.registerApp(appId);
                    }
                };
                ContextCompat.registerReceiver(this.context, this.refreshReceiver,
                        new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"), ContextCompat.RECEIVER_EXPORTED);
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                if (userName != null) {
                    req.userName = userName;
                }
                if (path != null) {
                    req.path = path;
                }
                // Always targets the release build; no channel argument selects another type.
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
                api.sendReq(req);
                // Answers true once the request is handed to the SDK, without waiting for any
                // response from WeChat.
                result.success(true);
                return;
            }
            // Reached only when appId or userName is missing.
            result.success(false);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // Only the handler is cleared; the channel, context and receiver fields keep their values.
        this.channel.setMethodCallHandler(null);
    }
}
