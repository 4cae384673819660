/*
 * Tests how OpenVPNService orders its IP list and chooses the next checked IP, and how
 * OpenVpnManagementThread answers management lines. Each test works on a Host.service() instance
 * whose private fields set() plants by reflection. IP entries are maps shaped as ManagerClient
 * fills them: ip as a byte-reversed unsigned value, optional idnum and sub_id, and a status.
 * nextIps swaps in a client that records requestUseIp, triggers a change request and pumps for 300
 * before reading what was asked for. Recording overrides managementCommand, so each command meant
 * for the process is kept as a trimmed string.
 */
package com.beldanix.coolip.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.beldanix.coolip.VpnProfile;
import com.beldanix.coolip.stubs.Host;
import com.beldanix.coolip.stubs.ShadowVpnServiceBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** OpenVPNService's sorting and next-IP choice, and the management protocol lines. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {

    /**
     * getClass().getDeclaredField looks only at the runtime class, so the field must be declared
     * there and not in a superclass.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    private static HashMap<String, Object> ip(String ip, Object idnum, String subId, int status) {
        HashMap<String, Object> m = new HashMap<>();
        m.put("ip", ManagerClientIp.of(ip));
        if (idnum != null)
            m.put("idnum", idnum);
        if (subId != null)
            m.put("sub_id", subId);
        m.put("status", status);
        return m;
    }

    /** The ip field as ManagerClient fills it: the big-endian value. */
    static class ManagerClientIp {
        static long of(String ip) {
            // Integer.toUnsignedLong keeps the value non-negative; order passes it straight to
            // long2ip, which reads it back as the dotted address.
            return Integer.toUnsignedLong(Integer.reverseBytes((int) Util.ip2long(ip)));
        }
    }

    private static List<String> order(ArrayList<HashMap<String, Object>> list) {
        List<String> out = new ArrayList<>();
        for (HashMap<String, Object> m : list)
            out.add(Util.long2ip(Long.parseLong(m.get("ip").toString())));
        return out;
    }

    @Test
    public void ascAndDescSortByTheKeyOfTheServiceType() throws Exception {
        OpenVPNService service = Host.service();
        // The addresses start as 3, 1, 2, and the entries carry idnum 7, 2 and none and sub_id c,
        // a and b, so each sort below yields an order different from the input.
        ArrayList<HashMap<String, Object>> list = new ArrayList<>(List.of(
                ip("198.51.100.3", 7, "c", 1), ip("198.51.100.1", 2, "a", 1), ip("198.51.100.2", null, "b", 1)));
        set(service, "manage_client_ip_list", list);

        set(service, "service_type", "static");
        service.sortManage_client_ip_list("asc");
        // Static orders by idnum: the entry with no idnum comes first, then 2, then 7.
        assertEquals(List.of("198.51.100.2", "198.51.100.1", "198.51.100.3"), order(list));
        set(service, "service_type", "premium");
        service.sortManage_client_ip_list("desc");
        // Premium orders by sub_id, here descending: c, b, a.
        assertEquals(List.of("198.51.100.3", "198.51.100.2", "198.51.100.1"), order(list));
        set(service, "service_type", "dynamic");
        service.sortManage_client_ip_list("asc");
        // Dynamic orders by the ip value.
        assertEquals(List.of("198.51.100.1", "198.51.100.2", "198.51.100.3"), order(list));
        service.sortManage_client_ip_list("other");
        // An unknown order word leaves the list as it was.
        assertEquals(List.of("198.51.100.1", "198.51.100.2", "198.51.100.3"), order(list));
    }

    private static List<String> nextIps(String serviceType, String current, List<String> checked) throws Exception {
        OpenVPNService service = Host.service();
        List<String> requested = new CopyOnWriteArrayList<>();
        ManagerClient client = new ManagerClient(null, "coolip1", "COOLIP@coolip1", "pw", serviceType, "", "", "127.0.0.1", "10.8.0.6", new ArrayList<>()) {
            @Override
            public void requestUseIp(long ipIndex) {
                // The service passes the ip2long form, so reversing its bytes gives the value
                // long2ip expects.
                requested.add(Util.long2ip(Integer.toUnsignedLong(Integer.reverseBytes((int) ipIndex))));
            }
        };
        set(service, "mClient", client);
        set(service, "service_type", serviceType);
        set(service, "manage_client_ip_list", new ArrayList<>(List.of(ip("198.51.100.1", 1, null, 1),
                ip("198.51.100.2", 2, null, 0), ip("198.51.100.3", 3, null, 1), ip("198.51.100.4", 4, null, 2))));
        set(service, "checked_ip_list", new ArrayList<>(checked));
        set(service, "current_use_ip", current);
        // The VPN must be marked as on before the request, and the pump gives the request time to
        // be made before the list is read.
        service.setVPNStatus(true);
        service.checked_ip_change_request();
        Host.pumpFor(300);
        return requested;
    }

    @Test
    public void nextCheckedUsableIpAfterTheCurrentOneWrapsAround() throws Exception {
        List<String> all = List.of("198.51.100.1", "198.51.100.2", "198.51.100.3", "198.51.100.4");
        // From .1 the static choice skips .2, whose status is 0, and takes .3; from .4 it wraps to
        // .1; with no current IP it takes the first.
        assertEquals(List.of("198.51.100.3"), nextIps("static", "198.51.100.1", all));
        assertEquals(List.of("198.51.100.1"), nextIps("static", "198.51.100.4", all));
        assertEquals(List.of("198.51.100.1"), nextIps("static", "", all));
        // Dynamic takes .2, so the status that ruled .2 out for static does not rule it out here.
        assertEquals(List.of("198.51.100.2"), nextIps("dynamic", "198.51.100.1", all));
        // When the only checked IP is the current one, nothing is requested.
        assertEquals(List.of(), nextIps("static", "198.51.100.3", List.of("198.51.100.3")));
    }

    /** The management thread with its commands to the process written down. */
    static class Recording extends OpenVpnManagementThread {
        final List<String> sent = new ArrayList<>();

        Recording(OpenVPNService service) {
            // The password holds a double quote and a backslash to test how the thread escapes it.
            super(new VpnProfile("고정IP", "COOLIP@coolip1", "pa\"ss\\1", "127.0.0.1"), service);
        }

        @Override
        synchronized boolean managementCommand(String cmd) {
            sent.add(cmd.trim());
            return true;
        }
    }

    @Test
    public void managementLinesDriveTheStateAndTheAnswers() throws Exception {
        OpenVPNService service = Host.service();
        set(service, "mProfile", new VpnProfile("고정IP", "COOLIP@coolip1", "pw", "127.0.0.1"));
        Recording m = new Recording(service);
        m.processLine(">HOLD:Waiting for hold release:0");
        m.processLine(">PASSWORD:Need 'Auth' username/password");
        // Username and password are sent in double quotes, with the quote and the backslash in the
        // password each preceded by a backslash.
        assertEquals(List.of("hold release", "username 'Auth' \"COOLIP@coolip1\"", "password 'Auth' \"pa\\\"ss\\\\1\""), m.sent);

        m.processLine(">STATE:1700000000,GET_CONFIG,,,");
        // The state name from a STATE line becomes the last clean log message.
        assertEquals("GET_CONFIG", VpnStatus.getLastCleanLogMessage(service));
        m.processLine(">PASSWORD:Verification Failed: 'Auth'");
        // A failed verification is reported with a message starting with AUTH_FAILED.
        assertTrue(VpnStatus.getLastCleanLogMessage(service).startsWith("AUTH_FAILED"));

        m.sent.clear();
        m.processLine(">NEED-OK:Need 'OPENTUN' confirmation MSG:tun");
        m.processLine(">NEED-OK:Need 'IFCONFIG' confirmation MSG:10.8.0.6 255.255.255.0 1500 subnet");
        m.processLine(">NEED-OK:Need 'ROUTE' confirmation MSG:0.0.0.0 128.0.0.0 10.8.0.1");
        m.processLine(">NEED-OK:Need 'DNSSERVER' confirmation MSG:10.8.0.1");
        // OPENTUN is answered cancel while IFCONFIG, ROUTE and DNSSERVER are answered ok, and the
        // IFCONFIG address becomes the tunnel IP.
        assertEquals(List.of("needok 'OPENTUN' cancel", "needok 'IFCONFIG' ok", "needok 'ROUTE' ok", "needok 'DNSSERVER' ok"), m.sent);
        assertEquals("10.8.0.6", service.getTunnelIP());
    }

    @Test
    public void tunnelWithOnlyAnIpv6AddressOpens() throws Exception {
        OpenVPNService service = Host.service();
        set(service, "mProfile", new VpnProfile("고정IP", "COOLIP@coolip1", "pw", "127.0.0.1"));
        // Only an IPv6 local address is set, yet openTun must return an interface whose builder
        // received exactly that address.
        service.setLocalIPv6("fd00::6/64");
        assertNotNull(service.openTun());
        assertEquals(List.of("fd00::6/64"), ShadowVpnServiceBuilder.lastTunnel.addresses);
    }

    @Test
    public void pauseHoldsTheReleaseUntilResume() {
        Recording m = new Recording(Host.service());
        m.pause(OpenVPNManagement.pauseReason.noNetwork);
        m.processLine(">HOLD:Waiting for hold release:0");
        // After a pause, a HOLD line gets hold on and SIGUSR1 instead of a release.
        assertEquals(List.of("hold on", "signal SIGUSR1"), m.sent);
        m.resume();
        // Only resume sends the held release.
        assertEquals("hold release", m.sent.get(2));
        // stopVPN sends SIGINT and reports success.
        assertTrue(m.stopVPN(false));
        assertEquals("signal SIGINT", m.sent.get(3));
    }
}
