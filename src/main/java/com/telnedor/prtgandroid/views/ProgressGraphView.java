package com.telnedor.prtgandroid.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a spinning progress arc until a graph image is set, then the image scaled to the view's
 * width. reset() goes back to the progress arc.
 */
public class ProgressGraphView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final int mSpinnerSize;
    private final Rect mDst = new Rect();
    private Bitmap mBitmap;

    public ProgressGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);

        float density = getResources().getDisplayMetrics().density;
        mSpinnerSize = Math.round(48 * density);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4 * density);
        mPaint.setColor(Color.GRAY);
    }

    /**
     * Shows the image; with animate it fades in.
     */
    public void setImage(Bitmap bitmap, boolean animate) {
        animate().cancel();
        mBitmap = bitmap;
        if (animate) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(300);
        } else {
            setAlpha(1f);
        }
        requestLayout();
        invalidate();
    }

    public void reset() {
        animate().cancel();
        setAlpha(1f);
        mBitmap = null;
        requestLayout();
        invalidate();
    }

    /**
     * Stops the fade and lets go of the image. The bitmap is not recycled: the presenter may show it again.
     */
    public void destroy() {
        animate().cancel();
        mBitmap = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(mBitmap == null ? mSpinnerSize : mBitmap.getWidth(), widthMeasureSpec);
        int height = mBitmap == null ? mSpinnerSize : width * mBitmap.getHeight() / mBitmap.getWidth();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            mDst.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(mBitmap, null, mDst, mPaint);
            return;
        }

        // One turn a second, drawn from the clock, redrawn on every frame while no image is set.
        float half = mSpinnerSize / 2f - mPaint.getStrokeWidth();
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        canvas.drawArc(cx - half, cy - half, cx + half, cy + half, (SystemClock.uptimeMillis() % 1000) * 0.36f, 270, false, mPaint);
        postInvalidateOnAnimation();
    }
}
