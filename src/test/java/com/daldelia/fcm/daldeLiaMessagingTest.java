/*
 * Runs the FCM service through Robolectric the way the platform would. setUp resets Firebase's
 * static state and the helper's app name, then marks the app as background. Each test then builds
 * a RECEIVE or NEW_TOKEN intent, finds the service class registered in the manifest, and hands the
 * intent to it. It checks the result in the shadow NotificationManager, the stored token or
 * Firebase's topic queue. Topic tests poll SharedPreferences because Firebase writes that queue
 * from background work.
 */
package com.daldelia.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

/** Runs the service as Android starts it; the intents stand for what Google Play services delivers. */
@RunWith(RobolectricTestRunner.class)
public class daldeLiaMessagingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        // Firebase's static state would keep an earlier test's application and preferences.
        Method clearTopics = Class.forName("com.google.firebase.messaging.TopicsStore")
                .getDeclaredMethod("clearCaches");
        // setAccessible lets reflection call the method even if it is not public, and invoke(null)
        // works because the method is static.
        clearTopics.setAccessible(true);
        clearTopics.invoke(null);
        // Every earlier app is deleted first, because initializeApp throws if a default app
        // already exists.
        for (FirebaseApp earlier : FirebaseApp.getApps(app)) {
            earlier.delete();
        }
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setProjectId("test").setApiKey("key").build());
        // Clearing appName makes each test start from the default names; only
        // initNamesTheNotificationsAndChannels sets one, through init.
        daldeLiaMessagingHelper.appName = null;
        // The app counts as background by default, because the service is expected to post nothing
        // while the app's own process is in the foreground.
        inForeground(app.getPackageName(), false);
    }

    private void inForeground(String processName, boolean foreground) {
        RunningAppProcessInfo process = new RunningAppProcessInfo();
        process.processName = processName;
        process.importance = foreground ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : RunningAppProcessInfo.IMPORTANCE_CACHED;
        // setProcesses replaces the whole list, so the latest call decides.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /** Starts the service that the manifest registers for FCM and hands it the intent. */
    private void deliver(Intent intent) throws Exception {
        // Resolving by action finds whichever subclass the manifest registers. If none is
        // registered, registered is null and the next line throws.
        ResolveInfo registered = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        Class<? extends daldeLiaMessagingService> service =
                Class.forName(registered.serviceInfo.name).asSubclass(daldeLiaMessagingService.class);
        // create() runs onCreate as the system would before handleIntent receives the delivered
        // intent.
        Robolectric.buildService(service).create().get().handleIntent(intent);
    }

    private List<Notification> message(String... keysAndValues) throws Exception {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Arguments are read as key/value pairs, so message("title","Event") adds one extra; an
        // odd count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        deliver(intent);
        // Returns every notification posted so far in the test, not only this delivery's.
        return shadowOf(notifications).getAllNotifications();
    }

    private static void assertShown(Notification notification, String title, String text, String channel) {
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        // EXTRA_TEXT may be a styled CharSequence, so it is compared as a String.
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(channel, notification.getChannelId());
    }

    @Test
    public void backgroundDataMessageIsPostedInItsChannel() throws Exception {
        List<Notification> posted = message("title", "Event", "body", "Starts now", "channel", "news");

        assertEquals(1, posted.size());
        // The channel id is the app name prefix followed by the channel key, while the channel's
        // visible name is the key alone.
        assertShown(posted.get(0), "Event", "Starts now", "魔法使的約定news");
        assertEquals("news", notifications.getNotificationChannel("魔法使的約定news").getName());
    }

    @Test
    public void messagesPostNothingInTheForegroundOrWithoutData() throws Exception {
        // A message with no extras posts nothing, and after the switch to foreground a titled one
        // posts nothing either.
        assertTrue(message().isEmpty());
        inForeground(app.getPackageName(), true);
        assertTrue(message("title", "Event").isEmpty());
    }

    @Test
    public void missingKeysTakeTheDefaults() throws Exception {
        List<Notification> posted = message("other", "value");

        // With no title, body or channel, the title falls back to the default prefix, and both the
        // text and the channel key fall back to 活動通知.
        assertShown(posted.get(0), "魔法使的約定", "活動通知", "魔法使的約定活動通知");
    }

    @Test
    public void initNamesTheNotificationsAndChannels() throws Exception {
        daldeLiaMessagingHelper.init("Game");

        // After init, channel key news gives the title Game and the id Gamenews.
        assertShown(message("channel", "news").get(0), "Game", "活動通知", "Gamenews");
    }

    @Test
    public void newTokenReachesGetUserToken() throws Exception {
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "device-token"));

        assertEquals("device-token", daldeLiaMessagingHelper.getUserToken());
    }

    @Test
    public void onlyThePackagesOwnForegroundProcessCounts() {
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.emptyList());
        assertFalse(daldeLiaMessagingHelper.isAppOnForeground(app));
        inForeground(app.getPackageName() + ":remote", true);
        assertFalse(daldeLiaMessagingHelper.isAppOnForeground(app));
        inForeground(app.getPackageName(), true);
        assertTrue(daldeLiaMessagingHelper.isAppOnForeground(app));
    }

    @Test
    public void bindServiceSubscribesTheChannel() throws Exception {
        // setup() takes the activity through create, start and resume before it binds.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        daldeLiaMessagingHelper.bindService(activity, "news");

        // A subscribe is queued as S!news; awaitTopicQueue has already stripped any commas.
        assertEquals("S!news", awaitTopicQueue());
    }

    @Test
    public void unsubscribeTopicHandsTheTopicToFirebase() throws Exception {
        daldeLiaMessagingHelper.unsubscribeTopic("news");

        assertEquals("U!news", awaitTopicQueue());
    }

    /** Firebase queues topic operations once its background setup has run. */
    private String awaitTopicQueue() throws InterruptedException {
        String queue = "";
        // Polls up to 200 times at 50 ms, about ten seconds, idling the main looper each round so
        // posted work can run. If nothing arrives in that time, the result is an empty string.
        for (int tries = 0; queue.isEmpty() && tries < 200; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            queue = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                    .getString("topic_operation_queue", "");
        }
        // Queue entries are comma separated, so with one operation expected, dropping the commas
        // leaves just that entry.
        return queue.replace(",", "");
    }
}
