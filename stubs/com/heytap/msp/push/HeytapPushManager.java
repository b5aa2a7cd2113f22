// Stand-in for a vendor push SDK (not served by any registry; its servers command devices): only the members
// this project calls.
package com.heytap.msp.push;

import android.content.Context;

import com.heytap.msp.push.callback.ICallBackResultService;
import com.vendorpush.VendorDevice;

public class HeytapPushManager {
    public static boolean isSupportPush(Context context) {
        return VendorDevice.is("OPPO", "OnePlus", "realme");
    }

    public static void requestNotificationPermission() {
    }

    public static void init(Context context, boolean debug) {
    }

    /** Answers onRegister on another thread: 0 and the register id on a supported device, else an error code. */
    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        VendorDevice.later(() -> {
            if (isSupportPush(context)) {
                callback.onRegister(0, VendorDevice.token(context, "oppo", appKey));
            } else {
                callback.onRegister(-1, null);
            }
        });
    }

    public static void setRegisterID(String id) {
    }

    public static void resumePush() {
    }

    public static void pausePush() {
    }
}
