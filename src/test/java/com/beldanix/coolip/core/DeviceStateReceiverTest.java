/*
 * Drives DeviceStateReceiver through a stub OpenVPNManagement whose pause, resume and
 * networkChange append to calls, then compares the whole sequence. Network state comes from
 * Robolectric's ConnectivityManager shadow, changed between calls to networkStateChange. Screen
 * events arrive as intents through onReceive, traffic through updateByteCount, and time is passed
 * in explicitly to checkScreenPause. JUnit 4 makes a new instance for each test method, so each
 * test starts with a new receiver and an empty list.
 */
package com.beldanix.coolip.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** When the VPN is paused and resumed: network, user and screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStateReceiverTest {
    private final List<String> calls = new ArrayList<>();
    private final DeviceStateReceiver receiver = new DeviceStateReceiver(new OpenVPNManagement() {
        @Override
        public void pause(pauseReason reason) {
            calls.add("pause " + reason);
        }

        @Override
        public void resume() {
            calls.add("resume");
        }

        @Override
        public void networkChange() {
            calls.add("change");
        }

        @Override
        public boolean stopVPN(boolean replaceConnection) {
            return false;
        }
    });

    @Test
    public void networkLossPausesAndItsReturnResumesUnlessTheUserPaused() {
        Context c = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo first = cm.getActiveNetworkInfo();
        // Picks whichever of wifi and mobile the starting network is not, so the last step
        // reconnects on a different type.
        int otherType = first.getType() == ConnectivityManager.TYPE_WIFI ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
        // With the starting network and no pause, this first call adds nothing to the expected
        // list.
        receiver.networkStateChange(c);
        shadowOf(cm).setActiveNetworkInfo(null);
        receiver.networkStateChange(c);
        // A user pause while already paused for no network is still recorded, with reason
        // userPause.
        receiver.userPause(true);
        shadowOf(cm).setActiveNetworkInfo(first);
        // The expected list holds a single resume for both the network return and the end of the
        // user pause.
        receiver.networkStateChange(c);
        receiver.userPause(false);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                otherType, 0, true, NetworkInfo.State.CONNECTED));
        // A new network of another type while running gives change, not a pause and resume.
        receiver.networkStateChange(c);
        assertEquals(List.of("pause noNetwork", "pause userPause", "resume", "change"), calls);
    }

    @Test
    public void screenOffPausesOnlyAfterAMinuteOfLittleTraffic() {
        Context c = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // Sets the baseline counts before the screen goes off; the next update adds exactly
        // TRAFFIC_LIMIT bytes in.
        receiver.updateByteCount(1000, 1000, 0, 0);
        receiver.onReceive(c, new Intent(Intent.ACTION_SCREEN_OFF));
        receiver.updateByteCount(1000 + DeviceStateReceiver.TRAFFIC_LIMIT, 1000, DeviceStateReceiver.TRAFFIC_LIMIT, 0);
        // One second short of a full window after the start, no pause is expected yet.
        receiver.checkScreenPause(now + DeviceStateReceiver.TRAFFIC_WINDOW_MS - 1000);
        assertEquals(List.of(), calls);
        // More than two windows later with no more traffic the screen-off pause is due, and screen
        // on must then resume.
        receiver.checkScreenPause(now + 2 * DeviceStateReceiver.TRAFFIC_WINDOW_MS + 1000);
        receiver.onReceive(c, new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(List.of("pause screenOff", "resume"), calls);
    }
}
