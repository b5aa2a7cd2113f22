package com.welvodor.unifiedpush.utils

object ByteUtil {
    /**
     * Bytes as lowercase hex, two characters each.
     */
    fun byte2HexStr(bytes: ByteArray): String = bytes.toHexString()
}
