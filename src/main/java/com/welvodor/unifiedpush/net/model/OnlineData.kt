/*
 * Holds a single reg_id string; Gson maps the snake_case field names to JSON keys.
 */
package com.welvodor.unifiedpush.net.model

data class OnlineData(
    val reg_id: String
)
