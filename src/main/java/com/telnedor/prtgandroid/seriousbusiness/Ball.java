/*
 * Holds a ball's position, per-step movement, paint and a 15 by 15 bounding rectangle.
 * updateBounds moves that rectangle's top-left corner to mX, mY, so callers set those fields
 * first.
 */
package com.telnedor.prtgandroid.seriousbusiness;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

public class Ball {
    public RectF mBounds;
    float mMoveX;
    float mMoveY;
    float mX;
    float mY;
    Paint mPainter;
    int mWidth = 15;
    int mHeight = 15;
    public Ball(Paint paint) {
        mPainter = paint;
        mBounds = new RectF(0, 0, mWidth, mHeight);
        PointF adjust = new PointF(0,0);
        PointF modifier = new PointF(0, 0);
    }

    public void updateBounds() {
        mBounds.offsetTo(mX, mY);
    }
}
