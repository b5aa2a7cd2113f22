/*
 * Shared helpers for the push layer that decide which vendor's meta-data keys apply to the device.
 * init stores the Application and reads the manifest meta-data Bundle. It also registers lifecycle
 * callbacks that keep a count of live activities. The brand functions at the bottom classify the
 * device, and getKey and getSecret pick their meta-data entries from that result on every call.
 * Both application and metadata are lateinit, so init must run before anything that reads them.
 * Other helpers build an AES-encrypted hex string from a timestamp and UPush.appSecret, and check
 * foreground state, EMUI version and DNS reachability.
 */
package com.welvodor.unifiedpush.utils

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import com.heytap.msp.push.HeytapPushManager
import com.vivo.push.PushClient
import com.welvodor.unifiedpush.UPush
import com.xiaomi.mipush.sdk.MiPushClient
import java.net.InetAddress
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object Utils {
    lateinit var application: Application
    /**
     * Holds the manifest meta-data read by init; every getValue, getKey, getSecret and contains*
     * call reads from it.
     */
    private lateinit var metadata: Bundle
    fun init(application: Application) {
        this.application = application
        //提取meta元数据信息
        metadata = application.packageManager
            .getApplicationInfo(application.packageName, PackageManager.GET_META_DATA).metaData
        application.registerActivityLifecycleCallbacks(object :
            Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Activities whose class name contains the mipush SDK package are not counted, so
                // the count covers only the app's other activities.
                if (!activity.componentName.className.contains("com.xiaomi.mipush.sdk")) {
                    taskActivityCounts.incrementAndGet()
                    log("当前activity进入${activity.componentName.className}")
                }
            }

            override fun onActivityStarted(activity: Activity) {
            }

            override fun onActivityResumed(activity: Activity) {
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityDestroyed(activity: Activity) {
                // Uses the same class-name filter as onActivityCreated, so each counted creation
                // has a matching decrement.
                if (!activity.componentName.className.contains("com.xiaomi.mipush.sdk")) {
                    taskActivityCounts.decrementAndGet()
                    log("当前activity移除${activity.componentName.className}")
                }
            }
        })
    }

    /**
     * Each non-excluded activity adds one when it is created and removes one when it is destroyed;
     * two live activities give 2, and it returns to 0 once both are destroyed.
     */
    internal val taskActivityCounts = AtomicInteger(0)

    /**
     * Returns the application's icon resource id.
     */
    fun getAppIcon(
    ): Int {
        // The `!!` throws NullPointerException if the package info has no applicationInfo.
        return application.packageManager.getPackageInfo(application.packageName, 0).applicationInfo!!.icon
    }

    fun getAndroidID(): String {
        return android.provider.Settings.System.getString(
            application.contentResolver,
            android.provider.Settings.Secure.ANDROID_ID
        )
    }

    //返回各个厂商对应的key
    fun getKey(): String {
        // Xiaomi and OTHERS both fall to the else branch and read XIAOMI_PUSH_APP_ID; a missing
        // entry makes `!!` throw NullPointerException.
        return when (getPhoneBrandIndex()) {
            PhoneBrand.HUAWEI -> getValue("HUAWEI_PUSH_ID")!!
            PhoneBrand.VIVO -> getValue("VIVO_PUSH_KEY")!!
            PhoneBrand.OPPO -> getValue("OPPO_PUSH_KEY")!!
            else -> getValue("XIAOMI_PUSH_APP_ID")!!
        }
    }

    fun getSecret(): String {
        // Only VIVO and OPPO have their own entries; every other brand, Huawei included, reads
        // XIAOMI_PUSH_APP_KEY.
        return when (getPhoneBrandIndex()) {
            PhoneBrand.VIVO -> getValue("VIVO_PUSH_ID")!!
            PhoneBrand.OPPO -> getValue("OPPO_PUSH_SECRET")!!
            else -> getValue("XIAOMI_PUSH_APP_KEY")!!
        }
    }

    fun getAppKey(): String {
        return getValue("APP_KEY")!!
    }

    fun getAppSecret(): String {
        return getValue("APP_SECRET")!!
    }

    /**
     * Checks only that both keys are present, not that their values are non-empty.
     */
    fun containsMIPush(): Boolean {
        return metadata.containsKey("XIAOMI_PUSH_APP_ID") &&
                metadata.containsKey("XIAOMI_PUSH_APP_KEY")
    }

    fun containsHWPush(): Boolean {
        return metadata.containsKey("HUAWEI_PUSH_ID")
    }

    /**
     * Throws NullPointerException when the key is absent, so callers can check containsHWPush
     * first.
     */
    fun getHwPushKey(): String {
        return metadata.getString("HUAWEI_PUSH_ID")!!
    }

    fun containsOPPOPush(): Boolean {
        return metadata.containsKey("OPPO_PUSH_KEY") &&
                metadata.containsKey("OPPO_PUSH_SECRET")
    }

    fun containsVIVOPush(): Boolean {
        return metadata.containsKey("VIVO_PUSH_KEY") && metadata.containsKey("VIVO_PUSH_ID")
    }

    /**
     * Takes the timestamp rather than using the device clock, so the caller chooses the value to
     * encrypt, such as getTimestampWithSeconds().
     */
    fun getSecret(timestamp: Long): String {
        return encrypt(timestamp)
    }

    private fun encrypt(timestamp: Long): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        return ByteUtil.byte2HexStr(
            cipher.run {
                // The 16-byte MD5 digest becomes a 32-character hex string, and its 32 ASCII bytes
                // form a 256-bit AES key.
                val raw = getMd5(UPush.appSecret!!).toByteArray()
                val skeySpec =
                    SecretKeySpec(raw, "AES")
                // The IV is the first 16 bytes of that key, so a given appSecret and timestamp
                // always produce the same output.
                val iv = IvParameterSpec(raw.copyOfRange(0, 16)) // 使用CBC模式，需要一个向量iv，可增加加密算法的强度
                init(Cipher.ENCRYPT_MODE, skeySpec, iv)
                // The timestamp is encrypted as decimal text; a 10-digit value is 10 bytes, which
                // padding fills out to one 16-byte block.
                doFinal(timestamp.toString().toByteArray())
            })
    }

    /**
     * Returns the MD5 digest of the string's bytes as 32 lowercase hex characters.
     */
    private fun getMd5(value: String): String {
        //MD5加密
        val md5 = MessageDigest.getInstance("md5")
        md5.update(value.toByteArray())
        val m = md5.digest()//加密
        //转换为16进制
        val sb: StringBuffer = StringBuffer()
        var tmp: Int
        for (b in m) {
            tmp = b.toInt()
            // Kotlin bytes are signed, so adding 256 maps -1 to 255, which gives "ff".
            if (tmp < 0) {
                tmp += 256
            }
            // Pads values under 16 to two digits, so 10 becomes "0a" instead of "a" and the result
            // stays 32 characters.
            if (tmp < 16) { //少于一位数字,补0
                sb.append("0")
            }
            sb.append(Integer.toHexString(tmp))
        }
        return sb.toString()
    }

    private fun getValue(key: String): String? {
        return metadata.getString(key)
    }

    /**
     * 判断应用是否在前台运行
     */
    fun isAppOnForeground(
        application: Context
    ): Boolean {
        // Returns a list of application processes that are running on the
        // device

        var isOnForeground = false
        val activityManager: ActivityManager =
            application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val appProcesses =
            activityManager.runningAppProcesses
        val packageName = application.packageName
        // Only the process whose name equals the package name is checked; if none matches, the
        // result stays false.
        for (appProcess in appProcesses) {
            if (appProcess.processName == packageName) {
                isOnForeground =
                    appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                // Both foreground and visible importance count as being in the foreground.
                isOnForeground =
                    isOnForeground || appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                break
            }
        }
        if (activityManager.getRunningTasks(1).size > 0) {
            val cn = activityManager.getRunningTasks(1)[0].topActivity!!
            val currentPackageName = cn.packageName
        }
        return isOnForeground
    }

    /**
     * 检查EMUI版本
     *
     * @return emui版本号
     */
    fun getEmuiVersion(): String? {
        var emuiVersion: String? = null
        try {
            val classId = "android.os.SystemProperties"
            val paramTypes = arrayOfNulls<Class<*>>(1)
            paramTypes[0] = String::class.java

            // Reads the system property through reflection on
            // android.os.SystemProperties.get(String); the call is static, so the object passed to
            // invoke does not affect the result.
            val systemProperties = Class.forName(classId)
            val emuiGet = systemProperties.getDeclaredMethod("get", *paramTypes)
            val emuiObjects = arrayOfNulls<Any>(1)
            emuiObjects[0] = "ro.build.version.emui"
            emuiVersion = emuiGet.invoke(systemProperties, *emuiObjects) as String
            log("get EMUI version is:$emuiVersion")
        } catch (e: ClassNotFoundException) {
            log(" getEmuiVersion wrong, ClassNotFoundException")
        } catch (e: LinkageError) {
            log(" getEmuiVersion wrong, LinkageError")
        } catch (e: NoSuchMethodException) {
            log(" getEmuiVersion wrong, NoSuchMethodException")
        } catch (e: NullPointerException) {
            log(" getEmuiVersion wrong, NullPointerException")
        } catch (e: Exception) {
            // Any failure leaves emuiVersion null, so the method returns null and does not throw.
            log(" getEmuiVersion wrong")
        }
        // An empty version counts as no EMUI
        return if (!TextUtils.isEmpty(emuiVersion)) emuiVersion else null
    }

    /**
     * 判断网络是否可用
     */
    fun netWorkIsAvailable(): Boolean {
        // Passing null makes isAvailableByDns use its default host.
        return isAvailableByDns(null)
    }

    /**
     * 根据DNS获取网络状态
     */
    private fun isAvailableByDns(domain: String?): Boolean {
        var domain = domain
        // A null or empty domain is replaced by the fixed default host.
        if (TextUtils.isEmpty(domain)) {
            domain = "www.baidu.com"
        }
        // getByName performs a blocking DNS lookup, and a failed resolution returns false from the
        // whole method.
        var inetAddress = try {
            InetAddress.getByName(domain)
        } catch (e: UnknownHostException) {
            e.printStackTrace()
            return false
        }
        return inetAddress != null
    }
}

fun log(content: String, tag: String = "UPush") {
    // Logging is disabled.
}

fun Int.toChannelNo(): PhoneBrand {
    // Values 3, 4, 1 and 8 map to VIVO, OPPO, HUAWEI and OTHERS; any other value, 2 included,
    // yields OTHERS.
    return if (this == PhoneBrand.VIVO.channelNo) PhoneBrand.VIVO else if (this == PhoneBrand.OPPO.channelNo) PhoneBrand.OPPO else if (this == PhoneBrand.HUAWEI.channelNo) PhoneBrand.HUAWEI else if (this == PhoneBrand.OTHERS.channelNo) PhoneBrand.OTHERS else PhoneBrand.OTHERS
}

/**
 * Build.BRAND is compared with these entries exactly and with case sensitivity.
 */
private val HWBrand = arrayOf("HONOR","huawei", "HUAWEI")

fun isHW(): Boolean {
    val manufacturer = Build.BRAND
    for (i in HWBrand)
        if (i == manufacturer)
            return true
    // A device whose brand does not match, such as "Honor", still counts as Huawei if it reports a
    // non-empty EMUI version.
    if (!Utils.getEmuiVersion().isNullOrEmpty())
        return true
    return false
}

private val MIBrand = arrayOf("xiaomi", "Xiaomi", "Redmi")

fun isMI(): Boolean {
    val manufacturer = Build.BRAND
    for (i in MIBrand)
        if (i == manufacturer)
            return true
    // A brand that is not in the list defers to the Xiaomi SDK's own check, which needs init to
    // have set application.
    return MiPushClient.shouldUseMIUIPush(Utils.application)
}

internal fun getTimestampWithSeconds(): Long {
    // Integer division drops the milliseconds, so 1234567 ms becomes 1234 s.
    return System.currentTimeMillis() / 1000
}

private const val OPPO = "OPPO"
private const val VIVO = "vivo"
private fun getPhoneBrand(): String {
    return Build.BRAND
}

fun getPhoneBrandIndex(): PhoneBrand {
    // The checks run in a fixed order and the first match wins, so a device that passes both the
    // Huawei and OPPO checks is reported as HUAWEI.
    if (isHW()) {
        return PhoneBrand.HUAWEI
    } else if (isMI()) {
        return PhoneBrand.XIAOMI
    } else if (getPhoneBrand() == OPPO || HeytapPushManager.isSupportPush(Utils.application)) {
        return PhoneBrand.OPPO
    } else if (getPhoneBrand() == VIVO || PushClient.getInstance(Utils.application)
            .isSupport
    ) {
        return PhoneBrand.VIVO
    } else {
        return PhoneBrand.OTHERS

    }
}
