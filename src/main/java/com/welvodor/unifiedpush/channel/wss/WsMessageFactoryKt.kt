package com.welvodor.unifiedpush.channel.wss

import okhttp3.internal.and

// int 转换为 4 字节大端字节数组
fun Int.toByteArray(): ByteArray {
    // Big-endian. For example, 0x00100001 gives [0x00, 0x10, 0x00, 0x01].
    return byteArrayOf(
        (this shr 24 and 0xFF).toByte(),
        (this shr 16 and 0xFF).toByte(),
        (this shr 8 and 0xFF).toByte(),
        (this and 0xFF).toByte()
    )
}

fun ByteArray.toInt(): Int {
    val byte2 = IntArray(4)
    // Reads exactly four bytes. Input shorter than four bytes throws an index error.
    for (i in 0 until 4) {
        byte2[i] = if (this[i] < 0) {
            (this[i] and 127) + 128
        } else {
            this[i].toInt()
        }
    }
    return (byte2[0].toInt() shl 24) + (byte2[1].toInt() shl 16) + (byte2[2].toInt() shl 8) + byte2[3].toInt()
}
