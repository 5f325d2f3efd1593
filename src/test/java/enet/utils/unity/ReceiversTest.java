/*
 * Sends broadcasts to the app's own package and checks which receivers react. It also checks the
 * package name, the C2D_MESSAGE permission and the app label. Boot completion is expected to start
 * LocalNotificationService, and AndroidPluginBroadcaster.ACTION to write one "TPComp" line, while
 * an unrelated action does neither.
 */
package enet.utils.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PermissionInfo;

import com.tp.entertainment.soccer.star.Manifest;
import com.tp.entertainment.soccer.star.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void broadcast(String action) {
        // setPackage keeps delivery inside this app; idling the looper runs the receivers before
        // the assertions.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bootCompletedStartsNotificationService() {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocalNotificationService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void restartServiceWritesTPCompLineAndOtherActionsDoNot() {
        broadcast("enet.utils.unity.OTHER");
        assertTrue(ShadowLog.getLogsForTag("TPComp").isEmpty());
        // The unrelated action starts no service either.
        assertNull(shadowOf(app).getNextStartedService());

        broadcast(AndroidPluginBroadcaster.ACTION);
        assertEquals("receive message to restart a service", ShadowLog.getLogsForTag("TPComp").get(0).msg);
    }

    @Test
    public void appPackageDeclaresPermissionAndNamesItself() throws Exception {
        assertEquals("com.tp.entertainment.soccer.star", app.getPackageName());
        assertTrue(Manifest.permission.C2D_MESSAGE.startsWith(app.getPackageName()));
        PermissionInfo permission = app.getPackageManager().getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
        // Signature protection grants the permission only to apps signed with the same key.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, permission.getProtection());
        assertEquals(app.getApplicationInfo().loadLabel(app.getPackageManager()), app.getString(R.string.app_name));
    }
}
