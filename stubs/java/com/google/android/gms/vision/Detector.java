// Stand-in for Google Mobile Vision: a detector that hands what it detects to its Processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Shuts the detector down together with its processor. */
    public void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    /** Hands the items found in one camera frame to the processor; a released detector drops them. */
    protected void deliver(SparseArray<T> items) {
        if (processor != null) {
            processor.receiveDetections(new Detections<T>(items));
        }
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
