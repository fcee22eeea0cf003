/*
 * Opens an MQTT connection with a generated client id and in-memory persistence, subscribes to the
 * topic at QoS 1 once the connect succeeds, and hands each decoded message to onMessage.
 * Connecting starts in the constructor, so close may run before or after the connection is up: it
 * ends a live connection at once, or sets a flag that the connect's success handler checks to end
 * it instead of subscribing.
 */
package pubsub

import android.content.Context

import br.bririvo.core.R

import messaging.PushMessage

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

// One MQTT connection subscribed to one topic, connected off the caller's thread. Messages
// arrive on Paho's callback thread.
class TopicSubscription(context: Context, topic: String, onMessage: (PushMessage) -> Unit) {
    private val client = MqttAsyncClient(
        context.getString(R.string.push_server_url),
        MqttAsyncClient.generateClientId(),
        MemoryPersistence(),
    )

    /**
     * Set by close on the caller's thread and read in the connect callback on Paho's thread, hence
     * volatile.
     */
    @Volatile
    private var closed = false

    init {
        client.setCallback(object : MqttCallback {
            override fun connectionLost(cause: Throwable?) {}

            override fun messageArrived(topic: String, message: MqttMessage) {
                // Kotlin's String decodes the payload bytes as UTF-8 before parsing.
                onMessage(PushMessage.fromJson(String(message.payload)))
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
        })
        client.connect(MqttConnectOptions(), null, object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken?) {
                if (closed) shutDown() else client.subscribe(topic, 1)
            }

            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {}
        })
    }

    fun close() {
        closed = true
        // A connect still in progress can't be cut short: its onSuccess ends the connection.
        if (client.isConnected) shutDown()
    }

    private fun shutDown() {
        // Allows no quiesce time and waits at most 1000 ms for the disconnect, then frees the
        // client.
        client.disconnectForcibly(0, 1000)
        client.close(true)
    }
}
