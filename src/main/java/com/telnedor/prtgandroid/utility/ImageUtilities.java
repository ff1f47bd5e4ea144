package com.telnedor.prtgandroid.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.VectorDrawable;

public class ImageUtilities {

    /**
     * Draws the drawable at its intrinsic size, tinted with the given colour, into a new bitmap.
     * The drawable is mutated first, so other users of the same resource keep their colour.
     */
    public static Bitmap getBitmap(VectorDrawable drawable, int color) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.mutate().setTint(color);
        drawable.draw(canvas);
        return bitmap;
    }
}
