/*
 * Keeps three pause causes, a lost network, the user and a quiet screen-off period, as separate
 * flags, and asks the OpenVPN management object to pause with the matching reason when one starts.
 * Resuming always goes through resumeIfAllowed, which calls resume only when none of the three is
 * set. Connectivity and screen broadcasts arrive through onReceive; byte counts arrive through
 * updateByteCount, which records timestamped totals that checkScreenPause reads while the screen
 * is off.
 */
package com.beldanix.coolip.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.LinkedList;

/**
 * Pauses the VPN while there is no network, while the user asks, or while the screen is off and
 * little traffic flows; resumes it when all of these are over.
 */
public class DeviceStateReceiver extends BroadcastReceiver implements VpnStatus.ByteCountListener {
    // Less than this many bytes in the last minute counts as little traffic.
    static final long TRAFFIC_LIMIT = 64 * 1024;
    static final long TRAFFIC_WINDOW_MS = 60 * 1000;

    private final OpenVPNManagement mManagement;
    private boolean networkLost = false;
    private boolean userPaused = false;
    private boolean screenOff = false;
    private boolean screenPaused = false;
    /**
     * Type and extra info of the last connected network; a switch between two connected networks
     * is reported as a network change, not a pause.
     */
    private String lastNetwork = null;
    /**
     * Pairs of time in ms and in+out byte total, oldest first, read and changed only under its own
     * lock.
     */
    private final LinkedList<long[]> trafficdata = new LinkedList<>();

    public DeviceStateReceiver(OpenVPNManagement management) {
        mManagement = management;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            networkStateChange(context);
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            // Screen off checks the traffic already recorded; each later byte count repeats the
            // check while the screen stays off.
            screenOff = true;
            checkScreenPause(System.currentTimeMillis());
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            screenOff = false;
            // Screen on resumes only when the screen caused the pause.
            if (screenPaused) {
                screenPaused = false;
                resumeIfAllowed();
            }
        }
    }

    public void networkStateChange(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            String network = info.getType() + "/" + info.getExtraInfo();
            // Returning after a loss tries to resume instead of reporting a network change; the
            // first connection after start, with no last network, does neither.
            if (networkLost) {
                networkLost = false;
                resumeIfAllowed();
            } else if (lastNetwork != null && !lastNetwork.equals(network)) {
                mManagement.networkChange();
            }
            lastNetwork = network;
        } else if (!networkLost) {
            networkLost = true;
            mManagement.pause(OpenVPNManagement.pauseReason.noNetwork);
        }
    }

    public void userPause(boolean pause) {
        userPaused = pause;
        if (pause)
            mManagement.pause(OpenVPNManagement.pauseReason.userPause);
        else
            resumeIfAllowed();
    }

    private void resumeIfAllowed() {
        if (!networkLost && !userPaused && !screenPaused)
            mManagement.resume();
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        long now = System.currentTimeMillis();
        synchronized (trafficdata) {
            // Stores totals, so last minus first over the window gives the bytes moved in it.
            trafficdata.add(new long[]{now, in + out});
        }
        if (screenOff)
            checkScreenPause(now);
    }

    /** With the screen off, a minute of little traffic pauses the VPN. */
    void checkScreenPause(long now) {
        long first, last;
        synchronized (trafficdata) {
            // Drops samples while the second one is at least a minute old, keeping as base the
            // newest sample from a minute ago or earlier; if even that is newer than a minute,
            // there is less than a minute of history and nothing happens.
            while (trafficdata.size() > 1 && trafficdata.get(1)[0] <= now - TRAFFIC_WINDOW_MS)
                trafficdata.removeFirst();
            if (trafficdata.isEmpty() || trafficdata.getFirst()[0] > now - TRAFFIC_WINDOW_MS)
                return;
            first = trafficdata.getFirst()[1];
            last = trafficdata.getLast()[1];
        }
        // Example: samples at 0 s with 1000 bytes, 30 s with 1500 and 70 s with 2000; at 70 s the
        // base is the 0 s sample, and 2000 minus 1000 is under 65536, so the VPN pauses once until
        // the screen comes back on.
        if (!screenPaused && last - first < TRAFFIC_LIMIT) {
            screenPaused = true;
            mManagement.pause(OpenVPNManagement.pauseReason.screenOff);
        }
    }
}
