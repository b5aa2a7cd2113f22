package com.welvodor.unifiedpush.net.model

/**
 * Adds no members and only fixes the BaseModel type argument to NegotiateChannelData.
 */
class ResponseNegotiateChannelEntity : BaseModel<NegotiateChannelData>()
