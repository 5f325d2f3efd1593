/*
 * Checks AndroidPlugin under Robolectric. Each test builds a fresh Activity and publishes it
 * through UnityPlayer.currentActivity, then constructs a plugin with a RecordingProxy and a log
 * tag. The tests expect that construction makes the plugin the shared instance and logs "Created"
 * both to logcat under the tag and to the proxy. A blank or null tag should silence logcat while
 * the proxy still records, and a null proxy should leave logcat working. Service checks read the
 * running list that markRunning plants in the shadow ActivityManager, and starts and stops are
 * read back from the shadow application's queues.
 */
package enet.utils.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AndroidPluginTest {
    /**
     * JUnit builds a new test object for each test method, so these lists start empty in every
     * test.
     */
    private final RecordingProxy proxy = new RecordingProxy();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The field is static, so each test overwrites the activity left by the previous one
        // before any plugin is constructed.
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void pluginBecomesInstanceAndLogsCreatedToLogcatAndProxy() {
        AndroidPlugin plugin = new AndroidPlugin(proxy, "Unity");
        assertSame(plugin, AndroidPlugin.getInstance());
        assertEquals("Created", proxy.logs.get(0));
        // Index 0 is the first logcat entry under "Unity", the one written by the constructor.
        assertEquals("Created", ShadowLog.getLogsForTag("Unity").get(0).msg);

        plugin.getProxy().LogError("bad");
        assertEquals(Collections.singletonList("bad"), proxy.errors);
        // Index 1 is used because "Created" came first, so the tag's second entry must be the
        // LogError call, at error level.
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("Unity").get(1).type);
    }

    @Test
    public void emptyOrNullTagKeepsLogcatSilentButProxyStillHears() {
        new AndroidPlugin(proxy, "").getProxy().Log("one");
        new AndroidPlugin(proxy, null).getProxy().Log("two");
        // ShadowLog.getLogs covers every tag, so neither message may appear in logcat anywhere.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> "one".equals(l.msg) || "two".equals(l.msg)));
        assertTrue(proxy.logs.contains("one") && proxy.logs.contains("two"));

        new AndroidPlugin(null, "Tag").getProxy().Log("three");
        // Index 1 is used because the constructor's "Created" line under "Tag" comes first; with a
        // null proxy the message still reaches logcat.
        assertEquals("three", ShadowLog.getLogsForTag("Tag").get(1).msg);
    }

    @Test
    public void isServiceRunningLooksForTheClassAmongRunningServices() {
        AndroidPlugin plugin = new AndroidPlugin(proxy, "Unity");
        // No service has been planted yet, so the shadow ActivityManager reports an empty list.
        assertFalse(plugin.isServiceRunning(LocalNotificationService.class));
        markRunning();
        assertTrue(plugin.isServiceRunning(LocalNotificationService.class));
        // Only the planted component counts: a different class is not matched even though a
        // service is running.
        assertFalse(plugin.isServiceRunning(ServiceManager.class));
    }

    @Test
    public void startServiceStartsItAndStopsItFirstOnlyWhenRunning() {
        AndroidPlugin plugin = new AndroidPlugin(proxy, "Unity");
        ShadowApplication app = shadowOf(activity.getApplication());
        plugin.startService("enet.utils.unity.LocalNotificationService");
        // Nothing is running, so no stop is expected before the first start.
        assertNull(app.getNextStoppedService());
        assertEquals(LocalNotificationService.class.getName(), app.getNextStartedService().getComponent().getClassName());

        markRunning();
        plugin.startService("enet.utils.unity.LocalNotificationService");
        // Once the class is listed as running, the start is expected to be preceded by a stop of
        // the same component.
        assertEquals(LocalNotificationService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertEquals(LocalNotificationService.class.getName(), app.getNextStartedService().getComponent().getClassName());

        plugin.startService("enet.utils.unity.NoSuchService");
        // A class name that cannot be resolved queues no intent, and getNextStartedService returns
        // null on an empty queue.
        assertNull(app.getNextStartedService());
    }

    /**
     * Replaces the shadow ActivityManager's service list with a single entry naming
     * LocalNotificationService; later lookups in the same test see it as running.
     */
    private void markRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(activity, LocalNotificationService.class);
        shadowOf((ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
    }
}
