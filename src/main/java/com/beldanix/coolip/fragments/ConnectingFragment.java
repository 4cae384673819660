/*
 * Progress screen for a VPN connect or disconnect that can also stop the VPN. It binds
 * OpenVPNService from onStart to onStop and keeps the binder's interface in mService.
 * onViewCreated fills in the text and the button from the arguments. The stop button works only
 * while that binding is live; a click before onServiceConnected or after onStop does nothing.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.beldanix.coolip.core.IOpenVPNServiceInternal;
import com.beldanix.coolip.core.OpenVPNService;
import com.beldanix.coolip.databinding.FragmentConnectingBinding;

/**
 * Shown while a connection is made or ended: param1 is the text, param2 CONNECTING or
 * DISCONNECTING. The button stops the VPN.
 */
public class ConnectingFragment extends BaseFragment<FragmentConnectingBinding> {
    private IOpenVPNServiceInternal mService;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface turns the raw binder into the IOpenVPNServiceInternal interface that the
            // click handler calls.
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    protected FragmentConnectingBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        return FragmentConnectingBinding.inflate(inflater, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        binding.connectingText.setText(args != null ? args.getString("param1") : null);
        // Comparing from the constant keeps a missing param2 from throwing. Any value other than
        // DISCONNECTING leaves the button visible.
        boolean disconnecting = args != null && "DISCONNECTING".equals(args.getString("param2"));
        binding.disconBtn.setVisibility(disconnecting ? View.GONE : View.VISIBLE);
        binding.disconBtn.setOnClickListener(v -> {
            if (mService != null) {
                try {
                    mService.stopVPN(false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(getActivity().getApplicationContext(), OpenVPNService.class);
        // BIND_AUTO_CREATE creates the service if it is not running yet, so binding alone can
        // start it.
        intent.setAction(OpenVPNService.START_SERVICE);
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unbindService(mConnection);
        // Cleared by hand because onServiceDisconnected is not called for an explicit unbind.
        mService = null;
    }
}
