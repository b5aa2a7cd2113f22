// Stand-in for a vendor push SDK (not served by any registry; its servers command devices): only the members
// this project calls.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.vendorpush.VendorDevice;

public class MiPushClient {
    public interface TokenCallback {
        void onResult(TokenResult data);
    }

    public static class TokenResult {
        private final String token;

        TokenResult(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    public static boolean shouldUseMIUIPush(Context context) {
        return VendorDevice.is("Xiaomi", "Redmi");
    }

    /** Answers on another thread with the token made on the device (null where MIUI push is absent). */
    public static void registerToken(Context context, String appId, String appKey, String region, TokenCallback callback) {
        VendorDevice.later(() -> callback.onResult(
                new TokenResult(shouldUseMIUIPush(context) ? VendorDevice.token(context, "xiaomi", appId) : null)));
    }

    public static void resumePush(Context context, String category) {
    }

    public static void pausePush(Context context, String category) {
    }
}
