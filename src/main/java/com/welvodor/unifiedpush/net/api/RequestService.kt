package com.welvodor.unifiedpush.net.api

import com.welvodor.unifiedpush.net.model.BaseModel
import com.welvodor.unifiedpush.net.model.ResponseAppTokenEntity
import com.welvodor.unifiedpush.net.model.ResponseNegotiateChannelEntity
import com.welvodor.unifiedpush.net.model.ResponseOnlineEntity
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Paths start with "/", so Retrofit resolves them from the host root and drops any path in the
 * base URL. All calls are suspend and must run in a coroutine. requestAppToken sends its four
 * values as query parameters; the other endpoints take a prebuilt RequestBody.
 */
interface RequestService {


    /**
     * 客户端上线
     * @param body 移动应用上线请求
     */
    @POST("/api/center/client/online")
    suspend fun online(@Body body: RequestBody): ResponseOnlineEntity

    /**
     * 客户端下线
     * @param body 移动应用下线请求
     */
    @POST("/api/center/client/offline")
    suspend fun offline(@Body body: RequestBody): BaseModel<Any>

    /**
     * 客户端下线
     * @param body 移动应用下线请求
     */
    @POST("/api/center/client/offline2")
    suspend fun offline2(@Body body: RequestBody): BaseModel<Any>

    /**
     * 协商渠道
     * @param body 协商渠道请求参数
     */
    @POST("/api/center/client/negotiate")
    suspend fun negotiateChannel(@Body body: RequestBody): ResponseNegotiateChannelEntity


    /**
     * 申请app token
     *
     * @param appKey app的key
     * @param timestamp 时间戳
     * @param secret APP Secret
     * @param deviceCode 唯一设备id
     */
    @GET("/api/center/token/app")
    suspend fun requestAppToken(@Query("app_key") appKey: String, @Query("timestamp") timestamp: Long, @Query("secret") secret: String, @Query("device_code") deviceCode: String): ResponseAppTokenEntity


    /**
     * 用户别名绑定
     * @param body 用户别名绑定
     */
    @POST("/api/center/client/device/alias")
    suspend fun setUAlias(@Body body: RequestBody): BaseModel<Any>

    /**
     * 用户标签设定
     * @param body 用户标签设定
     */
    @POST("/api/center/client/device/tag")
    suspend fun setUTag(@Body body: RequestBody): BaseModel<Any>
}
