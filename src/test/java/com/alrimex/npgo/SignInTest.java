/*
 * Exercises sign-in end to end through MainActivity, its background refresh and the SsoActivity
 * window, against the stub site that site.* system properties configure. Each test launches
 * MainActivity and runs app time until the main screen shows either the signed-in greeting or "Not
 * signed in". It then checks which path finished the job using the "NPGoSSO" log. The @After
 * method clears every site property a test may set, because system properties persist across tests
 * in one JVM.
 */
package com.alrimex.npgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.alrimex.npgo.stubs.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Signing in through MainActivity, BackgroundSsoRefresh and SsoActivity, with the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The greeting MainActivity shows after a successful sign-in; most tests wait for it.
     */
    private static final String SIGNED_IN = "Signed in as Tan Mei Ling";

    @After
    public void restoreTheSite() {
        // This list must name every site.* property any test sets. A missing one would stay set
        // for the tests after it.
        for (String setting : new String[] {"site.remembered", "site.hidden", "site.button", "site.offline", "site.user"}) {
            System.clearProperty(setting);
        }
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("NPGoSSO").stream().anyMatch(log -> log.msg.contains(text));
    }

    private static boolean shows(Device device, String text) {
        // Requires MainActivity on top, so text showing inside the sign-in window does not count.
        return device.top() instanceof MainActivity && device.texts().contains(text);
    }

    private static WebView window(Device device) {
        assertTrue(device.top() instanceof SsoActivity);
        // The window's WebView is taken as the first child of the activity's content frame.
        return (WebView) ((ViewGroup) device.top().findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void aRememberedSessionSignsInAtLaunch() {
        Device device = new Device(MainActivity.class);
        assertTrue(device.runUntil(() -> shows(device, SIGNED_IN), 5_000));
        // With default site settings, the refresh reuses the remembered session and adopts its two
        // cookies without opening a window.
        assertTrue(logged("background refresh adopt cookies=nr1Users,nr2Users"));
    }

    @Test
    public void whenThePageNeedsTheUserTheRefreshGivesUpAndTheWindowLetsThemSignIn() {
        System.setProperty("site.remembered", "false");
        Device device = new Device(MainActivity.class);
        assertTrue(device.runUntil(() -> shows(device, "Not signed in"), 8_000));
        // The refresh logs that the login needs the user and gives up, leaving "Not signed in".
        assertTrue(logged("Microsoft sign-in needs the user"));

        assertTrue(device.press("Sign in"));
        device.run(1_000);
        // The window's page must not be on the NPGo site, which means it shows a login page. The
        // URL is passed as the failure message.
        assertFalse(window(device).getUrl(), SsoActivity.isNpgoSite(window(device).getUrl()));
        assertTrue(device.runUntil(() -> shows(device, SIGNED_IN), 5_000));
    }

    @Test
    public void aHiddenWebViewThatLoadsNothingFallsBackToTheSilentWindow() {
        System.setProperty("site.hidden", "blank");
        Device device = new Device(MainActivity.class);
        // After 29 s of app time the hidden WebView has loaded nothing and the screen still reads
        // "Signing in…". Within 2 s more, the silent window takes over.
        device.run(29_000);
        assertTrue(device.texts().contains("Signing in\u2026"));
        assertTrue(device.runUntil(() -> device.top() instanceof SsoActivity, 2_000));
        assertTrue(device.top().getIntent().getBooleanExtra("silent", false));
        assertTrue(device.runUntil(() -> shows(device, SIGNED_IN), 5_000));
        assertTrue(logged("sign-in window adopt"));
    }

    @Test
    public void theWindowsRenderVerdictIsUsedByTheNextWindow() {
        Device device = new Device(MainActivity.class);
        device.run(2_000);
        device.press("Sign in");
        device.run(200);
        // With no verdict stored yet, the first window draws with a hardware layer and measures
        // whether it paints.
        assertEquals(View.LAYER_TYPE_HARDWARE, window(device).getLayerType());
        assertTrue(device.runUntil(() -> shows(device, SIGNED_IN), 5_000));
        assertTrue(logged("render probe painted="));

        // Legacy graphics paint nothing, so the measured verdict is bad: the next window draws in software.
        ShadowLog.clear();
        device.press("Sign in");
        device.run(200);
        assertEquals(View.LAYER_TYPE_SOFTWARE, window(device).getLayerType());
        assertTrue(logged("measuring=false"));
        assertTrue(device.runUntil(() -> shows(device, SIGNED_IN), 5_000));
    }

    @Test
    public void staleCookiesAreWipedAndAnUnreachableSiteEndsAsNotSignedIn() {
        System.setProperty("site.remembered", "false");
        // A session left from before must not pass for a signed-in page.
        CookieManager.getInstance().setCookie(MainActivity.NPGO_URL, "nr2Users=stale; Path=/");
        CookieManager.getInstance().setCookie(MainActivity.NPGO_URL, "nr1Users=stale; Path=/");
        Device device = new Device(MainActivity.class);
        assertTrue(device.runUntil(() -> shows(device, "Not signed in"), 8_000));
        // Neither path may adopt the stale cookies as a session.
        assertFalse(logged("adopt cookies"));

        System.setProperty("site.offline", "true");
        device.press("Sign in");
        // -2 is WebViewClient's host-lookup error code, which the offline site produces.
        assertTrue(device.runUntil(() -> logged("sign-in window cancelled: load error -2")
                && shows(device, "Not signed in"), 3_000));
    }

    @Test
    public void aMissingLoginButtonGivesUpAfterTheClickLimit() {
        System.setProperty("site.button", "missing");
        Device device = new Device(MainActivity.class);
        // With no login button, the refresh stops after its click limit and the window opens. The
        // window then hits the same limit and cancels.
        assertTrue(device.runUntil(() -> device.top() instanceof SsoActivity, 13_000));
        assertTrue(logged("background refresh: login button not found"));
        assertTrue(device.runUntil(() -> shows(device, "Not signed in"), 13_000));
        assertTrue(logged("sign-in window cancelled: login button not found"));
    }

    @Test
    public void backClosesTheWindowAsNotSignedIn() {
        System.setProperty("site.remembered", "false");
        // "waits" keeps the site waiting for the user, so the window stays open until the back
        // press.
        System.setProperty("site.user", "waits");
        Device device = new Device(MainActivity.class);
        device.run(6_000);
        device.press("Sign in");
        device.run(1_000);
        window(device);
        device.back();
        device.run(100);
        assertTrue(shows(device, "Not signed in"));
        assertTrue(logged("sign-in window cancelled: back pressed"));
        // Back must end the window exactly once, with a single cancel log line.
        assertEquals(1, ShadowLog.getLogsForTag("NPGoSSO").stream()
                .filter(log -> log.msg.startsWith("sign-in window cancelled")).count());
    }
}
