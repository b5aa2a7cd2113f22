/*
 * Utility functions for native callers: a stable device identifier, the screen-on flag, the system
 * language, Bluetooth and location state with prompts to enable them, moving the app to the
 * background, and integrity probes for root, APK hash, signing certificate and FridaCheck. Each
 * function stands alone. The only shared state is the app-private file deviceId.txt, which
 * getMobileId creates once and reads back on later calls. openBluetooth and openLocation check the
 * current state first and launch with request codes 24001 and 24002, so their results return
 * through the activity's onActivityResult.
 */
package com.welvodor.nativedata

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.res.Resources
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.WindowManager
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.security.MessageDigest
import java.util.UUID

/**
 * A null context returns "unknown". Otherwise an identifier is chosen by API level, and if that
 * yields null, a random value kept in app-private storage is used so later calls return the same
 * string.
 */
fun getMobileId(context: Context?): String {
    if (context == null) {
        return "unknown"
    }
    var deviceId: String? = null
    val telephonyService = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    // From API 29 the Android ID from secure settings is used. Below that, the hardware serial and
    // telephony device id are concatenated, but only when READ_PHONE_STATE is granted; without it
    // the result is null.
    deviceId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            if (Build.getSerial() != "unknown" || telephonyService.deviceId != null)  Build.getSerial() + telephonyService.deviceId else null
        } else {
            null
        }
    } else {
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            if (Build.SERIAL != "unknown" || telephonyService.deviceId != null)  Build.SERIAL + telephonyService.deviceId else null
        } else {
            null
        }
    }
    // The first call that reaches this fallback gets FileNotFoundException and writes a UUID, a
    // dash and System.currentTimeMillis() to deviceId.txt. Later calls read that file back as
    // UTF-8.
    if (deviceId == null) {
        deviceId = try {
            val fileInputStream = context.openFileInput("deviceId.txt")
            fileInputStream.use { it.readBytes() }.toString(Charsets.UTF_8)
        } catch (e: FileNotFoundException) {
            val guid = UUID.randomUUID().toString() + "-" + System.currentTimeMillis()
            val fileOutputStream = context.openFileOutput("deviceId.txt", Context.MODE_PRIVATE);
            fileOutputStream.use { it.write(guid.toByteArray()) };
            guid;
        }
    }
    return deviceId
}

/**
 * A null activity is ignored. The flag lives on the activity's window, so it applies only while
 * that window is shown.
 */
fun keepScreenOn(activity: Activity?,isKeep: Boolean) {
    if(activity == null) return
    if(isKeep){
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }else{
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}

fun getLocalLanguage(): String {
    // Reads the system configuration rather than the app's resources, so this is the device's
    // first preferred locale, reduced to its language code such as "en".
    return Resources.getSystem().configuration.locales[0].language
}

// 判断蓝牙是否打开
fun isBluetoothOn(): Boolean {
    // 获取蓝牙适配器
    val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

    // 判断蓝牙是否可用
    if (bluetoothAdapter == null) {
        // 设备不支持蓝牙
        return false
    } else {
        // 设备支持蓝牙
        if (bluetoothAdapter.isEnabled) {
            // 蓝牙已开启
            return true
        } else {
            // 蓝牙未开启
            return false
        }
    }
}

// 判断定位是否打开
fun isLocationOn(context: Context?): Boolean {
    if(context == null) return false
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Either provider counts, so a device with only network location enabled still returns true.
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
}

// 打开蓝牙
fun openBluetooth(activity: Activity?,permission: (permission: String, onAllowed: (allow: Boolean) -> Unit) -> Unit) {
    // Nothing happens for a null activity or when Bluetooth is already enabled.
    if(activity == null) return
    if(isBluetoothOn()) return
    val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
    // On API 31 and above, the launch depends on the caller-supplied permission callback for
    // BLUETOOTH_CONNECT. If it reports false, no request screen is shown.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
        // Android 12 及以上
        permission(Manifest.permission.BLUETOOTH_CONNECT){
            if(it){
                activity.startActivityForResult(intent, 24001)
            }
        }
    } else {
        activity.startActivityForResult(intent,24001);
    }
}

// 打开定位
fun openLocation(activity: Activity?) {
    if(activity == null) return
    // The activity doubles as the context for the check. When neither provider is on, the settings
    // screen opens with request code 24002.
    if(isLocationOn(activity)) return
    activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),24002);
}

// 设置应用后台切换
fun goBackground(activity: Activity?) {
    if(activity == null) return
    // The home intent brings up the launcher and leaves this activity in the background without
    // finishing it.
    val home = Intent(Intent.ACTION_MAIN)
    home.addCategory(Intent.CATEGORY_HOME)
    activity.startActivity(home)
}

/**
 * Returns true at the first positive result, in this order: known su file paths, a su file in any
 * PATH directory, then running su itself.
 */
fun isDeviceRooted(): Boolean {
    // 检查常见的 root 相关文件或目录
    val paths = arrayOf(
        "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
        "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/data/local/su"
    )

    for (path in paths) {
        if (File(path).exists()) return true
    }

    // 检查系统路径中是否存在 su 文件
    val su = "su"
    val pathEnv = System.getenv("PATH")

    // PATH is split on colons with trailing empty entries dropped. If PATH is unset, the single
    // empty directory makes the loop check File("", "su").
    val pathDirs = pathEnv?.let { Regex(":").split(it).dropLastWhile { dir -> dir.isEmpty() }.toTypedArray() }
        ?: arrayOf("")

    for (dir in pathDirs) {
        if (File(dir, su).exists()) return true
    }

    // 尝试执行 su 命令
    return try {
        // If exec succeeds, the spawned process is destroyed at once. Any exception, such as an
        // IOException when su can't be run, gives false.
        Runtime.getRuntime().exec(su).destroy()
        true
    } catch (e: Exception) {
        false
    }
}

/**
 * Hashes the installed APK at packageCodePath in 1024-byte chunks with SHA-256 and returns 64
 * lowercase hex characters. Returns null if the file doesn't exist.
 */
fun calculateSHA256(ctx: Context): String? {
    val apkPath = ctx.packageCodePath
    val apkFile = File(apkPath)

    if (!apkFile.exists()) {
        return null
    }

    val messageDigest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(1024)
    val fis = FileInputStream(apkPath)
    var bytesRead: Int
    while (fis.read(buffer).also { bytesRead = it } != -1) {
        messageDigest.update(buffer, 0, bytesRead)
    }

    val digest = messageDigest.digest()
    val sb: StringBuilder = StringBuilder()
    for (i in digest.indices) {
        // For a Byte, %02x formats the unsigned value with two digits, so -1 becomes "ff" and 10
        // becomes "0a".
        sb.append(String.format("%02x", digest[i]))
    }

    fis.close()

    return sb.toString()
}

/**
 * Hashes the first signer's certificate with SHA-256 and compares it to signatureHash without
 * regard to case. Returns false only when they match; an empty or null signatureHash, no signers,
 * or a different hash all return true.
 */
fun checkSignature(ctx: Context,signatureHash:String?):Boolean {
    if(TextUtils.isEmpty(signatureHash)) return true
    val signature: Signature
    // API 28 and above read signers from signingInfo.apkContentsSigners via
    // GET_SIGNING_CERTIFICATES; older versions use PackageInfo.signatures via GET_SIGNATURES.
    val packageInfo: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { //最新版本使用方式（28及以上）
        ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
    }else{ //旧版本使用方式(28以下)
        ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES)
    }
    val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        packageInfo.signingInfo?.apkContentsSigners
    }else{
        packageInfo.signatures
    }
    if (!signatures.isNullOrEmpty()) {
        signature = signatures[0]
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(signature.toByteArray())
        val sb: StringBuilder = StringBuilder()
        for (i in digest.indices) {
            sb.append(String.format("%02x", digest[i]))
        }
        val hashString = sb.toString()
        val result = TextUtils.equals(hashString.uppercase(), signatureHash?.uppercase())
        return !result;
    }
    return true
}

fun checkFrida(ctx: Context): Boolean {
    return FridaCheck.isFridaDetected(ctx)
}
