/*
 * Stand-in for the system's part of VpnService.Builder (what Robolectric lacks of a phone): the
 * String overloads fail there and establish() returns null. This one records the tunnel's
 * addresses, routes, DNS servers, MTU and apps, and hands out a descriptor of a plain file.
 */
package com.beldanix.coolip.stubs;

import android.content.pm.PackageManager;
import android.net.IpPrefix;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** What the last established tunnel was built with. */
    public static volatile Tunnel lastTunnel;

    public static class Tunnel {
        public final List<String> addresses = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();
        public final List<String> excludedRoutes = new ArrayList<>();
        public final List<String> dnsServers = new ArrayList<>();
        public final List<String> searchDomains = new ArrayList<>();
        public final List<String> allowedApps = new ArrayList<>();
        public final List<String> disallowedApps = new ArrayList<>();
        public int mtu;
        public String session;
    }

    @RealObject
    private VpnService.Builder realBuilder;
    private Tunnel tunnel = new Tunnel();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        tunnel.addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        tunnel.routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(IpPrefix prefix) {
        tunnel.routes.add(prefix.toString());
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder excludeRoute(IpPrefix prefix) {
        tunnel.excludedRoutes.add(prefix.toString());
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        tunnel.dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addSearchDomain(String domain) {
        tunnel.searchDomains.add(domain);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        tunnel.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        tunnel.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder allowFamily(int family) {
        // Records nothing in this stub; on Android it lets traffic of that address family through
        // the tunnel even when no address of it is set.
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        tunnel.allowedApps.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        tunnel.disallowedApps.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Always hands out a plain file in the cache dir here; Android opens a TUN interface, and
        // returns null when the app has not been prepared.
        File tun = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun0");
        tun.createNewFile();
        lastTunnel = tunnel;
        tunnel = new Tunnel();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
