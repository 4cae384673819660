/*
 * Holds one connection's settings in public fields and writes them out as an OpenVPN client
 * configuration. The server, a fixed UDP port and the tunnel options go into the config text, but
 * the username and password never do: OpenVPN is told to ask for them over a Unix management
 * socket in the app's cache dir, named by MANAGEMENT_SOCKET.
 */
package com.beldanix.coolip;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

/**
 * One connection: the server, the VPN account and which apps use the tunnel.
 */
public class VpnProfile {
    public static final String MANAGEMENT_SOCKET = "mgmtsocket";
    private static final int SERVER_PORT = 1194;

    public String mName;
    public String mUsername;
    public String mPassword;
    public String mServerName;
    public boolean mAllowLocalLAN = false;
    public HashSet<String> mAllowedAppsVpn = new HashSet<>();
    public boolean mAllowedAppsVpnAreDisallowed = true;
    /**
     * A new random id for each instance; nothing shown stores it, so it stays the same only for
     * this object's lifetime.
     */
    private final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String name, String username, String password, String server) {
        mName = name;
        mUsername = username;
        mPassword = password;
        mServerName = server;
    }

    public String getUUIDString() {
        // Locale.ENGLISH keeps the lowercasing independent of the device language.
        return mUuid.toString().toLowerCase(Locale.ENGLISH);
    }

    /**
     * Writes the client config to the OpenVPN process and closes the stream. The credentials are
     * asked for over the management socket in the cache dir.
     */
    public void writeConfigFileOutput(Context context, OutputStream out) throws IOException {
        String socket = context.getCacheDir().getAbsolutePath() + "/" + MANAGEMENT_SOCKET;
        // Closing the writer also closes out, so the reading process sees the end of the config.
        try (Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
            w.write("client\n");
            w.write("dev tun\n");
            w.write("proto udp\n");
            w.write("remote " + mServerName + " " + SERVER_PORT + "\n");
            w.write("nobind\n");
            w.write("persist-tun\n");
            // auth-user-pass with no file, plus management-query-passwords, makes OpenVPN request
            // the credentials through the management socket; management-hold keeps it waiting
            // until the management client releases it.
            w.write("auth-user-pass\n");
            w.write("management " + socket + " unix\n");
            w.write("management-client\n");
            w.write("management-query-passwords\n");
            w.write("management-hold\n");
            w.write("verb 3\n");
        }
    }
}
