/*
 * Turns a set of IPv4 and IPv6 networks, each marked included or excluded, into a list of included
 * networks only, from which routes can be built. Each IpAddress keeps its network as a BigInteger
 * with the host bits cleared, plus a prefix length, so range tests become comparisons of first and
 * last addresses. addIP and addIPv6 fill one sorted set. getPositiveIPList cuts every excluded
 * network that is at least as specific out of each included one by halving. It then drops results
 * that an earlier kept network already covers.
 */
package com.beldanix.coolip.core;

import android.net.IpPrefix;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Included and excluded networks of one address family. The most specific network decides
 * whether an address goes through the tunnel.
 */
public class NetworkSpace {

    public static class IpAddress implements Comparable<IpAddress> {
        private final BigInteger netAddress;
        /**
         * Prefix length, 0 to 32 for IPv4 and 0 to 128 for IPv6.
         */
        public int networkMask;
        private final boolean included;
        private final boolean isV4;

        public IpAddress(CIDRIP ip, boolean include) {
            this(BigInteger.valueOf(ip.getInt()), ip.len, include, true);
        }

        public IpAddress(Inet6Address address, int mask, boolean include) {
            this(new BigInteger(1, address.getAddress()), mask, include, false);
        }

        IpAddress(BigInteger address, int mask, boolean include, boolean v4) {
            networkMask = mask;
            included = include;
            isV4 = v4;
            // The host bits are cleared, so the address is the network's first.
            int bits = v4 ? 32 : 128;
            BigInteger hostMask = BigInteger.ONE.shiftLeft(bits - mask).subtract(BigInteger.ONE);
            netAddress = address.andNot(hostMask);
        }

        private int bits() {
            return isV4 ? 32 : 128;
        }

        BigInteger getFirstAddress() {
            return netAddress;
        }

        BigInteger getLastAddress() {
            return netAddress.add(BigInteger.ONE.shiftLeft(bits() - networkMask)).subtract(BigInteger.ONE);
        }

        boolean overlaps(IpAddress other) {
            // Two ranges overlap when each starts no later than the other ends; networks of
            // different families never overlap.
            return isV4 == other.isV4 && getFirstAddress().compareTo(other.getLastAddress()) <= 0
                    && other.getFirstAddress().compareTo(getLastAddress()) <= 0;
        }

        public boolean containsNet(IpAddress network) {
            return isV4 == network.isV4 && getFirstAddress().compareTo(network.getFirstAddress()) <= 0
                    && getLastAddress().compareTo(network.getLastAddress()) >= 0;
        }

        /** The two halves of this network. */
        IpAddress[] split() {
            IpAddress low = new IpAddress(netAddress, networkMask + 1, included, isV4);
            IpAddress high = new IpAddress(netAddress.add(BigInteger.ONE.shiftLeft(bits() - networkMask - 1)),
                    networkMask + 1, included, isV4);
            return new IpAddress[]{low, high};
        }

        public String getIPv4Address() {
            long ip = netAddress.longValue();
            return String.format(Locale.US, "%d.%d.%d.%d", (ip >> 24) & 0xff, (ip >> 16) & 0xff, (ip >> 8) & 0xff, ip & 0xff);
        }

        public String getIPv6Address() {
            try {
                return InetAddress.getByAddress(toBytes()).getHostAddress();
            } catch (UnknownHostException e) {
                throw new IllegalStateException(e);
            }
        }

        private byte[] toBytes() {
            byte[] raw = netAddress.toByteArray();
            byte[] out = new byte[bits() / 8];
            int copy = Math.min(raw.length, out.length);
            System.arraycopy(raw, raw.length - copy, out, out.length - copy, copy);
            return out;
        }

        public IpPrefix getPrefix() throws UnknownHostException {
            return new IpPrefix(InetAddress.getByAddress(toBytes()), networkMask);
        }

        @Override
        public int compareTo(IpAddress other) {
            // IPv4 sorts before IPv6. Within a family the order is by first address, then shorter
            // prefix first, so a network comes before the networks inside it that start at the
            // same address. The included flag only breaks the last tie.
            if (isV4 != other.isV4)
                return isV4 ? -1 : 1;
            int c = getFirstAddress().compareTo(other.getFirstAddress());
            if (c != 0)
                return c;
            c = Integer.compare(networkMask, other.networkMask);
            if (c != 0)
                return c;
            return Boolean.compare(included, other.included);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof IpAddress && compareTo((IpAddress) o) == 0;
        }

        @Override
        public int hashCode() {
            return netAddress.hashCode() * 31 + networkMask;
        }

        @Override
        public String toString() {
            return (isV4 ? getIPv4Address() : getIPv6Address()) + "/" + networkMask;
        }
    }

    /**
     * Ordered and deduplicated by compareTo: the same network added twice with the same flag is
     * kept once, but added as both included and excluded it is kept twice.
     */
    private final TreeSet<IpAddress> mIpAddresses = new TreeSet<>();

    void addIP(CIDRIP cidrIp, boolean include) {
        mIpAddresses.add(new IpAddress(cidrIp, include));
    }

    void addIPv6(Inet6Address address, int mask, boolean included) {
        mIpAddresses.add(new IpAddress(address, mask, included));
    }

    public void clear() {
        mIpAddresses.clear();
    }

    public Collection<IpAddress> getNetworks(boolean included) {
        List<IpAddress> nets = new ArrayList<>();
        for (IpAddress ip : mIpAddresses)
            if (ip.included == included)
                nets.add(ip);
        return nets;
    }

    /**
     * The included networks less the excluded ones that are at least as specific, split into
     * networks; a network inside another one of the list is left out.
     */
    public Collection<IpAddress> getPositiveIPList() {
        Collection<IpAddress> excluded = getNetworks(false);
        TreeSet<IpAddress> positive = new TreeSet<>();
        for (IpAddress net : getNetworks(true))
            subtract(net, excluded, positive);
        List<IpAddress> result = new ArrayList<>();
        IpAddress last = null;
        for (IpAddress net : positive) {
            if (last != null && last.containsNet(net))
                continue;
            result.add(net);
            last = net;
        }
        return result;
    }

    private static void subtract(IpAddress net, Collection<IpAddress> excluded, Collection<IpAddress> out) {
        boolean overlapped = false;
        for (IpAddress ex : excluded) {
            // An excluded network with a shorter prefix is less specific, so net's own inclusion
            // wins over it.
            if (ex.networkMask < net.networkMask || !ex.overlaps(net))
                continue;
            if (ex.containsNet(net))
                return;
            overlapped = true;
        }
        if (!overlapped) {
            out.add(net);
            return;
        }
        for (IpAddress half : net.split())
            subtract(half, excluded, out);
    }
}
