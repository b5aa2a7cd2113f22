package com.welvodor.nativedata

import android.content.Context
import java.io.File

/**
 * Looks for the Frida instrumentation toolkit: its agent or gadget libraries mapped into this
 * process, or its server binaries at their usual device paths.
 */
object FridaCheck {
    private val mappedNames = listOf("frida-agent", "frida-gadget", "libfrida")
    private val serverPaths = listOf(
        "/data/local/tmp/frida-server", "/data/local/tmp/re.frida.server",
        "/system/bin/frida-server", "/system/xbin/frida-server"
    )

    fun isFridaDetected(context: Context): Boolean {
        val maps = try {
            File("/proc/self/maps").readLines()
        } catch (e: Exception) {
            emptyList()
        }
        if (maps.any { line -> mappedNames.any { line.contains(it) } }) return true
        return serverPaths.any { File(it).exists() }
    }
}
