// Stand-in shared by the vendor push SDK stand-ins (not served; their servers command devices): the device's
// brand checks, a token made on the device from the app id and ANDROID_ID, and callbacks on another thread.
package com.vendorpush;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class VendorDevice {
    private VendorDevice() {
    }

    /** True when the device's brand or manufacturer is one of the names, in any case. */
    public static boolean is(String... names) {
        for (String name : names) {
            if (name.equalsIgnoreCase(Build.BRAND) || name.equalsIgnoreCase(Build.MANUFACTURER)) {
                return true;
            }
        }
        return false;
    }

    /** A token for this app on this device: the hex SHA-256 of the vendor, the app id and ANDROID_ID. */
    public static String token(Context context, String vendor, String appId) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((vendor + ":" + appId + ":" + androidId).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the callback on a thread of its own, as the vendor services answer. */
    public static void later(Runnable callback) {
        new Thread(callback, "vendor-push").start();
    }
}
