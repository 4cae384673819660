/*
 * Checks how LaunchVPN handles VPN consent under Robolectric, where ShadowVpnService decides
 * whether VpnService.prepare asks for consent. ConnectTest.recordStates captures the reported
 * state names.
 */
package com.beldanix.coolip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.beldanix.coolip.core.LogItem;
import com.beldanix.coolip.core.VpnStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.util.List;

/** Job 11: LaunchVPN asks for VPN consent and finishes. */
@RunWith(RobolectricTestRunner.class)
public class LaunchVpnTest {

    @Test
    public void grantedConsentFinishesAtOnce() {
        // With no prepare result set, no consent is needed, and the activity is already finishing
        // when setup returns.
        LaunchVPN launch = Robolectric.buildActivity(LaunchVPN.class, new Intent().putExtra("auto_change_min", 7)).setup().get();
        assertTrue(launch.isFinishing());
    }

    @Test
    public void cancelledConsentReportsTheStateAndWarning() {
        Intent consent = new Intent("android.net.vpn.CONSENT");
        // A non-null prepare result makes the activity launch the consent intent and wait for its
        // result.
        ShadowVpnService.setPrepareResult(consent);
        List<String> states = ConnectTest.recordStates();
        LaunchVPN launch = Robolectric.buildActivity(LaunchVPN.class, new Intent()).setup().get();
        assertEquals("USER_VPN_PERMISSION", states.get(states.size() - 1));
        // The started intent is needed so that receiveResult can answer that same request.
        Intent asked = shadowOf(launch).getNextStartedActivityForResult().intent;
        shadowOf(launch).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertEquals("USER_VPN_PERMISSION_CANCELLED", states.get(states.size() - 1));
        LogItem[] log = VpnStatus.getlogbuffer();
        // A cancelled consent also leaves the always-on warning string as the newest log entry.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.nought_alwayson_warning),
                log[log.length - 1].getString(RuntimeEnvironment.getApplication()));
        assertTrue(launch.isFinishing());
    }
}
