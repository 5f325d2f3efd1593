/*
 * Starts LocalNotificationService whenever any broadcast reaches this receiver, without checking
 * the intent's action.
 */
package enet.utils.unity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceManager extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent it = new Intent(context, LocalNotificationService.class);
        context.startService(it);
    }
}
