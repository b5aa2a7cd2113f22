package com.welvodor.unifiedpush.net.model

/**
 * The server's answer: code 0 is success, msg explains a failure, data carries the result.
 */
open class BaseModel<T> {
    var code: Int = 0
    var msg: String? = null
    var data: T? = null
}
