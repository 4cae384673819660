/*
 * init must run before the other methods. It fixes the file, loads its lines into VpnStatus's
 * buffer, and only then registers as log listener and as VpnStatus.logFile. From then on newLog
 * queues each LogItem under the pending list's lock, flush appends the queue, and clear drops both
 * queue and file. read turns each stored line back into a message-only LogItem with its stored
 * time and level.
 */
package com.beldanix.coolip.core;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the log in a file in the cache dir, so that the log window also shows the previous run's
 * lines. New lines wait until VpnStatus.flushLog writes them.
 */
public class StatusListener implements VpnStatus.LogListener {
    static final String LOGFILE = "coolip_log.txt";

    private Context mContext;
    private File mLogFile;
    /**
     * Guarded by its own monitor: newLog runs on the logging threads, flush on whichever thread
     * calls VpnStatus.flushLog.
     */
    private final List<LogItem> pending = new ArrayList<>();

    public void init(Context c) {
        mContext = c;
        mLogFile = new File(c.getCacheDir(), LOGFILE);
        // Read before registering, so the restored lines are not queued and written to the file a
        // second time.
        VpnStatus.restoreLog(read());
        VpnStatus.logFile = this;
        VpnStatus.addLogListener(this);
    }

    @Override
    public void newLog(LogItem logItem) {
        synchronized (pending) {
            pending.add(logItem);
        }
    }

    /** Each line: time, level, message; line breaks in a message are escaped. */
    void flush() {
        synchronized (pending) {
            // Append mode, so each flush adds only the lines queued since the previous one.
            try (Writer w = new OutputStreamWriter(new FileOutputStream(mLogFile, true), StandardCharsets.UTF_8)) {
                for (LogItem item : pending) {
                    // Resources are resolved now, so the file holds plain text. Backslash is
                    // escaped before newline, so a literal backslash-n becomes \\n and a line
                    // break becomes \n, and read can tell them apart.
                    String msg = item.getString(mContext).replace("\\", "\\\\").replace("\n", "\\n");
                    w.write(item.getLogtime() + "\t" + item.getLogLevel().name() + "\t" + msg + "\n");
                }
                // Cleared only after the loop; on an IOException the queue is kept for the next
                // flush.
                pending.clear();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void clear() {
        synchronized (pending) {
            pending.clear();
            mLogFile.delete();
        }
    }

    private List<LogItem> read() {
        List<LogItem> items = new ArrayList<>();
        if (!mLogFile.exists())
            return items;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(mLogFile), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                // The limit of 3 keeps tabs inside the message.
                String[] parts = line.split("\t", 3);
                if (parts.length < 3)
                    continue;
                StringBuilder msg = new StringBuilder();
                for (int i = 0; i < parts[2].length(); i++) {
                    char ch = parts[2].charAt(i);
                    // A backslash followed by n becomes a line break, and followed by any other
                    // char yields that char, undoing flush's escaping; a trailing lone backslash
                    // is kept.
                    if (ch == '\\' && i + 1 < parts[2].length())
                        ch = parts[2].charAt(++i) == 'n' ? '\n' : parts[2].charAt(i);
                    msg.append(ch);
                }
                // An unknown level name or a bad time throws IllegalArgumentException, which
                // NumberFormatException is part of, and ends the loop; the entries read before it
                // are still returned.
                items.add(new LogItem(VpnStatus.LogLevel.valueOf(parts[1]), msg.toString(), 0, null, Long.parseLong(parts[0])));
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return items;
    }
}
