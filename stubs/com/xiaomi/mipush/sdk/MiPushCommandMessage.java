// Stand-in for a vendor push SDK (not served by any registry; its servers command devices): only the members
// this project calls.
package com.xiaomi.mipush.sdk;

import java.util.List;

public class MiPushCommandMessage {
    private long resultCode;
    private List<String> commandArguments;
    private String reason;

    public long getResultCode() {
        return resultCode;
    }

    public List<String> getCommandArguments() {
        return commandArguments;
    }

    public String getReason() {
        return reason;
    }
}
