/*
 * Stand-in for the phone's back camera, for Robolectric's camera2 shadows, which open a camera and
 * configure a session but never produce a frame. It registers one back camera with plausible
 * characteristics, plays the display's part for the preview (a TextureView becomes available once
 * attached), and while a repeating request targets an ImageReader it streams YUV_420_888 frames to
 * it, ten a second of app time: the luma of the picture that the setting camera.picture names (a
 * PNG path; grey when none), framed by the request's zoom (CONTROL_ZOOM_RATIO or
 * SCALER_CROP_REGION), averaged over each pixel's area and blurred by about a pixel, as a lens and
 * sensor would.
 */
package com.alrimex.npgo.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.TextureView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public final class BackCamera {
    public static final String ID = "0";
    /** The sensor's active array: the coordinate space of crop regions and metering cells. */
    public static final Rect ACTIVE_ARRAY = new Rect(0, 0, 4000, 3000);
    private static final long FRAME_MS = 100;
    private static final Size[] YUV_SIZES = {
            new Size(4000, 3000), new Size(1920, 1080), new Size(1600, 1200),
            new Size(1440, 1080), new Size(1280, 960), new Size(640, 480)};

    /** Whether the phone has the camera; a test may take it away, and puts it back after. */
    public static volatile boolean connected = true;

    private static final List<Reader> readers = new ArrayList<>();
    private static final Runnable FRAME = BackCamera::frame;
    private static CaptureRequest repeating;
    private static Handler clock;
    private static String picturePath;
    private static int pictureWidth;
    private static int pictureHeight;
    /** Summed-area table of the picture's luma, one row and column larger than the picture. */
    private static long[] pictureSums;

    private BackCamera() {}

    /** The back camera's characteristics, with the given focal length in mm. */
    public static CameraCharacteristics characteristics(float focalLength) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {
                CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(ACTIVE_ARRAY));
        shadow.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(4000, 3000));
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {focalLength});
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        shadow.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 8f));
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        @SuppressWarnings("unchecked")
        Range<Integer>[] fps = new Range[] {new Range<>(15, 30), new Range<>(30, 30)};
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fps);
        List<StreamConfiguration> outputs = new ArrayList<>();
        List<StreamConfigurationDuration> durations = new ArrayList<>();
        // 0x22 is the HAL's implementation-defined format, which every camera lists for previews.
        for (int format : new int[] {ImageFormat.YUV_420_888, 0x22}) {
            for (Size size : YUV_SIZES) {
                outputs.add(new StreamConfiguration(format, size.getWidth(), size.getHeight(), false));
                durations.add(new StreamConfigurationDuration(format, size.getWidth(), size.getHeight(),
                        33_333_333L));
            }
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
                outputs.toArray(new StreamConfiguration[0]),
                durations.toArray(new StreamConfigurationDuration[0]),
                new StreamConfigurationDuration[0],
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
        return characteristics;
    }

    /** The repeating request the camera streams now, or null. */
    public static synchronized CaptureRequest repeatingRequest() {
        return repeating;
    }

    private static synchronized void stream(CaptureRequest request) {
        repeating = request;
        if (request == null) return;
        // A frame loop of an earlier test's looper is gone: start one on this one.
        if (clock == null || clock.getLooper() != Looper.getMainLooper() || !clock.hasCallbacks(FRAME)) {
            clock = new Handler(Looper.getMainLooper());
            clock.postDelayed(FRAME, FRAME_MS);
        }
    }

    private static synchronized void stop(CaptureRequest request) {
        if (repeating == request) repeating = null;
    }

    /** One frame for every reader the repeating request targets. */
    private static void frame() {
        CaptureRequest request;
        List<Reader> targets = new ArrayList<>();
        synchronized (BackCamera.class) {
            request = repeating;
            if (request == null) return;
            for (Reader reader : readers) {
                if (request.containsTarget(reader.reader.getSurface())) targets.add(reader);
            }
            clock.postDelayed(FRAME, FRAME_MS);
        }
        for (Reader reader : targets) {
            reader.deliver(render(reader.reader.getWidth(), reader.reader.getHeight(), request));
        }
    }

    /** The picture as the sensor sees it through the request's zoom, as a luma plane. */
    private static Frame render(int width, int height, CaptureRequest request) {
        int rowStride = (width + 127) & ~127;
        ByteBuffer luma = ByteBuffer.allocateDirect(rowStride * height);
        loadPicture();
        // The part of the sensor the request shows: its centre and width, as shares of the sensor.
        float centreX = 0.5f;
        float centreY = 0.5f;
        float zoom = 1f;
        Float ratio = request.get(CaptureRequest.CONTROL_ZOOM_RATIO);
        Rect crop = request.get(CaptureRequest.SCALER_CROP_REGION);
        if (ratio != null) {
            zoom = ratio;
        } else if (crop != null && crop.width() > 0) {
            zoom = ACTIVE_ARRAY.width() / (float) crop.width();
            centreX = crop.exactCenterX() / ACTIVE_ARRAY.width();
            centreY = crop.exactCenterY() / ACTIVE_ARRAY.height();
        }
        if (pictureSums != null) {
            // At zoom 1 the picture covers the frame; a pixel spans `span` picture pixels.
            float span = Math.min(pictureWidth / (float) width, pictureHeight / (float) height) / zoom;
            float left = centreX * pictureWidth - width / 2f * span;
            float top = centreY * pictureHeight - height / 2f * span;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // The pixel and its neighbours: the lens blurs by about a pixel.
                    luma.put(y * rowStride + x, (byte) average(left + (x - 1) * span,
                            top + (y - 1) * span, 3 * span));
                }
            }
        } else {
            for (int i = 0; i < luma.capacity(); i++) luma.put(i, (byte) 128);
        }
        return new Frame(width, height, rowStride, luma, SystemClock.uptimeNanos());
    }

    /** Mean luma of the picture over a square, at least one picture pixel wide. */
    private static int average(float left, float top, float span) {
        int x0 = clamp(Math.round(left), pictureWidth - 1);
        int y0 = clamp(Math.round(top), pictureHeight - 1);
        int x1 = clamp(Math.max(x0 + 1, Math.round(left + span)), pictureWidth);
        int y1 = clamp(Math.max(y0 + 1, Math.round(top + span)), pictureHeight);
        if (x1 <= x0 || y1 <= y0) return 128;
        int row = pictureWidth + 1;
        long sum = pictureSums[y1 * row + x1] - pictureSums[y0 * row + x1]
                - pictureSums[y1 * row + x0] + pictureSums[y0 * row + x0];
        return (int) (sum / ((long) (x1 - x0) * (y1 - y0)));
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    private static synchronized void loadPicture() {
        String path = System.getProperty("camera.picture", "");
        if (path.equals(picturePath)) return;
        picturePath = path;
        pictureSums = null;
        if (path.isEmpty()) return;
        try {
            BufferedImage picture = ImageIO.read(new File(path));
            pictureWidth = picture.getWidth();
            pictureHeight = picture.getHeight();
            int row = pictureWidth + 1;
            long[] sums = new long[row * (pictureHeight + 1)];
            for (int y = 0; y < pictureHeight; y++) {
                long line = 0;
                for (int x = 0; x < pictureWidth; x++) {
                    int rgb = picture.getRGB(x, y);
                    line += (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
                    sums[(y + 1) * row + x + 1] = sums[y * row + x + 1] + line;
                }
            }
            pictureSums = sums;
        } catch (IOException | RuntimeException e) {
            System.out.println("[camera] cannot read " + path + ": " + e);
        }
    }

    /** The phone's camera service: it lists the back camera while it is connected. */
    @Implements(CameraManager.class)
    public static class Manager extends ShadowCameraManager {
        @Override
        @Implementation
        protected String[] getCameraIdList() throws CameraAccessException {
            if (connected && super.getCameraIdList().length == 0) {
                addCamera(ID, characteristics(4.38f));
            }
            return super.getCameraIdList();
        }
    }

    /** A capture session: its repeating request is what the camera streams. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class Session extends ShadowCameraCaptureSessionImpl {
        private CaptureRequest request;

        @Override
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request,
                CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws CameraAccessException {
            this.request = request;
            stream(request);
            return super.setRepeatingRequest(request, callback, handler);
        }

        @Override
        @Implementation
        protected void close() {
            stop(request);
            super.close();
        }
    }

    /** An ImageReader that holds the camera's frames (legacy graphics; native keeps its own). */
    @Implements(value = ImageReader.class, shadowPicker = Reader.Picker.class)
    public static class Reader extends ShadowImageReader {
        @RealObject private ImageReader reader;
        private ImageReader.OnImageAvailableListener listener;
        private Handler handler;
        private Frame latest;
        private int acquired;
        private boolean closed;

        public static class Picker extends GraphicsShadowPicker<Object> {
            public Picker() {
                super(Reader.class, ShadowNativeImageReader.class);
            }
        }

        @Implementation
        protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener,
                Handler handler) {
            synchronized (BackCamera.class) {
                this.listener = listener;
                this.handler = handler;
                if (!readers.contains(this)) readers.add(this);
            }
        }

        @Implementation
        protected Image acquireLatestImage() {
            synchronized (BackCamera.class) {
                if (closed) throw new IllegalStateException("ImageReader is closed");
                if (latest == null) return null;
                if (acquired >= reader.getMaxImages()) {
                    throw new IllegalStateException("maxImages (" + reader.getMaxImages() + ") has already been acquired");
                }
                acquired++;
                Frame frame = latest;
                latest = null;
                return new YuvImage(frame, this);
            }
        }

        @Implementation
        protected Image acquireNextImage() {
            // A real ImageReader queues frames up to maxImages and acquireNextImage hands out the
            // oldest. This stub keeps only the newest frame, so acquireNextImage acts like
            // acquireLatestImage and frames not acquired in time are replaced.
            return acquireLatestImage();
        }

        @Override
        @Implementation
        protected void close() {
            synchronized (BackCamera.class) {
                closed = true;
                readers.remove(this);
            }
            super.close();
        }

        private void deliver(Frame frame) {
            ImageReader.OnImageAvailableListener target;
            Handler on;
            synchronized (BackCamera.class) {
                if (closed || listener == null) return;
                latest = frame;
                target = listener;
                on = handler;
            }
            if (on == null) {
                // With a null handler the listener runs at once on the thread delivering the
                // frame, here the main looper. A real ImageReader instead uses the looper of the
                // thread that set the listener.
                target.onImageAvailable(reader);
            } else {
                on.post(() -> target.onImageAvailable(reader));
            }
        }

        private void release() {
            synchronized (BackCamera.class) {
                acquired--;
            }
        }
    }

    /** The display's part for a TextureView: its surface becomes available once it is attached. */
    @Implements(TextureView.class)
    public static class Preview extends ShadowTextureView {
        @RealObject private TextureView view;

        @Implementation
        protected void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
            reflector(TextureViewReflector.class, view).setSurfaceTextureListener(listener);
            if (listener == null) return;
            view.post(() -> {
                if (view.isAvailable() || !view.isAttachedToWindow()) return;
                SurfaceTexture texture = new SurfaceTexture(false);
                view.setSurfaceTexture(texture);
                listener.onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
            });
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener);
    }

    private static final class Frame {
        final int width;
        final int height;
        final int rowStride;
        final ByteBuffer luma;
        final long timestamp;

        Frame(int width, int height, int rowStride, ByteBuffer luma, long timestamp) {
            this.width = width;
            this.height = height;
            this.rowStride = rowStride;
            this.luma = luma;
            this.timestamp = timestamp;
        }
    }

    /** A YUV_420_888 image: the frame's luma plane and two flat chroma planes. */
    private static final class YuvImage extends Image {
        private final Frame frame;
        private final Reader owner;
        private final Plane[] planes;
        private boolean open = true;

        YuvImage(Frame frame, Reader owner) {
            this.frame = frame;
            this.owner = owner;
            ByteBuffer chroma = ByteBuffer.allocateDirect(frame.rowStride * frame.height / 2);
            // Both chroma planes are always a flat 128, unlike a real camera's colour data; only
            // the luma follows the picture.
            for (int i = 0; i < chroma.capacity(); i++) chroma.put(i, (byte) 128);
            planes = new Plane[] {
                    new YuvPlane(frame.luma, frame.rowStride, 1),
                    new YuvPlane(chroma.duplicate(), frame.rowStride, 2),
                    new YuvPlane(chroma.duplicate(), frame.rowStride, 2)};
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return frame.width;
        }

        @Override
        public int getHeight() {
            return frame.height;
        }

        @Override
        public long getTimestamp() {
            return frame.timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            if (!open) throw new IllegalStateException("Image is already closed");
            return planes;
        }

        @Override
        public void close() {
            if (!open) return;
            open = false;
            owner.release();
        }
    }

    private static final class YuvPlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        YuvPlane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
