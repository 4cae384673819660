package com.beldanix.coolip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.coolip.core.VpnStatus;
import com.beldanix.coolip.stubs.Host;
import com.beldanix.coolip.stubs.ShadowVpnServiceBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 5: connecting a product through the OpenVPN and manager stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    static View card(AppDriver app, int position) {
        RecyclerView rv = app.view(R.id.myinfo_used_product_list);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        return rv.getChildAt(position);
    }

    /** Logs in, sets multi-use as asked and connects the card at the position. */
    static AppDriver connect(boolean multiUse, int position) throws Exception {
        AppDriver.storeLogin(AppDriver.USER, AppDriver.PASSWORD);
        AppDriver app = new AppDriver();
        app.waitForScreen(R.id.myInfoFragment);
        RecyclerView rv = app.view(R.id.myinfo_used_product_list);
        Host.waitFor("product cards", 10000, () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        if (multiUse)
            app.click(R.id.multi_use_enable);
        card(app, position).findViewById(R.id.connect_btn).performClick();
        return app;
    }

    @Test
    public void connectReachesTheIpListWithTheFirstFreeIpApplied() throws Exception {
        List<String> states = new ArrayList<>();
        AppDriver app = connect(true, 0);
        VpnStatus.addStateListener(new VpnStatus.StateListener() {
            @Override
            public void updateState(String state, String logmessage, int localizedResId, com.beldanix.coolip.core.ConnectionStatus level) {
                states.add(state);
            }

            @Override
            public void setConnectedVPN(String uuid) {
            }
        });
        app.waitForScreen(R.id.ipUseFragment);
        Host.waitFor("first IP applied", 20000, () -> app.text(R.id.current_ip_view).equals("현재사용IP : 198.51.100.11"));
        assertTrue(states.toString(), states.contains("CONNECTED"));
        assertEquals(List.of("10.8.0.6/24"), ShadowVpnServiceBuilder.lastTunnel.addresses);
    }
}
