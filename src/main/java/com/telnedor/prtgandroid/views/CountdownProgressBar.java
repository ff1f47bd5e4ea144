/*
 * Draws a progress bar as four equal side-by-side coloured quarters, uncovered from the left in
 * proportion to progress by a clip rectangle. onSizeChanged lays out the quarters and the clip for
 * a new size. setProgress recomputes the clip width from the last stored width and invalidates the
 * view. Progress is kept in mProgress, and onDraw paints nothing beyond the base drawing while it
 * is 0.
 */
package com.telnedor.prtgandroid.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.core.content.res.ResourcesCompat;

import com.telnedor.prtgandroid.R;

public class CountdownProgressBar extends ProgressBar {

    /**
     * Colours in bar order from left to right; index i paints mBars[i].
     */
    private int[] mColors;
    private Paint mPaint;
    private RectF[] mBars;
    private RectF mClipRect;
    private int mWidth;
    private int mHeight;
    /**
     * This view's own copy of the progress, used by onDraw and by both clip calculations.
     */
    private int mProgress = 0;

    public CountdownProgressBar (Context context) {
        super(context);
        setup(context);
    }

    public CountdownProgressBar (Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public CountdownProgressBar (Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    private void setup(Context context) {
        Resources resources = context.getResources();

        mColors = new int[4];
        mColors[0] = ResourcesCompat.getColor(resources, R.color.prtg_logo_green, null);
        mColors[1] = ResourcesCompat.getColor(resources, R.color.prtg_logo_orange, null);
        mColors[2] = ResourcesCompat.getColor(resources, R.color.prtg_logo_red, null);
        mColors[3] = ResourcesCompat.getColor(resources, R.color.prtg_logo_blue, null);

        mBars = new RectF[4];
        mBars[0] = new RectF();
        mBars[1] = new RectF();
        mBars[2] = new RectF();
        mBars[3] = new RectF();

        mClipRect = new RectF();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // At zero the empty clip is not applied and no bars are drawn.
        if (mProgress == 0) {
            return;
        }

        // Save and restore confine the clip to the bars, so later drawing is not clipped.
        canvas.save();
        canvas.clipRect(mClipRect);

        for (int i = 0;i < 4;i++) {
            mPaint.setColor(mColors[i]);
            canvas.drawRect(mBars[i], mPaint);
        }

        canvas.restore();
    }

    @Override
    public void onSizeChanged (int w, int h, int oldw, int oldh) {
        // A zero dimension is ignored, so the previous size, bars and clip stay in place.
        if (w == 0 || h == 0) {
            return;
        }

        mWidth = w;
        mHeight = h;

        // Example: at a width of 400px the quarters span 0-100, 100-200, 200-300 and 300-400.
        float w1 = (float)w * 0.25f;
        float w2 = (float)w * 0.5f;
        float w3 = (float)w * 0.75f;
        float w4 = (float)w;

        mBars[0].set(0, 0, w1, h);
        mBars[1].set(w1, 0, w2, h);
        mBars[2].set(w2, 0, w3, h);
        mBars[3].set(w3, 0, w4, h);

        // Recomputes the clip for the new width with the current progress, since setProgress used
        // the width stored before.
        final float progressFraction = (float)mProgress / (float)getMax();
        mClipRect.set(0, 0, w * progressFraction, h);
    }

    @Override
    public void setProgress (int progress) {
        // Setting the same value again returns early, skipping the clip update and the redraw.
        if (progress == mProgress) {
            return;
        }
        mProgress = progress;

        // Example: 30 of a max of 100 at 400px width clips at 120px, which shows all of the first
        // quarter and a fifth of the second. The clip uses mWidth as of this call; onSizeChanged
        // recomputes it when the size changes.
        final float progressFraction = (float)mProgress / (float)getMax();
        final float newWidth = mWidth * progressFraction;

        mClipRect.set(0,0,newWidth,mHeight);
        invalidate();
    }
}
