/*
 * Drives the IP list screen and the single-IP screen through AppDriver after ConnectTest has
 * logged in and connected, then checks the rows, headers, dialogs, toasts and ConfigManager values
 * that result. The static helpers lay the RecyclerView out at a fixed size and find rows by their
 * ip cell. waitForIp polls with Host.waitFor until the header and that row's status agree. The
 * sort and checked-IP settings live in ConfigManager and are read back through getInstance, so the
 * @Before step fixes the sort first. OtherSession plays a second computer on the same account over
 * a raw socket to the manager port, sending little-endian, length-prefixed frames.
 */
package com.beldanix.coolip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.coolip.core.ConfigManager;
import com.beldanix.coolip.core.ManagerClient;
import com.beldanix.coolip.core.Util;
import com.beldanix.coolip.stubs.Host;
import com.google.android.material.materialswitch.MaterialSwitch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** Job 6 (the IP list screen) and job 7 (the single-IP screen). */
@RunWith(RobolectricTestRunner.class)
public class IpScreensTest {

    /**
     * sortSearchAndInfoDialog stores the sort as "desc", so resetting it to "asc" before each test
     * keeps the ascending order that changeIpMovesToTheNextCheckedIp asserts.
     */
    @Before
    public void sortAscending() {
        ConfigManager.getInstance(RuntimeEnvironment.getApplication()).setIpListSort("asc");
    }

    static List<View> rows(AppDriver app) {
        RecyclerView rv = app.view(R.id.ip_list);
        // Measuring at exactly 1080 by 20000 and then laying out makes the RecyclerView attach a
        // child for every row that fits in that height. Only attached children are returned, in
        // screen order, so a list taller than 20000 would come back cut short.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            out.add(rv.getChildAt(i));
        return out;
    }

    /**
     * Throws a ClassCastException if the id is not a TextView, and a NullPointerException if the
     * row has no view with that id.
     */
    static String cell(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns the first row whose ip cell equals the address exactly. Every call lays the list out
     * again through rows, so it always sees the latest data.
     */
    static View row(AppDriver app, String ip) {
        for (View row : rows(app))
            if (cell(row, R.id.ip).equals(ip))
                return row;
        // Throwing instead of returning null makes a missing row fail at once, with the address in
        // the message.
        throw new AssertionError("no row " + ip);
    }

    /**
     * Gives the addresses in on-screen order, which is what the sort and search assertions
     * compare.
     */
    static List<String> ips(AppDriver app) {
        List<String> out = new ArrayList<>();
        for (View row : rows(app))
            out.add(cell(row, R.id.ip));
        return out;
    }

    static void waitForIp(AppDriver app, String ip) {
        // All three conditions must hold together: the header reads "현재사용IP : " plus the address,
        // the list is not empty, and that row's status is "사용중". The size check comes first so
        // that row is never called on an empty list, where it would throw.
        Host.waitFor(ip + " applied", 20000, () -> app.text(R.id.current_ip_view).equals("현재사용IP : " + ip)
                && rows(app).size() > 0 && cell(row(app, ip), R.id.status).equals("사용중"));
    }

    @Test
    public void changeIpMovesToTheNextCheckedIp() throws Exception {
        AppDriver app = ConnectTest.connectedIpList();
        waitForIp(app, "198.51.100.11");
        // The ascending sort from @Before gives .11, .12, .13, and .13 starts as "불가".
        assertEquals(List.of("198.51.100.11", "198.51.100.12", "198.51.100.13"), ips(app));
        assertEquals("불가", cell(row(app, "198.51.100.13"), R.id.status));
        // Clicking a row body checks that row, and ConfigManager then records the checked
        // addresses, here .11 and .12.
        row(app, "198.51.100.11").performClick();
        row(app, "198.51.100.12").performClick();
        assertEquals(List.of("198.51.100.11", "198.51.100.12"), ConfigManager.getInstance(RuntimeEnvironment.getApplication()).getCheckedIP());
        // With .11 in use and .11 and .12 checked, the change button moves to the next checked
        // address, .12.
        app.click(R.id.ip_change_btn);
        waitForIp(app, "198.51.100.12");
        // From .12 there is no later checked address, because .13 is unchecked, so the change
        // wraps back to .11.
        app.click(R.id.ip_change_btn);
        waitForIp(app, "198.51.100.11");
    }

    @Test
    public void rowButtonUsesItsIpAndAnIpInUseIsRefused() throws Exception {
        AppDriver app = ConnectTest.connectedIpList();
        waitForIp(app, "198.51.100.11");
        // The change button inside a row switches straight to that row's address without checking
        // it first, and the address left behind turns "대기".
        row(app, "198.51.100.12").findViewById(R.id.ip_change_btn).performClick();
        waitForIp(app, "198.51.100.12");
        assertEquals("대기", cell(row(app, "198.51.100.11"), R.id.status));
        // A long click on the .13 row, the one the first test shows as "불가", is answered with the
        // failure toast, and the header keeps .12.
        row(app, "198.51.100.13").performLongClick();
        Host.waitFor("refusal", 10000, () -> "아이피 변경에 실패하였습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("현재사용IP : 198.51.100.12", app.text(R.id.current_ip_view));
    }

    @Test
    public void sortSearchAndInfoDialog() throws Exception {
        AppDriver app = ConnectTest.connectedIpList();
        waitForIp(app, "198.51.100.11");
        app.click(R.id.sort_menu_btn);
        // performIdentifierAction runs the menu's handler for desc_sort directly, just as a tap on
        // that item would.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.desc_sort, 0);
        Host.waitFor("descending list", 10000, () -> ips(app).equals(List.of("198.51.100.13", "198.51.100.12", "198.51.100.11")));
        // The chosen order is stored in ConfigManager, which is why @Before resets it.
        assertEquals("desc", ConfigManager.getInstance(RuntimeEnvironment.getApplication()).getIpListSort());

        androidx.appcompat.widget.SearchView search = app.search();
        // With descending order active, the query "100.12" leaves only the .12 row.
        search.setQuery("100.12", false);
        Host.waitFor("search result", 5000, () -> ips(app).equals(List.of("198.51.100.12")));

        // The info dialog shows the current address and the product type of the connected session.
        app.click(R.id.info_view_btn);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("198.51.100.11", ((TextView) info.findViewById(R.id.view_current_ip)).getText().toString());
        assertEquals("고정IP", ((TextView) info.findViewById(R.id.view_product)).getText().toString());
        // Every bound connection is told the service died before logout, so logout runs with no
        // live service binding.
        serviceDied();
        app.click(R.id.logout_btn);
    }

    /** The system tells every bound screen that the service's process died. */
    static void serviceDied() {
        android.app.Application a = RuntimeEnvironment.getApplication();
        // Copying the list first keeps the loop unaffected if a callback unbinds and so changes
        // the shadow's connection list.
        for (android.content.ServiceConnection c : new ArrayList<>(shadowOf(a).getBoundServiceConnections()))
            c.onServiceDisconnected(new android.content.ComponentName(a, com.beldanix.coolip.core.OpenVPNService.class));
    }

    @Test
    public void resetClearsTheUseTimesOfDynamicIps() throws Exception {
        // connect(false, 5) starts a session whose list holds the .31 and .32 addresses, and on
        // that screen the reset button is visible.
        AppDriver app = ConnectTest.connect(false, 5);
        app.waitForScreen(R.id.ipUseFragment);
        waitForIp(app, "198.51.100.31");
        assertEquals(View.VISIBLE, app.view(R.id.use_time_init_btn).getVisibility());
        row(app, "198.51.100.32").findViewById(R.id.ip_change_btn).performClick();
        waitForIp(app, "198.51.100.32");
        // Leaving .31 gives it a use time. The test polls because the cell can be filled after the
        // switch.
        Host.waitFor("use time", 5000, () -> !cell(row(app, "198.51.100.31"), R.id.use_time).isEmpty());
        assertFalse(ConfigManager.getInstance(RuntimeEnvironment.getApplication()).getIPUseHistory().isEmpty());
        // The cell and the use history are checked without waiting, so the reset must clear both
        // within the click itself.
        app.click(R.id.use_time_init_btn);
        assertEquals("", cell(row(app, "198.51.100.31"), R.id.use_time));
        assertTrue(ConfigManager.getInstance(RuntimeEnvironment.getApplication()).getIPUseHistory().isEmpty());
    }

    /**
     * Reads the service's private auto_ipchange_thread field by reflection. A null result means
     * the service holds no auto-change thread.
     */
    private static Object autoChangeThread() throws Exception {
        Field f = Host.service().getClass().getDeclaredField("auto_ipchange_thread");
        f.setAccessible(true);
        return f.get(Host.service());
    }

    /**
     * Opens the auto-change dialog, sets the switch, fixes the interval at 3 and saves with the
     * positive button. Host.pump then lets posted work run before the caller checks the config and
     * the service.
     */
    private static void saveAutoChange(AppDriver app, boolean on) {
        app.click(R.id.auto_change_set_btn);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((MaterialSwitch) dialog.findViewById(R.id.auto_change_onoff)).setChecked(on);
        ((NumberPicker) dialog.findViewById(R.id.auto_change_min)).setValue(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pump();
    }

    @Test
    public void autoChangeDialogStartsAndStopsTheServiceAutoChange() throws Exception {
        AppDriver app = ConnectTest.connectedIpList();
        saveAutoChange(app, true);
        assertTrue(ConfigManager.getInstance(RuntimeEnvironment.getApplication()).getAutoChange());
        assertEquals(3, ConfigManager.getInstance(RuntimeEnvironment.getApplication()).getAutoChangeMin());
        // Turning auto-change on must store the flag and the interval and also leave a live thread
        // in the service.
        assertTrue(((Thread) autoChangeThread()).isAlive());
        saveAutoChange(app, false);
        // Turning it off must set the field back to null, not only stop the thread.
        assertNull(autoChangeThread());
    }

    /** Another computer of the same account, speaking ManagerClient's frames. */
    static class OtherSession implements AutoCloseable {
        /**
         * Each session uses one TCP connection. Closing it ends the other computer's session,
         * after which the app shows the taken IP as free again.
         */
        final Socket socket;

        OtherSession() throws Exception {
            // Connects on the loopback address to the same manager port that ManagerClient uses.
            socket = new Socket("127.0.0.1", ManagerClient.manager_port);
        }

        void send(ManagerClient.PacketHeader header, ByteBuffer body, int bodySize) throws Exception {
            // The frame is a 4-byte total length that counts itself, then the header bytes, then
            // bodySize body bytes. With a 4-byte body, for example, the length is 8 plus the
            // header size.
            ByteBuffer frame = ByteBuffer.allocate(4 + header.getSize() + bodySize).order(ByteOrder.LITTLE_ENDIAN);
            // Both buffers are rewound so they are copied from the start, whatever position
            // filling them left behind. The casts cover JDKs where rewind returns Buffer. A body
            // with more than bodySize bytes would overflow the exactly sized frame.
            frame.putInt(4 + header.getSize() + bodySize).put((ByteBuffer) header.getByteBuffer().rewind()).put((ByteBuffer) body.rewind());
            OutputStream out = socket.getOutputStream();
            out.write(frame.array());
            out.flush();
        }

        int receive() throws Exception {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The first 12 bytes hold the total frame length at offset 0 and the packet type at
            // offset 4.
            byte[] head = new byte[12];
            in.readFully(head);
            ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            // The rest of the frame, length minus 12 bytes, is read and dropped so the next
            // receive starts at a frame boundary. A length under 12 makes the array size negative
            // and throws.
            in.readFully(new byte[b.getInt(0) - 12]);
            // Returns the type so the caller can compare it with the SOCK_RECV_ constants.
            return b.getInt(4);
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }

    @Test
    public void managerEventsDisableAndEnableRowsAndSpareHiddenOnes() throws Exception {
        AppDriver app = ConnectTest.connectedIpList();
        waitForIp(app, "198.51.100.11");
        try (OtherSession other = new OtherSession()) {
            // The other computer takes .12, so the app must mark that row "불가" and show "OTHER-PC"
            // in its computer cell.
            takeIp(other, "198.51.100.12");
            Host.waitFor("disabled row", 10000, () -> cell(row(app, "198.51.100.12"), R.id.status).equals("불가")
                    && cell(row(app, "198.51.100.12"), R.id.computer).equals("OTHER-PC"));
        }
        // Leaving the try block closes the socket, and the row must return to "대기".
        Host.waitFor("enabled row", 10000, () -> cell(row(app, "198.51.100.12"), R.id.status).equals("대기"));

        androidx.appcompat.widget.SearchView search = app.search();
        // With the search narrowed to .11, a later event for the hidden .12 row must not bring
        // that row back into the list.
        search.setQuery("100.11", false);
        Host.waitFor("search result", 5000, () -> ips(app).equals(List.of("198.51.100.11")));
        try (OtherSession other = new OtherSession()) {
            takeIp(other, "198.51.100.12");
            // Pumping inside the block and again after it gives both the take and the release time
            // to reach the screen before the list is checked.
            Host.pumpFor(1000);
        }
        Host.pumpFor(1000);
        assertEquals(List.of("198.51.100.11"), ips(app));
    }

    /**
     * Logs a second session into the same account as "OTHER-PC", then asks for the address,
     * asserting each reply type on the way.
     */
    private static void takeIp(OtherSession other, String address) throws Exception {
        ManagerClient.LoginInfo login = new ManagerClient.LoginInfo("coolip1", "COOLIP@coolip1", 0, "OTHER-PC", 0, 0, "");
        other.send(new ManagerClient.PacketHeader(ManagerClient.SOCK_SEND_LOGIN, 1), login.getByteBuffer(), login.getSize());
        assertEquals(ManagerClient.SOCK_RECV_LOGIN_OK, other.receive());
        // A value from ip2long at or above 2^31 turns negative when narrowed to int but keeps its
        // low four bytes, and those four bytes are what is sent.
        ByteBuffer ip = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) Util.ip2long(address));
        other.send(new ManagerClient.PacketHeader(ManagerClient.SOCK_SEND_USE_IP, 1), ip, 4);
        assertEquals(ManagerClient.SOCK_RECV_IP_APPLY_SUCCESS, other.receive());
    }

    @Test
    public void singleIpScreenShowsIpDaysAndProduct() throws Exception {
        // connect(false, 0) leads to the single-IP screen instead of the list.
        AppDriver app = ConnectTest.connect(false, 0);
        app.waitForScreen(R.id.singleIpUseFragment);
        // On this screen the header shows the bare address, with no prefix.
        Host.waitFor("current IP", 20000, () -> app.text(R.id.current_ip_view).equals("198.51.100.11"));
        // The shown text is passed as the failure message, so a failed match reports what was on
        // screen.
        assertTrue(app.text(R.id.remain_day), app.text(R.id.remain_day).matches("\\d+일 남음"));
        assertEquals("고정IP", app.text(R.id.service_type));
        serviceDied();
        app.click(R.id.logout_btn);
    }
}
