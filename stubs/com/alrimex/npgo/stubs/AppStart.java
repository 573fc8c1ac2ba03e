/*
 * The start: launches MainActivity under Robolectric with the stand-ins, runs the app for a few
 * seconds of its time, prints the texts on screen and writes a PNG of it into target/start. With
 * -Dpress=TEXT it then presses the view that shows TEXT, runs the app again and shows the screen
 * that is on top then. The app's log goes to standard output (robolectric.logging=stdout).
 */
package com.alrimex.npgo.stubs;

import com.alrimex.npgo.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final long RUN_MS = Long.getLong("run.ms", 5_000);

    @Test
    public void start() throws Exception {
        File folder = new File("target/start");
        Device device = new Device(MainActivity.class);
        device.run(RUN_MS);
        device.show(folder);
        String press = System.getProperty("press");
        if (press == null || press.isEmpty()) return;
        System.out.println("== pressing \"" + press + "\"" + (device.press(press) ? "" : ": not on screen"));
        device.run(RUN_MS);
        device.show(folder);
    }
}
