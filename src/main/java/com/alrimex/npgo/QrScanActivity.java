/*
 * Runs a full-screen QR scanner on Camera2. It asks for camera permission, opens the best back
 * camera (or a separate telephoto camera), and streams frames both to an on-screen TextureView and
 * to a YUV ImageReader. The frame thread takes the newest image and hands it to a decode thread,
 * which runs the native scanner on a centered square of the luma plane. A decoded result closes
 * the activity, while location feedback drives auto-zoom on the UI thread. Every open and release
 * bumps a generation counter, so callbacks from an earlier capture discard their work. Zoom goes
 * out either as CONTROL_ZOOM_RATIO or as a sensor crop region.
 */
package com.alrimex.npgo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Full-screen QR scanner built on Camera2.
 *
 * The capture request carries CONTROL_ZOOM_RATIO where the camera supports it, the
 * sensor-crop zoom everywhere else, and a wide/tele camera switch on multi-camera phones;
 * a dedicated decode thread scans the analysis stream through the native library.
 */
public class QrScanActivity extends Activity {
    private static final String LOG_TAG = "AlriMexScan";
    private static final int PERMISSION_REQUEST = 1;
    /**
     * Intent extra read in onCreate. When true, every native scan is asked for enhanced detection,
     * and the camera log line reports "enhanced" instead of "classic".
     */
    private static final String EXTRA_ENHANCED_DETECTION =
            "com.alrimex.npgo.EXTRA_QR_ENHANCED";
    /** Result extra that carries the decoded text when a scan ends with RESULT_OK. */
    static final String EXTRA_QR_TEXT = "com.alrimex.npgo.EXTRA_QR_TEXT";
    private static final String SCANNER_PREFS = "alrimex_scanner";
    /**
     * The display rotation in degrees is appended to this prefix, so each of the four display
     * rotations keeps its own saved preview rotation, for example "preview_rotation_90".
     */
    private static final String ROTATION_KEY = "preview_rotation_";
    /** Share of the analysis square a located code should stay inside after zooming. */
    private static final float KEEP_INSIDE = 0.85f;
    /** Side of the centered analysis square, as a fraction of the shorter frame side. */
    private static final float ROI_FRACTION = 0.85f;
    /**
     * Data modules must span at least this many analysis pixels or the camera is zoomed
     * before decoding.
     */
    private static final float COMFORT_MODULE_PX = 4.5f;
    /**
     * Smallest zoom-in factor auto-zoom will act on. A computed step of 1.04 is dropped, so the
     * zoom does not creep forward in steps the user can barely see.
     */
    private static final float MIN_ZOOM_STEP = 1.06f;
    /**
     * Share of the analysis square that a too-small code should fill after zooming in. A 200 px
     * code in a 1020 px square asks for a step of 1020 * 0.62 / 200 ≈ 3.16, before the reach and
     * cap limits apply.
     */
    private static final float TARGET_FILL = 0.62f;
    /** Auto-zoom cap; manual pinch may still reach the camera maximum. */
    private static final float AUTO_ZOOM_CAP = 6f;
    /** Animation length of the first auto-zoom step away from the default zoom. */
    private static final long FIRST_ZOOM_ANIMATION_MS = 120L;
    /** Auto-zoom animation used once the camera is already auto-zoomed. */
    private static final long ZOOM_ANIMATION_MS = 180L;
    /** Zoom decisions stay paused this long after a zoom change settles. */
    private static final long ZOOM_SETTLE_MS = 220L;
    /** Fraction of the switch ratio below which tele hands back to the main camera. */
    private static final float TELE_EXIT_FRACTION = 0.9f;
    /** A tele camera only joins when it zooms optically at least this much past the main camera. */
    private static final float MIN_TELE_RATIO = 1.8f;
    /** How long a code may be absent before auto-zoom returns to the default zoom. */
    private static final long LOST_CODE_DELAY_MS = 1000L;
    /**
     * Added below the panel's normal padding, and kept when the bottom system-bar inset is added
     * in applyControlInsets.
     */
    private static final int PANEL_BOTTOM_EXTRA_DP = 8;
    /** Delay before a failed scanner closes itself. */
    private static final long FAILURE_CLOSE_MS = 3000L;
    /**
     * Base padding of the control panel on every side. The system-bar insets are added on top of
     * it.
     */
    private static final int PANEL_PAD_DP = 16;
    /**
     * Base top margin of the rotation control, before the top inset is added.
     */
    private static final int ROTATION_TOP_DP = 36;
    private static final int ROTATION_END_DP = 16;
    /**
     * Base top margin of the zoom label, before the top inset is added.
     */
    private static final int ZOOM_TOP_DP = 48;
    /** How long the tap-to-focus ring stays visible. */
    private static final long FOCUS_RING_MS = 1000L;
    /**
     * Analysis size used only when the camera reports no YUV_420_888 output sizes at all.
     */
    private static final Size FALLBACK_SIZE = new Size(1280, 720);
    /** Largest analysis stream considered. */
    private static final int MAX_ANALYSIS_PIXELS = 1920 * 1080;
    /**
     * Under Camera Speedup, 4:3 sizes below this pixel count are not preferred. 1440x1080 and
     * 1600x1200 qualify, while 1280x960 does not.
     */
    private static final int MIN_SPEEDUP_4_3_PIXELS = 1440 * 1080;
    /**
     * Maximum number of images the reader lets the app hold at once. acquireLatestImage discards
     * older queued frames, so normally only the image being decoded and one pending frame are
     * held.
     */
    private static final int READER_IMAGES = 3;
    /** Every third frame runs the thorough native pass. */
    private static final int THOROUGH_INTERVAL = 3;
    /**
     * Length of locationOut. It must match the five values the native scan writes: flag, x, y,
     * code size and module size.
     */
    private static final int LOCATION_SLOTS = 5;
    /**
     * The 4:3 target ratio. With the 6% tolerance below, a long/short ratio between about 1.253
     * and 1.413 counts, so 16:9 (1.778) is rejected.
     */
    private static final double PREFERRED_ASPECT = 4.0 / 3.0;
    private static final double PREFERRED_ASPECT_TOLERANCE = 0.06;

    static {
        // The native library must be loaded before nativeScanFrame is first called from the decode
        // thread.
        System.loadLibrary("alrimex_app");
    }

    /**
     * Scans the crop rectangle of the luma plane and returns the decoded text, or null. When it
     * returns null, the code fills location with the flag, center, size and module size in frame
     * pixels, which decodeFrame reads back.
     */
    private static native String nativeScanFrame(ByteBuffer pixels, int width, int height,
            int rowStride, int cropX, int cropY, int cropWidth, int cropHeight,
            boolean thorough, boolean zoomedView, boolean enhancedDetection, float[] location);

    /**
     * Bumped on every open and release so stale camera and decode callbacks can tell
     * they belong to an earlier capture.
     */
    private volatile int captureGeneration;
    /**
     * Set once by closeScanner. From then on, isCurrentCapture is false for every callback and no
     * camera is opened again.
     */
    private volatile boolean closing;
    /**
     * Tracks onResume and onPause. A camera is only opened, and callbacks only act, while this is
     * true.
     */
    private volatile boolean resumed;
    /**
     * Set by failScanner. Like closing, it blocks new opens and makes every pending capture
     * callback stale.
     */
    private volatile boolean failed;
    /**
     * True from openCamera until onOpened, a release or a failure. It stops a second open from
     * being issued while one is pending.
     */
    private boolean opening;
    /**
     * Ensures the permission dialog is requested at most once per activity instance.
     */
    private boolean permissionRequested;
    /**
     * True while the permission dialog is unanswered. It keeps openCameraIfReady from failing the
     * scanner before the user has replied.
     */
    private boolean permissionPending;

    private TextureView preview;
    private ScanOverlay overlay;
    private Button cancelButton;
    private TextView statusText;
    private TextView errorText;
    private TextView zoomText;
    private View rotationControl;
    private View insetRoot;
    private LinearLayout controlPanel;
    /**
     * Created once from the preview texture and reused by session rebuilds. releaseCamera releases
     * it, and the next startSession creates a new one.
     */
    private Surface previewSurface;

    /**
     * Runs camera session callbacks, image-available callbacks, repeating requests and the posted
     * zoom and focus runnables.
     */
    private HandlerThread frameThread;
    private Handler frameHandler;
    /**
     * Id of the camera currently being opened or open: either mainCameraId or teleCameraId.
     */
    private String cameraId;
    private CameraDevice camera;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder requestBuilder;
    /**
     * Volatile because the frame thread, the decode thread and the UI thread each compare it
     * against the reader they were handed, to detect a released capture.
     */
    private volatile ImageReader frameReader;

    /**
     * True while one frame is queued for or running in the decode thread. onFrame drops new frames
     * until decodeFrame clears it.
     */
    private final AtomicBoolean decoding = new AtomicBoolean();
    /** Keeps the frame reader open while a native scan reads one of its images. */
    private final Object imageLock = new Object();
    /**
     * A separate thread, so a slow native scan never blocks camera callbacks on the frame thread.
     */
    private HandlerThread decodeThread;
    private volatile Handler decodeHandler;
    /**
     * Used only on the decode thread. Its parity and multiples of THOROUGH_INTERVAL choose the
     * kind of pass each frame gets.
     */
    private int decodeCount;
    /** Native scan output: located flag, code center x/y, code size and module size in pixels. */
    private final float[] locationOut = new float[LOCATION_SLOTS];
    /**
     * Analysis and preview buffer size. updatePreviewTransform and focusAt both work in these
     * frame pixels.
     */
    private Size frameSize;
    private boolean enhancedDetection;
    /** Camera Speedup: center-seeded metering, AF trigger on tap and a larger 4:3 analysis floor. */
    private boolean speedupCam;
    /**
     * Cleared on release and set once the preview transform is computed. focusAt ignores taps
     * until then, because previewMatrix could still describe another frame size.
     */
    private boolean previewTransformReady;
    /**
     * Maps analysis-frame pixels to preview view pixels. focusAt inverts it to turn a tap into a
     * frame position.
     */
    private final Matrix previewMatrix = new Matrix();

    /**
     * Sensor active array of the open camera. It is the coordinate space for crop regions and
     * metering cells.
     */
    private Rect activeArray;

    /** Largest sensor-crop zoom the camera reports. */
    private volatile float cropMaxZoom = 1f;
    /**
     * Zero for either AF or AE disables tap-to-focus and the Speedup center metering.
     */
    private int maxAfRegions;
    private int maxAeRegions;
    private boolean hasFocusPoint;
    /** Tap-to-focus point, normalized to the analysis frame. */
    private float focusSensorX;
    private float focusSensorY;
    /**
     * When true, requests use continuous-picture autofocus. Otherwise the template's AF mode
     * stays.
     */
    private boolean continuousAf;

    /** Zoom through CONTROL_ZOOM_RATIO; otherwise through the sensor crop. */
    private volatile boolean zoomRatioMode;
    /**
     * Zoom limits of the open camera in its own units. Under crop zoom this is [1, cropMaxZoom].
     */
    private volatile float cameraMinZoom = 1f;
    private volatile float cameraMaxZoom = 1f;
    /**
     * Limits recorded while the main camera is open. They stay in place while tele is open, so the
     * combined range still starts at the main camera.
     */
    private float mainMinZoom = 1f;
    private float mainMaxZoom = 1f;
    /**
     * User-visible zoom relative to the main camera. cameraZoom and zoomCrop divide it by lensBase
     * before sending it to a tele camera.
     */
    private volatile float zoomFactor = 1f;
    /** Optical zoom of the open lens relative to the main camera. */
    private volatile float lensBase = 1f;
    /**
     * Combined range over both lenses, recomputed by updateZoomLimits. setZoom clamps every
     * request into it.
     */
    private float minZoom = 1f;
    private float maxZoom = 1f;

    /**
     * Cleared on every resume, so the next open chooses cameras again.
     */
    private String mainCameraId;
    private String teleCameraId;
    /**
     * Which lens the next open should use. openCameraIfReady only honours it during an in-session
     * lens switch.
     */
    private boolean useTele;
    /**
     * True between a lens-switch release and the next readCameraLimits. It makes that open keep
     * useTele and carry the current zoom across.
     */
    private boolean lensSwitching;
    /**
     * Tele focal scale divided by the main one. It is both the zoom where tele takes over and the
     * tele lensBase.
     */
    private float teleRatio = 1f;
    /**
     * Highest combined zoom the tele camera reaches in main-camera units: teleRatio times its own
     * zoom limit.
     */
    private float teleMaxZoom = 1f;

    /**
     * Cleared by a pinch and restored by a double tap or resume. While false, onScanFeedback does
     * nothing.
     */
    private boolean autoZoomEnabled = true;
    /** True while the current zoom came from auto-zoom rather than the default or a pinch. */
    private boolean autoZoomed;
    /**
     * Length of the animation in progress. markZoomChanged adds it to the settle window.
     */
    private long zoomAnimationMs = ZOOM_ANIMATION_MS;
    private boolean zoomAnimating;
    private float zoomAnimationFrom;
    private float zoomAnimationTo;
    /**
     * uptimeMillis when the animation started. stepZoomAnimation derives its progress from it.
     */
    private long zoomAnimationStart;
    /**
     * Time of the last frame with a located code. It feeds the lost-code delay in onScanFeedback.
     */
    private long lastLocatedAt;
    private long lastZoomChangeAt;
    /**
     * Until this uptime, located frames cannot start a new zoom step. This gives frames from the
     * new zoom time to arrive.
     */
    private long zoomSettleUntil;
    /**
     * Kept as one instance so removeCallbacks can cancel a pending animation frame.
     */
    private final Runnable zoomAnimationStep = this::stepZoomAnimation;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector tapDetector;
    /**
     * Zoom and finger span captured in onScaleBegin. onScale scales from them rather than
     * compounding per-event factors.
     */
    private float zoomAtGestureStart = 1f;
    private float spanAtGestureStart = 1f;

    /**
     * One shared instance, so setZoom can drop a pending update before posting the newest one.
     */
    private final Runnable applyZoom = this::applyZoomToCamera;

    /**
     * One shared instance, so repeated taps replace a pending focus update instead of queuing
     * several.
     */
    private final Runnable applyFocus = this::applyFocusToCamera;

    /**
     * Chosen by chooseFpsRange. It is null when the camera lists no ranges or none falls within
     * 15-30.
     */
    private Range<Integer> aeFpsRange;

    private boolean opticalStabilization;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read with a null check on the intent. When true, it turns on center metering, the AF
        // trigger on tap and the larger 4:3 analysis floor.
        speedupCam = getIntent() != null && getIntent().getBooleanExtra("speedup_cam", false);

        if (getActionBar() != null)
            getActionBar().hide();
        enhancedDetection = getIntent().getBooleanExtra(EXTRA_ENHANCED_DETECTION, false);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Full width with a height from PreviewTextureView.onMeasure, centered, so the preview
        // keeps a 3:4 or 4:3 box.
        preview = new PreviewTextureView(this);
        preview.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        // Surface availability is one of the two conditions for starting a session. The other is
        // the camera opening.
        preview.setSurfaceTextureListener(new PreviewListener());
        // Re-apply the preview transform whenever the laid-out size changes.
        preview.addOnLayoutChangeListener((view, left, top, right, bottom,
                                           oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft
                    || bottom - top != oldBottom - oldTop) updatePreviewTransform();
        });
        root.addView(preview);

        overlay = new ScanOverlay(this);
        overlay.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(overlay);

        TextView rotateButton = new TextView(this);
        rotateButton.setText("\u2699");
        rotateButton.setTextSize(24);
        rotateButton.setTextColor(Color.WHITE);
        rotateButton.setGravity(Gravity.CENTER);
        rotateButton.setContentDescription("Camera rotation");
        GradientDrawable rotateBackground = new GradientDrawable();
        rotateBackground.setColor(Color.argb(153, 0, 0, 0));
        rotateBackground.setCornerRadius(dp(22));
        rotateBackground.setStroke(dp(1), Color.argb(51, 255, 255, 255));
        rotateButton.setBackground(rotateBackground);
        // Each click advances the saved preview rotation for the current display rotation by 90
        // degrees.
        rotateButton.setOnClickListener(view -> cyclePreviewRotation());
        rotationControl = rotateButton;
        FrameLayout.LayoutParams rotateParams = new FrameLayout.LayoutParams(
                dp(44), dp(44), Gravity.TOP | Gravity.END);
        rotateParams.topMargin = dp(ROTATION_TOP_DP);
        rotateParams.rightMargin = dp(ROTATION_END_DP);
        root.addView(rotateButton, rotateParams);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.argb(170, 0, 0, 0));
        int panelPad = dp(PANEL_PAD_DP);
        // The bottom gets extra padding. applyControlInsets later rebuilds the same padding with
        // insets added.
        panel.setPadding(panelPad, panelPad, panelPad, panelPad + dp(PANEL_BOTTOM_EXTRA_DP));
        controlPanel = panel;
        root.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));

        statusText = new TextView(this);
        statusText.setText("Point the camera at a QR code");
        statusText.setTextColor(Color.WHITE);
        statusText.setTextSize(15);
        statusText.setGravity(Gravity.CENTER);
        panel.addView(statusText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        errorText = new TextView(this);
        errorText.setTextColor(Color.rgb(255, 138, 128));
        errorText.setTextSize(15);
        errorText.setGravity(Gravity.CENTER);
        errorText.setPadding(0, dp(4), 0, dp(4));
        errorText.setVisibility(View.GONE);
        panel.addView(errorText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        cancelButton = new Button(this);
        cancelButton.setText("Cancel");
        cancelButton.setTextSize(14);
        // Cancel and the system back button both go through closeScanner, so releasing the camera
        // happens before finish.
        cancelButton.setOnClickListener(v -> closeScanner());
        panel.addView(cancelButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        zoomText = new TextView(this);
        zoomText.setTextSize(13);
        zoomText.setTextColor(Color.WHITE);
        zoomText.setGravity(Gravity.CENTER);
        zoomText.setPadding(dp(10), dp(4), dp(10), dp(4));
        zoomText.setBackgroundColor(Color.argb(153, 0, 0, 0));
        zoomText.setVisibility(View.GONE);
        // Not clickable or focusable, so touches over the label pass through to the overlay's
        // gesture handling.
        zoomText.setClickable(false);
        zoomText.setFocusable(false);
        FrameLayout.LayoutParams zoomParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        zoomParams.topMargin = dp(ZOOM_TOP_DP);
        root.addView(zoomText, zoomParams);

        scaleDetector = new ScaleGestureDetector(this, new ZoomGesture());
        // Quick scale is off, so a double tap always resets zoom instead of turning into a
        // drag-to-zoom gesture.
        scaleDetector.setQuickScaleEnabled(false);
        tapDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // Confirmed single taps only fire once a double tap is ruled out, so a double tap
                // never also moves the focus point.
                focusAt(event.getX(), event.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // A double tap stops any animation, hands zoom back to auto-zoom at the default
                // zoom, and may reopen the main camera if tele was open.
                cancelZoomAnimation();
                autoZoomEnabled = true;
                autoZoomed = false;
                markZoomChanged();
                setZoom(defaultZoom());
                maybeSwitchLens();
                return true;
            }
        });
        // Consume the whole gesture so nothing stacked behind the scanner reacts to it.
        overlay.setOnTouchListener((view, event) -> {
            scaleDetector.onTouchEvent(event);
            tapDetector.onTouchEvent(event);
            return true;
        });

        setContentView(root);
        // Installs the inset listener before asking for insets, so the first dispatch already
        // moves the controls clear of system bars.
        applySystemBarInsets(root);
        root.requestApplyInsets();
        // The first open attempt happens in onResume. Here only the permission request is started,
        // and at most once.
        requestCameraAccess();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Camera topology is re-discovered on every resume.
        mainCameraId = null;
        teleCameraId = null;
        useTele = false;
        lensSwitching = false;
        lensBase = 1f;
        autoZoomEnabled = true;
        autoZoomed = false;
        cancelZoomAnimation();
        // Resets to the default zoom of the previous limits. readCameraLimits resets again once
        // the new camera's limits are known.
        resetZoom();
        if (insetRoot != null) insetRoot.requestApplyInsets();
        // The request is a no-op once asked. openCameraIfReady then either opens, waits for the
        // dialog, or fails after a denial.
        requestCameraAccess();
        openCameraIfReady();
    }

    @Override
    protected void onPause() {
        resumed = false;
        cancelZoomAnimation();
        // Released before super.onPause, so the camera is free before another app can resume and
        // request it.
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        resumed = false;
        releaseCamera();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        closeScanner();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posted, so the transform is recomputed after the new configuration's layout has given
        // the preview its size.
        if (preview != null) preview.post(this::updatePreviewTransform);
        if (insetRoot != null) insetRoot.requestApplyInsets();
    }

    private void applySystemBarInsets(View root) {
        insetRoot = root;
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int left;
            int top;
            int right;
            int bottom;
            // API 30+ merges the system bars and the display cutout. Older levels use the
            // system-window insets. Either way the insets are returned unconsumed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets safe = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                left = safe.left;
                top = safe.top;
                right = safe.right;
                bottom = safe.bottom;
            } else {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            applyControlInsets(left, top, right, bottom);
            return insets;
        });
    }

    /**
     * Each margin is recomputed from its base constant plus the inset, so repeated inset
     * dispatches never accumulate.
     */
    private void applyControlInsets(int left, int top, int right, int bottom) {
        if (rotationControl != null) {
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) rotationControl.getLayoutParams();
            params.topMargin = dp(ROTATION_TOP_DP) + top;
            params.rightMargin = dp(ROTATION_END_DP) + right;
            rotationControl.setLayoutParams(params);
        }
        if (zoomText != null) {
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) zoomText.getLayoutParams();
            params.topMargin = dp(ZOOM_TOP_DP) + top;
            zoomText.setLayoutParams(params);
        }
        if (controlPanel != null) {
            int padding = dp(PANEL_PAD_DP);
            controlPanel.setPadding(padding + left, padding, padding + right,
                    padding + dp(PANEL_BOTTOM_EXTRA_DP) + bottom);
        }
    }

    private boolean hasCameraPermission() {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCameraAccess() {
        // Does nothing when permission is already granted or was asked once, so onResume after a
        // denial does not prompt again.
        if (hasCameraPermission() || permissionRequested) return;
        permissionRequested = true;
        permissionPending = true;
        requestPermissions(new String[]{ Manifest.permission.CAMERA }, PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST) return;
        permissionPending = false;
        // An empty grant array, which happens when the request is interrupted, counts as a denial
        // and fails the scanner.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCameraIfReady();
        } else {
            failScanner("Camera permission is required to scan a class QR code.");
        }
    }

    /**
     * Returns true only when openCamera was actually issued. PreviewListener uses false to start a
     * session for a camera that is already open.
     */
    private boolean openCameraIfReady() {
        if (closing || failed || !resumed || opening || camera != null
                || preview == null) return false;
        if (!hasCameraPermission()) {
            // Fails only once the dialog was asked and answered. While it is pending, the
            // permission result callback decides instead.
            if (permissionRequested && !permissionPending) {
                failScanner("Camera permission is required to scan a class QR code.");
            }
            return false;
        }
        // The threads must exist before the reader listener and the session are bound to
        // frameHandler.
        startFrameThread();
        opening = true;
        // Captured before openCamera. The reader listener and open callback carry it, so a release
        // before they run marks them stale.
        final int generation = beginCaptureAttempt();
        try {
            CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
            // Camera discovery runs once per resume. Lens switches and tele recovery reuse the
            // chosen ids.
            if (mainCameraId == null) {
                mainCameraId = chooseScanCamera(manager);
                teleCameraId = null;
                if (mainCameraId != null) findTeleCamera(manager);
            }
            // Only an in-session lens switch keeps tele across the rebuild;
            // every fresh start opens the main camera.
            if (!lensSwitching) useTele = false;
            boolean tele = useTele && teleCameraId != null;
            cameraId = tele ? teleCameraId : mainCameraId;
            if (cameraId == null) {
                opening = false;
                failScanner("This device has no camera to scan with.");
                return false;
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            // Must run before the reader is built and before newPreviewRequest. It sets the zoom
            // mode, metering limits, AF, stabilization and FPS choices the request uses.
            readCameraLimits(characteristics, tele);
            frameSize = chooseFrameSize(characteristics, speedupCam);
            frameReader = ImageReader.newInstance(
                    frameSize.getWidth(), frameSize.getHeight(), ImageFormat.YUV_420_888,
                    READER_IMAGES);
            frameReader.setOnImageAvailableListener(
                    reader -> onFrame(reader, generation), frameHandler);
            // Open callbacks run on the main looper, so onOpened, onDisconnected and onError touch
            // views and fields on the UI thread.
            manager.openCamera(cameraId, new CameraOpenCallback(generation),
                    new Handler(getMainLooper()));
            return true;
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            opening = false;
            Log.i(LOG_TAG, "camera open failed: " + e.getClass().getSimpleName());
            // A tele camera that cannot open falls back to the main camera.
            if (recoverFromTeleFailure()) return false;
            failScanner("Could not open the camera.");
            return false;
        }
    }

    /** Caches the zoom, metering and stream limits of the camera about to open. */
    private void readCameraLimits(CameraCharacteristics characteristics, boolean tele) {
        // May be null. zoomCrop and meteringFrame then return null, and crop zoom and metering are
        // skipped.
        activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Integer afRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        maxAfRegions = afRegions == null ? 0 : afRegions;
        Integer aeRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        maxAeRegions = aeRegions == null ? 0 : aeRegions;

        cropMaxZoom = digitalZoomLimit(characteristics);
        Range<Float> ratioRange = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? zoomRatioRange(characteristics) : null;
        Float ratioLow = ratioRange == null ? null : ratioRange.getLower();
        Float ratioHigh = ratioRange == null ? null : ratioRange.getUpper();
        // A ratio range is trusted only if it reaches past 1x with a positive lower bound. A range
        // [0.6, 10] gives limits 0.6-10, while [1, 1] falls back to crop limits.
        if (ratioLow != null && ratioHigh != null
                && ratioHigh > 1f && ratioLow > 0f) {
            zoomRatioMode = true;
            cameraMinZoom = Math.min(ratioLow, ratioHigh);
            cameraMaxZoom = ratioHigh;
        } else {
            zoomRatioMode = false;
            cameraMinZoom = 1f;
            cameraMaxZoom = cropMaxZoom;
        }
        // The tele camera sees every zoom divided by teleRatio. The main camera uses zoom as is.
        lensBase = tele ? teleRatio : 1f;
        // Main limits are recorded only while the main camera is open, because updateZoomLimits
        // always takes the minimum from the main camera.
        if (!tele) {
            mainMinZoom = cameraMinZoom;
            mainMaxZoom = cameraMaxZoom;
        }
        // Must follow lensBase and the camera limits, since the combined maximum depends on both.
        updateZoomLimits();
        Log.i(LOG_TAG, "zoom control=" + (zoomRatioMode ? "ratio" : "crop")
                + " lens=" + (tele ? "tele x" + teleRatio : "main")
                + " route=" + lensRoute()
                + " detector=" + (enhancedDetection ? "enhanced" : "classic")
                + " range=[" + minZoom + ", " + maxZoom + "]");

        int[] afModes = characteristics.get(
                CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        continuousAf = contains(afModes, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

        int[] opticalStabilizationModes = characteristics.get(
                CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        opticalStabilization = contains(opticalStabilizationModes,
                CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON);

        aeFpsRange = chooseFpsRange(characteristics);

        // Camera Speedup meters on the frame center until the user taps elsewhere.
        if (speedupCam && maxAfRegions > 0 && maxAeRegions > 0) {
            hasFocusPoint = true;
            focusSensorX = 0.5f;
            focusSensorY = 0.5f;
        }
        if (lensSwitching) {
            // A lens switch keeps the current zoom, mapped onto the new camera.
            lensSwitching = false;
            // setZoom re-clamps the carried zoom into the combined range and posts it. The new
            // camera converts it through lensBase.
            setZoom(zoomFactor);
            updateZoomLabel();
        } else {
            // Every scan starts from this camera's default zoom.
            resetZoom();
        }
        // Opening a camera counts as a zoom change, so auto-zoom waits ZOOM_SETTLE_MS before
        // acting on the new stream.
        markZoomChanged();
        updateZoomHint();
    }

    /**
     * Combined range in main-camera units. For example, a main camera at [1, 8] and a tele at
     * ratio 3 with teleMaxZoom 30 gives [1, 30].
     */
    private void updateZoomLimits() {
        minZoom = mainMinZoom;
        maxZoom = Math.max(mainMaxZoom, teleCameraId != null ? teleMaxZoom : 1f);
        // While tele is open, its live limit can raise the maximum. With lensBase 3 and
        // cameraMaxZoom 10, that is 30.
        if (lensBase > 1f) maxZoom = Math.max(maxZoom, lensBase * cameraMaxZoom);
    }

    /**
     * Picks an AE target FPS range within 15-30 fps: the highest upper bound first, then the
     * lower bound closest to 24 from below, then the lowest lower bound.
     */
    private static Range<Integer> chooseFpsRange(CameraCharacteristics characteristics) {
        Range<Integer>[] available = characteristics.get(
                CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (available == null) return null;
        Range<Integer> best = null;
        int bestUpper = 0;
        int bestLower = 0;
        for (Range<Integer> range : available) {
            int upper = range.getUpper();
            int lower = range.getLower();
            // With ranges [15,30], [24,30] and [30,30], none is skipped. Lower bounds clamp to 15,
            // 24 and 24. [24,30] beats [15,30], and wins the tie with [30,30] by its lower actual
            // bound.
            if (upper > 30 || lower < 15) continue;
            int clampedLower = Math.min(lower, 24);
            int bestClampedLower = Math.min(bestLower, 24);
            if (best == null
                    || upper > bestUpper
                    || upper == bestUpper && clampedLower > bestClampedLower
                    || upper == bestUpper && clampedLower == bestClampedLower
                       && lower < bestLower) {
                best = range;
                bestUpper = upper;
                bestLower = lower;
            }
        }
        return best;
    }

    private static float digitalZoomLimit(CameraCharacteristics characteristics) {
        Float max = characteristics.get(
                CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // Never below 1, so a missing or odd value still yields a valid crop divisor.
        return max == null ? 1f : Math.max(1f, max);
    }

    private static Range<Float> zoomRatioRange(CameraCharacteristics characteristics) {
        return characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
    }

    private void updateZoomHint() {
        if (statusText != null) {
            statusText.setText(zoomAvailable() && maxZoom > minZoom
                    ? "Point the camera at the class QR code - pinch to zoom"
                    : "Point the camera at the class QR code");
        }
    }

    /** Picks the camera that ranks highest in rankCamera. */
    private static String chooseScanCamera(CameraManager manager) throws CameraAccessException {
        String best = null;
        long[] bestRank = null;
        // Every listed id is ranked. Ids whose characteristics throw IllegalArgumentException are
        // skipped, and null is returned if none remain.
        for (String id : manager.getCameraIdList()) {
            long[] rank;
            try {
                rank = rankCamera(manager, id);
            } catch (IllegalArgumentException rejected) {
                continue;
            }
            // Only a strictly higher rank replaces the best, so among equal ranks the earliest
            // listed id is kept.
            if (bestRank == null || compareRanks(rank, bestRank) > 0) {
                best = id;
                bestRank = rank;
            }
        }
        return best;
    }

    /**
     * Rank in priority order: backward compatible, back facing, logical multi-camera with a
     * back-facing physical camera, autofocus, sensor pixel count, maximum digital zoom.
     */
    private static long[] rankCamera(CameraManager manager, String id)
            throws CameraAccessException {
        CameraCharacteristics ch = manager.getCameraCharacteristics(id);
        Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
        boolean back = facing != null && facing == CameraCharacteristics.LENS_FACING_BACK;
        int[] capabilities = ch.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        // A camera that reports no capabilities is treated as backward compatible.
        boolean basic = capabilities == null
                || contains(capabilities,
                      CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE);
        boolean logicalMulti = back
                && contains(capabilities, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)
                && hasPhysicalBackCamera(manager, ch);
        int[] afModes = ch.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        boolean liveFocus = contains(afModes, CameraMetadata.CONTROL_AF_MODE_AUTO)
                || contains(afModes, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        Size maxResolution = ch.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
        Float ratioMax = ch.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        return new long[]{
                basic ? 1 : 0,
                back ? 1 : 0,
                logicalMulti ? 1 : 0,
                liveFocus ? 1 : 0,
                maxResolution == null ? 0 : area(maxResolution),
                ratioMax == null ? 0 : Math.round(ratioMax * 100f)
        };
    }

    private static boolean hasPhysicalBackCamera(
            CameraManager manager, CameraCharacteristics ch)
            throws CameraAccessException {
        // A logical camera counts when any physical camera faces back, reports no facing, or
        // cannot be read.
        for (String physical : ch.getPhysicalCameraIds()) {
            try {
                Integer facing = manager.getCameraCharacteristics(physical)
                        .get(CameraCharacteristics.LENS_FACING);
                if (facing == null || facing == CameraCharacteristics.LENS_FACING_BACK) return true;
            } catch (IllegalArgumentException ignored) {
                // An unreadable physical id counts as a back camera.
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the telephoto camera among the other camera ids: the back-facing, autofocusing
     * camera with the main camera's sensor orientation whose focal scale is at least
     * MIN_TELE_RATIO longer than the main camera's, preferring the shortest such ratio.
     */
    private void findTeleCamera(CameraManager manager) throws CameraAccessException {
        teleCameraId = null;
        teleRatio = 1f;
        teleMaxZoom = 1f;
        CameraCharacteristics main = manager.getCameraCharacteristics(mainCameraId);
        int[] mainCaps = main.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        // On API 30+, a logical multi-camera main camera with a zoom ratio range above 1 gets no
        // separate tele camera. It zooms through CONTROL_ZOOM_RATIO alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && contains(mainCaps, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)) {
            Range<Float> ratioRange = zoomRatioRange(main);
            if (ratioRange != null && ratioRange.getUpper() != null && ratioRange.getUpper() > 1f) {
                // A logical multi-camera with a zoom ratio range already switches lenses itself.
                Log.i(LOG_TAG, "lens switching: logical multi-camera zoom ratio");
                return;
            }
        }
        float mainFocalScale = focalScale(main);
        Integer mainOrientation = main.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // Without focal length or sensor size data, ratios cannot be computed, so no tele camera
        // is chosen.
        if (mainFocalScale <= 0f) return;
        CameraCharacteristics best = null;
        for (String id : manager.getCameraIdList()) {
            if (id.equals(mainCameraId)) continue;
            CameraCharacteristics candidate;
            try {
                candidate = manager.getCameraCharacteristics(id);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            Integer facing = candidate.get(CameraCharacteristics.LENS_FACING);
            int[] capabilities = candidate.get(
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            int[] afModes = candidate.get(
                    CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            Integer orientation = candidate.get(CameraCharacteristics.SENSOR_ORIENTATION);
            boolean back = facing != null && facing == CameraCharacteristics.LENS_FACING_BACK;
            boolean usable = back
                    && (capabilities == null
                    || contains(capabilities,
                          CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
                    && (contains(afModes, CameraMetadata.CONTROL_AF_MODE_AUTO)
                    || contains(afModes, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE));
            // A candidate is only comparable if its sensor orientation matches the main one, or
            // the main reports none. Otherwise the preview and taps would map differently after a
            // switch.
            boolean sameScanOrientation = mainOrientation == null
                    || mainOrientation.equals(orientation);
            if (!usable || !sameScanOrientation) continue;
            float ratio = focalScale(candidate) / mainFocalScale;
            // A main focal scale of 0.5 and candidates at 1.0 and 1.5 give ratios 2.0 and 3.0.
            // Both pass MIN_TELE_RATIO, and the shorter 2.0 is kept, so tele takes over at 2x.
            if (ratio < MIN_TELE_RATIO || teleCameraId != null && ratio >= teleRatio) continue;
            teleCameraId = id;
            teleRatio = ratio;
            best = candidate;
        }
        if (best == null) return;
        float teleMax = digitalZoomLimit(best);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Range<Float> ratioRange = zoomRatioRange(best);
            if (ratioRange != null && ratioRange.getUpper() != null) {
                teleMax = Math.max(teleMax, ratioRange.getUpper());
            }
        }
        // Expressed in main-camera units. Ratio 2 with a 10x tele limit lets the combined zoom
        // reach 20.
        teleMaxZoom = teleRatio * teleMax;
        Log.i(LOG_TAG, "lens switching: tele camera x" + teleRatio);
    }

    /** Longest focal length over the physical sensor diagonal; bigger means tighter framing. */
    private static float focalScale(CameraCharacteristics characteristics) {
        float[] focalLengths = characteristics.get(
                CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        SizeF physical = characteristics.get(
                CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        // Zero means unknown. findTeleCamera treats a zero main scale as having no tele camera,
        // and a zero candidate scale falls below MIN_TELE_RATIO.
        if (focalLengths == null || focalLengths.length == 0 || physical == null) return 0f;
        float longest = 0f;
        for (float focalLength : focalLengths) {
            longest = Math.max(longest, focalLength);
        }
        double diag = Math.hypot(physical.getWidth(), physical.getHeight());
        return diag > 0 ? (float) (longest / diag) : 0f;
    }

    /**
     * Both arrays come from rankCamera and have equal length. The first differing slot decides, so
     * earlier slots outrank all later ones.
     */
    private static int compareRanks(long[] left, long[] right) {
        for (int i = 0; i < left.length; i++) {
            if (left[i] != right[i]) return left[i] > right[i] ? 1 : -1;
        }
        return 0;
    }

    private static boolean contains(int[] values, int needle) {
        if (values == null) return false;
        for (int value : values) if (value == needle) return true;
        return false;
    }

    /**
     * Prefers the largest 4:3 analysis size within the pixel budget (at least
     * MIN_SPEEDUP_4_3_PIXELS under Camera Speedup), then the largest size within the budget,
     * then the smallest size offered.
     */
    private static Size chooseFrameSize(
            CameraCharacteristics characteristics, boolean speedupCam) {
        StreamConfigurationMap configurations = characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] candidates = configurations == null ? null
                : configurations.getOutputSizes(ImageFormat.YUV_420_888);
        // An empty or missing size list yields FALLBACK_SIZE, which the camera may not support.
        // The open then fails through the caught exceptions.
        if (candidates == null || candidates.length == 0) return FALLBACK_SIZE;
        Size preferred4By3 = null;
        Size largest = null;
        Size smallestFallback = null;
        // Given sizes 1920x1080, 1600x1200, 1440x1080 and 4032x3024, the 4:3 choice is 1600x1200.
        // The largest within budget is 1920x1080, and the smallest overall would be the last
        // resort.
        for (Size candidate : candidates) {
            boolean withinAnalysisBudget = area(candidate) <= MAX_ANALYSIS_PIXELS;
            boolean meetsFloor = !speedupCam || area(candidate) >= MIN_SPEEDUP_4_3_PIXELS;
            if (withinAnalysisBudget && meetsFloor && isFourByThree(candidate)
                    && (preferred4By3 == null
                    || area(candidate) > area(preferred4By3))) {
                preferred4By3 = candidate;
            }
            if (withinAnalysisBudget
                    && (largest == null || area(candidate) > area(largest))) {
                largest = candidate;
            }
            if (smallestFallback == null || area(candidate) < area(smallestFallback)) {
                smallestFallback = candidate;
            }
        }
        if (preferred4By3 != null) return preferred4By3;
        if (largest != null) return largest;
        return smallestFallback;
    }

    /**
     * Compares long side to short side, so 1200x1600 and 1600x1200 both count as 4:3.
     */
    private static boolean isFourByThree(Size size) {
        double longSide = Math.max(size.getWidth(), size.getHeight());
        double shortSide = Math.min(size.getWidth(), size.getHeight());
        return shortSide > 0
                && Math.abs(longSide / shortSide - PREFERRED_ASPECT)
                <= PREFERRED_ASPECT * PREFERRED_ASPECT_TOLERANCE;
    }

    private static long area(Size size) {
        return (long) size.getWidth() * size.getHeight();
    }

    private void startFrameThread() {
        if (frameThread == null) {
            frameThread = new HandlerThread("alrimex-qr-scan");
            frameThread.start();
            frameHandler = new Handler(frameThread.getLooper());
        }
        // A fresh decode thread starts with no frame marked in flight, so the first frame of the
        // new capture is not dropped.
        if (decodeThread == null) {
            decodeThread = new HandlerThread("alrimex-qr-decode");
            decodeThread.start();
            decodeHandler = new Handler(decodeThread.getLooper());
            decoding.set(false);
        }
    }

    /**
     * Synchronized with releaseCamera and the camera callbacks, so a new generation and a release
     * never interleave.
     */
    private synchronized int beginCaptureAttempt() {
        return ++captureGeneration;
    }

    /**
     * A capture is current only if it is the latest generation and the activity is resumed, not
     * closing and not failed.
     */
    private boolean isCurrentCapture(int generation) {
        return generation == captureGeneration && resumed && !closing && !failed;
    }

    /**
     * Called both after the camera opens and after the surface appears. Whichever comes second
     * gets through. A non-null requestBuilder means a session was already started for this
     * capture.
     */
    private void startSession(int generation) {
        if (!isCurrentCapture(generation)) return;
        CameraDevice opened = camera;
        ImageReader reader = frameReader;
        if (opened == null || reader == null || requestBuilder != null
                || preview == null || !preview.isAvailable()) return;
        try {
            SurfaceTexture texture = preview.getSurfaceTexture();
            // The preview buffer uses the analysis size, so previewMatrix maps frame pixels to the
            // screen and taps can be mapped back.
            texture.setDefaultBufferSize(frameSize.getWidth(), frameSize.getHeight());
            preview.post(this::updatePreviewTransform);
            if (previewSurface == null) previewSurface = new Surface(texture);
            Surface analysis = reader.getSurface();
            // The builder is stored before the session exists. onConfigured submits it, and a null
            // builder there means the capture was released in between.
            requestBuilder = newPreviewRequest(opened, analysis);
            opened.createCaptureSession(Arrays.asList(previewSurface, analysis),
                    new SessionCallback(generation), frameHandler);
        } catch (CameraAccessException | IllegalStateException | NullPointerException e) {
            Log.i(LOG_TAG, "session start failed: " + e.getClass().getSimpleName());
            if (isCurrentCapture(generation)) failCamera("Could not start the camera preview.");
        }
    }

    private CaptureRequest.Builder newPreviewRequest(CameraDevice opened, Surface analysis)
            throws CameraAccessException {
        CaptureRequest.Builder builder = opened.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        builder.addTarget(previewSurface);
        builder.addTarget(analysis);
        if (continuousAf) {
            builder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        }
        if (opticalStabilization) {
            builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                    CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
        }
        if (aeFpsRange != null) {
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, aeFpsRange);
        }
        putZoom(builder);
        // Only Speedup sets metering regions up front. Otherwise regions appear after the first
        // tap.
        if (speedupCam) {
            Rect meteringFrame = meteringFrame();
            if (meteringFrame != null) updateMeteringRegions(builder, meteringFrame);
        }
        return builder;
    }

    /**
     * Hands the newest frame to the decode thread; frames that arrive while a decode is
     * still running are dropped.
     */
    private void onFrame(ImageReader reader, int generation) {
        // Runs on the frame thread. Stale generations and replaced readers are ignored, and their
        // images are never acquired.
        if (!isCurrentCapture(generation) || reader != frameReader) return;
        Image image;
        try {
            // May throw once the reader is closing or too many images are held. The frame is then
            // simply skipped.
            image = reader.acquireLatestImage();
        } catch (RuntimeException e) {
            return;
        }
        if (image == null) return;
        Handler handler = decodeHandler;
        if (handler == null || !isCurrentCapture(generation) || reader != frameReader
                || !decoding.compareAndSet(false, true)) {
            image.close();
            return;
        }
        // post fails once the decode looper has quit. The image and the decode slot are then
        // released here, because decodeFrame will never run.
        if (!handler.post(() -> decodeFrame(image, reader, generation))) {
            image.close();
            decoding.set(false);
        }
    }

    private void decodeFrame(Image image, ImageReader reader, int generation) {
        String result;
        int imageWidth;
        int imageHeight;
        int analysisSide;
        boolean located;
        float codeX;
        float codeY;
        float codeSize;
        float modulePixels;
        try {
            // While this lock is held, releaseCamera cannot close the reader that owns the image.
            // Early returns still reach the finally block.
            synchronized (imageLock) {
                if (reader != frameReader || !isCurrentCapture(generation)) return;
                Image.Plane luma = image.getPlanes()[0];
                ByteBuffer pixels = luma.getBuffer();
                // The native scanner reads a direct, tightly packed luma plane only.
                if (luma.getPixelStride() != 1 || !pixels.isDirect()) return;
                imageWidth = image.getWidth();
                imageHeight = image.getHeight();
                // For a 1600x1200 frame, the side is round(1200 * 0.85) = 1020 and the origin is
                // (290, 90), a centered square.
                analysisSide = Math.max(1, Math.round(
                        Math.min(imageWidth, imageHeight) * ROI_FRACTION));
                int originX = (imageWidth - analysisSide) / 2;
                int originY = (imageHeight - analysisSide) / 2;
                int pass = decodeCount + 1;
                decodeCount = pass;
                // Alternate frames scan a magnified view; every third frame runs the thorough pass.
                boolean zoomedView = (pass & 1) == 1;
                boolean thorough = pass % THOROUGH_INTERVAL == 0;
                long startedAt = SystemClock.uptimeMillis();
                result = nativeScanFrame(
                        pixels, imageWidth, imageHeight, luma.getRowStride(),
                        originX, originY, analysisSide, analysisSide,
                        thorough, zoomedView, enhancedDetection, locationOut);
                long nativeMs = SystemClock.uptimeMillis() - startedAt;
                // A code counts as located only when nothing was decoded and the native flag slot
                // is positive.
                located = result == null && locationOut[0] > 0f;
                // Logs two consecutive passes out of every twenty, so both view scales appear
                // without logging every frame.
                if (pass % 20 == 0 || pass % 20 == 1) {
                    Log.i(LOG_TAG, "decode view=" + (zoomedView ? "1.5x" : "1x")
                            + " ms=" + nativeMs + " located=" + located);
                }
                codeX = locationOut[1];
                codeY = locationOut[2];
                codeSize = locationOut[3];
                modulePixels = locationOut[4];
            }
        } catch (RuntimeException e) {
            Log.i(LOG_TAG, "frame unavailable: " + e.getClass().getSimpleName());
            return;
        } finally {
            // Runs on every path, including early returns and native exceptions. The image goes
            // back to the reader and the next frame may be claimed.
            image.close();
            decoding.set(false);
        }
        if (result != null) {
            Log.i(LOG_TAG, "frame decoded chars=" + result.length());
            // A decode ends the scan with the text as the result. closeScanner runs on the UI
            // thread because it releases the camera and finishes the activity.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_QR_TEXT, result));
            runOnUiThread(this::closeScanner);
            return;
        }
        // The code offset from the frame center. onScanFeedback uses it to keep the code inside
        // the analysis square while zooming.
        final float dx = codeX - imageWidth / 2f;
        final float dy = codeY - imageHeight / 2f;
        runOnUiThread(() -> {
            // Checked again on the UI thread, because a release or lens switch may have happened
            // after the frame was decoded.
            if (isCurrentCapture(generation)) {
                onScanFeedback(located, dx, dy, codeSize, modulePixels, analysisSide);
            }
        });
    }

    /**
     * Auto-zoom: zooms in on a located code whose modules are too small, backs off when the
     * code leaves the kept area, and returns to the default zoom once the code is lost.
     */
    private void onScanFeedback(boolean located, float dx, float dy,
            float codeSize, float modulePixels, float roiSide) {
        // Stays idle while the user pinches, during an animation, when the camera cannot zoom, or
        // with an empty analysis square.
        if (!autoZoomEnabled || zoomAnimating || !zoomAvailable() || roiSide <= 0) return;
        float base = defaultZoom();
        // The auto-zoom ceiling is 6x, or the combined maximum if lower, but never below the
        // default. If that leaves under 5% of headroom, auto-zoom does nothing.
        float top = Math.min(maxZoom, Math.max(base, AUTO_ZOOM_CAP));
        if (top <= 1.05f * base) return;
        long now = SystemClock.uptimeMillis();

        if (located) {
            lastLocatedAt = now;
            // Frames in the settle window still refresh lastLocatedAt, but they may show the old
            // zoom, so no new step is taken.
            if (now < zoomSettleUntil) return;
            // Reach is how far zoom can grow before the code's far edge leaves 85% of the
            // half-square. With roiSide 1020, dx 100, dy -50 and code size 200, reach is 433.5 /
            // 200 ≈ 2.17.
            float reach = roiSide / 2f * KEEP_INSIDE
                    / Math.max(Math.max(Math.abs(dx), Math.abs(dy)) + codeSize / 2f, 1f);
            float step;
            if (modulePixels < COMFORT_MODULE_PX) {
                // Small modules zoom in by the lesser of the fill target and reach. In the
                // example, min(3.16, 2.17) = 2.17 multiplies the current zoom.
                step = Math.min(roiSide * TARGET_FILL / Math.max(codeSize, 1f), reach);
                if (step < MIN_ZOOM_STEP) return;
            } else {
                // Comfortable modules only trigger a zoom-out, and only when auto-zoom is active
                // and the code would leave the kept area. The step is floored at 0.6 so a jump
                // backs off at most 40%.
                if (!(reach < 1f) || !autoZoomed) return;
                step = Math.max(reach, 0.6f);
            }
            animateZoomTo(clampZoom(zoomFactor * step, base, top));
            return;
        }

        // Measured from the later of the last sighting and the last zoom change, so a fresh zoom
        // gets a full second before it is undone.
        long sinceSeen = now - Math.max(lastLocatedAt, lastZoomChangeAt);
        if (autoZoomed && sinceSeen >= LOST_CODE_DELAY_MS) {
            animateZoomTo(base);
        }
    }

    private static float clampZoom(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }

    private void animateZoomTo(float target) {
        // Targets within 0.01 of the current zoom are ignored, so small corrections do not restart
        // the animation.
        if (Math.abs(target - zoomFactor) < 0.01f || overlay == null) return;
        boolean wasAutoZoomed = autoZoomed;
        // Decided from the target, so animating back to the default clears autoZoomed and the
        // label drops "auto".
        autoZoomed = target > defaultZoom() * 1.01f;
        // The first step away from the default uses the shorter 120 ms animation. Later steps use
        // 180 ms.
        zoomAnimationMs = wasAutoZoomed ? ZOOM_ANIMATION_MS : FIRST_ZOOM_ANIMATION_MS;
        zoomAnimationFrom = zoomFactor;
        zoomAnimationTo = target;
        zoomAnimationStart = SystemClock.uptimeMillis();
        zoomAnimating = true;
        // Called after zoomAnimating is set, so the settle window covers the animation plus 220
        // ms, for example 400 ms at 180 ms.
        markZoomChanged();
        overlay.removeCallbacks(zoomAnimationStep);
        overlay.postOnAnimation(zoomAnimationStep);
    }

    private void stepZoomAnimation() {
        if (!zoomAnimating) return;
        float progress = (float) (SystemClock.uptimeMillis() - zoomAnimationStart) / zoomAnimationMs;
        // The final frame sets the exact target, restarts the settle window and may switch lens,
        // since the zoom has now crossed its final value.
        if (progress >= 1f) {
            zoomAnimating = false;
            setZoom(zoomAnimationTo);
            markZoomChanged();
            maybeSwitchLens();
            return;
        }
        // Cubic ease-out, interpolating the zoom ratio geometrically.
        float remaining = 1f - progress;
        float ratio = zoomAnimationTo / zoomAnimationFrom;
        // Interpolates in ratio space. Going from 1 to 4 at progress 0.5, the exponent is 1 -
        // 0.125 = 0.875, so the zoom is 4^0.875 ≈ 3.36.
        setZoom(zoomAnimationFrom
                * (float) Math.pow(ratio, 1f - remaining * remaining * remaining));
        // Each frame reposts itself on the next animation frame until progress reaches 1.
        overlay.postOnAnimation(zoomAnimationStep);
    }

    private void cancelZoomAnimation() {
        zoomAnimating = false;
        if (overlay != null) overlay.removeCallbacks(zoomAnimationStep);
    }

    private void markZoomChanged() {
        lastZoomChangeAt = SystemClock.uptimeMillis();
        // The settle deadline adds the running animation's length, then ZOOM_SETTLE_MS.
        zoomSettleUntil = lastZoomChangeAt + (zoomAnimating ? zoomAnimationMs : 0) + ZOOM_SETTLE_MS;
    }

    /**
     * Only REOPEN changes behaviour, by allowing maybeSwitchLens. The other two values only appear
     * in the camera log.
     */
    private LensRoute lensRoute() {
        if (teleCameraId == null) {
            return zoomRatioMode ? LensRoute.RATIO : LensRoute.MAIN_ONLY;
        }
        return LensRoute.REOPEN;
    }

    /** Reopens on the tele or main camera when the zoom crosses the switch ratio. */
    private void maybeSwitchLens() {
        // Switching needs a live session. A zoom that crosses the threshold while the camera is
        // still opening is re-checked at the next gesture end or animation end.
        if (lensRoute() != LensRoute.REOPEN || closing || failed || !resumed
                || camera == null || captureSession == null) return;
        boolean onTele = useTele;
        float zoom = zoomFactor;
        // Hysteresis around the switch ratio. With teleRatio 3, main moves to tele at zoom 3 or
        // more, and tele hands back only below 2.7.
        boolean wantTele = onTele
                ? zoom >= teleRatio * TELE_EXIT_FRACTION
                : zoom >= teleRatio;
        if (wantTele == onTele) return;
        Log.i(LOG_TAG, "switching to " + (wantTele ? "tele" : "main") + " camera");
        useTele = wantTele;
        // lensSwitching makes the reopen keep useTele and the current zoom. releaseCamera then
        // invalidates every callback of the old camera.
        lensSwitching = true;
        releaseCamera();
        openCameraIfReady();
    }

    /** A tele camera that fails falls back to the main camera instead of failing the scanner. */
    private boolean recoverFromTeleFailure() {
        // Only failures while tele is in use are recovered. A main-camera failure returns false,
        // and the caller fails the scanner.
        if (!useTele || closing || failed || !resumed) return false;
        Log.i(LOG_TAG, "tele camera failed; back to the main camera");
        // Forgetting the tele id disables lens switching until the next resume chooses cameras
        // again.
        teleCameraId = null;
        useTele = false;
        lensSwitching = true;
        releaseCamera();
        lensBase = 1f;
        cameraMinZoom = mainMinZoom;
        cameraMaxZoom = mainMaxZoom;
        updateZoomLimits();
        // The zoom is clamped to the main-only range. A zoom of 12 with a main maximum of 8
        // reopens at 8.
        zoomFactor = clampZoom(zoomFactor, minZoom, maxZoom);
        openCameraIfReady();
        return true;
    }

    /** One post for every mid-session camera fault, whatever thread reported it. */
    private void failCamera(final String message) {
        runOnUiThread(() -> {
            // Recovery and failure both run on the UI thread, whether the fault came from the
            // frame thread or from a session callback.
            if (!recoverFromTeleFailure()) failScanner(message);
        });
    }

    /** Copies the luma plane into a dense width*height buffer. */
    private static boolean lumaPlaneIntoBuffer(Image image, ByteBuffer output) {
        Image.Plane[] planes = image.getPlanes();
        Image.Plane lumaPlane = planes[0];
        ByteBuffer lumaInput = lumaPlane.getBuffer();
        int width = image.getWidth();
        int height = image.getHeight();
        int required = width * height;
        if (output.capacity() < required) return false;
        int rowStride = lumaPlane.getRowStride();
        int pixelStride = lumaPlane.getPixelStride();
        int inputCapacity = lumaInput.capacity();
        ((Buffer) output).clear();
        for (int y = 0; y < height; y++) {
            int rowStart = y * rowStride;
            if (rowStart >= inputCapacity) return false;
            if (pixelStride == 1) {
                int available = Math.min(width, inputCapacity - rowStart);
                if (available < width) return false;
                ByteBuffer row = lumaInput.duplicate();
                ((Buffer) row).position(rowStart);
                ((Buffer) row).limit(rowStart + available);
                output.put(row);
            } else {
                for (int x = 0; x < width; x++) {
                    int source = rowStart + x * pixelStride;
                    if (source >= inputCapacity) return false;
                    output.put(lumaInput.get(source));
                }
            }
        }
        return output.position() == required;
    }

    private void closeScanner() {
        // Idempotent. Only the first call releases and finishes, so the failure timer and a
        // decoded frame can both call it.
        if (closing) return;
        closing = true;
        releaseCamera();
        finish();
        // No exit animation, so the screen behind appears immediately.
        overridePendingTransition(0, 0);
    }

    private void failScanner(String message) {
        // Only the first failure shows. Setting failed makes every pending capture callback stale,
        // and the activity closes after FAILURE_CLOSE_MS.
        if (closing || failed) return;
        failed = true;
        Log.i(LOG_TAG, "failure=" + message);
        if (errorText != null) {
            errorText.setText(message);
            errorText.setVisibility(View.VISIBLE);
        }
        if (statusText != null) statusText.setVisibility(View.GONE);
        if (cancelButton != null) cancelButton.setText("Close");
        findViewById(android.R.id.content).postDelayed(this::closeScanner, FAILURE_CLOSE_MS);
    }

    /** Idempotent; invalidates the current capture and frees every camera resource. */
    private synchronized void releaseCamera() {
        // Bumped first, so any callback already running on another thread sees its generation as
        // stale from here on.
        captureGeneration++;
        if (frameHandler != null) {
            // Pending zoom and focus updates are removed before the builder and session they would
            // touch go away.
            frameHandler.removeCallbacks(applyZoom);
            frameHandler.removeCallbacks(applyFocus);
        }
        hasFocusPoint = false;
        previewTransformReady = false;
        if (overlay != null) overlay.clearFocusRing();
        requestBuilder = null;
        // The session closes before the device. Both are nulled, so openCameraIfReady and
        // startSession can run again.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (frameReader != null) {
            // The listener is detached first, so no new frames are taken while the threads wind
            // down.
            frameReader.setOnImageAvailableListener(null, null);
        }
        if (frameThread != null) {
            // quitSafely lets already-due messages run. Those messages see the bumped generation
            // and return without acting.
            frameThread.quitSafely();
            frameThread = null;
            frameHandler = null;
        }
        if (decodeThread != null) {
            decodeThread.quitSafely();
            decodeThread = null;
            decodeHandler = null;
        }
        // Wait for a running native scan before closing the reader that owns its image.
        synchronized (imageLock) {
            if (frameReader != null) {
                frameReader.close();
                frameReader = null;
            }
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        // Clears a pending open, so a stale onOpened cannot block the next openCameraIfReady.
        opening = false;
    }

    /** Maps the camera frame onto the preview, rotated by the chosen preview rotation. */
    private void updatePreviewTransform() {
        if (preview == null || frameSize == null) return;
        int viewWidth = preview.getWidth();
        int viewHeight = preview.getHeight();
        if (viewWidth <= 0 || viewHeight <= 0) return;
        float sourceWidth = frameSize.getWidth();
        float sourceHeight = frameSize.getHeight();
        float centerX = sourceWidth / 2f;
        float centerY = sourceHeight / 2f;
        int rotation = previewRotation();
        // A 90 or 270 degree rotation swaps the frame's width and height before fitting.
        boolean upright = rotation % 180 == 0;
        float rotatedWidth = upright ? sourceWidth : sourceHeight;
        float rotatedHeight = upright ? sourceHeight : sourceWidth;
        // A 1600x1200 frame rotated 90 degrees is 1200x1600. In a 1080x1440 view, the fit scale is
        // min(0.9, 0.9) = 0.9.
        float scale = Math.min(viewWidth / rotatedWidth, viewHeight / rotatedHeight);
        Matrix transform = new Matrix();
        // At 0 degrees, the transform stays identity and the TextureView stretches the buffer over
        // the view. previewMatrix records that stretch so taps can be inverted.
        if (rotation == 0) {
            Matrix stretch = new Matrix();
            stretch.setScale(viewWidth / sourceWidth, viewHeight / sourceHeight);
            previewMatrix.set(stretch);
        } else {
            // Other rotations rotate about the buffer center, scale by the fit factor and
            // translate by the size difference. previewMatrix stores the same matrix for focusAt.
            transform.setRotate(rotation, centerX, centerY);
            transform.postScale(scale, scale, centerX, centerY);
            transform.postTranslate((viewWidth - sourceWidth) / 2f,
                    (viewHeight - sourceHeight) / 2f);
            previewMatrix.set(transform);
        }
        previewTransformReady = true;
        preview.setTransform(transform);
    }

    /** Clamps the zoom and posts it to the camera thread. */
    private void setZoom(float requested) {
        float safe = clampZoom(requested, minZoom, maxZoom);
        // Changes under 0.001 send nothing. A changed zoom replaces any pending update, so fast
        // pinch events send only the newest zoom.
        if (Math.abs(safe - zoomFactor) < 0.001f) return;
        zoomFactor = safe;
        updateZoomLabel();
        if (frameHandler != null) {
            frameHandler.removeCallbacks(applyZoom);
            frameHandler.post(applyZoom);
        }
    }

    /** Zoom requested from the open camera, relative to its own lens. */
    private float cameraZoom() {
        // Converts the combined zoom into the open lens's units. Zoom 6 on a tele with lensBase 3
        // requests 2, clamped to that camera's own limits.
        return clampZoom(zoomFactor / lensBase, cameraMinZoom, cameraMaxZoom);
    }

    private float defaultZoom() {
        // The default is 1x even when the camera reaches below 1, such as 0.6, so scans start at
        // normal framing.
        return Math.max(1f, minZoom);
    }

    private void resetZoom() {
        zoomFactor = defaultZoom();
        zoomAtGestureStart = zoomFactor;
        updateZoomLabel();
    }

    private void updateZoomLabel() {
        if (zoomText == null) return;
        // The label hides at 1x and shows one decimal otherwise, for example "2.2x auto".
        if (Math.abs(zoomFactor - 1f) <= 0.01f) {
            zoomText.setVisibility(View.GONE);
        } else {
            zoomText.setText(String.format(Locale.US,
                    autoZoomed ? "%.1fx auto" : "%.1fx", zoomFactor));
            zoomText.setVisibility(View.VISIBLE);
        }
    }

    private boolean zoomAvailable() {
        // Zoom works through a ratio range, or through a crop when the digital zoom exceeds 1 and
        // the active array is known.
        return zoomRatioMode || cropMaxZoom > 1f && activeArray != null;
    }

    /** Applies the current zoom to one capture request; false means the camera cannot zoom. */
    private boolean putZoom(CaptureRequest.Builder request) {
        // If the builder rejects the ratio, this capture switches to crop zoom, and the same
        // request gets a crop region instead.
        if (zoomRatioMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                setZoomRatio(request, cameraZoom());
                return true;
            } catch (IllegalArgumentException ignored) {
                disableZoomRatio(captureGeneration, "zoom ratio rejected by the request builder");
            }
        }
        Rect crop = zoomCrop();
        // Returning false tells applyZoomToCamera to skip reissuing the request.
        if (crop == null || cropMaxZoom <= 1f) return false;
        request.set(CaptureRequest.SCALER_CROP_REGION, crop);
        return true;
    }

    private static void setZoomRatio(CaptureRequest.Builder request, float ratio) {
        request.set(CaptureRequest.CONTROL_ZOOM_RATIO, ratio);
    }

    /** Switches the current capture to sensor-crop zoom after the camera rejected the zoom ratio. */
    private void disableZoomRatio(final int generation, final String reason) {
        // Acts once per capture. A call for an older generation, or with ratio mode already off,
        // is ignored.
        if (!zoomRatioMode || generation != captureGeneration) return;
        zoomRatioMode = false;
        Log.i(LOG_TAG, reason + "; falling back to sensor crop zoom");
        runOnUiThread(() -> applyCropZoomLimits(generation));
    }

    private void applyCropZoomLimits(int generation) {
        // Checked on the UI thread, because a release may have started a new capture since the
        // ratio was rejected.
        if (generation != captureGeneration || zoomRatioMode) return;
        cameraMinZoom = 1f;
        cameraMaxZoom = cropMaxZoom;
        // Main limits are updated only while the main camera is open, as in readCameraLimits.
        if (lensBase <= 1f) {
            mainMinZoom = cameraMinZoom;
            mainMaxZoom = cameraMaxZoom;
        }
        updateZoomLimits();
        updateZoomHint();
        setZoom(zoomFactor);
        updateZoomLabel();
    }

    /** Centered crop covering 1/zoom of each sensor axis, limited to the camera's digital zoom. */
    private Rect zoomCrop() {
        Rect active = activeArray;
        if (active == null) return null;
        int w = active.width();
        int h = active.height();
        // The crop uses the open lens's zoom, at least 1 and at most the digital limit. On a
        // 4000x3000 array at zoom 2, the crop is 2000x1500 at (1000, 750).
        float requested = Math.max(1f, Math.min(zoomFactor / lensBase, cropMaxZoom));
        int cropW = clamp(Math.round(w / requested), 1, w);
        int cropH = clamp(Math.round(h / requested), 1, h);
        int left = (w - cropW) / 2;
        int top = (h - cropH) / 2;
        return new Rect(left, top, left + cropW, top + cropH);
    }

    /**
     * Sensor rectangle that metering regions are placed in: the whole active array under
     * CONTROL_ZOOM_RATIO, the crop region otherwise.
     */
    private Rect meteringFrame() {
        if (zoomRatioMode) {
            Rect active = activeArray;
            // Under zoom ratio, regions use full active-array coordinates, and the camera maps
            // them through the zoom.
            return active == null ? null : new Rect(0, 0, active.width(), active.height());
        }
        return zoomCrop();
    }

    /**
     * Runs on the frame thread. After a zoom change, the metering cell is moved into the new frame
     * and the repeating request is replaced.
     */
    private void applyZoomToCamera() {
        CaptureRequest.Builder builder = requestBuilder;
        if (builder == null || frameHandler == null) return;
        if (!putZoom(builder)) return;
        // The metering cell follows the frame as the zoom changes.
        Rect frame = meteringFrame();
        if (frame != null) updateMeteringRegions(builder, frame);
        CameraCaptureSession session = captureSession;
        if (session != null) reissueRequest(builder, session);
    }

    private void applyFocusToCamera() {
        CaptureRequest.Builder builder = requestBuilder;
        CameraCaptureSession session = captureSession;
        if (builder == null || session == null || frameHandler == null) return;
        Rect frame = meteringFrame();
        // Without a focus point or metering support, nothing is sent.
        if (frame == null || !updateMeteringRegions(builder, frame)) return;
        reissueRequest(builder, session);
        // Speedup also sends one capture with AF_TRIGGER_START after the repeating request carries
        // the new cell.
        if (speedupCam && maxAfRegions > 0) {
            try {
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_START);
                session.capture(builder.build(), null, frameHandler);
            } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
                Log.i(LOG_TAG, "AF trigger failed: " + e.getClass().getSimpleName());
            } finally {
                // Always reset to IDLE, so later repeating requests built from this builder never
                // retrigger autofocus.
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            }
        }
    }

    /** Maps a tap on the overlay to a normalized point in the analysis frame and meters there. */
    private void focusAt(float x, float y) {
        if (maxAfRegions <= 0 || maxAeRegions <= 0 || frameSize == null || preview == null
                || !previewTransformReady) return;
        // Taps arrive in overlay coordinates. The preview is centered in the same root, so its
        // offset converts them to preview-local pixels.
        float localX = x - preview.getLeft();
        float localY = y - preview.getTop();
        if (localX < 0f || localY < 0f
                || localX > preview.getWidth() || localY > preview.getHeight()) return;
        Matrix inverse = new Matrix();
        // Inverting previewMatrix maps the tap back into frame pixels. A singular matrix, such as
        // one from a zero-size view, drops the tap.
        if (!previewMatrix.invert(inverse)) return;
        float[] point = {localX, localY};
        inverse.mapPoints(point);
        // Normalized and clamped to 0-1, so updateMeteringRegions can place the cell in whatever
        // frame rectangle is current.
        focusSensorX = clamp01(point[0] / frameSize.getWidth());
        focusSensorY = clamp01(point[1] / frameSize.getHeight());
        hasFocusPoint = true;
        if (overlay != null) overlay.showFocusRing(x, y);
        if (frameHandler != null) {
            frameHandler.removeCallbacks(applyFocus);
            frameHandler.post(applyFocus);
        }
    }

    /** Preview rotation for the current display rotation, as saved by the rotation control. */
    private int previewRotation() {
        int display = displayDegrees();
        // Without a saved choice, display rotations 90 and 270 default to the opposite angle, and
        // 0 and 180 keep theirs.
        int fallback = display == 90 ? 270 : display == 270 ? 90 : display;
        return getSharedPreferences(SCANNER_PREFS, MODE_PRIVATE)
                .getInt(ROTATION_KEY + display, fallback);
    }

    private void cyclePreviewRotation() {
        int display = displayDegrees();
        // Cycles 0, 90, 180, 270 and back to 0. The result is saved only for the current display
        // rotation.
        int rotation = (previewRotation() + 90) % 360;
        getSharedPreferences(SCANNER_PREFS, MODE_PRIVATE).edit()
                .putInt(ROTATION_KEY + display, rotation).apply();
        updatePreviewTransform();
        Toast.makeText(this, "Camera rotation " + rotation + " deg", Toast.LENGTH_SHORT).show();
    }

    private int displayDegrees() {
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /** Sets one AF/AE cell, a tenth of the frame's shorter side, around the focus point. */
    private boolean updateMeteringRegions(CaptureRequest.Builder request, Rect frame) {
        if (!hasFocusPoint || maxAfRegions <= 0 || maxAeRegions <= 0) return false;
        // The cell side is a tenth of the shorter frame side. On 4000x3000 with the focus point at
        // the center, that is a 300 px cell at (1850, 1350).
        int side = Math.max(1, Math.round(Math.min(frame.width(), frame.height()) * 0.1f));
        int centerX = frame.left + Math.round(focusSensorX * frame.width());
        int centerY = frame.top + Math.round(focusSensorY * frame.height());
        int half = side / 2;
        // Clamped so the whole cell stays inside the frame, even for a tap at the very edge.
        int left = clamp(centerX - half, frame.left, frame.right - side);
        int top = clamp(centerY - half, frame.top, frame.bottom - side);
        MeteringRectangle cell = new MeteringRectangle(left, top, side, side,
                MeteringRectangle.METERING_WEIGHT_MAX);
        // The same cell drives both autofocus and exposure.
        request.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{cell});
        request.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{cell});
        return true;
    }

    private void reissueRequest(CaptureRequest.Builder request, CameraCaptureSession session) {
        try {
            // Failures are logged and the previous repeating request keeps running.
            submitRepeating(session, request);
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
            Log.i(LOG_TAG, "camera request update failed: " + e.getClass().getSimpleName());
        }
    }

    /** Sets the repeating request, retrying once with crop zoom if the zoom ratio is rejected. */
    private void submitRepeating(CameraCaptureSession session, CaptureRequest.Builder request)
            throws CameraAccessException {
        try {
            session.setRepeatingRequest(request.build(), null, frameHandler);
        } catch (IllegalArgumentException e) {
            // Only an IllegalArgumentException from a ratio request gets a retry. A null fallback
            // rethrows the original exception.
            CaptureRequest.Builder fallback = dropZoomRatio(request);
            if (fallback == null) throw e;
            session.setRepeatingRequest(fallback.build(), null, frameHandler);
        }
    }

    /** Rebuilds the current request with sensor-crop zoom; null if that is not possible. */
    private CaptureRequest.Builder dropZoomRatio(CaptureRequest.Builder request) {
        if (!zoomRatioMode) return null;
        int generation;
        CameraDevice opened;
        ImageReader reader;
        synchronized (this) {
            // Compared under the activity lock, so a builder from a released or rebuilt capture is
            // never replaced.
            if (requestBuilder != request) return null;
            generation = captureGeneration;
            opened = camera;
            reader = frameReader;
        }
        // Turns ratio mode off first. The rebuilt request then takes the crop path in putZoom.
        disableZoomRatio(generation, "zoom ratio request rejected by the camera");
        if (opened == null || reader == null || previewSurface == null) return null;
        try {
            CaptureRequest.Builder rebuilt = newPreviewRequest(opened, reader.getSurface());
            Rect frame = meteringFrame();
            if (frame != null) updateMeteringRegions(rebuilt, frame);
            synchronized (this) {
                // Checked again after the rebuild, because releaseCamera or another rebuild may
                // have replaced the builder meanwhile.
                if (requestBuilder != request) return null;
                requestBuilder = rebuilt;
                return rebuilt;
            }
        } catch (CameraAccessException | IllegalStateException e) {
            Log.i(LOG_TAG, "crop fallback request failed: " + e.getClass().getSimpleName());
            return null;
        }
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(value, 1f));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    private int dp(int value) {
        // Converts density-independent pixels to rounded device pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private final class ZoomGesture extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // A pinch is refused when the camera cannot zoom, the range is empty or the span is
            // zero. Division by the start span then stays safe.
            if (!zoomAvailable() || maxZoom <= minZoom || detector.getCurrentSpan() <= 0f) {
                return false;
            }
            zoomAtGestureStart = zoomFactor;
            spanAtGestureStart = detector.getCurrentSpan();
            cancelZoomAnimation();
            // A pinch turns auto-zoom off until the next double tap.
            autoZoomEnabled = false;
            autoZoomed = false;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Scales from the zoom at gesture start. Zoom 2 with the span growing from 200 to 300
            // px requests 3.
            setZoom(zoomAtGestureStart * detector.getCurrentSpan() / spanAtGestureStart);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            updateZoomLabel();
            markZoomChanged();
            // Only the end of a pinch can switch lenses, so a pinch back and forth does not reopen
            // cameras mid-gesture.
            maybeSwitchLens();
        }
    }

    private final class SessionCallback extends CameraCaptureSession.StateCallback {
        private final int generation;

        SessionCallback(int generation) {
            this.generation = generation;
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            CaptureRequest.Builder builder;
            synchronized (QrScanActivity.this) {
                // A stale capture, or one whose camera is gone, closes the new session right away.
                if (!isCurrentCapture(generation) || camera == null) {
                    session.close();
                    return;
                }
                // A capture keeps its first configured session. Any later one is closed.
                if (captureSession != null) {
                    session.close();
                    return;
                }
                captureSession = session;
                builder = requestBuilder;
            }
            // A null builder means the capture was released between createCaptureSession and this
            // callback.
            if (builder == null) {
                dropConfiguredSession(session);
                if (isCurrentCapture(generation)) failCamera("Could not start the camera preview.");
                return;
            }
            try {
                submitRepeating(session, builder);
            } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
                Log.i(LOG_TAG, "repeating request failed: " + e.getClass().getSimpleName());
                dropConfiguredSession(session);
                if (isCurrentCapture(generation)) failCamera("Could not start the camera preview.");
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            session.close();
            synchronized (QrScanActivity.this) {
                // Stale failures are ignored. A current one clears the session reference, so no
                // later update targets it.
                if (!isCurrentCapture(generation)) return;
                if (captureSession == session) captureSession = null;
            }
            failCamera("Could not start the camera preview.");
        }

        private void dropConfiguredSession(CameraCaptureSession session) {
            synchronized (QrScanActivity.this) {
                // The reference is cleared only if it still points at this session, so a newer
                // session is never forgotten.
                if (captureSession == session) captureSession = null;
            }
            session.close();
        }
    }

    /** Dims everything outside the centered scan square and draws its corner brackets. */
    private static final class ScanOverlay extends View {
        private float focusCenterX;
        private float focusCenterY;
        private boolean focusVisible;
        private final Paint dim = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint bracket = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint focusRing = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect frame = new Rect();
        private final Runnable hideFocusRing = () -> {
            focusVisible = false;
            invalidate();
        };
        private final float focusRingRadius;

        ScanOverlay(Context context) {
            super(context);
            float density = context.getResources().getDisplayMetrics().density;
            float stroke = 3f * density;
            dim.setColor(Color.argb(170, 0, 0, 0));
            border.setColor(Color.argb(85, 255, 255, 255));
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(stroke);
            bracket.setColor(Color.WHITE);
            bracket.setStyle(Paint.Style.STROKE);
            bracket.setStrokeWidth(stroke * 1.5f);
            focusRing.setColor(Color.WHITE);
            focusRing.setStyle(Paint.Style.STROKE);
            focusRing.setStrokeWidth(2f * density);
            focusRingRadius = density * 48f;
        }

        void showFocusRing(float x, float y) {
            focusCenterX = x;
            focusCenterY = y;
            focusVisible = true;
            // Each new tap restarts the one-second timer, so the ring stays visible for a full
            // FOCUS_RING_MS after the latest tap.
            removeCallbacks(hideFocusRing);
            postDelayed(hideFocusRing, FOCUS_RING_MS);
            invalidate();
        }

        void clearFocusRing() {
            removeCallbacks(hideFocusRing);
            focusVisible = false;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            // The drawn square is 70% of the overlay's shorter side, centered. Four rectangles dim
            // the area above, left of, right of and below it.
            int side = Math.round(Math.min(width, height) * 0.7f);
            int left = (width - side) / 2;
            int top = (height - side) / 2;
            frame.set(left, top, left + side, top + side);
            canvas.drawRect(0f, 0f, width, frame.top, dim);
            canvas.drawRect(0f, frame.top, frame.left, frame.bottom, dim);
            canvas.drawRect(frame.right, frame.top, width, frame.bottom, dim);
            canvas.drawRect(0f, frame.bottom, width, height, dim);
            canvas.drawRect(frame, border);
            // Each bracket arm is a sixth of the square's side.
            int bracketLength = side / 6;
            // Corners in order: top-left, top-right, bottom-right, bottom-left.
            for (int corner = 0; corner < 4; corner++) {
                int x = corner == 0 || corner == 3 ? frame.left : frame.right;
                int y = corner < 2 ? frame.top : frame.bottom;
                // Arms point inward: right and down from the top-left, left and down from the
                // top-right, and so on.
                int dirX = x == frame.left ? 1 : -1;
                int dirY = y == frame.top ? 1 : -1;
                canvas.drawLine(x, y, x + dirX * bracketLength, y, bracket);
                canvas.drawLine(x, y, x, y + dirY * bracketLength, bracket);
            }
            if (focusVisible) {
                canvas.drawCircle(focusCenterX, focusCenterY, focusRingRadius, focusRing);
            }
        }
    }

    /** Sizes itself to a 4:3 (landscape) or 3:4 (portrait) box within the given width and height. */
    private static final class PreviewTextureView extends TextureView {
        PreviewTextureView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Portrait uses height = width * 4/3, and landscape uses width * 3/4, matching the 4:3
            // analysis frame turned upright or sideways.
            float aspect = getResources().getConfiguration().orientation
                    != Configuration.ORIENTATION_LANDSCAPE ? 4f / 3f : 0.75f;
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int height = Math.round(width * aspect);
            int maxHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            // If the box is too tall for a bounded height, the width shrinks. A portrait width of
            // 1080 with only 1200 px of height gives 900x1200.
            if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED
                    && maxHeight > 0 && height > maxHeight) {
                width = Math.round(maxHeight / aspect);
                height = maxHeight;
            }
            setMeasuredDimension(width, height);
        }
    }

    private final class PreviewListener implements TextureView.SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            updatePreviewTransform();
            // A camera that opened before the surface existed still needs its session.
            if (!openCameraIfReady()) startSession(captureGeneration);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the view release the texture. The camera is released first,
            // because its session draws into that texture.
            releaseCamera();
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            // A size change re-fits the frame, since the scale depends on the view size.
            updatePreviewTransform();
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
    }

    private enum LensRoute {
        RATIO,
        REOPEN,
        MAIN_ONLY
    }

    private final class CameraOpenCallback extends CameraDevice.StateCallback {
        private final int generation;

        CameraOpenCallback(int generation) {
            this.generation = generation;
        }

        @Override
        public void onOpened(CameraDevice device) {
            synchronized (QrScanActivity.this) {
                // A stale open closes the device at once, so the camera is never left held by an
                // abandoned capture.
                if (!isCurrentCapture(generation)) {
                    device.close();
                    return;
                }
                // A second device for the same capture is closed, and the one already stored is
                // kept.
                if (camera != null) {
                    device.close();
                    return;
                }
                opening = false;
                camera = device;
            }
            startSession(generation);
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            boolean current;
            synchronized (QrScanActivity.this) {
                // Only the current generation releases and fails. A disconnect from an older
                // camera just closes that device.
                current = generation == captureGeneration;
                if (current) {
                    if (camera == device) camera = null;
                    opening = false;
                    releaseCamera();
                }
            }
            device.close();
            // A lost tele camera reopens on the main camera. Losing the main camera fails the
            // scanner.
            if (current && !recoverFromTeleFailure()) {
                failScanner("The camera was taken over by another app.");
            }
        }

        @Override
        public void onError(CameraDevice device, int error) {
            boolean current;
            synchronized (QrScanActivity.this) {
                current = generation == captureGeneration;
                if (current) {
                    if (camera == device) camera = null;
                    opening = false;
                    releaseCamera();
                }
            }
            device.close();
            // Logs the error code, then recovers to the main camera or fails the scanner, as for a
            // disconnect.
            if (current) {
                Log.i(LOG_TAG, "camera device error=" + error);
                if (!recoverFromTeleFailure()) failScanner("Could not start the camera.");
            }
        }
    }
}
