/*
 * Parcelable holder for a notification's small icon id, channel id and importance, so it can be
 * written to a Parcel and rebuilt from it.
 */
package com.welvodor.unifiedpush.channel.wss

import android.os.Parcel
import android.os.Parcelable

data class PushStyle(
    var smallIconId: Int,
    var channelID: String,
    var importance: Int
) : Parcelable {
    /**
     * Reads fields in the exact order writeToParcel writes them; a null channel string would throw
     * here.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(smallIconId)
        parcel.writeString(channelID)
        parcel.writeInt(importance)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PushStyle> {
        override fun createFromParcel(parcel: Parcel): PushStyle {
            return PushStyle(parcel)
        }

        override fun newArray(size: Int): Array<PushStyle?> {
            return arrayOfNulls(size)
        }
    }

}
