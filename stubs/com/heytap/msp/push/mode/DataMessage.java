// Stand-in for a vendor push SDK (not served by any registry; its servers command devices): only the members
// this project calls.
package com.heytap.msp.push.mode;

public class DataMessage {
    private final String content;

    public DataMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
