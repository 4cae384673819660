/*
 * Holds an IPv4 address with a prefix length, taken from a dotted netmask or given directly, and
 * prints it as address/len. getInt turns dotted text into a 32-bit value used both to parse the
 * netmask and by normalise, which clears the host bits.
 */
package com.beldanix.coolip.core;

import java.util.Locale;

class CIDRIP {
    public CIDRIP(String ip, String netmask) {
        mIp = ip;
        int cidr = 0;
        long mask = getInt(netmask)+0x100000000L;
        while((mask&0x1) == 0) {
            cidr++;
            mask >>= 1;
        }
        if (mask != (0x1FFFFFFFFL>>cidr)) {
            len = 32;
        } else {
            len = 32 - cidr;
        }
    }

    public CIDRIP(String ip, int len) {
        this.len = len;
        mIp = ip;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%s/%d", mIp, len);
    }

    public boolean normalise() {

        long ip = getInt(mIp);

        long start = ip & (0xFFFFFFFFL << (32 - len));
        if (start != ip) {
            mIp = String.format(Locale.US, "%d.%d.%d.%d",
                    (start & 0xFF000000) >> 24, (start & 0x00FF0000) >> 16,
                    (start & 0x0000FF00) >> 8, start & 0x000000FF);
            return true;
        } else {
            return false;
        }

    }

    static long getInt(String str) {
        // The text must have four numeric dot-separated parts: fewer throw
        // ArrayIndexOutOfBoundsException and non-numbers throw NumberFormatException; the first
        // part is parsed as long so shifting it by 24 cannot go negative.
        String s[] = str.split("\\.");
        long l = (Long.parseLong(s[0]) << 24) + (Integer.parseInt(s[1]) << 16)
                + (Integer.parseInt(s[2]) << 8) + Integer.parseInt(s[3]);
        return l;
    }

    public long getInt() {
        return getInt(mIp);
    }

    String mIp;
    int len;
}
