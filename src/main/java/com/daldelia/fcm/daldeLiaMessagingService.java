/*
 * Handles incoming FCM messages and turns data messages into status-bar notifications, but only
 * while the app is not in the foreground. The FCM token is fetched when the service is created and
 * again on each refresh, and is stored in daldeLiaMessagingHelper.userToken for the rest of the
 * app to read. The data keys title, body, description and channel fill the notification, with
 * field defaults where a key is missing. The code builds the notification one of three ways by SDK
 * level: Android 12 and up with an immutable PendingIntent, Android 8 to 11 with channels, and
 * older versions with NotificationCompat and an explicit sound.
 */
package com.daldelia.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class daldeLiaMessagingService extends FirebaseMessagingService {
    private static final String TAG = "daldeLiaMessagingService";
    /**
     * Default name, used in channel ids and as the title fallback unless the helper holds a name.
     */
    private String appName = "魔法使的約定";
    private String channelName = "活動通知";
    private String channelDescription = "活動通知";

    @Override
    public void onCreate() {
        // The token is fetched asynchronously; only the success path updates the shared token, and
        // a failure leaves the previous value.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                // 取得token
                daldeLiaMessagingHelper.userToken = token;
                Log.d(TAG, "Firebase FCM Token:" +token);
            }
        });
    }

    @Override
    public void handleIntent(Intent intent) {
        // Only delegates, so the base class still routes the intent to onMessageReceived and the
        // other callbacks.
        super.handleIntent(intent);

    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        // A refreshed token replaces the old one, so readers of the helper always see the latest
        // value received.
        daldeLiaMessagingHelper.userToken = token;
    }

    @Override
    public void onDeletedMessages() {
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.i(TAG, "From: " + remoteMessage.getFrom());
        // The name that the game gave daldeLiaMessagingHelper.init, where it ran in this process.
        if (daldeLiaMessagingHelper.appName != null) {
            appName = daldeLiaMessagingHelper.appName;
        }
        Log.i(TAG, String.format("this appName: %s, channelName: %s, description: %s",
                appName, channelName, channelDescription));

        // While the app is in the foreground nothing is posted; messages with no data payload are
        // also ignored below.
        if (daldeLiaMessagingHelper.isAppOnForeground(getApplicationContext())) {

        } else {
            if (remoteMessage.getData().size() > 0) {

                // Copying the data map into a Bundle gives null for any missing key, which the
                // fallbacks below rely on.
                Bundle extras = new Bundle();
                for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                    extras.putString(entry.getKey(), entry.getValue());
                }

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                Context context = getApplicationContext();
                Resources resources = context.getResources();

                Intent intentNotification =
                        getPackageManager().getLaunchIntentForPackage(getPackageName());

                String customTitle = extras.getString("title");
                String customText = extras.getString("body");
                String customDescription = extras.getString("description");
                String customChannel = extras.getString("channel");
                // The app name is prefixed so each app gets its own channel ids. For example,
                // appName "Game" with channel "News" gives the id "GameNews", and with no channel
                // key it gives "Game" plus the default channel name.
                String CHANNEL_ID = appName + ((customChannel != null) ? customChannel : channelName);
                String CHANNEL_NAME = ((customChannel != null) ? customChannel : channelName);
                String CHANNEL_DESCRIPTION =
                        ((customDescription != null) ? customDescription : channelDescription);
                Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // Icons are looked up by name, so the host app must ship drawables called
                // large_icon and small_icon.
                int bitmap_res =
                        context.getResources().getIdentifier("large_icon", "drawable", context.getPackageName());
                Bitmap bitmap = BitmapFactory.decodeResource(resources, bitmap_res);
                int smallicon_res =
                        context.getResources().getIdentifier("small_icon", "drawable", context.getPackageName());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                    // From Android 12 on, a PendingIntent must declare whether it is mutable, so
                    // this branch uses FLAG_IMMUTABLE instead of FLAG_UPDATE_CURRENT.
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intentNotification,
                            PendingIntent.FLAG_IMMUTABLE);

                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel mChannel = new NotificationChannel
                            (CHANNEL_ID, CHANNEL_NAME, importance);
                    mChannel.setDescription(CHANNEL_DESCRIPTION);
                    mChannel.enableLights(true);

                    mChannel.enableVibration(true);
                    // Creating a channel whose id already exists does not reset its importance;
                    // only its name and description are updated.
                    notificationManager.createNotificationChannel(mChannel);


                    // The body falls back to the channel description, and the expanded big text is
                    // empty when no body was sent.
                    Notification notification = new Notification.Builder(context)
                            .setSmallIcon(smallicon_res)
                            .setLargeIcon(bitmap)
                            .setContentTitle((customTitle != null) ? customTitle :appName)
                            .setContentText((customText != null) ? customText : CHANNEL_DESCRIPTION)
                            .setAutoCancel(true)
                            .setChannelId(CHANNEL_ID)
                            .setStyle(new Notification.BigTextStyle()
                                    .bigText((customText != null) ? customText : ""))
                            .setContentIntent(contentIntent)
                            .build();
                    // The fixed id 123 makes each new notification replace the previous one
                    // instead of stacking.
                    notificationManager.notify(123, notification);

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    // Request code 0 reuses one PendingIntent, and FLAG_UPDATE_CURRENT refreshes
                    // its extras each time.
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intentNotification,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationChannel mChannel = new NotificationChannel
                            (CHANNEL_ID, CHANNEL_NAME, importance);
                    mChannel.setDescription(CHANNEL_DESCRIPTION);
                    mChannel.enableLights(true);

                    mChannel.enableVibration(true);
                    notificationManager.createNotificationChannel(mChannel);

                    Notification notification = new Notification.Builder(context)
                            .setSmallIcon(smallicon_res)
                            .setLargeIcon(bitmap)
                            .setContentTitle((customTitle != null) ? customTitle :appName)
                            .setContentText((customText != null) ? customText : CHANNEL_DESCRIPTION)
                            .setAutoCancel(true)
                            .setChannelId(CHANNEL_ID)
                            .setStyle(new Notification.BigTextStyle()
                                    .bigText((customText != null) ? customText : ""))
                            .setContentIntent(contentIntent)
                            .build();
                    notificationManager.notify(123, notification);

                } else {

                    PendingIntent contentIntent = PendingIntent.getActivity(context,
                            0, intentNotification, PendingIntent.FLAG_UPDATE_CURRENT);
                    // Channels do not exist before Android 8, so the sound is set on the
                    // notification itself, and the title falls back to the channel name instead of
                    // the app name.
                    Notification notification = new NotificationCompat.Builder(context)
                            .setSmallIcon(smallicon_res) // 小圖示
                            .setLargeIcon(bitmap)
                            .setSound(alarmSound)
                            .setContentTitle((customTitle != null) ? customTitle :CHANNEL_NAME)
                            .setContentText((customText != null) ? customText : "")
                            .setAutoCancel(true)	//點擊後自動取消掉狀態列上的訊息
                            .setContentIntent(contentIntent)	//點擊此狀態列訊息時要執行的Intent物件
                            .build();

                    notificationManager.notify(123, notification);
                }
            }
        }
    }

}
