/*
 * Holds a paddle rectangle that moves vertically at a fixed column, along with its score and a
 * table of seven return angles. Where the ball meets the paddle selects an angle from that table.
 * move clamps the rectangle between mTop and mBottom and snaps it to mX, so setDimensions and setX
 * decide the range and column it keeps.
 */
package com.telnedor.prtgandroid.seriousbusiness;

import android.graphics.Paint;
import android.graphics.RectF;

public class Paddle {
    private static final int SEGMENTS = 7;
    public Paint mPainter;
    public RectF mBounds;
    public int mTop = 1;
    public int mBottom = 1;
    public int mPaddleWidth;
    public int mPaddleHeight;
    public int mX;
    public int mScore;

    /**
     * Seven angles indexed by the paddle section that was hit, with index 0 nearest the top.
     */
    private final double[] mAnglesInRadians;

    public Paddle(int width, int height, Paint painter) {
        mPaddleWidth = width;
        mPaddleHeight = height;
        mPainter = painter;
        mScore = 0;
        mBounds = new RectF(0, 0, mPaddleWidth, mPaddleHeight);
        mAnglesInRadians = new double[SEGMENTS];
        mAnglesInRadians[0] = 1.0471975511965976;
        mAnglesInRadians[1] = 0.7853981633974483;
        mAnglesInRadians[2] = 0.5235987755982988;
        mAnglesInRadians[3] = 0.0;
        mAnglesInRadians[4] = 6.021385919380436;
        mAnglesInRadians[5] = 5.759586531581287;
        mAnglesInRadians[6] = 5.497787143782138;
    }

    public double getHitAngle(float ballY) {
        // The offset from the top is divided by 7, rounded, reduced by one and clamped to 0..6;
        // for an offset of 20, 20 / 7 rounds to 3, giving index 2.
        int pickedSection =  Math.round((ballY - mBounds.top) / (float) SEGMENTS) - 1;
        pickedSection = Math.min(pickedSection, SEGMENTS - 1);
        pickedSection = Math.max(pickedSection, 0);
        return mAnglesInRadians[pickedSection];
    }

    public void move(float vertical) {
        mBounds.offset(0, vertical);
        // Above mTop, the paddle is moved to mTop and back to mX.
        if(mBounds.top < mTop) {
            mBounds.offsetTo(mX, mTop);
        }
        // Past the bottom, the paddle is placed so its bottom lands one pixel above mBottom; with
        // mBottom 500 and height 100, the top becomes 399.
        if(mBounds.bottom > mBottom) {
            mBounds.offsetTo(mX, mBottom - mPaddleHeight - 1);
        }
    }

    public void setDimensions(int top, int bottom) {
        mTop = top;
        mBottom = bottom;
    }

    public void setX(int x) {
        mX = x;
        // Keeps the current vertical position and changes only the column.
        mBounds.offsetTo(x, mBounds.top);
    }
}
