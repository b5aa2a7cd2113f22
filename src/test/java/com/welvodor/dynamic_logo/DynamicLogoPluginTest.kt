/*
 * Tests the dynamic_logo plugin's changeAppIcon, which switches the launcher entry by enabling one
 * component under a namespace and disabling the others. Robolectric's package manager is given the
 * host app's MainActivity and its aliases before the plugin is attached, and each test reads back
 * the components' enabled states and the saved icon name.
 */
package com.welvodor.dynamic_logo

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import com.welvodor.example.Host
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DynamicLogoPluginTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val host = Host(app, null)
    private val nameSpace = "com.welvodor.mnk"
    /**
     * The tests expect hcdt.dataserver.cn to select MainActivity itself, not an alias component of
     * that name.
     */
    private val aliases = listOf("Gold", "Silver", "hcdt.dataserver.cn")

    /**
     * A component is the namespace plus the name inside the app's package, for example
     * com.welvodor.mnk.Silver.
     */
    private fun component(name: String) = ComponentName(app.packageName, "$nameSpace.$name")

    private fun state(name: String) = app.packageManager.getComponentEnabledSetting(component(name))

    @Before
    fun setUp() {
        // The host app's MainActivity and its activity-aliases.
        (aliases + "MainActivity").forEach { shadowOf(app.packageManager).addActivityIfNotPresent(component(it)) }
        host.attach(DynamicLogoPlugin())
    }

    private fun change(iconName: String) =
        host.call("dynamic_logo", "changeAppIcon", mapOf("iconName" to iconName, "nameSpace" to nameSpace, "iconAlias" to aliases))

    @Test
    fun enablesTheChosenAliasAndDisablesTheRest() {
        assertEquals(true, change("Silver").value)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("Silver"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("Gold"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("MainActivity"))
        // The chosen name is saved under current_icon in the dynamic_logo_prefs preferences.
        assertEquals("Silver", app.getSharedPreferences("dynamic_logo_prefs", Context.MODE_PRIVATE).getString("current_icon", null))
    }

    @Test
    fun aDefaultNameEnablesMainActivity() {
        change("Gold")
        // Switching from Gold shows the earlier choice is undone: Gold ends disabled while
        // MainActivity is enabled again.
        assertEquals(true, change("hcdt.dataserver.cn").value)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("MainActivity"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("Gold"))
    }

    @Test
    fun missingOrUnknownNamesAreErrors() {
        // Leaving out nameSpace and iconAlias gives MISSING_PARAM, while a name not among the
        // aliases gives INVALID_PARAM.
        assertEquals("MISSING_PARAM", host.call("dynamic_logo", "changeAppIcon", mapOf("iconName" to "Gold")).errorCode)
        assertEquals("INVALID_PARAM", change("Bronze").errorCode)
        assertEquals(true, host.call("dynamic_logo", "other", null).notImplemented)
    }
}
