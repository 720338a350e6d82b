/*
 * Subscribes the device to an FCM topic named by the channel id as soon as the bound service
 * connects, then logs once Firebase reports that the subscription task has finished; disconnection
 * does nothing.
 */
package com.daldelia.fcm;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Made per daldeLiaMessagingHelper.bindService call: once daldeLiaMessagingService is connected,
 * subscribes the channel id as an FCM topic. The binder is Firebase's own and is not used.
 */
public class LocalServiceConnection implements ServiceConnection {
    private static final String TAG = "LocalServiceConnection";
    /**
     * Used as the topic name and in the log message.
     */
    private final String channelId;

    public LocalServiceConnection(String channelId) {
        this.channelId = channelId;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // subscribeToTopic only starts an asynchronous task, so onServiceConnected returns before
        // the subscription is done, and the listener runs later.
        FirebaseMessaging.getInstance().subscribeToTopic(channelId)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                        Log.println(Log.DEBUG,TAG,String.format("Subscribe topic %s",channelId));
                    }
                });
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
