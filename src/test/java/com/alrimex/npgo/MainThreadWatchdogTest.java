package com.alrimex.npgo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MainThreadWatchdogTest {

    @Test
    public void aClockJumpIsForgivenButAStalledMainThreadIsKilled() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();

        // The whole device froze for 20 s: the daemon's own sleep overshoots, so nothing is killed.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        Thread.sleep(2_500);
        ShadowLooper.idleMainLooper();
        Thread.sleep(2_500);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // The main thread (this test) stops running posted work while time moves on steadily.
        for (int step = 0; step < 12 && !ShadowProcess.wasKilled(Process.myPid()); step++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
            Thread.sleep(2_000);
        }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
