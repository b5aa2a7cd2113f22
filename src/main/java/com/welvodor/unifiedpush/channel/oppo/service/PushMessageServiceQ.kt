/*
 * Same handling as the compatible service, but built on DataMessageCallbackService: the base class
 * processes each data message before its content is logged.
 */
package com.welvodor.unifiedpush.channel.oppo.service

import android.content.Context
import com.heytap.msp.push.mode.DataMessage
import com.heytap.msp.push.service.DataMessageCallbackService
import com.welvodor.unifiedpush.utils.log

class PushMessageServiceQ : DataMessageCallbackService() {
    override fun processMessage(context: Context?, message: DataMessage?) {
        super.processMessage(context, message)
        log("oppo推送内容${message?.content}")
    }

}
