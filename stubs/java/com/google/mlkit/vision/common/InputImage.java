/*
 * A stand-in for ML Kit's barcode scanner (its native code runs on Android devices only), decoding
 * with zxing: the image handed to the scanner, holding a copy of the camera frame's luminance plane.
 */
package com.google.mlkit.vision.common;

import android.media.Image;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.nio.ByteBuffer;

public class InputImage {
    private final byte[] mLuminance;
    private final int mRowStride;
    private final int mWidth;
    private final int mHeight;

    private InputImage(byte[] luminance, int rowStride, int width, int height) {
        mLuminance = luminance;
        mRowStride = rowStride;
        mWidth = width;
        mHeight = height;
    }

    /**
     * Copies the Y plane (plane 0 of a YUV_420_888 frame) at once, since the caller may close the
     * image before the scanner reads it. QR decoding finds codes in any rotation, so the rotation
     * is not needed.
     */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer().duplicate();
        byte[] luminance = new byte[buffer.remaining()];
        buffer.get(luminance);
        return new InputImage(luminance, plane.getRowStride(), image.getWidth(), image.getHeight());
    }

    /** The frame as zxing reads it: rows of mRowStride bytes, cropped to the image width. */
    public PlanarYUVLuminanceSource getLuminanceSource() {
        return new PlanarYUVLuminanceSource(mLuminance, mRowStride, mHeight, 0, 0, mWidth, mHeight, false);
    }
}
