/*
 * Refreshes the NP GO single-sign-on session without showing anything. A WebView that is never
 * attached to a window loads the site, and the refresh ends in one of three ways: the session
 * cookies go to MainActivity, the silent SsoActivity window is launched, or the refresh is
 * reported as cancelled. start runs on the UI thread, replaces any refresh already running and
 * calls begin, which wipes the session cookies through the serial JAR queue before the first load.
 * Client page callbacks drive tryAdopt, probeAuthentication and the auto-click loop. Every
 * asynchronous step rechecks done and the page and probe generation counters, so stale results are
 * dropped. handoff, fail and fallBack each set done once and end in dispose, so only one outcome
 * is ever reported.
 */
package com.alrimex.npgo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Silent refresh of an existing single-sign-on session.
 *
 * Loads NP GO in an off-screen WebView and hands the session over only once
 * the page has shown it is signed in. If that does not happen, control falls
 * back to the silent sign-in window, or the refresh is reported as cancelled.
 */
final class BackgroundSsoRefresh {
    private static final String TAG = "NPGoSSO";

    /**
     * Fixed layout size for the unattached view; begin measures and lays it out at 1080 by 1920,
     * so page layout never works against a zero-sized viewport.
     */
    private static final int VIEWPORT_WIDTH = 1080;
    private static final int VIEWPORT_HEIGHT = 1920;

    /**
     * Delay after an off-site page finishes before checkNeedsUser looks for a sign-in field; a
     * page start inside that window turns the check into a no-op.
     */
    static final long USER_INPUT_CHECK_MS = 4_000;

    /**
     * Pause between login-button attempts, also reused as the pause between authentication probes.
     */
    static final long AUTO_CLICK_DELAY_MS = 350;
    /**
     * Caps clickLogin attempts over the whole refresh, because autoClicks is never reset; at 350
     * ms per retry the search gives up after roughly ten seconds of waiting.
     */
    static final int AUTO_CLICK_LIMIT = 30;
    /**
     * Probes per probe run; attempt 30 without a sign-in falls back, after at least 29 × 350 ms
     * plus the script and cookie round-trips.
     */
    static final int AUTH_PROBE_LIMIT = 30;

    /**
     * How often the session cookies are wiped before the page is loaded, in
     * case nr1Users or nr2Users are still present after a clear.
     */
    private static final int CLEAR_ATTEMPTS = 3;
    /**
     * Wait between wipe passes while a session cookie is still in the jar.
     */
    private static final long CLEAR_DELAY_MS = 100;

    /**
     * True while a visible sign-in field or account chooser is on the page.
     * Hidden elements also match querySelector, so each candidate must
     * actually be visible.
     */
    static final String NEEDS_USER_SCRIPT =
            "(function(){var s='input[type=password],input[name=loginfmt],"
                    + "input[type=email],#tilesHolder,[data-test-id=accountTile],"
                    + "#otc,input[name=otc]';"
                    + "var n=document.querySelectorAll(s);"
                    + "for(var i=0;i<n.length;i++){var e=n[i];"
                    + "if(e.offsetWidth>0||e.offsetHeight>0||e.getClientRects().length>0)"
                    + "return true;}return false;})()";

    /** The text after a Hello greeting, and whether login-with-email text appears. */
    static final String AUTH_PROBE_SCRIPT =
            "(function(){var t=document.body&&document.body.innerText?document.body.innerText:'';var m=t.match(/Hello,\\s*([^\\n\\r]+)/i);var n=m?m[1].trim():'';var login=t.toLowerCase().indexOf('login with email')>=0;return JSON.stringify({name:n,login:login});})()";

    /**
     * Clicks the first button, link, submit input or role=button whose text or value contains
     * login with email, ignoring case.
     */
    static final String CLICK_LOGIN_SCRIPT =
            "(function(){var t='login with email';var e=document.querySelectorAll('button,a,input[type=submit],[role=button]');for(var i=0;i<e.length;i++){var x=e[i];var s=((x.innerText||'')+' '+(x.value||'')+' '+(x.textContent||'')).toLowerCase();if(s.indexOf(t)>=0){x.click();return 'clicked';}}return 'waiting';})()";

    /**
     * The one refresh in flight; start disposes the previous one before replacing it, and dispose
     * clears it only while it still points at that instance.
     */
    private static BackgroundSsoRefresh active;

    private final Activity activity;
    /**
     * Page to load, replaced in the constructor by the default NP GO address when isWebUrl rejects
     * it.
     */
    private final String url;
    private final String renderMode;

    /**
     * Set in begin and nulled by dispose; callbacks check it for null because WebView and queue
     * results can arrive after teardown.
     */
    private WebView webView;

    /**
     * One serial queue, so a cookie write can never overtake the read
     * that follows it.
     */
    static final ExecutorService JAR =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "npgo-sso-jar");
                // A stuck cookie task must not keep the process alive.
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Queue work on the cookie jar and post the result back to the main
     * thread. A task that throws still decrements the counter and replies
     * with null.
     */
    private void queue(Callable<String> work, Consumer<String> reply) {
        // Counted before submission, so fallBack sees the task as pending from the moment it is
        // queued, not only once it starts running.
        jarTasks.incrementAndGet();
        JAR.execute(() -> {
            String result = null;
            try {
                // A refresh that finished while the task waited skips the work; the reply is still
                // posted but then dropped.
                if (!done) {
                    result = work.call();
                }
            } catch (Exception ignored) {
                // Reported to the reply as null.
            } finally {
                // Decremented on the worker thread before the reply is posted, so jarTasks can
                // reach zero while a reply is still waiting on the main thread.
                jarTasks.decrementAndGet();
            }
            String value = result;
            // Replies run on the main thread, where the WebView and all state fields other than
            // done are used.
            handler.post(() -> {
                if (!done) {
                    reply.accept(value);
                }
            });
        });
    }

    /**
     * Main-thread handler for replies and delayed steps; dispose removes everything it still
     * holds, which cancels the 30 s timeout and any pending retry.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Work handed to the JAR queue that has not come back. Checked before a
     * silent window is opened, so the two never work on the cookies at once.
     */
    private final AtomicInteger jarTasks = new AtomicInteger();

    /**
     * Set once an outcome is chosen, and by dispose; volatile because the JAR worker reads it.
     * Once set, every callback returns early.
     */
    private volatile boolean done;
    /**
     * True once any page outside NP GO has started or finished; probeAuthentication accepts this
     * in place of the greeting as proof of sign-in.
     */
    private boolean leftSite;
    /**
     * Blocks a second handoff while one is still waiting on the cookie jar.
     */
    private boolean handoffPending;

    /**
     * Bumped on every page start, so anything scheduled against one page
     * can tell it has been navigated away from.
     */
    private int pageGeneration;
    /**
     * Bumped on each page start and for each new probe run from tryAdopt, so only the newest probe
     * loop keeps rescheduling itself.
     */
    private int probeGeneration;
    private int autoClicks;
    /**
     * True while clickLogin is retrying, so autoClickLogin cannot start a second loop; cleared on
     * a successful click, on a page start or when the loop stops.
     */
    private boolean autoClickLoop;

    /**
     * Counts wipe passes; a reply whose captured attempt no longer matches this value is ignored.
     */
    private int clearAttempt;
    /**
     * Taken at construction from the monotonic clock; elapsedMs measures log timings from it.
     */
    private final long startedAtMs = SystemClock.elapsedRealtime();

    private BackgroundSsoRefresh(Activity activity, String url, String renderMode) {
        this.activity = activity;
        // The fallback intent and loadUrl therefore always get either a URL that isWebUrl accepted
        // or the default address.
        this.url = SsoActivity.isWebUrl(url) ? url : MainActivity.NPGO_URL;
        this.renderMode = renderMode != null ? renderMode : "auto";
    }

    /** Start a silent refresh; falls back to the silent window on failure. */
    static void start(Activity activity, String url, String renderMode) {
        // All refresh state lives on the UI thread, so setup is posted there.
        activity.runOnUiThread(() -> {
            // Only one refresh runs at a time; the older one is torn down without reporting any
            // result.
            if (active != null) {
                active.dispose();
            }
            active = new BackgroundSsoRefresh(activity, url, renderMode);
            try {
                active.begin();
            } catch (RuntimeException error) {
                Log.i(TAG, "background refresh could not start; using window");
                active.fallBack();
            }
        });
    }

    static void cancel() {
        // Abandons the refresh silently: dispose sets done and nothing is delivered to
        // MainActivity.
        if (active != null) {
            active.dispose();
        }
    }

    private void begin() {
        try {
            // Creating a WebView can throw at runtime; that case goes straight to the window.
            webView = new WebView(activity);
        } catch (RuntimeException error) {
            Log.i(TAG, "background refresh: WebView unavailable; using window");
            fallBack();
            return;
        }

        // The view is never attached to a window, so give it a software layer
        // and an explicit size to lay out and render the page.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.measure(
                View.MeasureSpec.makeMeasureSpec(VIEWPORT_WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(VIEWPORT_HEIGHT, View.MeasureSpec.EXACTLY));
        webView.layout(0, 0, VIEWPORT_WIDTH, VIEWPORT_HEIGHT);

        configure(webView);
        webView.setWebViewClient(new Client());
        webView.onResume();
        // WebView timers are process-wide, so they are resumed explicitly; if they were paused
        // elsewhere, page scripts would otherwise stall.
        webView.resumeTimers();

        // The outer limit for the whole refresh.
        handler.postDelayed(() -> {
            // After 30 s without an outcome the refresh falls back; if a result arrives first,
            // dispose removes this callback.
            if (!done) {
                Log.i(TAG, "background refresh timed out t=" + elapsedMs() + "ms");
                fallBack();
            }
        }, 30_000);

        Log.i(TAG, "background refresh start initial=" + briefUrl(url) + " t=" + elapsedMs() + "ms");
        // The page loads only after the cookie wipe in clearThenLoad completes.
        clearThenLoad();
    }

    /** The WebView setup the refresh and the sign-in window share. */
    static void configure(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUserAgentString("Mozilla/5.0 (Linux; Android 14; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Mobile Safari/537.36");
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookies are accepted so that cookies set during cross-site sign-in redirects
        // are kept.
        cookies.setAcceptThirdPartyCookies(webView, true);
    }

    private long elapsedMs() {
        return SystemClock.elapsedRealtime() - startedAtMs;
    }

    /**
     * Exact name match in a header such as a=1; nr2Users=x: each part is trimmed and compared up
     * to its first '=', so nr2UsersOld=1 does not count, while a part with no '=' or a leading '='
     * never matches.
     */
    static boolean hasCookie(String cookieHeader, String name) {
        if (cookieHeader == null) {
            return false;
        }
        for (String part : cookieHeader.split(";")) {
            String cookie = part.trim();
            int eq = cookie.indexOf('=');
            if (eq > 0 && cookie.substring(0, eq).trim().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static String briefUrl(String target) {
        if (target == null) {
            return "";
        }
        int cut = target.length();
        int q = target.indexOf('?');
        if (q >= 0) {
            cut = Math.min(cut, q);
        }
        int h = target.indexOf('#');
        if (h >= 0) {
            cut = Math.min(cut, h);
        }
        return target.substring(0, cut);
    }

    /**
     * Wipes the NP GO session cookies, flushes, then reads the jar back on the JAR queue. The page
     * is loaded once the read shows no session cookie, or after the last pass regardless.
     */
    private void clearThenLoad() {
        if (done || webView == null) {
            return;
        }
        clearAttempt++;
        // Captured per pass so a late reply from an earlier pass is ignored.
        final int attempt = clearAttempt;
        queue(() -> {
            MainActivity.clearNpgoSessionCookies();
            CookieManager.getInstance().flush();
            return MainActivity.storedNpgoCookies();
        }, cookies -> {
            if (done || webView == null || attempt != clearAttempt) {
                return;
            }
            // A null here means the queued work threw.
            if (cookies == null) {
                fail("cookie jar unreadable");
                return;
            }
            // Wipe again, a limited number of times, while a session cookie
            // is still in the jar.
            boolean phantom = hasCookie(cookies, "nr1Users") || hasCookie(cookies, "nr2Users");
            Log.i(TAG, "background refresh clear attempt=" + attempt
                    + " cookies=" + SsoActivity.cookieNames(cookies) + " t=" + elapsedMs() + "ms");
            // With CLEAR_ATTEMPTS at 3, passes 1 and 2 retry while a session cookie remains, and
            // pass 3 loads the page whatever the jar holds.
            if (phantom && clearAttempt < CLEAR_ATTEMPTS) {
                handler.postDelayed(this::clearThenLoad, CLEAR_DELAY_MS);
            } else {
                webView.loadUrl(url);
            }
        });
    }

    private void onPageFinished(String pageUrl) {
        if (done) {
            return;
        }
        if (!SsoActivity.isNpgoSite(pageUrl)) {
            leftSite = true;
            // Captured so the delayed check does nothing if another page has started by then.
            int generation = pageGeneration;
            // Give the redirect chain time to move on before checking
            // whether the page is waiting for the user.
            handler.postDelayed(() -> checkNeedsUser(generation), USER_INPUT_CHECK_MS);
            return;
        }
        tryAdopt(pageUrl);
    }

    private void tryAdopt(String pageUrl) {
        if (done || webView == null || !SsoActivity.isNpgoSite(pageUrl)) {
            return;
        }
        if (SsoActivity.isNpgoLoginUrl(pageUrl)) {
            autoClickLogin();
            return;
        }
        // A non-login URL alone does not mean the session exists; probe the
        // page only once the session cookie is present.
        final int generation = pageGeneration;
        // Without nr2Users the page is treated as signed out and the login button is tried; with
        // it, a new probe run starts at attempt 1 and supersedes any earlier run through
        // probeGeneration.
        queue(MainActivity::storedNpgoCookies, cookies -> {
            if (done || webView == null || generation != pageGeneration) {
                return;
            }
            if (cookies == null) {
                fail("cookie jar unreadable");
            } else if (!hasCookie(cookies, "nr2Users")) {
                autoClickLogin();
            } else {
                probeAuthentication(++probeGeneration, 1);
            }
        });
    }

    /**
     * Runs a page script that returns the text after a Hello greeting and whether login-with-email
     * text appears. It then rereads the cookies and either clicks login, hands off, gives up at
     * AUTH_PROBE_LIMIT, or retries after AUTO_CLICK_DELAY_MS.
     */
    private void probeAuthentication(int generation, int attempt) {
        if (done || generation != probeGeneration || webView == null) {
            return;
        }
        // Also captured so the probe stops when the page changes, not only when a newer probe run
        // begins.
        final int startGeneration = pageGeneration;
        try {
            webView.evaluateJavascript(AUTH_PROBE_SCRIPT,
                    json -> {
                if (done || generation != probeGeneration || webView == null
                        || startGeneration != pageGeneration) {
                    return;
                }
                SsoActivity.AuthProbe page = SsoActivity.parseAuthProbe(json);
                // Read when the script answers, before the cookie hop, so loginUrl reflects the
                // page at that moment.
                String currentUrl = webView.getUrl();
                boolean loginUrl = SsoActivity.isNpgoLoginUrl(currentUrl);
                queue(MainActivity::storedNpgoCookies, cookies -> {
                    if (done || generation != probeGeneration || webView == null
                            || startGeneration != pageGeneration) {
                        return;
                    }
                    if (cookies == null) {
                        fail("cookie jar unreadable");
                        return;
                    }
                    boolean session = hasCookie(cookies, "nr2Users");
                    // Signed in only with the NP GO session cookie, and after
                    // either leaving the site or seeing the greeting.
                    boolean authenticated = session && (leftSite || page.name != null);
                    // Logged on the first attempt and whenever a decision is made, so quiet
                    // retries do not flood the log.
                    if (attempt == 1 || loginUrl || page.loginPrompt || authenticated) {
                        Log.i(TAG, "background refresh adopt page hasGreeting=" + (page.name != null)
                                + " urlIsLogin=" + loginUrl
                                + " leftSite=" + leftSite
                                + " attempt=" + attempt
                                + " t=" + elapsedMs() + "ms");
                    }
                    // Login signals take priority over the cookie: a login URL or prompt restarts
                    // the click loop even when nr2Users is present.
                    if (loginUrl || page.loginPrompt) {
                        autoClickLogin();
                    } else if (authenticated) {
                        handoff(page.name);
                    } else if (attempt >= AUTH_PROBE_LIMIT) {
                        Log.i(TAG, "background refresh: page never signed in");
                        fallBack();
                    } else {
                        // For example, attempt 3 reschedules itself as attempt 4 after 350 ms with
                        // the same generation; a page start in between makes that call return at
                        // the top.
                        handler.postDelayed(
                                () -> probeAuthentication(generation, attempt + 1),
                                AUTO_CLICK_DELAY_MS);
                    }
                });
            });
        } catch (RuntimeException rejected) {
            // The script could not be run; having left the site is taken as enough to try a
            // handoff, which still requires nr2Users in the jar.
            if (leftSite) {
                handoff(null);
            } else {
                fallBack();
            }
        }
    }

    private void checkNeedsUser(int generation) {
        if (done || webView == null || generation != pageGeneration) {
            return;
        }
        // The result is the script's JSON value, so a boolean true arrives as the string true. Any
        // other answer leaves the refresh running until a handoff, the probe limit or the timeout
        // ends it.
        webView.evaluateJavascript(NEEDS_USER_SCRIPT, result -> {
            if (done || generation != pageGeneration) {
                return;
            }
            if ("true".equals(result)) {
                // The sign-in needs input this hidden WebView cannot get.
                fail("Microsoft sign-in needs the user");
            }
        });
    }

    private void autoClickLogin() {
        if (done || webView == null || autoClickLoop) {
            return;
        }
        autoClickLoop = true;
        clickLogin();
    }

    /**
     * Clicks the first button, link, submit input or role=button whose text or value contains
     * login with email, ignoring case; otherwise it retries every 350 ms on the same page.
     */
    private void clickLogin() {
        if (done || webView == null) {
            autoClickLoop = false;
            return;
        }
        final int generation = pageGeneration;
        // Checked before incrementing, so at most AUTO_CLICK_LIMIT scripts run over the refresh's
        // lifetime before it falls back.
        if (autoClicks >= AUTO_CLICK_LIMIT) {
            Log.i(TAG, "background refresh: login button not found");
            fallBack();
            return;
        }
        autoClicks++;
        webView.evaluateJavascript(CLICK_LOGIN_SCRIPT,
                json -> {
            if (done) {
                return;
            }
            // After a click the loop stops; the navigation that follows produces new page
            // callbacks, which drive the next step.
            if (SsoActivity.autoClickSucceeded(json)) {
                autoClickLoop = false;
                Log.i(TAG, "background refresh autoLogin=clicked t=" + elapsedMs() + "ms");
            } else if (webView != null && generation == pageGeneration) {
                // A page start before the retry ends this loop; the new page starts its own.
                handler.postDelayed(() -> {
                    if (generation == pageGeneration) {
                        clickLogin();
                    }
                }, AUTO_CLICK_DELAY_MS);
            } else {
                autoClickLoop = false;
            }
        });
    }

    private void handoff(String name) {
        if (done || handoffPending) {
            return;
        }
        // Only one handoff at a time; it is allowed again if the page moved
        // on before the cookies came back.
        handoffPending = true;
        final int generation = pageGeneration;
        queue(() -> {
            // Flushes before reading, so cookies the page just set are persisted before they are
            // read and delivered.
            CookieManager.getInstance().flush();
            return MainActivity.storedNpgoCookies();
        }, cookies -> {
            if (done) {
                return;
            }
            if (cookies == null) {
                fail("cookie jar unreadable");
                return;
            }
            if (!hasCookie(cookies, "nr2Users")) {
                fail("cookie jar has no session");
                return;
            }
            // Uses an empty URL when the view is gone or reports none.
            String finalUrl = webView != null && webView.getUrl() != null
                    ? webView.getUrl() : "";
            if (generation != pageGeneration || SsoActivity.isNpgoLoginUrl(finalUrl)) {
                handoffPending = false;
                return;
            }

            // Set before delivery, so no callback fired during delivery can produce a second
            // outcome; dispose runs even if deliverWebSession throws.
            done = true;
            Log.i(TAG, "background refresh adopt cookies=" + SsoActivity.cookieNames(cookies)
                    + " elapsedMs=" + elapsedMs());
            try {
                MainActivity.deliverWebSession(
                        cookies, finalUrl, name == null ? "" : name);
            } finally {
                dispose();
            }
        });
    }

    private void fail(String reason) {
        // A second call, or a call after any other outcome, is ignored.
        if (done) {
            return;
        }
        done = true;
        Log.i(TAG, "background refresh failed: " + reason + " elapsedMs=" + elapsedMs());
        MainActivity.deliverSsoCancelled();
        dispose();
    }

    private void fallBack() {
        if (done) {
            return;
        }
        // The silent window clears the cookie jar itself, so it must not
        // start while this refresh still has cookie work queued.
        if (jarTasks.get() > 0) {
            Log.i(TAG, "background refresh: cookie jar still busy; not opening the silent window");
            fail("cookie jar busy");
            return;
        }
        // done is set and the WebView destroyed before the window starts, so no callback from this
        // refresh runs after the launch.
        done = true;
        dispose();
        Log.i(TAG, "background refresh: falling back to silent window t=" + elapsedMs() + "ms");
        try {
            // Extras carry the same URL and render mode, along with the flags that SsoActivity
            // reads.
            Intent intent = new Intent(activity, SsoActivity.class);
            intent.putExtra("authorize_url", url);
            intent.putExtra("auto_login", true);
            intent.putExtra("silent", true);
            intent.putExtra("clear_npgo", true);
            intent.putExtra("render_mode", renderMode);
            activity.startActivity(intent);
        } catch (RuntimeException error) {
            // If the activity cannot be started, the refresh ends as cancelled.
            MainActivity.deliverSsoCancelled();
        }
    }

    /**
     * Drop the reference first, swap in a blank client so the WebView
     * produces no further callbacks, then destroy it.
     */
    private void dispose() {
        // Set here too, so cancel and start stop all pending work even when no outcome was
        // reported.
        done = true;
        // Removes every delayed step still pending on this handler, including the timeout.
        handler.removeCallbacksAndMessages(null);
        if (active == this) {
            active = null;
        }
        final WebView doomed = webView;
        webView = null;
        if (doomed == null) {
            return;
        }
        try {
            doomed.stopLoading();
            doomed.setWebViewClient(new WebViewClient());
            doomed.destroy();
        } catch (RuntimeException error) {
            Log.w(TAG, "background refresh: WebView teardown failed: " + error);
        }
    }

    /**
     * Routes WebView events into the refresh and advances the generation counters that invalidate
     * stale asynchronous work.
     */
    private final class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String target = request.getUrl() == null ? null : request.getUrl().toString();
            // Non-web schemes are swallowed.
            return !SsoActivity.isWebUrl(target);
        }

        @Override
        public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
            // Every page start invalidates pending probes, user checks and click retries, which
            // all compare against these counters.
            probeGeneration++;
            pageGeneration++;
            autoClickLoop = false;
            // Any off-site start counts as leaving NP GO, even if onPageFinished never runs for
            // that page.
            if (SsoActivity.isWebUrl(pageUrl) && !SsoActivity.isNpgoSite(pageUrl)) {
                leftSite = true;
            }
            super.onPageStarted(view, pageUrl, favicon);
        }

        @Override
        public void onPageCommitVisible(WebView view, String pageUrl) {
            super.onPageCommitVisible(view, pageUrl);
            // A non-login NP GO page may be adopted before it finishes loading,
            // once the session cookie is present.
            if (SsoActivity.isNpgoSite(pageUrl) && !SsoActivity.isNpgoLoginUrl(pageUrl)) {
                // Checks for nr2Users before calling tryAdopt, which reads the jar again before it
                // probes.
                final int generation = pageGeneration;
                queue(MainActivity::storedNpgoCookies, cookies -> {
                    if (done || generation != pageGeneration) {
                        return;
                    }
                    if (cookies == null) {
                        fail("cookie jar unreadable");
                    } else if (hasCookie(cookies, "nr2Users")) {
                        tryAdopt(pageUrl);
                    }
                });
            }
        }

        @Override
        public void onPageFinished(WebView view, String pageUrl) {
            super.onPageFinished(view, pageUrl);
            Log.i(TAG, "background refresh finished=" + briefUrl(pageUrl) + " t=" + elapsedMs() + "ms");
            // Qualified to reach the outer method; the bare name would call this override
            // recursively.
            BackgroundSsoRefresh.this.onPageFinished(pageUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Subresource errors are ignored; only a main-frame error fails the refresh, reported
            // with -1 when no error object is given.
            if (request != null && request.isForMainFrame()) {
                fail("load error " + (error == null ? -1 : error.getErrorCode()));
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            Log.w(TAG, "background refresh renderProcessGone didCrash="
                    + (detail != null && detail.didCrash()));
            // Returning true tells WebView the loss was handled so the app process is not killed;
            // the dead view is destroyed through fallBack, or through fail if cookie work is
            // pending.
            fallBack();
            return true;
        }
    }
}
