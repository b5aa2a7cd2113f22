package com.welvodor.unifiedpush;

import com.welvodor.unifiedpush.net.model.WsHandShakeReceiveEntity;

interface IPushListener {
    void init(boolean initSuccess, String errorMsg);
    void onConnectionError(String msg);
    void onReceive(int type, String msg);
    void handShakeOnReceive(boolean isOk, in WsHandShakeReceiveEntity entity);
    void sendSuccess(int tag, String msg);
    void sendFailed(int tag, String msg);
}
