/*
 * Receives vivo push events (pass-through messages, notification clicks and registration ids) and,
 * for each, runs the base receiver's handling before logging which event arrived; payloads
 * themselves are not logged.
 */
package com.welvodor.unifiedpush.channel.vivo.service

import android.content.Context
import com.welvodor.unifiedpush.utils.log
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.model.UnvarnishedMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

class VIVOReceiverService : OpenClientPushMessageReceiver() {

    override fun onTransmissionMessage(context: Context?, unvarnishedMessage: UnvarnishedMessage?) {
        super.onTransmissionMessage(context, unvarnishedMessage)
        log("vivo传输消息:onTransmissionMessage")
    }

    override fun onNotificationMessageClicked(context: Context?, msg: UPSNotificationMessage?) {
        super.onNotificationMessageClicked(context, msg)
        log("vivo传输消息:onNotificationMessageClicked")
    }

    /**
     * The new regId is only logged here; it is not passed to any callback in this class.
     */
    override fun onReceiveRegId(context: Context?, regId: String?) {
        super.onReceiveRegId(context, regId)
        log("vivo传输消息:onReceiveRegId")
    }
}
