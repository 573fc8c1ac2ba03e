/*
 * Stand-in for the school site and its Microsoft sign-in, for Robolectric's WebView, which has no
 * browser engine. It serves the pages and redirects, keeps the cookies in Jar, fires the
 * WebViewClient's page events in app time and answers the app's three page scripts from its page
 * model. The site's address shows "Hello, NAME" when nr2Users is set and otherwise redirects to
 * its sign-in page, whose "Login with email" button leads to Microsoft. Microsoft sends the user
 * back with nr1Users and nr2Users set when it remembers the session (its own cookie), and otherwise
 * shows its sign-in fields until the user signs in. Settings (system properties):
 * site.name, the name the site greets (Tan Mei Ling); site.remembered, whether Microsoft remembers
 * the session (true); site.user, signs-in when the user signs in 2 s after a shown window asks,
 * anything else when not (signs-in); site.hidden, blank for a device whose hidden WebView loads
 * nothing (loads); site.button, missing for a sign-in page without the button (present);
 * site.offline, true when the site cannot be reached (false).
 */
package com.alrimex.npgo.stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class SignInSite extends ShadowWebView {
    static final String SITE_HOST = "osapps.np.edu.sg";
    static final String MICROSOFT_HOST = "login.microsoftonline.com";
    private static final String SITE = "https://" + SITE_HOST + "/NPGo/";
    private static final String LOGIN = SITE + "Login?ReturnUrl=%2FNPGo%2F";
    private static final String RETURN = SITE + "SignIn";
    private static final String AUTHORIZE = "https://" + MICROSOFT_HOST
            + "/common/oauth2/v2.0/authorize?response_type=code&redirect_uri=" + Uri.encode(RETURN);
    private static final String MICROSOFT = "https://" + MICROSOFT_HOST + "/";
    private static final String MICROSOFT_SESSION = "ESTSAUTHPERSISTENT";
    private static final long HOP_MS = 100;
    private static final long USER_MS = 2_000;

    private enum Page { BLANK, HOME, LOGIN, MICROSOFT, ERROR }

    @RealObject private WebView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String url;
    private Page page = Page.BLANK;
    /** Bumped by every navigation, so the events of one left behind are dropped. */
    private int navigation;

    private static String setting(String name, String fallback) {
        return System.getProperty(name, fallback);
    }

    @Override
    @Implementation
    protected void loadUrl(String target, Map<String, String> headers) {
        super.loadUrl(target, headers);
        navigate(target, false);
    }

    @Override
    @Implementation
    protected String getUrl() {
        return url;
    }

    /**
     * Takes the room it is given and its place in the layout, as a browser's view does; the
     * WebView leaves both to the browser engine, which Robolectric's has not.
     */
    @Implementation
    protected void onMeasure(int widthSpec, int heightSpec) {
        view.new PrivateAccess().setMeasuredDimension(
                View.getDefaultSize(0, widthSpec), View.getDefaultSize(0, heightSpec));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return view.new PrivateAccess().super_setFrame(left, top, right, bottom);
    }

    @Implementation
    protected void stopLoading() {
        navigation++;
    }

    @Override
    @Implementation
    protected void destroy() {
        navigation++;
        handler.removeCallbacksAndMessages(null);
        super.destroy();
    }

    /** Answers a page script from the page shown now, as the page's own script would. */
    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (!loads()) return;
        String answer;
        if (script.contains("input[type=password]")) {
            answer = String.valueOf(page == Page.MICROSOFT);
        } else if (script.contains("Hello,")) {
            answer = probe();
        } else if (script.contains("click()") && page == Page.LOGIN && hasButton()) {
            answer = JSONObject.quote("clicked");
            int clicked = navigation;
            handler.postDelayed(() -> {
                if (clicked == navigation) navigate(AUTHORIZE, true);
            }, HOP_MS);
        } else if (script.contains("click()")) {
            answer = JSONObject.quote("waiting");
        } else {
            answer = "null";
        }
        if (callback != null) handler.postDelayed(() -> callback.onReceiveValue(answer), 20);
    }

    private static boolean hasButton() {
        return !"missing".equals(setting("site.button", "present"));
    }

    private String probe() {
        try {
            JSONObject probe = new JSONObject()
                    .put("name", page == Page.HOME ? setting("site.name", "Tan Mei Ling") : "")
                    .put("login", page == Page.LOGIN && hasButton());
            return JSONObject.quote(probe.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A device whose hidden WebView loads nothing runs no page in a view off screen. */
    private boolean loads() {
        return view.isAttachedToWindow() || !"blank".equals(setting("site.hidden", "loads"));
    }

    /** Loads the target and plays the page events, hop by hop through the server's redirects. */
    private void navigate(String target, boolean fromPage) {
        int current = ++navigation;
        handler.postDelayed(() -> hop(current, target, fromPage, false, 0), HOP_MS);
    }

    private void hop(int current, String target, boolean asked, boolean redirect, int hops) {
        if (current != navigation || !loads()) return;
        WebViewClient client = getWebViewClient();
        if (asked && client.shouldOverrideUrlLoading(view, request(target, redirect))) {
            navigation++;
            return;
        }
        url = target;
        client.onPageStarted(view, target, null);
        String[] served = serve(target);
        Page shown = Page.valueOf(served[0]);
        if (shown == Page.ERROR) {
            navigation++;
            page = Page.ERROR;
            client.onReceivedError(view, request(target, false), new WebResourceError() {
                @Override
                public int getErrorCode() {
                    return WebViewClient.ERROR_HOST_LOOKUP;
                }

                @Override
                public CharSequence getDescription() {
                    return "net::ERR_NAME_NOT_RESOLVED";
                }
            });
            client.onPageFinished(view, target);
            return;
        }
        if (served[1] != null && hops < 10) {
            handler.postDelayed(() -> hop(current, served[1], true, true, hops + 1), HOP_MS);
            return;
        }
        handler.postDelayed(() -> {
            if (current != navigation || !loads()) return;
            page = shown;
            getWebViewClient().onPageCommitVisible(view, target);
        }, HOP_MS / 2);
        handler.postDelayed(() -> {
            if (current != navigation || !loads()) return;
            getWebViewClient().onPageFinished(view, target);
            if (shown == Page.MICROSOFT && view.isAttachedToWindow()
                    && "signs-in".equals(setting("site.user", "signs-in"))) {
                handler.postDelayed(() -> {
                    if (current != navigation) return;
                    System.out.println("[site] the user signs in to Microsoft");
                    jar().setCookie(MICROSOFT, MICROSOFT_SESSION + "=user; Max-Age=7776000; Path=/");
                    navigate(RETURN + "?code=1", true);
                }, USER_MS);
            }
        }, HOP_MS);
    }

    /** What the server answers for a URL: the page it shows, and where it redirects (or null). */
    private static String[] serve(String target) {
        Uri uri = Uri.parse(target);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        if (host.equals(SITE_HOST) && "true".equals(setting("site.offline", "false"))) {
            return new String[] {"ERROR", null};
        }
        if (host.equals(SITE_HOST) && path.startsWith("/npgo/login")) {
            return new String[] {"LOGIN", null};
        }
        if (host.equals(SITE_HOST) && path.startsWith("/npgo/signin")) {
            // Microsoft sent the user back: the site sets its session cookies.
            jar().setCookie(SITE, "nr1Users=" + Long.toHexString(System.nanoTime()) + "; Path=/; Secure; HttpOnly");
            jar().setCookie(SITE, "nr2Users=" + Long.toHexString(System.nanoTime() * 31) + "; Path=/; Secure; HttpOnly");
            return new String[] {"BLANK", SITE};
        }
        if (host.equals(SITE_HOST) && path.startsWith("/npgo")) {
            String cookies = jar().getCookie(SITE);
            boolean session = cookies != null && cookies.matches("(.*; )?nr2Users=.*");
            return new String[] {session ? "HOME" : "BLANK", session ? null : LOGIN};
        }
        if (host.equals(MICROSOFT_HOST)) {
            if ("true".equals(setting("site.remembered", "true"))
                    && jar().getCookie(MICROSOFT) == null) {
                jar().setCookie(MICROSOFT, MICROSOFT_SESSION + "=remembered; Max-Age=7776000; Path=/");
            }
            boolean remembered = jar().getCookie(MICROSOFT) != null;
            return new String[] {remembered ? "BLANK" : "MICROSOFT", remembered ? RETURN + "?code=1" : null};
        }
        return new String[] {"BLANK", null};
    }

    private static WebResourceRequest request(String target, boolean redirect) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(target);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return redirect;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    private static CookieManager jar() {
        return CookieManager.getInstance();
    }

    /**
     * The WebView cookie jar, as a device keeps it: a cookie is kept per host, path and name, and
     * one set again with Max-Age=0 or an Expires in the past is deleted.
     */
    @Implements(CookieManager.class)
    public static class Jar extends ShadowCookieManager {
        private static Object owner;
        private static CookieStore store;

        @Implementation
        protected static CookieManager getInstance() {
            // Each test has its own application, and a new application starts with an empty jar.
            synchronized (Jar.class) {
                if (owner != RuntimeEnvironment.getApplication()) {
                    owner = RuntimeEnvironment.getApplication();
                    store = new CookieStore();
                }
                return store;
            }
        }
    }

    static final class CookieStore extends CookieManager {
        /** host|path|name to the cookie's value and its expiry (Long.MAX_VALUE for a session). */
        private final Map<String, Object[]> cookies = new LinkedHashMap<>();
        private boolean accept = true;

        @Override
        public synchronized void setCookie(String target, String header) {
            Uri uri = Uri.parse(target);
            String[] parts = header.split(";");
            int eq = parts[0].indexOf('=');
            if (eq <= 0 || uri.getHost() == null) return;
            String name = parts[0].substring(0, eq).trim();
            String value = parts[0].substring(eq + 1).trim();
            String path = "/";
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            long expires = Long.MAX_VALUE;
            for (int i = 1; i < parts.length; i++) {
                String[] attribute = parts[i].trim().split("=", 2);
                String key = attribute[0].toLowerCase(Locale.ROOT);
                String argument = attribute.length > 1 ? attribute[1].trim() : "";
                if (key.equals("path")) path = argument;
                if (key.equals("domain")) host = argument.replaceFirst("^\\.", "").toLowerCase(Locale.ROOT);
                if (key.equals("max-age")) {
                    expires = System.currentTimeMillis() + Long.parseLong(argument) * 1000;
                }
                if (key.equals("expires") && expires == Long.MAX_VALUE) {
                    expires = ZonedDateTime.parse(argument, DateTimeFormatter.RFC_1123_DATE_TIME)
                            .toInstant().toEpochMilli();
                }
            }
            String key = host + "|" + path + "|" + name;
            cookies.remove(key);
            if (expires > System.currentTimeMillis()) cookies.put(key, new Object[] {value, expires});
        }

        @Override
        public void setCookie(String target, String header, ValueCallback<Boolean> callback) {
            setCookie(target, header);
            if (callback != null) callback.onReceiveValue(true);
        }

        @Override
        public synchronized String getCookie(String target) {
            Uri uri = Uri.parse(target);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
            StringBuilder header = new StringBuilder();
            for (Map.Entry<String, Object[]> cookie : cookies.entrySet()) {
                String[] key = cookie.getKey().split("\\|", 3);
                boolean hostMatches = host.equals(key[0]) || host.endsWith("." + key[0]);
                if (!hostMatches || !path.startsWith(key[1])
                        || (long) cookie.getValue()[1] <= System.currentTimeMillis()) continue;
                if (header.length() > 0) header.append("; ");
                header.append(key[2]).append('=').append(cookie.getValue()[0]);
            }
            return header.length() == 0 ? null : header.toString();
        }

        @Override
        public String getCookie(String target, boolean privateBrowsing) {
            return getCookie(target);
        }

        @Override
        public synchronized void setAcceptCookie(boolean accept) {
            this.accept = accept;
        }

        @Override
        public synchronized boolean acceptCookie() {
            return accept;
        }

        @Override
        public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {}

        @Override
        public boolean acceptThirdPartyCookies(WebView webView) {
            return true;
        }

        @Override
        public synchronized void removeSessionCookie() {
            cookies.values().removeIf(cookie -> (long) cookie[1] == Long.MAX_VALUE);
        }

        @Override
        public void removeSessionCookies(ValueCallback<Boolean> callback) {
            removeSessionCookie();
            if (callback != null) callback.onReceiveValue(true);
        }

        @Override
        public synchronized void removeAllCookie() {
            cookies.clear();
        }

        @Override
        public void removeAllCookies(ValueCallback<Boolean> callback) {
            removeAllCookie();
            if (callback != null) callback.onReceiveValue(true);
        }

        @Override
        public synchronized boolean hasCookies() {
            return !cookies.isEmpty();
        }

        @Override
        public boolean hasCookies(boolean privateBrowsing) {
            return hasCookies();
        }

        @Override
        public synchronized void removeExpiredCookie() {
            cookies.values().removeIf(cookie -> (long) cookie[1] <= System.currentTimeMillis());
        }

        @Override
        public void flush() {}

        @Override
        protected boolean allowFileSchemeCookiesImpl() {
            return false;
        }

        @Override
        protected void setAcceptFileSchemeCookiesImpl(boolean accept) {}
    }
}
