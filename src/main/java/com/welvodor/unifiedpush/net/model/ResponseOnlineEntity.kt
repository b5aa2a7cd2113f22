package com.welvodor.unifiedpush.net.model

/**
 * Adds no members and only fixes the BaseModel type argument to Data3.
 */
class ResponseOnlineEntity : BaseModel<Data3>()
