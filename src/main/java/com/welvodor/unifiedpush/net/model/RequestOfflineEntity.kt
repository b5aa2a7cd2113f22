/*
 * Request body for offline, carrying only reg_id, which Gson serializes into JSON.
 */
package com.welvodor.unifiedpush.net.model

data class RequestOfflineEntity(
    var reg_id: String
)
