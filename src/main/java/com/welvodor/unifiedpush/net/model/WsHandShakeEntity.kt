/*
 * Parcelable holder for four nullable handshake strings: app_key, device_code, secret and
 * timestamp. The Parcel constructor reads them back in the same order that writeToParcel writes
 * them, so adding or reordering a field means changing both places together.
 */
package com.welvodor.unifiedpush.net.model

import android.os.Parcel
import android.os.Parcelable

class WsHandShakeEntity() : Parcelable {
    var app_key: String? = null
    var device_code: String? = null
    var secret: String? = null
    var timestamp: String? = null

    constructor(parcel: Parcel) : this() {
        app_key = parcel.readString()
        device_code = parcel.readString()
        secret = parcel.readString()
        timestamp = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(app_key)
        dest.writeString(device_code)
        dest.writeString(secret)
        dest.writeString(timestamp!!)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * CREATOR lets Android rebuild instances through the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<WsHandShakeEntity> {
        override fun createFromParcel(parcel: Parcel): WsHandShakeEntity {
            return WsHandShakeEntity(parcel)
        }

        override fun newArray(size: Int): Array<WsHandShakeEntity?> {
            return arrayOfNulls(size)
        }
    }
}
