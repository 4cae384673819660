/*
 * Lists every IPv4 address of each interface that is up, as a flat array of name, address and
 * dotted netmask, three strings per address.
 */
package com.beldanix.coolip.core;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NativeUtils {
    /**
     * (device, address, netmask) triples of the IPv4 addresses of the interfaces that are up.
     */
    public static String[] getIfconfig() {
        List<String> out = new ArrayList<>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp())
                    continue;
                for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
                    if (!(ia.getAddress() instanceof Inet4Address))
                        continue;
                    // Turns the prefix length into a mask: for /24, 0xffffffff << 8 masked to 32
                    // bits is 0xffffff00, i.e. 255.255.255.0. For /0 the shift by 32 on a long
                    // leaves only high bits, which the mask clears to 0.0.0.0.
                    long mask = (0xffffffffL << (32 - ia.getNetworkPrefixLength())) & 0xffffffffL;
                    out.add(nif.getName());
                    out.add(ia.getAddress().getHostAddress());
                    out.add(Util.long2ip(mask));
                }
            }
        } catch (SocketException e) {
            // On a failure the triples gathered so far are still returned.
            VpnStatus.logException(e);
        }
        return out.toArray(new String[0]);
    }
}
