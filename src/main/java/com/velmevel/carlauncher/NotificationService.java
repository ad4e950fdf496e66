/*
 * Receives phone messages over MQTT and hands them to MainActivity. On creation it subscribes to
 * "car/notifications" through the MqttClient singleton. Each message is parsed as JSON, and its
 * N_TEXT and N_TITLE strings become extras of a RECEIVED_NOTIFICATION local broadcast.
 * NotificationStartReceiver starts the service from any broadcast it is given.
 */
package com.velmevel.carlauncher;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.velmevel.carlauncher.modules.MqttClient;

import org.json.JSONObject;

/**
 * Forwards MQTT phone messages as RECEIVED_NOTIFICATION broadcasts
 */

public class NotificationService extends Service implements MqttClient.TopicListener {
    /**
     * These keys name both the JSON fields and the intent extras MainActivity reads.
     */
    static final String CONTENT_TEXT = "N_TEXT";
    static final String CONTENT_TITLE = "N_TITLE";


    public NotificationService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered in onCreate, which runs once per service instance, so repeated startService
        // calls add no second listener.
        MqttClient.getInstance(getApplicationContext()).addTopicListener("car/notifications", this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.w("CarLauncher", "Starting notification service");
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTopicMessage(byte[] message) {

        try {
            Log.i("CarLauncher", "Received notification message");

            Intent intent = new Intent();
            intent.setAction("RECEIVED_NOTIFICATION");

            // For example, {"N_TITLE":"Anna","N_TEXT":"On my way"} becomes one broadcast. A
            // missing key or bad JSON throws, and that message is logged and dropped.
            JSONObject jsonMessage = new JSONObject(new String(message));
            intent.putExtra(CONTENT_TEXT,jsonMessage.getString(CONTENT_TEXT));
            intent.putExtra(CONTENT_TITLE,jsonMessage.getString(CONTENT_TITLE));
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connected() {

    }

    public static class NotificationStartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            context.startService(new Intent(context, NotificationService.class));
        }
    }

}
