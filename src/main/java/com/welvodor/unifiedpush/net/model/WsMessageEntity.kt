/*
 * Parcelable message record of four ints (direction, version, random, type) plus a nullable
 * message string. As a data class it gets value equality and copy, and the no-argument constructor
 * sets every int to -1 and message to null.
 */
package com.welvodor.unifiedpush.net.model

import android.os.Parcel
import android.os.Parcelable

data class WsMessageEntity(
    var direction :Int,
    var version:Int,
    var random:Int,
    var type:Int,
    var message:String?,
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()
    )
    /**
     * 空构造方法
     */
    constructor() : this(-1,-1,-1,-1,null)

    /**
     * Keeps the same order as the Parcel constructor: four ints first, then the string.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(direction)
        parcel.writeInt(version)
        parcel.writeInt(random)
        parcel.writeInt(type)
        parcel.writeString(message)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WsMessageEntity> {
        override fun createFromParcel(parcel: Parcel): WsMessageEntity {
            return WsMessageEntity(parcel)
        }

        override fun newArray(size: Int): Array<WsMessageEntity?> {
            return arrayOfNulls(size)
        }
    }

}
