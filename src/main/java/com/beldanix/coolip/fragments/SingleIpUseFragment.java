/*
 * Shows the state of a single-IP VPN session: the current IP, the product name, the remaining days
 * and the elapsed connection time. The fragment binds to OpenVPNService in onStart and unbinds in
 * onStop. Once bound, it registers mCallback and, if a VPN is already up, fills the views from the
 * service. After that, the service pushes events through mCallback, whose success and message
 * handlers update views and show toasts on the UI thread. The logout button asks the service to
 * stop the VPN.
 */
package com.beldanix.coolip.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beldanix.coolip.core.IOpenVPNServiceInternal;
import com.beldanix.coolip.core.IOpenVPNServiceInternalCallback;
import com.beldanix.coolip.core.OpenVPNService;
import com.beldanix.coolip.databinding.FragmentSingleIpUseBinding;

import java.util.List;

public class SingleIpUseFragment extends BaseFragment<FragmentSingleIpUseBinding> {

    /**
     * Set from the binder in onServiceConnected and cleared in onServiceDisconnected; it is null
     * until binding completes.
     */
    private IOpenVPNServiceInternal mService;
    private TextView current_service_type=null;
    private TextView current_vpn_start_time=null;
    /**
     * Last IP reported by the service; it is set to empty when the service reports the session as
     * closed.
     */
    private String current_use_ip="";
    private ListView ip_list = null;

    @Override
    protected FragmentSingleIpUseBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        return FragmentSingleIpUseBinding.inflate(inflater, container, false);
    }

    @Override
    public void  onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(getActivity().getApplicationContext(), OpenVPNService.class);
        intent.setAction("com.beldanix.coolip.START_SERVICE");
        // BIND_AUTO_CREATE creates the service if needed. The connection result arrives later in
        // mConnection, so no views are filled here.
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The callback is unregistered before unbinding so the service stops calling into this
        // fragment; this pairs with the bind made in onStart.
        if (mService != null) {
            try {
                mService.unregisterCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        getActivity().unbindService(mConnection);
    }

    /**
     * Receives the service interface when the service gets connected or disconnected
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the raw binder in the AIDL proxy. Every call on it can throw RemoteException,
            // which the catch below handles.
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);
            try { // Service ready -> register mCallback
                mService.registerCallback(mCallback);
                if (mService != null) {
                    if (mService.isVPNConnected()) {
                        // VPN is connected -> update the views
                        current_use_ip = mService.getCurrentUseIP();
                        if ( (current_use_ip != null) && (!current_use_ip.isEmpty())) {
                            binding.currentIpView.setText(current_use_ip);
                        }
                        int remain_day = mService.getCurrentRemainDay();
                        // A negative day count leaves the label untouched. A count of 0 shows a
                        // "today" label, and, for example, 3 shows "3" followed by the days-left
                        // suffix.
                        if (remain_day >= 0) {
                            if (remain_day == 0) {
                                binding.remainDay.setText("오늘");
                            } else {
                                binding.remainDay.setText(String.valueOf(remain_day) + "일 남음");
                            }
                        }
                        binding.serviceType.setText(mService.getProductName());

                        // Chronometer counts from its base against SystemClock.elapsedRealtime, so
                        // the value returned by the service is used as that starting point.
                        binding.connectedTimeView.setBase(mService.getVpnElapseTime());
                        binding.connectedTimeView.start();

                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                mService.unregisterCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mService = null;
        }
    };
    /**
     * This defines the mCallback, which is called by the Service
     * reacts to actions out of the Service and updates the GUI
     */
    IOpenVPNServiceInternalCallback mCallback = new IOpenVPNServiceInternalCallback.Stub()
    {
        @Override
        public void setIPList(List ips) throws RemoteException {
            // 싱글 아이피라 IP 리스트는 사용하지 않는다.
        }

        @Override
        public void manageClosed() throws RemoteException {
            // VPN이 끊어진 경우 현재 사용중인 IP를 비운다.
            if (getActivity() == null) {
                return;
            }
            current_use_ip = "";

        }

        @Override
        public void use_ip_success(final String usingIP, long expire_time) throws RemoteException {
            // 아이피가 연결이 성공한 경우 현재 사용중인 IP를 업데이트 한다.
            if (getActivity() == null) {
                return;
            }
            String msg = usingIP+"로 변경 하였습니다.";
            // An empty IP is ignored. Otherwise the view updates are posted to the UI thread,
            // since views cannot be touched from the binder thread.
            if (!usingIP.isEmpty()) {
                current_use_ip = usingIP;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 현재 사용중인 아이피를 업데이트 한다.
                        binding.currentIpView.setText(current_use_ip);

                        try {
                            // The product name and remaining days are re-read from the service
                            // after the IP changes, using the same day rules as
                            // onServiceConnected.
                            binding.serviceType.setText(mService.getProductName());
                            int remain_day = mService.getCurrentRemainDay();
                            if (remain_day >= 0) {
                                if (remain_day == 0) {
                                    binding.remainDay.setText("오늘");
                                } else {
                                    binding.remainDay.setText(String.valueOf(remain_day) + "일 남음");
                                }
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        // The toast text was built before posting, combining the new IP with a
                        // fixed changed-to message.
                        Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        @Override
        public void ip_disable(String usingIP, final String message) throws RemoteException {

        }

        @Override
        public void ip_enable(String usingIP) throws RemoteException {

        }

        @Override
        public void view_message(final String resMessage) throws RemoteException {
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                // Shows any message the service sends as a short toast, using the application
                // context.
                @Override
                public void run() {
                    Toast.makeText(getActivity().getApplicationContext(), resMessage, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void another_use(String connectedIP, String message) throws RemoteException {
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the connection is made, or after the service died, mService is null.
                if (mService != null) {
                    try {
                        // Only asks the service to stop the VPN; this handler itself updates no
                        // view.
                        mService.stopVPN(false);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
