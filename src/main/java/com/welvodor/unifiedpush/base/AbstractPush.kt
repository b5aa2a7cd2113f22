/*
 * Delivers push payloads to registered MessageCallback listeners and wraps the backend calls of a
 * push channel. Listeners live in a companion list shared by all instances.
 * notifyManufacturerLauncherData and notify each submit a job to a two-thread pool; the job spins
 * until at least one listener is registered, then dispatches to every listener. A payload with an
 * app_other_setting object goes to onJump with its type and value, and any other payload goes to
 * onReceive. Most suspend methods run RetrofitClient requests on the IO dispatcher, and three of
 * them reduce the reply to a Boolean by comparing its code with Success.
 */
package com.welvodor.unifiedpush.base

import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.welvodor.unifiedpush.UPush
import com.welvodor.unifiedpush.callback.IPushInitCallback
import com.welvodor.unifiedpush.callback.MessageCallback
import com.welvodor.unifiedpush.net.RetrofitClient
import com.welvodor.unifiedpush.net.Success
import com.welvodor.unifiedpush.net.model.PushMsgEntity
import com.welvodor.unifiedpush.net.model.ResponseAppTokenEntity
import com.welvodor.unifiedpush.net.model.ResponseNegotiateChannelEntity
import com.welvodor.unifiedpush.net.model.ResponseOnlineEntity
import com.welvodor.unifiedpush.utils.log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * State kept in the companion object is shared, so every subclass instance sees the same listeners
 * and pending jobs.
 */
abstract class AbstractPush {

    fun notifyManufacturerLauncherData() {
        if (launcherDataJob != null) {
            // Cancelling with interruption is what lets the old job leave its wait loop, so only
            // the newest launcher dispatch is kept waiting.
            if (!launcherDataJob!!.isCancelled || !launcherDataJob!!.isDone){
                launcherDataJob!!.cancel(true)
            }
        }
        launcherDataJob = checkDataThread.submit {
            //等待注册回调
            while (true) {
                if (messageCallbacks.size > 0)
                    break
                // A cancelled dispatch ends here, so stale data is never delivered.
                if (Thread.currentThread().isInterrupted)
                    return@submit
            }
            messageCallbacks.forEach { call ->
                UPush.channelData?.run {
                    if (this.isEmpty()) {
                        call.onReceive()
                    } else {
                        // The listener gets the payload without its app_other_setting entry. For
                        // example, {"k":"v","app_other_setting":{"type":2,"value":"x"}} leads to
                        // onJump(2, "x", {k=v}).
                        val mapData = UPush.channelData?.let { toMap(it, false) }
                        val otherSettingData = UPush.channelData?.let { appOtherSettingToMap(it) }
                        otherSettingData?.run {
                            // Gson reads untyped JSON numbers as Double, so 2.0 is turned back
                            // into 2. A type that is not a number makes the cast throw inside the
                            // job.
                            val type = this["type"].let { if (it is Double) it.toInt() else it as Int}
                            val value = this["value"] as String
                            call.onJump(type, value,mapData)
                        }?:run {
                            call.onReceive(-1, mapData)
                        }
                    }
                }?:run {
                    call.onReceive()
                }
            }

            // This is cleared only after every listener has been served, so a later call finds
            // null and sends a plain onReceive().
            UPush.channelData = null
        }
    }

    fun clearCallbacks() {
        messageCallbacks.clear()
    }

    suspend fun negotiateChannel(): ResponseNegotiateChannelEntity = withContext(Dispatchers.IO){
        return@withContext RetrofitClient.negotiateChannel()
    }

    suspend fun requestToken(): ResponseAppTokenEntity = withContext(Dispatchers.IO){
        return@withContext RetrofitClient.requestAppToken()
    }

    suspend fun deviceOnline(token: String, isManufacture: Boolean = true): ResponseOnlineEntity = withContext(Dispatchers.IO){
        return@withContext RetrofitClient.online(token)
    }

    suspend fun deviceOffline(): Boolean = withContext(Dispatchers.IO){
        // Returns true only when the reply code equals Success.
        return@withContext RetrofitClient.offline2().code == Success
    }

    /**
     * 打开websocket服务
     */
    suspend fun openWsServer() {
        // Unlike the other requests, this one does not switch to the IO dispatcher, so it runs on
        // the caller's context.
        RetrofitClient.createWebSocketClient()
    }

    suspend fun setUAlias(regID: String, alias: String): Boolean = withContext(Dispatchers.IO) {
        val data = RetrofitClient.setUAlias(regID, alias)
        return@withContext data.code == Success
    }

    suspend fun setUTag(regIds: Array<String>, tag: String): Boolean = withContext(Dispatchers.IO) {
        val data = RetrofitClient.setUTag(regIds, tag)
        return@withContext data.code == Success
    }

    fun registerCallback(callback: MessageCallback) {
        // A duplicate registration is ignored, so a listener is called only once per payload.
        if (!messageCallbacks.contains(callback)) {
            log("添加回调$callback")
            messageCallbacks.add(callback)
        }
    }

    fun removeCallback(callback: MessageCallback) {
        messageCallbacks.remove(callback)
    }

    /**
     * Parses the JSON into an ordered map. When the flag is false, the app_other_setting entry is
     * dropped. Nested objects stay LinkedTreeMap instances and numbers become Double.
     */
    private fun toMap(json: String, containOtherSettingData: Boolean = true): Map<String, Any?> {
        val mapCore = gson.fromJson(json, LinkedTreeMap::class.java) as LinkedTreeMap<String, Any?>
        if (!containOtherSettingData) {
            mapCore.remove("app_other_setting")
        }
        return mapCore.toMap()
    }

    private fun appOtherSettingToMap(json: String): Map<String, Any?>? {
        val mapCore = gson.fromJson(json, LinkedTreeMap::class.java) as LinkedTreeMap<String, Any?>
        // Returns null both when the key is absent and when its value is JSON null, which sends
        // the caller to onReceive(-1, data).
        return if (mapCore["app_other_setting"] == null) null else {
            val data = mapCore["app_other_setting"] as LinkedTreeMap<String, Any?>
            data.toMap()
        }
    }

    companion object {
        /**
         * CopyOnWriteArrayList lets forEach walk a snapshot while other threads register or remove
         * listeners.
         */
        val messageCallbacks: MutableList<MessageCallback> = CopyOnWriteArrayList()

        private var launcherDataJob: Future<*>? = null
        private var notifyJob: Future<*>? = null
        /**
         * The pool has two threads, so a waiting launcher job and a waiting notify job can spin at
         * the same time.
         */
        private val checkDataThread = Executors.newFixedThreadPool(2)
        val gson = Gson()
        var isBindService = false

        /**
         * Uses the same cancel, wait and dispatch steps as notifyManufacturerLauncherData, but the
         * payload comes from the additional field of msg and the caller's type is passed on to
         * onReceive.
         */
        fun notify(type: Int, msg: String) {
            if (notifyJob != null) {
                if (!notifyJob!!.isCancelled || !notifyJob!!.isDone){
                    notifyJob!!.cancel(true)
                }
            }
            notifyJob = checkDataThread.submit {
                //等待注册回调
                while (true) {
                    if (messageCallbacks.size > 0)
                        break
                    if (Thread.currentThread().isInterrupted)
                        return@submit
                }
                messageCallbacks.forEach { call ->
                    val mapData = gson.fromJson(msg, PushMsgEntity::class.java).additional
                    mapData?.run {
                        val mapCore = this as LinkedTreeMap<String, Any?>
                        val otherSettingData = mapCore["app_other_setting"] as LinkedTreeMap<String, Any?>?
                        if (otherSettingData != null) {
                            val otherType = otherSettingData["type"].let { if (it is Double) it.toInt() else it as Int}
                            val otherValue = otherSettingData["value"] as String
                            mapCore.remove("app_other_setting")
                            call.onJump(otherType, otherValue, mapCore)
                            // Skips onReceive for this listener only; the loop goes on with the
                            // next one.
                            return@forEach
                        }

                        call.onReceive(type, mapCore)
                    }?:run {
                        // A message without an additional field yields a bare onReceive().
                        call.onReceive()
                    }
                }
            }
        }
    }

    var isNeedAsyncInit = false
    var asyncCallback: IPushInitCallback? = null

}
