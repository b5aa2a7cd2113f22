package com.welvodor.unifiedpush.base

import com.welvodor.unifiedpush.net.model.ResponseOnlineEntity

/**
 * description: 推送相关操作接口
 */
interface IPushOperation {

    /**
     * SDK初始化
     */
    suspend fun initPush(): String?


    /**
     * 设置别名
     */
    fun setAlias(alias:String)

    /**
     * 设置标签
     */
    fun setTag(tag:String)

    /**
     * 开启push服务
     */
    fun openPush()

    /**
     * 关闭push服务
     */
    fun closePush()

    /**
     * 云端注册
     */
    suspend fun online(token:String):ResponseOnlineEntity?

    /**
     * 会话下线,下线后将无法接受推送
     */
    suspend fun offline():Boolean

    /**
     * 取消注册,再次注册将获得一个新的token
     */
    suspend fun unRegister()
}
