/*
 * Parcelable wrapper around a single nullable reason string, rebuilt either through CREATOR or by
 * refilling an existing instance with readFromParcel.
 */
package com.welvodor.unifiedpush.net.model

import android.os.Parcel
import android.os.Parcelable

class WsOfflineEntity() : Parcelable {
    var reason:String? = null

    constructor(parcel: Parcel) : this() {
        reason = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(reason)
    }

    /**
     * Overwrites reason with the next string in the parcel, matching the one string written.
     */
    fun readFromParcel(parcel: Parcel) {
        reason = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WsOfflineEntity> {
        override fun createFromParcel(parcel: Parcel): WsOfflineEntity {
            return WsOfflineEntity(parcel)
        }

        override fun newArray(size: Int): Array<WsOfflineEntity?> {
            return arrayOfNulls(size)
        }
    }
}
