// Stand-in for a vendor push SDK (not served by any registry; its servers command devices): only the members
// this project calls.
package com.huawei.hmf.tasks;

import com.vendorpush.VendorDevice;

public class Task<T> {
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        VendorDevice.later(() -> listener.onComplete(this));
        return this;
    }
}
