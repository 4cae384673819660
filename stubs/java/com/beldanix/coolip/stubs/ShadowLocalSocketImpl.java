/*
 * Stand-in for Android's UNIX-domain LocalSocketImpl (Robolectric's throws "socket not created"),
 * backed by the JDK's UNIX-domain channels. It cannot pass file descriptors. A socket path over
 * the 107-byte limit is mapped to a short one under /tmp by the rule in shortPath, which the
 * OpenVPN stand-in applies too.
 */
package com.beldanix.coolip.stubs;

import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.ClassName;
import org.robolectric.shadow.api.Shadow;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    private static final Map<FileDescriptor, ServerSocketChannel> BOUND = new ConcurrentHashMap<>();
    private static final Map<FileDescriptor, LocalSocketAddress> ADDRESSES = new ConcurrentHashMap<>();

    private FileDescriptor fd;
    private ServerSocketChannel server;
    private SocketChannel channel;
    private InputStream in;
    private OutputStream out;

    /** Paths too long for a UNIX socket become /tmp/coolip-<first 16 hex of their MD5>.sock. */
    public static String shortPath(String path) {
        if (path.getBytes(StandardCharsets.UTF_8).length <= 100)
            return path;
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(path.getBytes(StandardCharsets.UTF_8));
            String hex = String.format("%032x", new BigInteger(1, md5));
            return "/tmp/coolip-" + hex.substring(0, 16) + ".sock";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void __constructor__(FileDescriptor fd) {
        this.fd = fd;
    }

    @Implementation
    public void create(int sockType) {
        if (fd == null)
            fd = new FileDescriptor();
    }

    @Implementation
    public void bind(LocalSocketAddress endpoint) throws IOException {
        if (fd == null)
            fd = new FileDescriptor();
        // Every name is taken as a file path in this stub, whatever its namespace; on Android an
        // abstract-namespace name creates no file.
        Path path = Path.of(shortPath(endpoint.getName()));
        Files.deleteIfExists(path);
        ServerSocketChannel ch = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        ch.bind(UnixDomainSocketAddress.of(path));
        BOUND.put(fd, ch);
        ADDRESSES.put(fd, endpoint);
    }

    @Implementation
    protected void listen(int backlog) throws IOException {
        server = BOUND.get(fd);
        if (server == null)
            throw new IOException("socket not bound");
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object s) throws IOException {
        SocketChannel accepted = server.accept();
        ShadowLocalSocketImpl other = Shadow.extract(s);
        other.fd = new FileDescriptor();
        other.channel = accepted;
    }

    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        channel = SocketChannel.open(UnixDomainSocketAddress.of(shortPath(address.getName())));
    }

    @Implementation
    protected synchronized InputStream getInputStream() throws IOException {
        if (channel == null)
            throw new IOException("socket not connected");
        if (in == null)
            in = Channels.newInputStream(channel);
        return in;
    }

    @Implementation
    protected synchronized OutputStream getOutputStream() throws IOException {
        if (channel == null)
            throw new IOException("socket not connected");
        if (out == null)
            out = Channels.newOutputStream(channel);
        return out;
    }

    @Implementation
    protected int available() {
        // Always 0 in this stub; Android reports how many bytes can be read without blocking.
        return 0;
    }

    @Implementation
    public void close() throws IOException {
        if (channel != null)
            channel.close();
        if (server != null)
            server.close();
        if (fd != null) {
            ServerSocketChannel bound = BOUND.remove(fd);
            if (bound != null)
                bound.close();
            ADDRESSES.remove(fd);
        }
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        if (channel != null)
            channel.shutdownInput();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        if (channel != null)
            channel.shutdownOutput();
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return fd;
    }

    @Implementation
    public Object getOption(int optID) {
        // Every option reads as 0 here and setOption stores nothing; Android gets and sets the
        // socket's real options.
        return 0;
    }

    @Implementation
    public void setOption(int optID, Object value) {
    }

    @Implementation
    public void setFileDescriptorsForSend(FileDescriptor[] fds) {
    }

    @Implementation
    public FileDescriptor[] getAncillaryFileDescriptors() {
        // Always null here; Android returns the descriptors received with the last read, if any.
        return null;
    }

    @Implementation
    public LocalSocketAddress getSockAddress() {
        return fd == null ? null : ADDRESSES.get(fd);
    }
}
