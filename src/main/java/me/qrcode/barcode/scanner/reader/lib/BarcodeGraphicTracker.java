/*
 * Connects one tracked barcode to its graphic and to the listener. onNewItem reports the code to
 * the listener once, and onUpdate shows and refreshes the graphic. onMissing and onDone take the
 * graphic off the overlay, and a later onUpdate puts it back.
 */
package me.qrcode.barcode.scanner.reader.lib;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Follows one barcode: reports it when it first shows, and keeps its graphic on the overlay while
 * it is seen.
 */
public class BarcodeGraphicTracker extends Tracker<Barcode> {
    private final GraphicOverlay<BarcodeGraphic> overlay;
    private final BarcodeGraphic graphic;
    private final BarcodeDetectedListener listener;

    public BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic,
            BarcodeDetectedListener listener) {
        this.overlay = overlay;
        this.graphic = graphic;
        this.listener = listener;
    }

    /** Called on the detector's thread. */
    @Override
    public void onNewItem(int id, Barcode item) {
        listener.onBarcodeDetected(item);
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
        // add runs on every update, but the overlay keeps graphics in a set, so the graphic
        // appears once.
        overlay.add(graphic);
        graphic.updateItem(item);
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detections) {
        overlay.remove(graphic);
    }

    @Override
    public void onDone() {
        overlay.remove(graphic);
    }

    public interface BarcodeDetectedListener {
        void onBarcodeDetected(Barcode barcode);
    }
}
