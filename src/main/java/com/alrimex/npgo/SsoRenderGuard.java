/*
 * Caches, for each WebView provider and OS build, whether hardware rendering of the SSO page
 * works, and provides the measuring aids: a main-thread stall watchdog and a pixel-copy test for a
 * black frame. beginProbe marks a measurement as in progress, and record or abandonProbe clears
 * that mark. If the mark is still present at the next cachedVerdict, the unfinished probe is
 * turned into a bad verdict. All preference writes use commit, so each mark is on disk before the
 * caller's next step.
 */
package com.alrimex.npgo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import java.util.Locale;

/**
 * Remembers whether the SSO page renders correctly with hardware rendering on
 * this device. The verdict is keyed on the WebView implementation and the OS
 * build, so an OS or WebView update re-measures the device instead of trusting
 * a stale result.
 */
final class SsoRenderGuard {
    private static final String TAG = "NPGoSSO";
    private static final String PREFS = "npgo_sso_render";
    private static final String KEY_PROBING_FOR = "probing_for";
    private static final String KEY_VERDICT_FOR = "verdict_for";
    private static final String KEY_VERDICT = "verdict";

    static final String VERDICT_GOOD = "good";
    static final String VERDICT_BAD = "bad";

    /** Main-thread silence treated as a stall. */
    private static final long WATCHDOG_STALL_MS = 3_000L;
    private static final long WATCHDOG_PING_MS = 500L;

    private final SharedPreferences prefs;
    /**
     * Computed once at construction; every verdict and probe mark is compared against this key.
     */
    private final String key;
    /**
     * watching and stalled are shared with the watchdog daemon thread, hence volatile.
     */
    private volatile boolean watching;
    private volatile boolean stalled;

    SsoRenderGuard(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        key = environmentKey();
    }

    /** OPPO devices are always treated as rendering badly. */
    static boolean isKnownBrokenHardwareDevice() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        String brand = Build.BRAND != null ? Build.BRAND.toLowerCase(Locale.ROOT) : "";
        // Substring match on lowercased manufacturer or brand; a null field counts as empty.
        return manufacturer.contains("oppo") || brand.contains("oppo");
    }

    /** The cached verdict for this environment, or null if it must be measured. */
    String cachedVerdict() {
        if (isKnownBrokenHardwareDevice()) return VERDICT_BAD;
        if (key.equals(prefs.getString(KEY_PROBING_FOR, null))) {
            // The previous probe never finished; fall back to software rather
            // than retry it on every launch.
            Log.i(TAG, "render probe did not finish last time; using software");
            record(false);
        }
        // A verdict stored under another key, such as one from an older WebView or OS build, is
        // ignored, and null tells the caller to measure again. After the record above, this
        // returns bad.
        if (!key.equals(prefs.getString(KEY_VERDICT_FOR, null))) return null;
        return prefs.getString(KEY_VERDICT, null);
    }

    void beginProbe() {
        // commit writes synchronously, so the mark is persisted before the probed load can hang or
        // end the process.
        prefs.edit().putString(KEY_PROBING_FOR, key).commit();
    }

    void record(boolean verdictGood) {
        prefs.edit()
                .putString(KEY_VERDICT_FOR, key)
                .putString(KEY_VERDICT, verdictGood ? VERDICT_GOOD : VERDICT_BAD)
                .remove(KEY_PROBING_FOR)
                .commit();
    }

    /** Clear the in-progress marker without caching anything. */
    void abandonProbe() {
        prefs.edit().remove(KEY_PROBING_FOR).commit();
    }

    /**
     * Start a daemon that pings the main thread every {@link #WATCHDOG_PING_MS}
     * ms. If the main thread stays silent for longer than
     * {@link #WATCHDOG_STALL_MS} ms, the stall is flagged (see
     * {@link #stalled()}) and {@link #VERDICT_BAD} is recorded.
     */
    void startWatchdog() {
        if (watching) return;
        watching = true;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // A one-element array lets the daemon's lambda read the beat time that the posted
        // main-thread lambda writes.
        long[] lastBeatMs = {SystemClock.uptimeMillis()};
        Thread daemon = new Thread(() -> {
            while (watching) {
                // Each beat lands only when the main thread runs it; with 500 ms pings, a stall is
                // declared after more than 3,000 ms without a beat, about six missed pings.
                mainHandler.post(() -> lastBeatMs[0] = SystemClock.uptimeMillis());
                try {
                    Thread.sleep(WATCHDOG_PING_MS);
                } catch (InterruptedException ignored) {
                    return;
                }
                // Checking again after waking lets a stopWatchdog call during the sleep end the
                // thread without judging a stall.
                if (!watching) return;
                if (SystemClock.uptimeMillis() - lastBeatMs[0] > WATCHDOG_STALL_MS) {
                    Log.i(TAG, "render watchdog: main thread stalled; recording software");
                    watching = false;
                    stalled = true;
                    // Runs on the daemon thread; record also clears the probe mark.
                    record(false);
                    return;
                }
            }
        }, "NPGoSsoRenderWatchdog");
        daemon.setDaemon(true);
        daemon.start();
    }

    void stopWatchdog() {
        watching = false;
    }

    /** Whether the watchdog had to intervene during the measured load. */
    boolean stalled() {
        return stalled;
    }

    interface FrameResult {
        /** True when the frame was painted, false when it came out mostly black, null if unknown. */
        void onResult(Boolean painted);
    }

    /**
     * Asynchronously copy the view's area of the window into a small bitmap and
     * report whether it was painted.
     */
    static void checkPainted(Window window, View webView, FrameResult result) {
        int[] originOnScreen = new int[2];
        webView.getLocationInWindow(originOnScreen);
        int width = webView.getWidth();
        int height = webView.getHeight();
        // A view that has not been laid out cannot be sampled, so the result is unknown rather
        // than black.
        if (width <= 0 || height <= 0) {
            result.onResult(null);
            return;
        }
        Rect sourceRect = new Rect(
                originOnScreen[0],
                originOnScreen[1],
                originOnScreen[0] + width,
                originOnScreen[1] + height
        );
        // PixelCopy scales the view's rectangle into this 32×32 bitmap, so 1,024 pixels are
        // sampled whatever the view's size.
        Bitmap resultBitmap = Bitmap.createBitmap(SAMPLE_SIZE, SAMPLE_SIZE, Bitmap.Config.ARGB_8888);
        try {
            // The listener runs on the main looper, and the bitmap is recycled on every path once
            // its pixels have been read.
            PixelCopy.request(window, sourceRect, resultBitmap, copyResult -> {
                if (copyResult != PixelCopy.SUCCESS) {
                    Log.i(TAG, "render probe copy status=" + copyResult);
                    resultBitmap.recycle();
                    result.onResult(null);
                    return;
                }
                boolean painted = !mostlyBlack(resultBitmap);
                resultBitmap.recycle();
                result.onResult(painted);
            }, new Handler(Looper.getMainLooper()));
        } catch (IllegalArgumentException e) {
            // A request that PixelCopy rejects is reported as unknown, the same as a failed copy.
            resultBitmap.recycle();
            result.onResult(null);
        }
    }

    private static final int SAMPLE_SIZE = 32;
    private static final int BLACK_CHANNEL_MAX = 10;
    private static final float BLACK_SHARE = 0.98f;

    private static boolean mostlyBlack(Bitmap bitmap) {
        int total = bitmap.getWidth() * bitmap.getHeight();
        int[] pixels = new int[total];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int black = 0;
        for (int pixel : pixels) {
            if (Color.red(pixel) <= BLACK_CHANNEL_MAX &&
                    Color.green(pixel) <= BLACK_CHANNEL_MAX &&
                    Color.blue(pixel) <= BLACK_CHANNEL_MAX) {
                black++;
            }
        }
        // A pixel is black when its red, green and blue are each at most 10, with alpha ignored.
        // At 32×32, 1,024 × 0.98 = 1,003.52, so at least 1,004 black pixels are needed.
        return black >= total * BLACK_SHARE;
    }

    /** The WebView implementation plus the OS build fingerprint. */
    private static String environmentKey() {
        String webViewKey = "unknown";
        try {
            PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
            if (webViewPackage != null) {
                // Produces a key of the form "package:versionCode|fingerprint", so a change to
                // either the provider or the build produces a new key.
                webViewKey = webViewPackage.packageName + ":" +
                        webViewPackage.getLongVersionCode();
            }
        } catch (RuntimeException ignored) {
            // No usable WebView provider; keep "unknown".
        }
        return webViewKey + "|" + Build.FINGERPRINT;
    }
}
