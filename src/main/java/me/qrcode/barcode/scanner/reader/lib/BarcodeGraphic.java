/*
 * Draws one detected barcode on the overlay as a green outlined box with its raw value below it.
 * updateItem, called from the tracker, swaps in the newest barcode and asks for a redraw. draw
 * maps the bounding box from frame coordinates to view coordinates through the overlay's translate
 * methods.
 */
package me.qrcode.barcode.scanner.reader.lib;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Draws the box of one barcode and its text.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {
    private final boolean centered;
    private final Paint rectPaint = new Paint();
    private final Paint textPaint = new Paint();
    /**
     * Volatile because updateItem and draw run on different threads. draw reads it once into a
     * local, so the null check and the drawing see the same barcode.
     */
    private volatile Barcode barcode;

    /**
     * @param centered draw the box in the middle of the overlay instead of where the code is
     */
    public BarcodeGraphic(GraphicOverlay<?> overlay, boolean centered) {
        super(overlay);
        this.centered = centered;
        rectPaint.setColor(Color.GREEN);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(4f);
        textPaint.setColor(Color.GREEN);
        textPaint.setTextSize(36f);
    }

    public void updateItem(Barcode barcode) {
        this.barcode = barcode;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        Barcode code = barcode;
        if (code == null) return;
        Rect box = code.getBoundingBox();
        RectF rect = new RectF(translateX(box.left), translateY(box.top), translateX(box.right),
                translateY(box.bottom));
        // Mirroring for the front camera puts left past right; sort restores the order so width
        // and height are positive.
        rect.sort();
        if (centered) {
            // Example: a 1080 wide canvas and a 400 wide box give a left edge of 340.
            rect.offsetTo((canvas.getWidth() - rect.width()) / 2,
                    (canvas.getHeight() - rect.height()) / 2);
        }
        canvas.drawRect(rect, rectPaint);
        // The baseline sits one text size below the box.
        canvas.drawText(code.rawValue, rect.left, rect.bottom + textPaint.getTextSize(), textPaint);
    }
}
