/*
 * Starts the OpenVPN binary from the given argv, with the native library dir put in front of
 * LD_LIBRARY_PATH and TMPDIR set. It logs the process's merged output line by line and waits for
 * the process to exit. Other threads get the process's stdin from getOpenVPNStdin, which blocks on
 * a latch that run releases after the start succeeds or fails. When the process ends, the service
 * is told it stopped, unless setReplaceConnection was called before.
 */
package com.beldanix.coolip.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

/**
 * Runs the OpenVPN process, logs what it prints and reports its end.
 */
public class OpenVPNThread implements Runnable {
    private final OpenVPNService mService;
    private final String[] mArgv;
    private final String mNativeDir;
    private final String mTmpDir;
    /**
     * Released by run once the process has started or failed to start; getOpenVPNStdin waits on
     * it.
     */
    private final CountDownLatch mStarted = new CountDownLatch(1);
    private OutputStream mStdin;
    /**
     * Set before the latch is counted down, so the waiting thread sees it after await returns, as
     * it does mStdin.
     */
    private IOException mStartError;
    /**
     * volatile because it is set from another thread and read in run's finally block.
     */
    private volatile boolean mReplaceConnection = false;

    public OpenVPNThread(OpenVPNService service, String[] argv, String nativelib, String tmpdir) {
        mService = service;
        mArgv = argv;
        mNativeDir = nativelib;
        mTmpDir = tmpdir;
    }

    /**
     * A new connection replaces this one: its end is then neither reported nor tears down the
     * service.
     */
    public void setReplaceConnection() {
        mReplaceConnection = true;
    }

    /** Waits until the process has started. */
    public OutputStream getOpenVPNStdin() throws ExecutionException, InterruptedException {
        mStarted.await();
        if (mStartError != null)
            throw new ExecutionException(mStartError);
        return mStdin;
    }

    @Override
    public void run() {
        Process process = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(Arrays.asList(mArgv));
            Map<String, String> env = pb.environment();
            String libPath = env.get("LD_LIBRARY_PATH");
            // Example: with LD_LIBRARY_PATH=/system/lib the value becomes the native dir, then
            // ":/system/lib", so the binary's own libraries are found first.
            env.put("LD_LIBRARY_PATH", libPath == null ? mNativeDir : mNativeDir + ":" + libPath);
            env.put("TMPDIR", mTmpDir);
            // Both outputs share one stream, so a single reader thread drains it.
            pb.redirectErrorStream(true);
            process = pb.start();
            mStdin = process.getOutputStream();
            mStarted.countDown();
            // Effectively final copy of process for the lambda.
            Process running = process;
            Thread reader = new Thread(() -> logOutput(running), "OpenVPNProcessOutput");
            reader.start();
            int exitValue = process.waitFor();
            // Joined so that every output line is logged before the exit message and before the
            // stop is reported.
            reader.join();
            VpnStatus.logInfo("OpenVPN process exited with " + exitValue);
        } catch (IOException e) {
            mStartError = e;
            mStarted.countDown();
            VpnStatus.logException("Error starting OpenVPN", e);
        } catch (InterruptedException e) {
            VpnStatus.logError("OpenVPN process interrupted");
        } finally {
            // Also reached on interrupt, when the process may still be running.
            if (process != null)
                process.destroy();
            // A replaced connection's thread reports nothing, so the new connection's state is not
            // overwritten with NOPROCESS.
            if (!mReplaceConnection) {
                VpnStatus.updateStateString("NOPROCESS", "");
                mService.openvpnStopped();
            }
        }
    }

    private void logOutput(Process process) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; )
                VpnStatus.newLogItem(new LogItem(VpnStatus.LogLevel.VERBOSE, line));
        } catch (IOException e) {
            // The process ended.
        }
    }
}
