// Stand-in for Google Mobile Vision: a barcode detector; the codes handed to scan() reach its processor as the camera's frames would.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

public final class BarcodeDetector extends Detector<Barcode> {
    /** The detector set up last and not yet released: the one the camera feeds. */
    private static BarcodeDetector current;

    private BarcodeDetector() {
    }

    @Override
    public void setProcessor(Processor<Barcode> processor) {
        super.setProcessor(processor);
        current = this;
    }

    @Override
    public void release() {
        super.release();
        if (current == this) {
            current = null;
        }
    }

    /** For tests, standing for the camera: the codes held in front of it, seen in one frame. */
    public static void scan(Barcode... codes) {
        if (current == null) {
            throw new IllegalStateException("no barcode detector is running");
        }
        SparseArray<Barcode> items = new SparseArray<Barcode>();
        for (int i = 0; i < codes.length; i++) {
            items.put(i, codes[i]);
        }
        current.deliver(items);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        // The codes handed in are already decoded, so the format choice has nothing to narrow.
        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
