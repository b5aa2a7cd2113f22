/*
 * Request body for offline2; Gson uses the field names as written, device_Code included.
 */
package com.welvodor.unifiedpush.net.model

data class RequestOffline2Entity(
    var reg_id: String,
    var app_key: String,
    var timestamp: String,
    var secret: String,
    var device_Code: String
)
