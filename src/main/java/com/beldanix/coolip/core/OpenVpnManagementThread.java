/*
 * Runs the app's side of OpenVPN's management interface over a Unix-domain socket in the cache
 * dir. openManagementInterface must be called first to bind the listener. run then accepts the
 * process's connection, turns on state and byte-count messages and handles each line the process
 * sends. Lines starting with ">" are dispatched to logging, state, byte counts, credential replies
 * or NEED-OK requests, through which tun settings and descriptors pass between the process and
 * OpenVPNService. pause, resume and networkChange steer restarts with hold and SIGUSR1. All writes
 * go through the synchronized managementCommand, which returns false once the socket is gone.
 */
package com.beldanix.coolip.core;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;

import com.beldanix.coolip.R;
import com.beldanix.coolip.VpnProfile;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Speaks OpenVPN's management protocol with the process: its states, byte counts, credential
 * requests and the tun settings that it asks the service to confirm.
 */
public class OpenVpnManagementThread implements Runnable, OpenVPNManagement {
    private final VpnProfile mProfile;
    private final OpenVPNService mOpenVPNService;
    private LocalSocket mServerSocketLocal;
    private LocalServerSocket mServerSocket;
    private LocalSocket mSocket;
    /**
     * Set when a HOLD arrives while paused; resume then sends the hold release the process is
     * waiting for.
     */
    private boolean mWaitingForRelease = false;
    private boolean mPaused = false;
    /**
     * Decides the state shown while held: noNetwork gives LEVEL_NONETWORK, the other reasons
     * LEVEL_VPNPAUSED.
     */
    private pauseReason mLastPauseReason = pauseReason.noNetwork;

    public OpenVpnManagementThread(VpnProfile profile, OpenVPNService openVpnService) {
        mProfile = profile;
        mOpenVPNService = openVpnService;
    }

    /**
     * Listens on the socket that the config names; false when it cannot be opened.
     */
    public boolean openManagementInterface(Context c) {
        String socketName = c.getCacheDir().getAbsolutePath() + "/" + VpnProfile.MANAGEMENT_SOCKET;
        // Binding fails on a path that already exists, so a leftover socket file is removed first.
        new java.io.File(socketName).delete();
        // Kept until the accept: its finalizer would close the descriptor that the server uses.
        mServerSocketLocal = new LocalSocket();
        try {
            mServerSocketLocal.bind(new LocalSocketAddress(socketName, LocalSocketAddress.Namespace.FILESYSTEM));
            // The server socket wraps the descriptor bound to a filesystem path; a
            // LocalServerSocket built from a name would use the abstract namespace instead.
            mServerSocket = new LocalServerSocket(mServerSocketLocal.getFileDescriptor());
            return true;
        } catch (IOException e) {
            VpnStatus.logException(e);
            return false;
        }
    }

    @Override
    public void run() {
        try {
            // The process connects once; only one client is served.
            mSocket = mServerSocket.accept();
            // Once connected, the listener and the socket that backs it are closed; only mSocket
            // stays open.
            mServerSocket.close();
            mServerSocketLocal.close();
            managementCommand("state on\n");
            // Asks for a >BYTECOUNT line every 2 seconds.
            managementCommand("bytecount " + 2 + "\n");
            BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; )
                processLine(line);
        } catch (IOException e) {
            // After a successful accept, a read error means the connection ended, which is not
            // logged.
            if (mSocket == null)
                VpnStatus.logException(e);
        }
        // Cleared under the lock, so managementCommand and sendTunFD see either the open socket or
        // null.
        synchronized (this) {
            mSocket = null;
        }
    }

    /**
     * Synchronized so that commands from this thread and from pause, resume or stop callers don't
     * mix their bytes. Returns false when not connected or when the write fails.
     */
    synchronized boolean managementCommand(String cmd) {
        if (mSocket == null)
            return false;
        try {
            OutputStream out = mSocket.getOutputStream();
            out.write(cmd.getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    void processLine(String line) {
        // Lines without ">" are replies to commands, such as SUCCESS:; of these only ERROR: lines
        // are logged.
        if (!line.startsWith(">")) {
            if (line.startsWith("ERROR:"))
                VpnStatus.logWarning("OpenVPN management: " + line);
            return;
        }
        int colon = line.indexOf(':');
        if (colon < 0)
            return;
        // Example: ">BYTECOUNT:1024,2048" gives command BYTECOUNT and argument "1024,2048", which
        // becomes 1024 bytes in and 2048 out.
        String command = line.substring(1, colon);
        String argument = line.substring(colon + 1);
        switch (command) {
            case "INFO":
            case "LOG":
                VpnStatus.logInfo(argument);
                break;
            case "FATAL":
                VpnStatus.logError(argument);
                break;
            case "HOLD":
                // While paused, the hold is kept and only remembered; otherwise it is released at
                // once so the connection carries on.
                if (mPaused) {
                    mWaitingForRelease = true;
                    // NONETWORK, USERPAUSE or SCREENOFF
                    VpnStatus.updateStateString(mLastPauseReason.name().toUpperCase(Locale.ENGLISH), "", 0,
                            mLastPauseReason == pauseReason.noNetwork ? ConnectionStatus.LEVEL_NONETWORK : ConnectionStatus.LEVEL_VPNPAUSED);
                } else {
                    managementCommand("hold release\n");
                }
                break;
            case "STATE":
                processState(argument);
                break;
            case "BYTECOUNT":
                String[] counts = argument.split(",");
                VpnStatus.updateByteCount(Long.parseLong(counts[0]), Long.parseLong(counts[1]));
                break;
            case "PASSWORD":
                processPassword(argument);
                break;
            case "NEED-OK":
                processNeedCommand(argument);
                break;
            default:
                break;
        }
    }

    /** ">STATE:time,NAME,detail,..." */
    private void processState(String argument) {
        // The limit of 4 keeps commas in later fields together. parts[1] is the state name that
        // VpnStatus.getLevel maps, and parts[2] is its detail.
        String[] parts = argument.split(",", 4);
        if (parts.length < 2)
            return;
        VpnStatus.updateStateString(parts[1], parts.length > 2 ? parts[2] : "");
    }

    private void processPassword(String argument) {
        // A rejected login arrives as "Verification Failed: ..." and is shown as the AUTH_FAILED
        // state with that text.
        if (argument.startsWith("Verification Failed")) {
            VpnStatus.updateStateString("AUTH_FAILED", argument);
            return;
        }
        // The requested type sits between the first two single quotes: "Need 'Auth'
        // username/password" yields Auth.
        int start = argument.indexOf('\'');
        int end = argument.indexOf('\'', start + 1);
        if (start < 0 || end < 0)
            return;
        String needed = argument.substring(start + 1, end);
        // Only Auth is answered, from the profile's stored username and password; any other type
        // is passed to OpenVPNService.requestInputFromUser.
        if (needed.equals("Auth")) {
            managementCommand(String.format("username '%s' %s\n", needed, escape(mProfile.mUsername)));
            managementCommand(String.format("password '%s' %s\n", needed, escape(mProfile.mPassword)));
        } else {
            mOpenVPNService.requestInputFromUser(R.string.password_needed, needed);
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped; the other order would double the
     * backslashes just added. Example: a"b\c becomes "a\"b\\c".
     */
    static String escape(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** ">NEED-OK:Need 'TYPE' confirmation MSG:extra" */
    private void processNeedCommand(String argument) {
        int start = argument.indexOf('\'');
        int end = argument.indexOf('\'', start + 1);
        String needed = argument.substring(start + 1, end);
        int msg = argument.indexOf("MSG:");
        String extra = msg < 0 ? "" : argument.substring(msg + 4);
        // Each handled request is answered with ok unless its case sets another word.
        String status = "ok";
        String[] args = extra.split(" ");
        switch (needed) {
            case "PROTECTFD":
                // The process sends its socket descriptors along with this request, and they are
                // read from the socket's ancillary data.
                protectFileDescriptors();
                break;
            case "DNSSERVER":
            case "DNS6SERVER":
                mOpenVPNService.addDNS(extra);
                break;
            case "DNSDOMAIN":
                mOpenVPNService.setDomain(extra);
                break;
            case "ROUTE":
                // Three space-separated values, plus an optional fourth that is passed as null
                // when absent.
                mOpenVPNService.addRoute(args[0], args[1], args[2], args.length > 3 ? args[3] : null);
                break;
            case "ROUTE6":
                mOpenVPNService.addRoutev6(args[0], args.length > 1 ? args[1] : null);
                break;
            case "IFCONFIG":
                mOpenVPNService.setLocalIP(args[0], args[1], Integer.parseInt(args[2]), args[3]);
                break;
            case "IFCONFIG6":
                mOpenVPNService.setLocalIPv6(args[0]);
                break;
            case "PERSIST_TUN_ACTION":
                // The service supplies the reply word in place of ok.
                status = mOpenVPNService.getTunReopenStatus();
                break;
            case "OPENTUN":
                // sendTunFD sends its own needok with the descriptor attached, so the reply below
                // is skipped on success.
                if (sendTunFD())
                    return;
                status = "cancel";
                break;
            default:
                VpnStatus.logError("Unknown need command " + argument);
                // Unknown requests get no needok reply.
                return;
        }
        managementCommand(String.format(Locale.ENGLISH, "needok '%s' %s\n", needed, status));
    }

    /** Hands the tun descriptor to the process with the confirmation. */
    private boolean sendTunFD() {
        ParcelFileDescriptor pfd = mOpenVPNService.openTun();
        // No tun descriptor means the request is answered with cancel.
        if (pfd == null)
            return false;
        try {
            // The descriptor goes with the next write only. Holding the lock keeps other commands
            // from carrying it, and clearing it afterwards stops later writes from sending it
            // again.
            synchronized (this) {
                if (mSocket == null)
                    return false;
                mSocket.setFileDescriptorsForSend(new FileDescriptor[]{pfd.getFileDescriptor()});
                managementCommand("needok 'OPENTUN' ok\n");
                mSocket.setFileDescriptorsForSend(null);
            }
            // Sending over the socket gives the process its own copy of the descriptor, so the
            // app's copy is closed.
            pfd.close();
            return true;
        } catch (IOException e) {
            VpnStatus.logException("Could not send the tun descriptor", e);
            return false;
        }
    }

    /** Keeps the process's own sockets out of the tunnel. */
    private void protectFileDescriptors() {
        try {
            FileDescriptor[] fds = mSocket.getAncillaryFileDescriptors();
            if (fds == null)
                return;
            // getInt$ is a hidden method of Android's FileDescriptor that returns the raw
            // descriptor number that protect takes.
            Method getInt = FileDescriptor.class.getDeclaredMethod("getInt$");
            for (FileDescriptor fd : fds) {
                int fdint = (Integer) getInt.invoke(fd);
                if (!mOpenVPNService.protect(fdint))
                    VpnStatus.logWarning("Could not protect VPN socket");
            }
        } catch (Exception e) {
            // Reflection and other errors are logged, not thrown, so the request still gets its ok
            // reply.
            VpnStatus.logException("Could not protect VPN socket", e);
        }
    }

    @Override
    public void pause(pauseReason reason) {
        mLastPauseReason = reason;
        mPaused = true;
        // hold on makes the restart that SIGUSR1 triggers stop at a HOLD, which processLine keeps
        // while paused.
        managementCommand("hold on\n");
        managementCommand("signal SIGUSR1\n");
    }

    @Override
    public void resume() {
        mPaused = false;
        if (mWaitingForRelease) {
            mWaitingForRelease = false;
            managementCommand("hold release\n");
        }
    }

    @Override
    public void networkChange() {
        // While paused the process is already held, so a network change sends nothing.
        if (!mPaused)
            managementCommand("signal SIGUSR1\n");
    }

    @Override
    public boolean stopVPN(boolean replaceConnection) {
        // Returns true only if the SIGINT command could be written.
        return managementCommand("signal SIGINT\n");
    }
}
