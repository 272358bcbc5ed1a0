/*
 * Exercises MainActivity's live camera scan. setUp registers a single back camera whose focus
 * starts fixed and which supports continuous focus, gives the beep a length, and records every
 * media player made. startScanner grants or withholds the camera permission, builds the activity
 * and fires the surface callbacks so that the camera source starts. Frames built by frame are
 * pushed through the camera's preview callback by feed, which polls for a started activity. The
 * last test drives a BarcodeDetector with a BarcodeProcessor directly, without the activity.
 */
package me.qrcode.barcode.scanner.reader.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.qrcode.barcode.scanner.reader.PhoneSetup;
import me.qrcode.barcode.scanner.reader.R;
import me.qrcode.barcode.scanner.reader.lib.BarcodeGraphic;
import me.qrcode.barcode.scanner.reader.lib.BarcodeProcessor;
import me.qrcode.barcode.scanner.reader.lib.GraphicOverlay;
import me.qrcode.barcode.scanner.reader.utility.SessionPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live camera scan of MainActivity, and the tracking and settings it rests on. */
@RunWith(RobolectricTestRunner.class)
public class LiveScanTest {
    /**
     * Frame width and height; one NV21 frame is W*H*3/2 = 460800 bytes.
     */
    private static final int W = 640, H = 480;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        PhoneSetup.freshDatabaseFolder();
        // The phone's back camera: its focus starts "fixed" and it offers continuous focus.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // The camera is opened only to set its parameters and then released, so the scanner can
        // open it itself.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setSupportedFocusModes("fixed", Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        parameters.setFocusMode("fixed");
        camera.release();
        // The beep resource plays for 5 s; every player made is kept to see whether it started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.bleep),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        // Camera info is static in ShadowCamera, so it is cleared here to keep it out of later
        // tests.
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void codeInCameraFrameBeepsAndOpensResultOnce() throws Exception {
        startScanner(true);
        assertTrue(shadowOf(camera()).isPreviewing());
        // A blank frame starts nothing, so feed returns null after its full wait.
        assertNull(feed(frame(null)));
        // Leaving and coming back to the app keeps the scan going.
        controller.pause().resume();
        Intent result = feed(frame("https://example.com/live"));
        assertEquals(DisplayMessageActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("https://example.com/live", ((Barcode) result.getSerializableExtra("result")).rawValue);
        assertTrue(beeped());
        // With the focus setting left as it is, starting the scanner moved the camera from fixed
        // focus to continuous focus.
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera().getParameters().getFocusMode());
        // The same code seen a second time opens no second result.
        assertNull(feed(frame("https://example.com/live")));
    }

    @Test
    public void soundAndFocusOffReachTheScanner() throws Exception {
        // The preferences are written before startScanner, so the scanner reads them when it
        // starts.
        SessionPreferences preferences = new SessionPreferences(RuntimeEnvironment.getApplication());
        preferences.setSoundEnabled(false);
        preferences.setFocusEnabled(false);
        startScanner(true);
        assertEquals("fixed", camera().getParameters().getFocusMode());
        assertEquals("quiet", ((Barcode) feed(frame("quiet")).getSerializableExtra("result")).rawValue);
        assertFalse(beeped());
    }

    @Test
    public void flashButtonTogglesTorch() {
        startScanner(true);
        View flash = activity.findViewById(R.id.fabLite);
        assertEquals(View.VISIBLE, flash.getVisibility());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
    }

    @Test
    public void otherTabKeepsTheCameraOffOnReturnAndBackStartsItOnce() {
        startScanner(true);
        activity.findViewById(R.id.llHistory).performClick();
        controller.pause().resume();
        // Back on the scan activity but on the History tab, the resume opens no camera, so
        // camera() finds none.
        assertNull(camera());
        // Each preview start shows the Play services prompt once.
        int prompts = ShadowDialog.getShownDialogs().size();
        // Back returns to the scan tab and starts the preview exactly once, which shows one more
        // prompt.
        activity.onBackPressed();
        assertEquals(prompts + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void refusedCameraShowsTextThatAsksAgain() {
        startScanner(false);
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, first.requestedPermissions[0]);
        // Denying shows the permission text and hides the scan layout.
        activity.onRequestPermissionsResult(first.requestCode, first.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        View text = activity.findViewById(R.id.tvPermission);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.topLayout).getVisibility());
        text.performClick();
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        // Clicking the text makes a new permission request rather than reusing the first one.
        assertNotSame(first, again);
        assertEquals(Manifest.permission.CAMERA, again.requestedPermissions[0]);
    }

    @Test
    public void trackerReportsACodeOnceUntilItHasBeenGoneThreeFrames() throws Exception {
        List<String> reported = new ArrayList<>();
        BarcodeDetector detector = new BarcodeDetector.Builder(RuntimeEnvironment.getApplication()).build();
        GraphicOverlay<BarcodeGraphic> overlay = new GraphicOverlay<>(RuntimeEnvironment.getApplication(), null);
        detector.setProcessor(new MultiProcessor.Builder<>(
                new BarcodeProcessor(overlay, barcode -> reported.add(barcode.rawValue), false)).build());
        String a = "A", none = null;
        // Trace: A is reported on frame 1 and not on frame 2; after two empty frames A counts as
        // still present, so frame 5 reports nothing; B is new and is reported; after three empty
        // frames, A is reported again.
        for (String code : new String[]{a, a, none, none, a, "B", none, none, none, a}) {
            byte[] data = frame(code);
            detector.receiveFrame(new Frame.Builder()
                    .setImageData(ByteBuffer.wrap(data), W, H, ImageFormat.NV21).build());
        }
        assertEquals(Arrays.asList("A", "B", "A"), reported);
    }

    /** Starts MainActivity with the camera granted or not, and gives the preview its surface. */
    private void startScanner(boolean cameraGranted) {
        if (cameraGranted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The preview's first child is its SurfaceView.
        SurfaceView surface = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
        // The fake surface holder never creates a surface on its own, so each registered callback
        // is called by hand to let the camera source start.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface.getHolder());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera the scanner has open (the host's part: Robolectric hands frames to it). */
    private Camera camera() {
        // Both fields are read by reflection; the result is null when the scanner has no camera
        // open.
        Object source = ReflectionHelpers.getField(activity.findViewById(R.id.preview), "cameraSource");
        return ReflectionHelpers.getField(source, "camera");
    }

    /** Hands the frame to the camera and returns the activity it started, if any within 2 s. */
    private Intent feed(byte[] frame) throws InterruptedException {
        shadowOf(camera()).invokePreviewCallback(frame);
        // Waits 20 rounds, each with a 50 ms real sleep that gives the detection thread time and a
        // 100 ms advance of the main looper clock: about 1 s of real time and 2 s of looper time.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started = shadowOf((Activity) activity).getNextStartedActivity();
            if (started != null) return started;
        }
        return null;
    }

    private boolean beeped() {
        // A beep counts as heard if any player made so far is in the STARTED state.
        for (ShadowMediaPlayer player : players)
            if (player.getState() == ShadowMediaPlayer.State.STARTED) return true;
        return false;
    }

    /** An NV21 preview frame: the code (or none) as luminance, then neutral chroma. */
    private static byte[] frame(String code) throws Exception {
        byte[] data = new byte[W * H * 3 / 2];
        // 128 gives neutral chroma and, with no code, a mid-grey luminance plane with nothing to
        // detect.
        Arrays.fill(data, (byte) 128);
        if (code != null) {
            // The QR code is scaled into the full 640 x 480 frame.
            BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, W, H);
            for (int y = 0; y < H; y++)
                for (int x = 0; x < W; x++)
                    data[y * W + x] = (byte) (matrix.get(x, y) ? 0 : 255);
        }
        return data;
    }
}
