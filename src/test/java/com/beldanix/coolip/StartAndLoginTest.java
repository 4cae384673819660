/*
 * Covers the start screen and login: which screen opens with or without stored tokens, loading
 * init data and its built-in fallback, field validation, the browser links, releasing the service
 * when the start screen stops, and a login answer that arrives after the activity has been
 * recreated. The api helper swaps the REST API for a local HttpServer whose login reply can be
 * held back by a latch, and points AppDriver at that server.
 */
package com.beldanix.coolip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.beldanix.coolip.activities.MainActivity;
import com.beldanix.coolip.core.ConfigManager;
import com.beldanix.coolip.core.CoolipApplication;
import com.beldanix.coolip.stubs.Host;
import com.google.android.material.textfield.TextInputLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** Jobs 1 and 2: the start screen, init data and login. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

    @Test
    public void startWithoutTokenShowsLoginAndLoadsInitData() {
        AppDriver app = new AppDriver();
        app.waitForScreen(R.id.loginFragment);
        // Init data arrives asynchronously, and its product info and static server list come from
        // the stub API.
        Host.waitFor("init data", 10000, () -> CoolipApplication.getProductInfo().has("HAIIP_D_GENERAL_A"));
        assertEquals("127.0.0.1", CoolipApplication.getStaticServerList().get(0).getAsString());
        assertEquals("v2.6", app.text(R.id.version_print));
    }

    @Test
    public void startWithTokenShowsMyInfo() throws Exception {
        // Stored tokens send the app straight to my info, skipping login.
        AppDriver.storeLogin(AppDriver.USER, AppDriver.PASSWORD);
        AppDriver app = new AppDriver();
        app.waitForScreen(R.id.myInfoFragment);
    }

    @Test
    public void emptyIdShowsFieldError() {
        AppDriver app = new AppDriver();
        app.waitForScreen(R.id.loginFragment);
        // The id is checked before the password: an empty form reports only the id error, and the
        // password error appears once an id has been typed.
        app.click(R.id.login_btn);
        assertEquals("아이디를 넣어주십시오.", ((TextInputLayout) app.view(R.id.userid_layout)).getError().toString());
        app.type(R.id.userid, "coolip1");
        app.click(R.id.login_btn);
        assertEquals("패스워드를 넣어주십시오.", ((TextInputLayout) app.view(R.id.password_layout)).getError().toString());
    }

    @Test
    public void wrongPasswordShowsSnackbarAndKeepsLogin() {
        AppDriver app = new AppDriver();
        app.waitForScreen(R.id.loginFragment);
        app.type(R.id.userid, "coolip1");
        app.type(R.id.password, "wrong");
        app.click(R.id.login_btn);
        // The snackbar is found by Material's id and can appear only after the login call returns.
        Host.waitFor("snackbar", 10000, () -> app.view(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("가입하신 아이디가 아니거나 패스워드가 틀렸습니다.", app.text(com.google.android.material.R.id.snackbar_text));
        assertEquals(R.id.loginFragment, app.destination());
        // After the failure the button is enabled again and no access token has been stored.
        assertTrue(app.view(R.id.login_btn).isEnabled());
        assertEquals("", ConfigManager.getInstance(RuntimeEnvironment.getApplication()).getAccessToken());
    }

    @Test
    public void loginStoresTokensAndOpensMyInfo() {
        AppDriver app = new AppDriver();
        app.waitForScreen(R.id.loginFragment);
        app.type(R.id.userid, "coolip1");
        app.type(R.id.password, "pass1234");
        // Ticking idPassSave before logging in must leave getIdpassSave returning true.
        app.click(R.id.idPassSave);
        app.click(R.id.login_btn);
        app.waitForScreen(R.id.myInfoFragment);
        ConfigManager config = ConfigManager.getInstance(RuntimeEnvironment.getApplication());
        assertFalse(config.getAccessToken().isEmpty());
        assertFalse(config.getRefreshToken().isEmpty());
        assertEquals("coolip1", config.getParentId());
        assertTrue(config.getIdpassSave());
    }

    @Test
    public void joinAndLostPasswordOpenTheBrowser() {
        AppDriver app = new AppDriver();
        app.waitForScreen(R.id.loginFragment);
        // The forgotten id and password links are visible on the login screen.
        assertEquals(View.VISIBLE, app.view(R.id.id_pass_forget_form).getVisibility());
        app.click(R.id.join_btn);
        Intent join = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, join.getAction());
        assertTrue(join.getDataString().endsWith("myip_register.php"));
        app.click(R.id.lost_password);
        assertTrue(shadowOf(app.activity).getNextStartedActivity().getDataString().endsWith("myip_password_lost.php"));
    }

    @Test
    public void stoppedStartScreenLetsGoOfTheService() {
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        // After stopping, restarting and stopping again, no service connection may remain bound.
        start.pause().stop().restart().resume().pause().stop();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    /** A REST API whose init answers 500 and whose login answers the body once the latch opens. */
    private static HttpServer api(String loginBody, CountDownLatch answerLogin) throws Exception {
        // Port 0 lets the system pick a free port, which is read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so a login held on the latch does not
        // block other requests such as init.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            // Any path other than /api/v1/login gets a 500 with an empty body.
            byte[] out = new byte[0];
            int status = 500;
            if (ex.getRequestURI().getPath().equals("/api/v1/login")) {
                try {
                    answerLogin.await();
                } catch (InterruptedException e) {
                    // If interrupted while waiting, the handler returns without sending any
                    // response.
                    return;
                }
                out = loginBody.getBytes(StandardCharsets.UTF_8);
                status = 200;
            }
            // A length of -1 tells HttpServer there is no body. Passing 0 would mean a chunked
            // body, so the empty case must not use 0.
            ex.sendResponseHeaders(status, out.length > 0 ? out.length : -1);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        // Every later REST call goes to this server until the base URL is set again.
        AppDriver.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }

    @Test
    public void errorAnswersFallBackToBuiltInInitDataAndUnlockTheLogin() throws Exception {
        // A latch count of 0 lets login answer at once, with a result of OK but no tokens.
        HttpServer server = api("{\"result\":\"OK\"}", new CountDownLatch(0));
        try {
            AppDriver app = new AppDriver();
            app.waitForScreen(R.id.loginFragment);
            // init gets a 500, so the app falls back to its built-in init data, which has a STATIC
            // product key.
            Host.waitFor("built-in init data", 10000, () -> CoolipApplication.getProductInfo().has("STATIC"));
            app.type(R.id.userid, "coolip1");
            app.type(R.id.password, "pass1234");
            app.click(R.id.login_btn);
            // The login does not open my info: the button unlocks and the generic error snackbar
            // appears.
            Host.waitFor("login unlocked", 10000, () -> app.view(R.id.login_btn).isEnabled());
            assertEquals("오류가 있습니다. 다시 시도해 주세요.", app.text(com.google.android.material.R.id.snackbar_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void loginAnsweredAfterTheScreenWasRebuiltIsDropped() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        // The login body carries tokens, and the test later checks that none of them was stored.
        HttpServer server = api("{\"result\":\"OK\",\"access_token\":\"a\",\"refresh_token\":\"r\",\"myip_id\":\"coolip1\"}", answer);
        try {
            ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
            AppDriver app = new AppDriver(start.get());
            app.waitForScreen(R.id.loginFragment);
            app.type(R.id.userid, "coolip1");
            app.type(R.id.password, "pass1234");
            app.click(R.id.login_btn);
            // recreate rebuilds the activity, as a rotation would, while the login call is still
            // being held.
            AppDriver rotated = new AppDriver(start.recreate().get());
            // Releasing the latch only now makes the answer arrive after the screen that sent it
            // has gone.
            answer.countDown();
            Host.pumpFor(1000);
            rotated.waitForScreen(R.id.loginFragment);
            // The rebuilt login screen is still usable, and the late answer stored no access
            // token.
            assertTrue(rotated.view(R.id.login_btn).isEnabled());
            assertEquals("", ConfigManager.getInstance(RuntimeEnvironment.getApplication()).getAccessToken());
        } finally {
            server.stop(0);
        }
    }
}
