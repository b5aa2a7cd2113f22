package com.welvodor.unifiedpush.net.model

/**
 * Holds the app token the server issues; property names are kept in snake_case.
 */
data class AppTokenData(
    val token: String
)
