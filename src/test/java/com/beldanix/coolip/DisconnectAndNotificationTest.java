/*
 * Tests for leaving a connection from the IP screen and for the foreground notification's byte
 * counts and its two actions. Both start from ConnectTest.connectedIpList, the multi-use product
 * with its first IP applied.
 */
package com.beldanix.coolip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.beldanix.coolip.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Job 8 (disconnect) and job 10 (the foreground notification). */
@RunWith(RobolectricTestRunner.class)
public class DisconnectAndNotificationTest {

    private static Notification notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // The last entry of the shadow's notification list, or null while none has been posted.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    @Test
    public void disconnectFromTheIpScreenReturnsToMyInfo() throws Exception {
        List<String> states = ConnectTest.recordStates();
        AppDriver app = ConnectTest.connectedIpList();
        List<String> screens = new java.util.ArrayList<>();
        // Each change is logged as the screen's resource name, plus ':param2' when arguments
        // exist. The listener is also called at once for the current destination, which is why the
        // expected list starts with ipUseFragment.
        app.activity.findNavController().addOnDestinationChangedListener((controller, destination, arguments) ->
                screens.add(app.activity.getResources().getResourceEntryName(destination.getId())
                        + (arguments == null ? "" : ":" + arguments.getString("param2"))));
        app.click(R.id.logout_btn);
        app.waitForScreen(R.id.myInfoFragment);
        assertEquals(List.of("ipUseFragment", "connectingFragment:DISCONNECTING", "myInfoFragment"), screens);
        Host.waitFor("process end", 10000, () -> states.contains("NOPROCESS"));
        assertTrue(states.indexOf("DISCONNECTING") < states.indexOf("EXITING"));
        assertFalse(Host.service().isVPNConnected());
    }

    @Test
    public void notificationShowsBytesAndItsActionsChangeIpAndDisconnect() throws Exception {
        AppDriver app = ConnectTest.connectedIpList();
        Host.waitFor("byte counts", 15000, () -> notification() != null
                && String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith("↓"));
        Notification n = notification();
        assertEquals("연결 끊기", n.actions[0].title.toString());
        assertEquals("IP 변경", n.actions[1].title.toString());

        IpScreensTest.row(app, "198.51.100.11").performClick();
        IpScreensTest.row(app, "198.51.100.12").performClick();
        n.actions[1].actionIntent.send();
        IpScreensTest.waitForIp(app, "198.51.100.12");

        n.actions[0].actionIntent.send();
        app.waitForScreen(R.id.myInfoFragment);
        assertFalse(Host.service().isVPNConnected());
    }
}
