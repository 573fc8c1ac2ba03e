/*
 * Checks the static rules SsoActivity applies and the stored render verdict of SsoRenderGuard,
 * without starting any activity. The SsoActivity rules cover URL classification, cookie-name
 * listing and parsing of JavaScript results. A verdict written by one guard must be read by a
 * fresh guard on the same context. A change in the current WebView package's version code clears
 * that verdict.
 */
package com.alrimex.npgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SsoRulesTest {

    @Test
    public void pageAndAnswerRules() {
        // Only http and https URLs with a host pass; other schemes, an empty host and null are
        // refused.
        assertTrue(SsoActivity.isWebUrl("https://login.microsoftonline.com/common"));
        assertTrue(SsoActivity.isWebUrl("http://osapps.np.edu.sg/NPGo/"));
        assertFalse(SsoActivity.isWebUrl("intent://scan#Intent;end"));
        assertFalse(SsoActivity.isWebUrl("https://"));
        assertFalse(SsoActivity.isWebUrl(null));

        // The host must match and the first path segment must be NPGo in any case, with or without
        // a trailing slash or query. "NPGoOld", another path or another host fails.
        assertTrue(SsoActivity.isNpgoSite(MainActivity.NPGO_URL));
        assertTrue(SsoActivity.isNpgoSite("https://osapps.np.edu.sg/npgo/Home?tab=1"));
        assertTrue(SsoActivity.isNpgoSite("https://osapps.np.edu.sg/NPGo"));
        assertFalse(SsoActivity.isNpgoSite("https://osapps.np.edu.sg/NPGoOld/"));
        assertFalse(SsoActivity.isNpgoSite("https://osapps.np.edu.sg/Other/"));
        assertFalse(SsoActivity.isNpgoSite("https://evil.example/NPGo/"));

        // Only the site's own Login path counts; the same path on another host does not.
        assertTrue(SsoActivity.isNpgoLoginUrl("https://osapps.np.edu.sg/NPGo/Login?ReturnUrl=%2F"));
        assertFalse(SsoActivity.isNpgoLoginUrl(MainActivity.NPGO_URL));
        assertFalse(SsoActivity.isNpgoLoginUrl("https://login.microsoftonline.com/NPGo/Login"));

        // Names keep their order and the values are dropped. A space after ';' is optional, and
        // empty input gives an empty string.
        String names = SsoActivity.cookieNames("nr1Users=secret1; nr2Users=secret2;ASP.NET_SessionId=x");
        assertEquals("nr1Users,nr2Users,ASP.NET_SessionId", names);
        assertEquals("", SsoActivity.cookieNames(""));

        // Input arrives as evaluateJavascript returns it: a JSON string literal wrapping the
        // object, so it is decoded twice. A blank name comes back as null.
        SsoActivity.AuthProbe greeted =
                SsoActivity.parseAuthProbe("\"{\\\"name\\\":\\\"Tan Mei Ling\\\",\\\"login\\\":false}\"");
        assertEquals("Tan Mei Ling", greeted.name);
        assertFalse(greeted.loginPrompt);
        SsoActivity.AuthProbe prompt =
                SsoActivity.parseAuthProbe("\"{\\\"name\\\":\\\" \\\",\\\"login\\\":true}\"");
        assertNull(prompt.name);
        assertTrue(prompt.loginPrompt);
        // Null, the JSON null, empty input, a bare unwrapped object and a non-JSON string all
        // yield no name and no login prompt.
        for (String garbage : new String[] {null, "null", "", "{\"name\":\"x\"}", "\"not json\""}) {
            SsoActivity.AuthProbe nothing = SsoActivity.parseAuthProbe(garbage);
            assertNull(nothing.name);
            assertFalse(nothing.loginPrompt);
        }

        // Only the JSON string "clicked" counts as success.
        assertTrue(SsoActivity.autoClickSucceeded("\"clicked\""));
        assertFalse(SsoActivity.autoClickSucceeded("\"waiting\""));
        assertFalse(SsoActivity.autoClickSucceeded(null));
    }

    @Test
    public void renderVerdicts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        // Makes this package the current WebView, whose version code the guard uses to tell a
        // stored verdict still applies.
        ShadowWebView.setCurrentWebViewPackage(webView);

        SsoRenderGuard guard = new SsoRenderGuard(context);
        assertNull(guard.cachedVerdict());
        guard.record(true);
        // Each record is stored at once, so a new guard on the same context reads it back.
        assertEquals(SsoRenderGuard.VERDICT_GOOD, new SsoRenderGuard(context).cachedVerdict());
        guard.record(false);
        assertEquals(SsoRenderGuard.VERDICT_BAD, new SsoRenderGuard(context).cachedVerdict());

        // A WebView update measures again; a probe that never finished turns bad.
        webView.setLongVersionCode(2);
        SsoRenderGuard updated = new SsoRenderGuard(context);
        assertNull(updated.cachedVerdict());
        // Starting a probe alone already reads as bad to another guard. A probe that never
        // finishes therefore leaves bad behind.
        updated.beginProbe();
        assertEquals(SsoRenderGuard.VERDICT_BAD, new SsoRenderGuard(context).cachedVerdict());
        updated.record(true);
        assertEquals(SsoRenderGuard.VERDICT_GOOD, updated.cachedVerdict());

        // A main thread that stops answering during the probe records bad.
        updated.beginProbe();
        updated.startWatchdog();
        // App time jumps 4 s while the real-time sleep gives the watchdog a chance to run and
        // notice the main thread did not answer.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        Thread.sleep(1_500);
        assertTrue(updated.stalled());
        assertEquals(SsoRenderGuard.VERDICT_BAD, new SsoRenderGuard(context).cachedVerdict());

        // For this manufacturer, a WebView version with no measurement yet is reported bad
        // straight away.
        ShadowBuild.setManufacturer("OPPO");
        webView.setLongVersionCode(3);
        assertEquals(SsoRenderGuard.VERDICT_BAD, new SsoRenderGuard(context).cachedVerdict());
    }
}
