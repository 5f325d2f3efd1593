/*
 * Drives LocalNotification through its service and through Robolectric's shadow alarm and
 * notification managers. Before each test, setUp clears the static
 * LocalNotificationService.notification and constructs an AndroidPlugin with a RecordingProxy, so
 * the proxy receives the logs. A notification object is obtained by starting the service and is
 * scheduled with startNotifyMessage. It is delivered by sending the alarm's PendingIntent and
 * idling the main looper. The tests cover the alarm's type and time, the posted content,
 * replacement on a repeated id, an unknown activity, suppression while the app-activity flag is
 * set, and cancellation.
 */
package enet.utils.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private final RecordingProxy proxy = new RecordingProxy();
    private Activity activity;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The field is static and outlives a test; clearing it stops the start-command test from
        // seeing an object left by an earlier test.
        LocalNotificationService.notification = null;
        // The plugin object is not kept: constructing it makes it AndroidPlugin.getInstance(), as
        // AndroidPluginTest checks, and hooks the proxy up for this test.
        new AndroidPlugin(proxy, "Unity");
        alarms = shadowOf((AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE));
        notifications = (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
    }

    private LocalNotification startedNotification() {
        // The start command is what fills the static notification field, as
        // serviceStartFillsNotificationAndTellsProxy checks, so create alone would leave it null.
        Robolectric.buildService(LocalNotificationService.class).create().startCommand(0, 1);
        return LocalNotificationService.notification;
    }

    private void schedule(LocalNotification notification, int id, String title, long delay, String activityClass) {
        // Every remaining argument is the same in all tests, so only title, delay, id and target
        // activity vary; the text comes from the id, so id 7 gives "text 7".
        notification.startNotifyMessage(title, "text " + id, "", "", 1, 1, delay, id, activityClass);
    }

    private void fireNextAlarm() throws Exception {
        // getNextScheduledAlarm removes the alarm from the shadow's queue; without idling the main
        // looper, the broadcast it sends would not be handled before the assertions.
        alarms.getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void serviceStartFillsNotificationAndTellsProxy() {
        LocalNotificationService service = Robolectric.buildService(LocalNotificationService.class).create().get();
        // onStartCommand is called directly so its return value can be checked.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(), 0, 1));
        assertNotNull(LocalNotificationService.notification);
        assertTrue(proxy.logs.contains("OnServiceStarted " + LocalNotificationService.class.getName()));
        assertSame(service, proxy.services.get(0));

        LocalNotification first = LocalNotificationService.notification;
        service.onStartCommand(new Intent(), 0, 2);
        // A second command is expected to keep the existing object rather than replace it.
        assertSame(first, LocalNotificationService.notification);
    }

    @Test
    public void scheduledAlarmFiresAndPostsNotification() throws Exception {
        LocalNotification notification = startedNotification();
        // now and after bracket the call, so the trigger must lie between now + 60000 and after +
        // 60000 however long the call took.
        long now = System.currentTimeMillis();
        schedule(notification, 7, "Title", 60000, Activity.class.getName());
        long after = System.currentTimeMillis();
        assertTrue(proxy.logs.contains("From start notify - activity is not null? true"));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= now + 60000 && alarm.triggerAtTime <= after + 60000);

        fireNextAlarm();
        Notification posted = shadowOf(notifications).getNotification(7);
        assertEquals("Title", shadowOf(posted).getContentTitle().toString());
        assertEquals("text 7", shadowOf(posted).getContentText().toString());
        assertEquals(activity.getApplicationInfo().icon, posted.getSmallIcon().getResId());
        assertNotNull(posted.getLargeIcon());
        assertNotNull(posted.sound);
        // The vibrate pattern's second element is expected to be 1000.
        assertEquals(1000, posted.vibrate[1]);
    }

    @Test
    public void sameIdReplacesTheEarlierAlarm() {
        LocalNotification notification = startedNotification();
        schedule(notification, 3, "First", 1000, Activity.class.getName());
        schedule(notification, 3, "Second", 5000, Activity.class.getName());
        // The repeated id 3 must replace the first alarm rather than add a second one, and the
        // proxy logs that the id was already held.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(proxy.logs.contains("hashtable contains id = 3"));
    }

    @Test
    public void unknownActivityPostsNothingAndLogsError() throws Exception {
        schedule(startedNotification(), 4, "Lost", 1000, "enet.utils.unity.NoSuchActivity");
        fireNextAlarm();
        // The fired alarm resolves no activity class, so nothing is posted and the proxy's first
        // error reports the failed lookup.
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(proxy.errors.get(0).startsWith("get class activity failed"));
    }

    @Test
    public void appActivityStopsTheAlarmsBroadcastFromPosting() throws Exception {
        LocalNotification notification = startedNotification();
        // The flag is set before firing so the broadcast is dropped with a log, then reset to 0 so
        // the second half runs as if the app were offline.
        notification.setAppActivity(1);
        schedule(notification, 5, "Foreground", 1000, Activity.class.getName());
        fireNextAlarm();
        notification.setAppActivity(0);
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(proxy.logs.contains("Only check notification when app is offline"));

        schedule(notification, 6, "Background", 1000, Activity.class.getName());
        fireNextAlarm();
        // The count is 1, not 2, because the suppressed id 5 never posted.
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void cancelRemovesOnlyItsAlarmAndCancelAllRemovesTheRest() throws Exception {
        LocalNotification notification = startedNotification();
        for (int id = 1; id <= 4; id++)
            schedule(notification, id, "Alarm " + id, id * 1000, Activity.class.getName());

        notification.cancelNotify(1);
        // Id 99 was never scheduled and is expected to be ignored.
        notification.cancelNotify(99);
        // Four alarms were scheduled and one cancelled, so three remain.
        assertEquals(3, alarms.getScheduledAlarms().size());
        fireNextAlarm();
        // Alarm 1 was cancelled, so the alarm fired here is id 2's.
        assertNull(shadowOf(notifications).getNotification(1));
        assertNotNull(shadowOf(notifications).getNotification(2));

        // After a process restart the instance's map is empty.
        LocalNotification restarted = new LocalNotification();
        // The new object has recorded no ids, yet cancelling id 3 still removes its alarm; id 2
        // has fired, so only id 4 is left.
        restarted.cancelNotify(3);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // cancelAllNotify also clears the alarm scheduled through the other object.
        restarted.cancelAllNotify();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
