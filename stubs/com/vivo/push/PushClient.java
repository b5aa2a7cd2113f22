// Stand-in for a vendor push SDK (not served by any registry; its servers command devices): only the members
// this project calls.
package com.vivo.push;

import android.content.Context;

import com.vendorpush.VendorDevice;

public class PushClient {
    private static String regId;
    private final Context context;

    private PushClient(Context context) {
        this.context = context;
    }

    public static PushClient getInstance(Context context) {
        return new PushClient(context);
    }

    public boolean isSupport() {
        return VendorDevice.is("vivo", "iQOO");
    }

    public void initialize() {
    }

    /** Answers on another thread: state 0 with the reg id made on a supported device, else 101. */
    public void turnOnPush(IPushActionListener listener) {
        VendorDevice.later(() -> {
            if (isSupport()) {
                regId = VendorDevice.token(context, "vivo", context.getPackageName());
                listener.onStateChanged(0);
            } else {
                listener.onStateChanged(101);
            }
        });
    }

    public void turnOffPush(IPushActionListener listener) {
        VendorDevice.later(() -> listener.onStateChanged(0));
    }

    public String getRegId() {
        return regId;
    }
}
