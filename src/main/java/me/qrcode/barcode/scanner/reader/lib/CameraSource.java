/*
 * Owns the camera from open to release and passes each preview frame to the detector. start opens
 * the camera with the matching facing and picks the supported preview size nearest the requested
 * one. It then sets NV21 and a focus mode and starts a worker thread and the preview. The preview
 * callback drops each frame into pendingFrame under frameLock, and the worker takes it out and
 * calls receiveFrame. stop clears running, wakes and joins the worker, and only then stops and
 * releases the camera; release also releases the detector.
 */
package me.qrcode.barcode.scanner.reader.lib;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the camera preview and feeds its NV21 frames to a detector on one worker thread. When frames
 * come faster than the detector, only the latest waiting frame is kept.
 */
public class CameraSource {
    private final Detector<?> detector;
    private final int facing;
    private final boolean autoFocus;
    private final int requestedWidth;
    private final int requestedHeight;
    /**
     * Guards pendingFrame and running between the preview callback, the worker and stop; the
     * worker waits on it.
     */
    private final Object frameLock = new Object();

    private Camera camera;
    private Camera.Size previewSize;
    private String flashMode;
    private Thread worker;
    private boolean running;
    /**
     * A newer frame overwrites one not yet taken, so a slow detector skips frames instead of
     * queueing them.
     */
    private byte[] pendingFrame;

    /**
     * @param facing Camera.CameraInfo.CAMERA_FACING_BACK or CAMERA_FACING_FRONT
     */
    public CameraSource(Detector<?> detector, int facing, boolean autoFocus, int requestedWidth,
            int requestedHeight) {
        this.detector = detector;
        this.facing = facing;
        this.autoFocus = autoFocus;
        this.requestedWidth = requestedWidth;
        this.requestedHeight = requestedHeight;
    }

    /**
     * Opens the camera and starts the preview on the holder. Does nothing if already started.
     */
    public synchronized void start(SurfaceHolder holder) throws IOException {
        if (camera != null) return;
        camera = Camera.open(findCameraId());
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size nearest = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // Distance is the sum of the width gap and the height gap. With 1600x1024 asked,
            // 1920x1080 scores 376 and 1280x720 scores 624, so 1920x1080 wins. On a tie, the size
            // listed first stays.
            if (nearest == null || distance(size) < distance(nearest)) nearest = size;
        }
        previewSize = nearest;
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous focus is preferred, then plain auto. Without autoFocus, or with neither mode
        // supported, the camera keeps its own default.
        if (autoFocus && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (autoFocus && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(parameters);
        camera.setPreviewDisplay(holder);

        // Copied to finals for the worker, so it never reads previewSize itself.
        final int width = previewSize.width;
        final int height = previewSize.height;
        // running must be true before the worker starts, or its loop would return at once. The
        // worker is running before the callback can deliver any frame.
        running = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                processFrames(width, height);
            }
        }, "CameraSource frames");
        worker.start();
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                synchronized (frameLock) {
                    pendingFrame = data;
                    frameLock.notifyAll();
                }
            }
        });
        camera.startPreview();
    }

    private void processFrames(int width, int height) {
        while (true) {
            byte[] data;
            synchronized (frameLock) {
                while (running && pendingFrame == null) {
                    try {
                        frameLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Also reached when stop wakes the worker while a frame was waiting, since stop
                // clears pendingFrame too. An interrupt ends the worker the same way.
                if (!running) return;
                data = pendingFrame;
                pendingFrame = null;
            }
            // The frame is built and detected outside the lock, so the preview callback can store
            // the next frame while the detector works.
            detector.receiveFrame(new Frame.Builder()
                    .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21).build());
        }
    }

    /**
     * Stops the preview and the worker thread and releases the camera.
     */
    public synchronized void stop() {
        // The worker is stopped and joined before the camera goes, so no receiveFrame runs after
        // the camera is released.
        synchronized (frameLock) {
            running = false;
            pendingFrame = null;
            frameLock.notifyAll();
        }
        if (worker != null) {
            try {
                worker.join();
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the caller, and the worker is then dropped
                // without being joined.
                Thread.currentThread().interrupt();
            }
            worker = null;
        }
        if (camera != null) {
            camera.stopPreview();
            // Clearing the callback keeps further frames from reaching pendingFrame.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Stops the camera and releases the detector.
     */
    public void release() {
        stop();
        detector.release();
    }

    /**
     * Stores a Camera.Parameters flash mode for applyFlashMode.
     */
    public void setFlashMode(String mode) {
        // The mode is not applied to the camera here, and start does not apply it either, so
        // applyFlashMode is needed after start.
        flashMode = mode;
    }

    /**
     * Sets the stored flash mode on the open camera; does nothing while the camera is closed.
     *
     * @throws IOException if the camera rejects the mode
     */
    public synchronized void applyFlashMode() throws IOException {
        if (camera == null || flashMode == null) return;
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(flashMode);
        try {
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            // setParameters reports an unsupported mode as a RuntimeException; it is turned into
            // the declared IOException.
            throw new IOException("Flash mode " + flashMode + " not supported", e);
        }
    }

    /** The size of the frames, known once started. */
    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    public int getCameraFacing() {
        return facing;
    }

    private int findCameraId() throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first camera whose facing matches is used. With none, start throws and camera stays
        // null, so a later start tries again.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) return id;
        }
        throw new IOException("No camera with facing " + facing);
    }

    private int distance(Camera.Size size) {
        return Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
    }
}
