package com.beldanix.coolip.core;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;

/**
 * Starts OpenVPNService for a product, and names the OpenVPN binary to run.
 */
public class VPNLaunchHelper {
    private static final String OVPNEXEC = "libovpnexec.so";

    public static void startOpenVpn(String parent_id, String myip_id, String password, String service_type,
                                    String product_key, String product_name, ArrayList<String> sub_id_list,
                                    String server, Context context) {
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra("parent_id", parent_id);
        intent.putExtra("myip_id", myip_id);
        intent.putExtra("password", password);
        intent.putExtra("service_type", service_type);
        intent.putExtra("product_key", product_key);
        intent.putExtra("product_name", product_name);
        intent.putStringArrayListExtra("sub_id_list", sub_id_list);
        intent.putExtra("server", server);
        // From API 26 the service has to be started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    /**
     * The binary ships as a library in the app's native library dir; it reads its config from
     * stdin.
     */
    public static String[] buildOpenvpnArgv(Context c) {
        String binary = new File(c.getApplicationInfo().nativeLibraryDir, OVPNEXEC).getPath();
        // The config has to be written to the process's stdin, as OpenVPNThread.getOpenVPNStdin
        // returns it.
        return new String[]{binary, "--config", "stdin"};
    }
}
