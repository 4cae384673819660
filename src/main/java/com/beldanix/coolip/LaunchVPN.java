/*
 * Reads connection settings from the launching intent into fields, then gets the system's VPN
 * permission and closes itself. onCreate calls startVpnFromIntent, which parses every extra and
 * only then calls launchVPN; launchVPN either opens the system consent screen with
 * startActivityForResult or, when permission is already held, calls onActivityResult itself with
 * RESULT_OK. onActivityResult is the single exit point for both paths: success finishes the
 * activity, and cancellation first publishes a not-connected state and an error through VpnStatus.
 * The bound-service callback and the config error dialog also end by finishing the activity.
 */
package com.beldanix.coolip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.beldanix.coolip.core.ConnectionStatus;
import com.beldanix.coolip.core.IServiceStatus;
import com.beldanix.coolip.core.VpnStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class LaunchVPN extends Activity {
    public static final String CLEARLOG = "clearlogconnect";
    public static final String EXTRA_HIDELOG = "com.beldanix.coolip.showNoLogWindow";
    public static final String EXTRA_KEY = "com.beldanix.coolip.shortcutProfileUUID";
    public static final String EXTRA_NAME = "com.beldanix.coolip.shortcutProfileName";
    /**
     * Request code shared by startActivityForResult and onActivityResult; the result handler
     * ignores any other code.
     */
    private static final int START_VPN_PROFILE = 70;
    private boolean auto_change;
    private int auto_change_min;
    private String dynamic_product;
    private String dynamic_product_type;
    private String myip_id;
    private String password;
    private String server;
    private String service_type;
    private String parent_id;
    private boolean premium_multi;
    private boolean mCmfixed = false;
    /**
     * Insertion-ordered maps keep the order of the "key=value" entries sent in the intent arrays,
     * while the plain HashMap fields are replaced wholesale by deserialized extras.
     */
    private LinkedHashMap service_list = new LinkedHashMap();
    private HashMap dynamic_service_list = new HashMap();
    private LinkedHashMap dynamic_premium_service_list = new LinkedHashMap();
    private HashMap userid_suffix = new HashMap();
    private String mTransientAuthPW;
    private String mTransientCertOrPCKS12PW;
    /**
     * When the service binds, the result of asInterface is not kept; the callback simulates a
     * granted permission result, which finishes the activity, and then unbinds itself.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            IServiceStatus.Stub.asInterface(service);
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
            unbindService(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launchvpn);
        startVpnFromIntent();
    }

    /**
     * Left empty, so a second intent delivered to a running instance is not parsed; getIntent
     * still returns the one from onCreate.
     */
    @Override
    public void onNewIntent(Intent intent) {}

    /**
     * Every field must be filled before launchVPN runs, because the result can arrive
     * synchronously from inside launchVPN.
     */
    protected void startVpnFromIntent() {
        Intent intent = getIntent();
        intent.getAction();
        parent_id = intent.getStringExtra("parent_id");
        myip_id = intent.getStringExtra("myip_id");
        password =intent.getStringExtra("password");
        service_type = intent.getStringExtra("service_type");
        dynamic_product_type = intent.getStringExtra("dynamic_product_type");
        dynamic_product = intent.getStringExtra("dynamic_product");
        server = intent.getStringExtra("server");
        premium_multi = intent.getBooleanExtra("premium_multi", false);
        // Each element is split on "=" into key and value, so "a=b" becomes key "a" with value
        // "b"; a repeated key overwrites the value but keeps its first position.
        if (intent.hasExtra("service_list")) {
            service_list.clear();
            String[] arr = intent.getStringArrayExtra("service_list");
            for (int i = 0; i < arr.length; i++) {
                String[] element = arr[i].split("=");
                service_list.put(element[0], element[1]);
            }
        }

        // The field is replaced by the deserialized object rather than filled, and the cast
        // expects the sender to have put a HashMap.
        if (intent.hasExtra("dynamic_service_list")) {
            dynamic_service_list = (HashMap) intent.getSerializableExtra("dynamic_service_list");
        }

        if (intent.hasExtra("dynamic_premium_service_list")) {
            dynamic_premium_service_list.clear();
            String[] arr = intent.getStringArrayExtra("dynamic_premium_service_list");
            for (int i = 0; i < arr.length; i++) {
                String[] element = arr[i].split("=");
                dynamic_premium_service_list.put(element[0], element[1]);
            }
        }
        if (intent.hasExtra("userid_suffix")) {
            userid_suffix = (HashMap) intent.getSerializableExtra("userid_suffix");
        }

        // Without these extras, auto change is off and the interval is 5.
        this.auto_change = intent.getBooleanExtra("auto_change",false);
        this.auto_change_min = intent.getIntExtra("auto_change_min",5);
        launchVPN();
    }

    /**
     * Handles the real consent result as well as the direct calls from launchVPN and mConnection.
     * A result code other than OK or CANCELED leaves the activity open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == START_VPN_PROFILE) {
            if (resultCode == RESULT_OK) {
                finish();
            } else if (resultCode == RESULT_CANCELED) {
                VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled, ConnectionStatus.LEVEL_NOTCONNECTED);
                // On API 24 and later an extra warning is logged after a refusal.
                if (Build.VERSION.SDK_INT >= 24)
                    VpnStatus.logError(R.string.nought_alwayson_warning);
                finish();
            }
        }
    }

    /**
     * vpnok is a string resource id shown as the message; the OK button, cancel and, on API 22 or
     * later, dismiss all finish the activity.
     */
    void showConfigErrorDialog(int vpnok) {
        AlertDialog.Builder d = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        d.setTitle(R.string.config_error_found);
        d.setMessage(vpnok);
        d.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        d.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        if (Build.VERSION.SDK_INT >= 22) {
            setOnDismissListener(d);
        }
        d.show();
    }

    private void setOnDismissListener(AlertDialog.Builder d) {
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    /**
     * Has no body, so a missing consent screen only leaves the logged error.
     */
    void showLogWindow() {
    }

    /**
     * VpnService.prepare returns null when this app already holds VPN permission, and otherwise an
     * intent for the system consent screen.
     */
    void launchVPN() {
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            // The state is set to waiting for user input before the consent screen opens.
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission, ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                startActivityForResult(intent, START_VPN_PROFILE);
            } catch (ActivityNotFoundException ane) {
                VpnStatus.logError(R.string.no_vpn_support_image);
                showLogWindow();
            }
        } else {
            // Permission is already granted, so this takes the same path as a user who approved,
            // which finishes the activity.
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
        }
    }

    /**
     * Runs the command through "su -c" and blocks until it exits; only exit code 0 sets mCmfixed,
     * and failures to start or an interrupted wait are logged, not thrown.
     */
    private void executeSUcmd(String cmd) {
        ProcessBuilder pb = new ProcessBuilder("su", "-c", cmd);
        try {
            Process p = pb.start();
            int ret = p.waitFor();
            if (ret == 0) mCmfixed = true;
        } catch (InterruptedException | IOException e) {
            VpnStatus.logException("SU command", e);
        }
    }
}
