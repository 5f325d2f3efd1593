/*
 * Walks one session end to end, with each step playing either the game or Android.
 * ShadowLog.stream sends logcat to standard output next to the proxy's printed lines. The plugin
 * is constructed and asked to start the notification service. The started intent is then taken
 * from the shadow application and the service is built from it, which fills
 * LocalNotificationService.notification. Two notifications are scheduled and the first is
 * cancelled, the remaining alarm is fired, and every active notification is printed.
 */
package enet.utils.unity.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayer;

import enet.utils.unity.AndroidPlugin;
import enet.utils.unity.AndroidPluginProxy;
import enet.utils.unity.LocalNotification;
import enet.utils.unity.LocalNotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotification;

/**
 * The start: plays the Unity game's C# side, with Robolectric as Android. It prints and asserts
 * nothing. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playTheGame() throws Exception {
        // This is set before the plugin exists, so its "Created" logcat line is printed too.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        new AndroidPlugin(new AndroidPluginProxy() {
            @Override
            public void Log(String log) { System.out.println("proxy Log: " + log); }

            @Override
            public void LogError(String log) { System.out.println("proxy LogError: " + log); }

            @Override
            public void OnServiceStarted(String serviceName, Object service) {
                System.out.println("proxy OnServiceStarted: " + serviceName);
            }
        }, "Unity");
        AndroidPlugin.getInstance().startService("enet.utils.unity.LocalNotificationService");

        // Android's part: bring up the service that the plugin asked for.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // The service is built from the intent the plugin produced, as Android would deliver it,
        // and the start command fills the static notification field.
        Robolectric.buildService(LocalNotificationService.class, started).create().startCommand(0, 1);

        LocalNotification notification = LocalNotificationService.notification;
        String opens = activity.getClass().getName();
        // The delay 60000 and id 1 here, against 120000 and id 2 below, make this the earlier
        // alarm.
        notification.startNotifyMessage("Daily reward", "Your reward is waiting", "", "", 1, 1, 60000, 1, opens);
        notification.startNotifyMessage("Come back", "Your team misses you", "", "", 0, 0, 120000, 2, opens);
        // Cancelling id 1 leaves only id 2's alarm, so the alarm fired below posts "Come back".
        notification.cancelNotify(1);

        // Android's part: the alarm that is left goes off.
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        // Idling delivers the alarm's broadcast so the notification is posted before the manager
        // is read.
        ShadowLooper.idleMainLooper();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
        // Title and text are read through the shadow, which gives the values set on the
        // notification's builder.
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            ShadowNotification shadow = shadowOf(posted.getNotification());
            System.out.println("posted notification id=" + posted.getId()
                    + " title=" + shadow.getContentTitle() + " text=" + shadow.getContentText());
        }
    }
}
