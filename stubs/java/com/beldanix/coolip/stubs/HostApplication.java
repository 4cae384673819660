/*
 * The host's part of Android (Robolectric is the host): before CoolipApplication starts it installs
 * the keystore stand-in, starts the server stand-ins and points the app at them, gives VPN
 * consent, and puts the OpenVPN stand-in in the native library dir. Every activity then finds
 * OpenVPNService running and bindable. At the end of a run its VPN is torn down. Named in src/test/resources/robolectric.properties.
 */
package com.beldanix.coolip.stubs;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.beldanix.coolip.core.CoolipApplication;

import org.robolectric.shadows.ShadowVpnService;

public class HostApplication extends CoolipApplication {
    @Override
    public void onCreate() {
        // Android's VM name: libraries that check it (Retrofit) then call back on the main thread.
        System.setProperty("java.vm.name", "Dalvik");
        AndroidKeyStoreProvider.install();
        Host.startServers();
        Host.resetAppState();
        getApplicationInfo().nativeLibraryDir = StubData.stubsDir().resolve("openvpn").toString();
        // VpnService.prepare then returns null, as Android does once the user has consented, so no
        // consent screen is asked for.
        ShadowVpnService.setPrepareResult(null);
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                Host.service();
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Override
    public void onTerminate() {
        Host.shutdown();
        super.onTerminate();
    }
}
