/*
 * Holds one log entry: a level, a creation time, and either ready text or a resource id with
 * format arguments. The entry becomes text only when getString is given a Context. It crosses
 * process boundaries as a Parcelable, so writeToParcel and the Parcel constructor must handle the
 * same five fields in the same order. The level travels as its ordinal, so both sides need the
 * same LogLevel order. getVerbosityLevel maps each level onto the log window's filter steps.
 */
package com.beldanix.coolip.core;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One line of the log: either a plain message or a string resource with its format arguments,
 * resolved when it is shown.
 */
public class LogItem implements Parcelable {
    /**
     * Format arguments for mRessourceId; null for entries built from a plain message.
     */
    private final Object[] mArgs;
    private final String mMessage;
    /**
     * 0 for plain messages; getString checks mMessage first, so the id is not looked at when a
     * message is set.
     */
    private final int mRessourceId;
    private final VpnStatus.LogLevel mLevel;
    /**
     * Milliseconds since the epoch, taken from System.currentTimeMillis unless a time is passed
     * in.
     */
    private final long logtime;

    public LogItem(VpnStatus.LogLevel level, int ressourceId, Object... args) {
        this(level, null, ressourceId, args, System.currentTimeMillis());
    }

    public LogItem(VpnStatus.LogLevel level, String message) {
        this(level, message, 0, null, System.currentTimeMillis());
    }

    /**
     * Package-private so that StatusListener can rebuild a stored line with its original time
     * instead of the current one.
     */
    LogItem(VpnStatus.LogLevel level, String message, int ressourceId, Object[] args, long logtime) {
        mLevel = level;
        mMessage = message;
        mRessourceId = ressourceId;
        mArgs = args;
        this.logtime = logtime;
    }

    protected LogItem(Parcel in) {
        mArgs = in.readArray(LogItem.class.getClassLoader());
        mMessage = in.readString();
        mRessourceId = in.readInt();
        // The level was written as its ordinal, so this index lookup depends on LogLevel having
        // the same order on the writing side.
        mLevel = VpnStatus.LogLevel.values()[in.readInt()];
        logtime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Object[] args = null;
        if (mArgs != null) {
            // Only plain values travel in a Parcel; anything else goes as its text.
            args = new Object[mArgs.length];
            for (int i = 0; i < mArgs.length; i++) {
                Object a = mArgs[i];
                // A null argument is kept as null so that format still receives something at that
                // position; other types go as their toString text.
                args[i] = (a == null || a instanceof String || a instanceof Number) ? a : a.toString();
            }
        }
        dest.writeArray(args);
        dest.writeString(mMessage);
        dest.writeInt(mRessourceId);
        dest.writeInt(mLevel.ordinal());
        dest.writeLong(logtime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LogItem> CREATOR = new Creator<LogItem>() {
        @Override
        public LogItem createFromParcel(Parcel in) {
            return new LogItem(in);
        }

        @Override
        public LogItem[] newArray(int size) {
            return new LogItem[size];
        }
    };

    public String getString(Context c) {
        if (mMessage != null)
            return mMessage;
        // Without a Context the resource cannot be looked up, so the id itself is shown, e.g. "Log
        // (no context) resid 42".
        if (c == null)
            return String.format(Locale.ENGLISH, "Log (no context) resid %d", mRessourceId);
        // With no arguments the plain lookup is used, so the resource text is returned as it is
        // and is not run through the formatter.
        if (mArgs == null || mArgs.length == 0)
            return c.getString(mRessourceId);
        return c.getString(mRessourceId, mArgs);
    }

    public long getLogtime() {
        return logtime;
    }

    public VpnStatus.LogLevel getLogLevel() {
        return mLevel;
    }

    /**
     * Errors, warnings and info show at the log window's default level 1; verbose lines from 2
     * and debug lines from 3.
     */
    public int getVerbosityLevel() {
        switch (mLevel) {
            case VERBOSE:
                return 2;
            case DEBUG:
                return 3;
            default:
                return 1;
        }
    }
}
