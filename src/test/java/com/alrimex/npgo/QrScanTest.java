/*
 * Drives the QR scanner end to end under Robolectric. Each test starts MainActivity on the Device
 * helper and then opens QrScanActivity, either from its button or with an intent. The BackCamera
 * stub then streams frames of the PNG named by the camera.picture system property. Tests advance
 * app time until the scanner returns to MainActivity or a condition holds. They then check the
 * "AlriMexScan" log, the zoom label, the camera's current repeating request, toasts and saved
 * preferences. The camera.picture property and BackCamera.connected are shared static state across
 * tests, so the @After method resets both.
 */
package com.alrimex.npgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.alrimex.npgo.stubs.BackCamera;
import com.alrimex.npgo.stubs.Device;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.Shadows;

/** Scanning class QR codes from MainActivity's button, with the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {

    /**
     * Runs after every test because a system property and a static field outlive the test. Without
     * it, a picture or a disconnected camera would carry over into the next test in the same JVM.
     */
    @After
    public void putTheCameraBack() {
        System.clearProperty("camera.picture");
        BackCamera.connected = true;
    }

    /**
     * Opens the scanner the way a user would. It first sets the picture the camera will show,
     * since an empty path gives grey frames. It runs 200 ms of app time so MainActivity's button
     * exists, presses it, and runs 200 ms more for QrScanActivity to come on top. It fails the
     * test if the button is missing or the scanner did not open.
     */
    private static Device scanner(String picture) {
        System.setProperty("camera.picture", picture);
        Device device = new Device(MainActivity.class);
        device.run(200);
        assertTrue(device.press("Scan class QR code"));
        device.run(200);
        assertTrue(device.top() instanceof QrScanActivity);
        return device;
    }

    private static boolean logged(String text) {
        // Matches any log line under the scanner's tag seen so far in this test, not only lines
        // since the last step.
        return ShadowLog.getLogsForTag("AlriMexScan").stream().anyMatch(log -> log.msg.contains(text));
    }

    /** The zoom label's text, or "" while it is hidden. */
    private static String zoomLabel(Device device) {
        // Accepts labels such as "2.5x" or "3x auto" and takes the first on-screen text of that
        // form.
        return device.texts().stream().filter(text -> text.matches("[0-9.]+x( auto)?"))
                .findFirst().orElse("");
    }

    /** A copy of a picture with its luma inverted, or with the middle of the code wiped out. */
    private static String altered(String picture, boolean invert) throws Exception {
        // Only band 0 of the raster is read and written, so the change applies to that band alone,
        // the luma of a grey picture.
        BufferedImage image = ImageIO.read(new File(picture));
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int value = image.getRaster().getSample(x, y, 0);
                // Pixels within 11 of (1200, 900) on both axes form a 23 by 23 square. For
                // example, x runs from 1189 to 1211.
                boolean wiped = Math.abs(x - 1200) < 12 && Math.abs(y - 900) < 12;
                // Inverting maps 0 to 255 and 200 to 55. Otherwise a pixel inside the square
                // becomes 30 and every other pixel keeps its value.
                image.getRaster().setSample(x, y, 0, invert ? 255 - value : wiped ? 30 : value);
            }
        }
        // Written to a temporary PNG because BackCamera loads pictures by file path from the
        // camera.picture property.
        File copy = File.createTempFile(invert ? "inverted" : "wiped", ".png");
        ImageIO.write(image, "png", copy);
        return copy.getPath();
    }

    @Test
    public void aClassCodeIsDecodedAndTheScannerCloses() {
        Device device = scanner("stubs/class-qr.png");
        // Held so that the scanner's result can still be read after it has finished and
        // MainActivity is back on top.
        QrScanActivity scan = (QrScanActivity) device.top();
        assertTrue(device.runUntil(() -> device.top() instanceof MainActivity, 15_000));
        // "CLASS:EG1234-L05" has 16 characters, which matches the decoder's logged count.
        assertTrue(logged("frame decoded chars=16"));
        // The caller gets the code as the scan's result.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(scan).getResultCode());
        assertEquals("CLASS:EG1234-L05",
                Shadows.shadowOf(scan).getResultIntent().getStringExtra(QrScanActivity.EXTRA_QR_TEXT));
    }

    @Test
    public void autoZoomFollowsALocatedCodeAndReturnsWhenItIsLost() throws Exception {
        // Located but never read: the middle of the small code is wiped out.
        Device device = scanner(altered("stubs/class-qr-far.png", false));
        // The wiped code can be located but not decoded, so the scanner stays open. The wait ends
        // once the label reads "...x auto" and the request the camera streams asks for more than
        // 1.5 times zoom.
        assertTrue(device.runUntil(() -> zoomLabel(device).endsWith("x auto")
                && BackCamera.repeatingRequest().get(CaptureRequest.CONTROL_ZOOM_RATIO) > 1.5f, 15_000));
        // An empty path makes every following frame plain grey, so the located code is lost.
        System.setProperty("camera.picture", "");
        // The camera thread sends the zoom after the label changes.
        assertTrue(device.runUntil(() -> zoomLabel(device).isEmpty() && Math.abs(1f
                - BackCamera.repeatingRequest().get(CaptureRequest.CONTROL_ZOOM_RATIO)) < 0.01f, 3_000));
        // Losing the code resets the zoom but does not close the scanner.
        assertTrue(device.top() instanceof QrScanActivity);
        // With the intact picture back, the code becomes readable and the scanner finishes.
        System.setProperty("camera.picture", "stubs/class-qr-far.png");
        assertTrue(device.runUntil(() -> device.top() instanceof MainActivity, 15_000));
        assertTrue(logged("frame decoded"));
    }

    @Test
    public void aDeniedPermissionOrNoCameraShowsWhyAndCloses() {
        Device device = new Device(MainActivity.class);
        // Listing CAMERA among the denied permissions makes the app's permission request come back
        // refused.
        device.denied.add(Manifest.permission.CAMERA);
        device.press("Scan class QR code");
        device.run(500);
        assertTrue(device.texts().contains("Camera permission is required to scan a class QR code."));
        assertTrue(device.texts().contains("Close"));
        // At 2.5 s after the press the message is still on top, and by 3.7 s MainActivity is back.
        // So the scanner closes by itself somewhere between those two times.
        device.run(2_000);
        assertTrue(device.top() instanceof QrScanActivity);
        device.run(1_200);
        assertTrue(device.top() instanceof MainActivity);

        device.denied.clear();
        // With no camera connected, the stub lists no camera when the app asks, so the scanner
        // reports that the device has none.
        BackCamera.connected = false;
        device.press("Scan class QR code");
        device.run(500);
        assertTrue(device.texts().contains("This device has no camera to scan with."));

        BackCamera.connected = true;
        device.run(3_000);
        device.press("Scan class QR code");
        device.run(300);
        // Cancel on a working scanner returns to MainActivity without any scan.
        assertTrue(device.press("Cancel"));
        device.run(100);
        assertTrue(device.top() instanceof MainActivity);
    }

    @Test
    public void theGearTurnsThePreviewAndKeepsTheChoice() {
        // An empty picture gives grey frames, which is enough here because only the preview
        // transform matters.
        Device device = scanner("");
        TextureView preview = find(device.top().getWindow().getDecorView(), TextureView.class);
        // getTransform(null) returns a new Matrix. That keeps this copy unchanged, so it can be
        // compared with the transform after the press.
        Matrix before = preview.getTransform(null);
        // The gear button is found by its label, the single character U+2699.
        assertTrue(device.press("\u2699"));
        assertEquals("Camera rotation 90 deg", ShadowToast.getTextOfLatestToast());
        assertFalse(before.equals(preview.getTransform(null)));
        // The default of -1 makes the test fail if nothing was saved under "preview_rotation_0" in
        // the "alrimex_scanner" preferences.
        assertEquals(90, device.top().getSharedPreferences("alrimex_scanner", Context.MODE_PRIVATE)
                .getInt("preview_rotation_0", -1));
        // After the scanner is closed and reopened, the next press gives 180. This shows the saved
        // 90 is loaded at start and each press adds 90.
        device.back();
        device.run(100);
        scannerAgain(device);
        assertTrue(device.press("\u2699"));
        assertEquals("Camera rotation 180 deg", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reopens the scanner on a running device. Unlike scanner(), it neither checks that the press
     * found the button nor that QrScanActivity came on top.
     */
    private static void scannerAgain(Device device) {
        assertTrue(device.top() instanceof MainActivity);
        device.press("Scan class QR code");
        device.run(300);
    }

    @Test
    public void theCoreCanAskForSpeedupAndEnhancedDetection() throws Exception {
        Device device = new Device(MainActivity.class);
        // Starts the scanner directly with the extras an in-app caller would pass, without the
        // button.
        device.top().startActivity(new Intent(device.top(), QrScanActivity.class)
                .putExtra("speedup_cam", true)
                .putExtra("com.alrimex.npgo.EXTRA_QR_ENHANCED", true));
        assertTrue(device.runUntil(() -> logged("detector=enhanced") && BackCamera.repeatingRequest() != null
                && BackCamera.repeatingRequest().get(CaptureRequest.CONTROL_AF_REGIONS) != null, 3_000));
        MeteringRectangle[] cells = BackCamera.repeatingRequest().get(CaptureRequest.CONTROL_AF_REGIONS);
        assertNotNull(cells);
        // The first focus cell is centred within 2 of (2000, 1500), the centre of the camera's
        // 4000 by 3000 active array.
        assertEquals(2000, cells[0].getX() + cells[0].getWidth() / 2, 2);
        assertEquals(1500, cells[0].getY() + cells[0].getHeight() / 2, 2);
        // The exposure cells must equal the focus cells.
        assertArrayEquals(cells, BackCamera.repeatingRequest().get(CaptureRequest.CONTROL_AE_REGIONS));
        // Only enhanced detection reads an inverted code.
        System.setProperty("camera.picture", altered("stubs/class-qr.png", true));
        assertTrue(device.runUntil(() -> device.top() instanceof MainActivity, 15_000));
    }

    @Test
    public void pinchDoubleTapAndTheTeleCamera() {
        Context context = RuntimeEnvironment.getApplication();
        // The shadow of the app's CameraManager, which lets the test add a second camera.
        ShadowCameraManager cameras = Shadows.shadowOf(context.getSystemService(
                android.hardware.camera2.CameraManager.class));
        Device device = scanner("");
        // A tele lens three times longer than the main one joins on the next start.
        cameras.addCamera("2", BackCamera.characteristics(4.38f * 3));
        device.back();
        device.run(100);
        scannerAgain(device);
        assertTrue(device.runUntil(() -> logged("lens switching: tele camera x3.0")
                && BackCamera.repeatingRequest() != null, 3_000));

        View overlay = overlay(device);
        // Spreading the fingers from 100 to 700 pixels, seven times wider, pushes zoom past the
        // tele lens's 3x, and the switch follows.
        pinch(overlay, 100, 700);
        // Each lens switch waits for a streaming session.
        assertTrue(device.runUntil(() -> logged("lens=tele x3.0") && BackCamera.repeatingRequest() != null, 3_000));
        assertTrue(Float.parseFloat(zoomLabel(device).replace("x", "")) > 3f);
        assertTrue(logged("switching to tele camera"));

        // A double tap goes back to the main camera, and the zoom label then hides.
        doubleTap(overlay);
        assertTrue(device.runUntil(() -> logged("switching to main camera"), 3_000));
        assertTrue(device.runUntil(() -> zoomLabel(device).isEmpty(), 3_000));
    }

    private static View overlay(Device device) {
        // Takes the second child of the first view inside the activity's content frame.
        ViewGroup root = (ViewGroup) ((ViewGroup) device.top().findViewById(android.R.id.content)).getChildAt(0);
        return root.getChildAt(1);
    }

    /** Two fingers on the overlay's centre line, moving from this far apart to that far apart. */
    private static void pinch(View overlay, float fromSpan, float toSpan) {
        // Timeline of the gesture in ms: first finger down at 0 and second at 10. Ten moves follow
        // at 26 to 170, 16 ms apart, then the second finger lifts at 200 and the first at 210.
        long down = SystemClock.uptimeMillis();
        float cx = overlay.getWidth() / 2f;
        float cy = overlay.getHeight() / 2f;
        overlay.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, 1, cx, cy, fromSpan));
        // Shifting 1 into the pointer-index bits marks pointer index 1, the second finger, as the
        // one going down. The same shift marks it as the one going up below.
        overlay.dispatchTouchEvent(event(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, fromSpan));
        for (int step = 1; step <= 10; step++) {
            // The span grows linearly. For 100 to 700 it takes 160, 220, and so on up to 700 on
            // step 10.
            float span = fromSpan + (toSpan - fromSpan) * step / 10f;
            overlay.dispatchTouchEvent(event(down, down + 10 + step * 16, MotionEvent.ACTION_MOVE, 2, cx, cy, span));
        }
        overlay.dispatchTouchEvent(event(down, down + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, toSpan));
        overlay.dispatchTouchEvent(event(down, down + 210, MotionEvent.ACTION_UP, 1, cx, cy, toSpan));
    }

    private static MotionEvent event(long down, long at, int action, int fingers, float cx, float cy, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // The fingers sit symmetrically around the centre: finger 0 at cx - span/2 and finger
            // 1 at cx + span/2, so their distance is exactly span.
            coords[i].x = cx + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The trailing arguments are metaState 0, buttonState 0, x and y precision 1, deviceId 0,
        // edgeFlags 0, source 0 and flags 0.
        return MotionEvent.obtain(down, at, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void doubleTap(View overlay) {
        long now = SystemClock.uptimeMillis();
        float x = overlay.getWidth() / 2f;
        float y = overlay.getHeight() / 2f;
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Each tap lasts 50 ms, and the second begins 120 ms after the first, well inside the
        // platform's default double-tap window.
        overlay.dispatchTouchEvent(MotionEvent.obtain(now + 120, now + 120, MotionEvent.ACTION_DOWN, x, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now + 120, now + 170, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Depth-first search in child order. It returns the first view of the type, including the
     * starting view, or null when none exists.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
