/*
 * A stand-in for ML Kit's barcode scanner (its native code runs on Android devices only), decoding
 * with zxing: the formats the scanner looks for, as Barcode.FORMAT_* bits.
 */
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {
    final int formats;

    private BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    public static class Builder {
        private int mFormats;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            mFormats = format;
            for (int f : moreFormats) mFormats |= f;
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(mFormats);
        }
    }
}
