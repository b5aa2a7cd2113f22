/*
 * Builds and posts local notifications on two channels, a sounding one and a silent one, with
 * optional vibration. Call setApplication and assign smallIcon before notify, because notify reads
 * both. On Android 8.0+, createCustomChannel registers the channels that notify picks between:
 * DEFAULT_CHANNEL_ID or the silent id. Each notify call fills the shared broadcast Intent with the
 * raw message and type and wraps it in a PendingIntent. It then posts under a counter id that also
 * serves as the request code. The remaining getters and setters only store values for callers.
 */
package com.welvodor.unifiedpush.channel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.os.CombinedVibration
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.MediaStore

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.welvodor.unifiedpush.utils.Utils

import kotlin.properties.Delegates

internal object ChannelProxy {

    /**
     * Counter for notification ids: notify uses the current value as both request code and id,
     * then increments it, so the first call posts id 0 and leaves 1.
     */
    private var index = 0

    //带声音的默认通道
    internal var DEFAULT_CHANNEL_ID = "default_push"

    //不带声音的静默通道
    private val NO_SOUND_CHANNEL_ID = "no_sound_push"


    /**
     * Must be set through setApplication before notify, whose application!! calls throw
     * NullPointerException while it is null; createCustomChannel uses Utils.application instead.
     */
    private var application: Context? = null


    //通用震动类型
    private var vibrator: Vibrator? = null

    /**
     * Fetched lazily on Android 12+ the first time notify vibrates, then reused.
     */
    private var vibratorManager: VibratorManager? = null

    /**
     * Each is built once and reused: audioAttributes for the Android 8 to 11 vibration,
     * vibratorAttributes for Android 12+.
     */
    private var audioAttributes: AudioAttributes? = null
    private var vibratorAttributes: VibrationAttributes? = null

    /**
     * Only stored and returned by the accessors below.
     */
    private var existRegister = false

    /**
     * Notification icon resource; reading it before it is assigned throws IllegalStateException,
     * and every notify branch reads it.
     */
    var smallIcon by Delegates.notNull<Int>()

    fun getExistRegister() = existRegister

    fun setExistRegister(value: Boolean) {
        existRegister = value
    }

    /**
     * channelId and importance are kept only for their getters and setters; createCustomChannel
     * and notify use their own parameters instead.
     */
    private var channelId: String? = null

    private var importance: Int? = null


    /**
     * One Intent shared by all notify calls; each call overwrites its extras before wrapping it in
     * a PendingIntent.
     */
    private val intent: Intent = Intent("push_notify")

    /**
     * Registers the sounding channel and the silent channel together. Below Android 8.0 it returns
     * before touching DEFAULT_CHANNEL_ID, so the id keeps its old value. Otherwise the given id
     * becomes the one notify posts sounding notifications to.
     */
    fun createCustomChannel(
        channelName: String = "默认推送",
        importance: Int = NotificationManager.IMPORTANCE_HIGH,
        channelId: String = DEFAULT_CHANNEL_ID,
    ) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        DEFAULT_CHANNEL_ID = channelId
        (Utils.application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannels(
            defaultChannel(
                channelName,
                importance,
                channelId
            )
        )
    }


    /**
     * Holds the PendingIntent from the latest notify call.
     */
    private var pendingIntent: PendingIntent? = null

    /**
     * Optionally vibrates, then builds a notification whose tap fires the package-scoped broadcast
     * carrying rawMsg and msgType, and posts it under the current index.
     */
    fun notify(
        title: String,
        content: String,
        openVibrator: Boolean = false,
        openSound: Boolean = false,
        rawMsg: String?,
        msgType: Int,
    ) {


        val packageContext = application!!


        intent.putExtra("app_other_setting", rawMsg)
        intent.putExtra("type", msgType)

        // Restricts the broadcast to receivers in this app's package.
        application?.let { intent.setPackage(it.packageName) }

        // The request code is this notification's id, so each notification keeps its own
        // PendingIntent with its own rawMsg and type; FLAG_CANCEL_CURRENT replaces only a stale one
        // under the same id.
        pendingIntent = PendingIntent.getBroadcast(
            packageContext, index, intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )


        if (openVibrator) {

            // Used only below Android 8.0: 0 ms delay, 100 ms on, 150 ms off, 200 ms on; repeat
            // index -1 plays it once.
            val defaultPattern: LongArray = longArrayOf(0, 100, 150, 200)

            // Android 12+ vibrates through VibratorManager with one 400 ms pulse at amplitude 100
            // of 255.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                vibratorAttributes = vibratorAttributes ?: VibrationAttributes.Builder()
                    .setUsage(VibrationAttributes.USAGE_RINGTONE)
                    .build()

                vibratorManager = vibratorManager
                    ?: application!!.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager?

                vibratorManager?.vibrate(
                    CombinedVibration.createParallel(
                        VibrationEffect.createOneShot(
                            400,
                            100
                        )
                    ), vibratorAttributes
                )


            } else {


                audioAttributes = audioAttributes ?: AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()

                vibrator =
                    vibrator ?: application!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

                // VibrationEffect needs Android 8.0; older devices fall back to the raw pattern.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    vibrator?.vibrate(
                        VibrationEffect.createOneShot(
                            400,
                            100
                        ), audioAttributes
                    )
                } else {

                    vibrator?.vibrate(defaultPattern, -1)
                }

            }

        }



        // On Android 8.0+, sound, priority and defaults come from the channel, so the choice of
        // channel id decides whether the notification sounds. Below 8.0 the builder's priority and
        // defaults apply and the channel id is ignored.
        val notification = if (openSound) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationCompat.Builder(application!!, DEFAULT_CHANNEL_ID)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSound(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, AudioManager.STREAM_NOTIFICATION)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true) //设置只提示一次
                    .setLocalOnly(true)
                    .setContentIntent(pendingIntent)
                    .build()

            } else {

                // Pre-8.0 sounding path: when openVibrator is set, DEFAULT_ALL adds the system
                // default vibration and lights on top of the manual vibration above.
                NotificationCompat.Builder(application!!, DEFAULT_CHANNEL_ID)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSound(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, AudioManager.STREAM_NOTIFICATION)
                    .setAutoCancel(true)
                    .setLocalOnly(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(if (openVibrator) Notification.DEFAULT_ALL else Notification.DEFAULT_SOUND)
                    .setContentIntent(pendingIntent)
                    .build()
            }

        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationCompat.Builder(application!!, NO_SOUND_CHANNEL_ID)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build()


            } else {


                // Pre-8.0 silent path: no setSound or setDefaults is called, so only PRIORITY_MAX
                // and the tap action are set.
                NotificationCompat.Builder(application!!, NO_SOUND_CHANNEL_ID)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build()
            }

        }


        // Posts under the same index that served as request code, then advances it for the next
        // call.
        NotificationManagerCompat.from(application!!).notify(index++, notification)
    }

    fun getVibratorManager(): VibratorManager? {
        return vibratorManager
    }

    /**
     * Replaces the cached manager, which notify would otherwise fetch on its first Android 12+
     * vibration.
     */
    fun setVibratorManager(manager: VibratorManager?) {
        vibratorManager = manager
    }


    fun getApplication(): Context? {
        return application
    }

    fun setApplication(application: Context?) {
        ChannelProxy.application = application
    }



    /**
     * Needs Android 8.0+ because it constructs NotificationChannel. It returns the named channel
     * plus the fixed silent channel at IMPORTANCE_LOW, and the channelId default reads
     * DEFAULT_CHANNEL_ID at call time.
     */
    fun defaultChannel(
        channelName: String = "默认推送",
        importance: Int = NotificationManager.IMPORTANCE_DEFAULT,
        channelId: String = DEFAULT_CHANNEL_ID
    ): MutableList<NotificationChannel> {
        return mutableListOf<NotificationChannel>(
            NotificationChannel(
                channelId,
                channelName,
                importance
            ).apply {
                setShowBadge(true) //设置角标
            },
            NotificationChannel(
                NO_SOUND_CHANNEL_ID,
                "静默推送",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                setShowBadge(true) //设置角标
            }
        )
    }

    fun clear(context: Context) {
    }

    fun getChannelId(): String? {
        return channelId
    }

    fun setChannelId(channelId: String?) {
        this.channelId = channelId
    }

    fun getImportance(): Int? {
        return importance
    }

    fun setImportance(importance: Int?) {
        this.importance = importance
    }
}
