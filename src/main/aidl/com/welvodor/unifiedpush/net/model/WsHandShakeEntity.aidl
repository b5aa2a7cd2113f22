package com.welvodor.unifiedpush.net.model;

parcelable WsHandShakeEntity;
