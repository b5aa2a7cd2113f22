/*
 * Bridges a Flutter method channel to Android intents that open or share a local file.
 * onMethodCall dispatches four method names, each taking a file path string, to helpers that wrap
 * the path in a FileProvider content URI. The helpers attach a MIME type, either derived from the
 * extension or fixed by the method, and start the intent from the current activity. Each helper
 * replies true after starting an activity and false when no installed app handles the intent. The
 * activity reference is set and cleared by the ActivityAware callbacks, so calls work only while
 * an activity is attached.
 */
package com.welvodor.file_view

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File

class FileViewPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    /**
     * Non-null only between the activity attach and detach callbacks; every helper dereferences it
     * with !!, which throws NullPointerException if a call arrives while it is null.
     */
    private var activity: Activity? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "file_view")
        channel.setMethodCallHandler(this)
    }

    /**
     * Each branch casts the arguments to String, so a non-string argument throws
     * ClassCastException; the helper's Boolean becomes the channel reply, and any other method
     * name gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "viewFile") {
            result.success(viewFile(call.arguments as String))
            return
        }
        if (call.method == "viewImage") {
            result.success(viewImage(call.arguments as String))
            return
        }
        if (call.method == "viewVideo") {
            result.success(viewVideo(call.arguments as String))
            return
        }
        if (call.method == "shareFile") {
            result.success(shareFile(call.arguments as String))
            return
        }
        else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * Must match the authority the manifest registers for the file provider; for a package
     * com.sample.app this yields com.sample.app.fileProvider.view.
     */
    private fun getAuthority(): String {
        val packageName = activity!!.packageName
        return "$packageName.fileProvider.view"
    }

    private fun viewFile(path: String): Boolean {
        val intent = getIntent(path)
        // Takes the text after the last dot, case-sensitively: report.PDF gives PDF, which matches
        // nothing, and a path without a dot yields the whole path, which also falls to else.
        val extension = path.split(".").last()

        val type = when (extension) {
            "pdf" -> "application/pdf"
            "png", "jpg", "jpeg", "gif" -> "image/*"
            "mp3" -> "audio/*"
            "mp4", "3gp" -> "video/*"
            "text", "txt", "log", "json" -> "text/plain"
            else -> null
        }
        // Unknown extensions leave the intent with the URI and no type. setDataAndType keeps the
        // URI, since Intent.setType alone would clear the data.
        if (type != null) {
            intent.setDataAndType(intent.data, type)
        }

        // Reporting false here avoids startActivity throwing ActivityNotFoundException when
        // nothing can open the intent.
        if (intent.resolveActivity(activity!!.packageManager) == null) {
            return false
        }
        activity!!.startActivity(intent)

        return true
    }

    private fun viewImage(path: String): Boolean {
        val intent = getIntent(path)
        intent.setDataAndType(intent.data, "image/*")

        if (intent.resolveActivity(activity!!.packageManager) == null) {
            return false
        }
        activity!!.startActivity(intent)

        return true
    }

    private fun viewVideo(path: String): Boolean {
        val intent = getIntent(path)
        intent.setDataAndType(intent.data, "video/*")

        if (intent.resolveActivity(activity!!.packageManager) == null) {
            return false
        }
        activity!!.startActivity(intent)

        return true
    }

    private fun shareFile(path: String): Boolean {
        val intent = getShareIntent(path)
        if (intent.resolveActivity(activity!!.packageManager) == null) {
            return false
        }

        activity!!.startActivity(intent)
        return true
    }

    private fun getIntent(path: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        // Throws IllegalArgumentException when the file lies outside the paths configured for this
        // authority.
        val uriFile = FileProvider.getUriForFile(
            activity!!,
            getAuthority(),
            File(path)
        )

        // Lets the receiving app read the content URI without holding storage permission itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.data = uriFile
        return intent
    }

    private fun getShareIntent(path: String): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        val uriFile = FileProvider.getUriForFile(
            activity!!,
            getAuthority(),
            File(path)
        )

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Sharing passes the URI as EXTRA_STREAM rather than as intent data.
        intent.putExtra(Intent.EXTRA_STREAM, uriFile)

        val extension = path.split(".").last()
        // Unlike viewFile, unknown extensions fall back to a generic binary type, so the send
        // intent always carries a type.
        val type = when (extension) {
            "pdf" -> "application/pdf"
            "png", "jpg", "jpeg", "gif" -> "image/*"
            "mp3" -> "audio/*"
            "mp4", "3gp" -> "video/*"
            "text", "txt", "log", "json" -> "text/plain"
            else -> "application/octet-stream"
        }
        intent.type = type

        // Wraps the send intent in a system chooser with an empty title; shareFile resolves this
        // chooser intent, not the inner one.
        return Intent.createChooser(intent, "")
    }

    /**
     * Both detach callbacks clear the activity; after a config change,
     * onReattachedToActivityForConfigChanges restores it.
     */
    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }
}
