/*
 * Keeps a TCP session with a management server and turns its binary packets into Android Message
 * objects posted to an OpenVPNService handler. run() is the thread body: it connects a
 * non-blocking SocketChannel through a Selector, sends the login packet once the connection
 * completes, then calls tcp_recv_process for each readable event until a read fails. Every packet
 * in both directions is framed as a 4-byte total length, a 4-byte type code, a 4-byte count and an
 * optional body; tcp_send writes that frame, and the nested classes build or parse the fixed-width
 * bodies. All outcomes, including the final reconnect request, are reported through
 * m_eventHandler.
 */
package com.beldanix.coolip.core;

import static com.beldanix.coolip.core.OpenVPNService.ManageClientMessageHandler.MANAGE_DISABLE_IP;
import static com.beldanix.coolip.core.OpenVPNService.ManageClientMessageHandler.MANAGE_ENABLE_IP;
import static com.beldanix.coolip.core.OpenVPNService.ManageClientMessageHandler.MANAGE_GO_LOGIN;
import static com.beldanix.coolip.core.OpenVPNService.ManageClientMessageHandler.MANAGE_IP_ANOTHER_USE;
import static com.beldanix.coolip.core.OpenVPNService.ManageClientMessageHandler.MANAGE_IP_APPLY_SUCCESS;
import static com.beldanix.coolip.core.OpenVPNService.ManageClientMessageHandler.MANAGE_IP_LIST_READ_COMPLETE;
import static com.beldanix.coolip.core.OpenVPNService.ManageClientMessageHandler.MANAGE_LOGIN_OK;
import static com.beldanix.coolip.core.OpenVPNService.ManageClientMessageHandler.MANAGE_NEED_RECONNECT;
import static com.beldanix.coolip.core.OpenVPNService.ManageClientMessageHandler.MANAGE_SET_DYNAMIC_EXPIRE;
import static com.beldanix.coolip.core.OpenVPNService.ManageClientMessageHandler.MANAGE_VIEW_MESSAGE;

import android.os.Build;
import android.os.Message;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class ManagerClient implements Runnable {
	/**
	 * Upper bound on the declared frame length accepted by tcp_recv_process; a declared length at
	 * or above it makes the method return -1, and run() then ends the session.
	 */
	public static long MAX_PACKET_LEN = 5192000;
	private SocketChannel client_sock_channel;
	private Selector selector;
	private String parent_id;
	private String myip_id;
	private String password;
	private String tunnel_ip;
	private String product_key;
	private String product_name;
	private String service_type;
	private boolean premium_multi;
	private String server;
	private ArrayList<String> sub_id_list;
	private static int MAX_THREAD_POOL = 5;

	/**
	 * Port that run() pairs with server when connecting; it is public and static, so a change
	 * applies to every instance that connects afterwards.
	 */
	public static int manager_port = 10010;

	/**
	 * Type codes placed in the first int of an outgoing PacketHeader; none of these numbers is
	 * reused by the receive codes below, so a type value alone tells the direction.
	 */
	public static final int SOCK_SEND_LOGIN = 1;
	public static final int SOCK_SEND_GET_USE_INFO = 2;
	public static final int SOCK_SEND_USE_IP = 3;
	public static final int SOCK_SEND_USE_INFO_RELOAD = 4;
	public static final int SOCK_SEND_CHECK_IP = 5;
	public static final int SOCK_SEND_UNCHECK_IP = 6;
	public static final int SOCK_SEND_DYNAMIC_RELOAD = 30;
	public static final int SOCK_SEND_SET_MEMO = 29;
	public static final int SOCK_SEND_MEMO_LIST = 27;
	public static final int SOCK_SEND_SET_NOTIFY_IP = 26;
	public static final int SOCK_SEND_NOTIFY_IP_LIST = 24;
	public static final int SOCK_SEND_SET_SUBID = 100;

	/**
	 * Type codes matched by the switch in tcp_recv_process; a frame whose type is not listed there
	 * is read in full and then dropped.
	 */
	public static final int SOCK_RECV_LOGIN_OK = 7;
	public static final int SOCK_RECV_LOGIN_FAIL = 8;
	public static final int SOCK_RECV_DYNAMIC_EXPIRE = 9;
    public static final int SOCK_RECV_IP_LIST_INIT = 10;
    public static final int SOCK_RECV_IP_LIST_RELOAD = 11;
	public static final int SOCK_RECV_IP_APPLY_SUCCESS = 12;
	public static final int SOCK_RECV_IP_APPLY_FAIL = 13;
	public static final int SOCK_RECV_IP_ANOTHER_USE = 14;
	public static final int SOCK_RECV_DISABLE_IP = 15;
	public static final int SOCK_RECV_ENABLE_IP = 16;
	public static final int SOCK_RECV_OTHER_CHECK = 17;
	public static final int SOCK_RECV_OTHER_UNCHECK = 18;
	public static final int SOCK_RECV_CHANGED_MULTI = 19;
	public static final int SOCK_RECV_CLIENT_FULL = 20;
	public static final int SOCK_RECV_DYNAMIC_CLOSE = 21;
	public static final int SOCK_RECV_DISCONNECT = 22;
	public static final int SOCK_RECV_DYNAMIC_FAIL = 23;
	public static final int SOCK_RECV_NOTIFY_IP_LIST = 25;
	public static final int SOCK_RECV_MEMO_LIST = 28;
	public static final int SOCK_RECV_DYNAMIC_RELOAD = 31;
	public static final int SOCK_RECV_GET_SUBID = 101;

	/**
	 * Destination for every Message built in this class; sendMessage is called on it from the
	 * thread that runs run(), including from inside tcp_recv_process.
	 */
	public OpenVPNService.ManageClientMessageHandler m_eventHandler = null;
	public ManagerClient(OpenVPNService.ManageClientMessageHandler handler, String parent_id, String myip_id,
						 String password, String service_type, String product_key, String product_name, String server,
						 String tunnel_ip, ArrayList<String> sub_id_list){
		m_eventHandler = handler;
		this.parent_id=parent_id;
		this.myip_id=myip_id;
		this.password=password;
		this.service_type=service_type;
        this.server=server;
        this.product_key=product_key;
        this.product_name=product_name;
       	this.tunnel_ip=tunnel_ip;


		// premium_multi is set only for a "premium" service whose id splits into exactly two parts
		// at "@": "abc@def" gives 2 parts and true, while "abc" (1 part) and "a@b@c" (3 parts)
		// give false.
		String vars[] = this.myip_id.split("@");
		if (this.service_type.equalsIgnoreCase("premium") && vars.length ==2)
		{
			this.premium_multi=true;
		}else{
			this.premium_multi=false;
		}
		this.sub_id_list=sub_id_list;
	}


    static private ByteBuffer lenBuffer = ByteBuffer.allocate(4);
    static private ByteBuffer sockBuffer = ByteBuffer.allocate(1024);

	/**
	 * packet_size counts the header and body but not the length prefix; the buffer gets 4 more
	 * bytes and the prefix holds the whole frame size, in little-endian order. For login, 8 header
	 * bytes plus 812 body bytes give 820, so 824 is written as the prefix and 824 bytes go out.
	 */
	public int tcp_send(int packet_size , ByteBuffer byteHeader, ByteBuffer byteBody) {
		try {
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(packet_size + 4);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.clear();
			byteBuffer.putInt(packet_size + 4);
			// The builders in this class return buffers with the position at the end, so without
			// this rewind put() would see nothing remaining and copy no bytes.
			byteHeader.rewind();
			byteBuffer.put(byteHeader);

			if (byteBody != null) {
				byteBody.rewind();
				byteBuffer.put(byteBody);
			}
			// Moves the position back to the length prefix so write() sends the frame from its
			// first byte.
			byteBuffer.rewind();
			
			// The channel is non-blocking, so a write may send part of the buffer or nothing; the
			// loop keeps calling write until every byte is out, spinning while the socket send
			// buffer is full.
			while (byteBuffer.hasRemaining()) {
				int send_len = client_sock_channel.write(byteBuffer);
				if (send_len < 0) {
                    return -1;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Returns 0 both after a full write and after a caught IOException; no caller in this
		// class looks at the result.
		return 0;
	}

    /**
     * Reads exactly one frame and acts on it by type. The result is the number of bytes after the
     * length prefix (type, count and body), or -1 on end of stream, an I/O error or a declared
     * length out of range; run() closes the connection when the result is 0 or less.
     */
    public int tcp_recv_process() {
        int left_len;
        long payload_length;

        // 5.1 패킷 길이(4바이트)를 read한다.
        try {
            byte[] lenArray = new byte[4];
            ByteBuffer byteLenBuffer = ByteBuffer.wrap(lenArray);
            byteLenBuffer.clear();
            // A non-blocking read returns 0 while nothing has arrived, so this loop, like the
            // three below it, spins until every byte is in; a negative result means the server
            // closed the stream.
            while (byteLenBuffer.hasRemaining()) {
                int length = client_sock_channel.read(byteLenBuffer);
                if (length < 0) {
                    return -1;
                }
            }
            payload_length = Util.to_int(lenArray, 0, 4);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        // A declared length below 4 (including a negative value from Util.to_int) or at or above
        // MAX_PACKET_LEN leaves the stream unframed; -1 makes run() close the connection.
        if (payload_length < 4 || payload_length >= MAX_PACKET_LEN) return -1;
        // Removes the length prefix from the count: a declared length of 80 leaves 76, of which 8
        // are type and count and 68 are body, exactly one DynamicIpList record.
        payload_length = payload_length - 4;
        // 5.2 패킷 길이만큼 read한다.
        try {
            byte[] packetTypeArray = new byte[4];
            ByteBuffer byteHeaderBuffer = ByteBuffer.wrap(packetTypeArray);
            byteHeaderBuffer.clear();
            while (byteHeaderBuffer.hasRemaining()) {
                int length = client_sock_channel.read(byteHeaderBuffer);
                if (length < 0) {
                    return -1;
                }
            }
            // Selects the switch case below; it is cast to int there.
            long packet_type = Util.to_int(packetTypeArray, 0, 4);

            byte[] packetBodyLengthArray = new byte[4];
            ByteBuffer bodyLengthBuffer = ByteBuffer.wrap(packetBodyLengthArray);
            bodyLengthBuffer.clear();
            while (bodyLengthBuffer.hasRemaining()) {
                int length = client_sock_channel.read(bodyLengthBuffer);
                if (length < 0) {
                    return -1;
                }
            }
            // Record count claimed by the server; recordCount caps it at what the body actually
            // holds before any record is parsed.
            long packet_cnt = Util.to_int(packetBodyLengthArray, 0, 4);
            // Body size after type and count; when it is zero or negative, data stays null, and
            // every case that reads the body checks for null first.
            left_len = (int) (payload_length - 8);
            byte[] packetBodyArray = null;
            if (left_len > 0 ) {
                packetBodyArray = new byte[left_len];
                ByteBuffer bodyBuffer = ByteBuffer.wrap(packetBodyArray);
                bodyBuffer.clear();
                while (bodyBuffer.hasRemaining()) {
                    int length = client_sock_channel.read(bodyBuffer);
                    if (length < 0) {
                        return -1;
                    }
                }
            }

            byte[] data = packetBodyArray;

            // Cases that do nothing with the body still had it read above, so the next frame
            // starts on its length prefix even for ignored or unknown types.
            switch ((int) packet_type) {
                case SOCK_RECV_LOGIN_OK:
                    // InetAddress.toString() puts a slash before the literal address; removing
                    // every slash and appending the local port gives the handler an address:port
                    // string.
                    String localAddress = client_sock_channel.socket().getLocalAddress().toString().replaceAll("/", "")
                            + ":" + client_sock_channel.socket().getLocalPort();
                    Message login_ok = Message.obtain();
                    login_ok.what = MANAGE_LOGIN_OK;
                    login_ok.obj = localAddress;
                    m_eventHandler.sendMessage(login_ok);
                    // Right after the login acknowledgement, the client requests usage info with a
                    // header-only packet whose count is 0.
                    PacketHeader send_header = new PacketHeader(SOCK_SEND_GET_USE_INFO, 0);
                    tcp_send(send_header.getSize(), send_header.getByteBuffer(), null);
                    break;
                case SOCK_RECV_LOGIN_FAIL:
                    Message login_fail = Message.obtain();
                    login_fail.what = MANAGE_GO_LOGIN;
                    login_fail.obj = "세션관리 서버에 로그인하지 못했습니다.";
                    m_eventHandler.sendMessage(login_fail);
                    break;
                case SOCK_RECV_DYNAMIC_EXPIRE:
                    if (data != null) {
                        // copyOfRange pads with zeros when the body is shorter than four bytes, so
                        // a short body still yields a value.
                        byte[] dynamic_expire_day_array = Arrays.copyOfRange(data, 0, 4);
                        long dynamic_expire_day = Util.to_int(dynamic_expire_day_array, 0, 4);
                        Message dynamic_expire = Message.obtain();
                        dynamic_expire.what = MANAGE_SET_DYNAMIC_EXPIRE;
                        dynamic_expire.obj = dynamic_expire_day;
                        m_eventHandler.sendMessage(dynamic_expire);
                    }
                    break;
                case SOCK_RECV_IP_LIST_RELOAD:
                case SOCK_RECV_IP_LIST_INIT:
                    // The list is created before the null check, so the handler always gets a
                    // list, empty when there was no body. The record layout is picked by the same
                    // service_type and premium_multi rule that run() uses to set the login's
                    // isdynamic flag.
                    ArrayList<HashMap<String, Object>> ip_map_list = new ArrayList<HashMap<String, Object>>();
                    if (data != null) {
                        if (service_type.equalsIgnoreCase("dynamic") ||
                                service_type.equalsIgnoreCase("dynamic_premium")) {
                            // Example: packet_cnt 5 with a 200-byte body gives min(5, 200 / 68) =
                            // 2 records; any leftover bytes are ignored.
                            int record_cnt = recordCount(packet_cnt, data, DynamicIpList.size);
                            for (int i = 0; i < record_cnt; i++) {
                                // Each slice is one fixed-size record; for i = 2 it covers bytes
                                // 136 to 204 of the body.
                                byte[] temp_data = Arrays.copyOfRange(data,
                                        i * DynamicIpList.size, DynamicIpList.size + i *
                                                DynamicIpList.size);
                                DynamicIpList ip_list = new DynamicIpList(temp_data);
                                HashMap<String, Object> ip_map = new HashMap<String, Object>();
                                ip_map.put("host", ip_list.getHost());
                                ip_map.put("pr_key", ip_list.getPr_key());
                                ip_map.put("ip", ip_list.getIp());
                                ip_map_list.add(ip_map);
                            }
                        } else if (service_type.equalsIgnoreCase("premium") && premium_multi) {
                            int record_cnt = recordCount(packet_cnt, data, PremiumMultiIpList.size);
                            for (int i = 0; i < record_cnt; i++) {
                                byte[] temp_data = Arrays.copyOfRange(data,
                                        i * PremiumMultiIpList.size, PremiumMultiIpList.size + i *
                                                PremiumMultiIpList.size);
                                PremiumMultiIpList ip_list = new PremiumMultiIpList(temp_data);
                                HashMap<String, Object> ip_map = new HashMap<String, Object>();
                                ip_map.put("ip", ip_list.getIp());
                                ip_map.put("sub_id", ip_list.getSub_id());
                                ip_map.put("status", ip_list.getStatus());
                                ip_map.put("remain_day", ip_list.getRemain_day());
                                ip_map.put("computer", ip_list.getComputer());
                                ip_map_list.add(ip_map);
                            }
                        } else {
                            // Any service type other than the dynamic ones and multi-id premium
                            // falls into the static layout here, including a premium service that
                            // has a single id.
                            int record_cnt = recordCount(packet_cnt, data, StaticIpList.size);
                            for (int i = 0; i < record_cnt; i++) {
                                byte[] temp_data = Arrays.copyOfRange(data,
                                        i * StaticIpList.size, StaticIpList.size + i *
                                                StaticIpList.size);
                                StaticIpList ip_list = new StaticIpList(temp_data);
                                HashMap<String, Object> ip_map = new HashMap<String, Object>();
                                ip_map.put("ip", ip_list.getIp());
                                ip_map.put("idnum", ip_list.getIdnum());
                                ip_map.put("status", ip_list.getStatus());
                                ip_map.put("remain_day", ip_list.getRemain_day());
                                ip_map.put("computer", ip_list.getComputer());
                                ip_map_list.add(ip_map);
                            }
                        }
                    }
                    Message ip_list = Message.obtain();
                    ip_list.what = MANAGE_IP_LIST_READ_COMPLETE;
                    ip_list.obj = ip_map_list;
                    m_eventHandler.sendMessage(ip_list);
                    break;
                case SOCK_RECV_IP_APPLY_SUCCESS:
                    if (data != null) {
                        // The first four body bytes are read as the address value and converted by
                        // Util.long2ip into the string that is sent to the handler and written to
                        // the log.
                        String changed_ip = Util.long2ip(Util.to_number(data, 0, 4));
                        Message ip_apply_success = Message.obtain();
                        ip_apply_success.what = MANAGE_IP_APPLY_SUCCESS;
                        ip_apply_success.obj = changed_ip;
                        m_eventHandler.sendMessage(ip_apply_success);
                        VpnStatus.logWarning(changed_ip+"로 아이피 변경");
                    }
                    break;
                case SOCK_RECV_IP_APPLY_FAIL:
                    Message message = Message.obtain();
                    message.what = MANAGE_VIEW_MESSAGE;
                    message.obj = "아이피 변경에 실패하였습니다.";
                    m_eventHandler.sendMessage(message);
                    VpnStatus.logWarning("아이피 변경 실패");
                    break;
                case SOCK_RECV_IP_ANOTHER_USE:
                    // Eight bytes is the minimum because AnotherUse reads the ip and the name
                    // length before the name itself.
                    if (data != null && data.length >= 8) {
                        AnotherUse anotherUse = new AnotherUse(data);
                        HashMap<String, Object> another_use = new HashMap<String, Object>();
                        another_use.put("ip", Util.long2ip(anotherUse.getIp()));
                        another_use.put("computer", anotherUse.getComputer());
                        Message ip_another_use = Message.obtain();
                        ip_another_use.what = MANAGE_IP_ANOTHER_USE;
                        ip_another_use.obj = another_use;
                        m_eventHandler.sendMessage(ip_another_use);
                        VpnStatus.logWarning(Util.long2ip(anotherUse.getIp())+"는 "+anotherUse.getComputer()+"가 사용중");
                    }
                    break;
                case SOCK_RECV_DISABLE_IP:
                    // Uses the same body layout as SOCK_RECV_IP_ANOTHER_USE but posts
                    // MANAGE_DISABLE_IP instead.
                    if (data != null && data.length >= 8) {
                        AnotherUse anotherUse = new AnotherUse(data);
                        HashMap<String, Object> another_use = new HashMap<String, Object>();
                        another_use.put("ip", Util.long2ip(anotherUse.getIp()));
                        another_use.put("computer", anotherUse.getComputer());
                        Message ip_disabled = Message.obtain();
                        ip_disabled.what = MANAGE_DISABLE_IP;
                        ip_disabled.obj = another_use;
                        m_eventHandler.sendMessage(ip_disabled);
                    }
                    break;
                case SOCK_RECV_ENABLE_IP:
                    if (data != null) {
                        long enabled_ip = Util.to_number(data, 0, 4);
                        Message ip_enabled = Message.obtain();
                        ip_enabled.what = MANAGE_ENABLE_IP;
                        ip_enabled.obj = Util.long2ip(enabled_ip);
                        m_eventHandler.sendMessage(ip_enabled);
                    }
                    break;
                case SOCK_RECV_GET_SUBID:
                    // Replies with the ids given to the constructor: the count field holds the
                    // number of ids and each id fills a 256-byte slot, so 3 ids give 8 + 768 = 776
                    // bytes and a 780-byte frame.
                    SubIdListBody subIdListBody = new SubIdListBody(sub_id_list);
                    PacketHeader sub_id_header = new PacketHeader(SOCK_SEND_SET_SUBID,
                            sub_id_list.size());
                    tcp_send(sub_id_header.getSize() + subIdListBody.getSize(),
                            sub_id_header.getByteBuffer(), subIdListBody.getByteBuffer());
                    break;
                // These types are accepted and consumed without any action or message.
                case SOCK_RECV_CHANGED_MULTI:
                    break;
                // The message text includes product_name, so a null product name shows up as
                // "null" in it.
                case SOCK_RECV_DYNAMIC_CLOSE:
                    Message dynamic_close = Message.obtain();
                    dynamic_close.what = MANAGE_GO_LOGIN;
                    dynamic_close.obj = product_name + "  상품은 만료되었습니다.";
                    m_eventHandler.sendMessage(dynamic_close);
                    break;
                case SOCK_RECV_CLIENT_FULL:
                    break;
                case SOCK_RECV_DISCONNECT:
                    Message disconnected = Message.obtain();
                    disconnected.what = MANAGE_GO_LOGIN;
                    disconnected.obj = "서버에서 연결을 끊었습니다.";
                    m_eventHandler.sendMessage(disconnected);
                    break;
                case SOCK_RECV_DYNAMIC_FAIL:
                    Message dynamic_fail = Message.obtain();
                    dynamic_fail.what = MANAGE_GO_LOGIN;
                    dynamic_fail.obj = "다른 곳에서 로그인되어 있습니다.";
                    m_eventHandler.sendMessage(dynamic_fail);
                    break;
                case SOCK_RECV_NOTIFY_IP_LIST:
                    break;
                case SOCK_RECV_MEMO_LIST:
                    break;
                // The body is always parsed as DynamicIpList records here, whatever service_type
                // is, and the result goes out under the same what code as the list cases above.
                case SOCK_RECV_DYNAMIC_RELOAD:
                    ArrayList<HashMap<String, Object>> ip_map_list_1 = new ArrayList<HashMap<String, Object>>();
                    if (data != null) {
                        int record_cnt = recordCount(packet_cnt, data, DynamicIpList.size);
                        for (int i = 0; i < record_cnt; i++) {
                            byte[] temp_data = Arrays.copyOfRange(data,
                                    i * DynamicIpList.size, DynamicIpList.size + i *
                                            DynamicIpList.size);
                            DynamicIpList ip_list_1 = new DynamicIpList(temp_data);
                            HashMap<String, Object> ip_map = new HashMap<String, Object>();
                            ip_map.put("host", ip_list_1.getHost());
                            ip_map.put("pr_key", ip_list_1.getPr_key());
                            ip_map.put("ip", ip_list_1.getIp());
                            ip_map_list_1.add(ip_map);
                        }
                    }
                    Message ip_list_reloaded = Message.obtain();
                    ip_list_reloaded.what = MANAGE_IP_LIST_READ_COMPLETE;
                    ip_list_reloaded.obj = ip_map_list_1;
                    m_eventHandler.sendMessage(ip_list_reloaded);
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        // A declared length of exactly 4 yields 0 here, which run() handles the same way as -1.
        return (int) payload_length;
    }

    /**
     * Returns 0 for a zero or negative claimed count; otherwise the smaller of the claim and the
     * number of whole records in data, so the parsing loops never slice past the end of the body.
     */
    private static int recordCount(long packet_cnt, byte[] data, int record_size) {
        if (packet_cnt <= 0) return 0;
        return (int) Math.min(packet_cnt, data.length / record_size);
    }

	/**
	 * Sends the chosen index as one little-endian int behind a header whose count is 1, giving 8 +
	 * 4 = 12 bytes and a 16-byte frame; the long is cast to int, so only its low 32 bits are sent.
	 * It writes to the channel that run() opens, so run() must have connected before this is
	 * called.
	 */
	public void requestUseIp(long ip_index) {
		PacketHeader header = new PacketHeader(SOCK_SEND_USE_IP, 1);
		ByteBuffer ipBuffer = ByteBuffer.allocateDirect(4);
		ipBuffer.order(ByteOrder.LITTLE_ENDIAN);
		ipBuffer.clear();
		ipBuffer.putInt((int) ip_index);
		ipBuffer.rewind();
		try {
			tcp_send(header.getSize() + 4, header.getByteBuffer(), ipBuffer);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Thread body that owns the channel and the selector for the life of one session. It connects,
	 * logs in once the connection completes, then handles incoming frames until a read fails, an
	 * IOException is thrown or the thread is interrupted; the finally block closes everything and
	 * may ask the handler to reconnect.
	 */
	@Override
	public void run() {
		boolean thread_exit = false;
		boolean connected = false;
		try {
			
			selector = Selector.open();

			client_sock_channel = SocketChannel.open();
			// Non-blocking mode makes connect() return at once; completion is then reported
			// through the selector as OP_CONNECT.
			client_sock_channel.configureBlocking(false);

			InetSocketAddress server_addr = new InetSocketAddress(server, manager_port);
            client_sock_channel.connect(server_addr);

            client_sock_channel.register(selector, SelectionKey.OP_CONNECT);

                // The loop ends on an interrupt or once thread_exit is set; an interrupt also
                // wakes a blocked select(), so the condition is checked again promptly.
                while (!Thread.currentThread().isInterrupted()) {
                    if (thread_exit) {
                        break;
                    }

                    selector.select();
                    Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                    while (it.hasNext()) {
                        SelectionKey key = it.next();
                        // The key must be removed from the selected set by hand; otherwise
                        // select() would report the same key again on the next round.
                        it.remove();

                        if (key.isValid() && key.isConnectable()) {
                            // false means the connection is still pending, and the key stays
                            // registered for OP_CONNECT; a refused connection makes finishConnect
                            // throw, which skips to the finally block with connected still false.
                            if (client_sock_channel.finishConnect()) {
                                connected = true;
                                // Registering again with the same selector replaces the interest
                                // set with OP_READ, so no further connect events arrive.
                                client_sock_channel.register(selector, SelectionKey.OP_READ);
                                PacketHeader login_header = new PacketHeader(SOCK_SEND_LOGIN, 1);
                                String dynamic_product="";
                                // The login flag is 1 for dynamic services, which also send
                                // product_key; 3 for a premium service with a multi-part id; and 0
                                // for every other case, which sends an empty product string.
                                int isdynamic=0;
                                if (service_type.equalsIgnoreCase("dynamic") || service_type.equalsIgnoreCase("dynamic_premium")) {
                                    isdynamic=1;
                                    dynamic_product=product_key;
                                } else if (service_type.equalsIgnoreCase("premium") && premium_multi) {
                                    isdynamic=3;
                                }
                                String myComputer;

                                if (Build.MODEL != null && !Build.MODEL.isEmpty()) {
                                    myComputer = Build.MODEL;
                                } else {
                                    myComputer = "android";
                                }

                                // The tunnel address is converted by Util.ip2long and cast to int
                                // for the 4-byte field, and is_pptp is always sent as 0.
                                LoginInfo info = new LoginInfo(parent_id, myip_id, (int)Util.ip2long(tunnel_ip), myComputer, 0, isdynamic,dynamic_product);
                                tcp_send(login_header.getSize() + info.getSize(), login_header.getByteBuffer(), info.getByteBuffer());
                            }
                        } else if (key.isValid() && key.isReadable()) {
                            if (tcp_recv_process() <= 0) {
                                client_sock_channel.socket().close();
                                client_sock_channel.close();
                                thread_exit = true;
                                // Leaves only the inner key loop; the outer loop then sees
                                // thread_exit and stops.
                                break;
                            }
                        }
                    }
                }
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs after a normal end, a failed read and a caught IOException alike; closing a
			// channel that is already closed has no effect, so the close in the loop above does no
			// harm.
			if (client_sock_channel != null) {
				try {
					client_sock_channel.socket().close();
					client_sock_channel.close();
					// 연결 실패 또는 수신 종료 시 통지
					if (thread_exit || !connected) {
						Message stopped = Message.obtain();
						stopped.what = MANAGE_NEED_RECONNECT;
						m_eventHandler.sendMessage(stopped);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (selector != null) {
				try {
					selector.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Builds the 8-byte part that every outgoing frame carries after the length prefix: the type
	 * code, then the count, both as little-endian ints. getByteBuffer leaves the position at 8,
	 * and tcp_send rewinds the buffer before copying it.
	 */
	public static class PacketHeader {
		private int total_length;
		private int header;
		private int count;

		public PacketHeader(int header, int count) {
			this.total_length = 4 + 4;
			this.header = header;
			this.count = count;
		}

		public int getSize() {
			return total_length;
		}

		public ByteBuffer getByteBuffer() throws UnsupportedEncodingException {
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(total_length);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

			byteBuffer.putInt(header);
			byteBuffer.putInt(count);

			return byteBuffer;
		}
	}

	/*-- 로그인 정보 --*/
	public static class LoginInfo {
		private String parent_id;
		private String id;
		private int tunnel_ip;
		private String computer = "";
		private int is_pptp = 0;
		private int is_dynamic = 0;
		private String dynamic_product = "";
		private int total_length;

		public LoginInfo(String parentID, String id, int tunnel_ip, String computer,
				int is_pptp, int is_dynamic, String dynamic_product) {
			this.parent_id = parentID;
			this.id = id;
			this.tunnel_ip = tunnel_ip;
			// An empty or null computer name is replaced by "android", the same fallback run()
			// applies when Build.MODEL is missing.
			this.computer = (computer == null || computer.isEmpty()) ? "android" : computer;
			this.is_pptp = is_pptp;
			this.is_dynamic = is_dynamic;
			this.dynamic_product = dynamic_product;
			// Fixed body of 812 bytes: parent id 256, id 256, tunnel ip 4, computer 256, is_pptp
			// 4, is_dynamic 4 and dynamic product 32.
			this.total_length = 256 + 256 + 4 + 256 + 4 + 4 + 32;
		}

		public int getSize() {
			return total_length;
		}

		/**
		 * Each string is encoded in MS949 and zero-padded to its slot, so the parent id, id and
		 * computer must encode to at most 256 bytes and the product to at most 32; a longer value
		 * gives a negative padding size and new byte[] throws. The buffer is returned with its
		 * position at the end.
		 */
		public ByteBuffer getByteBuffer() throws UnsupportedEncodingException {
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(total_length);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.clear();
			
			byteBuffer.put(this.parent_id.getBytes("MS949"));
			byteBuffer.put(new byte[256 - this.parent_id.getBytes("MS949").length]);

			byteBuffer.put(this.id.getBytes("MS949"));
			byteBuffer.put(new byte[256 - this.id.getBytes("MS949").length]);

			byteBuffer.putInt(this.tunnel_ip);

			byteBuffer.put(this.computer.getBytes("MS949"));
			byteBuffer.put(new byte[256 - this.computer.getBytes("MS949").length]);

			byteBuffer.putInt(this.is_pptp);
			byteBuffer.putInt(this.is_dynamic);

			byteBuffer.put(this.dynamic_product.getBytes("MS949"));
			byteBuffer.put(new byte[32 - this.dynamic_product.getBytes("MS949").length]);

			return byteBuffer;
		}
	}

	/*-- 다른 컴퓨터 사용 중 정보 --*/
	public static class AnotherUse {
		private long ip;
		private String computer;

		/**
		 * Body layout: the address in the first four bytes, the name's byte length in the next
		 * four, and the MS949 name from byte 8 onward. The declared length is clamped to the bytes
		 * actually present, so a 20-byte body that claims 50 yields a 12-byte name, and a negative
		 * claim yields an empty read.
		 */
		public AnotherUse(byte[] data) {
			this.ip = Util.to_number(data, 0, 4);
			long length = Util.to_int(data, 4, 4);
			length = Math.max(0, Math.min(length, data.length - 8));
			this.computer = Util.to_string(data, 8, (int) length, "MS949");
		}

		public long getIp() {
			return ip;
		}

		public String getComputer() {
			return computer;
		}
	}


	/*-- 고정아이피 리스트 단일 --*/
	public static class StaticIpList {
		/**
		 * 272 bytes per record: four 4-byte fields (ip, idnum, status, remain_day) followed by a
		 * 256-byte MS949 computer name.
		 */
		public static final int size = 272;
		private long ip;
		private long idnum;
		private long status;
		private long remain_day;
		private String computer;

		/**
		 * The ip field is read with Util.to_number while the other numeric fields use Util.to_int,
		 * the same split the receive cases use for addresses.
		 */
		public StaticIpList(byte[] data) {
			this.ip = Util.to_number(data, 0, 4);
			this.idnum = Util.to_int(data, 4, 4);
			this.status = Util.to_int(data, 8, 4);
			this.remain_day = Util.to_int(data, 12, 4);
			this.computer = Util.to_string(data, 16, 256, "MS949");
		}

		public long getIp() {
			return ip;
		}

		public long getIdnum() {
			return idnum;
		}

		public long getStatus() {
			return status;
		}

		public long getRemain_day() {
			return remain_day;
		}

		public String getComputer() {
			return computer;
		}

	}

	/*-- 프리미엄 아이피 리스트 여러개 --*/
	public static class PremiumMultiIpList {
		/**
		 * 524 bytes per record: ip 4, sub id 256, status 4, remain_day 4 and computer 256, at the
		 * offsets read in the constructor.
		 */
		public static final int size = 524;
		private long ip;
		private String sub_id;
		private long status;
		private long remain_day;
		private String computer;

		public PremiumMultiIpList(byte[] data) {
			this.ip = Util.to_number(data, 0, 4);
			this.sub_id = Util.to_string(data, 4, 256, "MS949");
			this.status = Util.to_int(data, 260, 4);
			this.remain_day = Util.to_int(data, 264, 4);
			this.computer = Util.to_string(data, 268, 256, "MS949");
		}

		public long getIp() {
			return ip;
		}

		public String getSub_id() {
			return sub_id;
		}

		public long getStatus() {
			return status;
		}

		public long getRemain_day() {
			return remain_day;
		}

		public String getComputer() {
			return computer;
		}

	}

	/*-- 동적아이피 리스트 여러개 --*/
	public static class DynamicIpList {
		/**
		 * 68 bytes per record: a 32-byte MS949 host, a 32-byte MS949 product key and a 4-byte ip
		 * at offset 64.
		 */
		public static final int size = 68;
		private String host;
		private String pr_key;
		private long ip;

		public DynamicIpList(byte[] data) {
			this.host = Util.to_string(data, 0, 32, "MS949");
			this.pr_key = Util.to_string(data, 32, 32, "MS949");
			this.ip = Util.to_number(data, 64, 4);
		}

		public String getHost() {
			return host;
		}

		public String getPr_key() {
			return pr_key;
		}

		public long getIp() {
			return ip;
		}
	}
	
	/*-- SUB ID LIST --*/
	public static class SubIdListBody{
		private ArrayList<String> sub_id_list = new ArrayList<String>();
		
		/**
		 * Keeps the caller's list rather than a copy, so getSize and getByteBuffer reflect the
		 * list as it is when they are called.
		 */
		public SubIdListBody(ArrayList<String> sub_id_list) {
			this.sub_id_list = sub_id_list;
		}
		
		public int getSize() {
			return sub_id_list.size() * 256;
		}
		
		/**
		 * Each id is MS949-encoded into its own 256-byte slot, in list order, so an id that
		 * encodes to more than 256 bytes makes new byte[] throw. An empty list gives a zero-length
		 * body, and the buffer is returned with its position at the end.
		 */
		public ByteBuffer getByteBuffer() throws UnsupportedEncodingException {
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(sub_id_list.size() * 256);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.clear();
			for (int i = 0; i < sub_id_list.size(); i++) {
				byteBuffer.put(sub_id_list.get(i).getBytes("MS949"));
				byteBuffer.put(new byte[256 - sub_id_list.get(i).getBytes("MS949").length]);
			}
			return byteBuffer;
		}
	}
}
