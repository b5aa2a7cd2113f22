/*
 * Holds the channel_no returned when a channel is negotiated.
 */
package com.welvodor.unifiedpush.net.model

data class NegotiateChannelData(
    val channel_no: Int
)
