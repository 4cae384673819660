/*
 * Collects the address and prefix length of each address of one family on every network the
 * ConnectivityManager knows, except VPN networks, so the tunnel's own addresses are not reported
 * as local.
 */
package com.beldanix.coolip.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.ArrayList;
import java.util.List;

public class NetworkUtils {
    /**
     * The device's networks other than VPNs, as "address/prefix", of one address family.
     */
    public static List<String> getLocalNetworks(Context c, boolean ipv6) {
        List<String> nets = new ArrayList<>();
        ConnectivityManager conn = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : conn.getAllNetworks()) {
            NetworkCapabilities nc = conn.getNetworkCapabilities(network);
            LinkProperties lp = conn.getLinkProperties(network);
            // A network that goes away between getAllNetworks and these lookups gives null here
            // and is skipped.
            if (nc == null || lp == null || nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                continue;
            for (LinkAddress la : lp.getLinkAddresses()) {
                if (ipv6 ? la.getAddress() instanceof Inet6Address : la.getAddress() instanceof Inet4Address)
                    nets.add(la.getAddress().getHostAddress() + "/" + la.getPrefixLength());
            }
        }
        return nets;
    }
}
