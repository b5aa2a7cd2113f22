/*
 * Push endpoints, message type codes and shared registration state for the unified push module.
 */
package com.welvodor.unifiedpush

const val DEFAULT_SERVER_URL = "https://pushtest.example:6061"
const val DEFAULT_WS_URL = "wss://pushtest.example:6061/wss"

// 消息类型
const val HAND_SHAKE = 1// 握手
const val KICK_OFF = 2// 踢下线
const val SERVER_TO_NOTIFICATION = 3 // 服务端向三方推送
const val RECEIVE = 1 //接收消息
const val SEND = 0 //发送消息
const val CLIENT_REPLAY = 3 //客户端回应服务器给服务端

const val VERSION_INT = 1 //客户端版本

/**
 * Mutable top-level values held only in process memory, so they reset whenever the process
 * restarts.
 */
var globalToken: String? = null
var regID:String? = null
var thirdRegID:String? = null
const val MAX_RETRY_COUNT = 5
