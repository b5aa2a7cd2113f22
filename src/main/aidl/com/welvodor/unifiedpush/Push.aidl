package com.welvodor.unifiedpush;

import com.welvodor.unifiedpush.IPushListener;
import com.welvodor.unifiedpush.net.model.WsHandShakeEntity;

interface Push {
    void registerCallback(IPushListener callback);
    void initWs(String wsServerUrl, String channelID, int importance, int smallIconId);
    void handShake(in WsHandShakeEntity data);
    void sendMsg(int tag, String msg);
    void closeWs();
    boolean isAlive();
}
