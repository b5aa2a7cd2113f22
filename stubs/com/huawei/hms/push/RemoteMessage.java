// Stand-in for a vendor push SDK (not served by any registry; its servers command devices): only the members
// this project calls.
package com.huawei.hms.push;

public class RemoteMessage {
    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
