/*
 * Packs and unpacks the binary WebSocket frame: a 4-byte big-endian header holding version and
 * type, then a 4-byte big-endian random number, then the UTF-8 message. The random and type of the
 * last handshake frame built are kept in one shared field, so checkHandShakeMsg can match the
 * server's reply against it.
 */
package com.welvodor.unifiedpush.channel.wss

import com.welvodor.unifiedpush.HAND_SHAKE
import com.welvodor.unifiedpush.VERSION_INT
import com.welvodor.unifiedpush.net.model.WsMessageEntity
import com.welvodor.unifiedpush.utils.EndianUtils
import okhttp3.internal.and

object WsMessageFactory {


    private var handShakeEntity: WsMessageEntity? = null

    fun createSendMsg(
        message: String,
        msgType: Int = HAND_SHAKE,
        randomNum: Int? = null
    ): ByteArray {
        // When randomNum is null, a value from 0 to Int.MAX_VALUE - 1 is drawn, so the random
        // field is never negative.
        val random = randomNum ?: (0 until Int.MAX_VALUE).random()
        // For example, message "hi" gives 8 + 2 = 10 bytes, and random 258 fills bytes 4 to 7 with
        // 00 00 01 02.
        val result = ByteArray(8 + message.toByteArray(Charsets.UTF_8).size)
        // msgType fills the low bits and VERSION_INT starts at bit 20; msgType is ORed in without
        // a mask.
        val directionAndVersionAndType = (VERSION_INT shl 20) or msgType
        val head = directionAndVersionAndType.toByteArray()
        System.arraycopy(head, 0, result, 0, head.size)
        val randomBytes = random.toByteArray()
        System.arraycopy(randomBytes, 0, result, 4, randomBytes.size)
        val msgBytes = message.toByteArray(Charsets.UTF_8)
        System.arraycopy(msgBytes, 0, result, 8, msgBytes.size)
        // 记录握手消息，用于校验握手回包
        if (msgType == HAND_SHAKE)
            // Only handshake frames write this, and each new handshake replaces the previous
            // record.
            handShakeEntity = WsMessageEntity().apply {
                this.random = random
                this.type = msgType
            }
        return result
    }

    fun resolveReceiveMessage(byteArray: ByteArray): WsMessageEntity? {
        // Frames shorter than the 8-byte header give null; an exactly 8-byte frame gives an empty
        // message.
        if (byteArray.size < 8) return null
        val wsMessageEntity = WsMessageEntity()
        wsMessageEntity.direction = byteArray[0].toInt() shr 4
        wsMessageEntity.version = (byteArray[0].toInt() and 0x0f) or (byteArray[1].toInt() shr 4)
        // Type is the low nibble of byte 1 plus bytes 2 and 3, each masked to unsigned, forming a
        // 20-bit value.
        wsMessageEntity.type =
            ((byteArray[1].toInt() and 0x0f) shl 16) or (byteArray[2].toInt() and 0xff shl 8) or (byteArray[3].toInt() and 0xff)
        wsMessageEntity.random = EndianUtils.be2Int(byteArray.copyOfRange(4, 8))
        wsMessageEntity.message = String(byteArray.copyOfRange(8, byteArray.size), Charsets.UTF_8)
        return wsMessageEntity
    }

    fun checkHandShakeMsg(random: Int, type: Int): Boolean {
        // Returns false when no handshake frame has been built yet, since null never equals an
        // Int.
        return handShakeEntity?.random == random && handShakeEntity?.type == type

    }

    fun parseMsg(msg: String, msgType: Int) {

    }


}

// int 转换为 4 字节大端字节数组
fun Int.toByteArray(): ByteArray {
    return byteArrayOf(
        (this shr 24 and 0xFF).toByte(),
        (this shr 16 and 0xFF).toByte(),
        (this shr 8 and 0xFF).toByte(),
        (this and 0xFF).toByte()
    )
}

/**
 * Reads the first four bytes as big-endian; fewer than four bytes makes the indexing throw.
 */
fun ByteArray.toInt(): Int {
    val unsignedBytes = IntArray(4)
    for (i in 0 until 4) {
        // Negative bytes are mapped to their unsigned value: -1 gives (-1 and 127) + 128 = 255.
        unsignedBytes[i] = if (this[i] < 0) {
            (this[i] and 127) + 128
        } else {
            this[i].toInt()
        }
    }
    return (unsignedBytes[0] shl 24) + (unsignedBytes[1] shl 16) + (unsignedBytes[2] shl 8) + unsignedBytes[3]
}
