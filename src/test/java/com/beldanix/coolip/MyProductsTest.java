/*
 * Checks the product cards on the my-info screen and the REST client's token handling, both
 * against RestApiStub. cards lays the list out at a fixed size and reads each card as
 * "name|connect id". myInfo stores a login so the app opens on my info, then waits until cards
 * exist. The token tests call the API directly and then read back the tokens that ConfigManager
 * holds.
 */
package com.beldanix.coolip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.coolip.api.CoolipRestClient;
import com.beldanix.coolip.core.ConfigManager;
import com.beldanix.coolip.stubs.Host;
import com.beldanix.coolip.stubs.RestApiStub;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Job 3 (my products) and job 4 (token refresh and forced logout). */
@RunWith(RobolectricTestRunner.class)
public class MyProductsTest {

    private static RecyclerView list(AppDriver app) {
        return app.view(R.id.myinfo_used_product_list);
    }

    private static List<String> cards(AppDriver app) {
        RecyclerView rv = list(app);
        // An exact 1080 by 20000 layout attaches a child for each card that fits, so the list
        // follows screen order. A static card reads, for example, "고정IP|coolip1@1".
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View card = rv.getChildAt(i);
            out.add(((TextView) card.findViewById(R.id.product_name)).getText() + "|"
                    + ((TextView) card.findViewById(R.id.connect_id)).getText());
        }
        return out;
    }

    static AppDriver myInfo() throws Exception {
        AppDriver.storeLogin(AppDriver.USER, AppDriver.PASSWORD);
        AppDriver app = new AppDriver();
        app.waitForScreen(R.id.myInfoFragment);
        // Both checks are needed, since the adapter stays null until the first load and can start
        // out empty.
        Host.waitFor("product cards", 10000, () -> list(app).getAdapter() != null && list(app).getAdapter().getItemCount() > 0);
        return app;
    }

    @Test
    public void listsEveryProductTypeAsCards() throws Exception {
        AppDriver app = myInfo();
        // Seven cards appear: three 고정IP, two 통신사 고정IP, one 일반A and one 통신사 유동IP A, each with its
        // own connect id.
        assertEquals(List.of("고정IP|coolip1@1", "고정IP|coolip1@2", "고정IP|coolip1@3", "통신사 고정IP|coolip1p1",
                "통신사 고정IP|coolip1p2", "일반A|coolip1d1", "통신사 유동IP A|coolip1t1"), cards(app));
        // When products are present the pay panel is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, app.view(R.id.layout_pay).getVisibility());
    }

    @Test
    public void multiUseGroupsStaticAndPremiumIntoOneCardEach() throws Exception {
        AppDriver app = myInfo();
        // Turning multi-use on is stored, and it folds the 고정IP cards and the 통신사 고정IP cards into
        // one card each under the account id, taking seven cards down to four.
        app.click(R.id.multi_use_enable);
        assertTrue(ConfigManager.getInstance(RuntimeEnvironment.getApplication()).getMultiUse());
        assertEquals(List.of("고정IP|coolip1", "통신사 고정IP|coolip1", "일반A|coolip1d1", "통신사 유동IP A|coolip1t1"), cards(app));
    }

    @Test
    public void searchFiltersTheCards() throws Exception {
        AppDriver app = myInfo();
        androidx.appcompat.widget.SearchView search = app.search();
        search.setQuery("coolip1p", false);
        // The query matches the two connect ids that start with coolip1p. The wait covers
        // filtering that completes after setQuery returns.
        Host.waitFor("filtered cards", 5000, () -> list(app).getAdapter().getItemCount() == 2);
        assertEquals(List.of("통신사 고정IP|coolip1p1", "통신사 고정IP|coolip1p2"), cards(app));
    }

    @Test
    public void noProductsShowsThePayPanelWhichOpensTheBrowser() throws Exception {
        // The empty1 account has no products, so the pay panel is shown instead of cards.
        AppDriver.storeLogin("empty1", "pass5678");
        AppDriver app = new AppDriver();
        app.waitForScreen(R.id.myInfoFragment);
        Host.waitFor("pay panel", 10000, () -> app.view(R.id.layout_pay).getVisibility() == View.VISIBLE);
        app.click(R.id.myinfo_pay_btn);
        Intent pay = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        // The browser URL carries the account as myip_id.
        assertTrue(pay.getDataString().contains("myip_id=empty1"));
    }

    @Test
    public void failedCallShowsRetryWhichReloads() throws Exception {
        AppDriver.storeLogin(AppDriver.USER, AppDriver.PASSWORD);
        // Keeps the configured API address so it can be put back before the retry.
        String url = System.getProperty("coolip.api.url");
        // Pointing the client at port 1 on loopback makes the my-info load fail, which brings up
        // the retry layout.
        AppDriver.setBaseUrl("http://127.0.0.1:1/");
        AppDriver app = new AppDriver();
        app.waitForScreen(R.id.myInfoFragment);
        Host.waitFor("retry", 10000, () -> app.view(R.id.layout_retry).getVisibility() == View.VISIBLE);
        // Typing in the search box before any list has loaded.
        androidx.appcompat.widget.SearchView search = app.search();
        // Setting and then clearing the query must not break the screen while no list data has
        // loaded.
        search.setQuery("coolip1p", false);
        search.setQuery("", false);
        AppDriver.setBaseUrl(url);
        // With the real address restored, retry reloads all seven cards and shows the list again.
        app.click(R.id.myinfo_retry_btn);
        Host.waitFor("product cards", 10000, () -> list(app).getVisibility() == View.VISIBLE && list(app).getAdapter() != null
                && list(app).getAdapter().getItemCount() == 7);
    }

    @Test
    public void expiredTokenIsRefreshedAndTheCallRepeated() throws Exception {
        AppDriver.storeLogin(AppDriver.USER, AppDriver.PASSWORD);
        ConfigManager config = ConfigManager.getInstance(RuntimeEnvironment.getApplication());
        String before = config.getAccessToken();
        // After this call the stub rejects the current access token, so the client must refresh it
        // and repeat the my-info call for it to succeed.
        RestApiStub.expireAccessTokens();
        JsonObject info = CoolipRestClient.getApiService().apiGetMyinfo().execute().body();
        assertTrue(info.getAsJsonObject("info").has("vpn_service_info"));
        // A new, non-empty access token has been stored in place of the old one.
        assertTrue(!config.getAccessToken().isEmpty() && !config.getAccessToken().equals(before));
    }

    @Test
    public void failedRefreshOrRevokedTokenClearsTheTokens() throws Exception {
        AppDriver.storeLogin(AppDriver.USER, AppDriver.PASSWORD);
        ConfigManager config = ConfigManager.getInstance(RuntimeEnvironment.getApplication());
        // An unknown refresh token makes the refresh fail. The 401 then reaches the caller, and
        // the access token, refresh token and parent id are all cleared.
        config.setRefreshToken("unknown");
        RestApiStub.expireAccessTokens();
        assertEquals(401, CoolipRestClient.getApiService().apiGetMyinfo().execute().code());
        assertEquals("", config.getAccessToken());
        assertEquals("", config.getRefreshToken());
        assertEquals("", config.getParentId());

        AppDriver.storeLogin(AppDriver.USER, AppDriver.PASSWORD);
        config.setIdpassSave(true);
        // With the save-id-and-password flag on, revoking every token gives a 403. The access
        // token is cleared but the parent id stays.
        RestApiStub.revokeAllTokens();
        assertEquals(403, CoolipRestClient.getApiService().apiGetMyinfo().execute().code());
        assertEquals("", config.getAccessToken());
        assertEquals("coolip1", config.getParentId());
    }
}
