/*
 * Hosts a process-wide LocalNotification in a static field and reports each start to the plugin
 * proxy; binding is not supported.
 */
package enet.utils.unity;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class LocalNotificationService extends Service {

    public static LocalNotification notification;

    public LocalNotificationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (AndroidPlugin.getInstance() != null)
            AndroidPlugin.getInstance().getProxy().Log("Local notification service Created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Later start commands keep the shared LocalNotification, so the alarms in its map stay
        // reachable.
        if (notification == null) notification = new LocalNotification();
        if (AndroidPlugin.getInstance() != null) {
            AndroidPlugin.getInstance().getProxy().Log("Local notification service started to run");
        }

        if (AndroidPlugin.getInstance() != null){
            AndroidPlugin.getInstance().getProxy().OnServiceStarted(getClass().getName(), this);
        }

        // From Android O onward it returns START_NOT_STICKY, so the system does not recreate it
        // after killing it; older versions return START_STICKY and get restarted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? START_NOT_STICKY : START_STICKY;
    }

    @Override
    public void onDestroy() {

    }
}
