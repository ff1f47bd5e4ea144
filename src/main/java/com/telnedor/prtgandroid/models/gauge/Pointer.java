/*
 * Draws a triangular needle over a donut. setPath builds a triangle from the top middle of the
 * rectangle down to a base just below its center. draw then turns the canvas by the stored angle
 * around the rectangle's center before filling the triangle. draw does nothing until setPath has
 * run.
 */
package com.telnedor.prtgandroid.models.gauge;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class Pointer {
    private Path mPath;
    private Paint mPainter;

    private RectF mOvalRect;
    private float mRotation;

    public Pointer( int color) {
        mPath = null;

        mPainter = new Paint();
        mPainter.setAntiAlias(true);
        mPainter.setColor(color);
        mPainter.setStrokeCap(Paint.Cap.BUTT);
        mPainter.setStyle(Paint.Style.FILL_AND_STROKE);
        mPainter.setStrokeWidth(1);
    }

    public void draw(Canvas canvas) {
        if (mPath == null) {
            return;
        }
        canvas.save();

        // Positive angles turn clockwise, so 0 leaves the needle pointing to 12 o'clock.
        canvas.rotate(mRotation, mOvalRect.centerX(), mOvalRect.centerY());
        canvas.drawPath(mPath, mPainter);

        canvas.restore();
    }

    public void setIsWidget(boolean isWidget) {
        if (isWidget) {
            mPainter
                    .setShadowLayer(2f, 1f, 1f, Color.BLACK);
        }
    }

    public void setPath(RectF rect, float start, float end) {
        mOvalRect = rect;
        mRotation = end;
        // The base half-width is one twentieth of the rectangle width, for example 8 for a donut
        // 160 wide, giving a base 16 wide placed 10 pixels below the center.
        float r = rect.width() / 20;

        mPath = new Path();
        mPath.moveTo(rect.centerX(), rect.top);
        mPath.lineTo(rect.centerX() - r, rect.centerY() + 10);
        mPath.lineTo(rect.centerX() + r, rect.centerY() + 10);
        mPath.close();
    }
}
