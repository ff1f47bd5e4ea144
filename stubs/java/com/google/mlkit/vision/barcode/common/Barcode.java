/*
 * A stand-in for ML Kit's barcode scanner (its native code runs on Android devices only), decoding
 * with zxing: one decoded barcode.
 */
package com.google.mlkit.vision.barcode.common;

public class Barcode {
    public static final int FORMAT_QR_CODE = 256;

    private final String mRawValue;

    public Barcode(String rawValue) {
        mRawValue = rawValue;
    }

    public String getRawValue() {
        return mRawValue;
    }
}
