/*
 * Request body pairing one reg_id with an alias string.
 */
package com.welvodor.unifiedpush.net.model

data class RequestSetAliasEntity(
    var reg_id: String,
    var alias: String
)
