/*
 * Fluent setup for a barcode scan. The with methods store choices, and build creates the
 * BarcodeDetector and a CameraSource wrapped around it. The returned ScannerSession carries this
 * builder, so the scan screen reads everything back through the getters. Several getters return
 * fixed values that no setter here changes.
 */
package me.qrcode.barcode.scanner.reader.lib;

import android.app.Activity;
import android.hardware.Camera;

import com.google.android.gms.vision.barcode.BarcodeDetector;

/**
 * Collects the scanner settings; build() makes the detector and the camera source.
 */
public class ScannerBuilder {
    /** Tracker style that draws a graphic over each code; style 2 shows a fixed square image. */
    private static final int TRACKER_STYLE_GRAPHIC = 1;

    private Activity activity;
    private boolean autoFocus;
    private boolean beep;
    /**
     * Keeps the int default until withDefaultCamera sets the back camera.
     */
    private int facing;
    /**
     * Stays 0 until withDefaultTracker sets TRACKER_STYLE_GRAPHIC.
     */
    private int trackerStyle;
    private String text = "";
    private ScannerSession.SessionListener listener;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;

    public ScannerBuilder() {
    }

    public ScannerBuilder withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public ScannerBuilder withAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
        return this;
    }

    public ScannerBuilder withBeep(boolean beep) {
        this.beep = beep;
        return this;
    }

    /** The back camera. */
    public ScannerBuilder withDefaultCamera() {
        facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        return this;
    }

    public ScannerBuilder withDefaultTracker() {
        trackerStyle = TRACKER_STYLE_GRAPHIC;
        return this;
    }

    public ScannerBuilder withText(String text) {
        this.text = text;
        return this;
    }

    public ScannerBuilder withListener(ScannerSession.SessionListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Needs the activity. The camera asks for a 1600x1024 preview and takes the nearest size the
     * camera supports.
     */
    public ScannerSession build() {
        // Each call makes a new detector and camera source and replaces the ones held here. An
        // earlier session sees the replacements too, because it keeps this same builder.
        barcodeDetector = new BarcodeDetector.Builder(activity).build();
        // The camera source hands every frame it keeps to this detector.
        cameraSource = new CameraSource(barcodeDetector, facing, autoFocus, 1600, 1024);
        return new ScannerSession(this);
    }

    public String getText() {
        return text;
    }

    public int getTrackerStyle() {
        return trackerStyle;
    }

    /** Drawable of the square shown by style 2; none (0) for the graphic tracker. */
    public int getSquareImage() {
        return 0;
    }

    /** Drawable of the style 2 square once a code is found; none (0) for the graphic tracker. */
    public int getDetectedSquareImage() {
        return 0;
    }

    /** The torch starts off. */
    public boolean isTorchEnabled() {
        return false;
    }

    public boolean isBeepEnabled() {
        return beep;
    }

    /** The graphic is drawn where the code is, not centred. */
    public boolean isTrackerCentered() {
        return false;
    }

    public CameraSource getCameraSource() {
        return cameraSource;
    }

    public BarcodeDetector getBarcodeDetector() {
        return barcodeDetector;
    }
}
