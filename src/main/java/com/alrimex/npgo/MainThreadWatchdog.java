/*
 * Kills the app process when the main thread stops running posted work for too long, judged by a
 * heartbeat timestamp that only a tick run on the main looper normally refreshes. start is
 * synchronized and guarded by a flag, so repeated or concurrent calls spawn a single daemon. The
 * daemon sleeps, measures how long it actually slept, and then either rebases the heartbeat, kills
 * the process, or posts the next tick.
 */
package com.alrimex.npgo;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

/**
 * An in-process watchdog for the UI thread. A single daemon thread pings the
 * main Looper every {@value #TICK_MS} ms and kills the process once the UI
 * thread has not answered for {@value #STALL_MS} ms. It is started once per
 * process and never stopped.
 */
final class MainThreadWatchdog {

    private static final String TAG = "NPGoWatchdog";

    /** How often the daemon thread pings the main loop. */
    private static final long TICK_MS = 2_000;

    /** Declare the loop stalled only after this much continuous blocking. */
    private static final long STALL_MS = 15_000;

    /**
     * A sleep that overshoots by more than this means the daemon thread itself
     * was held up (for example the whole device was frozen); the heartbeat is
     * rebased instead of reporting a stall.
     */
    private static final long FREEZE_GAP_MS = 6_000;

    private static boolean started;
    /**
     * Volatile because the main thread writes it through tick and the daemon thread both reads and
     * rebases it.
     */
    private static volatile long lastHeartbeat;

    private MainThreadWatchdog() {}

    static synchronized void start() {
        if (started) return;
        started = true;

        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable tick = () -> lastHeartbeat = SystemClock.uptimeMillis();
        // Seeding the heartbeat here matters: a zero value would make the first check see an
        // uptime-sized stall.
        lastHeartbeat = SystemClock.uptimeMillis();

        Thread watchdog = new Thread(() -> {
            long wake = SystemClock.uptimeMillis();
            while (true) {
                try {
                    Thread.sleep(TICK_MS);
                } catch (InterruptedException e) {
                    return;
                }
                long now = SystemClock.uptimeMillis();
                // slept is the real length of the 2,000 ms sleep; a value above 6,000 means the
                // daemon itself was held up for over three ticks, so a stale heartbeat proves
                // nothing.
                long slept = now - wake;
                wake = now;
                if (slept > FREEZE_GAP_MS) {
                    lastHeartbeat = now;
                    mainHandler.post(tick);
                } else if (now - lastHeartbeat > STALL_MS) {
                    // Re-check against a fresh clock reading before killing the process.
                    if (SystemClock.uptimeMillis() - lastHeartbeat > STALL_MS) {
                        Log.w(TAG, "UI thread stalled for " + (now - lastHeartbeat)
                                + " ms; restarting the process");
                        android.os.Process.killProcess(android.os.Process.myPid());
                        return;
                    }
                } else {
                    // The heartbeat moves forward only when the main thread actually runs this
                    // tick.
                    mainHandler.post(tick);
                }
            }
        }, "npgo-ui-watchdog");
        watchdog.setDaemon(true);
        watchdog.start();
        Log.i(TAG, "watching the UI thread every " + TICK_MS + " ms");
    }
}
