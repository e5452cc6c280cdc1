// Stand-in for Google Play services vision's Detector (not served by Maven Central): finds items
// in a Frame and hands each frame's result to its Processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    /**
     * Always true here; Play services gives false until its native libraries are ready.
     */
    public boolean isOperational() {
        return true;
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /**
     * Shuts the detector down: its processor is released and gets no more frames.
     */
    public void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        if (processor != null) {
            processor.receiveDetections(new Detections<>(items, isOperational()));
        }
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;
        private final boolean operational;

        public Detections(SparseArray<T> detectedItems, boolean operational) {
            this.detectedItems = detectedItems;
            this.operational = operational;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }

        public boolean detectorIsOperational() {
            return operational;
        }
    }
}
