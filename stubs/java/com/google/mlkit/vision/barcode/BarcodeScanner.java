/*
 * A stand-in for ML Kit's barcode scanner (its native code runs on Android devices only), decoding
 * with zxing: the scanner a client uses.
 */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public interface BarcodeScanner {
    /** Finds the barcodes in the image; the task gives an empty list when there are none. */
    Task<List<Barcode>> process(InputImage image);

    /** Releases the scanner; the zxing reader that each call makes holds nothing to release. */
    default void close() {}
}
