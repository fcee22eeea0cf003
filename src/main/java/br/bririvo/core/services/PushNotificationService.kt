/*
 * Runs as a sticky foreground service that keeps up to four topic subscriptions open. Each
 * incoming push message becomes an app event, a system notification and, when tagged, a stored
 * payload. onCreate builds the tap intent, the notification channel, a timed partial wake lock and
 * LocalStorage. onStartCommand then goes foreground and calls subscribe, which reads topic keys
 * from that storage and routes every subscription callback into showNotification. onDestroy
 * releases the lock if it is still held, then closes and clears every subscription so that a later
 * start opens them again.
 */
package br.bririvo.core.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import br.bririvo.MainActivity

import config.AppConfig

import events.AppEvents

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import messaging.PushMessage

import org.json.JSONObject

import pubsub.TopicSubscription

import storage.LocalStorage

@Suppress("PrivatePropertyName", "SameParameterValue", "SpellCheckingInspection")
class PushNotificationService : Service() {
    /**
     * Used by both the foreground notification and the message notifications. From API 26 a
     * notification only shows if this channel was created in onCreate under the same ID.
     */
    private val CHANNEL_ID = "PushNotificationServiceChannel"

    private lateinit var wakeLock: PowerManager.WakeLock
    private lateinit var pendingIntent: PendingIntent

    private lateinit var storageManager: LocalStorage

    /**
     * These stay null until subscribed, and subscribe checks for null to avoid opening the same
     * topic twice.
     */
    private var projectSubscription: TopicSubscription? = null
    private var generalSubscription: TopicSubscription? = null
    private var uuidSubscription: TopicSubscription? = null
    private var ecobonuzSubscription: TopicSubscription? = null

    /**
     * Returning null means clients can only start this service, never bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front on tap instead of
        // stacking a new one.
        pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).apply {
                flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        createNotificationChannel()

        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PushNotificationService::WakeLock")
        // 15 * 60 * 1000 = 900000 ms, so the lock ends by itself after 15 minutes even while the
        // service keeps running.
        wakeLock.acquire(15 * 60 * 1000L)

        // This must be set before onStartCommand, because subscribe and showNotification both read
        // it.
        storageManager = LocalStorage(this)
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "Notification Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT,
            )

            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(serviceChannel)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // The lock was acquired with a timeout and may already have been released
        if (wakeLock.isHeld) {
            wakeLock.release()
        }

        // Each subscription is closed before its reference is cleared, so no listener stays open
        // once the service is gone.
        projectSubscription?.close()
        generalSubscription?.close()
        uuidSubscription?.close()
        ecobonuzSubscription?.close()

        projectSubscription = null
        generalSubscription = null
        uuidSubscription = null
        ecobonuzSubscription = null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Below API 26 no foreground notification is posted, and the service only subscribes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("\uD83D\uDD14 \uD83D\uDCAC")
                .setContentText(getString(br.bririvo.core.R.string.push_notification_service_text))
                .setSmallIcon(br.bririvo.core.R.drawable.ic_push_notification)
                .setAutoCancel(true)
                .setOngoing(false)
                .setShowWhen(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSound(null)
                .setDefaults(0)
                .setContentIntent(pendingIntent)
                .build()

            // The overload with a service type exists only from API 29
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(9995, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(9995, notification)
            }
        }

        // This runs on every start command, so each start re-reads storage. The guarded
        // subscriptions open only once, while the project topic is rebuilt each time.
        subscribe()

        // START_STICKY lets the system recreate the service after it is killed, calling this again
        // with a null intent, which nothing here reads.
        return START_STICKY
    }

    private fun subscribe() {
        val appPrefix = AppConfig.currentApp().name

        val projectIdKey = AppConfig.projectIdKey()
        // If the key is absent, no project topic is opened. For example, stored ID 42 with app
        // name X gives the topic "up-X-projectId-42".
        if (storageManager.contains(projectIdKey)) {
            val projectId = storageManager.getLong(projectIdKey).toInt()
            // Closing first means a changed project ID replaces the old topic instead of leaving
            // both open.
            projectSubscription?.close()
            projectSubscription = TopicSubscription(this, "up-$appPrefix-projectId-$projectId") {
                showNotification(it)
            }
        }

        if (generalSubscription == null) {
            generalSubscription = TopicSubscription(this, "up-$appPrefix") {
                showNotification(it)
            }
        }

        if (uuidSubscription == null) {
            // A missing or empty UUID leaves this null, so the next start command tries again.
            val deviceUuid = storageManager.getString(AppConfig.deviceUuidKey())
            if (deviceUuid != null) {
                if (deviceUuid.isNotEmpty()) {
                    uuidSubscription = TopicSubscription(this, "up-uuid-$deviceUuid") {
                        showNotification(it)
                    }
                }
            }
        }

        if (ecobonuzSubscription == null) {
            val projectUuid = storageManager.getString(AppConfig.ecobonuzUuidKey())
            if (projectUuid != null) {
                if (projectUuid.isNotEmpty()) {
                    ecobonuzSubscription = TopicSubscription(this, "up-ecobonuz-$projectUuid") {
                        showNotification(it)
                    }
                }
            }
        }
    }

    private fun showNotification(message: PushMessage) {
        // The event is posted on the main thread before the permission check, so in-app listeners
        // get the data even when the notification is not shown.
        CoroutineScope(Dispatchers.Main).launch {
            AppEvents.post("PUSH_NOTIFICATION_MESSAGE", message.data)
        }

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(br.bririvo.core.R.drawable.ic_push_notification)
            .setContentTitle(message.title)
            .setContentText(message.body)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        val notificationManager = NotificationManagerCompat.from(this)
        // Without the permission the method returns here, so the tagged payload below is not
        // stored either.
        if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            return
        }
        // Using the current millisecond time as the ID keeps earlier notifications from being
        // replaced, unless two messages share the same truncated value.
        notificationManager.notify(System.currentTimeMillis().toInt(), builder.build())

        // Keep the message payload so the app can read it later
        val tag = message.tag
        if (tag != null) {
            val key = AppConfig.messageKey(tag)
            // Stored per tag, so a newer message with the same tag overwrites the older payload.
            val payload = JSONObject(message.data).toString(0)
            storageManager.putString(key, payload)
        }
    }
}
