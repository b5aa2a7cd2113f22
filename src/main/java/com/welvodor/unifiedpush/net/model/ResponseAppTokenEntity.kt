package com.welvodor.unifiedpush.net.model

/**
 * Adds no members and only fixes the BaseModel type argument to Data1.
 */
class ResponseAppTokenEntity : BaseModel<Data1>()
