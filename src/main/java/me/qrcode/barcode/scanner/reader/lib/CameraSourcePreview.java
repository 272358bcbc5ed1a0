/*
 * Holds a SurfaceView for the camera picture and starts the CameraSource only once start has been
 * called and the surface has been created. Whichever comes second, start or surfaceCreated, runs
 * startIfReady. That method starts the camera on the holder, tells the overlay the preview size
 * and facing, and clears old graphics.
 */
package me.qrcode.barcode.scanner.reader.lib;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the camera preview on a SurfaceView; its other children (the overlay) are laid over it.
 * The camera starts once both a start was asked for and the surface exists.
 */
public class CameraSourcePreview extends ViewGroup {
    private final SurfaceView surfaceView;
    private boolean startRequested;
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay<?> overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException e) {
                    // A surface callback cannot throw IOException, so a failed start is only
                    // logged. startRequested stays set, and the next surfaceCreated tries again.
                    Log.e("CameraSourcePreview", "Could not start camera source.", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay<?> overlay) throws IOException {
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        startRequested = true;
        startIfReady();
    }

    private void startIfReady() throws IOException {
        if (!startRequested || !surfaceAvailable) return;
        cameraSource.start(surfaceView.getHolder());
        Camera.Size size = cameraSource.getPreviewSize();
        // The preview size is known only after start picks it, so the overlay is told afterwards.
        overlay.setCameraInfo(size.width, size.height, cameraSource.getCameraFacing());
        overlay.clear();
        // Cleared only on success, so a later surfaceCreated does not start the camera again until
        // start is called again.
        startRequested = false;
    }

    public void stop() {
        startRequested = false;
        if (cameraSource != null) cameraSource.stop();
    }

    public void release() {
        stop();
        if (cameraSource != null) {
            cameraSource.release();
            // A released source is dropped, so a later start needs a new CameraSource.
            cameraSource = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child, the surface and the overlay alike, fills the whole view, so overlay
            // coordinates line up with the picture.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
