/*
 * Test helper around one MainActivity built by Robolectric through create, start and resume.
 * Instance methods read the current navigation destination and primary fragment, find views, set
 * text and click. The static storeLogin saves tokens from a real login call into ConfigManager, so
 * it runs before an AppDriver is built when the app should open logged in. setBaseUrl likewise has
 * to come before the next API call.
 */
package com.beldanix.coolip;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.beldanix.coolip.activities.MainActivity;
import com.beldanix.coolip.api.CoolipRestClient;
import com.beldanix.coolip.core.ConfigManager;
import com.beldanix.coolip.stubs.Host;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/** Drives MainActivity as a user would, through the app's own classes. */
class AppDriver {
    static final String USER = "coolip1", PASSWORD = "pass1234";

    final MainActivity activity;

    AppDriver() {
        this(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    AppDriver(MainActivity activity) {
        this.activity = activity;
    }

    /** Logs in through the app's API client, as a finished login leaves it. */
    static void storeLogin(String user, String password) throws IOException {
        // Synchronous call through the app's own Retrofit service. A failed response leaves body()
        // null, and the next line then throws.
        JsonObject body = CoolipRestClient.getApiService().apiLogin(user, password, "guid", "android", "15").execute().body();
        ConfigManager config = ConfigManager.getInstance(RuntimeEnvironment.getApplication());
        config.setParentId(body.get("myip_id").getAsString());
        config.setPassword(password);
        config.setAccessToken(body.get("access_token").getAsString());
        config.setRefreshToken(body.get("refresh_token").getAsString());
    }

    /** Points the app at another REST API; the client is built once, so a new one is made. */
    static void setBaseUrl(String url) throws Exception {
        System.setProperty("coolip.api.url", url);
        java.lang.reflect.Field f = CoolipRestClient.class.getDeclaredField("retrofit");
        f.setAccessible(true);
        // The field is static, so the receiver passed is null.
        f.set(null, null);
    }

    int destination() {
        return activity.findNavController().getCurrentDestination().getId();
    }

    void waitForScreen(int id) {
        // Satisfied only when the navigation destination is the given screen and its fragment
        // already has a view. The screen's resource name labels the wait.
        Host.waitFor(activity.getResources().getResourceEntryName(id), 20000,
                () -> destination() == id && fragment() != null && fragment().getView() != null);
    }

    Fragment fragment() {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The primary navigation fragment is the one the nav host is currently showing.
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /** The toolbar's search box. */
    androidx.appcompat.widget.SearchView search() {
        return (androidx.appcompat.widget.SearchView) ((androidx.appcompat.widget.Toolbar) view(R.id.main_toolbar))
                .getMenu().findItem(R.id.app_search).getActionView();
    }

    void click(int id) {
        view(id).performClick();
        // Unlike a bare performClick, this also runs Host.pump before returning.
        Host.pump();
    }
}
