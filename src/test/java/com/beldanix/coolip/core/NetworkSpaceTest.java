/*
 * Checks NetworkSpace, which collects included and excluded networks. getPositiveIPList returns
 * the included space as a list of networks with the excluded parts cut out, and a more specific
 * network overrides a wider one. positive turns that list into text so whole results can be
 * compared in order.
 */
package com.beldanix.coolip.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/** What goes through the tunnel: the most specific network decides. */
public class NetworkSpaceTest {

    private static List<String> positive(NetworkSpace space) {
        List<String> out = new ArrayList<>();
        for (NetworkSpace.IpAddress ip : space.getPositiveIPList())
            out.add(ip.toString());
        return out;
    }

    @Test
    public void excludedNetworkIsCutOutOfTheDefaultRoute() {
        NetworkSpace space = new NetworkSpace();
        space.addIP(new CIDRIP("0.0.0.0", 0), true);
        space.addIP(new CIDRIP("10.0.0.0", 8), false);
        assertEquals(List.of("0.0.0.0/5", "8.0.0.0/7", "11.0.0.0/8", "12.0.0.0/6", "16.0.0.0/4", "32.0.0.0/3",
                "64.0.0.0/2", "128.0.0.0/1"), positive(space));
    }

    @Test
    public void moreSpecificIncludeWinsAndContainedNetworksAreLeftOut() {
        NetworkSpace space = new NetworkSpace();
        space.addIP(new CIDRIP("10.0.0.0", 8), false);
        // The /16 is included inside the excluded /8, so only it survives; the /24 inside it adds
        // no separate entry.
        space.addIP(new CIDRIP("10.1.0.0", 16), true);
        space.addIP(new CIDRIP("10.1.2.0", 24), true);
        space.addIP(new CIDRIP("192.168.1.0", 24), true);
        // The same network added as both included and excluded ends up only in the excluded set.
        space.addIP(new CIDRIP("192.168.1.0", 24), false);
        assertEquals(List.of("10.1.0.0/16"), positive(space));
        // getNetworks(false) lists the excluded entries as they were added, without splitting
        // them.
        assertEquals("[10.0.0.0/8, 192.168.1.0/24]", space.getNetworks(false).toString());
        space.clear();
        assertTrue(space.getPositiveIPList().isEmpty());
    }

    @Test
    public void hostBitsAreIgnoredAndContainmentIsPerNetwork() {
        NetworkSpace.IpAddress wide = new NetworkSpace.IpAddress(new CIDRIP("172.16.9.9", 12), true);
        NetworkSpace.IpAddress narrow = new NetworkSpace.IpAddress(new CIDRIP("172.20.1.0", 24), true);
        assertEquals("172.16.0.0", wide.getIPv4Address());
        assertTrue(wide.containsNet(narrow));
        assertFalse(narrow.containsNet(wide));
    }

    @Test
    public void ipv6NetworksSplitTheSameWay() throws Exception {
        NetworkSpace space = new NetworkSpace();
        space.addIPv6((Inet6Address) InetAddress.getByName("2001:db8::"), 32, true);
        // Excluding the upper /33 half of 2001:db8::/32 leaves the lower half, printed in full
        // uncompressed form.
        space.addIPv6((Inet6Address) InetAddress.getByName("2001:db8:8000::"), 33, false);
        assertEquals(List.of("2001:db8:0:0:0:0:0:0/33"), positive(space));
    }
}
