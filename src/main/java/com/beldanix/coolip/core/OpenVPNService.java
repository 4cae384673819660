/*
 * Runs the VPN connection as an Android VpnService and manages the account's pool of assignable
 * IPs over that connection. onStartCommand takes the account settings from the intent or from
 * ConfigManager, saves them, builds a VpnProfile and posts startOpenVPN to a command
 * HandlerThread. startOpenVPN starts a management thread and a process thread, then writes the
 * config into the process. The management side then feeds tunnel settings in through setLocalIP,
 * addRoute, addDNS and similar setters, which openTun consumes and clears. When VpnStatus reports
 * LEVEL_CONNECTED, a ManagerClient thread starts. ManageClientMessageHandler applies its messages
 * to the shared manage_client_ip_list and current_use_ip and relays them to bound clients through
 * the RemoteCallbackList. Binder calls, notification buttons and an optional autochange thread
 * reach the same service methods.
 */
package com.beldanix.coolip.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.system.OsConstants;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.beldanix.coolip.R;
import com.beldanix.coolip.VpnProfile;
import com.beldanix.coolip.activities.MainActivity;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

/**
 * Implements the VpnStatus listener interfaces so connection state and traffic counters are pushed
 * into this service. It also implements IOpenVPNServiceInternal, so each operation has one
 * implementation that serves both in-process callers and the binder stub.
 */
public class OpenVPNService extends VpnService
        implements VpnStatus.StateListener, Handler.Callback, VpnStatus.ByteCountListener, IOpenVPNServiceInternal {

    private static final String PAUSE_VPN = "com.beldanix.coolip.PAUSE_VPN";
    private static final String RESUME_VPN = "com.beldanix.coolip.RESUME_VPN";
    /**
     * DISCONNECT_VPN and CHANGE_IP are the actions of the notification's buttons, which target
     * this service. onStartCommand handles them before any connection setup, so pressing a button
     * never restarts the tunnel.
     */
    public static final String DISCONNECT_VPN = "com.beldanix.coolip.DISCONNECT_VPN";
    /**
     * START_SERVICE is the only action for which onBind hands out mBinder. In onStartCommand, both
     * START_SERVICE and START_SERVICE_STICKY return early without building a profile or starting a
     * connection; they differ only in the restart mode returned.
     */
    public static final String START_SERVICE = "com.beldanix.coolip.START_SERVICE";
    public static final String START_SERVICE_STICKY = "com.beldanix.coolip.START_SERVICE_STICKY";
    /**
     * Boolean extra name read at the top of onStartCommand. When true, mNotificationAlwaysVisible
     * is switched on for the rest of the process's life, because nothing in this class sets it
     * back to false.
     */
    public static final String ALWAYS_SHOW_NOTIFICATION = "com.beldanix.coolip.NOTIFICATION_ALWAYS_VISIBLE";
    private static final String CHANGE_IP = "com.beldanix.coolip.CHANGE_IP";
    /**
     * Channel passed to the NotificationCompat.Builder constructor. On Android O and later,
     * showNotification replaces it with the channel argument through setChannelId, so on those
     * versions the argument decides the channel.
     */
    private static final String NOTIFICATION_CHANNEL = "com.beldanix.coolip.OpenVpnService.VPN_STATE_NOTIFICATION";

    /**
     * Prefix joined with "@" to the stored user id before the profile is built. For example,
     * stored id "abc" becomes "COOLIP@abc". addVpnActionsToNotification removes hostkey.length() +
     * 1 characters, which is 7 here, to get "abc" back.
     */
    private static final String hostkey = "COOLIP";
    /**
     * Priority values handed to jbNotificationExtras. Only PRIORITY_DEFAULT is ever passed in this
     * class, and for that value jbNotificationExtras leaves the builder unchanged.
     */
    private static final int PRIORITY_MIN = -2;
    private static final int PRIORITY_DEFAULT = 0;
    private static final int PRIORITY_MAX = 2;
    private static Class mNotificationActivityClass;
    public static final String AUTOCHANGESTART_ACTION = "com.beldanix.coolip.AUTOCHANGESTART";
    public static final String AUTOCHANGESTOP_ACTION = "com.beldanix.coolip.AUTOCHANGESTOP";
    /**
     * Static, so it is shared by every instance in the process. While true, endVpnService keeps
     * the foreground notification and the state listener, and updateState keeps showing
     * notifications even after the process thread is gone.
     */
    private static boolean mNotificationAlwaysVisible = false;

    /**
     * DNS servers collected for the next tunnel. They come from addDNS and from the custom DNS
     * setting in onStartCommand. openTun adds them to the builder, records them in mLastTunCfg and
     * then empties the list.
     */
    private final Vector<String> mDnslist = new Vector<>();
    /**
     * IPv4 routes, each marked as included (true) or excluded (false). Filled by the addRoute
     * overloads and by addLocalNetworksToRoutes, and cleared by openTun after the builder is set
     * up.
     */
    private final NetworkSpace mRoutes = new NetworkSpace();
    private final NetworkSpace mRoutesv6 = new NetworkSpace();
    /**
     * Guards mProcessThread and mOpenVPNThread. startOpenVPN swaps them in, endVpnService clears
     * them, and onDestroy and forceStopOpenVpnProcess read them; all of these hold this lock while
     * doing so.
     */
    private final Object mProcessLock = new Object();
    /**
     * Fingerprint of the last tunnel opened by openTun. getTunReopenStatus compares it with the
     * settings collected since, to decide whether the tun must be reopened.
     */
    private String mLastTunCfg;
    /**
     * Set to the netmask argument at the end of setLocalIP. addRoute treats any route whose
     * gateway equals this value as going through the tunnel.
     */
    private String mRemoteGW;
    private boolean mDisplayBytecount = false;
    /**
     * True only while startOpenVPN is stopping the old process. An endVpnService triggered by that
     * stop then leaves the foreground notification and the service running, because a new
     * connection follows at once.
     */
    private boolean mStarting = false;
    /**
     * Time the connection reached LEVEL_CONNECTED, in wall-clock milliseconds. updateByteCount
     * passes it as the notification's "when", so the shown time stays fixed while the traffic text
     * changes.
     */
    private long mConnecttime;

    /**
     * Account values filled in onStartCommand, from intent extras or from ConfigManager. myip_id
     * carries the hostkey prefix once a start has run. manageClientThreadStart passes all of these
     * to each new ManagerClient.
     */
    private String parent_id, myip_id, password, service_type, product_key, product_name, server;
    private ArrayList sub_id_list;
    private DeviceStateReceiver mDeviceStateReceiver;
    private boolean mOvpn3 = false;

    private Runnable mOpenVPNThread;
    private OpenVPNManagement mManagement;
    private Thread mProcessThread = null;

    private VpnProfile mProfile;

    private String mDomain = null;
    private CIDRIP mLocalIP = null;
    private String mLocalIPv6 = null;
    private int mMtu;

    private Handler guiHandler;
    private Toast mlastToast;

    private String lastChannel;

    private Handler mCommandHandler;
    private HandlerThread mCommandHandlerThread;

    private String tunnelip = "";

    /**
     * current_use_ip is the IP applied in this session, as text. It is emptied each time the
     * management client starts, and that empty value is what lets MANAGE_IP_LIST_READ_COMPLETE
     * request an IP. last_use_ip is persisted and preferred on the next connect.
     */
    private String current_use_ip = "", last_use_ip = "";
    /**
     * vpn_start_time is wall-clock time and vpn_elapse_time is time since boot, both recorded when
     * the management client starts. vpn_dynamic_expire_time is whatever the client sends with
     * MANAGE_SET_DYNAMIC_EXPIRE.
     */
    private long vpn_start_time = 0L, vpn_elapse_time = 0L, vpn_dynamic_expire_time = 0L;
    private boolean auto_change = false;
    /**
     * Minutes between automatic IP changes. AutochangeThread reads it once a second, so a new
     * value from AUTOCHANGESTART_ACTION takes effect without restarting the thread.
     */
    private Integer auto_change_min = 1;
    private ArrayList<String> app_allow_list = new ArrayList<>();
    /**
     * When true, the apps in app_allow_list are the only ones routed through the VPN. When false,
     * those apps are excluded from it. onStartCommand copies this into the profile as the inverse
     * flag mAllowedAppsVpnAreDisallowed.
     */
    private Boolean app_allow_is_include = false;
    private String custom_dns_ip = "";
    private Boolean use_custom_dns = false;
    /**
     * Read and written only through synchronized methods, so its reads and writes use this
     * service's monitor across the binder, handler and listener threads.
     */
    private boolean vpn_connected = false;
    /**
     * Entries are HashMaps from the management client. The code here reads the keys "ip" (a number
     * that Util.long2ip turns into text), "status", "remain_day", "idnum" and "sub_id". It writes
     * the keys "checked", "use_time", "status" and "computer" back into the same maps.
     */
    private ArrayList manage_client_ip_list = new ArrayList<>();
    /**
     * IP strings the user selected. They are compared with Util.long2ip output to set each entry's
     * "checked" flag and to limit which IPs checked_ip_change_request may move to.
     */
    private ArrayList<String> checked_ip_list = new ArrayList<>();
    /**
     * Maps an IP string to the wall-clock milliseconds when the session switched away from it. It
     * is persisted through ConfigManager and copied into entries as "use_time".
     */
    private HashMap<String, Long> ip_use_history = new HashMap<>();
    /**
     * Bound clients that receive IP list and status events. Every broadcast over it below locks on
     * the list, because beginBroadcast and finishBroadcast calls must not overlap.
     */
    final RemoteCallbackList<IOpenVPNServiceInternalCallback> callbacks = new RemoteCallbackList<IOpenVPNServiceInternalCallback>();

    private ManagerClient mClient = null;
    Thread manage_client_thread = null;
    /**
     * Created when the service object is built, so it uses the looper of the thread that
     * constructs the service. Every ManagerClient is given this same handler for its messages.
     */
    private ManageClientMessageHandler mClientHandler = new ManageClientMessageHandler();

    /**
     * Binder given to clients that bind with START_SERVICE. Each method forwards directly to the
     * service method of the same name. Those methods run on binder threads, not the main thread.
     */
    private final IOpenVPNServiceInternal.Stub mBinder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean protect(int fd) throws RemoteException {
            return OpenVPNService.this.protect(fd);
        }

        @Override
        public void userPause(boolean shouldbePaused) throws RemoteException {
            OpenVPNService.this.userPause(shouldbePaused);
        }

        @Override
        public boolean stopVPN(boolean replaceConnection) throws RemoteException {
            return OpenVPNService.this.stopVPN(replaceConnection);
        }

        @Override
        public void registerCallback(IOpenVPNServiceInternalCallback cb) throws RemoteException {
            OpenVPNService.this.registerCallback(cb);
        }

        @Override
        public void unregisterCallback(IOpenVPNServiceInternalCallback cb) throws RemoteException {
            OpenVPNService.this.unregisterCallback(cb);
        }

        @Override
        public void manage_requestUseIP(long ip) throws RemoteException {
            OpenVPNService.this.manage_requestUseIP(ip);
        }

        @Override
        public boolean isVPNConnected() throws RemoteException {
            return OpenVPNService.this.isVPNConnected();
        }

        @Override
        public int getCurrentRemainDay() throws RemoteException {
            return OpenVPNService.this.getCurrentRemainDay();
        }

        @Override
        public Map getCurrentIpInfo() throws RemoteException {
            return OpenVPNService.this.getCurrentIpInfo();
        }

        @Override
        public void setCheckedIPList(List check_list) throws RemoteException {
            OpenVPNService.this.setCheckedIPList(check_list);
        }

        @Override
        public List getCheckedIPList() throws RemoteException {
            return OpenVPNService.this.getCheckedIPList();
        }

        @Override
        public void setClearUseHistory() throws RemoteException {
            OpenVPNService.this.setClearUseHistory();
        }

        @Override
        public void requestSetIPList() throws RemoteException {
            OpenVPNService.this.requestSetIPList();
        }

        @Override
        public String getParent_id() throws RemoteException {
            return OpenVPNService.this.getParent_id();
        }

        @Override
        public String getMyipid() throws RemoteException {
            return OpenVPNService.this.getMyipid();
        }

        @Override
        public String getPassword() throws RemoteException {
            return OpenVPNService.this.getPassword();
        }

        @Override
        public String getServiceType() throws RemoteException {
            return OpenVPNService.this.getServiceType();
        }

        @Override
        public String getProductKey() throws RemoteException {
            return OpenVPNService.this.getProductKey();
        }

        @Override
        public String getProductName() throws RemoteException {
            return OpenVPNService.this.getProductName();
        }

        @Override
        public String getServer() throws RemoteException {
            return OpenVPNService.this.getServer();
        }

        @Override
        public String getTunnelIP() throws RemoteException {
            return OpenVPNService.this.getTunnelIP();
        }

        @Override
        public String getCurrentUseIP() throws RemoteException {
            return OpenVPNService.this.getCurrentUseIP();
        }

        @Override
        public void request_random_SetIPList() throws RemoteException {
            OpenVPNService.this.request_random_SetIPList();
        }

        @Override
        public void request_asc_SetIPList() throws RemoteException {
            OpenVPNService.this.request_asc_SetIPList();
        }

        @Override
        public void request_desc_SetIPList() throws RemoteException {
            OpenVPNService.this.request_desc_SetIPList();
        }

        @Override
        public void checked_ip_change_request() throws RemoteException {
            OpenVPNService.this.checked_ip_change_request();
        }

        @Override
        public long getVpnStartTime() throws RemoteException {
            return OpenVPNService.this.getVpnStartTime();
        }

        @Override
        public long getVpnElapseTime() throws RemoteException {
            return OpenVPNService.this.getVpnElapseTime();
        }

        @Override
        public long getVpnDynamicExpireTime() throws RemoteException {
            return OpenVPNService.this.getVpnDynamicExpireTime();
        }
    };

    /**
     * Starts a fresh management client for the current session. It stamps both start times and
     * clears current_use_ip. It interrupts any previous client thread without waiting for it, then
     * sleeps one second on the calling thread. Finally it builds a ManagerClient from the current
     * account fields and tunnelip and runs it on a named thread. Callers such as updateState are
     * blocked for that second.
     */
    public void manageClientThreadStart() {
        vpn_start_time = System.currentTimeMillis();
        vpn_elapse_time = SystemClock.elapsedRealtime();
        current_use_ip = "";

        if (manage_client_thread != null) {
            manage_client_thread.interrupt();
            manage_client_thread = null;
        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
        }

        mClient = null;
        mClient = new ManagerClient(mClientHandler, parent_id, myip_id, password, service_type, product_key, product_name, server, tunnelip, sub_id_list);
        manage_client_thread = new Thread(mClient);
        manage_client_thread.setName("CoolipManageClient");
        manage_client_thread.start();
    }

    /**
     * Stops the autochange thread first, so it cannot request an IP change through a client that
     * is going away. It then interrupts the client thread and polls every 100 ms until that thread
     * is TERMINATED, so this call blocks for as long as the client takes to exit.
     */
    public void manageClientThreadStop() {
        if (manage_client_thread != null) {
            if (mAutochange != null) {
                autoChangeThreadStop();
            }

            manage_client_thread.interrupt();
            while (manage_client_thread.getState() != Thread.State.TERMINATED) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                }
            }
            manage_client_thread = null;
            mClient = null;
        }
    }

    /**
     * Timer loop that asks for the next checked IP each time auto_change_min whole minutes have
     * passed. It exits when its thread is interrupted. An interrupt during the sleep re-sets the
     * flag, so the loop condition sees it on the next check.
     */
    public class AutochangeThread implements Runnable {

        private int change_min = 5;
        private long start_time = 0;

        @Override
        public void run() {
            start_time = System.currentTimeMillis();
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    continue;
                }

                long curr_time = System.currentTimeMillis();
                // Whole minutes since start_time, using integer division. For example, 125000 ms
                // elapsed gives 125000 / 60000 = 2.
                long diff = (curr_time - start_time) / (1000 * 60);

                // Takes a fresh copy each second, so the comparison below always uses the most
                // recent setting from onStartCommand.
                synchronized (auto_change_min) {
                    change_min = auto_change_min.intValue();
                }

                // Fires once the elapsed whole minutes reach change_min, also when change_min was
                // lowered below them. start_time then resets and counting begins again.
                if (diff >= change_min) {
                    // Resets the timer before making the request, so the time the change takes
                    // does not count toward the next interval. The timer is reset even when
                    // mClient is null and no request is sent.
                    start_time = System.currentTimeMillis();
                    if (mClient != null) {
                        // Holds the client's monitor during the request. checked_ip_change_request
                        // only starts a separate thread for the actual request, so the monitor is
                        // held only briefly.
                        synchronized (mClient) {
                            try {
                                checked_ip_change_request();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    private AutochangeThread mAutochange = null;
    Thread auto_ipchange_thread = null;

    /**
     * Replaces any running autochange thread. The old one is interrupted and waited on until
     * TERMINATED before the new one starts, so no more than one of these threads runs at a time.
     */
    public void autoChangeThreadStart() {
        if (auto_ipchange_thread != null) {
            auto_ipchange_thread.interrupt();

            while (auto_ipchange_thread.getState() != Thread.State.TERMINATED) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                }
            }
            auto_ipchange_thread = null;
            mAutochange = null;
        }

        mAutochange = null;
        mAutochange = new AutochangeThread();
        auto_ipchange_thread = new Thread(mAutochange);
        auto_ipchange_thread.setName("CoolipAutoChange");
        auto_ipchange_thread.start();
    }

    /**
     * Interrupts the autochange thread and blocks, polling every 100 ms, until it ends. Does
     * nothing if none is running.
     */
    public void autoChangeThreadStop() {
        if (auto_ipchange_thread != null) {
            auto_ipchange_thread.interrupt();

            while (auto_ipchange_thread.getState() != Thread.State.TERMINATED) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                }
            }
            auto_ipchange_thread = null;
            mAutochange = null;
        }
    }

    /**
     * Channel used by every showNotification call in this class. Its hashCode also serves as the
     * notification id, so each update replaces the same notification.
     */
    public static final String NOTIFICATION_CHANNEL_BG_ID = "coolipovpn_bg";

    /**
     * speed selects rate mode: bytes times 8, scaled by 1000. Otherwise bytes are scaled by 1024.
     * The exponent is clamped to 0..3, and 3 reaches the giga string through the "exponent != 2"
     * branch. Examples: 1500 bytes with speed gives 12000 bits, exponent 1, 12.0 with the kbit
     * string. 1536 bytes without speed gives exponent 1, 1.5 with the kbyte string. 0 bytes gives a
     * log of minus infinity, clamped to exponent 0.
     */
    public static String humanReadableByteCount(long bytes, boolean speed, Resources resources) {
        double value;
        // With speed set, the rate is shown in bits using powers of 1000. Otherwise it is shown in
        // bytes using powers of 1024.
        int unit = speed ? 1000 : 1024;
        if (speed) {
            value = bytes * 8;
        } else {
            value = bytes;
        }
        int exponent = Math.max(0, Math.min((int) (Math.log(value) / Math.log(unit)), 3));
        float scaled = (float) (value / Math.pow(unit, exponent));
        if (speed) {
            if (exponent == 0) {
                return resources.getString(R.string.bits_per_second, scaled);
            } else if (exponent == 1) {
                return resources.getString(R.string.kbits_per_second, scaled);
            } else if (exponent != 2) {
                return resources.getString(R.string.gbits_per_second, scaled);
            } else {
                return resources.getString(R.string.mbits_per_second, scaled);
            }
        } else if (exponent == 0) {
            return resources.getString(R.string.volume_byte, scaled);
        } else if (exponent == 1) {
            return resources.getString(R.string.volume_kbyte, scaled);
        } else if (exponent != 2) {
            return resources.getString(R.string.volume_gbyte, scaled);
        } else {
            return resources.getString(R.string.volume_mbyte, scaled);
        }
    }

    /**
     * Clients that bind with an action other than START_SERVICE, including a null action, receive
     * the binder from VpnService instead of mBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        if (action == null || !action.equals(START_SERVICE)) {
            return super.onBind(intent);
        }
        return mBinder;
    }

    /**
     * Called when the user or the system withdraws the VPN permission. It stops OpenVPN without
     * the replace flag and then tears down as if the process had ended. mManagement must already
     * be set, so this relies on startOpenVPN having run.
     */
    @Override
    public void onRevoke() {
        VpnStatus.logError(R.string.permission_revoked);
        mManagement.stopVPN(false);
        endVpnService();
    }

    /**
     * Public entry for the end of the OpenVPN process. It runs the same teardown as endVpnService.
     */
    public void openvpnStopped() {
        endVpnService();
    }

    /**
     * Teardown order: first drop the process thread reference, mark the VPN as disconnected and
     * stop the management client. Then detach the traffic and network listeners. The foreground
     * state and the service itself are released last, and only if no new start is in progress.
     */
    private void endVpnService() {
        synchronized (mProcessLock) {
            mProcessThread = null;
        }

        setVPNStatus(false);

        if (mClient != null) {
            manageClientThreadStop();
        }

        VpnStatus.removeByteCountListener(this);
        unregisterDeviceStateReceiver(mDeviceStateReceiver);
        mDeviceStateReceiver = null;
        mOpenVPNThread = null;

        if (!mStarting) {
            // When the notification is not meant to stay visible, the argument is true, which
            // removes the notification together with the foreground state.
            stopForeground(!mNotificationAlwaysVisible);
            if (!mNotificationAlwaysVisible) {
                stopSelf();
                VpnStatus.removeStateListener(this);
            }
        }
    }

    /**
     * Builds the ongoing, silent notification and posts it under the id channel.hashCode(). The
     * service is made foreground with the same id, so repeated calls update one notification. On a
     * TV device, msg is also shown as a toast, which requires mProfile to be set.
     */
    private void showNotification(String msg, String tickerText, String channel, long when, ConnectionStatus status) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        int notificationId;
        int priority = PRIORITY_DEFAULT;

        int icon = getIconByConnectionStatus(status);

        NotificationCompat.Builder nbuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL);

        // The title shows the profile name once onStartCommand has built a profile, and a
        // not-connected title before that.
        if (mProfile != null)
            nbuilder.setContentTitle(getString(R.string.notifcation_title, mProfile.mName));
        else
            nbuilder.setContentTitle(getString(R.string.notifcation_title_notconnect));

        nbuilder.setContentText(msg);
        nbuilder.setOnlyAlertOnce(true);
        nbuilder.setOngoing(true);
        nbuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        nbuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);

        nbuilder.setSmallIcon(R.drawable.coolip_noti);
        nbuilder.setVibrate(new long[]{0});
        nbuilder.setSilent(true);

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);


        // FLAG_IMMUTABLE keeps the pending intent from being changed by whoever fires it. The
        // reorder flag brings an existing MainActivity to the front instead of stacking a new one.
        PendingIntent startLW = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        nbuilder.setContentIntent(startLW);

        // A when value of 0 leaves the builder's default time. updateByteCount passes mConnecttime
        // here, so the connection start time stays on the notification.
        if (when != 0)
            nbuilder.setWhen(when);

        jbNotificationExtras(priority, nbuilder);
        addVpnActionsToNotification(nbuilder);
        lpNotificationExtras(nbuilder);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nbuilder.setChannelId(channel);

            if (mProfile != null)
                nbuilder.setShortcutId(mProfile.getUUIDString());
        }

        if (tickerText != null && !"".equals(tickerText)) {
            nbuilder.setTicker(tickerText);
        }

        Notification notification = nbuilder.getNotification();

        notificationId = channel.hashCode();
        mNotificationManager.notify(notificationId, notification);
        // Posting with notify and then calling startForeground with the same id leaves a single
        // notification that also keeps the service in the foreground.
        startForeground(notificationId, notification);

        // Cancels the notification of an earlier channel when the channel changes, because each
        // channel uses its own id.
        if (lastChannel != null && !channel.equals(lastChannel)) {
            mNotificationManager.cancel(lastChannel.hashCode());
        }

        if (runningOnAndroidTV()) {
            // Toasts must be created on a thread with a looper, so this is posted to guiHandler on
            // the main looper. Any previous toast is cancelled first so the messages do not queue
            // up.
            guiHandler.post(() -> {
                if (mlastToast != null)
                    mlastToast.cancel();

                String toastText = String.format(Locale.getDefault(), "%s - %s", mProfile.mName, msg);
                mlastToast = Toast.makeText(getBaseContext(), toastText, Toast.LENGTH_SHORT);
                mlastToast.show();
            });
        }
    }

    private void lpNotificationExtras(NotificationCompat.Builder nbuilder) {
        nbuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        nbuilder.setLocalOnly(true);
    }

    private boolean runningOnAndroidTV() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Calls setPriority and setUsesChronometer through reflection, and only when priority is not
     * PRIORITY_DEFAULT. Any reflection failure is logged and the builder is left as it is.
     */
    private void jbNotificationExtras(int priority, NotificationCompat.Builder nbuilder) {

        if (priority != PRIORITY_DEFAULT) {
            try {
                Method setpriority = nbuilder.getClass().getMethod("setPriority", int.class);
                setpriority.invoke(nbuilder, priority);

                Method setUsesChronometer = nbuilder.getClass().getMethod("setUsesChronometer", boolean.class);
                setUsesChronometer.invoke(nbuilder, true);


            } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException
                    | IllegalAccessException e) {
                VpnStatus.logException(e);
            }
        }
    }

    /**
     * Adds a disconnect button, and an IP change button depending on the service type. Both
     * pending intents use request code 0. They still stay separate, because intents with different
     * actions are not treated as equal when pending intents are matched.
     */
    private void addVpnActionsToNotification(NotificationCompat.Builder nbuilder) {
        Intent disconnectVPN = new Intent(this, OpenVPNService.class);
        disconnectVPN.setAction(DISCONNECT_VPN);

        PendingIntent disconnectPendingIntent = PendingIntent.getService(this, 0, disconnectVPN, PendingIntent.FLAG_IMMUTABLE);

        String applaunchname = "연결 끊기";

        int icon = R.drawable.coolip_noti;

        nbuilder.addAction(icon, applaunchname, disconnectPendingIntent);

        // The IP change action is shown for dynamic types always. For static and premium it is
        // shown only when the id after the host key prefix contains no "@".
        if (service_type != null && !service_type.isEmpty()) {
            // Assumes myip_id has already been prefixed with hostkey and "@". For example,
            // "COOLIP@abc" gives "abc". A shorter value would make substring throw
            // StringIndexOutOfBoundsException.
            String userid = myip_id.substring(hostkey.length() + 1);
            if (service_type.equalsIgnoreCase("dynamic") || service_type.equalsIgnoreCase("dynamic_premium") ||
                    (service_type.equalsIgnoreCase("static") && !userid.contains("@")) ||
                    (service_type.equalsIgnoreCase("premium") && !userid.contains("@"))
            ) {
                Intent changeip = new Intent(this, OpenVPNService.class);
                changeip.setAction(CHANGE_IP);
                PendingIntent changeipPendingIntent = PendingIntent.getService(this, 0, changeip, PendingIntent.FLAG_IMMUTABLE);
                String ipchange = "IP 변경";
                nbuilder.addAction(icon, ipchange, changeipPendingIntent);
            }
        }
    }

    private int getIconByConnectionStatus(ConnectionStatus level) {
        return 0;
    }

    public static void setNotificationActivityClass(Class<? extends Activity> notificationActivityClass) {
        mNotificationActivityClass = notificationActivityClass;
    }

    /**
     * Calls networkStateChange before registering, so the receiver starts from the current network
     * state instead of waiting for the next broadcast. The receiver is also added as a traffic
     * counter listener and listens for connectivity and screen on/off changes.
     */
    synchronized void registerDeviceStateReceiver(DeviceStateReceiver deviceStateReceiver) {

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);


        deviceStateReceiver.networkStateChange(this);
        registerReceiver(deviceStateReceiver, filter);
        VpnStatus.addByteCountListener(deviceStateReceiver);
    }

    /**
     * The check is on the field mDeviceStateReceiver, not on the argument. Unregistering a
     * receiver that is not registered throws IllegalArgumentException, which is caught and printed
     * here.
     */
    synchronized void unregisterDeviceStateReceiver(DeviceStateReceiver deviceStateReceiver) {

        if (mDeviceStateReceiver != null)
            try {
                VpnStatus.removeByteCountListener(deviceStateReceiver);
                unregisterReceiver(deviceStateReceiver);
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            }
    }

    @Override
    public void userPause(boolean shouldbePaused) {

        if (mDeviceStateReceiver != null) {
            mDeviceStateReceiver.userPause(shouldbePaused);
        }
    }

    /**
     * Logs a warning, sets the disconnecting state and marks the VPN as down. It then stops the
     * management client, blocking until its thread ends, and finally asks OpenVPN to stop. Returns
     * false when startOpenVPN has never set up management.
     */
    @Override
    public boolean stopVPN(boolean replaceConnection) throws RemoteException {

        VpnStatus.logWarning("VPN 로그아웃");

        VpnStatus.updateStateString("DISCONNECTING", "");
        setVPNStatus(false);

        if (mClient != null) {
            manageClientThreadStop();
        }

        if (getManagement() != null)
            return getManagement().stopVPN(replaceConnection);
        else
            return false;
    }

    @Override
    public void registerCallback(IOpenVPNServiceInternalCallback cb) throws RemoteException {
        callbacks.register(cb);
    }

    @Override
    public void unregisterCallback(IOpenVPNServiceInternalCallback cb) throws RemoteException {
        callbacks.unregister(cb);
    }

    /**
     * Passes the IP, as a number, to the running management client. The result comes back later as
     * a handler message, for example MANAGE_IP_APPLY_SUCCESS. If no client is running, the request
     * is ignored.
     */
    @Override
    public void manage_requestUseIP(long ip) throws RemoteException {
        if (mClient != null) {
            mClient.requestUseIp(ip);
        }
    }

    @Override
    public synchronized boolean isVPNConnected() throws RemoteException {
        return vpn_connected;
    }

    /**
     * Scans the pool for the entry whose converted "ip" equals current_use_ip and returns its
     * "remain_day" as an int. Returns -1 when the pool is empty or the current IP is not in it,
     * for example before any IP has been applied.
     */
    @Override
    public int getCurrentRemainDay() throws RemoteException {
        int remain = -1;
        for (Object obj : manage_client_ip_list) {
            HashMap map = (HashMap) obj;
            long iplong = Long.parseLong(map.get("ip").toString());
            String ip = Util.long2ip(iplong);
            if (ip.equalsIgnoreCase(current_use_ip)) {
                remain = Integer.parseInt(map.get("remain_day").toString());
                break;
            }
        }
        return remain;
    }

    /**
     * Returns a map with the current IP and its remaining time as text, or an empty map when the
     * current IP is not in the pool. A positive remain_day is shown in days. A value of 0 is
     * turned into hours until the next midnight.
     */
    @Override
    public HashMap getCurrentIpInfo() throws RemoteException {
        HashMap map = new HashMap();
        for (Object obj : manage_client_ip_list) {
            HashMap iplist = (HashMap) obj;
            long iplong = Long.parseLong(iplist.get("ip").toString());
            String ip = Util.long2ip(iplong);
            if (ip.equalsIgnoreCase(current_use_ip)) {
                long remain_day = Long.parseLong(iplist.get("remain_day").toString());
                String ret = "";
                if (remain_day == 0) {
                    long currentTime = System.currentTimeMillis();
                    SimpleDateFormat dateform = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
                    SimpleDateFormat dateform2 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

                    // Adds 24 hours and formats the result with a fixed 00:00:00 time, which gives
                    // the start of tomorrow in the default time zone. Parsing that text back gives
                    // its timestamp.
                    long nextday = new Date().getTime() + (1000 * 60 * 60 * 24);
                    String tomorrow = dateform.format(new Date(nextday));
                    long nowdate = 0;
                    try {
                        nowdate = dateform2.parse(tomorrow).getTime();
                        // Integer division truncates. For example, at 21:30 tomorrow's midnight is
                        // 9000 s away, and 9000 / 60 / 60 = 2, so "2" is shown followed by the
                        // hour suffix.
                        remain_day = (nowdate - currentTime) / 1000;
                        remain_day = remain_day / 60 / 60;
                        ret = remain_day + "시간";
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    ret = remain_day + "일";
                }

                map.put("current_use_ip", current_use_ip);
                map.put("remain_day", ret);
                break;
            }
        }
        return map;
    }

    /**
     * Same value as isVPNConnected, without the RemoteException in the signature, for callers
     * inside this class.
     */
    public synchronized boolean isThisVPNConnected() {
        return vpn_connected;
    }

    public synchronized void setVPNStatus(boolean is_connected) {
        vpn_connected = is_connected;
    }

    @Override
    public String getParent_id() throws RemoteException {
        return parent_id;
    }

    @Override
    public String getMyipid() throws RemoteException {
        return myip_id;
    }

    @Override
    public String getPassword() throws RemoteException {
        return password;
    }

    @Override
    public String getServiceType() throws RemoteException {
        return service_type;
    }

    @Override
    public String getProductKey() throws RemoteException {
        return product_key;
    }

    @Override
    public String getProductName() throws RemoteException {
        return product_name;
    }

    @Override
    public String getServer() throws RemoteException {
        return server;
    }

    @Override
    public String getTunnelIP() throws RemoteException {
        return tunnelip;
    }

    @Override
    public String getCurrentUseIP() throws RemoteException {
        return current_use_ip;
    }

    @Override
    public long getVpnStartTime() throws RemoteException {
        return vpn_start_time;
    }

    @Override
    public long getVpnElapseTime() throws RemoteException {
        return vpn_elapse_time;
    }

    @Override
    public long getVpnDynamicExpireTime() throws RemoteException {
        return vpn_dynamic_expire_time;
    }

    /**
     * The cast requires an ArrayList and throws ClassCastException for any other List type. The
     * list is kept by reference and saved to ConfigManager. Its entries take effect at the next
     * flag refresh or IP change.
     */
    @Override
    public void setCheckedIPList(List check_list) throws RemoteException {
        checked_ip_list = (ArrayList) check_list;
        ConfigManager.getInstance(getApplicationContext()).setCheckedIP(checked_ip_list);
    }

    @Override
    public List getCheckedIPList() throws RemoteException {
        return checked_ip_list;
    }

    @Override
    public void setClearUseHistory() throws RemoteException {
        ip_use_history.clear();
        ConfigManager.getInstance(getApplicationContext()).setIPUseHistory(ip_use_history);
    }

    /**
     * Reorders manage_client_ip_list in place. "random" shuffles it with a nanoTime seed. "asc"
     * and "desc" sort static accounts by numeric idnum, premium accounts by sub_id as text, and
     * other accounts by the numeric ip. A missing key counts as 0 or an empty string. Any other
     * value leaves the order unchanged.
     */
    public void sortManage_client_ip_list(String by_sort) {
        if (by_sort.equalsIgnoreCase("random")) {
            long nanoTime = System.nanoTime();
            Collections.shuffle(manage_client_ip_list, new Random(nanoTime));
        } else if (by_sort.equalsIgnoreCase("asc")) {
            // service_type must be non-null here, since equals is called on it. The match is
            // case-sensitive, unlike the equalsIgnoreCase checks elsewhere in this class.
            if (service_type.equals("static")) {
                Collections.sort(manage_client_ip_list, new Comparator<HashMap>() {
                    @Override
                    public int compare(HashMap o1, HashMap o2) {
                        long v1 = 0, v2 = 0;

                        if (o1.containsKey("idnum")) {
                            v1 = Long.parseLong(o1.get("idnum").toString());
                        }
                        if (o2.containsKey("idnum")) {
                            v2 = Long.parseLong(o2.get("idnum").toString());
                        }

                        if (v1 < v2) {
                            return -1;
                        } else if (v1 > v2) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });
            } else if (service_type.equals("premium")) {
                Collections.sort(manage_client_ip_list, new Comparator<HashMap>() {
                    @Override
                    public int compare(HashMap o1, HashMap o2) {
                        String v1 = "", v2 = "";

                        if (o1.containsKey("sub_id")) {
                            v1 = o1.get("sub_id").toString();
                        }
                        if (o2.containsKey("sub_id")) {
                            v2 = o2.get("sub_id").toString();
                        }

                        // Text comparison, so sub_id "10" sorts before "9", because the character
                        // '1' comes before '9'.
                        return v1.compareTo(v2);
                    }
                });
            } else {
                Collections.sort(manage_client_ip_list, new Comparator<HashMap>() {
                    @Override
                    public int compare(HashMap o1, HashMap o2) {
                        long v1 = 0, v2 = 0;
                        if (o1.containsKey("ip")) {
                            v1 = Long.parseLong(o1.get("ip").toString());
                        }
                        if (o2.containsKey("ip")) {
                            v2 = Long.parseLong(o2.get("ip").toString());
                        }

                        if (v1 < v2) {
                            return -1;
                        } else if (v1 > v2) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });
            }
        } else if (by_sort.equalsIgnoreCase("desc")) {
            if (service_type.equals("static")) {
                Collections.sort(manage_client_ip_list, new Comparator<HashMap>() {
                    @Override
                    public int compare(HashMap o1, HashMap o2) {
                        long v1 = 0, v2 = 0;

                        if (o1.containsKey("idnum")) {
                            v1 = Long.parseLong(o1.get("idnum").toString());
                        }
                        if (o2.containsKey("idnum")) {
                            v2 = Long.parseLong(o2.get("idnum").toString());
                        }

                        if (v1 > v2) {
                            return -1;
                        } else if (v1 < v2) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });
            } else if (service_type.equals("premium")) {
                Collections.sort(manage_client_ip_list, new Comparator<HashMap>() {
                    @Override
                    public int compare(HashMap o1, HashMap o2) {
                        String v1 = "", v2 = "";

                        if (o1.containsKey("sub_id")) {
                            v1 = o1.get("sub_id").toString();
                        }
                        if (o2.containsKey("sub_id")) {
                            v2 = o2.get("sub_id").toString();
                        }

                        // The arguments are swapped compared with the ascending case, which
                        // reverses the text order, so "9" comes before "10".
                        return v2.compareTo(v1);
                    }
                });
            } else {
                Collections.sort(manage_client_ip_list, new Comparator<HashMap>() {
                    @Override
                    public int compare(HashMap o1, HashMap o2) {
                        long v1 = 0, v2 = 0;
                        if (o1.containsKey("ip")) {
                            v1 = Long.parseLong(o1.get("ip").toString());
                        }
                        if (o2.containsKey("ip")) {
                            v2 = Long.parseLong(o2.get("ip").toString());
                        }

                        if (v1 > v2) {
                            return -1;
                        } else if (v1 < v2) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs only while connected and when the pool is not empty. It re-sorts the pool by the saved
     * sort preference and refreshes each entry's "checked" and "use_time" values. It then pushes
     * the whole list to every registered callback.
     */
    @Override
    public void requestSetIPList() throws RemoteException {
        if (isThisVPNConnected()) {
            if (manage_client_ip_list.size() > 0) {
                String sort_type = ConfigManager.getInstance(getApplicationContext()).getIpListSort();
                sortManage_client_ip_list(sort_type);
                for (Object obj : manage_client_ip_list) {
                    HashMap map_obj = (HashMap) obj;
                    long iplong = Long.parseLong(map_obj.get("ip").toString());
                    String ip = Util.long2ip(iplong);
                    if (checked_ip_list.contains(ip)) {
                        // "checked" is 1 when the entry's converted IP is in checked_ip_list, and
                        // 0 otherwise. "use_time" is only ever added or overwritten, so an entry
                        // with no history keeps any earlier value.
                        map_obj.put("checked", 1);
                    } else {
                        map_obj.put("checked", 0);
                    }

                    if (ip_use_history.get(ip) != null) {
                        map_obj.put("use_time", ip_use_history.get(ip));
                    }
                }

                // Locks the callback list, because RemoteCallbackList allows only one broadcast at
                // a time and several threads here start broadcasts.
                synchronized (callbacks) {
                    final int N = callbacks.beginBroadcast();
                    try {
                        for (int i = 0; i < N; i++) {
                            callbacks.getBroadcastItem(i).setIPList(manage_client_ip_list);
                        }
                    } catch (RemoteException remoteException) {
                        remoteException.printStackTrace();
                    } finally {
                        callbacks.finishBroadcast();
                    }
                }
            }
        }
    }

    @Override
    public void request_random_SetIPList() throws RemoteException {
        ConfigManager.getInstance(getApplicationContext()).setIpListSort("random");
        if (isThisVPNConnected()) {
            if (manage_client_ip_list.size() > 0) {
                sortManage_client_ip_list("random");
                for (Object obj : manage_client_ip_list) {
                    HashMap map_obj = (HashMap) obj;
                    long iplong = Long.parseLong(map_obj.get("ip").toString());
                    String ip = Util.long2ip(iplong);
                    if (checked_ip_list.contains(ip)) {
                        map_obj.put("checked", 1);
                    } else {
                        map_obj.put("checked", 0);
                    }

                    if (ip_use_history.get(ip) != null) {
                        map_obj.put("use_time", ip_use_history.get(ip));
                    }
                }

                synchronized (callbacks) {
                    final int N = callbacks.beginBroadcast();
                    try {
                        for (int i = 0; i < N; i++) {
                            callbacks.getBroadcastItem(i).setIPList(manage_client_ip_list);
                        }
                    } catch (RemoteException remoteException) {
                        remoteException.printStackTrace();
                    } finally {
                        callbacks.finishBroadcast();
                    }
                }
            }
        }
    }

    @Override
    public void request_asc_SetIPList() throws RemoteException {
        ConfigManager.getInstance(getApplicationContext()).setIpListSort("asc");
        if (isThisVPNConnected()) {
            if (manage_client_ip_list.size() > 0) {
                sortManage_client_ip_list("asc");
                for (Object obj : manage_client_ip_list) {
                    HashMap map_obj = (HashMap) obj;
                    long iplong = Long.parseLong(map_obj.get("ip").toString());
                    String ip = Util.long2ip(iplong);
                    if (checked_ip_list.contains(ip)) {
                        map_obj.put("checked", 1);
                    } else {
                        map_obj.put("checked", 0);
                    }

                    if (ip_use_history.get(ip) != null) {
                        map_obj.put("use_time", ip_use_history.get(ip));
                    }
                }

                synchronized (callbacks) {
                    final int N = callbacks.beginBroadcast();
                    try {
                        for (int i = 0; i < N; i++) {
                            callbacks.getBroadcastItem(i).setIPList(manage_client_ip_list);
                        }
                    } catch (RemoteException remoteException) {
                        remoteException.printStackTrace();
                    } finally {
                        callbacks.finishBroadcast();
                    }
                }
            }
        }
    }

    @Override
    public void request_desc_SetIPList() throws RemoteException {
        ConfigManager.getInstance(getApplicationContext()).setIpListSort("desc");
        if (isThisVPNConnected()) {
            if (manage_client_ip_list.size() > 0) {
                sortManage_client_ip_list("desc");
                for (Object obj : manage_client_ip_list) {
                    HashMap map_obj = (HashMap) obj;
                    long iplong = Long.parseLong(map_obj.get("ip").toString());
                    String ip = Util.long2ip(iplong);
                    if (checked_ip_list.contains(ip)) {
                        map_obj.put("checked", 1);
                    } else {
                        map_obj.put("checked", 0);
                    }

                    if (ip_use_history.get(ip) != null) {
                        map_obj.put("use_time", ip_use_history.get(ip));
                    }
                }

                synchronized (callbacks) {
                    final int N = callbacks.beginBroadcast();
                    try {
                        for (int i = 0; i < N; i++) {
                            callbacks.getBroadcastItem(i).setIPList(manage_client_ip_list);
                        }
                    } catch (RemoteException remoteException) {
                        remoteException.printStackTrace();
                    } finally {
                        callbacks.finishBroadcast();
                    }
                }
            }
        }
    }

    /**
     * Moves to the next usable checked IP after the current one in list order, wrapping around to
     * the first. Dynamic accounts may use any checked IP. Other accounts need status 1 or 2.
     * Example: usable positions [1, 3] with the current IP at 3 gives position 1; with the current
     * IP at 1 it gives 3.
     */
    @Override
    public void checked_ip_change_request() throws RemoteException {
        if (isThisVPNConnected()) {
            if (manage_client_ip_list.size() > 0) {
                ArrayList ready_list = new ArrayList();
                int current_pos = -1;
                for (int i = 0; i < manage_client_ip_list.size(); i++) {
                    HashMap obj_map = (HashMap) manage_client_ip_list.get(i);

                    String ip = Util.long2ip(Long.parseLong(obj_map.get("ip").toString()));
                    // current_pos stays -1 when no IP is in use or the current IP is not in the
                    // pool. Then the first usable position that is 0 or higher, the first in the
                    // list, is chosen.
                    if (current_use_ip != null && !current_use_ip.isEmpty()) {
                        if (ip.equalsIgnoreCase(current_use_ip))
                            current_pos = i;
                    }

                    if (checked_ip_list.contains(ip)) {
                        if (service_type.equalsIgnoreCase("dynamic") || service_type.equalsIgnoreCase("dynamic_premium")) {
                            ready_list.add(i);
                        } else {
                            int status = Integer.parseInt(obj_map.get("status").toString());
                            if (status == 1 || status == 2)
                                ready_list.add(i);
                        }
                    }
                }

                if (ready_list.size() > 0) {
                    int next_pos = -1;
                    for (int i = 0; i < ready_list.size(); i++) {
                        int readypos = (int) ready_list.get(i);
                        if (readypos > current_pos) {
                            next_pos = readypos;
                            break;
                        }
                    }

                    String requestip;
                    if (next_pos > -1) {
                        HashMap obj_map = (HashMap) manage_client_ip_list.get(next_pos);
                        requestip = Util.long2ip(Long.parseLong(obj_map.get("ip").toString()));
                    } else {
                        HashMap obj_map = (HashMap) manage_client_ip_list.get((int) ready_list.get(0));
                        requestip = Util.long2ip(Long.parseLong(obj_map.get("ip").toString()));
                    }

                    // No request is made when the only usable IP is the one already in use. The
                    // request runs on its own thread, so the caller, which may be the main thread
                    // or the autochange thread, is not held up.
                    if (!requestip.equalsIgnoreCase(current_use_ip)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    manage_requestUseIP(Util.ip2long(requestip));
                                } catch (RemoteException remoteException) {
                                    remoteException.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
            }
        }
    }

    /**
     * Handles the control actions first: disconnect, IP change and autochange start/stop each
     * return immediately. The START_SERVICE actions also return early. Any other intent, or a null
     * intent after the system restarts the service, loads the settings, shows the starting
     * notification and queues startOpenVPN.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // The intent is null when the system restarts the service after START_STICKY, so every
        // intent access in this method checks for null first.
        if (intent != null && intent.getBooleanExtra(ALWAYS_SHOW_NOTIFICATION, false))
            mNotificationAlwaysVisible = true;

        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);

        if (intent != null && DISCONNECT_VPN.equals(intent.getAction())) {
            try {
                stopVPN(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return START_NOT_STICKY;
        }

        if (intent != null && CHANGE_IP.equals(intent.getAction())) {
            try {
                checked_ip_change_request();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return START_NOT_STICKY;
        }

        if (intent != null && AUTOCHANGESTART_ACTION.equals(intent.getAction())) {
            // Stores the new interval, with a default of 1 minute. The thread is only started if
            // none is running. A running thread picks up the new value within its next one-second
            // tick.
            synchronized (auto_change_min) {
                auto_change_min = intent.getIntExtra("change_min", 1);
            }

            if (mAutochange == null) {
                autoChangeThreadStart();
            }

            return START_NOT_STICKY;
        }

        if (intent != null && AUTOCHANGESTOP_ACTION.equals(intent.getAction())) {
            if (mAutochange != null) {
                autoChangeThreadStop();
            }

            return START_NOT_STICKY;
        }

        if (intent != null && START_SERVICE.equals(intent.getAction()))
            return START_NOT_STICKY;
        if (intent != null && START_SERVICE_STICKY.equals(intent.getAction())) {
            return START_REDELIVER_INTENT;
        }

        VpnStatus.logInfo(R.string.building_configration);
        VpnStatus.updateStateString("VPN_GENERATE_CONFIG", "", R.string.building_configration, ConnectionStatus.LEVEL_START);

        showNotification(VpnStatus.getLastCleanLogMessage(this), VpnStatus.getLastCleanLogMessage(this),
                NOTIFICATION_CHANNEL_BG_ID, 0, ConnectionStatus.LEVEL_START);

        if (intent != null) {
            // Each intent extra overrides the saved value, and all of them are written back below.
            // A later restart with a null intent therefore reconnects with the same account.
            if (intent.hasExtra("parent_id"))
                parent_id = intent.getStringExtra("parent_id");
            else
                parent_id = ConfigManager.getInstance(getApplicationContext()).getParentId();

            if (intent.hasExtra("myip_id"))
                myip_id = intent.getStringExtra("myip_id");
            else
                myip_id = ConfigManager.getInstance(getApplicationContext()).getUserid();

            if (intent.hasExtra("password"))
                password = intent.getStringExtra("password");
            else
                password = ConfigManager.getInstance(getApplicationContext()).getPassword();

            if (intent.hasExtra("service_type"))
                service_type = intent.getStringExtra("service_type");
            else
                service_type = ConfigManager.getInstance(getApplicationContext()).getServiceType();

            if (intent.hasExtra("product_key"))
                product_key = intent.getStringExtra("product_key");
            else
                product_key = ConfigManager.getInstance(getApplicationContext()).getProductKey();

            if (intent.hasExtra("product_name"))
                product_name = intent.getStringExtra("product_name");
            else
                product_name = ConfigManager.getInstance(getApplicationContext()).getProductName();

            if (intent.hasExtra("sub_id_list"))
                sub_id_list = intent.getStringArrayListExtra("sub_id_list");
            else
                sub_id_list = ConfigManager.getInstance(getApplicationContext()).getSubIdList();

            if (intent.hasExtra("server"))
                server = intent.getStringExtra("server");
            else
                server = ConfigManager.getInstance(getApplicationContext()).getServer();

            auto_change = ConfigManager.getInstance(getApplicationContext()).getAutoChange();
            auto_change_min = ConfigManager.getInstance(getApplicationContext()).getAutoChangeMin();
            app_allow_list = ConfigManager.getInstance(getApplicationContext()).getAppAllowList();
            app_allow_is_include = ConfigManager.getInstance(getApplicationContext()).getAppAllowIsInclude();
            use_custom_dns = ConfigManager.getInstance(getApplicationContext()).getDnsCustom();
            custom_dns_ip = ConfigManager.getInstance(getApplicationContext()).getCustomDnsIP();
            last_use_ip = ConfigManager.getInstance(getApplicationContext()).getLastUseIP();
            checked_ip_list = ConfigManager.getInstance(getApplicationContext()).getCheckedIP();
            ip_use_history = ConfigManager.getInstance(getApplicationContext()).getIPUseHistory();

            ConfigManager.getInstance(getApplicationContext()).setParentId(parent_id);
            ConfigManager.getInstance(getApplicationContext()).setUserid(myip_id);
            ConfigManager.getInstance(getApplicationContext()).setPassword(password);
            ConfigManager.getInstance(getApplicationContext()).setServiceType(service_type);
            ConfigManager.getInstance(getApplicationContext()).setProductKey(product_key);
            ConfigManager.getInstance(getApplicationContext()).setProductName(product_name);
            ConfigManager.getInstance(getApplicationContext()).setSubIdList(sub_id_list);
            ConfigManager.getInstance(getApplicationContext()).setServer(server);

            // The prefix is added after saving, so ConfigManager keeps the plain id, and the next
            // start does not add a second "COOLIP@".
            myip_id = hostkey + "@" + myip_id;
            mProfile = new VpnProfile(product_name, myip_id, password, server);
        } else {
            VpnStatus.logInfo(R.string.service_restarted);

            parent_id = ConfigManager.getInstance(getApplicationContext()).getParentId();
            myip_id = ConfigManager.getInstance(getApplicationContext()).getUserid();
            password = ConfigManager.getInstance(getApplicationContext()).getPassword();
            service_type = ConfigManager.getInstance(getApplicationContext()).getServiceType();
            product_key = ConfigManager.getInstance(getApplicationContext()).getProductKey();
            server = ConfigManager.getInstance(getApplicationContext()).getServer();
            product_name = ConfigManager.getInstance(getApplicationContext()).getProductName();
            sub_id_list = ConfigManager.getInstance(getApplicationContext()).getSubIdList();
            last_use_ip = ConfigManager.getInstance(getApplicationContext()).getLastUseIP();

            checked_ip_list = ConfigManager.getInstance(getApplicationContext()).getCheckedIP();

            ip_use_history = ConfigManager.getInstance(getApplicationContext()).getIPUseHistory();
            auto_change = ConfigManager.getInstance(getApplicationContext()).getAutoChange();
            auto_change_min = ConfigManager.getInstance(getApplicationContext()).getAutoChangeMin();
            app_allow_is_include = ConfigManager.getInstance(getApplicationContext()).getAppAllowIsInclude();
            app_allow_list = ConfigManager.getInstance(getApplicationContext()).getAppAllowList();
            use_custom_dns = ConfigManager.getInstance(getApplicationContext()).getDnsCustom();
            custom_dns_ip = ConfigManager.getInstance(getApplicationContext()).getCustomDnsIP();

            myip_id = hostkey + "@" + myip_id;

            mProfile = new VpnProfile(product_name, myip_id, password, server);

            // Session address saved by MANAGE_LOGIN_OK in the previous run. The UDP message below
            // sends it to the server at port 10020 on a background thread, because the network
            // must not be used on the main thread.
            String last_manager_ipport = ConfigManager.getInstance(getApplicationContext()).getLastManagerIPPort();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!last_manager_ipport.isEmpty()) {
                        try (DatagramSocket socket = new DatagramSocket()) {
                            String msg = "DELSESSION=" + last_manager_ipport;
                            InetAddress addr = InetAddress.getByName(server);

                            DatagramPacket dgram = new DatagramPacket(msg.getBytes(), msg.getBytes().length, addr, 10020);
                            // Ask the server to drop the previous management session
                            socket.send(dgram);
                        } catch (SocketException e) {
                            e.printStackTrace();
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }

        if (mProfile == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // The include setting is inverted into the profile's disallow flag. For example,
        // include=true with ["x"] routes only app x through the VPN, while include=false sends
        // every app except x.
        mProfile.mAllowedAppsVpnAreDisallowed = !app_allow_is_include;
        mProfile.mAllowedAppsVpn = new HashSet<>(app_allow_list);

        if (use_custom_dns) {
            // Added before the tunnel exists. openTun clears mDnslist after using it, so the
            // custom server does not pile up across connects within this start.
            mDnslist.add(custom_dns_ip);
        }

        // Connection setup runs on the command thread created in onCreate, which keeps process and
        // socket work off the main thread. START_STICKY asks the system to restart the service
        // with a null intent if it is killed.
        mCommandHandler.post(() -> startOpenVPN());

        return START_STICKY;
    }

    private void updateShortCutUsage(VpnProfile profile) {
        if (profile == null)
            return;

        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

        shortcutManager.reportShortcutUsed(profile.getUUIDString());
    }

    /**
     * Runs on the command thread. It first stops any previous process. Next it opens the
     * management interface and runs it on its own thread, then starts the OpenVPN process thread
     * and writes the profile's config into its stdin. If management cannot open or the config
     * cannot be written, the service is torn down and setup stops.
     */
    private void startOpenVPN() {
        String nativelib = getApplicationInfo().nativeLibraryDir;

        String tmpdir;
        try {
            tmpdir = getApplication().getCacheDir().getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            tmpdir = "/tmp";
        }

        // The arguments are built before the old process is stopped, so that stop does not delay
        // them.
        String[] argv = VPNLaunchHelper.buildOpenvpnArgv(this);

        // Raised around the stop, so that the endVpnService it may trigger keeps the service in
        // the foreground for the new connection.
        mStarting = true;
        stopOldOpenVPNProcess();
        mStarting = false;

        OpenVpnManagementThread ovpnManagementThread = new OpenVpnManagementThread(mProfile, this);
        if (ovpnManagementThread.openManagementInterface(this)) {
            Thread t = new Thread(ovpnManagementThread, "OpenVPNManagementThread");
            t.start();
            mManagement = ovpnManagementThread;

            VpnStatus.logInfo("started Socket Thread");
        } else {
            endVpnService();
            return;
        }

        Runnable processThread;

        processThread = new OpenVPNThread(this, argv, nativelib, tmpdir);

        // The old receiver is saved so it can be unregistered on the main thread at the same
        // moment the new one is registered.
        final DeviceStateReceiver oldDeviceStateReceiver = mDeviceStateReceiver;
        DeviceStateReceiver networkStateReceiver = new DeviceStateReceiver(mManagement);

        networkStateReceiver.networkStateChange(this);

        synchronized (mProcessLock) {
            mOpenVPNThread = processThread;
            mProcessThread = new Thread(processThread, "OpenVPNProcessThread");
            mProcessThread.start();
        }

        try {
            // The config is streamed into the process after its thread has started. A failure here
            // ends the service, because the process cannot connect without it.
            mProfile.writeConfigFileOutput(this, ((OpenVPNThread) processThread).getOpenVPNStdin());
        } catch (IOException | ExecutionException | InterruptedException e) {
            VpnStatus.logException("Error generating config file", e);
            endVpnService();
            return;
        }

        // Registration runs on the main looper and swaps mDeviceStateReceiver there, so the field
        // is only changed after the new receiver is registered.
        guiHandler.post(() -> {
            if (oldDeviceStateReceiver != null)
                unregisterDeviceStateReceiver(oldDeviceStateReceiver);

            registerDeviceStateReceiver(networkStateReceiver);
            mDeviceStateReceiver = networkStateReceiver;
        });
    }

    /**
     * Marks the running process thread as being replaced before the graceful stop, and waits one
     * second only if the stop request was accepted. Then it always falls through to a forced
     * interrupt of the process thread.
     */
    private void stopOldOpenVPNProcess() {

        if (mManagement != null) {
            if (mOpenVPNThread != null)
                ((OpenVPNThread) mOpenVPNThread).setReplaceConnection();

            if (mManagement.stopVPN(true)) {

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }
        }

        forceStopOpenVpnProcess();
    }

    /**
     * Interrupts the process thread and sleeps one second while holding mProcessLock, so no other
     * thread can swap the process thread during that wait. The field itself is only cleared by
     * endVpnService.
     */
    public void forceStopOpenVpnProcess() {

        synchronized (mProcessLock) {
            if (mProcessThread != null) {
                mProcessThread.interrupt();

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private void setAllowedVpnPackages(Builder builder) {
        boolean allowAllowedApps = false;

        // Iterate over a copy, missing packages are removed from the set
        for (String pkg : new ArrayList<>(mProfile.mAllowedAppsVpn)) {

            try {
                if (mProfile.mAllowedAppsVpnAreDisallowed) {
                    builder.addDisallowedApplication(pkg);
                } else {
                    builder.addAllowedApplication(pkg);
                    allowAllowedApps = true;
                }
            } catch (PackageManager.NameNotFoundException e) {

                mProfile.mAllowedAppsVpn.remove(pkg);
                VpnStatus.logInfo(R.string.app_no_longer_exists, pkg);
            }

        }

        // An allow-list VPN with no allowed apps would apply to every app. Adding this app's own
        // package keeps "allowed apps only" meaningful when every listed package is missing.
        if (!mProfile.mAllowedAppsVpnAreDisallowed && !allowAllowedApps) {
            VpnStatus.logDebug(R.string.no_allowed_app, getPackageName());

            try {
                builder.addAllowedApplication(getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                VpnStatus.logError("This should not happen: " + e.getLocalizedMessage());
            }
        }
        if (mProfile.mAllowedAppsVpnAreDisallowed) {
            VpnStatus.logDebug(R.string.disallowed_vpn_apps_info, TextUtils.join(", ", mProfile.mAllowedAppsVpn));
        } else {
            VpnStatus.logDebug(R.string.allowed_vpn_apps_info, TextUtils.join(", ", mProfile.mAllowedAppsVpn));
        }
    }

    /**
     * Loads OpenVPNThreadv3 by name through reflection and builds it with this service and the
     * profile. Returns null if the class or its constructor cannot be found or called.
     */
    private OpenVPNManagement instantiateOpenVPN3Core() {
        try {
            Class cl = Class.forName("com.beldanix.coolip.core.OpenVPNThreadv3");
            return (OpenVPNManagement) cl.getConstructor(OpenVPNService.class, VpnProfile.class).newInstance(OpenVPNService.this, mProfile);
        } catch (IllegalArgumentException | InstantiationException | InvocationTargetException |
                 NoSuchMethodException | ClassNotFoundException |
                 IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public IBinder asBinder() {
        return mBinder;
    }

    /**
     * Creates the main-thread handler used for toasts and receiver registration, and starts the
     * command thread that runs startOpenVPN. Both must exist before onStartCommand posts work to
     * them.
     */
    @Override
    public void onCreate() {
        super.onCreate();


        guiHandler = new Handler(getMainLooper());

        mCommandHandlerThread = new HandlerThread("OpenVPNServiceCommandThread");
        mCommandHandlerThread.start();

        mCommandHandler = new Handler(mCommandHandlerThread.getLooper());

    }

    /**
     * Asks a running process to stop with the replace flag, unregisters the network receiver and
     * flushes the log. quitSafely lets the command thread finish messages already due before it
     * exits.
     */
    @Override
    public void onDestroy() {

        synchronized (mProcessLock) {
            if (mProcessThread != null) {
                mManagement.stopVPN(true);
            }
        }

        if (mDeviceStateReceiver != null) {
            unregisterDeviceStateReceiver(mDeviceStateReceiver);
            mDeviceStateReceiver = null;
        }

        VpnStatus.removeStateListener(this);
        VpnStatus.flushLog();
        mCommandHandlerThread.quitSafely();
    }

    /**
     * Builds a text fingerprint of the pending tunnel settings: addresses, included and excluded
     * routes, DNS servers, domain and MTU. Two settings sets match only if all of these match as
     * text.
     */
    private String getTunConfigString() {
        String cfg = "TUNCFG UNQIUE STRING ips:";
        if (mLocalIP != null)
            cfg += mLocalIP.toString();
        if (mLocalIPv6 != null)
            cfg += mLocalIPv6;

        cfg += "routes: " + TextUtils.join("|", mRoutes.getNetworks(true)) + TextUtils.join("|", mRoutesv6.getNetworks(true));
        cfg += "excl. routes:" + TextUtils.join("|", mRoutes.getNetworks(false)) + TextUtils.join("|", mRoutesv6.getNetworks(false));
        cfg += "dns: " + TextUtils.join("|", mDnslist);
        cfg += "domain: " + mDomain;
        cfg += "mtu: " + mMtu;

        return cfg;
    }

    /**
     * Turns the settings collected since the last open into a VpnService tunnel and returns its
     * descriptor. It returns null when there is no address, when an address is rejected, or when
     * establish fails. Rejected DNS servers and routes are only logged. The pending settings are
     * cleared before establish is called.
     */
    public ParcelFileDescriptor openTun() {
        Builder builder = new Builder();

        VpnStatus.logInfo(R.string.last_openvpn_tun_config);

        // Allows both IPv4 and IPv6 traffic on the tunnel when local LAN access is enabled, so
        // traffic of a family the tunnel does not carry is not blocked.
        if (mProfile.mAllowLocalLAN) {
            allowAllAFFamilies(builder);
        }

        if (mLocalIP == null && mLocalIPv6 == null) {
            VpnStatus.logError(getString(R.string.opentun_no_ipaddr));
            return null;
        }

        if (mLocalIP != null) {
            // Local networks are added as excluded routes while mLocalIP is known.
            // addLocalNetworksToRoutes depends on mLocalIP being set.
            addLocalNetworksToRoutes();


            try {
                builder.addAddress(mLocalIP.mIp, mLocalIP.len);
            } catch (IllegalArgumentException iae) {
                VpnStatus.logError(R.string.dns_add_error, mLocalIP, iae.getLocalizedMessage());
                return null;
            }

        }

        if (mLocalIPv6 != null) {
            // Expects "address/prefix". For example, "fd00::2/64" gives the address "fd00::2" and
            // the prefix 64. A value without "/" throws ArrayIndexOutOfBoundsException, which this
            // catch does not handle.
            String[] ipv6parts = mLocalIPv6.split("/");
            try {
                builder.addAddress(ipv6parts[0], Integer.parseInt(ipv6parts[1]));
            } catch (IllegalArgumentException iae) {
                VpnStatus.logError(R.string.ip_add_error, mLocalIPv6, iae.getLocalizedMessage());
                return null;
            }
        }

        for (String dns : mDnslist) {
            try {
                builder.addDnsServer(dns);
            } catch (IllegalArgumentException iae) {
                VpnStatus.logError(R.string.dns_add_error, dns, iae.getLocalizedMessage());
            }
        }

        builder.setMtu(mMtu);

        Collection<NetworkSpace.IpAddress> positiveIPv4Routes = mRoutes.getPositiveIPList();
        Collection<NetworkSpace.IpAddress> positiveIPv6Routes = mRoutesv6.getPositiveIPList();

        // On devices of one particular brand, if the first DNS server is not covered by an
        // included IPv4 route, a /32 route to it is added so DNS lookups go through the VPN.
        if ("samsung".equals(Build.BRAND) && mDnslist.size() >= 1) {
            try {
                NetworkSpace.IpAddress firstDns = new NetworkSpace.IpAddress(new CIDRIP(mDnslist.get(0), 32), true);
                boolean included = false;
                for (NetworkSpace.IpAddress net : positiveIPv4Routes)
                    if (net.containsNet(firstDns)) {
                        included = true;
                    }

                if (!included) {
                    // Route the first DNS server through the VPN if no included route covers it
                    VpnStatus.logWarning(String.format("Warning Samsung Android 5.0+ devices ignore DNS servers outside the VPN range. To enable DNS resolution a route to your DNS Server (%s) has been added.",
                            mDnslist.get(0)));
                    positiveIPv4Routes.add(firstDns);
                }

            } catch (Exception e) {
                VpnStatus.logError("Error parsing DNS Server IP: " + mDnslist.get(0));
            }
        }

        // API 33 added excludeRoute, so on those versions included and excluded routes are handed
        // to the builder as they are. Older versions get only the positive list computed by
        // NetworkSpace.
        if (Build.VERSION.SDK_INT >= 33) {
            installRoutesExcluded(builder, mRoutes);
            installRoutesExcluded(builder, mRoutesv6);
        } else {
            installRoutesPositiveOnly(builder, positiveIPv4Routes, positiveIPv6Routes);
        }

        if (mDomain != null)
            builder.addSearchDomain(mDomain);

        VpnStatus.logInfo(R.string.local_ip_info, mLocalIP == null ? null : mLocalIP.mIp, mLocalIP == null ? 0 : mLocalIP.len, mLocalIPv6, mMtu);
        VpnStatus.logInfo(R.string.dns_server_info, TextUtils.join(", ", mDnslist), mDomain);
        VpnStatus.logInfo(R.string.routes_info_incl, TextUtils.join(", ", mRoutes.getNetworks(true)), TextUtils.join(", ", mRoutesv6.getNetworks(true)));
        VpnStatus.logInfo(R.string.routes_info_excl, TextUtils.join(", ", mRoutes.getNetworks(false)), TextUtils.join(", ", mRoutesv6.getNetworks(false)));
        VpnStatus.logDebug(R.string.routes_debug, TextUtils.join(", ", positiveIPv4Routes), TextUtils.join(", ", positiveIPv6Routes));

        setAllowedVpnPackages(builder);

        String session = mProfile.mName;
        if (mLocalIP != null && mLocalIPv6 != null)
            session = getString(R.string.session_ipv6string, session, mLocalIP, mLocalIPv6);
        else if (mLocalIP != null)
            session = getString(R.string.session_ipv4string, session, mLocalIP);

        builder.setSession(session);

        if (mDnslist.size() == 0) {
            VpnStatus.logInfo(R.string.warn_no_dns);
        }

        // The snapshot is taken before clearing, so getTunReopenStatus compares the next batch of
        // pushed settings against the tunnel actually opened.
        mLastTunCfg = getTunConfigString();

        // Clearing resets the collected settings, so a reconnect in the same service starts again
        // from what the server pushes.
        mDnslist.clear();
        mRoutes.clear();
        mRoutesv6.clear();
        mLocalIP = null;
        mLocalIPv6 = null;
        mDomain = null;

        ParcelFileDescriptor pfd;
        try {
            pfd = builder.establish();
            if (pfd == null) {
                // A null from establish is turned into an exception, so it goes through the same
                // logging and null return as any other failure.
                throw new NullPointerException("Android establish() method returned null (Really broken network configuration?)");
            }
        } catch (Exception e) {
            VpnStatus.logError(R.string.tun_open_error);
            VpnStatus.logError(getString(R.string.error) + e.getLocalizedMessage());
            return null;
        }

        return pfd;
    }

    /**
     * Adds each included network as a route and each excluded one through excludeRoute. A rejected
     * prefix is logged and skipped without stopping the rest.
     */
    private void installRoutesExcluded(Builder builder, NetworkSpace routes) {
        for (NetworkSpace.IpAddress route : routes.getNetworks(true)) {
            try {
                if (Build.VERSION.SDK_INT >= 33)
                    builder.addRoute(route.getPrefix());
            } catch (UnknownHostException | IllegalArgumentException iae) {
                VpnStatus.logError(getString(R.string.route_rejected) + route + " " + iae.getLocalizedMessage());
            }
        }

        for (NetworkSpace.IpAddress route : routes.getNetworks(false)) {
            try {
                if (Build.VERSION.SDK_INT >= 33)
                    builder.excludeRoute(route.getPrefix());
            } catch (UnknownHostException | IllegalArgumentException iae) {
                VpnStatus.logError(getString(R.string.route_rejected) + route + " " + iae.getLocalizedMessage());
            }
        }
    }

    private void installRoutesPositiveOnly(Builder builder, Collection<NetworkSpace.IpAddress> positiveIPv4Routes, Collection<NetworkSpace.IpAddress> positiveIPv6Routes) {
        NetworkSpace.IpAddress multicastRange = new NetworkSpace.IpAddress(new CIDRIP("224.0.0.0", 3), true);

        for (NetworkSpace.IpAddress route : positiveIPv4Routes) {
            try {
                if (multicastRange.containsNet(route)) {
                    VpnStatus.logDebug(R.string.ignore_multicast_route, route.toString());
                } else {
                    builder.addRoute(route.getIPv4Address(), route.networkMask);
                }
            } catch (IllegalArgumentException ia) {
                VpnStatus.logError(getString(R.string.route_rejected) + route + " " + ia.getLocalizedMessage());
            }
        }

        for (NetworkSpace.IpAddress route : positiveIPv6Routes) {
            try {
                builder.addRoute(route.getIPv6Address(), route.networkMask);
            } catch (IllegalArgumentException ia) {
                VpnStatus.logError(getString(R.string.route_rejected) + route + " " + ia.getLocalizedMessage());
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void allowAllAFFamilies(Builder builder) {
        builder.allowFamily(OsConstants.AF_INET);
        builder.allowFamily(OsConstants.AF_INET6);
    }

    /**
     * Adds the device's local networks as excluded routes when local LAN access is on, skipping
     * the VPN's own address. API 33 and later use NetworkUtils and also exclude IPv6 local
     * networks. Older versions read the native interface table in groups of three.
     */
    private void addLocalNetworksToRoutes() {
        if (Build.VERSION.SDK_INT >= 33) {
            for (String net : NetworkUtils.getLocalNetworks(this, false)) {
                String[] netrange = net.split("/");
                String gateway = netrange[0];
                int prefix = Integer.parseInt(netrange[1]);
                if (gateway.equals(mLocalIP.mIp))
                    continue;

                if (mProfile.mAllowLocalLAN)
                    mRoutes.addIP(new CIDRIP(gateway, prefix), false);
            }

            if (mProfile.mAllowLocalLAN) {
                for (String net : NetworkUtils.getLocalNetworks(this, true)) {
                    addRoutev6(net, false);
                }
            }
        } else {
            String[] ifconfig = NativeUtils.getIfconfig();
            final String vpnip = mLocalIP.mIp;

            for (int i = 0; i < ifconfig.length; i += 3) {
                String dev = ifconfig[i];
                String ip = ifconfig[i + 1];
                String mask = ifconfig[i + 2];

                // Loopback, tun and rmnet interfaces are skipped, so the tunnel and the mobile
                // data links are not excluded from the VPN.
                if (dev == null || dev.equals("lo") || dev.startsWith("tun") || dev.startsWith("rmnet"))

                    continue;


                if (ip == null || mask == null) {
                    VpnStatus.logError("Local routes are broken?! (Report to author) " + TextUtils.join("|", ifconfig));
                    continue;
                }

                if (ip.equals(vpnip))
                    continue;

                if (mProfile.mAllowLocalLAN)
                    mRoutes.addIP(new CIDRIP(ip, mask), false);
            }
        }
    }

    public void addDNS(String dns) {
        mDnslist.add(dns);
    }

    public void setDomain(String domain) {
        // Only the first domain pushed since the last openTun is kept. Later calls are ignored
        // until openTun resets mDomain.
        if (mDomain == null) {
            mDomain = domain;
        }
    }

    public void addRoute(CIDRIP route) {
        mRoutes.addIP(route, true);
    }

    public void addRoute(String dest, String mask, String gateway, String device) {
        CIDRIP route = new CIDRIP(dest, mask);
        boolean device_is_tun = isAndroidTunDevice(device);

        NetworkSpace.IpAddress gatewayIP = new NetworkSpace.IpAddress(new CIDRIP(gateway, 32), false);

        if (mLocalIP == null) {
            VpnStatus.logError("Local IP address unset and received. Neither pushed server config nor local config specifies an IP addresses. Opening tun device is most likely going to fail.");
            return;
        }


        NetworkSpace.IpAddress localNet = new NetworkSpace.IpAddress(mLocalIP, true);
        if (localNet.containsNet(gatewayIP))
            device_is_tun = true;

        if (gateway != null && (gateway.equals("255.255.255.255") || gateway.equals(mRemoteGW)))
            device_is_tun = true;

        if (route.len == 32 && !mask.equals("255.255.255.255")) {
            VpnStatus.logWarning(R.string.route_not_cidr, dest, mask);
        }

        if (route.normalise())
            VpnStatus.logWarning(R.string.route_not_netip, dest, route.len, route.mIp);

        mRoutes.addIP(route, device_is_tun);
    }

    public void addRoutev6(String network, String device) {
        boolean device_is_tun = isAndroidTunDevice(device);
        addRoutev6(network, device_is_tun);
    }

    /**
     * Parses "address/prefix" and records the IPv6 route as included or excluded. An address that
     * cannot be resolved is logged and the route is skipped.
     */
    public void addRoutev6(String network, boolean device_is_tun) {
        String[] v6parts = network.split("/");

        try {
            Inet6Address ip = (Inet6Address) InetAddress.getAllByName(v6parts[0])[0];
            int prefixlen = Integer.parseInt(v6parts[1]);
            mRoutesv6.addIPv6(ip, prefixlen, device_is_tun);
        } catch (UnknownHostException e) {
            VpnStatus.logException(e);
        }
    }

    /**
     * Names that count as the tunnel: anything starting with "tun", the literal "(null)" and
     * "vpnservice-tun". A null name never counts.
     */
    private boolean isAndroidTunDevice(String device) {

        return device != null &&
                (device.startsWith("tun")
                        || "(null)".equals(device)
                        || "vpnservice-tun".equals(device));

    }

    public void setMtu(int mtu) {
        mMtu = mtu;
    }

    public void setLocalIP(CIDRIP cidrip) {
        mLocalIP = cidrip;
    }

    /**
     * Records the local IPv4 address and MTU. If the netmask argument did not give a prefix
     * shorter than 32, the address may still be widened to a /30 (net30 mode) or /31 (other modes)
     * when both values fall in the same block. An interface route for the resulting subnet is then
     * added.
     */
    public void setLocalIP(String local, String netmask, int mtu, String mode) {
        tunnelip = local;
        mLocalIP = new CIDRIP(local, netmask);
        mMtu = mtu;
        mRemoteGW = null;

        long netmaskint = CIDRIP.getInt(netmask);
        if (mLocalIP.len == 32 && !netmask.equals("255.255.255.255")) {
            int masklen;
            long mask;
            if ("net30".equals(mode)) {
                masklen = 30;
                mask = -4L;
            } else {
                masklen = 31;
                mask = -2L;
            }

            // Both ends of the link lie in the same /30 or /31 network
            if ((netmaskint & mask) == (mLocalIP.getInt() & mask)) {
                mLocalIP.len = masklen;
            } else {
                mLocalIP.len = 32;
                if (!"p2p".equals(mode))
                    VpnStatus.logWarning(R.string.ip_not_cidr, local, netmask, mode);
            }
        }

        if (("p2p".equals(mode) && mLocalIP.len < 32) ||
                ("net30".equals(mode) && mLocalIP.len < 30)) {
            VpnStatus.logWarning(R.string.ip_looks_like_subnet, local, netmask, mode);
        }

        // A subnet of 31 bits or fewer gets a route to its network through the tunnel. A /32
        // address does not get one.
        if (mLocalIP.len <= 31) {
            CIDRIP interfaceRoute = new CIDRIP(mLocalIP.mIp, mLocalIP.len);
            interfaceRoute.normalise();

            addRoute(interfaceRoute);
        }

        // Set last, so the addRoute call above still saw mRemoteGW as null. Later routes whose
        // gateway equals this netmask argument count as tunnel routes.
        mRemoteGW = netmask;

    }

    public void setLocalIPv6(String ipv6addr) {

        mLocalIPv6 = ipv6addr;
    }

    /**
     * Called by VpnStatus for every state change. The broadcast is always sent, but the
     * notification is skipped when no process is running, unless it is set to stay visible.
     * LEVEL_CONNECTED turns on the traffic display and starts the management client. Every other
     * level, except the two IP-pool levels, marks the VPN as down.
     */
    @Override
    public void updateState(String state, String logmessage, int resid, ConnectionStatus level) {

        doSendBroadcast(state, level);

        if (mProcessThread == null && !mNotificationAlwaysVisible) {
            return;
        }

        if (level == ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT)
            return;
        else if (level == ConnectionStatus.LEVEL_CONNECTED) {
            mDisplayBytecount = true;
            mConnecttime = System.currentTimeMillis();

            setVPNStatus(true);

            // Waits one second here, and manageClientThreadStart waits another, all on the thread
            // that reported the state, before the management client starts.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }

            // Connected
            manageClientThreadStart();
        } else if (level != ConnectionStatus.LEVEL_GETIPLIST_COMPLETED && level != ConnectionStatus.LEVEL_IP_APPLY_SUCCESS) {
            mDisplayBytecount = false;
            setVPNStatus(false);
        }

        showNotification(VpnStatus.getLastCleanLogMessage(this),
                VpnStatus.getLastCleanLogMessage(this), NOTIFICATION_CHANNEL_BG_ID, 0, level);
    }

    private void doSendBroadcast(String state, ConnectionStatus level) {
        Intent vpnstatus = new Intent();
        vpnstatus.setAction("com.beldanix.coolip.VPN_STATUS");
        vpnstatus.putExtra("status", level.toString());
        vpnstatus.putExtra("detailstatus", state);
        // Only receivers that hold ACCESS_NETWORK_STATE get this status broadcast.
        sendBroadcast(vpnstatus, "android.permission.ACCESS_NETWORK_STATE");
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        if (mDisplayBytecount) {
            String netstat = String.format(getString(R.string.statusline_bytecount),
                    humanReadableByteCount(in, false, getResources()),
                    humanReadableByteCount(diffIn / 2, true, getResources()),
                    humanReadableByteCount(out, false, getResources()),
                    humanReadableByteCount(diffOut / 2, true, getResources()));

            if (!runningOnAndroidTV()) {
                showNotification(netstat, null, NOTIFICATION_CHANNEL_BG_ID, mConnecttime, ConnectionStatus.LEVEL_CONNECTED);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {

        Runnable r = msg.getCallback();
        if (r != null) {
            r.run();
            return true;
        } else {
            return false;
        }
    }

    public OpenVPNManagement getManagement() {
        return mManagement;
    }


    /**
     * Applies management client events to the shared pool and session fields, then relays them to
     * bound clients. It handles login, list load, reconnect, forced logout, expiry, IP applied,
     * message, and IP taken, disabled or enabled. Handling runs on this handler's looper, so the
     * field updates here happen in the order the client posted them.
     */
    class ManageClientMessageHandler extends Handler {
        public static final int MANAGE_LOGIN_OK = 1;
        public static final int MANAGE_IP_LIST_READ_COMPLETE = 2;
        public static final int MANAGE_NEED_RECONNECT = 3;
        public static final int MANAGE_GO_LOGIN = 4;
        public static final int MANAGE_SET_DYNAMIC_EXPIRE = 5;
        public static final int MANAGE_IP_APPLY_SUCCESS = 6;
        public static final int MANAGE_VIEW_MESSAGE = 7;
        public static final int MANAGE_IP_ANOTHER_USE = 8;
        public static final int MANAGE_DISABLE_IP = 9;
        public static final int MANAGE_ENABLE_IP = 10;
        public static final int MANAGE_IP_LIST_RELOAD = 11;

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MANAGE_LOGIN_OK:
                    // Saves the session address, so a restart with a null intent can ask the
                    // server to drop this session with DELSESSION.
                    String sess = (String) msg.obj;
                    ConfigManager.getInstance(getApplicationContext()).setLastManagerIPPort(sess);
                    break;
                case MANAGE_IP_LIST_READ_COMPLETE:
                    // Replaces the pool with the client's new list, fills in "checked" and
                    // "use_time", and pushes it to callbacks. It then picks an IP to connect to.
                    // If no entry is usable, every client is told and the VPN is logged out.
                    manage_client_ip_list = (ArrayList) msg.obj;
                    for (Object obj : manage_client_ip_list) {
                        HashMap map_obj = (HashMap) obj;
                        long iplong = Long.parseLong(map_obj.get("ip").toString());
                        String ip = Util.long2ip(iplong);
                        if (checked_ip_list.contains(ip)) {
                            map_obj.put("checked", 1);
                        } else {
                            map_obj.put("checked", 0);
                        }
                        if (ip_use_history.get(ip) != null) {
                            map_obj.put("use_time", ip_use_history.get(ip));
                        }
                    }

                    synchronized (callbacks) {
                        final int N = callbacks.beginBroadcast();
                        try {
                            for (int i = 0; i < N; i++) {
                                callbacks.getBroadcastItem(i).setIPList(manage_client_ip_list);
                            }
                        } catch (RemoteException remoteException) {
                            remoteException.printStackTrace();
                        } finally {
                            callbacks.finishBroadcast();
                        }
                    }

                    VpnStatus.updateStateString("MANAGE_IP_LIST_READ_COMPLETE", "");

                    ArrayList connect_ip_list = new ArrayList();
                    for (Object obj : manage_client_ip_list) {
                        HashMap map_obj = (HashMap) obj;
                        String ip = Util.long2ip(Long.parseLong(map_obj.get("ip").toString()));

                        if (service_type.equalsIgnoreCase("dynamic") || service_type.equalsIgnoreCase("dynamic_premium")) {
                            connect_ip_list.add(ip);
                        } else {
                            int status = Integer.parseInt(map_obj.get("status").toString());
                            if (status == 1 || status == 2) {
                                connect_ip_list.add(ip);
                            }
                        }
                    }

                    if (connect_ip_list.size() > 0) {
                        // Prefers last_use_ip if it is still usable, otherwise the first usable
                        // entry. For example, usable ["a", "b"] with last "b" picks "b", and with
                        // last "c" picks "a". The request is only sent while current_use_ip is
                        // empty, which is true after each client start.
                        final String requestip = connect_ip_list.contains(last_use_ip) ? last_use_ip : connect_ip_list.get(0).toString();
                        if (current_use_ip.isEmpty()) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        manage_requestUseIP(Util.ip2long(requestip));
                                    } catch (RemoteException remoteException) {
                                        remoteException.printStackTrace();
                                    }
                                }
                            }).start();

                            if (auto_change) {
                                autoChangeThreadStart();
                            }
                        }
                    } else {
                        synchronized (callbacks) {
                            final int N = callbacks.beginBroadcast();
                            try {
                                for (int i = 0; i < N; i++) {
                                    callbacks.getBroadcastItem(i).view_message("사용 가능한 아이피가 없습니다. 로그아웃 합니다.");
                                }
                            } catch (RemoteException remoteException) {
                                remoteException.printStackTrace();
                            } finally {
                                callbacks.finishBroadcast();
                            }
                        }

                        try {
                            stopVPN(false);
                        } catch (RemoteException remoteException) {
                            remoteException.printStackTrace();
                        }
                    }

                    break;
                // Tells clients the management link closed and drops the client reference. It then
                // sleeps one second on this handler's thread and starts a new client only if the
                // VPN is still connected.
                case MANAGE_NEED_RECONNECT:
                    synchronized (callbacks) {
                        final int N = callbacks.beginBroadcast();
                        try {
                            for (int i = 0; i < N; i++) {
                                callbacks.getBroadcastItem(i).manageClosed();
                            }
                        } catch (RemoteException remoteException) {
                            remoteException.printStackTrace();
                        } finally {
                            callbacks.finishBroadcast();
                        }
                    }

                    mClient = null;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }

                    if (isThisVPNConnected())
                        manageClientThreadStart();
                    break;
                case MANAGE_GO_LOGIN:
                    // The message text is logged, and the VPN is then stopped through the full
                    // stopVPN path.
                    VpnStatus.logWarning((String) msg.obj);
                    try {
                        stopVPN(false);
                    } catch (RemoteException remoteException) {
                        remoteException.printStackTrace();
                    }
                    break;
                case MANAGE_SET_DYNAMIC_EXPIRE:
                    // msg.obj must be a boxed Long, or the cast throws ClassCastException.
                    vpn_dynamic_expire_time = (long) msg.obj;
                    break;
                // For non-dynamic accounts, the previous IP gets status 1 with no computer, and
                // the new IP gets status 2 with this device's model, or "android" when no model
                // name is set. Switching away from an IP records it in the history with the
                // current time. The new IP becomes current and is saved as last used.
                case MANAGE_IP_APPLY_SUCCESS:
                    VpnStatus.updateStateString("MANAGE_IP_APPLY_SUCCESS", "");

                    String use_ip = (String) msg.obj;
                    long remain_day = 0, limit_time = System.currentTimeMillis();
                    for (Object obj : manage_client_ip_list) {
                        HashMap map_obj = (HashMap) obj;
                        long iplong = Long.parseLong(map_obj.get("ip").toString());
                        String ip = Util.long2ip(iplong);
                        if (service_type.equalsIgnoreCase("dynamic") || service_type.equalsIgnoreCase("dynamic_premium")) {

                        } else {
                            int status = Integer.parseInt(map_obj.get("status").toString());
                            if (current_use_ip != null && !current_use_ip.isEmpty()
                                    && ip.equalsIgnoreCase(current_use_ip)) {
                                map_obj.put("status", 1);
                                map_obj.put("computer", "");
                            }
                            if (ip.equalsIgnoreCase(use_ip)) {
                                map_obj.put("status", 2);
                                remain_day = Long.parseLong(map_obj.get("remain_day").toString());
                                if (Build.MODEL != null && !Build.MODEL.isEmpty()) {
                                    map_obj.put("computer", Build.MODEL);
                                } else {
                                    map_obj.put("computer", "android");
                                }
                            }
                        }
                    }

                    if (current_use_ip != null && !current_use_ip.isEmpty()) {
                        if (!use_ip.equalsIgnoreCase(current_use_ip)) {
                            ip_use_history.put(current_use_ip, limit_time);
                            ConfigManager.getInstance(getApplicationContext()).setIPUseHistory(ip_use_history);
                        }
                    }

                    current_use_ip = use_ip;
                    last_use_ip = use_ip;
                    ConfigManager.getInstance(getApplicationContext()).setLastUseIP(last_use_ip);

                    synchronized (callbacks) {
                        final int N = callbacks.beginBroadcast();
                        try {
                            for (int i = 0; i < N; i++) {
                                // TV clients receive the new IP's remain_day. Other clients
                                // receive the switch time in milliseconds in the same argument.
                                if (runningOnAndroidTV()) {
                                    callbacks.getBroadcastItem(i).use_ip_success(use_ip, remain_day);
                                } else {
                                    callbacks.getBroadcastItem(i).use_ip_success(use_ip, limit_time);
                                }
                            }
                        } catch (RemoteException remoteException) {
                            remoteException.printStackTrace();
                        } finally {
                            callbacks.finishBroadcast();
                        }
                    }
                    break;
                case MANAGE_VIEW_MESSAGE:
                    String message = (String) msg.obj;
                    synchronized (callbacks) {
                        final int N = callbacks.beginBroadcast();
                        try {
                            for (int i = 0; i < N; i++) {
                                callbacks.getBroadcastItem(i).view_message(message);
                            }
                        } catch (RemoteException remoteException) {
                            remoteException.printStackTrace();
                        } finally {
                            callbacks.finishBroadcast();
                        }
                    }
                    break;
                case MANAGE_IP_ANOTHER_USE:
                    HashMap another_map = (HashMap) msg.obj;
                    // This local variable shadows the field of the same name, so the session's own
                    // current_use_ip is not changed by this event. Only the matching entry gets
                    // status 0 and the other computer's name.
                    String current_use_ip = another_map.get("ip").toString();
                    String computer = another_map.get("computer").toString();

                    for (Object obj : manage_client_ip_list) {
                        HashMap map_obj = (HashMap) obj;
                        long iplong = Long.parseLong(map_obj.get("ip").toString());
                        String ip = Util.long2ip(iplong);
                        if (ip.equalsIgnoreCase(current_use_ip)) {
                            map_obj.put("status", 0);
                            map_obj.put("computer", computer);
                            break;
                        }
                    }

                    synchronized (callbacks) {
                        final int N = callbacks.beginBroadcast();
                        try {
                            for (int i = 0; i < N; i++) {
                                callbacks.getBroadcastItem(i).another_use(current_use_ip, computer);
                            }
                        } catch (RemoteException remoteException) {
                            remoteException.printStackTrace();
                        } finally {
                            callbacks.finishBroadcast();
                        }
                    }
                    break;
                case MANAGE_DISABLE_IP:
                    // Sets the matching entry to status 0 with the reported computer. Non-dynamic
                    // accounts only pick IPs with status 1 or 2, so this IP is skipped until it is
                    // enabled again.
                    HashMap use_map = (HashMap) msg.obj;
                    String disable_ip = use_map.get("ip").toString();
                    String computer2 = use_map.get("computer").toString();
                    for (Object obj : manage_client_ip_list) {
                        HashMap map_obj = (HashMap) obj;
                        long iplong = Long.parseLong(map_obj.get("ip").toString());
                        String ip = Util.long2ip(iplong);
                        if (ip.equalsIgnoreCase(disable_ip)) {
                            map_obj.put("status", 0);
                            map_obj.put("computer", computer2);
                            break;
                        }
                    }

                    synchronized (callbacks) {
                        final int N = callbacks.beginBroadcast();
                        try {
                            for (int i = 0; i < N; i++) {
                                callbacks.getBroadcastItem(i).ip_disable(disable_ip, computer2);
                            }
                        } catch (RemoteException remoteException) {
                            remoteException.printStackTrace();
                        } finally {
                            callbacks.finishBroadcast();
                        }
                    }
                    break;
                case MANAGE_ENABLE_IP:
                    // Sets the matching entry back to status 1 with no computer, which makes it
                    // usable again, and tells every client.
                    String enable_ip = (String) msg.obj;
                    for (Object obj : manage_client_ip_list) {
                        HashMap map_obj = (HashMap) obj;
                        long iplong = Long.parseLong(map_obj.get("ip").toString());
                        String ip = Util.long2ip(iplong);
                        if (ip.equalsIgnoreCase(enable_ip)) {
                            map_obj.put("status", 1);
                            map_obj.put("computer", "");
                            break;
                        }
                    }

                    synchronized (callbacks) {
                        final int N = callbacks.beginBroadcast();
                        try {
                            for (int i = 0; i < N; i++) {
                                callbacks.getBroadcastItem(i).ip_enable(enable_ip);
                            }
                        } catch (RemoteException remoteException) {
                            remoteException.printStackTrace();
                        } finally {
                            callbacks.finishBroadcast();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * "NOACTION" means the settings collected since the last openTun are the same as the open
     * tunnel. Otherwise "OPEN_BEFORE_CLOSE" tells the caller to open a new tunnel before closing
     * the old one.
     */
    public String getTunReopenStatus() {

        String currentConfiguration = getTunConfigString();
        if (currentConfiguration.equals(mLastTunCfg))
            return "NOACTION";
        else {
            return "OPEN_BEFORE_CLOSE";
        }
    }

    /**
     * Sets the state to waiting for user input and shows the prompt text in the notification.
     * updateState ignores this level, so this call is what makes the prompt visible.
     */
    public void requestInputFromUser(int resid, String logmessage) {
        VpnStatus.updateStateString("NEED", "need " + logmessage, resid, ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
        showNotification(getString(resid), getString(resid), NOTIFICATION_CHANNEL_BG_ID, 0, ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
    }

    @Override
    public void setConnectedVPN(String uuid) {

    }
}
