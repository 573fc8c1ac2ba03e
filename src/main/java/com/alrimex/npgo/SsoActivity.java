/*
 * The sign-in window, and the URL, cookie and page-answer rules it shares with
 * BackgroundSsoRefresh. The window shows the site in a WebView that fills it and follows the same
 * page rules as the silent refresh: on the site's sign-in page it clicks "login with email", and a
 * site page is adopted once nr2Users is in the jar and the greeting shows or the site was left.
 * A silent window gives up when a page needs the user; an interactive one lets the user sign in.
 * Each window ends once, in MainActivity.deliverWebSession or MainActivity.deliverSsoCancelled.
 */
package com.alrimex.npgo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SsoActivity extends Activity {
    private static final String TAG = "NPGoSSO";
    private static final Uri SITE = Uri.parse(MainActivity.NPGO_URL);
    /** Lowercased path prefix of the site, and of its sign-in page within it. */
    private static final String SITE_PATH = "/npgo";
    private static final String LOGIN_PATH = "/npgo/login";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView webView;
    private boolean autoLogin;
    private boolean silent;
    /** Set once an outcome is reported; every later callback returns early. */
    private boolean done;
    private boolean leftSite;
    private boolean handoffPending;
    private boolean autoClickLoop;
    private int autoClicks;
    /** Bumped on every page start, so work scheduled against an earlier page is dropped. */
    private int pageGeneration;
    /** Bumped on every page start and probe run, so only the newest probe loop continues. */
    private int probeGeneration;
    /** Set while this load measures hardware rendering; cleared once the result is known. */
    private SsoRenderGuard renderGuard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String url = intent.getStringExtra("authorize_url");
        String startUrl = isWebUrl(url) ? url : MainActivity.NPGO_URL;
        autoLogin = intent.getBooleanExtra("auto_login", false);
        silent = intent.getBooleanExtra("silent", false);
        String renderMode = intent.getStringExtra("render_mode");

        webView = new WebView(this);
        BackgroundSsoRefresh.configure(webView);
        webView.setWebViewClient(new Client());
        applyRenderMode(renderMode == null ? "auto" : renderMode);
        setContentView(webView);
        Log.i(TAG, "sign-in window start silent=" + silent + " autoLogin=" + autoLogin);

        if (intent.getBooleanExtra("clear_npgo", false)) {
            // The wipe runs on the cookie queue, so it cannot overtake a refresh's cookie work.
            BackgroundSsoRefresh.JAR.execute(() -> {
                MainActivity.clearNpgoSessionCookies();
                CookieManager.getInstance().flush();
                handler.post(() -> {
                    if (!done) webView.loadUrl(startUrl);
                });
            });
        } else {
            webView.loadUrl(startUrl);
        }
    }

    @Override
    public void onBackPressed() {
        cancel("back pressed");
    }

    @Override
    protected void onDestroy() {
        cancel("window closed");
        handler.removeCallbacksAndMessages(null);
        if (renderGuard != null) {
            renderGuard.stopWatchdog();
            renderGuard.abandonProbe();
        }
        webView.setWebViewClient(new WebViewClient());
        webView.destroy();
        super.onDestroy();
    }

    /** software and hardware are taken as given; auto uses the verdict, or measures this load. */
    private void applyRenderMode(String renderMode) {
        String verdict = null;
        if ("auto".equals(renderMode)) {
            SsoRenderGuard guard = new SsoRenderGuard(this);
            verdict = guard.cachedVerdict();
            if (verdict == null) {
                guard.beginProbe();
                guard.startWatchdog();
                renderGuard = guard;
            }
        }
        boolean software = "software".equals(renderMode)
                || SsoRenderGuard.VERDICT_BAD.equals(verdict);
        webView.setLayerType(software ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_HARDWARE, null);
        Log.i(TAG, "sign-in window render=" + renderMode + " layer="
                + (software ? "software" : "hardware") + " measuring=" + (renderGuard != null));
    }

    /** Judges the first page shown, when this load is measured. */
    private void checkRendering() {
        SsoRenderGuard guard = renderGuard;
        if (guard == null) return;
        renderGuard = null;
        SsoRenderGuard.checkPainted(getWindow(), webView, painted -> {
            guard.stopWatchdog();
            if (painted == null) {
                guard.abandonProbe();
            } else {
                guard.record(painted && !guard.stalled());
            }
            Log.i(TAG, "render probe painted=" + painted + " stalled=" + guard.stalled());
        });
    }

    private void onPageFinished(String pageUrl) {
        if (!isNpgoSite(pageUrl)) {
            leftSite = true;
            // Only the silent window gives up on a page that waits for the user.
            if (silent) {
                int generation = pageGeneration;
                handler.postDelayed(() -> checkNeedsUser(generation),
                        BackgroundSsoRefresh.USER_INPUT_CHECK_MS);
            }
            return;
        }
        tryAdopt(pageUrl);
    }

    private void tryAdopt(String pageUrl) {
        if (isNpgoLoginUrl(pageUrl)) {
            autoClickLogin();
            return;
        }
        int generation = pageGeneration;
        readCookies(cookies -> {
            if (generation != pageGeneration) return;
            if (cookies == null) {
                cancel("cookie jar unreadable");
            } else if (!BackgroundSsoRefresh.hasCookie(cookies, "nr2Users")) {
                autoClickLogin();
            } else {
                probeAuthentication(++probeGeneration, 1);
            }
        });
    }

    private void probeAuthentication(int generation, int attempt) {
        if (done || generation != probeGeneration) return;
        webView.evaluateJavascript(BackgroundSsoRefresh.AUTH_PROBE_SCRIPT, json -> {
            if (done || generation != probeGeneration) return;
            AuthProbe page = parseAuthProbe(json);
            boolean loginUrl = isNpgoLoginUrl(webView.getUrl());
            readCookies(cookies -> {
                if (generation != probeGeneration) return;
                if (cookies == null) {
                    cancel("cookie jar unreadable");
                } else if (loginUrl || page.loginPrompt) {
                    autoClickLogin();
                } else if (BackgroundSsoRefresh.hasCookie(cookies, "nr2Users")
                        && (leftSite || page.name != null)) {
                    handoff(page.name);
                } else if (attempt < BackgroundSsoRefresh.AUTH_PROBE_LIMIT) {
                    handler.postDelayed(() -> probeAuthentication(generation, attempt + 1),
                            BackgroundSsoRefresh.AUTO_CLICK_DELAY_MS);
                } else if (silent) {
                    cancel("page never signed in");
                }
            });
        });
    }

    private void checkNeedsUser(int generation) {
        if (done || generation != pageGeneration) return;
        webView.evaluateJavascript(BackgroundSsoRefresh.NEEDS_USER_SCRIPT, result -> {
            if (generation == pageGeneration && "true".equals(result)) {
                cancel("Microsoft sign-in needs the user");
            }
        });
    }

    private void autoClickLogin() {
        if (done || !autoLogin || autoClickLoop) return;
        autoClickLoop = true;
        clickLogin();
    }

    private void clickLogin() {
        if (done) return;
        // Past the limit the silent window gives up; the interactive one leaves it to the user.
        if (autoClicks >= BackgroundSsoRefresh.AUTO_CLICK_LIMIT) {
            autoClickLoop = false;
            if (silent) cancel("login button not found");
            return;
        }
        autoClicks++;
        int generation = pageGeneration;
        webView.evaluateJavascript(BackgroundSsoRefresh.CLICK_LOGIN_SCRIPT, json -> {
            if (done) return;
            if (!autoClickSucceeded(json) && generation == pageGeneration) {
                handler.postDelayed(() -> {
                    if (generation == pageGeneration) clickLogin();
                }, BackgroundSsoRefresh.AUTO_CLICK_DELAY_MS);
            } else {
                autoClickLoop = false;
            }
        });
    }

    private void handoff(String name) {
        if (done || handoffPending) return;
        handoffPending = true;
        int generation = pageGeneration;
        readCookies(cookies -> {
            handoffPending = false;
            String finalUrl = webView.getUrl() != null ? webView.getUrl() : "";
            if (cookies == null || !BackgroundSsoRefresh.hasCookie(cookies, "nr2Users")) {
                cancel("cookie jar has no session");
            } else if (generation == pageGeneration && !isNpgoLoginUrl(finalUrl)) {
                done = true;
                Log.i(TAG, "sign-in window adopt cookies=" + cookieNames(cookies));
                MainActivity.deliverWebSession(cookies, finalUrl, name == null ? "" : name);
                finish();
            }
        });
    }

    private void cancel(String reason) {
        if (done) return;
        done = true;
        Log.i(TAG, "sign-in window cancelled: " + reason);
        MainActivity.deliverSsoCancelled();
        finish();
    }

    /** Reads the flushed cookie header on the cookie queue; the reply runs on the UI thread. */
    private void readCookies(Consumer<String> reply) {
        BackgroundSsoRefresh.JAR.execute(() -> {
            CookieManager.getInstance().flush();
            String cookies = MainActivity.storedNpgoCookies();
            handler.post(() -> {
                if (!done) reply.accept(cookies);
            });
        });
    }

    /** An http or https URL with a host. */
    static boolean isWebUrl(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && host != null && !host.isEmpty();
    }

    /** A page of the site: its host, under its path. */
    static boolean isNpgoSite(String url) {
        if (!isWebUrl(url)) return false;
        Uri uri = Uri.parse(url);
        String path = lowerPath(uri);
        return SITE.getHost().equalsIgnoreCase(uri.getHost())
                && (path.equals(SITE_PATH) || path.startsWith(SITE_PATH + "/"));
    }

    /** The site's sign-in page. */
    static boolean isNpgoLoginUrl(String url) {
        return isNpgoSite(url) && lowerPath(Uri.parse(url)).startsWith(LOGIN_PATH);
    }

    private static String lowerPath(Uri uri) {
        String path = uri.getPath();
        return path == null ? "" : path.toLowerCase(Locale.ROOT);
    }

    /** The names in a cookie header, comma separated; the values are never shown. */
    static String cookieNames(String cookieHeader) {
        StringBuilder names = new StringBuilder();
        if (cookieHeader == null) return "";
        for (String part : cookieHeader.split(";")) {
            String cookie = part.trim();
            int eq = cookie.indexOf('=');
            String name = (eq >= 0 ? cookie.substring(0, eq) : cookie).trim();
            if (name.isEmpty()) continue;
            if (names.length() > 0) names.append(',');
            names.append(name);
        }
        return names.toString();
    }

    /** What the page probe saw: the greeted name, or null, and whether a login prompt shows. */
    static final class AuthProbe {
        final String name;
        final boolean loginPrompt;

        AuthProbe(String name, boolean loginPrompt) {
            this.name = name;
            this.loginPrompt = loginPrompt;
        }
    }

    /**
     * Reads the probe script's answer: evaluateJavascript gives the JSON string the script
     * returned, which holds {name, login}. Null or garbage gives no name and no prompt.
     */
    static AuthProbe parseAuthProbe(String json) {
        try {
            Object value = json == null ? null : new JSONTokener(json).nextValue();
            if (!(value instanceof String)) return new AuthProbe(null, false);
            JSONObject probe = new JSONObject((String) value);
            String name = probe.optString("name", "").trim();
            return new AuthProbe(name.isEmpty() ? null : name, probe.optBoolean("login", false));
        } catch (JSONException garbage) {
            return new AuthProbe(null, false);
        }
    }

    /** The click script answered that it clicked the login button. */
    static boolean autoClickSucceeded(String json) {
        return "\"clicked\"".equals(json);
    }

    private final class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String target = request.getUrl() == null ? null : request.getUrl().toString();
            // Non-web schemes are swallowed.
            return !isWebUrl(target);
        }

        @Override
        public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
            pageGeneration++;
            probeGeneration++;
            autoClickLoop = false;
            if (isWebUrl(pageUrl) && !isNpgoSite(pageUrl)) leftSite = true;
            super.onPageStarted(view, pageUrl, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String pageUrl) {
            super.onPageFinished(view, pageUrl);
            if (done) return;
            checkRendering();
            SsoActivity.this.onPageFinished(pageUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request != null && request.isForMainFrame()) {
                cancel("load error " + (error == null ? -1 : error.getErrorCode()));
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            cancel("renderer gone");
            return true;
        }
    }
}
