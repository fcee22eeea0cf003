/*
 * Drives PushNotificationService against a running MQTT broker: a publisher client puts JSON
 * messages on topics, the service is started under Robolectric, and the test collects the data ids
 * the service posts on the app event bus. Messages are retained so they reach the service whenever
 * its subscriptions complete, and teardown clears each retained topic so later tests don't receive
 * them. The tests cover the foreground notification, the wake lock, which stored values lead to
 * which topics, and when a message is shown and stored.
 */
package br.bririvo.core.services

import android.app.Notification
import android.app.NotificationManager
import android.os.Build
import android.os.Looper

import br.bririvo.MainActivity
import br.bririvo.core.R

import config.AppConfig

import events.AppEvents

import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers

// Needs the broker of push_server_url running: mosquitto -p 1883
@RunWith(RobolectricTestRunner::class)
class PushNotificationServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same file LocalStorage reads, written directly to set the ids the service builds topics
     * from.
     */
    private val stored = app.getSharedPreferences("local_storage", 0)
    /**
     * JUnit builds a new instance per test, so each test connects its own publisher here.
     */
    private val publisher = MqttClient(app.getString(R.string.push_server_url), "test", MemoryPersistence()).apply { connect() }
    private val retained = mutableListOf<String>()
    private val received = mutableListOf<String>()
    private lateinit var service: ServiceController<PushNotificationService>

    init {
        // The bus is a singleton and this adds a listener for each test instance without removing
        // it; each appends only to its own instance's list.
        AppEvents.on("PUSH_NOTIFICATION_MESSAGE") {
            // Checks that events come on the main thread, not on Paho's callback thread.
            assertSame(Looper.getMainLooper(), Looper.myLooper())
            received += (it as Map<*, *>)["id"] as String
        }
    }

    @After
    fun stop() {
        service.destroy()
        // An empty retained payload clears the retained message on that topic.
        retained.forEach { publisher.publish(it, ByteArray(0), 1, true) }
        publisher.disconnect()
    }

    // A retained message reaches the service whenever its subscription completes.
    private fun publish(topic: String, id: String, tag: String? = null, retain: Boolean = true) {
        val json = JSONObject().put("title", id).put("body", "body $id").put("tag", tag).put("data", JSONObject().put("id", id))
        publisher.publish(topic, json.toString().toByteArray(), 1, retain)
        if (retain) retained += topic
    }

    private fun start() =
        Robolectric.buildService(PushNotificationService::class.java).create().startCommand(0, 1).also { service = it }.get()

    // Waits for the messages expected, then a little longer for any others.
    private fun await(vararg ids: String): Set<String> {
        val end = System.currentTimeMillis() + 5000
        // Each 50 ms step runs the main looper's queued work, where the events are posted; the
        // loop ends once all ids arrived or after 5000 ms.
        while (!received.containsAll(ids.toList()) && System.currentTimeMillis() < end) idle(50)
        idle(300)
        return received.toSet()
    }

    private fun idle(millis: Long) {
        Thread.sleep(millis)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Gives each posted notification as "title: text", e.g. "offer: body offer" for id offer.
     */
    private fun shown() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE) + ": " + it.extras.getString(Notification.EXTRA_TEXT) }

    @Test
    fun startShowsItsNotificationHoldsTheWakeLockAndSubscribesToTheStoredTopics() {
        // projectId 7, empty deviceUuid and ecobonuz id e1: the expected set shows up-BRIRIVO,
        // up-BRIRIVO-projectId-7 and up-ecobonuz-e1 subscribed but no up-uuid- for the empty
        // device id.
        stored.edit().putLong("projectId", 7).putString("deviceUuid", "").putString("ecobonuzUuid", "e1").commit()
        publish("up-BRIRIVO", "general")
        publish("up-BRIRIVO-projectId-7", "project")
        publish("up-uuid-", "empty uuid")
        publish("up-ecobonuz-e1", "ecobonuz")

        val notification = shadowOf(start()).lastForegroundNotification
        assertEquals(app.getString(R.string.push_notification_service_text), notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_push_notification, notification.smallIcon.resId)
        // Firing the notification's content intent must open MainActivity.
        notification.contentIntent.send()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(setOf("general", "project", "ecobonuz"), await("general", "project", "ecobonuz"))
    }

    @Test
    fun startIsInTheForegroundOnApi26To28() {
        // Forces SDK_INT to 28 so the service runs as on API 26 to 28 and must still call
        // startForeground.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        assertNotNull(shadowOf(start()).lastForegroundNotification)
    }

    @Test
    fun stopReleasesTheWakeLockAndClosesEverySubscription() {
        stored.edit().putString("deviceUuid", "u1").commit()
        // With no projectId or ecobonuzUuid stored, the projectId-0 and empty ecobonuz topics must
        // stay unsubscribed; only the device uuid topic delivers.
        publish("up-BRIRIVO-projectId-0", "missing project")
        publish("up-uuid-u1", "uuid")
        publish("up-ecobonuz-", "missing ecobonuz")
        start()
        assertEquals(setOf("uuid"), await("uuid"))

        service.destroy()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        // Not retained, so only a live subscription could receive it; after destroy the set must
        // stay {uuid}.
        publish("up-uuid-u1", "late", retain = false)
        assertEquals(setOf("uuid"), await())
    }

    @Test
    fun messageIsPostedShownAndStoredUnderItsTag() {
        // Granted before start so the message can be both shown and stored.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        publish("up-BRIRIVO", "offer", "offers")
        start()
        assertEquals(setOf("offer"), await("offer"))
        assertTrue(shown().contains("offer: body offer"))
        // The stored JSON has a top-level id, so it holds the message's data object under
        // message-offers; an empty default would make JSONObject throw.
        assertEquals("offer", JSONObject(stored.getString(AppConfig.messageKey("offers"), "")).getString("id"))
    }

    @Test
    fun messageIsNeitherShownNorStoredWithoutPermissionAndNotStoredWithoutTag() {
        publish("up-BRIRIVO", "denied", "offers")
        start()
        // Without the permission the message still reaches the bus.
        assertEquals(setOf("denied"), await("denied"))

        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        // The subscription is still live, so a non-retained message reaches it.
        publish("up-BRIRIVO", "untagged", retain = false)
        await("untagged")
        // Filtering on "body" drops the service's own foreground notification, leaving pushed
        // messages only: denied wasn't shown, untagged was.
        assertEquals(listOf("untagged: body untagged"), shown().filter { "body" in it })
        // This test stored no ids itself, and neither message was stored: denied lacked the
        // permission, untagged had no tag.
        assertTrue(stored.all.isEmpty())
    }
}
