package com.welvodor.unifiedpush.net.model

/**
 * Adds no members and only fixes the BaseModel type argument to Data2.
 */
class ResponseNegotiateChannelEntity : BaseModel<Data2>()
