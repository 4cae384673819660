/*
 * Robolectric tests for connecting a product from the my-info screen. They also cover how the
 * connection reacts to network loss, a second start, a failed availability check and a wrong
 * password. The static helpers card, connect, recordStates and connectedIpList are shared with
 * other test classes. Results are read from the VpnStatus states recorded since the test began,
 * from the screen shown, and from the last tunnel the VpnService builder shadow produced.
 */
package com.beldanix.coolip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.coolip.core.ConnectionStatus;
import com.beldanix.coolip.core.VPNLaunchHelper;
import com.beldanix.coolip.core.VpnStatus;
import com.beldanix.coolip.stubs.Host;
import com.beldanix.coolip.stubs.ShadowVpnServiceBuilder;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.beldanix.coolip.api.CoolipRestClient;
import com.beldanix.coolip.core.ConfigManager;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 5: connecting a product through the OpenVPN and manager stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /**
     * Under Robolectric a RecyclerView has no child rows until it is measured and laid out. The
     * 20000-pixel height gives room for many cards, and getChildAt returns null past the last
     * laid-out row.
     */
    static View card(AppDriver app, int position) {
        RecyclerView rv = app.view(R.id.myinfo_used_product_list);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        return rv.getChildAt(position);
    }

    /** Logs in, sets multi-use as asked and connects the card at the position. */
    static AppDriver connect(boolean multiUse, int position) throws Exception {
        // The login is stored before the activity is built, so it opens on my info instead of the
        // login screen.
        AppDriver.storeLogin(AppDriver.USER, AppDriver.PASSWORD);
        AppDriver app = new AppDriver();
        app.waitForScreen(R.id.myInfoFragment);
        RecyclerView rv = app.view(R.id.myinfo_used_product_list);
        // Waits for the product cards; without them card would find no row to click.
        Host.waitFor("product cards", 10000, () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        if (multiUse)
            app.click(R.id.multi_use_enable);
        card(app, position).findViewById(R.id.connect_btn).performClick();
        return app;
    }

    /** Records every state VpnStatus reports from now on. */
    static List<String> recordStates() {
        // A copy-on-write list, so the test can read it while the listener appends without a
        // ConcurrentModificationException.
        List<String> states = new java.util.concurrent.CopyOnWriteArrayList<>();
        VpnStatus.addStateListener(new VpnStatus.StateListener() {
            @Override
            public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
                states.add(state);
            }

            @Override
            public void setConnectedVPN(String uuid) {
            }
        });
        return states;
    }

    /** Connects the multi-use static product and waits until its first IP is applied. */
    static AppDriver connectedIpList() throws Exception {
        AppDriver app = connect(true, 0);
        app.waitForScreen(R.id.ipUseFragment);
        Host.waitFor("first IP applied", 20000, () -> app.text(R.id.current_ip_view).equals("현재사용IP : 198.51.100.11"));
        return app;
    }

    @Test
    public void connectReachesTheIpListWithTheFirstFreeIpApplied() throws Exception {
        List<String> states = recordStates();
        AppDriver app = connect(true, 0);
        app.waitForScreen(R.id.ipUseFragment);
        Host.waitFor("first IP applied", 20000, () -> app.text(R.id.current_ip_view).equals("현재사용IP : 198.51.100.11"));
        assertTrue(states.toString(), states.contains("CONNECTED"));
        assertEquals(List.of("10.8.0.6/24"), ShadowVpnServiceBuilder.lastTunnel.addresses);
    }

    @Test
    public void networkLossReportsNoNetworkAndItsReturnReconnects() throws Exception {
        List<String> states = recordStates();
        AppDriver app = connect(false, 0);
        app.waitForScreen(R.id.singleIpUseFragment);
        Context c = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Removing the active network and sending the connectivity broadcast makes the app see the
        // network as gone. The saved NetworkInfo is put back later the same way.
        shadowOf(cm).setActiveNetworkInfo(null);
        c.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitFor("no network", 20000, () -> states.contains("NONETWORK"));
        // LEVEL_NONETWORK takes the app back to my info.
        app.waitForScreen(R.id.myInfoFragment);
        shadowOf(cm).setActiveNetworkInfo(network);
        c.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Reconnection means a CONNECTED after the first NONETWORK. For [CONNECTED, NONETWORK,
        // CONNECTED], lastIndexOf is 2 and indexOf is 1; with no new CONNECTED, lastIndexOf stays
        // 0.
        Host.waitFor("connected again", 20000, () -> states.lastIndexOf("CONNECTED") > states.indexOf("NONETWORK"));
    }

    @Test
    public void alreadyLoggedInOffersTheKillDialog() throws Exception {
        // Card 3 is the product whose connect brings up the already-logged-in dialog here.
        AppDriver app = connect(false, 3);
        Host.waitFor("kill dialog", 10000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button, the card's connect button being enabled again marks the end
        // of the kill.
        Host.waitFor("killed", 10000, () -> card(app, 3).findViewById(R.id.connect_btn).isEnabled());
        JsonObject check = CoolipRestClient.getApiService().apiAvailableChk("coolip1p1", "premium", "PREMIUM", false).execute().body();
        assertEquals("OK", check.get("result").getAsString());
    }

    @Test
    public void failedAvailabilityCheckLeavesTheConnectButtonUsable() throws Exception {
        AppDriver app = MyProductsTest.myInfo();
        // Changed after the cards have loaded, so only the availability request made by the click
        // goes to a local address where it fails, as the wait for the error dialog expects.
        AppDriver.setBaseUrl("http://127.0.0.1:1/");
        card(app, 0).findViewById(R.id.connect_btn).performClick();
        Host.waitFor("network error", 10000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(card(app, 0).findViewById(R.id.connect_btn).isEnabled());
    }

    @Test
    public void connectingAgainReplacesTheRunningConnection() throws Exception {
        List<String> states = recordStates();
        AppDriver app = connect(false, 0);
        app.waitForScreen(R.id.singleIpUseFragment);
        Host.waitFor("connected", 20000, () -> states.contains("CONNECTED"));
        // Cleared so that only states from the second start count.
        states.clear();
        VPNLaunchHelper.startOpenVpn("coolip1", "coolip1@1", AppDriver.PASSWORD, "static", "STATIC", "고정IP",
                new ArrayList<>(), "127.0.0.1", RuntimeEnvironment.getApplication());
        Host.waitFor("connected again", 20000, () -> states.contains("CONNECTED"));
        // Extra time, so that a late NOPROCESS from the replaced connection would still be
        // recorded before the check.
        Host.pumpFor(2000);
        assertTrue(states.toString(), !states.contains("NOPROCESS") && Host.service().isThisVPNConnected());
    }

    @Test
    public void wrongVpnPasswordEndsInAuthFailed() throws Exception {
        List<String> states = recordStates();
        AppDriver.storeLogin(AppDriver.USER, AppDriver.PASSWORD);
        // Overwritten after the login call, so the product cards still load and only the
        // connection uses the wrong password.
        ConfigManager.getInstance(RuntimeEnvironment.getApplication()).setPassword("wrong");
        AppDriver app = new AppDriver();
        app.waitForScreen(R.id.myInfoFragment);
        RecyclerView rv = app.view(R.id.myinfo_used_product_list);
        Host.waitFor("product cards", 10000, () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        card(app, 0).findViewById(R.id.connect_btn).performClick();
        // Both states are needed: the failure itself and the NOPROCESS that follows it.
        Host.waitFor("auth failure", 20000, () -> states.contains("AUTH_FAILED") && states.contains("NOPROCESS"));
        app.waitForScreen(R.id.myInfoFragment);
        assertEquals("인증에 실패하였습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(!states.contains("CONNECTED"));
    }
}
