/*
 * Receives broadcasts and, when the action equals the restart constant, only writes a debug line
 * to logcat; no service is started here.
 */
package enet.utils.unity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AndroidPluginBroadcaster extends BroadcastReceiver {

    public static String ACTION = "enet.utils.unity.RESTART_SERVICE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The null check comes first because a broadcast may carry no action.
        if (action != null && action.equals(AndroidPluginBroadcaster.ACTION)) {
            Log.d("TPComp", "receive message to restart a service");
        }
    }
}
