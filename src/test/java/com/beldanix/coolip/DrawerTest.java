/*
 * Tests for the navigation drawer's items and for the TV layout. select calls
 * MainActivity.onNavigationItemSelected directly and returns the activity intent that call
 * started; each test then builds that activity with Robolectric or checks the intent's target
 * page. Settings made in the opened screens are checked in ConfigManager and then in the next
 * tunnel the VpnService builder shadow records. Those tests therefore log in first and connect
 * card 0 after finishing the settings screen.
 */
package com.beldanix.coolip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.coolip.activities.AppAllowActivity;
import com.beldanix.coolip.activities.ChannelTalkAttachmentModule;
import com.beldanix.coolip.activities.ComplainActivity;
import com.beldanix.coolip.activities.DnsSettingActivity;
import com.beldanix.coolip.activities.LogActivity;
import com.beldanix.coolip.core.ConfigManager;
import com.beldanix.coolip.core.VpnStatus;
import com.beldanix.coolip.stubs.Host;
import com.beldanix.coolip.stubs.ShadowVpnServiceBuilder;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 9 (the drawer's items) and job 12 (the TV variant). */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private static Intent select(AppDriver app, int item) {
        while (shadowOf(app.activity).getNextStartedActivity() != null) ;
        NavigationView nav = app.view(R.id.nav_view);
        // Called directly instead of opening the drawer and tapping the item.
        app.activity.onNavigationItemSelected(nav.getMenu().findItem(item));
        Host.pump();
        return shadowOf(app.activity).getNextStartedActivity();
    }

    private static ConfigManager config() {
        return ConfigManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void logWindowListsAndClearsTheLog() {
        AppDriver app = new AppDriver();
        app.waitForScreen(R.id.loginFragment);
        // Logged before the log window opens, so it has to be the window's last line.
        VpnStatus.logInfo("first line");
        Intent intent = select(app, R.id.nav_logwindow);
        assertEquals(LogActivity.class.getName(), intent.getComponent().getClassName());
        LogActivity log = Robolectric.buildActivity(LogActivity.class, intent).setup().get();
        Host.pump();
        ListView list = log.findViewById(android.R.id.list);
        // getView with a null convertView builds a fresh row for the last entry.
        TextView last = (TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertTrue(last.getText().toString().endsWith("first line"));
        shadowOf(log).clickMenuItem(R.id.clearlog);
        Host.pump();
        // After clearing, one line is left: the line the clear itself logs.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(((TextView) list.getAdapter().getView(0, null, list)).getText().toString().endsWith("로그를 지웠습니다"));
        shadowOf(log).clickMenuItem(android.R.id.home);
        assertTrue(log.isFinishing());
    }

    @Test
    public void allowedAppsAreSavedUsedByTheTunnelAndLockedWhileConnected() throws Exception {
        // An installed package with a uid and a granted INTERNET permission, so the app list has
        // one known package to tick.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        browser.applicationInfo.uid = 10123;
        browser.requestedPermissions = new String[]{Manifest.permission.INTERNET};
        browser.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(browser);

        AppDriver.storeLogin(AppDriver.USER, AppDriver.PASSWORD);
        AppDriver app = new AppDriver();
        app.waitForScreen(R.id.myInfoFragment);
        Intent intent = select(app, R.id.nav_allow_app);
        AppAllowActivity allow = Robolectric.buildActivity(AppAllowActivity.class, intent).setup().get();
        RecyclerView apps = allow.findViewById(R.id.app_recycler_view);
        // AppAllowFragment loads the list on a worker thread and hides the loading container when
        // done, so both conditions are waited for.
        Host.waitFor("app list", 10000, () -> allow.findViewById(R.id.loading_container).getVisibility() == View.GONE
                && apps.getAdapter().getItemCount() > 0);
        allow.findViewById(R.id.allow_include).performClick();
        // The radio listener saves the mode at once, with no save button involved.
        assertTrue(config().getAppAllowIsInclude());
        // Measured and laid out so the rows exist as children that can be searched.
        apps.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        apps.layout(0, 0, 1080, 5000);
        for (int i = 0; i < apps.getChildCount(); i++) {
            CheckBox box = apps.getChildAt(i).findViewById(R.id.app_selected);
            // Each checkbox's tag is its package name, so the row is found by tag rather than by
            // position.
            if (box.getTag().equals("org.example.browser"))
                box.performClick();
        }
        // Ticking saves the list at once, and it holds only this package.
        assertEquals(java.util.List.of("org.example.browser"), config().getAppAllowList());
        allow.finish();

        ConnectTest.card(app, 0).findViewById(R.id.connect_btn).performClick();
        Host.waitFor("connected", 20000, () -> app.destination() == R.id.singleIpUseFragment);
        // The tunnel receives the saved list as its allowed apps.
        assertEquals(java.util.List.of("org.example.browser"), ShadowVpnServiceBuilder.lastTunnel.allowedApps);
        Host.waitFor("connected", 10000, () -> Host.service().isThisVPNConnected());
        // While connected, the item starts no activity and only shows a toast.
        assertEquals(null, select(app, R.id.nav_allow_app));
        assertEquals("VPN을 연결하기 전에 세팅 가능합니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customDnsIsSavedAndUsedByTheNextTunnel() throws Exception {
        AppDriver.storeLogin(AppDriver.USER, AppDriver.PASSWORD);
        AppDriver app = new AppDriver();
        app.waitForScreen(R.id.myInfoFragment);
        DnsSettingActivity dns = Robolectric.buildActivity(DnsSettingActivity.class, select(app, R.id.nav_dns)).setup().get();
        dns.findViewById(R.id.custom_dns_radio).performClick();
        // Typed key by key: the dots after "208", "67" and "222" come by themselves.
        TextView field = dns.findViewById(R.id.custom_dns);
        // Each character is appended to the editable text separately, so the field reacts to every
        // key as if it were typed.
        field.setText("");
        for (char key : "208.67.222.222".toCharArray())
            field.getEditableText().append(key);
        assertTrue(config().getDnsCustom());
        assertEquals("208.67.222.222", config().getCustomDnsIP());
        dns.finish();
        ConnectTest.card(app, 0).findViewById(R.id.connect_btn).performClick();
        Host.waitFor("tunnel", 20000, () -> ShadowVpnServiceBuilder.lastTunnel != null);
        // The custom server comes first in the tunnel's DNS list, ahead of 10.8.0.1.
        assertEquals(java.util.List.of("208.67.222.222", "10.8.0.1"), ShadowVpnServiceBuilder.lastTunnel.dnsServers);
    }

    @Test
    public void chatOpensTheWebViewLoggedInAndOutAndHandsAChosenFileBack() throws Exception {
        AppDriver app = new AppDriver();
        app.waitForScreen(R.id.loginFragment);
        // When logged out, the chat page is loaded without an id parameter.
        Intent loggedOut = select(app, R.id.nav_chat);
        assertEquals(ComplainActivity.class.getName(), loggedOut.getComponent().getClassName());
        ComplainActivity chat = Robolectric.buildActivity(ComplainActivity.class, loggedOut).setup().get();
        WebView web = chat.findViewById(R.id.wView);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("complain_request.php"));

        AppDriver.storeLogin(AppDriver.USER, AppDriver.PASSWORD);
        // The login stored in the meantime shows up as myip_id=coolip1 on the page.
        chat = Robolectric.buildActivity(ComplainActivity.class, select(app, R.id.nav_chat)).setup().get();
        web = chat.findViewById(R.id.wView);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("complain_request.php?myip_id=coolip1"));

        // A one-slot array, because the lambda can only capture an effectively final variable yet
        // must hand a value back.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        // The file chooser is invoked on the WebView's chrome client directly, with bare
        // parameters: open mode, image types, no capture, and createIntent returning null.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        });
        // The chooser has to start an activity for result with the upload request code and a
        // GET_CONTENT intent.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(ChannelTalkAttachmentModule.WEB_VIEW_FILE_UPLOAD_REQUEST_CODE, asked.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        Uri file = Uri.parse("content://files/receipt.png");
        // Returning RESULT_OK with a content URI has to reach the callback as the first chosen
        // file.
        shadowOf(chat).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, chosen[0][0]);
    }

    @Test
    public void browserItemsOpenTheirPagesAndLogoutShowsLogin() throws Exception {
        AppDriver.storeLogin(AppDriver.USER, AppDriver.PASSWORD);
        AppDriver app = new AppDriver();
        app.waitForScreen(R.id.myInfoFragment);
        // Each browser item starts an intent whose data URL is checked; the pay page carries the
        // user id.
        assertTrue(select(app, R.id.nav_pay).getDataString().contains("myip_id=coolip1"));
        assertTrue(select(app, R.id.nav_gongji).getDataString().endsWith("bo_table=notice"));
        assertTrue(select(app, R.id.nav_faq).getDataString().endsWith("bo_table=faq"));
        NavigationView nav = app.view(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_logout).isVisible());
        // Logout clears the access token and the parent id to empty strings and hides the logout
        // item again.
        select(app, R.id.nav_logout);
        app.waitForScreen(R.id.loginFragment);
        assertEquals("", config().getAccessToken());
        assertEquals("", config().getParentId());
        assertFalse(nav.getMenu().findItem(R.id.nav_logout).isVisible());
    }

    @Test
    public void tvConnectsByCardAndShowsTheLogoutAndLogClearButtons() throws Exception {
        UiModeManager ui = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
        // Set before the activity is built, so MainActivity starts in TV mode, with no app bar and
        // a visible TV logout button.
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        AppDriver.storeLogin(AppDriver.USER, AppDriver.PASSWORD);
        AppDriver app = new AppDriver();
        app.waitForScreen(R.id.myInfoFragment);
        assertEquals(View.GONE, app.view(R.id.main_appbar).getVisibility());
        assertEquals(View.VISIBLE, app.view(R.id.tv_logout_btn).getVisibility());

        // Built with no intent; in TV mode the log window shows its own clear button.
        LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
        assertEquals(View.VISIBLE, log.findViewById(R.id.clealog_btn).getVisibility());

        // On TV the whole card is clicked, not its connect button.
        ConnectTest.card(app, 4).performClick();
        app.waitForScreen(R.id.singleIpUseFragment);
        // This screen shows the bare address, without a label.
        Host.waitFor("current IP", 20000, () -> app.text(R.id.current_ip_view).equals("198.51.100.22"));
        // The IP screen's logout button ends the connection and returns to my info before the TV
        // logout is tried.
        app.click(R.id.logout_btn);
        app.waitForScreen(R.id.myInfoFragment);

        app.click(R.id.tv_logout_btn);
        app.waitForScreen(R.id.loginFragment);
        assertEquals(View.GONE, app.view(R.id.tv_logout_btn).getVisibility());
        assertEquals("", config().getAccessToken());
    }
}
