/*
 * The system's part that Robolectric leaves out, for the start and the tests: OpenVPNService is
 * created once per run, every Intent started for it reaches its onStartCommand, every bind gets its
 * onBind binder, and the main looper is pumped while waiting.
 */
package com.beldanix.coolip.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.beldanix.coolip.api.CoolipRestClient;
import com.beldanix.coolip.core.ConfigManager;
import com.beldanix.coolip.core.CoolipApplication;
import com.beldanix.coolip.core.ManagerClient;
import com.beldanix.coolip.core.OpenVPNService;
import com.beldanix.coolip.core.VpnStatus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.function.BooleanSupplier;

public class Host {
    private static OpenVPNService service;
    private static Application serviceApp;
    private static int startId;

    static void startServers() {
        try {
            System.setProperty("coolip.api.url", RestApiStub.start());
            ManagerClient.manager_port = ManagerStub.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends what a run left going: no one listens any more, the VPN's threads and process stop. */
    static void shutdown() {
        if (service == null)
            return;
        try {
            for (String name : new String[]{"logListener", "stateListener", "byteCountListener"})
                ((Collection<?>) getStatic(VpnStatus.class, name)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        service.autoChangeThreadStop();
        service.manageClientThreadStop();
        if (service.getManagement() != null)
            service.getManagement().stopVPN(false);
        service.forceStopOpenVpnProcess();
        ManagerStub.reset();
        service = null;
        // Nothing of this run may report into the next one.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.isAlive()
                && (t.getName().equals("OpenVPNManagementThread") || t.getName().equals("OpenVPNProcessThread")
                || t.getName().equals("CoolipManageClient")))) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** A new run: the servers' data as the file has it, the app's process-wide state cleared. */
    static void resetAppState() {
        shutdown();
        StubData.reset();
        RestApiStub.reset();
        ManagerStub.reset();
        ShadowVpnServiceBuilder.lastTunnel = null;
        service = null;
        try {
            setStatic(ConfigManager.class, "mInstance", null);
            setStatic(CoolipRestClient.class, "retrofit", null);
            setStatic(CoolipApplication.class, "productInfo", new com.google.gson.JsonObject());
            setStatic(VpnStatus.class, "mLaststate", "NOPROCESS");
            setStatic(VpnStatus.class, "mLaststatemsg", "");
            setStatic(VpnStatus.class, "mLastStateresid", 0);
            setStatic(VpnStatus.class, "mLastLevel", com.beldanix.coolip.core.ConnectionStatus.LEVEL_NOTCONNECTED);
            setStatic(VpnStatus.class, "logFile", null);
            for (String name : new String[]{"logbuffer", "logListener", "stateListener", "byteCountListener"})
                ((Collection<?>) getStatic(VpnStatus.class, name)).clear();
            long[] counts = (long[]) getStatic(VpnStatus.class, "mlastByteCount");
            counts[0] = counts[1] = 0;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object getStatic(Class<?> c, String name) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The running OpenVPNService, created and made bindable on first use. */
    public static OpenVPNService service() {
        Application app = RuntimeEnvironment.getApplication();
        if (service == null || serviceApp != app) {
            service = Robolectric.buildService(OpenVPNService.class).create().get();
            serviceApp = app;
            // Every bind to the service gets this one binder whatever its Intent, while Android
            // calls onBind again for an Intent that differs.
            IBinder binder = service.onBind(new Intent(OpenVPNService.START_SERVICE));
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class), binder);
        }
        return service;
    }

    /** Runs what the main looper has and hands started Intents to the service. */
    public static void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ComponentName c = intent.getComponent();
            // Intents started for any other service are taken off the queue and dropped, where
            // Android would start that service.
            if (c != null && c.getClassName().equals(OpenVPNService.class.getName()))
                service().onStartCommand(intent, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pumps until the condition holds; fails after the timeout. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Pumps for a while, for what should not happen. */
    public static void pumpFor(long ms) {
        waitFor("nothing", ms + 1000, new BooleanSupplier() {
            final long end = System.currentTimeMillis() + ms;

            @Override
            public boolean getAsBoolean() {
                return System.currentTimeMillis() >= end;
            }
        });
    }
}
