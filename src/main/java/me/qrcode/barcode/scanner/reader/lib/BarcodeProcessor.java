/*
 * Factory that the multiprocessor calls for each newly seen barcode. Every tracker gets a new
 * BarcodeGraphic, so codes in view at the same time draw separately. All trackers share one
 * overlay, one listener and the same centring flag.
 */
package me.qrcode.barcode.scanner.reader.lib;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Makes a tracker with its own graphic for every barcode the detector finds.
 */
public class BarcodeProcessor implements MultiProcessor.Factory<Barcode> {
    private final GraphicOverlay<BarcodeGraphic> overlay;
    private final BarcodeGraphicTracker.BarcodeDetectedListener listener;
    private final boolean trackerCentered;

    public BarcodeProcessor(GraphicOverlay<BarcodeGraphic> overlay,
            BarcodeGraphicTracker.BarcodeDetectedListener listener, boolean trackerCentered) {
        this.overlay = overlay;
        this.listener = listener;
        this.trackerCentered = trackerCentered;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new BarcodeGraphicTracker(overlay, new BarcodeGraphic(overlay, trackerCentered),
                listener);
    }
}
