/*
 * A stand-in for ML Kit's barcode scanner (its native code runs on Android devices only), decoding
 * with zxing: makes the scanner, which reads QR codes with zxing's QRCodeReader.
 */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.List;

public class BarcodeScanning {
    private BarcodeScanning() {}

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return image -> {
            List<Barcode> barcodes = new ArrayList<>();
            if ((options.formats & Barcode.FORMAT_QR_CODE) != 0) {
                try {
                    barcodes.add(new Barcode(new QRCodeReader().decode(
                            new BinaryBitmap(new HybridBinarizer(image.getLuminanceSource()))).getText()));
                } catch (ReaderException e) {
                    // no readable QR code in this frame: an empty list, as the scanner answers
                }
            }
            // Success listeners added without an executor run on the main thread.
            return Tasks.forResult(barcodes);
        };
    }
}
