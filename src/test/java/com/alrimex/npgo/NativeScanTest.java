/*
 * Decodes and locates QR codes in synthetic camera frames by calling QrScanActivity's private
 * static nativeScanFrame through reflection. frame renders a ZXing-encoded code into a luma plane
 * with partly covered edge pixels, optionally inverted. scan passes that plane with fixed numeric
 * and flag arguments, plus a five-float location array that the scan fills. The tests check three
 * things: a readable code decodes in both the plain and the zoomed view, a code whose modules are
 * too small to decode still yields its centre, width and module size in frame pixels, and an
 * inverted code decodes only with enhanced detection.
 */
package com.alrimex.npgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Map;

import org.junit.Test;

/** QrScanActivity's native scan on frames drawn here: a 640x480 luma plane with rows of 704 bytes. */
public class NativeScanTest {
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    /**
     * Each row is 704 bytes but only 640 are drawn. The 64 trailing bytes stay 0 from
     * allocateDirect, so reading rows by width instead of stride would shift every row.
     */
    private static final int STRIDE = 704;
    private static final String TEXT = "CLASS:Lab 3 \u00b7 10:00 room 2-04 session 8841";

    /** A frame with the code centred at (330, 250), its modules this many pixels wide. */
    static ByteBuffer frame(String text, float module, boolean inverted) throws Exception {
        // With margin 0 the matrix is the bare symbol, and the light frame around it serves as the
        // quiet zone.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0,
                Map.of(EncodeHintType.MARGIN, 0));
        int n = code.getWidth();
        // With module 3 and 29 modules, left = 330 - 43.5 = 286.5, so the code spans x from 286.5
        // to 373.5.
        float left = 330 - n * module / 2f;
        float top = 250 - n * module / 2f;
        ByteBuffer frame = ByteBuffer.allocateDirect(STRIDE * HEIGHT);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // The share of the pixel's area that is dark, sampled 4x4 as a sensor would average.
                int dark = 0;
                for (int sample = 0; sample < 16; sample++) {
                    float mx = (x + (sample % 4 + 0.5f) / 4f - left) / module;
                    float my = (y + (sample / 4 + 0.5f) / 4f - top) / module;
                    if (mx >= 0 && my >= 0 && mx < n && my < n && code.get((int) mx, (int) my)) dark++;
                }
                if (inverted) dark = 16 - dark;
                // Fully light pixels read 235 and fully dark ones 35. A half-covered pixel gives
                // 235 - 8*200/16 = 135.
                frame.put(y * STRIDE + x, (byte) (235 - dark * 200 / 16));
            }
        }
        return frame;
    }

    static String scan(ByteBuffer frame, boolean zoomed, boolean enhanced, float[] location) throws Exception {
        Method scan = QrScanActivity.class.getDeclaredMethod("nativeScanFrame", ByteBuffer.class,
                int.class, int.class, int.class, int.class, int.class, int.class, int.class,
                boolean.class, boolean.class, boolean.class, float[].class);
        // nativeScanFrame is private, and the invoke below passes a null receiver, which works
        // only because the method is static.
        scan.setAccessible(true);
        return (String) scan.invoke(null, frame, WIDTH, HEIGHT, STRIDE, 100, 40, 440, 420,
                false, zoomed, enhanced, location);
    }

    @Test
    public void aReadableCodeIsDecodedInEitherView() throws Exception {
        ByteBuffer frame = frame(TEXT, 3f, false);
        assertEquals(TEXT, scan(frame, false, false, new float[5]));
        assertEquals(TEXT, scan(frame, true, false, new float[5]));
    }

    @Test
    public void aCodeTooSmallToReadIsLocatedInFramePixels() throws Exception {
        ByteBuffer frame = frame(TEXT, 1.3f, false);
        // Enhanced detection's inverted pass must not leave the finder search an inverted view.
        for (boolean enhanced : new boolean[] {false, true}) {
            for (boolean zoomed : new boolean[] {false, true}) {
                float[] location = new float[5];
                assertNull(scan(frame, zoomed, enhanced, location));
                // A location[0] of 1 marks that the code was found. Its centre must land within 2
                // pixels of where frame placed it.
                assertEquals(1f, location[0], 0f);
                assertEquals(330f, location[1], 2f);
                assertEquals(250f, location[2], 2f);
                // Version 3: 29 modules.
                assertEquals(29 * 1.3f, location[3], 3f);
                assertEquals(1.3f, location[4], 0.2f);
            }
        }
    }

    @Test
    public void anEmptyFrameGivesNothingAndInvertedCodesNeedEnhancedDetection() throws Exception {
        // The non-zero starting values show that a scan finding nothing resets all five entries to
        // 0.
        float[] location = {1f, 5f, 5f, 5f, 5f};
        assertNull(scan(ByteBuffer.allocateDirect(STRIDE * HEIGHT), false, true, location));
        assertArrayEquals(new float[5], location, 0f);

        ByteBuffer inverted = frame(TEXT, 3f, true);
        // Without enhanced detection, an inverted code (light modules on a dark ground) is not
        // decoded at all.
        assertNull(scan(inverted, false, false, new float[5]));
        assertEquals(TEXT, scan(inverted, false, true, new float[5]));
    }
}
