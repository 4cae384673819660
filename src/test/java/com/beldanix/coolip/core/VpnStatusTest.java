/*
 * Checks three behaviours of the static VpnStatus: how state names map to connection levels, that
 * adding a state listener replays the last state to it at once, and that byte-count listeners get
 * totals together with the differences from the previous count. The second and third tests set the
 * shared static state first, so their expectations do not depend on what an earlier test left
 * behind.
 */
package com.beldanix.coolip.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** State names to levels, the first report to a new listener, and byte count differences. */
public class VpnStatusTest {

    @Test
    public void stateNamesMapToLevels() {
        assertEquals(ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, VpnStatus.getLevel("RECONNECTING"));
        assertEquals(ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, VpnStatus.getLevel("TCP_CONNECT"));
        assertEquals(ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED, VpnStatus.getLevel("GET_CONFIG"));
        assertEquals(ConnectionStatus.LEVEL_CONNECTED, VpnStatus.getLevel("CONNECTED"));
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, VpnStatus.getLevel("EXITING"));
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, VpnStatus.getLevel("NOPROCESS"));
        assertEquals(ConnectionStatus.LEVEL_AUTH_FAILED, VpnStatus.getLevel("AUTH_FAILED"));
        assertEquals(ConnectionStatus.LEVEL_DISCONNECTING, VpnStatus.getLevel("DISCONNECTING"));
        assertEquals(ConnectionStatus.LEVEL_GETIPLIST_COMPLETED, VpnStatus.getLevel("MANAGE_IP_LIST_READ_COMPLETE"));
        assertEquals(ConnectionStatus.LEVEL_IP_APPLY_SUCCESS, VpnStatus.getLevel("MANAGE_IP_APPLY_SUCCESS"));
        // A name that is not in the mapping gives UNKNOWN_LEVEL rather than an error.
        assertEquals(ConnectionStatus.UNKNOWN_LEVEL, VpnStatus.getLevel("SOMETHING_NEW"));
    }

    @Test
    public void newListenerHearsTheCurrentStateAtOnce() {
        // This runs before the listener exists, so WAIT's level
        // (LEVEL_CONNECTING_NO_SERVER_REPLY_YET) can reach heard only through the replay that
        // addStateListener makes.
        VpnStatus.updateStateString("WAIT", "");
        List<ConnectionStatus> heard = new ArrayList<>();
        VpnStatus.StateListener l = new VpnStatus.StateListener() {
            @Override
            public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
                heard.add(level);
            }

            @Override
            public void setConnectedVPN(String uuid) {
            }
        };
        VpnStatus.addStateListener(l);
        VpnStatus.updateStateString("CONNECTED", "SUCCESS");
        VpnStatus.removeStateListener(l);
        // This comes after the listener is removed, and the expected list holds exactly two
        // levels, so a listener that still heard EXITING would fail the test.
        VpnStatus.updateStateString("EXITING", "");
        assertEquals(List.of(ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, ConnectionStatus.LEVEL_CONNECTED), heard);
    }

    @Test
    public void byteCountListenersGetTheDifferenceSinceTheLastCount() {
        // This sets the baseline, so the listener added next first hears 1000,500 with zero
        // differences. The second entry then carries 1500-1000=500 and 800-500=300.
        VpnStatus.updateByteCount(1000, 500);
        List<String> heard = new ArrayList<>();
        VpnStatus.ByteCountListener l = (in, out, diffIn, diffOut) -> heard.add(in + "," + out + "," + diffIn + "," + diffOut);
        VpnStatus.addByteCountListener(l);
        VpnStatus.updateByteCount(1500, 800);
        VpnStatus.removeByteCountListener(l);
        assertEquals(List.of("1000,500,0,0", "1500,800,500,300"), heard);
    }
}
