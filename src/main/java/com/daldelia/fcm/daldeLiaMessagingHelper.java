/*
 * Keeps process-wide static state that daldeLiaMessagingService reads and writes: the FCM token,
 * which the service stores, and the app name set by init, which the service prefers over its own
 * default. It also binds an activity to that service, drops a topic subscription, and tells the
 * service whether the app's process is in the foreground. Calling init before a message arrives
 * makes that name reach the notification channel ids and titles.
 */
package com.daldelia.fcm;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;

public class daldeLiaMessagingHelper {
    private static final String TAG = "daldeLiaMessagingHelper";
    /**
     * Written by the service's token callbacks; getUserToken returns the initial value until one
     * of them runs.
     */
    public static String userToken = "";
    /**
     * Stays null until init runs, and the service keeps its own default name while it is null.
     */
    public static String appName;

    public static String getUserToken() {
        return userToken;
    }

    public static void init(String _appName) {
        appName = _appName;
    }

    public static void bindService(Activity currentActivity, String channelId) {
        Log.d(TAG, "daldelia binding:" +channelId);
        Intent myIntent = new Intent(currentActivity, daldeLiaMessagingService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running, so binding also
        // triggers its token fetch in onCreate.
        currentActivity.bindService(myIntent, new LocalServiceConnection(channelId),
                Context.BIND_AUTO_CREATE);
    }

    public static void unsubscribeTopic(String topic) {
        Log.d(TAG, "daldelia unbinding:" +topic);
        // The unsubscribe runs asynchronously, and the listener logs on completion without
        // checking whether the task succeeded.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                        Log.println(Log.DEBUG,TAG,String.format("Unsubscribe topic %s",topic));
                    }
                });
    }

    static boolean isAppOnForeground(Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                activityManager.getRunningAppProcesses();
        // A null process list is treated as background, so the service will post the notification.
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only a process named exactly like the package and at foreground importance counts,
            // so other processes of the app are ignored.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
