/*
 * Runs the main screen of a VPN client. It binds to OpenVPNService for an IOpenVPNServiceInternal
 * handle, listens to VpnStatus while started, and turns each ConnectionStatus level into a
 * navigation action so the NavHostFragment shows the login, account, connecting or IP-in-use
 * screen. On create it sets up either a drawer and toolbar for phones or a bare layout with a
 * logout button for TV. It also loads init data through CoolipRestClient, falling back to built-in
 * JSON, and checks for an immediate app update. A VPN launch runs prepareVpnService, then
 * onActivityResult, then VPNLaunchHelper.startOpenVpn, with mVpnInfo carrying the parameters
 * between those steps.
 */
package com.beldanix.coolip.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.NumberPicker;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.NavInflater;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.beldanix.coolip.R;
import com.beldanix.coolip.api.CoolipRestClient;
import com.beldanix.coolip.core.ConfigManager;
import com.beldanix.coolip.core.ConnectionStatus;
import com.beldanix.coolip.core.CoolipApplication;
import com.beldanix.coolip.core.IOpenVPNServiceInternal;
import com.beldanix.coolip.core.OpenVPNService;
import com.beldanix.coolip.core.VPNLaunchHelper;
import com.beldanix.coolip.core.VpnStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * State callbacks arrive through updateState only between onStart and onStop. Drawer clicks arrive
 * through onNavigationItemSelected only on phone layouts, because only there is this activity set
 * as the NavigationView listener.
 */
public class MainActivity extends BaseActivity implements VpnStatus.StateListener, NavigationView.OnNavigationItemSelectedListener {

    public static final String CONTACT_EMAIL = "support@vpnservice.example";
    // fallback init data used when the init request fails
    private static final String JSON_INIT_DATA = "{\"banner\":{\"bottom_banner\":\"https://www.vpnservice.example/service/myip/cs_banner.php?id=12\",\"bottom_banner_action\":\"https://www.vpnservice.example/proxy/server.php?utm_source=client&utm_medium=banner&utm_campaign=server240510\"},\"product_info\":{\"STATIC\":{\"name\":\"고정IP\",\"group\":\"STATIC\",\"suffix\":\"\"},\"PREMIUM\":{\"name\":\"통신사 고정IP\",\"group\":\"PREMIUM\",\"suffix\":\"@p\"},\"IP_CHANGE_COUPON\":{\"name\":\"IP교체권\",\"group\":\"COUPON\",\"suffix\":\"\"},\"HAIIP_D_GENERAL_A\":{\"name\":\"일반A\",\"group\":\"DYNAMIC\",\"suffix\":\"\"},\"HAIIP_D_GENERAL_B\":{\"name\":\"일반B\",\"group\":\"DYNAMIC\",\"suffix\":\"\"},\"HAIIP_D_GENERAL_C\":{\"name\":\"일반C\",\"group\":\"DYNAMIC\",\"suffix\":\"\"},\"HAIIP_D_GENERAL_D\":{\"name\":\"일반D\",\"group\":\"DYNAMIC\",\"suffix\":\"\"},\"HAIIP_D_PREMIUM\":{\"name\":\"프리미엄\",\"group\":\"DYNAMIC\",\"suffix\":\"\"},\"HAIIP_D_VIP\":{\"name\":\"VIP\",\"group\":\"DYNAMIC\",\"suffix\":\"\"},\"HAIIP_D_TONGSIN\":{\"name\":\"통신사 유동IP A\",\"group\":\"DYNAMIC_PREMIUM\",\"suffix\":\"\"},\"HAIIP_D_TONGSIN_B\":{\"name\":\"통신사 유동IP B\",\"group\":\"DYNAMIC_PREMIUM\",\"suffix\":\"\"},\"HAIIP_D_TONGSIN_C\":{\"name\":\"통신사 유동IP C\",\"group\":\"DYNAMIC_PREMIUM\",\"suffix\":\"\"},\"HAIIP_D_TONGSIN_D\":{\"name\":\"통신사 유동IP D\",\"group\":\"DYNAMIC_PREMIUM\",\"suffix\":\"\"},\"HAIIP_D_TONGSIN_E\":{\"name\":\"통신사 유동IP E\",\"group\":\"DYNAMIC_PREMIUM\",\"suffix\":\"\"},\"HAIIP_D_TONGSIN_F\":{\"name\":\"통신사 유동IP F\",\"group\":\"DYNAMIC_PREMIUM\",\"suffix\":\"\"},\"HAIIP_D_TONGSIN_G\":{\"name\":\"통신사 유동IP G\",\"group\":\"DYNAMIC_PREMIUM\",\"suffix\":\"\"},\"HAIIP_D_TONGSIN_H\":{\"name\":\"통신사 유동IP H\",\"group\":\"DYNAMIC_PREMIUM\",\"suffix\":\"\"},\"STATICPROXY\":{\"name\":\"프록시 고정IP\",\"group\":\"STATICPROXY\",\"suffix\":\"\"},\"DYNAMICPROXY\":{\"name\":\"프록시 유동IP\",\"group\":\"DYNAMICPROXY\",\"suffix\":\"\"},\"PROXY_CHANGE_COUPON\":{\"name\":\"프록시 고정IP 교체권\",\"group\":\"PROXY_COUPON\",\"suffix\":\"\"},\"HAIIP_D_TONGSIN_AL\":{\"name\":\"통신사 유동IP AL\",\"group\":\"DYNAMIC_PREMIUM\",\"suffix\":\"\"},\"HAIIP_D_TONGSIN_BL\":{\"name\":\"통신사 유동IP BL\",\"group\":\"DYNAMIC_PREMIUM\",\"suffix\":\"\"},\"HAIIP_D_TONGSIN_CL\":{\"name\":\"통신사 유동IP CL\",\"group\":\"DYNAMIC_PREMIUM\",\"suffix\":\"\"},\"HAIIP_D_TONGSIN_DL\":{\"name\":\"통신사 유동IP DL\",\"group\":\"DYNAMIC_PREMIUM\",\"suffix\":\"\"},\"HAIIP_D_TONGSIN_EL\":{\"name\":\"통신사 유동IP EL\",\"group\":\"DYNAMIC_PREMIUM\",\"suffix\":\"\"},\"HAIIP_D_TONGSIN_FL\":{\"name\":\"통신사 유동IP FL\",\"group\":\"DYNAMIC_PREMIUM\",\"suffix\":\"\"},\"HAIIP_D_TONGSIN_GL\":{\"name\":\"통신사 유동IP GL\",\"group\":\"DYNAMIC_PREMIUM\",\"suffix\":\"\"},\"HAIIP_D_TONGSIN_HL\":{\"name\":\"통신사 유동IP HL\",\"group\":\"DYNAMIC_PREMIUM\",\"suffix\":\"\"}},\"static_server_list\":[\"203.0.113.26\",\"203.0.113.27\",\"203.0.113.36\",\"203.0.113.37\",\"203.0.113.38\"],\"premium_server_list\":[\"203.0.113.35\"]}";
    private static final String KEY_DISMISSED_CONNECTION_ID = "dismissed_connection_id";
    private static final String KEY_ERROR_CONNECTION_ID = "error_connection_id";
    /**
     * Request code that routes the system VPN consent result back to onActivityResult. It must
     * differ from APP_IMMEDIATE_UPDATE (100) so the switch there can tell the two results apart.
     */
    private static final int PREPARE_VPN_SERVICE = 0;
    /**
     * Remote handle to the bound service. It is null before onServiceConnected and after a
     * disconnect, so each use checks for null first, and a null handle is treated as no VPN
     * connected. Calls through it can throw RemoteException.
     */
    private IOpenVPNServiceInternal mService;
    /**
     * Holds the launch parameters between prepareVpnService and onActivityResult, because the
     * consent screen returns its result later. The keys read in onActivityResult must match the
     * keys the caller put in.
     */
    private Bundle mVpnInfo = new Bundle();
    private boolean first_start = true;

    private LinkedHashMap service_list = new LinkedHashMap();
    private HashMap userid_suffix = new HashMap();
    private BadgedDrawerArrowDrawable badge_drawer_arrow;
    public static Context context_main;

    /**
     * Stays null on TV, where no drawer is set up; refreshNavMenuTitle and setLogoutMenuVisibility
     * check for that.
     */
    private NavigationView navigationView = null;

    /**
     * Assigned in onCreate and read by setFragmentForm and findNavController. Because the field is
     * static, each new activity instance overwrites it with its own controller.
     */
    private static NavController navController;

    public JsonObject myinfo = null;

    /**
     * Keeps mService in step with the binding made in onStart and released in onStop. asInterface
     * wraps the raw binder in the AIDL interface so its methods can be called.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
        }
    };

    private AppUpdateManager appUpdateManager;
    /**
     * Request code for the immediate update flow, checked in onActivityResult.
     */
    private static final int APP_IMMEDIATE_UPDATE = 100;

    /**
     * May be called off the main thread, so both the toast and the navigation change are posted
     * with runOnUiThread. The authentication-failure toast keys on the raw state string, compared
     * ignoring case, while navigation keys only on level.
     */
    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
        VpnStatus.getLastCleanLogMessage(this);
        if (state.equalsIgnoreCase("AUTH_FAILED")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "인증에 실패하였습니다.", Toast.LENGTH_SHORT).show();
                }

            });
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setFragmentForm(level);
            }
        });
    }

    /**
     * Maps a connection level to a destination. It picks a direct action when the current
     * destination defines one and a global action otherwise. When the current destination is
     * already the target, nothing happens, so repeated callbacks at the same level push no
     * duplicates. Example: LEVEL_CONNECTED on myInfoFragment uses
     * action_myInfoFragment_to_connectingFragment; on loginFragment it uses the global connecting
     * action; on connectingFragment it does nothing.
     */
    public void setFragmentForm(ConnectionStatus level) {
        // Skips navigation once the activity is finishing, because state callbacks can still
        // arrive during teardown.
        if (isActivityAvailable(this)) {
            if (level == ConnectionStatus.LEVEL_NOTCONNECTED ||
                    level == ConnectionStatus.LEVEL_AUTH_FAILED ||
                    level == ConnectionStatus.UNKNOWN_LEVEL ||
                    level == ConnectionStatus.LEVEL_NONETWORK) {

                // A non-null, non-empty access token counts as logged in. A null or empty token
                // sends the user to the login screen instead of the account screen.
                String accessToken = ConfigManager.getInstance(getApplicationContext()).getAccessToken();

                // Leaving the connecting screen after a disconnect uses its own action to
                // myInfoFragment when logged in, or the global login action when not.
                if (navController.getCurrentDestination().getId() == R.id.connectingFragment) {
                    if (accessToken != null && !accessToken.isEmpty()) {
                        setMainNavigate(R.id.action_connectingFragment_to_myInfoFragment);
                    }
                    else {
                        setMainNavigate(R.id.action_global_loginFragment);
                    }
                }
                else if (navController.getCurrentDestination().getId() != R.id.myInfoFragment &&
                        navController.getCurrentDestination().getId() != R.id.loginFragment) {
                    // From any screen except myInfo or login a global action is used. Being on
                    // either of those two leaves the screen alone, so a logged-out state does not
                    // move a user off login.
                    if (accessToken != null && !accessToken.isEmpty()) {
                        setMainNavigate(R.id.action_global_myInfoFragment);
                    }
                    else {
                        setMainNavigate(R.id.action_global_loginFragment);
                    }
                }

            }
            else if (level == ConnectionStatus.LEVEL_START ||
                    level == ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT ||
                    level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET ||
                    level == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED ||
                    level == ConnectionStatus.LEVEL_CONNECTED) {

                // Every level from START through CONNECTED shows the connecting screen, entered
                // from myInfo by its direct action and from elsewhere by the global one.
                if (navController.getCurrentDestination().getId() == R.id.myInfoFragment) {
                    setMainNavigate(R.id.action_myInfoFragment_to_connectingFragment);
                }
                else if (navController.getCurrentDestination().getId() != R.id.connectingFragment) {
                    setMainNavigate(R.id.action_global_connecting_connectingFragment);
                }

            }
            else if (level == ConnectionStatus.LEVEL_DISCONNECTING) {
                // During disconnect, each IP-use screen returns to connecting through its own
                // action. Any other screen except connecting uses the global disconnecting action.
                if (navController.getCurrentDestination().getId() == R.id.ipUseFragment) {
                    setMainNavigate(R.id.action_ipUseFragment_to_connectingFragment);
                }
                else if (navController.getCurrentDestination().getId() == R.id.singleIpUseFragment) {
                    setMainNavigate(R.id.action_singleIpUseFragment_to_connectingFragment);
                }
                else if (navController.getCurrentDestination().getId() != R.id.connectingFragment) {
                    setMainNavigate(R.id.action_global_disconnecting_connectingFragment);
                }
            }
            else if (level == ConnectionStatus.LEVEL_GETIPLIST_COMPLETED ||
                    level == ConnectionStatus.LEVEL_IP_APPLY_SUCCESS) {
                // Once the IP list is fetched or an IP is applied, isUseSingleIP picks between the
                // single-IP screen and the multi-IP screen, both when arriving from connecting and
                // when arriving from anywhere else.
                if (navController.getCurrentDestination().getId() == R.id.connectingFragment) {
                    if (isUseSingleIP(getApplicationContext())) {
                        setMainNavigate(R.id.action_connectingFragment_to_singleIpUseFragment);
                    } else {
                        setMainNavigate(R.id.action_connectingFragment_to_ipUseFragment);
                    }
                } else if (navController.getCurrentDestination().getId() != R.id.ipUseFragment &&
                        navController.getCurrentDestination().getId() != R.id.singleIpUseFragment) {
                    if (isUseSingleIP(getApplicationContext())) {
                        setMainNavigate(R.id.action_global_singleIpUseFragment);
                    } else {
                        setMainNavigate(R.id.action_global_ipUseFragment);
                    }
                }
                // Runs on every pass through this branch, even when no navigation happens, so the
                // logout item stays hidden while an IP-use screen is active.
                setLogoutMenuVisibility(false);
            }

        }
    }

    /**
     * Posts the navigation to the main looper rather than running it at once, so it runs after the
     * current callback returns. If the action is not valid from the destination current at that
     * moment, navigate throws; the exception is caught and only logged, and the screen stays where
     * it is.
     */
    public void setMainNavigate(final int resid){
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    navController.navigate(resid);
                } catch (Exception e) {
                    Log.e("shong", e.toString());
                }

            }
        });
    }

    /**
     * Listener registration and service binding are paired with the removal and unbind in onStop,
     * so state callbacks and mService exist only while the activity is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        VpnStatus.addStateListener(this);

        Intent intent = new Intent(getApplicationContext(), OpenVPNService.class);
        intent.setAction("com.beldanix.coolip.START_SERVICE");
        // BIND_AUTO_CREATE creates the service if it is not running, so mService becomes non-null
        // once connected even when no VPN is up.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        VpnStatus.removeStateListener(this);
        unbindService(mConnection);
    }

    /**
     * Checked on each resume: if an immediate update flow was already started and is still in
     * progress, the flow is shown again, with its result delivered under APP_IMMEDIATE_UPDATE.
     */
    @Override
    public void onResume() {
        super.onResume();

        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            //강제 업데이트 작업
            if(appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                try {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, APP_IMMEDIATE_UPDATE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /* check Activity is KILLED in Lifecycle */
    public static boolean isActivityAvailable(Activity activity) {
        // Only the finishing flag is checked, so an activity that is destroyed but not finishing
        // still counts as available.
        return !activity.isFinishing();
    }

    /**
     * The theme is set before super.onCreate so it applies to the views inflated from
     * activity_main. navController is assigned here, before onStart registers the state listener,
     * so setFragmentForm always has a controller.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //메뉴구성
        if (!((CoolipApplication)getApplicationContext()).runningOnAndroidTV()) {
            // Phone layout: the toolbar becomes the action bar with its title hidden, and an
            // ActionBarDrawerToggle links it to the drawer.
            Toolbar toolbar = findViewById(R.id.main_toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            // syncState makes the toggle icon match the drawer's current open or closed state;
            // without it the icon can show the wrong state after recreation.
            toggle.syncState();
            navigationView = findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);

            // Inflates the drawer menu from scratch; setLogoutMenuVisibility later relies on the
            // logout entry being the last item of this menu.
            refreshNavMenuTitle();

            // The chat and free-test buttons live in the NavigationView's first header view, not
            // in the activity layout, so they are looked up through that header.
            View headerView = navigationView.getHeaderView(0);
            Button header_chat_btn = headerView.findViewById(R.id.header_chat_btn);
            header_chat_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(view.getContext(), ComplainActivity.class);
                    String accessToken = ConfigManager.getInstance(getApplicationContext()).getAccessToken();
                    // The account id is attached only when logged in; otherwise ComplainActivity
                    // opens without the myip_id extra.
                    if (accessToken != null && !accessToken.isEmpty()) {
                        intent.putExtra("myip_id", ConfigManager.getInstance(getApplicationContext()).getParentId());
                    }
                    startActivity(intent);
                }
            });

            Button free_test_btn = headerView.findViewById(R.id.free_test_btn);
            free_test_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String web_url = "https://www.vpnservice.example/service/myip/freetest_select.php";
                    Intent intent_web = new Intent(Intent.ACTION_VIEW, Uri.parse(web_url));
                    startActivity(intent_web);
                }
            });

            TextView version_print = findViewById(R.id.version_print);
            // The version label is a fixed string set here, not read from the installed package.
            String ver_txt = "v2.6";
            version_print.setText(ver_txt);

        }
        else {
            // TV layout: the app bar is removed and no drawer is wired, so navigationView stays
            // null and logout goes through a separate button.
            AppBarLayout appBarLayout = findViewById(R.id.main_appbar);
            appBarLayout.setVisibility(View.GONE);

            //tv_logout_btn
            Button tv_logout_btn = findViewById(R.id.tv_logout_btn);
            tv_logout_btn.setOnClickListener(view -> {
                // The VPN is stopped and local credentials cleared only after the server confirms
                // logout. A network failure shows an error dialog and leaves the user logged in; a
                // non-success response does nothing.
                CoolipRestClient.getApiService().apiLogout().enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if(response.isSuccessful()) {

                            try {
                                // Needs a bound service that reports a connected VPN. A
                                // RemoteException is only printed, so setLogout still runs.
                                if (mService != null && mService.isVPNConnected()) {
                                    mService.stopVPN(false);
                                }

                            } catch (RemoteException er) {
                                er.printStackTrace();
                            }

                            setLogout();
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        alert_msg(MainActivity.this, "네트워크 에러입니다. 잠시후에 다시 시도해주세요.");
                    }
                });
            });

        }

        //notification permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Check if the permission is granted
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted, request it
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        // The graph is inflated by hand so its start destination can be switched to blankFragment
        // before setGraph. The first real screen is then chosen by setFragmentForm from the VPN
        // state.
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);

        navController = navHostFragment.getNavController();
        NavInflater inflater = navController.getNavInflater();

        NavGraph graph = inflater.inflate(R.navigation.nav_graph);

        graph.setStartDestination(R.id.blankFragment);

        navController.setGraph(graph);

        //create 시에 먼저 진행
        CoolipRestClient.getApiService().getInit().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A successful response stores the server's JSON on the application object, where
                // later screens read it.
                if (response.isSuccessful()) {
                    JsonObject data = response.body();
                    CoolipApplication appState = (CoolipApplication)getApplicationContext();
                    appState.setInitData(data);

                } else {
                    // An error status falls back to the built-in data, as a network failure does.
                    onFailure(call, null);
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network failures and error statuses both land here, so init data is always set
                // to the built-in JSON_INIT_DATA when the server gives nothing usable. t is null
                // when this is reached from onResponse, and it is not read.
                JsonParser jsonParser = new JsonParser();
                JsonObject init_data = jsonParser.parse(JSON_INIT_DATA).getAsJsonObject();
                CoolipApplication appState = (CoolipApplication)getApplicationContext();
                appState.setInitData(init_data);
            }
        });

        // Creates instance of the manager.
        appUpdateManager = AppUpdateManagerFactory.create(this);
        // Starts the immediate update only when an update is available and the immediate type is
        // allowed for it. The outcome returns in onActivityResult under APP_IMMEDIATE_UPDATE.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
                requestUpdate(appUpdateInfo);
        });
    }

    /**
     * Shared by onCreate and the retry in onActivityResult. A failure to start the flow is
     * printed, and the app keeps running on the current version.
     */
    private void requestUpdate(AppUpdateInfo appUpdateInfo) {
        try {
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, APP_IMMEDIATE_UPDATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered in a field initializer so it exists before the activity is started, as the result
     * API requires. onCreate launches it only on API 33 and later when notification permission is
     * missing. A denial posts a toast telling the user where to enable notifications in the system
     * settings.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (!isGranted) {
                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "알림이 설정되지 않았습니다.\n설정>알림>앱 알림에서 설정할 수 있습니다.", Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            });

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        first_start = false ;
    }


    /**
     * Back first closes an open drawer. Only when the drawer is closed does it fall through to the
     * default back handling.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each branch ends by closing the drawer and returning true, so the tapped item counts as
     * handled whatever the branch did.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        // Handle navigation view item clicks here.
        int id = menuItem.getItemId();

        if (id == R.id.nav_logwindow) {
            startActivity(new Intent(MainActivity.this, LogActivity.class));
        }
        else if (id == R.id.nav_allow_app) {
            // App allow-list and DNS settings open only while no VPN is connected. With no bound
            // service, mService is null and the settings screen opens.
            try {
                if (mService != null && mService.isVPNConnected()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "VPN을 연결하기 전에 세팅 가능합니다.", Toast.LENGTH_SHORT).show();
                        }

                    });

                }
                else {
                    startActivity(new Intent(MainActivity.this, AppAllowActivity.class));
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
        else if (id == R.id.nav_dns) {
            try {
                if (mService != null && mService.isVPNConnected()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "VPN을 연결하기 전에 세팅 가능합니다.", Toast.LENGTH_SHORT).show();
                        }

                    });

                }
                else {
                    startActivity(new Intent(MainActivity.this, DnsSettingActivity.class));
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else if (id == R.id.nav_pay) {
            // Builds a login-then-redirect URL whose id, password and target are each URL-encoded
            // in UTF-8. Example: an id of "a b" becomes "a+b", and '&' becomes %26, so values
            // cannot break the query. If encoding throws, the bare URL set on this line is opened
            // instead.
            String play_url = "https://www.vpnservice.example/service/myip/myip_cs_contents.php";
            try {
                String parent_id = ConfigManager.getInstance(getApplicationContext()).getParentId();
                String account_password = ConfigManager.getInstance(getApplicationContext()).getPassword();
                play_url = "https://www.vpnservice.example/service/myip/myip_cs_contents.php?myip_id="+ URLEncoder.encode(parent_id, "UTF-8");
                play_url += "&myip_password="+URLEncoder.encode(account_password, "UTF-8");
                play_url += "&content=login";
                play_url += "&url="+URLEncoder.encode("https://www.vpnservice.example/service/myip/pay_gate.php", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(play_url));
            startActivity(intent);

        }
        else if (id == R.id.nav_gongji) {
            String web_url = "https://www.vpnservice.example/bbs/board.php?bo_table=notice";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(web_url));
            startActivity(intent);
        }
        else if (id == R.id.nav_faq) {
            String web_url = "https://www.vpnservice.example/bbs/board.php?bo_table=faq";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(web_url));
            startActivity(intent);
        }
        else if (id == R.id.nav_chat) {
            Intent intent = new Intent(MainActivity.this, ComplainActivity.class);
            String accessToken = ConfigManager.getInstance(getApplicationContext()).getAccessToken();
            if (accessToken != null && !accessToken.isEmpty()) {
                intent.putExtra("myip_id", ConfigManager.getInstance(getApplicationContext()).getParentId());
            }
            startActivity(intent);

        }
        else if (id == R.id.nav_logout) {
            // Unlike the TV button, this stops the VPN before the logout request is sent, so the
            // VPN goes down even if the request later fails.
            try {
                if (mService != null && mService.isVPNConnected()) {
                    mService.stopVPN(false);
                }

            } catch (RemoteException er) {
                er.printStackTrace();
            }

            // Local credentials are cleared only on a successful response. A network failure shows
            // an error dialog; a non-success response changes nothing.
            CoolipRestClient.getApiService().apiLogout().enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if(response.isSuccessful()) {
                        setLogout();

                        try {
                            if (mService != null && mService.isVPNConnected()) {
                                mService.stopVPN(false);
                            }

                        } catch (RemoteException er) {
                            er.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    alert_msg(MainActivity.this, "네트워크 에러입니다. 잠시후에 다시 시도해주세요.");
                }
            });



        }

        // Closes the Drawer
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * VpnService.prepare returns an intent when the user must grant VPN permission, or null when
     * permission is already granted. The null case calls onActivityResult directly with RESULT_OK,
     * so both paths start the VPN the same way.
     */
    public void prepareVpnService(final Bundle vpn_info) {
        Intent intent;

        try {
            // Each exception shows its own message resource and returns before mVpnInfo is
            // replaced, so the previous bundle stays in place.
            intent = VpnService.prepare(this);
        } catch (IllegalStateException e) {
            VpnNotSupportedError.showWithMessage(this, R.string.vpn_not_supported_during_lockdown);
            return;
        } catch (NullPointerException e) {
            VpnNotSupportedError.showWithMessage(this, R.string.vpn_not_supported);
            return;
        }

        mVpnInfo = vpn_info;
        Log.d("shong", "MainActivity prepareVpnService" + mVpnInfo.toString());


        if (intent != null) {
            try {
                // The consent result comes back to onActivityResult under PREPARE_VPN_SERVICE. If
                // no activity can handle the consent intent, the not-supported dialog is shown
                // instead.
                startActivityForResult(intent, PREPARE_VPN_SERVICE);
            }
            catch (ActivityNotFoundException ane) {
                VpnNotSupportedError.showWithMessage(this, R.string.vpn_not_supported);
            }
        } else {
            onActivityResult(PREPARE_VPN_SERVICE, RESULT_OK, null);
        }
    }

    /**
     * For VPN consent, every launch argument is read from mVpnInfo; a key the caller did not set
     * yields null for that argument. A declined consent starts nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case PREPARE_VPN_SERVICE:
                if (resultCode == Activity.RESULT_OK && mVpnInfo != null) {
                    VPNLaunchHelper.startOpenVpn(mVpnInfo.getString("parent_id"), mVpnInfo.getString("myip_id"), mVpnInfo.getString("password"), mVpnInfo.getString("service_type"), mVpnInfo.getString("product_key"), mVpnInfo.getString("product_name"), mVpnInfo.getStringArrayList("sub_id_list"), mVpnInfo.getString("server"), getApplicationContext());
                }
                break;
            case APP_IMMEDIATE_UPDATE:
                Toast.makeText(getApplicationContext(), "MY_REQUEST_CODE", Toast.LENGTH_SHORT).show();
                // A cancelled or failed immediate update queries availability again and restarts
                // the flow while an update is still available and allowed, so the user keeps being
                // asked.
                if (resultCode != RESULT_OK) {
                    // If the update is canceled or fails, you can request to start the update again.

                    appUpdateManager.getAppUpdateInfo().addOnSuccessListener(
                            appUpdateInfo -> {
                                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                                    if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                                        // Request the update.
                                        requestUpdate(appUpdateInfo);
                                    }
                                }
                            });
                }
                break;
            default:
                // Any other request code goes to the default handling.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Passes the session details to InfoViewDialogFragment through arguments, so they are kept if
     * the fragment is recreated. product_expire comes in seconds and is stored in milliseconds,
     * for example 1700000000 becomes 1700000000000. service_type and product_key are not put in
     * the bundle.
     */
    public void view_info_dialog(long vpn_start, long vpn_elapse, String vpn_current_ip, String service_type, String product_key, String view_product, long product_expire){
        InfoViewDialogFragment info_view_dialog_fragment = new MainActivity.InfoViewDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("vpn_start", vpn_start);
        bundle.putLong("vpn_elapse", vpn_elapse);
        bundle.putString("vpn_current_ip", vpn_current_ip);
        bundle.putString("view_product", view_product);
        bundle.putLong("product_expire", product_expire*1000L );
        info_view_dialog_fragment.setArguments(bundle);

        // Not cancelable, so back and outside taps do not dismiss it; only its close button does.
        info_view_dialog_fragment.setCancelable(false);
        info_view_dialog_fragment.show(getSupportFragmentManager(), "InfoViewDialog");
    }



    public void view_auto_change_dialog(){
        // Also not cancelable, so only Save or Cancel closes the dialog.
        MainActivity.AutoChangeDialogFragment auto_change_dialog_fragment = new MainActivity.AutoChangeDialogFragment();

        auto_change_dialog_fragment.setCancelable(false);

        auto_change_dialog_fragment.show(getSupportFragmentManager(), "AutoChangeDialog");

    }

    /**
     * Sends a command to OpenVPNService through startService, which also starts the service if it
     * is not running. The start action carries change_min in minutes; the stop action carries no
     * extra.
     */
    public void auto_change_process(boolean flag, int change_min) {
        Intent intent = new Intent(getApplicationContext(), OpenVPNService.class);
        if (flag) {
            intent.setAction("com.beldanix.coolip.AUTOCHANGESTART");
            intent.putExtra("change_min", change_min);
        }
        else {
            intent.setAction("com.beldanix.coolip.AUTOCHANGESTOP");
        }

        getApplicationContext().startService(intent);
    }

    /**
     * The menu is cleared before inflating, because inflateMenu adds to the existing items and
     * would otherwise duplicate them. Re-inflating also resets any visibility set by
     * setLogoutMenuVisibility to the menu resource's defaults.
     */
    public void refreshNavMenuTitle() {
        if (navigationView != null) {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.activity_main_drawer);
        }
    }

    /**
     * Shows a one-button message dialog on the given context; the button only dismisses it.
     */
    public void alert_msg(Context context, String msg) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setMessage(msg);
        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * On Yes, appends param to url as a query string and opens the result in a viewer. Keys go in
     * as they are and values are UTF-8 URL-encoded. The first pair always gets '?', so url must
     * not already carry a query. Example: "u" with {a:1, b:"x y"} gives "u?a=1&b=x+y", in the
     * map's iteration order, which a HashMap does not fix.
     */
    public void alert_confirm_open_url(Context context, String msg, final String url, final HashMap param) {
        MaterialAlertDialogBuilder builder2 = new MaterialAlertDialogBuilder(context);
        builder2.setMessage(msg);
        builder2.setPositiveButton("예", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User clicked Yes button
                dialog.dismiss();

                try {
                    String temp_url = url;
                    Iterator keypair = param.keySet().iterator();
                    // kc counts the pairs written so far: 0 selects '?' and any later count
                    // selects '&'.
                    int kc = 0;
                    while (keypair.hasNext()) {
                        String key = keypair.next().toString();
                        if (kc > 0) {
                            temp_url += "&";
                        }
                        else {
                            temp_url += "?";
                        }
                        // Each value must be non-null, because toString is called on it before
                        // encoding.
                        temp_url += key + "=" + URLEncoder.encode(param.get(key).toString(), "UTF-8");
                        kc++;

                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(temp_url));
                    startActivity(intent);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        });

        builder2.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.cancel();
            }
        });
        // Create the AlertDialog
        builder2.show();

    }

    /**
     * Shows a Yes/No dialog where both buttons only close it and neither answer triggers any
     * action.
     */
    public void alert_confirm_aquery(Context context, String msg) {
        MaterialAlertDialogBuilder builder2 = new MaterialAlertDialogBuilder(context);
        builder2.setMessage(msg);
        builder2.setPositiveButton("예", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User clicked Yes button
                dialog.dismiss();
            }
        });

        builder2.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.cancel();
            }
        });
        // Create the AlertDialog
        builder2.show();

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View view = getCurrentFocus();
        if (view != null) {
            Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);
            if (!rect.contains((int)event.getX(), (int)event.getY())) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                view.clearFocus();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Overrides the base class hook with an empty body, so this activity takes no action on it.
     */
    @Override
    public void setConnectedVPN(String suffix) {

    }

    /**
     * Assumes the logout entry is the last item of the drawer menu; reordering the menu resource
     * would toggle a different item. On TV the separate logout button is shown or hidden instead,
     * and it is looked up by id on each call.
     */
    public void setLogoutMenuVisibility(boolean bool) {
        if(navigationView!= null) {
            navigationView.getMenu().getItem(navigationView.getMenu().size()-1).setVisible(bool);
        }

        if (((CoolipApplication)getApplicationContext()).runningOnAndroidTV()){
            Button tv_logout_btn = findViewById(R.id.tv_logout_btn);
            if (bool) {
                tv_logout_btn.setVisibility(View.VISIBLE);
            }else {
                tv_logout_btn.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The saved id and password are removed only when the save option is off, but both tokens are
     * always removed, so the next access-token check reads as logged out. Navigation to login is
     * posted and runs after this method returns.
     */
    public void setLogout() {
        // 메뉴 비활성화
        setLogoutMenuVisibility(false);

        if (!ConfigManager.getInstance(getApplicationContext()).getIdpassSave()) {
            ConfigManager.getInstance(getApplicationContext()).removeParentId();
            ConfigManager.getInstance(getApplicationContext()).removePassword();
        }
        ConfigManager.getInstance(getApplicationContext()).removeRefreshToken();
        ConfigManager.getInstance(getApplicationContext()).removeAccessToken();

        setMainNavigate(R.id.action_global_loginFragment);
    }

    public NavController findNavController() {
        return navController;
    }

    /**
     * Chooses the single-IP screen from the stored service type and user id. dynamic and
     * dynamic_premium never use it; static and premium use it only when userid contains '@'; any
     * other type uses it. Example: static with "abc@p" gives true, static with "abc" gives false.
     * Both stored values must be non-null, because methods are called on them.
     */
    public static boolean isUseSingleIP(Context context) {
        String service_type = ConfigManager.getInstance(context).getServiceType();
        String userid = ConfigManager.getInstance(context).getUserid();

        boolean isUse = true;
        if (service_type.equalsIgnoreCase("dynamic")
                || service_type.equalsIgnoreCase("dynamic_premium")) {
            isUse = false;
        }
        else if (service_type.equalsIgnoreCase("static")
                && !userid.contains("@")) {
            isUse = false;
        }
        else if (service_type.equalsIgnoreCase("premium")
                && !userid.contains("@")) {
            isUse = false;
        }

        return isUse;
    }



    /**
     * The message id travels in the fragment arguments so the dialog can be rebuilt after
     * recreation. The public no-argument constructor lets the fragment manager recreate it.
     */
    public static class VpnNotSupportedError extends AppCompatDialogFragment {

        static final String ERROR_MESSAGE_ID = "com.beldanix.coolip.VpnNotSupportedError.MessageId";

        public VpnNotSupportedError() {
            super();
        }

        public static void showWithMessage(AppCompatActivity parent_activity, int errorMsg) {
            Bundle args = new Bundle();
            args.putInt(ERROR_MESSAGE_ID, errorMsg);
            VpnNotSupportedError fragment = new VpnNotSupportedError();
            fragment.setArguments(args);
            fragment.show(parent_activity.getSupportFragmentManager(), "");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle args = getArguments();
            final int errorMsgId = args.getInt(ERROR_MESSAGE_ID);
            return new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.vpn_not_supported_title)
                    .setMessage(errorMsgId)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .create();
        }
    }


    /**
     * Reads the values that view_info_dialog put into its arguments. vpn_start and product_expire
     * are epoch milliseconds formatted with SimpleDateFormat in the device time zone. The end-date
     * row shows only when product_expire is positive, so a zero expiry hides it.
     */
    public static class InfoViewDialogFragment extends AppCompatDialogFragment {

        public InfoViewDialogFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle args = getArguments();
            long vpn_start = args.getLong("vpn_start");
            long vpn_elapse = args.getLong("vpn_elapse");
            String vpn_current_ip = args.getString("vpn_current_ip");
            String product_name = args.getString("view_product");
            long product_expire = args.getLong("product_expire");
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            builder.setTitle("사용정보");
            View dialog_viewer = inflater.inflate(R.layout.info_view_fragment, null);
            builder.setView(dialog_viewer);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            final TextView view_vpn_start = dialog_viewer.findViewById(R.id.view_vpn_start);
            final Chronometer view_vpn_elapse = dialog_viewer.findViewById(R.id.view_vpn_elapse);

            final TextView view_current_ip = dialog_viewer.findViewById(R.id.view_current_ip);
            final TextView view_product = dialog_viewer.findViewById(R.id.view_product);

            final TableRow view_product_end_row = dialog_viewer.findViewById(R.id.view_product_end_row);
            final TextView view_product_end = dialog_viewer.findViewById(R.id.view_product_end);

            view_vpn_start.setText(sdf.format(vpn_start));
            // A Chronometer counts from its base on the elapsedRealtime clock, so vpn_elapse must
            // be an elapsedRealtime timestamp for the shown duration to be right.
            view_vpn_elapse.setBase(vpn_elapse);
            view_vpn_elapse.start();
            view_current_ip.setText(vpn_current_ip);

            if (product_expire>0) {
                view_product_end_row.setVisibility(View.VISIBLE);
                view_product.setText(product_name);
                view_product_end.setText(sdf.format(product_expire));

            }
            else {
                view_product_end_row.setVisibility(View.GONE);
                view_product.setText(product_name);
            }

            // The close button stops the chronometer before the dialog closes, so it stops ticking
            // after the dialog is gone.
            builder.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    view_vpn_elapse.stop();
                }
            });

            return builder.create();
        }


    }

    /**
     * Loads the saved on/off flag and interval from ConfigManager, lets the user edit them, and on
     * Save stores both and sends the start or stop command through the host activity. The cast to
     * MainActivity requires this dialog to be shown from MainActivity.
     */
    public static class AutoChangeDialogFragment extends AppCompatDialogFragment {
        public AutoChangeDialogFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            builder.setTitle("IP 자동변경");
            View auto_change_viewer = inflater.inflate(R.layout.auto_change_fragment, null);
            builder.setView(auto_change_viewer);

            final MaterialSwitch auto_change_onoff = auto_change_viewer.findViewById(R.id.auto_change_onoff);
            final NumberPicker auto_change_min = auto_change_viewer.findViewById(R.id.auto_change_min);

            if (ConfigManager.getInstance(getActivity().getApplicationContext()).getAutoChange()) {
                auto_change_onoff.setChecked(true);
            }
            else {
                auto_change_onoff.setChecked(false);
            }
            // The range of 1 to 30 is set before the stored interval, so setValue is applied
            // within that range.
            auto_change_min.setMinValue(1);
            auto_change_min.setMaxValue(30);
            auto_change_min.setValue(ConfigManager.getInstance(getActivity().getApplicationContext()).getAutoChangeMin());



            builder.setPositiveButton("저장", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (auto_change_onoff.isChecked()) {
                        ConfigManager.getInstance(getActivity().getApplicationContext()).setAutoChange(true);
                    }
                    else {
                        ConfigManager.getInstance(getActivity().getApplicationContext()).setAutoChange(false);
                    }
                    // The interval is saved even when auto change is switched off, so it is
                    // restored the next time the dialog opens.
                    ConfigManager.getInstance(getActivity().getApplicationContext()).setAutoChangeMin(auto_change_min.getValue());

                    if (auto_change_onoff.isChecked()) {
                        ((MainActivity) getActivity()).auto_change_process(true, auto_change_min.getValue());
                    }
                    else {
                        ((MainActivity) getActivity()).auto_change_process(false, auto_change_min.getValue());
                    }
                }

            });

            // Cancel closes the dialog without saving anything or sending any command to the
            // service.
            builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                }
            });


            return builder.create();
        }




    }

}
