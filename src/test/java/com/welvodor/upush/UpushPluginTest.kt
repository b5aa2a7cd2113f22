/*
 * Runs the upush plugin end to end against a local PushServer. registerPush opens a long
 * connection, the server pushes JSON messages, and the plugin answers them and turns them into
 * events on three channels the test listens to. Messages with app_notice_switch 2 become
 * notifications whose tap delivers the event; a message with app_other_setting becomes a jump
 * event holding its type, value and the remaining fields under additional. Most checks poll with
 * Host.runUntil, since answers arrive on other threads.
 */
package com.welvodor.upush

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import com.welvodor.example.Host
import com.welvodor.unifiedpush.MessageManager
import com.welvodor.unifiedpush.UPush
import com.welvodor.unifiedpush.channel.wss.NotifyActivity
import com.welvodor.unifiedpush.channel.wss.WSSPushImp
import com.welvodor.unifiedpush.channel.wss.toInt
import com.xiaomi.mipush.sdk.MiPushMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers
import pushserver.PushServer

@RunWith(RobolectricTestRunner::class)
class UpushPluginTest {
    /**
     * Started before the activity so its URLs exist for register, and stopped in stopServer.
     */
    private val server = PushServer("local-app-key", "local-app-secret").apply { start(0) }
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val app = activity.application
    private val host = Host(app, activity)

    init {
        // UPush keeps process-wide state; each test is a fresh app, so its push_notify receiver is registered again.
        ReflectionHelpers.setField(UPush, "isRegisterReceiver", false)
        host.attach(UpushPlugin())
    }

    /**
     * Kotlin runs initializers in order, so these listeners are made after init has attached the
     * plugin; each list collects the event maps sent on its channel.
     */
    private val received = host.listen("on_receive_channel", "onReceiveEvents", null)
    private val jumps = host.listen("on_jump_channel", "onJumpEvents", null)
    private val empties = host.listen("on_receive_empty_channel", "onReceiveEmptyEvents", null)

    /**
     * A push body with the given additional JSON; app_notice_switch 1 delivers it as an event, and
     * 2 shows it in the notification bar.
     */
    private fun message(additional: String, noticeSwitch: Int = 1, title: String = "Hello") =
        """{"title":"$title","content":"A message","app_notice_switch":$noticeSwitch,"notice_type":4,"additional":$additional}"""

    /** The long connection's binder, as the push channel holds it; null without one. */
    private fun longConnection() = (ReflectionHelpers.getField<Any?>(UPush, "iPushOperation") as? WSSPushImp)?.aidlManager

    @After
    fun stopServer() {
        // The app ends: its long connection closes as on unbinding, so it doesn't go on reconnecting into later tests.
        longConnection()?.closeWs()
        server.stop()
    }

    /**
     * Waits up to 15 s and answers the registration id, or an empty string when the server
     * refuses.
     */
    private fun register(appSecret: String = "local-app-secret") = host.call("upush", "registerPush", mapOf(
        "serverURL" to server.httpUrl(), "wsURL" to server.wsUrl(), "appKey" to "local-app-key",
        "appSecret" to appSecret, "deviceCode" to "device-1"), 15_000).value as String

    @Test
    fun platformVersion() {
        assertEquals("Android " + Build.VERSION.RELEASE, host.call("upush", "getPlatformVersion", null).value)
    }

    @Test
    fun registerOverTheLongConnection() {
        val regId = register()
        assertTrue(regId.startsWith("reg-"))
        assertTrue(server.connected(regId))
    }

    @Test
    fun registeringAgainAnswersTheNewRegistration() {
        val first = register()
        val second = register()
        assertTrue(second.startsWith("reg-"))
        // A second registration answers a new id, different from the first.
        assertNotEquals(first, second)
    }

    @Test
    fun onlyTheFirstMessageAfterASendIsTakenForItsAnswer() {
        val regId = register()
        longConnection()!!.sendMsg(1, "hello")
        server.push(regId, message("""{"order":"1"}"""))
        server.push(regId, message("""{"order":"2"}"""))
        Host.runUntil({ received.isNotEmpty() }, 5000)
        // After sendMsg, the first pushed message (order 1) is taken as the send's answer, so only
        // order 2 reaches on_receive_channel.
        assertEquals(listOf(mapOf("order" to "2")), received)
    }

    @Test
    fun framesReadFourBytesAsOneBigEndianInt() {
        assertEquals(128, byteArrayOf(0, 0, 0, 0x80.toByte()).toInt())
        // Bytes are read big-endian and unsigned: 0,0,0,0x80 is 128, and 0x80,0,0,1 is 0x80000001,
        // which is Int.MIN_VALUE + 1.
        assertEquals(Int.MIN_VALUE + 1, byteArrayOf(0x80.toByte(), 0, 0, 1).toInt())
    }

    @Test
    fun aMessageInFrontBecomesAnEventAndIsAnswered() {
        val regId = register()
        val random = server.push(regId, message("""{"order":"42"}"""))
        Host.runUntil({ received.isNotEmpty() && server.replies().isNotEmpty() }, 5000)
        assertEquals(mapOf("order" to "42"), received[0])
        // The reply echoes the random the server gave the push, with code 0.
        assertEquals(random, server.replies()[0].random)
        assertEquals("""{"code":0,"msg":"ok"}""", server.replies()[0].message)
        server.push(regId, message("""{"app_other_setting":{"type":2,"value":"/orders/42"},"order":"42"}"""))
        Host.runUntil({ jumps.isNotEmpty() }, 5000)
        // type and value come out of app_other_setting, and order is left under additional.
        assertEquals(mapOf("type" to 2, "value" to "/orders/42", "additional" to mapOf("order" to "42")), jumps[0])
    }

    @Test
    fun aMessageForTheNotificationBarIsShownAndItsTapDelivered() {
        val regId = register()
        server.push(regId, message("""{"order":"7"}""", noticeSwitch = 2))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        Host.runUntil({ notifications.allNotifications.isNotEmpty() }, 5000)
        val notification = notifications.allNotifications[0]
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("A message", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("default_push", notification.channelId)
        // A message for the bar raises no event until its notification is tapped.
        assertTrue(received.isEmpty())
        notification.contentIntent.send()
        Host.runUntil({ received.isNotEmpty() }, 5000)
        assertEquals(mapOf("order" to "7"), received[0])
    }

    @Test
    fun anOlderNotificationStillOpensAfterANewerOne() {
        val regId = register()
        server.push(regId, message("""{"order":"7"}""", noticeSwitch = 2, title = "Older"))
        server.push(regId, message("""{"order":"8"}""", noticeSwitch = 2, title = "Newer"))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        Host.runUntil({ notifications.allNotifications.size == 2 }, 5000)
        val older = notifications.allNotifications.first { it.extras.getString(Notification.EXTRA_TITLE) == "Older" }
        // The newer notification leaves the older one's PendingIntent live, so tapping it still
        // delivers.
        assertFalse(shadowOf(older.contentIntent).isCanceled)
        older.contentIntent.send()
        assertTrue(Host.runUntil({ received.isNotEmpty() }, 5000))
    }

    @Test
    fun notifyActivityDeliversTheVendorNotificationsData() {
        register()
        val launcher = ComponentName(app, "com.welvodor.mnk.MainActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val jump = Uri.parse("upush://notify?additional=" + Uri.encode("""{"app_other_setting":{"type":1,"value":"home"},"id":"9"}"""))
        // A view intent carries the data in the additional query parameter; NotifyActivity turns
        // it into a jump event and finishes.
        val notify = Robolectric.buildActivity(NotifyActivity::class.java, Intent(Intent.ACTION_VIEW, jump)).setup()
        Host.runUntil({ jumps.isNotEmpty() }, 5000)
        assertEquals(mapOf("type" to 1, "value" to "home", "additional" to mapOf("id" to "9")), jumps[0])
        assertTrue(notify.get().isFinishing)
        // An additional extra without app_other_setting becomes a receive event.
        Robolectric.buildActivity(NotifyActivity::class.java, Intent().putExtra("additional", """{"id":"10"}""")).setup()
        Host.runUntil({ received.isNotEmpty() }, 5000)
        assertEquals(mapOf("id" to "10"), received[0])
        Robolectric.buildActivity(NotifyActivity::class.java, Intent().putExtra("additional", "")).setup()
        Host.runUntil({ empties.isNotEmpty() }, 5000)
        // An empty additional gives an empty event and starts the app's launcher activity,
        // registered above for MAIN and LAUNCHER.
        assertEquals(launcher, shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun theHostsLaunchIntentIsParsedPerVendor() {
        register()
        ShadowBuild.setBrand("vivo")
        // For the vivo brand, the additional extra is read straight from the intent.
        MessageManager.parseNotificationMsg(Intent().putExtra("additional", """{"id":"11"}"""))
        Host.runUntil({ received.isNotEmpty() }, 5000)
        assertEquals(mapOf("id" to "11"), received[0])
        ShadowBuild.setBrand("Xiaomi")
        val miMessage = MiPushMessage().apply { extra["additional"] = """{"app_other_setting":{"type":3,"value":"mi"}}""" }
        // For Xiaomi it is read from the MiPushMessage under key_message; with only
        // app_other_setting present, additional is an empty map.
        MessageManager.parseNotificationMsg(Intent().putExtra("key_message", miMessage))
        Host.runUntil({ jumps.isNotEmpty() }, 5000)
        assertEquals(mapOf("type" to 3, "value" to "mi", "additional" to emptyMap<String, Any>()), jumps[0])
        MessageManager.parseNotificationMsg(Intent())
        // Waits 300 ms: the empty intent adds no event, leaving only the vivo one.
        Host.runUntil({ false }, 300)
        assertEquals(1, received.size + empties.size)
    }

    @Test
    fun aLostSocketReconnectsAfterFiveSeconds() {
        register()
        server.dropConnections()
        assertFalse(Host.runUntil({ server.connectedCount() == 1 }, 4000))
        // The client is not back within 4 s but is back within 8 s, consistent with a five-second
        // reconnect delay.
        assertTrue(Host.runUntil({ server.connectedCount() == 1 }, 4000))
    }

    @Test
    fun closingAHealthyConnectionSticks() {
        register()
        longConnection()!!.closeWs()
        assertTrue(Host.runUntil({ server.connectedCount() == 0 }, 2000))
        // A close the client asks for is not followed by a reconnect within 6 s.
        assertFalse(Host.runUntil({ server.connectedCount() > 0 }, 6000))
    }

    @Test
    fun registerAnswersEmptyWhenTheServerRefuses() {
        // A wrong secret makes registration answer an empty string.
        assertEquals("", register(appSecret = "wrong-secret"))
    }

    @Test
    fun aliasIsSetForAKnownRegIdOnly() {
        val regId = register()
        assertEquals(true, host.call("upush", "setUPushAlias", mapOf("regID" to regId, "alias" to "alice")).value)
        assertEquals("alice", server.aliasOf(regId))
        // An unknown regID answers false.
        assertEquals(false, host.call("upush", "setUPushAlias", mapOf("regID" to "reg-unknown", "alias" to "bob")).value)
    }

    @Test
    fun tagIsSetWhenTheServerAccepts() {
        val regId = register()
        assertEquals(true, host.call("upush", "setUPushTag", mapOf("regIDs" to arrayListOf(regId), "tag" to "vip")).value)
        assertEquals(setOf("vip"), server.tagsOf(regId))
        // When the server refuses an unknown id, the tag call answers false.
        assertEquals(false, host.call("upush", "setUPushTag", mapOf("regIDs" to arrayListOf("reg-unknown"), "tag" to "vip")).value)
    }

    @Test
    fun unregisterTakesTheDeviceOffline() {
        val regId = register()
        assertEquals(true, host.call("upush", "unregisterPush", null).value)
        // Unregistering answers true, and the server no longer knows the id.
        assertFalse(server.knows(regId))
    }
}
