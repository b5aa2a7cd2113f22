/*
 * Exposes vivo's CommandClientService under this package, adding no behaviour of its own.
 */
package com.welvodor.unifiedpush.channel.vivo.service

import com.vivo.push.sdk.service.CommandClientService

class VIVOPushMessageService : CommandClientService()
