/*
 * Checks under Robolectric that ConfigManager gives back stored lists and a string-to-time map
 * unchanged and returns fixed values for settings never written here. It also checks that log
 * lines written through VpnStatus come back after a simulated restart. The restart is simulated in
 * two steps: forgetLogInMemory empties VpnStatus's static buffer by reflection, then a new
 * StatusListener's init must bring the lines back. After clearLog the same restart must give an
 * empty buffer. Every assertion fetches the store again through getInstance, so values must hold
 * across separate lookups.
 */
package com.beldanix.coolip.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** ConfigManager's stored lists and maps, and the log kept across runs. */
@RunWith(RobolectricTestRunner.class)
public class ConfigAndLogTest {

    private static ConfigManager config() {
        return ConfigManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void listsRoundTripAndEmptyListsReadBackEmpty() {
        // The addresses are listed out of numeric order, so the list equality also shows that
        // order is kept rather than sorted.
        ArrayList<String> ips = new ArrayList<>(Arrays.asList("198.51.100.12", "198.51.100.11"));
        config().setCheckedIP(ips);
        assertEquals(ips, config().getCheckedIP());
        // Writing an empty list must read back as an empty list; a null result would make isEmpty
        // throw.
        config().setCheckedIP(new ArrayList<>());
        assertTrue(config().getCheckedIP().isEmpty());

        // The non-ASCII entry checks that stored text keeps Unicode intact.
        ArrayList<String> subIds = new ArrayList<>(Arrays.asList("sub-a", "서브"));
        config().setSubIdList(subIds);
        assertEquals(subIds, config().getSubIdList());
        config().setAppAllowList(new ArrayList<>(List.of("org.example.browser")));
        assertEquals(List.of("org.example.browser"), config().getAppAllowList());
        // Neither value is written anywhere in this class, so these are what ConfigManager returns
        // when unset: random sort and an interval of 5.
        assertEquals("random", config().getIpListSort());
        assertEquals(5, config().getAutoChangeMin());
    }

    @Test
    public void useHistoryRoundTripsTimes() {
        HashMap<String, Long> history = new HashMap<>();
        // Both times exceed Integer.MAX_VALUE (2147483647), so a store that kept ints would lose
        // them.
        history.put("198.51.100.31", 1765000000000L);
        history.put("198.51.100.32", 1765000600000L);
        config().setIPUseHistory(history);
        assertEquals(history, config().getIPUseHistory());
        // A value that fits an int, such as a time in seconds.
        history.put("198.51.100.33", 1765000L);
        config().setIPUseHistory(history);
        // HashMap equality compares values with equals, and an Integer never equals a Long, so
        // 1765000 must come back as a Long, not narrowed.
        assertEquals(history, config().getIPUseHistory());
        config().setIPUseHistory(new HashMap<>());
        assertTrue(config().getIPUseHistory().isEmpty());
    }

    /** A new run starts with nothing in memory. */
    private static void forgetLogInMemory() {
        try {
            // getDeclaredField reaches the private field and get(null) works because it is static;
            // renaming logbuffer turns every call into an AssertionError from the catch below.
            java.lang.reflect.Field f = VpnStatus.class.getDeclaredField("logbuffer");
            f.setAccessible(true);
            ((java.util.Collection<?>) f.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void logOfThePreviousRunIsShownAgainAndClearingEmptiesIt() {
        Context c = RuntimeEnvironment.getApplication();
        // A tab, a real newline and a literal backslash-n must all survive a reload and stay
        // distinct.
        VpnStatus.logWarning("line\twith tab\nand \\n");
        // A resource-id line with three format arguments must still format through the string
        // resource after reload.
        VpnStatus.logInfo(com.beldanix.coolip.R.string.route_not_netip, "10.0.0.5", 24, "10.0.0.0");
        VpnStatus.flushLog();
        // The buffer may hold earlier entries, so the two new lines are found from the end, at
        // lines - 2 and lines - 1.
        int lines = VpnStatus.getlogbuffer().length;

        forgetLogInMemory();
        new StatusListener().init(c);
        LogItem[] log = VpnStatus.getlogbuffer();
        assertEquals(lines, log.length);
        assertEquals("line\twith tab\nand \\n", log[lines - 2].getString(c));
        assertEquals(VpnStatus.LogLevel.WARNING, log[lines - 2].getLogLevel());
        assertEquals("10.0.0.5/24 를 10.0.0.0/24 로 고쳤습니다", log[lines - 1].getString(c));

        // The reload after forgetting memory shows that clearLog empties the kept copy too, not
        // only the buffer.
        VpnStatus.clearLog();
        forgetLogInMemory();
        new StatusListener().init(c);
        assertEquals(0, VpnStatus.getlogbuffer().length);
    }

    @Test
    public void debugLinesShowOnlyAboveTheDefaultLevel() {
        // Error and info both sit at level 1 and debug sits higher, so a view filtered at level 1
        // hides debug lines.
        assertEquals(1, new LogItem(VpnStatus.LogLevel.ERROR, "e").getVerbosityLevel());
        assertEquals(1, new LogItem(VpnStatus.LogLevel.INFO, "i").getVerbosityLevel());
        assertTrue(new LogItem(VpnStatus.LogLevel.DEBUG, "d").getVerbosityLevel() > 1);
    }
}
