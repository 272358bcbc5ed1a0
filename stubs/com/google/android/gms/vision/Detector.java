// Stand-in for Play services vision (not served by any registry): the decoding is handed to ZXing.
package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Finds items in frames. Items are keyed by an id that stays the same for the same item across
 * frames.
 */
public abstract class Detector<T> {
    private volatile Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    /**
     * Replaces the processor that receiveFrame feeds; the previous one is released.
     */
    public void setProcessor(Processor<T> processor) {
        Processor<T> previous = this.processor;
        this.processor = processor;
        if (previous != null && previous != processor) previous.release();
    }

    /**
     * Detects the items of the frame and hands them to the processor, if one is set.
     */
    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        Processor<T> current = processor;
        if (current != null) current.receiveDetections(new Detections<T>(items));
    }

    public void release() {
        setProcessor(null);
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    /**
     * Holds only the items, while the library's Detections also carries the frame metadata and
     * whether the detector is operational.
     */
    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}
