package com.welvodor.unifiedpush.net

/**
 * Timeout in milliseconds: 30 * 1000 = 30000, i.e. 30 seconds.
 */
const val Connect_TimeOut = 30 * 1000L
/**
 * Result code that denotes success.
 */
const val Success = 0
