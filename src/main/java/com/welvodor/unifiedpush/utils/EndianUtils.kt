package com.welvodor.unifiedpush.utils

object EndianUtils {
    /**
     * Four big-endian bytes as an Int, e.g. [0x00, 0x00, 0x01, 0x02] gives 258.
     */
    fun be2Int(bytes: ByteArray): Int {
        return (bytes[0].toInt() and 0xFF shl 24) or (bytes[1].toInt() and 0xFF shl 16) or
                (bytes[2].toInt() and 0xFF shl 8) or (bytes[3].toInt() and 0xFF)
    }
}
