/*
 * The launcher. It starts the UI-thread watchdog, asks once for the notification permission and
 * starts the silent sign-in refresh, and shows the logo, one status line and the two actions: the
 * interactive sign-in window and the class QR scanner. Its static members are the bridge the other
 * classes call: the site's session cookies, and the sign-in and install results. A result can
 * arrive on any thread and while no MainActivity is shown; it is kept and shown on the UI thread
 * by the MainActivity that is, or by the next one.
 */
package com.alrimex.npgo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.webkit.CookieManager;

public class MainActivity extends Activity {
    private static final String TAG = "NPGoMain";
    /** The school site; the sign-in refresh and the sign-in window start here. */
    static final String NPGO_URL = "https://osapps.np.edu.sg/NPGo/";
    /** The site's session cookies, wiped before every sign-in. */
    private static final String[] SESSION_COOKIES = {"nr1Users", "nr2Users"};

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** The latest status line; written and read on the UI thread only. */
    private static String status = "";
    /** The MainActivity whose status line is on screen, or null. */
    private static MainActivity shown;

    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainThreadWatchdog.start();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int pad = dp(24);
        root.setPadding(pad, pad, pad, pad);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.npgo_logo);
        logo.setContentDescription("Logo");
        root.addView(logo, new LinearLayout.LayoutParams(dp(96), dp(96)));

        statusText = new TextView(this);
        statusText.setTextColor(Color.rgb(33, 33, 33));
        statusText.setTextSize(16);
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(0, dp(16), 0, dp(16));
        root.addView(statusText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(view -> openSignIn());
        root.addView(signIn, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button scan = new Button(this);
        scan.setText("Scan class QR code");
        scan.setOnClickListener(view -> startActivity(new Intent(this, QrScanActivity.class)));
        root.addView(scan, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        IplNotificationScheduler.requestPermissionIfNeeded(this);
        if (savedInstanceState == null) {
            showStatus("Signing in\u2026");
            BackgroundSsoRefresh.start(this, null, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        shown = this;
        statusText.setText(status);
    }

    @Override
    protected void onPause() {
        if (shown == this) shown = null;
        super.onPause();
    }

    /** The interactive sign-in window; it replaces a silent refresh still running. */
    private void openSignIn() {
        BackgroundSsoRefresh.cancel();
        Intent intent = new Intent(this, SsoActivity.class);
        intent.putExtra("authorize_url", NPGO_URL);
        intent.putExtra("auto_login", true);
        intent.putExtra("silent", false);
        intent.putExtra("clear_npgo", true);
        intent.putExtra("render_mode", "auto");
        startActivity(intent);
    }

    /** Expires the site's session cookies; runs on the cookie thread, the caller flushes. */
    static void clearNpgoSessionCookies() {
        CookieManager cookies = CookieManager.getInstance();
        for (String name : SESSION_COOKIES) {
            cookies.setCookie(NPGO_URL, name + "=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/");
        }
    }

    /** The site's cookie header, "" when it has none, or null when the jar cannot be read. */
    static String storedNpgoCookies() {
        try {
            String cookies = CookieManager.getInstance().getCookie(NPGO_URL);
            return cookies == null ? "" : cookies;
        } catch (RuntimeException error) {
            Log.w(TAG, "cookie jar unreadable: " + error);
            return null;
        }
    }

    static void deliverWebSession(String cookies, String url, String name) {
        Log.i(TAG, "web session cookies=" + SsoActivity.cookieNames(cookies));
        showStatus(name == null || name.isEmpty() ? "Signed in" : "Signed in as " + name);
    }

    static void deliverSsoCancelled() {
        showStatus("Not signed in");
    }

    static void nativeOnInstallResult(int installStatus) {
        showStatus(installStatus == PackageInstaller.STATUS_SUCCESS
                ? "Update installed" : "Update not installed (status " + installStatus + ")");
    }

    private static void showStatus(String text) {
        MAIN.post(() -> {
            status = text;
            if (shown != null) shown.statusText.setText(text);
        });
    }

    private int dp(int value) {
        // Converts density-independent pixels to rounded device pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
