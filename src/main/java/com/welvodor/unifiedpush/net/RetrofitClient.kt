/*
 * Holds the HTTP layer for the push server. A lazily built OkHttp client adds the token header and
 * logs each exchange. init binds Retrofit to the server URL and creates RequestService. Each
 * suspend wrapper serializes a request model with Gson into a JSON body, calls the service and
 * turns any exception into a response with code -1. The wrappers read shared global state:
 * UPush.appKey, UPush.deviceToken, regID and globalToken. init must run first, since every wrapper
 * dereferences service with !!, and that exception is caught and reported as -1.
 */
package com.welvodor.unifiedpush.net

import com.google.gson.Gson
import com.welvodor.unifiedpush.UPush
import com.welvodor.unifiedpush.globalToken
import com.welvodor.unifiedpush.net.api.RequestService
import com.welvodor.unifiedpush.net.model.BaseModel
import com.welvodor.unifiedpush.net.model.RequestNegotiateEntity
import com.welvodor.unifiedpush.net.model.RequestOffline2Entity
import com.welvodor.unifiedpush.net.model.RequestOfflineEntity
import com.welvodor.unifiedpush.net.model.RequestOnlineEntity
import com.welvodor.unifiedpush.net.model.RequestSetAliasEntity
import com.welvodor.unifiedpush.net.model.RequestSetTagEntity
import com.welvodor.unifiedpush.net.model.ResponseAppTokenEntity
import com.welvodor.unifiedpush.net.model.ResponseNegotiateChannelEntity
import com.welvodor.unifiedpush.net.model.ResponseOnlineEntity
import com.welvodor.unifiedpush.regID
import com.welvodor.unifiedpush.utils.Utils
import com.welvodor.unifiedpush.utils.getPhoneBrandIndex
import com.welvodor.unifiedpush.utils.getTimestampWithSeconds
import com.welvodor.unifiedpush.utils.log
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.nio.charset.Charset
import java.nio.charset.UnsupportedCharsetException
import java.util.concurrent.TimeUnit

/**
 * 30 * 1000L = 30000 ms, used as the connect, read and write timeout of both clients built here.
 */
const val Connect_TimeOut = 30 * 1000L
/**
 * Result code meaning success; the fallback responses built below use -1 instead.
 */
const val Success = 0

object RetrofitClient {

    /**
     * Built on first access, which is normally inside init. Interceptors run in the order added,
     * so the token header is already on the request when the logging interceptor sees it.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    var request = chain.request()
                    // The header is added only when globalToken is set, so calls made before a
                    // token is stored go without it.
                    if (globalToken != null) {
                        // newBuilder keeps the method and body unchanged and only appends the
                        // token header.
                        request = request.newBuilder()
                            .addHeader("token", globalToken!!)
                            .method(request.method, request.body)
                            .build()
                    }
                    return chain.proceed(request)
                }
            })
            .addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val request = chain.request()
                    // The request is sent first so the log line can carry the response code next
                    // to the request details.
                    val response = chain.proceed(request)
                    //log requestBody
                    val requestBody = request.body
                    var str: String?
                    // the token header is kept out of the log
                    val headers = request.headers.newBuilder().removeAll("token").build()

                    // Only form bodies are logged field by field. The wrappers here send JSON
                    // RequestBody objects, which take the else branch, and that branch prints the
                    // body object's toString rather than its content.
                    if (request.method == "POST" && requestBody is FormBody) {
                        // 仅以post表单提交方式提交数据时读取d数据
                        val builder = StringBuilder()
                        for (i in 0 until requestBody.size) {
                            builder.append(
                                requestBody.encodedName(i) + "=" + requestBody.encodedValue(i) + ","
                            )
                        }
                        if (builder.isNotEmpty()) {
                            // Drops the trailing comma, e.g. "a=1,b=2," becomes "a=1,b=2". An
                            // empty form leaves the builder empty and skips this step.
                            builder.delete(builder.length - 1, builder.length)
                        }
                        str = ("code=" + response.code + "|method=" + request.method
                                + "|url=" + request.url + "\nheaders:"
                                + headers.toMultimap() + "\npost请求体:{" + builder + "}")
                        log(str)
                    } else {
                        str = ("code=" + response.code + "|method=" + request.method
                                + "|url=" + request.url + "\nheaders:"
                                + headers + "\nbody:" + request.body)
                        log(str)
                    }
                    //log data
                    val responseBody = response.body
                    val contentLength = responseBody!!.contentLength()
                    val source = responseBody.source()
                    // Buffers the whole response body so it can be read here without consuming the
                    // stream the Gson converter reads afterwards.
                    source.request(Long.MAX_VALUE) // Buffer the entire body.
                    val buffer = source.buffer
                    var charset =
                        Charset.defaultCharset()
                    val contentType = responseBody.contentType()
                    if (contentType != null) {
                        try {
                            // Uses the charset from the Content-Type, falling back to the platform
                            // default when none is declared.
                            charset = contentType.charset(Charset.defaultCharset())
                        } catch (e: UnsupportedCharsetException) {
                            // An unsupported charset returns the response without logging its
                            // body.
                            return response
                        }
                    }
                    // Skips only a known-empty body. An unknown length (-1) is still read and
                    // logged.
                    if (contentLength != 0L) {
                        // clone reads a copy, leaving the buffered bytes intact for the converter.
                        val result = buffer.clone().readString(charset)
                        log(result)
                    }
                    return response
                }
            })
            .connectTimeout(Connect_TimeOut, TimeUnit.MILLISECONDS)
            .readTimeout(Connect_TimeOut, TimeUnit.MILLISECONDS)
            .writeTimeout(Connect_TimeOut, TimeUnit.MILLISECONDS)
            .build()
    }

    /**
     * Both stay null until init runs; init may be called again to rebuild them with a new URL.
     */
    private var retrofit: Retrofit? = null
    private var service: RequestService? = null

    fun init() {
        retrofit = Retrofit.Builder()
            .baseUrl(UPush.serverUrl ?: "https://push-server.example:6061")
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
        service = retrofit?.create(RequestService::class.java)
    }


    /**
     * 获取AppToken
     *
     */
    suspend
    fun requestAppToken(): ResponseAppTokenEntity {
        // Computed once so the timestamp query parameter and the secret derived from it match.
        val timestampWithSeconds = getTimestampWithSeconds()
        return try {
            // UPush.appKey!! throwing inside try is caught like a network failure and yields code
            // -1.
            service!!.requestAppToken(
                UPush.appKey!!,
                timestampWithSeconds,
                Utils.getSecret(timestampWithSeconds),
                UPush.deviceToken
            )
        } catch (e: Exception) {
            e.printStackTrace()
            // Callers detect failure by code -1; no exception escapes this method.
            ResponseAppTokenEntity().also { it.code = -1 }
        }
    }

    suspend
    fun negotiateChannel(): ResponseNegotiateChannelEntity {
        return try {
            // Sends the channelNo of the detected phone brand with configured fixed to true.
            val json = Gson().toJson(RequestNegotiateEntity(getPhoneBrandIndex().channelNo, true))
            val requestBody = json.toRequestBody("application/json".toMediaType())
            service!!.negotiateChannel(requestBody)
        } catch (e: Exception) {
            e.printStackTrace()
            ResponseNegotiateChannelEntity().also { it.code = -1 }
        }
    }

    suspend
    fun online(token: String): ResponseOnlineEntity {
        return try {
            val json = Gson().toJson(
                RequestOnlineEntity(
                    UPush.deviceToken, token, getPhoneBrandIndex().channelNo
                )
            )
            val requestBody = json.toRequestBody("application/json".toMediaType())
            service!!.online(requestBody)
        } catch (e: Exception) {
            e.printStackTrace()
            ResponseOnlineEntity().also { it.code = -1 }
        }
    }


    suspend
    fun offline(): BaseModel<Any> {
        return try {
            // A null regID throws inside try, so the result is code -1 with the exception message.
            val json = Gson().toJson(RequestOfflineEntity(regID!!))
            val requestBody = json.toRequestBody("application/json".toMediaType())
            service!!.offline(requestBody)
        } catch (e: Exception) {
            e.printStackTrace()
            BaseModel<Any>().also {
                it.code = -1
                // Unlike requestAppToken, negotiateChannel and online, the failure here also
                // carries e.message in msg.
                it.msg = e.message
            }
        }
    }


    suspend
    fun offline2(): BaseModel<Any> {
        val timestampWithSeconds = getTimestampWithSeconds()
        return try {
            // The same seconds value is sent as a string and used to derive the secret, so the two
            // stay consistent.
            val cmd = timestampWithSeconds.toString()
            val json = Gson().toJson(
                RequestOffline2Entity(
                    regID!!,
                    UPush.appKey!!,
                    cmd,
                    Utils.getSecret(timestampWithSeconds),
                    UPush.deviceToken
                )
            )
            val requestBody = json.toRequestBody("application/json".toMediaType())
            service!!.offline2(requestBody)
        } catch (e: Exception) {
            e.printStackTrace()
            BaseModel<Any>().also {
                it.code = -1
                it.msg = e.message
            }
        }
    }


    suspend
    fun setUAlias(regId: String, alias: String): BaseModel<Any> {
        return try {
            val json = Gson().toJson(RequestSetAliasEntity(regId, alias))
            val requestBody = json.toRequestBody("application/json".toMediaType())
            service!!.setUAlias(requestBody)
        } catch (e: Exception) {
            e.printStackTrace()
            BaseModel<Any>().also {
                it.code = -1
                it.msg = e.message
            }
        }
    }

    suspend
    /**
     * All ids in regIDs are sent with one tag in a single request.
     */
    fun setUTag(regIDs: Array<String>, tag: String): BaseModel<Any> {
        return try {
            val json = Gson().toJson(RequestSetTagEntity(regIDs, tag))
            val requestBody = json.toRequestBody("application/json".toMediaType())
            service!!.setUTag(requestBody)
        } catch (e: Exception) {
            e.printStackTrace()
            BaseModel<Any>().also {
                it.code = -1
                it.msg = e.message
            }
        }
    }

    private var wsClient: OkHttpClient? = null
    fun createWebSocketClient(): OkHttpClient {
        if (wsClient != null) return wsClient!!

        // A separate client from okHttpClient, with no interceptors, retries on connection failure
        // and pings every 30000 ms to keep a websocket connection alive.
        return OkHttpClient.Builder()
            .connectTimeout(Connect_TimeOut, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .readTimeout(Connect_TimeOut, TimeUnit.MILLISECONDS)
            .writeTimeout(Connect_TimeOut, TimeUnit.MILLISECONDS)
            .pingInterval(30000, TimeUnit.MILLISECONDS)
            .build()
    }

}
