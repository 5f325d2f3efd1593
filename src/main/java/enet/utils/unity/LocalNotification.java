/*
 * Scheduling packs a notification's title, text, icon names, sound and vibration flags, target
 * activity class name and id into a broadcast intent that AlarmManager delivers after a delay;
 * onReceive rebuilds and posts the notification from those extras. startNotifyMessage and both
 * cancel methods take their context from UnityPlayer.currentActivity, so they need a running Unity
 * activity, while onReceive uses only the context the broadcast hands it. setAppActivity decides
 * whether arriving alarms are shown, through a static field that every instance reads. Logging
 * goes through the AndroidPlugin proxy only when a plugin instance exists.
 */
package enet.utils.unity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Schedules notifications through AlarmManager and posts them when its broadcast arrives. Pending
 * alarms are tracked per id in this instance's map, and their ids in preferences, so that a process
 * restart does not keep them from being cancelled.
 */
public class LocalNotification extends BroadcastReceiver
{
    /**
     * The one action string used to build, filter and look up alarm intents; onReceive and
     * findAlarm only match intents carrying it.
     */
    private String action = "enet.utils.unity.RECEIVE_NOTIFICATION";
    /**
     * Static, so the instance Android creates to deliver each alarm sees the value set through
     * another instance.
     */
    private static Activity curActivity;
    /**
     * Holds only alarms scheduled through this instance; a new instance starts empty and relies on
     * preferences and findAlarm instead.
     */
    private HashMap<Integer, PendingIntent> alarms = new HashMap<Integer, PendingIntent>();

    /**
     * Only the value 1 stores the current activity. While it is set, onReceive posts nothing, also on
     * the instance that Android makes for the alarm's broadcast.
     */
    public void setAppActivity(int value)
    {
        if (value == 1)
            curActivity = UnityPlayer.currentActivity;
        else curActivity = null;
    }

    /**
     * Only 1 turns on sound or vibration; delay is in milliseconds from now; id serves as both the
     * alarm's request code and the posted notification's id.
     */
    public void startNotifyMessage(  String textTitle
            , String textContent
            , String iconSmall
            , String iconLarge
            , int turnOnSound
            , int turnOnVibration
            , long delay
            , int id
            , String activityClassName)
    {
        // Needs a current Unity activity: the log line reports whether there is one before
        // getSystemService is called on it.
        Activity activity = UnityPlayer.currentActivity;
        if (AndroidPlugin.getInstance() != null)
            AndroidPlugin.getInstance().getProxy().Log("From start notify - activity is not null? " + (activity != null));
        AlarmManager notificationAlarm = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(activity, LocalNotification.class);
        intent.putExtra("title", textTitle);
        intent.putExtra("message", textContent);
        intent.putExtra("small_icon", iconSmall);
        intent.putExtra("big_icon", iconLarge);
        intent.putExtra("sound", turnOnSound == 1);
        intent.putExtra("vibrate", turnOnVibration == 1);
        intent.putExtra("activity", activityClassName);
        intent.putExtra("id", id);
        intent.setAction(action);
        // The id as request code keeps alarms apart; scheduling an id again yields the same
        // PendingIntent with its extras replaced by FLAG_UPDATE_CURRENT, and set then replaces
        // that alarm rather than adding a second one.
        PendingIntent contents = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP counts wall-clock time and wakes the device; a delay of 60000 fires about one
        // minute after this call.
        notificationAlarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, contents);

        // The branches differ only in their log line; the put below overwrites an existing entry
        // either way.
        if (alarms.containsKey(id))
        {
            if (AndroidPlugin.getInstance() != null)
                AndroidPlugin.getInstance().getProxy().Log("hashtable contains id = " + id);
        }
        else
        {
            if (AndroidPlugin.getInstance() != null)
                AndroidPlugin.getInstance().getProxy().Log("hashtable not contains id = " + id);
        }
        alarms.put(id, contents);
        // Only the key matters, the id as a decimal string, which cancelAllNotify reads back;
        // apply writes in the background.
        scheduledIds(activity).edit().putBoolean(String.valueOf(id), true).apply();
        if (AndroidPlugin.getInstance() != null)
            AndroidPlugin.getInstance().getProxy().Log("add alarm task id = " + id);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (this.action.equals(action))
        {
            if (AndroidPlugin.getInstance() != null)
                AndroidPlugin.getInstance().getProxy().Log("get a notification");
            // The notification is posted only while curActivity is null.
            if (curActivity == null)
            {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                String textTitle = intent.getStringExtra("title");
                String textContent = intent.getStringExtra("message");
                String iconSmall = intent.getStringExtra("small_icon");
                String iconLarge = intent.getStringExtra("big_icon");
                // Absent extras fall back to false, and a missing id to 0.
                Boolean isTurnOnSound = intent.getBooleanExtra("sound", false);
                Boolean isTurnOnVibration = intent.getBooleanExtra("vibrate", false);
                String unityClassActivity = intent.getStringExtra("activity");
                Integer id = intent.getIntExtra("id", 0);
                Resources res = context.getResources();

                try
                {
                    // A class name that cannot be loaded ends in the catch below, and no
                    // notification is posted.
                    Class<?> classActivity = Class.forName(unityClassActivity);
                    Intent notificationIntent = new Intent(context, classActivity);
                    // NEW_TASK is required to start an activity from a receiver context;
                    // CLEAR_TASK clears the task the activity would join before it starts.
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // Request code 0 is shared, so notifications that open the same activity class
                    // share one PendingIntent.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder n  = new NotificationCompat.Builder(context)
                            .setContentTitle(textTitle)
                            .setContentText(textContent)
                            .setAutoCancel(true)
                            .setWhen(System.currentTimeMillis())
                            .setContentIntent(pendingIntent);

                    if (isTurnOnSound) n.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    // Pattern: wait 1000 ms, then vibrate for 1000 ms.
                    if (isTurnOnVibration)  n.setVibrate(new long[] { 1000, 1000 });

                    // Icon names are drawable resource names in the app's package; a null or empty
                    // name falls back to the application icon.
                    if (iconLarge != null && !iconLarge.isEmpty())
                        n.setLargeIcon(BitmapFactory.decodeResource(res, res.getIdentifier(iconLarge, "drawable", context.getPackageName())));
                    else n.setLargeIcon(BitmapFactory.decodeResource(res, context.getApplicationInfo().icon));

                    if (iconSmall != null && !iconSmall.isEmpty())
                        n.setSmallIcon(res.getIdentifier(iconSmall, "drawable", context.getPackageName()));
                    else n.setSmallIcon(context.getApplicationInfo().icon);

                    // Reusing the alarm id means a later notification with the same id replaces
                    // the one on screen.
                    manager.notify(id, n.build());
                } catch (ClassNotFoundException e) {
                    if (AndroidPlugin.getInstance() != null)
                        AndroidPlugin.getInstance().getProxy().LogError("get class activity failed" + e.getMessage());
                }
            }
            else
            {
                if (AndroidPlugin.getInstance() != null)
                    AndroidPlugin.getInstance().getProxy().Log("Only check notification when app is offline");
            }
        }
    }

    public void cancelNotify(int id)
    {
        AlarmManager notificationAlarm = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        // An id missing from this instance's map, as after a process restart, is looked up among
        // the pending alarms. An unknown id does nothing.
        PendingIntent contents = alarms.containsKey(id) ? alarms.get(id) : findAlarm(UnityPlayer.currentActivity, id);
        // The stored id is dropped even when no pending alarm is found.
        scheduledIds(UnityPlayer.currentActivity).edit().remove(String.valueOf(id)).apply();
        if (contents != null)
        {
            if (AndroidPlugin.getInstance() != null)
                AndroidPlugin.getInstance().getProxy().LogError("Cancel notify id " + id);
            notificationAlarm.cancel(contents);
            alarms.remove(id);
        }

    }

    public void cancelAllNotify()
    {
        if (AndroidPlugin.getInstance() != null)
            AndroidPlugin.getInstance().getProxy().LogError("Cancel all notifies!");
        AlarmManager notificationAlarm = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        // Removing through the iterator avoids a ConcurrentModificationException while emptying
        // the map.
        Iterator<Map.Entry<Integer, PendingIntent>> iter = alarms.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, PendingIntent> entry = iter.next();
            notificationAlarm.cancel(entry.getValue());
            iter.remove();
        }
        // Alarms scheduled before a process restart are not in the map; their ids are kept in
        // preferences.
        SharedPreferences ids = scheduledIds(UnityPlayer.currentActivity);
        for (String id : ids.getAll().keySet())
        {
            // Keys were written as decimal ids, so "42" parses back to 42 and rebuilds that
            // alarm's lookup intent.
            PendingIntent contents = findAlarm(UnityPlayer.currentActivity, Integer.parseInt(id));
            if (contents != null) notificationAlarm.cancel(contents);
        }
        // Cleared after the loop so every stored id is tried once.
        ids.edit().clear().apply();
    }

    private SharedPreferences scheduledIds(Context context)
    {
        return context.getSharedPreferences("enet.utils.unity.LocalNotification", Context.MODE_PRIVATE);
    }

    /**
     * The alarm's PendingIntent that startNotifyMessage made for this id, or null. It matches on the
     * request code, action and component, not on the extras.
     */
    private PendingIntent findAlarm(Context context, int id)
    {
        Intent intent = new Intent(context, LocalNotification.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_NO_CREATE);
    }
}
