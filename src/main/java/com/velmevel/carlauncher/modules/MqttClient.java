/*
 * Keeps one MQTT connection per process, created on first use, with the broker address read from
 * preferences only at that moment. Callers register listeners per topic. A listener is subscribed
 * at once if the connection is up, and every registered listener is subscribed again on each
 * connect or reconnect, so listeners can be registered before the connection exists. Incoming
 * payloads go to every listener stored under the exact topic they arrived on. The instance is its
 * own client callback and its own listener for the first connect.
 */
package com.velmevel.carlauncher.modules;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The process's one MQTT connection, handing each topic's messages to its listeners
 */
public class MqttClient implements MqttCallbackExtended, IMqttActionListener {

    public interface TopicListener {
        void onTopicMessage(byte[] message);

        void connected();
    }

    private static MqttClient instance;

    /**
     * Maps each topic to its listeners. Copy-on-write lists let client callback threads iterate
     * while new listeners are being added.
     */
    private final Map<String, List<TopicListener>> topicListeners = new ConcurrentHashMap<>();
    private MqttAsyncClient client;
    private final String broker;

    public static synchronized MqttClient getInstance(Context context) {
        if (instance == null) {
            instance = new MqttClient(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("mqtt_broker", "tcp://localhost:1883"));
        }
        return instance;
    }

    private MqttClient(String broker) {
        this.broker = broker;
        try {
            // A generated client id and in-memory persistence mean no session state is kept
            // outside this process.
            client = new MqttAsyncClient(broker, org.eclipse.paho.client.mqttv3.MqttClient.generateClientId(), new MemoryPersistence());
            client.setCallback(this);
            MqttConnectOptions options = new MqttConnectOptions();
            options.setAutomaticReconnect(true);
            // Connects asynchronously; the outcome arrives in onSuccess or onFailure. Automatic
            // reconnect makes connectComplete fire again after a lost connection comes back.
            client.connect(options, null, this);
        } catch (MqttException e) {
            Log.w("CarLauncher", "MQTT connection to " + broker + " failed", e);
        }
    }

    public void addTopicListener(String topic, TopicListener listener) {
        // putIfAbsent keeps any existing list, so several listeners can share one topic.
        topicListeners.putIfAbsent(topic, new CopyOnWriteArrayList<TopicListener>());
        topicListeners.get(topic).add(listener);
        if (client != null && client.isConnected()) {
            subscribe(topic, listener);
        }
    }

    private void subscribe(String topic, final TopicListener listener) {
        try {
            // Subscribes at QoS 0. The listener's connected() runs once the broker acknowledges
            // this subscription, so it can be called again after each reconnect.
            client.subscribe(topic, 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    listener.connected();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.w("CarLauncher", "MQTT subscription failed", exception);
                }
            });
        } catch (MqttException e) {
            Log.w("CarLauncher", "MQTT subscription to " + topic + " failed", e);
        }
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        // Subscribes once per listener rather than once per topic, so each listener gets its own
        // connected() call.
        for (Map.Entry<String, List<TopicListener>> entry : topicListeners.entrySet()) {
            for (TopicListener listener : entry.getValue()) {
                subscribe(entry.getKey(), listener);
            }
        }
    }

    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        Log.w("CarLauncher", "MQTT connection to " + broker + " failed", exception);
        try {
            // Retries after a failed connect attempt.
            client.reconnect();
        } catch (MqttException e) {
            Log.w("CarLauncher", "MQTT reconnection to " + broker + " failed", e);
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        Log.w("CarLauncher", "MQTT connection lost", cause);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // Null when no listener was ever added for this topic; the message is then dropped.
        List<TopicListener> listeners = topicListeners.get(topic);
        if (listeners != null) {
            for (TopicListener listener : listeners) {
                listener.onTopicMessage(message.getPayload());
            }
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
