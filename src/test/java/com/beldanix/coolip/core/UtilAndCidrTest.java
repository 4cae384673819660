/*
 * Pins Util's byte-order readers, address conversion and script escaping, and CIDRIP's netmask and
 * normalise rules, each with fixed inputs and expected results.
 */
package com.beldanix.coolip.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/** The byte and address rules of Util and CIDRIP. */
public class UtilAndCidrTest {

    @Test
    public void ip2longWrittenLittleEndianGivesNetworkOrder() {
        long v = Util.ip2long("198.51.100.7");
        // Written little-endian, the ip2long int yields the address bytes in order; to_number
        // reads them back for long2ip, and an empty string gives 0.
        byte[] wire = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) v).array();
        assertArrayEquals(new byte[]{(byte) 198, 51, 100, 7}, wire);
        assertEquals("198.51.100.7", Util.long2ip(Util.to_number(wire, 0, 4)));
        assertEquals(0, Util.ip2long(""));
    }

    @Test
    public void byteReadersUseTheirByteOrder() {
        byte[] b = {0, 1, 2, 0, 0, 0, 0, 0, 0, 'a', 'b', ' ', 0, 0};
        // to_number reads big-endian, so bytes 1, 2 give 0x0102; to_int and to_long read
        // little-endian, so 0, 1, 2, 0 gives 0x020100.
        assertEquals(0x0102, Util.to_number(b, 1, 2));
        assertEquals(2, Util.to_number(b, 2, 1));
        assertEquals(0x020100, Util.to_int(b, 0, 4));
        assertEquals(0x020100, Util.to_long(b, 0, 8));
        // to_string drops the trailing space and zero bytes of its five-byte field.
        assertEquals("ab", Util.to_string(b, 9, 5, "MS949"));
    }

    @Test
    public void postUrlEscapesValues() {
        HashMap<String, String> data = new HashMap<>();
        data.put("memo", "it's\nok");
        String js = Util.makePostUrl("https://pay.example/a'b", data);
        // Single quotes and newlines in the URL and the values are backslash-escaped inside the
        // script's single-quoted strings.
        assertTrue(js.startsWith("javascript:var to = 'https://pay.example/a\\'b';var p = {memo: 'it\\'s\\nok'};"));
    }

    @Test
    public void netmaskBecomesAPrefixLength() {
        assertEquals(24, new CIDRIP("10.0.0.1", "255.255.255.0").len);
        assertEquals(0, new CIDRIP("0.0.0.0", "0.0.0.0").len);
        assertEquals(32, new CIDRIP("10.0.0.1", "255.0.255.0").len);
        assertEquals("10.0.0.1/24", new CIDRIP("10.0.0.1", "255.255.255.0").toString());
    }

    @Test
    public void normaliseClearsHostBits() {
        CIDRIP ip = new CIDRIP("203.0.113.77", 26);
        // 77 AND the /26 mask 192 gives 64; normalise reports true when it changes the address and
        // false on a second call, and getInt returns the result as an unsigned value with the
        // first octet highest.
        assertTrue(ip.normalise());
        assertEquals("203.0.113.64", ip.mIp);
        assertFalse(ip.normalise());
        assertEquals(0xCB007140L, ip.getInt());
    }
}
