// Stand-in for a vendor push SDK (not served by any registry; its servers command devices): only the members
// this project calls.
package com.huawei.hms.aaid;

import android.content.Context;

import com.vendorpush.VendorDevice;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    /** The push token, made on the device; only Huawei and Honor devices have the service. */
    public String getToken(String appId, String scope) throws Exception {
        if (!VendorDevice.is("HUAWEI", "HONOR")) {
            throw new Exception("HMS core is not available");
        }
        return VendorDevice.token(context, "huawei", appId);
    }
}
