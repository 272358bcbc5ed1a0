/*
 * Keeps a set of graphics, the preview size and the facing, all under one lock, and draws the
 * graphics in the order they were added. onDraw turns the preview size and the view's size into
 * scale factors. Each Graphic maps its frame coordinates through scaleX, scaleY, translateX and
 * translateY. Every change posts an invalidate, so changes may come from the detector's thread.
 */
package me.qrcode.barcode.scanner.reader.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Draws graphics over the camera preview. Graphics give their positions in preview frame
 * coordinates and map them to this view with the scale and translate methods. Graphics may be
 * added and removed from any thread.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    private final Object lock = new Object();
    /**
     * A set, so adding a graphic that is already present changes nothing.
     */
    private final Set<T> graphics = new LinkedHashSet<>();
    private int previewWidth;
    private int previewHeight;
    /**
     * The scales start at 1, and onDraw leaves them alone while either preview size is 0.
     */
    private float widthScale = 1f;
    private float heightScale = 1f;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    /**
     * The size of the preview frames and the camera facing, which tell how to map coordinates.
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            if (previewWidth != 0 && previewHeight != 0) {
                // Example: a 1080 wide view over 1920 wide frames gives 0.5625, so x 400 maps to
                // 225, or to 1080 - 225 = 855 on the front camera.
                widthScale = (float) getWidth() / previewWidth;
                heightScale = (float) getHeight() / previewHeight;
            }
            // Drawing happens under the lock, so add, remove and clear from another thread wait
            // until the frame is drawn.
            for (Graphic graphic : graphics) graphic.draw(canvas);
        }
    }

    /**
     * Something drawn on the overlay.
     */
    public abstract static class Graphic {
        private final GraphicOverlay<?> overlay;

        public Graphic(GraphicOverlay<?> overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /** A horizontal length in preview pixels, in view pixels. */
        public float scaleX(float horizontal) {
            return horizontal * overlay.widthScale;
        }

        public float scaleY(float vertical) {
            return vertical * overlay.heightScale;
        }

        /** A preview x coordinate in view coordinates, mirrored for the front camera. */
        public float translateX(float x) {
            if (overlay.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return overlay.getWidth() - scaleX(x);
            }
            return scaleX(x);
        }

        /**
         * Only x is mirrored; y is always just scaled.
         */
        public float translateY(float y) {
            return scaleY(y);
        }

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }
}
