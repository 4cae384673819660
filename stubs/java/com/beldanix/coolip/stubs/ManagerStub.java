/*
 * Stand-in for the provider's manager server (ManagerClient's TCP protocol) over
 * stubs/data/coolip.json. Frames: little-endian int total length (counting itself), int type,
 * int count, body. It checks the login, sends the product's IP list with each IP's status,
 * applies a free IP (success) or refuses one in use (fail), and tells the account's other
 * sessions: a static or premium IP taken is disabled, a dynamic one is in use elsewhere, a
 * released one is enabled again.
 */
package com.beldanix.coolip.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ManagerStub {
    static final Charset MS949 = Charset.forName("MS949");
    static final int LOGIN = 1, GET_USE_INFO = 2, USE_IP = 3;
    static final int LOGIN_OK = 7, LOGIN_FAIL = 8, IP_LIST_INIT = 10, APPLY_SUCCESS = 12, APPLY_FAIL = 13,
            ANOTHER_USE = 14, DISABLE_IP = 15, ENABLE_IP = 16, DISCONNECT = 22;

    private static ServerSocket server;
    static final List<Session> sessions = new CopyOnWriteArrayList<>();
    /** ip -> the session that uses it */
    static final Map<String, Session> holders = new HashMap<>();
    private static long nextRadacctId = 20000;

    static class Record {
        String ip, host, subId;
        int idnum;
        JsonObject product;
    }

    static class Session {
        final Socket socket;
        JsonObject account;
        String loginId, computer, tunnelIp, kind;
        long radacctid;
        String currentIp;
        List<Record> records = new ArrayList<>();

        Session(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(int type, int count, byte[] body) {
            ByteBuffer b = ByteBuffer.allocate(12 + body.length).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(12 + body.length).putInt(type).putInt(count).put(body);
            try {
                OutputStream out = socket.getOutputStream();
                out.write(b.array());
                out.flush();
            } catch (IOException e) {
                // The client is gone; its reader ends the session.
            }
        }

        boolean dynamic() {
            return kind.equals("dynamic");
        }
    }

    public static synchronized int start() throws IOException {
        if (server == null) {
            server = new ServerSocket(0, 50, InetAddress.getByName(StubData.HOST));
            Thread t = new Thread(() -> {
                while (true) {
                    try {
                        Session s = new Session(server.accept());
                        new Thread(() -> serve(s), "ManagerStubSession").start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "ManagerStub");
            t.setDaemon(true);
            t.start();
        }
        return server.getLocalPort();
    }

    public static synchronized void reset() {
        for (Session s : sessions)
            close(s);
        sessions.clear();
        holders.clear();
    }

    private static void close(Session s) {
        try {
            s.socket.close();
        } catch (IOException ignored) {
        }
    }

    /** The tunnel IP of the live session of a connect id, or null. */
    static synchronized JsonObject sessionOf(String connectId) {
        for (Session s : sessions) {
            if (s.loginId != null && (s.loginId.equals(connectId) || s.loginId.startsWith(connectId + "@"))) {
                JsonObject o = new JsonObject();
                o.addProperty("radacctid", s.radacctid);
                o.addProperty("server_ip", StubData.HOST);
                o.addProperty("tunnel_ip", s.tunnelIp);
                o.addProperty("username", connectId);
                return o;
            }
        }
        return null;
    }

    /** Ends the session with this radacctid, telling its client; false when there is none. */
    static synchronized boolean kill(long radacctid) {
        for (Session s : sessions) {
            if (s.radacctid == radacctid) {
                s.send(DISCONNECT, 0, new byte[0]);
                close(s);
                return true;
            }
        }
        return false;
    }

    private static void serve(Session s) {
        try (DataInputStream in = new DataInputStream(s.socket.getInputStream())) {
            while (true) {
                byte[] len = new byte[4];
                in.readFully(len);
                int total = ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN).getInt();
                byte[] frame = new byte[total - 4];
                in.readFully(frame);
                ByteBuffer b = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
                int type = b.getInt();
                b.getInt();
                byte[] body = new byte[b.remaining()];
                b.get(body);
                synchronized (ManagerStub.class) {
                    if (type == LOGIN)
                        login(s, body);
                    else if (s.loginId != null && type == GET_USE_INFO)
                        s.send(IP_LIST_INIT, s.records.size(), ipList(s));
                    else if (s.loginId != null && type == USE_IP)
                        useIp(s, ByteBuffer.wrap(body, 0, 4).order(ByteOrder.BIG_ENDIAN).getInt());
                }
            }
        } catch (IOException e) {
            // Client closed.
        } finally {
            synchronized (ManagerStub.class) {
                sessions.remove(s);
                release(s);
            }
            close(s);
        }
    }

    private static String text(byte[] body, int offset, int length) {
        String s = new String(body, offset, length, MS949);
        int nul = s.indexOf('\0');
        return (nul >= 0 ? s.substring(0, nul) : s).trim();
    }

    private static void login(Session s, byte[] body) {
        String parentId = text(body, 0, 256);
        String id = text(body, 256, 256);
        ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        int tunnel = b.getInt(512);
        String computer = text(body, 516, 256);
        int isDynamic = b.getInt(776);
        String productKey = text(body, 780, 32);

        JsonObject account = id.startsWith("COOLIP@") ? StubData.accountOf(id.substring(7)) : null;
        if (account == null || !account.get("id").getAsString().equals(parentId)) {
            s.send(LOGIN_FAIL, 0, new byte[0]);
            return;
        }
        String loginId = id.substring(7);
        String base = loginId.split("@")[0];
        List<Record> records = new ArrayList<>();
        String kind = "static";
        if (isDynamic == 1) {
            kind = "dynamic";
            for (String type : new String[]{"dynamic", "dynamic_premium"})
                for (JsonObject p : StubData.products(account, type))
                    if (p.get("userid").getAsString().equals(base) && p.get("dynamic_product_key").getAsString().equals(productKey))
                        for (JsonElement e : p.getAsJsonArray("ips")) {
                            Record r = record(p, e.getAsJsonObject().get("ip").getAsString());
                            r.host = e.getAsJsonObject().get("host").getAsString();
                            records.add(r);
                        }
        } else if (isDynamic == 3 || !base.equals(parentId)) {
            kind = "premium";
            for (JsonObject p : StubData.products(account, "premium"))
                if (isDynamic == 3 || p.get("userid").getAsString().equals(base))
                    records.add(record(p, p.get("ip").getAsString()));
        } else {
            String idNum = loginId.contains("@") ? loginId.substring(loginId.indexOf('@') + 1) : null;
            for (JsonObject p : StubData.products(account, "static"))
                if (idNum == null || p.get("id_num").getAsString().equals(idNum))
                    records.add(record(p, p.get("ip").getAsString()));
        }
        if (records.isEmpty()) {
            s.send(LOGIN_FAIL, 0, new byte[0]);
            return;
        }
        s.account = account;
        s.loginId = loginId;
        s.computer = computer;
        s.tunnelIp = ipString(Integer.reverseBytes(tunnel));
        s.kind = kind;
        s.records = records;
        s.radacctid = nextRadacctId++;
        sessions.add(s);
        s.send(LOGIN_OK, 0, new byte[0]);
    }

    private static Record record(JsonObject product, String ip) {
        Record r = new Record();
        r.product = product;
        r.ip = ip;
        r.idnum = product.has("id_num") ? product.get("id_num").getAsInt() : 0;
        r.subId = product.has("sub_id") ? product.get("sub_id").getAsString() : "";
        return r;
    }

    /** Who uses an IP: a session's computer, a computer the data names, or null. */
    private static String holder(String ip, Session asking, JsonObject product) {
        Session h = holders.get(ip);
        if (h != null)
            return h == asking ? "" : h.computer;
        return product.has("in_use_by") ? product.get("in_use_by").getAsString() : null;
    }

    private static byte[] ipList(Session s) {
        boolean multiPremium = s.kind.equals("premium") && s.loginId.split("@").length == 1;
        int size = s.dynamic() ? 68 : multiPremium ? 524 : 272;
        ByteBuffer b = ByteBuffer.allocate(size * s.records.size()).order(ByteOrder.LITTLE_ENDIAN);
        for (Record r : s.records) {
            int start = b.position();
            String computer = holder(r.ip, s, r.product);
            int status = computer == null ? 1 : computer.isEmpty() ? 2 : 0;
            if (s.dynamic()) {
                putText(b, r.host, 32);
                putText(b, r.product.get("dynamic_product_key").getAsString(), 32);
                b.order(ByteOrder.BIG_ENDIAN).putInt(ipInt(r.ip)).order(ByteOrder.LITTLE_ENDIAN);
            } else {
                b.order(ByteOrder.BIG_ENDIAN).putInt(ipInt(r.ip)).order(ByteOrder.LITTLE_ENDIAN);
                if (multiPremium)
                    putText(b, r.subId, 256);
                else
                    b.putInt(r.idnum);
                b.putInt(status);
                b.putInt(StubData.remainDays(r.product));
                putText(b, computer == null || computer.isEmpty() ? (status == 2 ? s.computer : "") : computer, 256);
            }
            b.position(start + size);
        }
        return b.array();
    }

    private static void useIp(Session s, int ipValue) {
        String ip = ipString(ipValue);
        Record record = null;
        for (Record r : s.records)
            if (r.ip.equals(ip))
                record = r;
        String computer = record == null ? null : holder(ip, s, record.product);
        if (record == null || (computer != null && !computer.isEmpty())) {
            s.send(APPLY_FAIL, 0, new byte[0]);
            return;
        }
        if (!ip.equals(s.currentIp)) {
            release(s);
            holders.put(ip, s);
            s.currentIp = ip;
            tellOthers(s, ip, s.dynamic() ? ANOTHER_USE : DISABLE_IP, s.computer);
        }
        s.send(APPLY_SUCCESS, 1, ByteBuffer.allocate(4).putInt(ipValue).array());
    }

    private static void release(Session s) {
        if (s.currentIp != null && holders.get(s.currentIp) == s) {
            holders.remove(s.currentIp);
            tellOthers(s, s.currentIp, ENABLE_IP, null);
        }
        s.currentIp = null;
    }

    /** Tells the account's other sessions that list the IP. */
    private static void tellOthers(Session s, String ip, int type, String computer) {
        byte[] name = computer == null ? new byte[0] : computer.getBytes(MS949);
        ByteBuffer body = ByteBuffer.allocate(8 + name.length);
        body.putInt(ipInt(ip)).order(ByteOrder.LITTLE_ENDIAN).putInt(name.length).put(name);
        for (Session other : sessions)
            if (other != s && other.account == s.account && other.records.stream().anyMatch(r -> r.ip.equals(ip)))
                other.send(type, 1, type == ENABLE_IP ? ByteBuffer.allocate(4).putInt(ipInt(ip)).array() : body.array());
    }

    private static void putText(ByteBuffer b, String text, int size) {
        byte[] t = text.getBytes(MS949);
        b.put(t, 0, Math.min(t.length, size));
        b.position(b.position() + Math.max(0, size - t.length));
    }

    static int ipInt(String ip) {
        String[] p = ip.split("\\.");
        return (Integer.parseInt(p[0]) << 24) | (Integer.parseInt(p[1]) << 16) | (Integer.parseInt(p[2]) << 8) | Integer.parseInt(p[3]);
    }

    static String ipString(int v) {
        return ((v >> 24) & 0xff) + "." + ((v >> 16) & 0xff) + "." + ((v >> 8) & 0xff) + "." + (v & 0xff);
    }
}
