/*
 * Singleton that obtains a device location fix and turns coordinates into address text. init adds
 * a headless PermissionFragment. start then checks location permissions, requests them through
 * that fragment when needed, replies to Flutter with the outcome and starts a location client. The
 * client's listener writes longitude, latitude and geographicalPosition into the object's shared
 * state, and getCoordinate and getCoordinateFlow read that state. It stops itself after a usable
 * fix, after ten callbacks, or when location services are off. coordinateToAddress uses the
 * platform Geocoder, while getReverseGeocoding queries the Baidu web reverse geocoding service
 * with the manifest API key.
 */
package com.welvodor.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Geocoder
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * State lives for the whole process; the client is built from the application context, not the
 * activity.
 */
@SuppressLint("StaticFieldLeak")
object HCLocationManager {
    /**
     * A pair of 0.0 values means no fix yet; only the location listener writes these coordinates.
     */
    var longitude = 0.0
        private set
    var latitude = 0.0
        private set
    private var baiduClient: LocationClient? = null
    /**
     * Counts listener callbacks for the current client and is reset whenever a new client is
     * started.
     */
    private var listenCount = 0
    /**
     * Stays -- until some callback carries a non-empty address string.
     */
    var geographicalPosition = "--"
        private set

    /**
     * Shared key linking the fragment added by init with the lookup in start.
     */
    private const val fragmentTag = "hcFragmentTag"

    /**
     * Must run before start has to request permissions, on an activity using the same fragment
     * manager; commit is asynchronous, so the fragment is added after the current main-thread
     * task.
     */
    fun init(activity: Activity) {
        activity.fragmentManager.beginTransaction().apply {
            add(PermissionFragment.getInstance(), fragmentTag)
        }.commit()
    }

    fun start(activity: Activity, result: MethodChannel.Result) {
        // 获取权限
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
        val fineLocation = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        val coarseLocation = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Either permission is enough; true is replied before any fix exists, so the caller must
        // read the coordinate later.
        if (fineLocation == PERMISSION_GRANTED || coarseLocation == PERMISSION_GRANTED) {
            // 权限获取成功
            result.success(true)
            baiduLocation(activity)
            return
        }

        // The cast is non-nullable, so this throws if init has not added the fragment to this
        // activity.
        val fragment = activity.fragmentManager.findFragmentByTag(fragmentTag) as PermissionFragment
        fragment.requestPermissions(permissions) { permissionResults ->
            // 权限判断
            val fineLocation = permissionResults[Manifest.permission.ACCESS_FINE_LOCATION]
            val coarseLocation = permissionResults[Manifest.permission.ACCESS_COARSE_LOCATION]
            if (
                (fineLocation != null && fineLocation == PERMISSION_GRANTED) ||
                (coarseLocation != null && coarseLocation == PERMISSION_GRANTED)
            ) {
                // 权限获取成功
                result.success(true)
                baiduLocation(activity)
            } else {
                // 权限获取失败
                result.success(false)
            }
        }
    }

    /**
     * Longitude comes first; before the first fix this returns 0.0,0.0.
     */
    fun getCoordinate(): String {
        return "$longitude,$latitude"
    }

    fun getCoordinateFlow(): Flow<String> {
        // Cold flow: each collector polls the shared coordinates every 200 ms, emits once after
        // the first non-zero fix, then completes; without a fix it keeps polling until the
        // collector is cancelled.
        return flow {
            while (longitude == 0.0 && latitude == 0.0) {
                // 等待返回结果
                delay(200)
            }

            emit("$longitude,$latitude")
        }
    }

    /**
     * True when either the GPS or the network provider is enabled.
     */
    fun isLocationServiceOpen(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gps =  manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val net =  manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        return gps || net
    }

    fun coordinateToAddress(
        context: Context,
        longitude: Double,
        latitude: Double,
        callback: (List<String?>) -> Unit,
    ) {
        // Results are localized for Locale.CHINA and capped at one address.
        val geocoder = Geocoder(context, Locale.CHINA)

        // Android 13 and later use the asynchronous listener overload; earlier versions block the
        // calling thread, so the callback runs before this method returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Geocoder takes latitude before longitude, the reverse of this method's parameter
            // order. The callback gets adminArea, locality and thoroughfare, each possibly null,
            // or an empty list when nothing matched.
            geocoder.getFromLocation(latitude, longitude, 1) {
                Log.d("测试", "结果：${it.size}")
                callback(
                    if (it.size > 0) listOf(it[0].adminArea, it[0].locality, it[0].thoroughfare)
                    else listOf()
                )
            }
        } else {
            val addresses = geocoder.getFromLocation(latitude, longitude, 1)
            Log.d("测试", "结果：${addresses?.size}")
            callback(
                if (addresses!!.size > 0) listOf(addresses[0].adminArea, addresses[0].locality, addresses[0].thoroughfare)
                else listOf()
            )
        }
    }

    private fun baiduLocation(context: Context) {
        // Privacy consent is set on every call, before any client is built here.
        LocationClient.setAgreePrivacy(true)

        // While a started client exists, a repeat start adds no second client or listener; a
        // stopped client is replaced with a fresh one.
        if (baiduClient != null && baiduClient!!.isStarted) {
            // 定位中
            return
        }

        baiduClient = getClient(context)
        // Gives each new client its own ten-callback budget.
        listenCount = 0
        baiduClient!!.start()
    }

    /**
     * Replies to result exactly once, with the formatted address on success or an error coded
     * NETWORK_ERROR, API_ERROR or JSON_ERROR. Coordinates go out as wgs84ll with latitude first,
     * matching the wgs84 coordinates the location client produces. A new OkHttpClient is built for
     * each call.
     */
    fun getReverseGeocoding(
        context: Context,
        latitude: Double,
        longitude: Double,
        result: MethodChannel.Result
    ) {
        // 创建 OkHttpClient 实例
        val client = OkHttpClient()
        // The callbacks run on OkHttp's threads; each reply is posted to the main thread.
        val mainHandler = Handler(Looper.getMainLooper())

        // 构建请求URL，添加查询参数
        val url = "https://api.map.baidu.com/reverse_geocoding/v3/" +
                "?ak=${getBaiduApiKey(context)}" +
                "&output=json" +
                "&coordtype=wgs84ll" +
                "&location=$latitude,$longitude"

        // 构建请求对象
        val request: Request = Request.Builder().url(url).build()

        // 异步发送请求
        client.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { result.error("NETWORK_ERROR", "请求失败: ${e.message}", null) }
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    // string() reads the whole body into memory and closes it.
                    val responseData = response.body!!.string()

                    try {
                        // 将响应数据转换为JSON对象
                        val jsonObject = JSONObject(responseData)

                        // 从JSON中提取地址信息
                        val status = jsonObject.optInt("status")
                        // A non-zero status passes the service's message text into the error.
                        if (status != 0) { // status为0表示请求成功
                            val message = jsonObject.optString("message")
                            mainHandler.post { result.error("API_ERROR", "请求失败: $message", null) }
                            return
                        }

                        // 解析结果
                        val addressResult = jsonObject.optJSONObject("result")
                        // A missing result object or missing formatted_address both yield an
                        // empty-string success rather than an error.
                        val address = addressResult?.optString("formatted_address") ?: ""
                        mainHandler.post { result.success(address) }
                    } catch (e: JSONException) {
                        mainHandler.post { result.error("JSON_ERROR", "解析JSON失败: ${e.message}", null) }
                    }
                } else {
                    // The unsuccessful body is closed before replying with the HTTP status code.
                    response.close()
                    mainHandler.post { result.error("API_ERROR", "请求失败，响应码: ${response.code}", null) }
                }
            }
        })
    }

    /**
     * Reads application meta-data from the manifest and returns an empty string when the entry is
     * absent.
     */
    fun getBaiduApiKey(context: Context): String {
        val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return appInfo.metaData.getString("com.baidu.lbsapi.API_KEY") ?: ""
    }

    /**
     * Same manifest lookup as getBaiduApiKey, for the Google key entry.
     */
    fun getGoogleApiKey(context: Context): String {
        val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return appInfo.metaData.getString("com.google.android.geo.API_KEY") ?: ""
    }

    /**
     * Builds the client but does not start it; baiduLocation starts it.
     */
    private fun getClient(context: Context): LocationClient? {
        val client = LocationClient(context.applicationContext)
        val option = LocationClientOption()
        // 设置定位模式
        /**
         * 可选的定位模式：
         * LocationMode.Device_Sensors：仅设备
         * LocationMode.Battery_Saving：低功耗
         * LocationMode.Hight_Accuracy：高精度
         */
        option.locationMode = LocationClientOption.LocationMode.Hight_Accuracy
        // 设置坐标类型（国测局经纬度坐标系：gcj02 国际标准：wgs84）
        option.coorType = "wgs84"

        // Address output is what fills location.addrStr, which feeds geographicalPosition.
        option.setIsNeedAddress(true)
        option.setIsNeedAltitude(true)
        option.setIsNeedLocationDescribe(true)
        option.setOpenGps(true)

        // With a 5000 ms span the client reports about every five seconds until the listener stops
        // it.
        option.scanSpan = 5000
        option.setIgnoreKillProcess(false)

        client.locOption = option

        client.registerLocationListener(object : BDAbstractLocationListener() {
            override fun onReceiveLocation(location: BDLocation) {
                Log.d(
                    "HCLocationManager",
                    "longitude: $longitude, latitude: $latitude, geographicalPosition: $geographicalPosition, " +
                            "current: ${location.longitude}, ${location.latitude}, ${location.addrStr}"
                )
                Log.d("HCLocationManager", "locType: ${location.locType}, locTypeDescription: ${location.locTypeDescription}")

                // Checks run in order: location services off or the callback budget spent stop the
                // client before any shared state changes.
                if (!isLocationServiceOpen(context)) {
                    client.stop()
                    return
                }

                // Post-increment lets callbacks one to ten through (the counter reads 0 to 9) and
                // stops on the eleventh.
                if (listenCount++ >= 10) {
                    client.stop()
                    return
                }

                // The address is kept even from a callback whose coordinates are rejected below.
                if (!TextUtils.isEmpty(location.addrStr)) {
                    geographicalPosition = location.addrStr
                }

                // Only longitude is tested, as a Float; a zero reading leaves the client running
                // for the next five-second report.
                if (location.longitude.toFloat() == 0F) {
                    return
                }

                // Both coordinates are written before stop, so getCoordinateFlow sees a non-zero
                // pair and emits.
                longitude = location.longitude
                latitude = location.latitude
                client.stop()
            }

            // Diagnostics are only logged and change no state.
            override fun onLocDiagnosticMessage(locType: Int, diagnosticType: Int, diagnosticMessage: String) {
                Log.d("HCLocationManager", "diagnostic: locType=$locType, type=$diagnosticType, message=$diagnosticMessage")
            }
        })

        return client
    }
}
