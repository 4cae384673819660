/*
 * Tests ManagerClient's binary frames over a real loopback socket pair. connect binds a listener
 * to a free port, keeps the connected client end and the accepted server end, and closes the
 * listener. client builds a ManagerClient whose handler records a copy of every posted Message
 * instead of dispatching it. It then plants clientEnd in the client's private channel field, so
 * its reads and writes go over the test socket. send writes a server frame as little-endian
 * length, type, count and body, where the length includes the 12-byte header; receive reads one
 * frame the client wrote. Tests call tcp_recv_process and inspect the recorded what and obj.
 */
package com.beldanix.coolip.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.beldanix.coolip.stubs.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** ManagerClient's frames: what it sends and how it reads what the server sends. */
@RunWith(RobolectricTestRunner.class)
public class ManagerClientTest {
    private final List<Message> messages = new ArrayList<>();
    private SocketChannel server;
    private SocketChannel clientEnd;

    private ManagerClient client(String serviceType, String myipId) throws Exception {
        // The copy keeps the recorded fields as posted even if the original Message is recycled;
        // returning true reports the post as accepted.
        OpenVPNService.ManageClientMessageHandler handler = Host.service().new ManageClientMessageHandler() {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                messages.add(Message.obtain(msg));
                return true;
            }
        };
        ManagerClient client = new ManagerClient(handler, "coolip1", myipId, "pw", serviceType, "HAIIP_D_GENERAL_A",
                "name", "127.0.0.1", "10.8.0.6", new ArrayList<>(List.of("sub-a")));
        // Depends on the private field name client_sock_channel; renaming it makes every test here
        // fail with NoSuchFieldException.
        Field f = ManagerClient.class.getDeclaredField("client_sock_channel");
        f.setAccessible(true);
        f.set(client, clientEnd);
        return client;
    }

    @Before
    public void connect() throws Exception {
        // Port 0 gets a free port, and the listener closes after accept, leaving only the two
        // connected channels.
        try (ServerSocketChannel listen = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0))) {
            clientEnd = SocketChannel.open(listen.getLocalAddress());
            server = listen.accept();
        }
    }

    @After
    public void close() throws Exception {
        server.close();
        clientEnd.close();
    }

    private void send(int type, int count, byte[] body) throws Exception {
        // For a 4-byte body the frame is 16 bytes and its first int is 16.
        ByteBuffer b = ByteBuffer.allocate(12 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(12 + body.length).putInt(type).putInt(count).put(body).flip();
        // A single non-blocking-agnostic write may send only part of the buffer, so it loops until
        // nothing remains.
        while (b.hasRemaining())
            server.write(b);
    }

    private ByteBuffer receive() throws Exception {
        ByteBuffer len = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        while (len.hasRemaining())
            server.read(len);
        // The length counts its own 4 bytes, so the rest is length minus 4; the returned buffer
        // starts at the type, which is why tests read the type first.
        ByteBuffer frame = ByteBuffer.allocate(len.getInt(0) - 4).order(ByteOrder.LITTLE_ENDIAN);
        while (frame.hasRemaining())
            server.read(frame);
        return frame.flip();
    }

    private static byte[] staticRecord(String ip, int idnum, int status, int remain, String computer) {
        ByteBuffer b = ByteBuffer.allocate(ManagerClient.StaticIpList.size).order(ByteOrder.LITTLE_ENDIAN);
        // Reversing the bytes and writing big-endian puts the same bytes as writing ip2long
        // little-endian; the following ints are little-endian, and the MS949 name is zero-padded
        // to StaticIpList.size.
        b.order(ByteOrder.BIG_ENDIAN).putInt(Integer.reverseBytes((int) Util.ip2long(ip)));
        b.order(ByteOrder.LITTLE_ENDIAN).putInt(idnum).putInt(status).putInt(remain).put(computer.getBytes(Charset.forName("MS949")));
        return b.array();
    }

    @Test
    public void loginFrameHasTheFixedLayoutAndUseIpSendsTheAddressInNetworkOrder() throws Exception {
        ManagerClient.LoginInfo info = new ManagerClient.LoginInfo("coolip1", "COOLIP@coolip1", (int) Util.ip2long("10.8.0.6"), "", 0, 1, "HAIIP_D_GENERAL_A");
        // flip turns the write position into the limit, so the 812 check measures how much
        // getByteBuffer wrote.
        ByteBuffer b = (ByteBuffer) info.getByteBuffer().flip();
        // Offsets checked below: the login id text at 256, the tunnel address at 512 as
        // network-order bytes, the text android at 516 and the int 1 at 776.
        assertEquals(812, b.limit());
        assertEquals("COOLIP@coolip1", Util.to_string(bytes(b, 256, 256), 0, 256, "MS949"));
        assertEquals("10.8.0.6", Util.long2ip(Util.to_number(bytes(b, 512, 4), 0, 4)));
        assertEquals("android", Util.to_string(bytes(b, 516, 256), 0, 256, "MS949"));
        assertEquals(1, Util.to_int(bytes(b, 776, 4), 0, 4));

        // requestUseIp takes the ip2long value, and the frame body must carry the address bytes in
        // network order.
        client("static", "COOLIP@coolip1").requestUseIp(Util.ip2long("198.51.100.12"));
        ByteBuffer frame = receive();
        // After the type comes the count 1, and the address sits at offset 8 of the frame that
        // receive returns.
        assertEquals(ManagerClient.SOCK_SEND_USE_IP, frame.getInt());
        assertEquals(1, frame.getInt());
        assertEquals("198.51.100.12", Util.long2ip(Util.to_number(bytes(frame, 8, 4), 0, 4)));
    }

    private static byte[] bytes(ByteBuffer b, int offset, int len) {
        byte[] out = new byte[len];
        b.position(offset);
        b.get(out);
        return out;
    }

    @Test
    public void ipListTrustsTheCountOnlyAsFarAsWholeRecordsGo() throws Exception {
        ManagerClient client = client("static", "COOLIP@coolip1");
        // The body holds two whole records plus 100 spare bytes while the header claims 5, so only
        // two entries may be produced.
        ByteBuffer body = ByteBuffer.allocate(2 * ManagerClient.StaticIpList.size + 100);
        body.put(staticRecord("198.51.100.11", 1, 2, 30, "PHONE")).put(staticRecord("198.51.100.13", 3, 0, 0, "OFFICE-PC"));
        send(ManagerClient.SOCK_RECV_IP_LIST_INIT, 5, body.array());
        assertTrue(client.tcp_recv_process() > 0);
        assertEquals(2, messages.get(0).what);
        @SuppressWarnings("unchecked")
        List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) messages.get(0).obj;
        assertEquals(2, list.size());
        // ip is a Long that long2ip turns back into dotted text; idnum and status are Long too,
        // which is why the comparisons use 3L and 0L.
        assertEquals("198.51.100.13", Util.long2ip((Long) list.get(1).get("ip")));
        assertEquals(3L, list.get(1).get("idnum"));
        assertEquals(0L, list.get(1).get("status"));
        assertEquals("OFFICE-PC", list.get(1).get("computer"));

        // A zero count with no body still posts a message, carrying an empty list.
        send(ManagerClient.SOCK_RECV_IP_LIST_INIT, 0, new byte[0]);
        client.tcp_recv_process();
        assertTrue(((List<?>) messages.get(1).obj).isEmpty());
    }

    @Test
    public void dynamicAndPremiumMultiRecordsHaveTheirOwnLayouts() throws Exception {
        ManagerClient dynamic = client("dynamic", "COOLIP@coolip1d1");
        ByteBuffer rec = ByteBuffer.allocate(ManagerClient.DynamicIpList.size);
        // The dynamic record has host text at 0 and the product key at 32, then an int at 64 in
        // ByteBuffer's default big-endian order, which must read as 198.51.100.32.
        rec.put("dyn-a1".getBytes()).position(32);
        rec.put("HAIIP_D_GENERAL_A".getBytes()).position(64);
        rec.putInt(0xC6336420);
        send(ManagerClient.SOCK_RECV_IP_LIST_INIT, 1, rec.array());
        dynamic.tcp_recv_process();
        HashMap<?, ?> d = (HashMap<?, ?>) ((List<?>) messages.get(0).obj).get(0);
        assertEquals("dyn-a1", d.get("host"));
        assertEquals("HAIIP_D_GENERAL_A", d.get("pr_key"));
        assertEquals("198.51.100.32", Util.long2ip((Long) d.get("ip")));

        ManagerClient premium = client("premium", "COOLIP@coolip1");
        ByteBuffer p = ByteBuffer.allocate(ManagerClient.PremiumMultiIpList.size).order(ByteOrder.LITTLE_ENDIAN);
        // The premium multi record has a big-endian address int at 0 and sub id text from 4, then
        // status and remaining days as little-endian ints at 260.
        p.order(ByteOrder.BIG_ENDIAN).putInt(0xC6336415).order(ByteOrder.LITTLE_ENDIAN);
        p.put("sub-a".getBytes()).position(260);
        p.putInt(1).putInt(12);
        // A reload frame is parsed with the same record layout as an init frame.
        send(ManagerClient.SOCK_RECV_IP_LIST_RELOAD, 1, p.array());
        premium.tcp_recv_process();
        HashMap<?, ?> m = (HashMap<?, ?>) ((List<?>) messages.get(1).obj).get(0);
        assertEquals("sub-a", m.get("sub_id"));
        assertEquals(1L, m.get("status"));
        assertEquals(12L, m.get("remain_day"));
    }

    @Test
    public void eventsWithShortBodiesAreDroppedAndNameLengthsClamped() throws Exception {
        ManagerClient client = client("static", "COOLIP@coolip1");
        // Four bytes are too short for this event's body, so nothing is posted.
        send(ManagerClient.SOCK_RECV_IP_ANOTHER_USE, 1, new byte[]{(byte) 198, 51, 100, 11});
        client.tcp_recv_process();
        assertTrue(messages.isEmpty());

        ByteBuffer b = ByteBuffer.allocate(12);
        // The body holds the address bytes, then an int 99 far larger than the 4 bytes left, then
        // PC01; the name must come back cut to what the body holds.
        b.put(new byte[]{(byte) 198, 51, 100, 12}).order(ByteOrder.LITTLE_ENDIAN).putInt(99).put("PC01".getBytes());
        send(ManagerClient.SOCK_RECV_DISABLE_IP, 1, b.array());
        client.tcp_recv_process();
        HashMap<?, ?> m = (HashMap<?, ?>) messages.get(0).obj;
        // what 9 carries a map whose ip is already dotted text, unlike the Long in list records.
        assertEquals(9, messages.get(0).what);
        assertEquals("198.51.100.12", m.get("ip"));
        assertEquals("PC01", m.get("computer"));

        // what 6 carries the applied address as a plain String.
        send(ManagerClient.SOCK_RECV_IP_APPLY_SUCCESS, 1, new byte[]{(byte) 198, 51, 100, 12});
        client.tcp_recv_process();
        assertEquals(6, messages.get(1).what);
        assertEquals("198.51.100.12", messages.get(1).obj);
    }

    @Test
    public void loginOkAsksForTheIpListAndABadLengthEndsTheSession() throws Exception {
        ManagerClient client = client("static", "COOLIP@coolip1");
        // LOGIN_OK must post what 1 with text starting with the server host and a colon, and must
        // write a GET_USE_INFO frame, read here from the server end.
        send(ManagerClient.SOCK_RECV_LOGIN_OK, 0, new byte[0]);
        client.tcp_recv_process();
        assertEquals(1, messages.get(0).what);
        assertTrue(((String) messages.get(0).obj).startsWith("127.0.0.1:"));
        assertEquals(ManagerClient.SOCK_SEND_GET_USE_INFO, receive().getInt());

        // A length of -1 cannot describe any frame, and tcp_recv_process must answer it with zero
        // or less, ending the session.
        ByteBuffer bad = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(-1).flip();
        server.write(bad);
        assertTrue(client.tcp_recv_process() <= 0);
    }
}
