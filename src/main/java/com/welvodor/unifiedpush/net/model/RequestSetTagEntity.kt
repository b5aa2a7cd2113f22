/*
 * Request body applying one tag to an array of reg_ids.
 */
package com.welvodor.unifiedpush.net.model

data class RequestSetTagEntity(
    var reg_ids: Array<String>,
    var tag:String
)
