package enet.utils.unity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Entry point of the android plugin, also used to log messages.
 * Log can be sent either to external logger or logcat depending on logTag settings.
 * If logTag is empty or null then no log sent to logcat.
 */
public final class AndroidPlugin {

    /**
     * Internal proxy is used to handle log messages from the plugin classes.
     * Messages go to logcat when a log tag is set and to the external proxy when one is given.
     */
    class InternalProxy implements AndroidPluginProxy {
        private AndroidPluginProxy external;
        private boolean allowLogcat;
        private String logTag;

        public InternalProxy(AndroidPluginProxy proxy, String tag) {
            logTag = tag;
            // A null or empty tag turns logcat output off. The external proxy, if given, still
            // receives every message.
            allowLogcat = tag != null && !tag.isEmpty();
            external = proxy;
            // This runs after all fields are set, so the first message already follows the logcat
            // and external-proxy rules.
            Log("Created");
        }

        // Check if external proxy is set.
        private boolean hasExternalProxy() { return external != null; }

        /**
         * Delegate calls to external proxy & logcat.
         *
         * @param log the log message .
         */
        @Override
        public void Log(String log)
        {
            if (allowLogcat) Log.d(logTag, log);
            if (hasExternalProxy()) external.Log(log);
        }

        @Override
        public void LogError(String log) {
            if (allowLogcat) Log.e(logTag, log);
            if (hasExternalProxy()) external.LogError(log);
        }

        @Override
        public void OnServiceStarted(String serviceName, Object service)
        {
            if (allowLogcat) Log.d(logTag, "Service started : " + serviceName);
            if (hasExternalProxy()) external.OnServiceStarted(serviceName, service);
        }
    }

    private static AndroidPlugin instance;
    private InternalProxy internalProxy;

    public static AndroidPlugin getInstance() { return instance; }

    public InternalProxy getProxy() { return internalProxy; }

    /**
     * Each construction replaces the static instance. getInstance() returns the most recently
     * built plugin, or null before any is built.
     */
    public AndroidPlugin(AndroidPluginProxy proxy, String logTag) {
        instance = this;
        internalProxy = new InternalProxy(proxy, logTag);
    }

    /**
     * This depends on Unity having set the current activity, which the service calls below need.
     */
    private Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    public boolean isServiceRunning(Class<?> serviceObj) {
        internalProxy.Log("Searching for service " + serviceObj.getName());
        Activity activity = getActivity();
        ActivityManager manager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so no size limit cuts off the match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceObj.getName().equals(service.service.getClassName())) {
                internalProxy.Log("Service is running on system");
                return true;
            }
        }

        return false;
    }

    public void startService(String serviceName) {
        internalProxy.Log("Calling start service " + serviceName);
        try {
            Class<?> service = Class.forName(serviceName);
            Activity activity = getActivity();
            // Stopping first means a running service is restarted rather than only receiving
            // another start command.
            if (isServiceRunning(service)) {
                activity.stopService(new Intent(activity, service));
            }
            internalProxy.Log("Starting a new service?");
            activity.startService(new Intent(activity, service));
        } catch (ClassNotFoundException e) {
            internalProxy.LogError("start service failed " + e.getMessage());
            e.printStackTrace();
        }
    }
}
