/*
 * Parcelable wrapper around a single nullable reg_id string. The Parcel constructor reads the
 * value and logs it, while readFromParcel refills an existing instance without logging.
 */
package com.welvodor.unifiedpush.net.model

import android.os.Parcel
import android.os.Parcelable
import com.welvodor.unifiedpush.utils.log

class WsHandShakeReceiveEntity() : Parcelable {
    var reg_id:String? = null

    constructor(parcel: Parcel) : this() {
        reg_id = parcel.readString()
        log("获取regID"+reg_id)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(reg_id)
    }

    /**
     * Reads one string, so it must stay in step with the single writeString in writeToParcel.
     */
    fun readFromParcel(parcel: Parcel) {
        reg_id = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WsHandShakeReceiveEntity> {
        override fun createFromParcel(parcel: Parcel): WsHandShakeReceiveEntity {
            return WsHandShakeReceiveEntity(parcel)
        }

        override fun newArray(size: Int): Array<WsHandShakeReceiveEntity?> {
            return arrayOfNulls(size)
        }
    }
}
