/*
 * Converts a YUV_420_888 camera Image into an RGB Bitmap with RenderScript's YUV-to-RGB intrinsic.
 * yuvToRgb first copies the cropped Y, U and V planes into one NV21 byte array through
 * imageToByteBuffer, then runs the intrinsic into an allocation bound to the output bitmap. The
 * RenderScript context and script are made once per instance. The pixel count and allocations are
 * replaced on each call, and pixelCount must be set before imageToByteBuffer runs.
 */
package com.telnedor.prtgandroid.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import java.nio.ByteBuffer;

public class YuvConverter {
    private ScriptIntrinsicYuvToRGB scriptYuvToRgb;
    private RenderScript rs;
    private ByteBuffer yuvBuffer;
    /**
     * Set by yuvToRgb from the crop size before each copy, and used as the byte offset where
     * chroma data starts.
     */
    private int pixelCount = -1;
    private Allocation inputAllocation;
    private Allocation outputAllocation;

    public YuvConverter(Context context) {
        rs = RenderScript.create(context);
        scriptYuvToRgb = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
    }

    // Copies the Y, U and V planes of the image into an NV21 byte layout.
    private void imageToByteBuffer(Image image, byte[] outputBuffer) {
        Rect crop = image.getCropRect();
        final Image.Plane[] planes = image.getPlanes();

        for (int i = 0; i < planes.length; ++i) {
            int offset = 0;
            final int outputStride;

            switch (i) {
                case 0:
                    outputStride = 1;
                    offset = 0;
                    break;

                case 1:
                    outputStride = 2;
                    // NV21 stores V before U in pairs after the luma bytes, so U samples go to the
                    // odd slots starting at pixelCount + 1, and V samples, below, go to the even
                    // slots starting at pixelCount.
                    offset = pixelCount + 1;
                    break;

                case 2:
                    outputStride = 2;
                    offset = pixelCount;
                    break;

                default:
                    continue;
            }

            final ByteBuffer buffer = planes[i].getBuffer();
            final int rowStride = planes[i].getRowStride();
            final int pixelStride = planes[i].getPixelStride();

            // The chroma planes are subsampled by two in each direction, so their crop rectangle
            // is halved.
            final Rect sClip = i != 0 ? new Rect(crop.left / 2, crop.top / 2, crop.right / 2, crop.bottom / 2) : crop;
            final int width = sClip.width();
            final int height = sClip.height();

            final byte[] rowArray = new byte[rowStride];

            // Reads only up to the last needed sample, so a row never needs pixelStride - 1
            // trailing bytes. For example, 320 samples with stride 2 read 639 bytes.
            final int bytesToGet = pixelStride == 1 && outputStride == 1 ? width : (width - 1) * pixelStride + 1;

            for (int row = 0; row < height; ++row) {
                // Seeks to the first cropped sample of each row, because rows may be padded out to
                // rowStride.
                buffer.position((sClip.top + row) * rowStride + sClip.left * pixelStride);

                if (pixelStride != 1 || outputStride != 1) {
                    buffer.get(rowArray, 0, bytesToGet);

                    for (int col = 0; col < width; ++col) {
                        outputBuffer[offset] = rowArray[col * pixelStride];
                        offset += outputStride;
                    }
                } else {
                    // A tightly packed luma row is copied straight into the output without a
                    // per-sample loop.
                    buffer.get(outputBuffer, offset, bytesToGet);
                    offset += bytesToGet;
                }
            }
        }
    }

    public Bitmap yuvToRgb(Image image, Bitmap outputBitmap) {
        pixelCount = image.getCropRect().width() * image.getCropRect().height();
        int bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888);
        // YUV_420_888 averages 12 bits per pixel, so a 640x480 crop needs 307200 * 12 / 8 = 460800
        // bytes.
        yuvBuffer = ByteBuffer.allocateDirect(pixelCount * bitsPerPixel / 8);
        yuvBuffer.rewind();
        imageToByteBuffer(image, yuvBuffer.array());

        Type.Builder yuvTypeBuilder = new Type.Builder(rs, Element.YUV(rs));
        yuvTypeBuilder.setYuvFormat(ImageFormat.NV21);

        Type in = yuvTypeBuilder.create();
        // Allocations from the previous call are destroyed before new ones are made for this image
        // and bitmap size.
        if (inputAllocation != null) {
            inputAllocation.destroy();
        }
        if (outputAllocation != null) {
            outputAllocation.destroy();
        }
        inputAllocation = Allocation.createSized(rs, in.getElement(), yuvBuffer.array().length);
        outputAllocation = Allocation.createFromBitmap(rs, outputBitmap);
        inputAllocation.copyFrom(yuvBuffer.array());
        scriptYuvToRgb.setInput(inputAllocation);
        scriptYuvToRgb.forEach(outputAllocation);
        // The converted pixels are copied back into the caller's bitmap, which is also returned.
        outputAllocation.copyTo(outputBitmap);

        return outputBitmap;
    }
}
