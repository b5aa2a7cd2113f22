/*
 * Request body for negotiateChannel, serialized by Gson as channel_no and configured.
 */
package com.welvodor.unifiedpush.net.model

data class RequestNegotiateEntity(
    var channel_no: Int,
    var configured: Boolean
)
