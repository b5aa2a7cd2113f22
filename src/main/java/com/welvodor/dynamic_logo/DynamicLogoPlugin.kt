/*
 * Switches the app's launcher icon on request from Flutter by turning activity-alias components on
 * and off through the package manager. onAttachedToEngine must run first, because it sets up the
 * channel, context and preferences that every later call uses. A "changeAppIcon" call is checked
 * for arguments and passed to changeAppIcon. That method checks the name against the caller's
 * alias list, has disableAllAliases switch off every listed alias plus MainActivity, then enables
 * the one chosen component and saves its name. Each outcome goes back through the Result as either
 * true or an error code.
 */
package com.welvodor.dynamic_logo

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class DynamicLogoPlugin : FlutterPlugin, MethodCallHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Application context, set in onAttachedToEngine; supplies the package name and package
     * manager for every component change.
     */
    private lateinit var context: Context
    /**
     * Holds the last requested icon name under "current_icon"; this class only writes it.
     */
    private lateinit var prefs: SharedPreferences

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "dynamic_logo")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
        prefs = context.getSharedPreferences("dynamic_logo_prefs", Context.MODE_PRIVATE)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "changeAppIcon") {
            val iconName = call.argument<String>("iconName")
            val nameSpace = call.argument<String>("nameSpace")
            val iconAlias = call.argument<List<String>>("iconAlias");
            // All three arguments must be present; if any is missing, nothing is touched and
            // MISSING_PARAM is returned.
            if (iconName != null && iconAlias != null && nameSpace != null) {
                changeAppIcon(iconName, iconAlias, nameSpace, result)
            } else {
                result.error("MISSING_PARAM", "iconName and iconAlias parameter is required", null)
            }
        } else {
            result.notImplemented()
        }
    }

/**
 * 更改应用程序图标的函数。
 *
 * @param iconName 要更改的图标名。
 * @param iconAlias 可用图标别名列表。
 * @param nameSpace 应用程序的命名空间。
 * @param result 结果回调，用于返回操作结果。
 */
    private fun changeAppIcon(iconName: String,iconAlias:List<String>,nameSpace: String, result: Result) {
        // The caller's alias list acts as the allowed set. For example, iconAlias ["A","B"] with
        // iconName "C" returns INVALID_PARAM before any component changes, and this applies to
        // default names too.
        if (!iconAlias.contains(iconName)) {
            result.error("INVALID_PARAM", "Invalid iconName parameter", null)
            return
        }

        try {
            val packageName = context.packageName
            val packageManager = context.packageManager

            // Disabling everything first means the single enable below leaves one launcher
            // component on.
            disableAllAliases(packageManager, packageName,nameSpace,iconAlias)

            packageManager.setComponentEnabledSetting(
                    if (DEFAULT_ICON_NAME_SET.contains(iconName)) {
                        ComponentName(packageName, "${nameSpace}.MainActivity")
                    } else {
                        ComponentName(packageName, "${nameSpace}." + iconName)
                    },
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
            )

            // The stored value is the requested name even when it maps to MainActivity; apply()
            // writes asynchronously.
            prefs.edit().putString("current_icon", iconName).apply()

            result.success(true)

        } catch (e: Exception) {
            // Any exception from the disable or enable steps is reported here with its message.
            result.error("ICON_CHANGE_FAILED", "Failed to change app icon: ${e.message}", null)
        }
    }

    /**
     * 禁用所有别名的函数。
     *
     * @param pm PackageManager 实例。
     * @param packageName 应用程序的包名。
     * @param nameSpace 应用程序的命名空间。
     * @param iconAlias 可用图标别名列表。
     */
    private fun disableAllAliases(pm: PackageManager, packageName: String,nameSpace:String,iconAlias:List<String>) {
        // disable every existing alias that is not already disabled
        iconAlias.forEach { alias ->
            val component = ComponentName(packageName, "${nameSpace}." + alias)
            // getActivityInfo throws NameNotFoundException for an undeclared component, so a
            // listed alias missing from the manifest is skipped instead of failing the whole
            // change.
            try {
                pm.getActivityInfo(component, 0)
                // A manifest-declared component reports DEFAULT rather than ENABLED, which is not
                // DISABLED, so it is still switched off; only already-disabled components are
                // skipped.
                if (pm.getComponentEnabledSetting(component) !=
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                ) {
                    pm.setComponentEnabledSetting(
                            component,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP
                    )
                }
            } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
                //could not find a alias, ignore
            }
        }

        //default alias
        val component = ComponentName(packageName, "${nameSpace}.MainActivity")
        // MainActivity is handled on its own because it need not be in iconAlias; after this,
        // every known launcher component is off.
        try {
            pm.getActivityInfo(component, 0)
            if (pm.getComponentEnabledSetting(component) !=
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            ) {
                pm.setComponentEnabledSetting(
                        component,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP
                )
            }
        } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
            //could not find a alias, ignore
        }
    }

    /**
     * Stops routing channel calls to this instance; context and prefs keep their values.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    companion object {
        private const val DEFAULT_ICON_NAMES = "elev-test.iotdataserver.net,elev-uat.iotdataserver.net,hcdt.dataserver.cn"
        /**
         * Built once from the comma-separated constant; changeAppIcon matches against it by exact
         * string equality.
         */
        private val DEFAULT_ICON_NAME_SET = DEFAULT_ICON_NAMES.split(",").toSet()
    }

}
