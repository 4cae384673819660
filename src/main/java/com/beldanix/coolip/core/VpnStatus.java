/*
 * Holds VPN status in static fields shared by all threads: the last connection state with its
 * level, the last traffic totals, and a log buffer capped at MAXLOGENTRIES. Producers such as the
 * management and process threads call updateStateString, updateByteCount and the log methods. Each
 * update is stored, then passed to every registered listener on the calling thread. The listener
 * lists are copy-on-write, so listeners can be added or removed during a notification. New state
 * and byte-count listeners get the current values at once.
 */
package com.beldanix.coolip.core;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide connection state, byte counts and log, with their listeners.
 */
public class VpnStatus {
    /**
     * Once the buffer holds more than this, the oldest entries are dropped.
     */
    private static final int MAXLOGENTRIES = 1000;

    /**
     * Guarded by the VpnStatus class lock; new entries go at the end and old ones come off the
     * front.
     */
    private static final LinkedList<LogItem> logbuffer = new LinkedList<>();
    private static final List<LogListener> logListener = new CopyOnWriteArrayList<>();
    private static final List<StateListener> stateListener = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListener = new CopyOnWriteArrayList<>();

    private static String mLaststate = "NOPROCESS";
    private static String mLaststatemsg = "";
    private static int mLastStateresid = 0;
    private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    /**
     * In and out totals from the last count, used for the difference each update reports; guarded
     * by the class lock.
     */
    private static final long[] mlastByteCount = {0, 0};

    /** Keeps the log in the cache dir; set by StatusListener.init. */
    static StatusListener logFile;

    /**
     * LogItem parcels the ordinal, so this order is part of the parcel format.
     */
    public enum LogLevel {
        INFO,
        ERROR,
        WARNING,
        VERBOSE,
        DEBUG
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    public interface LogListener {
        void newLog(LogItem logItem);
    }

    /**
     * Derives the level from the state name: OpenVPN's management states and the app's own.
     */
    static ConnectionStatus getLevel(String state) {
        // Example: OpenVPN's ASSIGN_IP state maps to LEVEL_CONNECTING_SERVER_REPLIED; any name not
        // listed gives UNKNOWN_LEVEL.
        switch (state) {
            case "CONNECTING":
            case "WAIT":
            case "RECONNECTING":
            case "RESOLVE":
            case "TCP_CONNECT":
                return ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
            case "AUTH":
            case "GET_CONFIG":
            case "ASSIGN_IP":
            case "ADD_ROUTES":
                return ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
            case "CONNECTED":
                return ConnectionStatus.LEVEL_CONNECTED;
            case "DISCONNECTED":
            case "EXITING":
            case "NOPROCESS":
                return ConnectionStatus.LEVEL_NOTCONNECTED;
            case "AUTH_FAILED":
                return ConnectionStatus.LEVEL_AUTH_FAILED;
            case "DISCONNECTING":
                return ConnectionStatus.LEVEL_DISCONNECTING;
            case "MANAGE_IP_LIST_READ_COMPLETE":
                return ConnectionStatus.LEVEL_GETIPLIST_COMPLETED;
            case "MANAGE_IP_APPLY_SUCCESS":
                return ConnectionStatus.LEVEL_IP_APPLY_SUCCESS;
            default:
                return ConnectionStatus.UNKNOWN_LEVEL;
        }
    }

    public static void updateStateString(String state, String msg) {
        // resid 0 means no string resource, so getLastCleanLogMessage falls back to the state
        // name.
        updateStateString(state, msg, 0, getLevel(state));
    }

    public static void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        // Stored before notifying, so a listener added during the loop still gets the new state
        // from addStateListener.
        mLaststate = state;
        mLaststatemsg = msg;
        mLastStateresid = resid;
        mLastLevel = level;
        for (StateListener sl : stateListener)
            sl.updateState(state, msg, resid, level);
    }

    /**
     * A new listener is told the current state at once.
     */
    public static void addStateListener(StateListener sl) {
        // The contains check keeps a listener from being added and told the state twice.
        if (!stateListener.contains(sl)) {
            stateListener.add(sl);
            sl.updateState(mLaststate, mLaststatemsg, mLastStateresid, mLastLevel);
        }
    }

    public static void removeStateListener(StateListener sl) {
        stateListener.remove(sl);
    }

    /**
     * The state's text (its string, or its name without one), then the message if there is one.
     */
    public static String getLastCleanLogMessage(Context c) {
        String state = mLastStateresid != 0 ? c.getString(mLastStateresid) : mLaststate;
        if (mLaststatemsg != null && !mLaststatemsg.isEmpty())
            return state + ": " + mLaststatemsg;
        return state;
    }

    /**
     * Takes the totals from the management; each listener also gets the difference since the
     * last count.
     */
    public static synchronized void updateByteCount(long in, long out) {
        // Example: last totals 1000/500 and new totals 1500/700 give differences 500 and 200. The
        // stored totals start at 0, so the first count's difference is its full total.
        long diffIn = in - mlastByteCount[0];
        long diffOut = out - mlastByteCount[1];
        mlastByteCount[0] = in;
        mlastByteCount[1] = out;
        // Listeners are called with the class lock held, so each sees the counts in the order they
        // arrived.
        for (ByteCountListener bcl : byteCountListener)
            bcl.updateByteCount(in, out, diffIn, diffOut);
    }

    public static void addByteCountListener(ByteCountListener bcl) {
        if (!byteCountListener.contains(bcl)) {
            long[] last;
            synchronized (VpnStatus.class) {
                // The copy is taken under the lock, so both totals come from the same update. The
                // listener hears them, with zero difference, before it is added.
                last = mlastByteCount.clone();
            }
            bcl.updateByteCount(last[0], last[1], 0, 0);
            byteCountListener.add(bcl);
        }
    }

    public static void removeByteCountListener(ByteCountListener bcl) {
        byteCountListener.remove(bcl);
    }

    public static void addLogListener(LogListener ll) {
        if (!logListener.contains(ll))
            logListener.add(ll);
    }

    public static void removeLogListener(LogListener ll) {
        logListener.remove(ll);
    }

    public static synchronized LogItem[] getlogbuffer() {
        // Returns a copy, so callers can iterate while new lines arrive.
        return logbuffer.toArray(new LogItem[0]);
    }

    public static synchronized void clearLog() {
        logbuffer.clear();
        // Also deletes the log file and drops queued lines that were not yet written.
        if (logFile != null)
            logFile.clear();
    }

    /** Writes the log lines that are not in the log file yet. */
    public static void flushLog() {
        // Does nothing until StatusListener.init has set logFile.
        if (logFile != null)
            logFile.flush();
    }

    /** Puts lines back without telling the listeners, as when the previous run's log is read. */
    static synchronized void restoreLog(List<LogItem> items) {
        // Inserted at the front because restored lines are older than any logged in this run;
        // trimming from the front then keeps the newest 1000.
        logbuffer.addAll(0, items);
        while (logbuffer.size() > MAXLOGENTRIES)
            logbuffer.removeFirst();
    }

    static void newLogItem(LogItem logItem) {
        synchronized (VpnStatus.class) {
            logbuffer.addLast(logItem);
            if (logbuffer.size() > MAXLOGENTRIES)
                logbuffer.removeFirst();
        }
        // Listeners are called after the class lock is released, each on the logging thread.
        for (LogListener ll : logListener)
            ll.newLog(logItem);
    }

    public static void logInfo(String message) {
        newLogItem(new LogItem(LogLevel.INFO, message));
    }

    public static void logInfo(int resourceId, Object... args) {
        newLogItem(new LogItem(LogLevel.INFO, resourceId, args));
    }

    public static void logDebug(int resourceId, Object... args) {
        newLogItem(new LogItem(LogLevel.DEBUG, resourceId, args));
    }

    public static void logWarning(String message) {
        newLogItem(new LogItem(LogLevel.WARNING, message));
    }

    public static void logWarning(int resourceId, Object... args) {
        newLogItem(new LogItem(LogLevel.WARNING, resourceId, args));
    }

    public static void logError(String message) {
        newLogItem(new LogItem(LogLevel.ERROR, message));
    }

    public static void logError(int resourceId) {
        newLogItem(new LogItem(LogLevel.ERROR, resourceId));
    }

    public static void logError(int resourceId, Object... args) {
        newLogItem(new LogItem(LogLevel.ERROR, resourceId, args));
    }

    public static void logException(String context, Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        // The entry is the optional context with ": ", the exception's message, then the full
        // stack trace on the following lines.
        logError((context != null ? context + ": " : "") + e.getMessage() + "\n" + sw);
    }

    public static void logException(Exception e) {
        logException(null, e);
    }
}
