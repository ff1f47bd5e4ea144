/*
 * Draws animated vertical bars for a series of ping values, with a sequence-number label under
 * each bar. Callers add values with addPoint and then call go. go lays out every point in
 * setXYVals and animates each bar's top up from the bottom edge, starting each bar 100 ms after
 * the one before. mMaxValue is the running maximum that addPoint updates and setXYVals uses to
 * scale heights. Nothing is drawn until go sets mShowing, and clear resets the points, labels and
 * maximum.
 */
package com.telnedor.prtgandroid.views.pinggraph;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.telnedor.prtgandroid.R;

import java.util.ArrayList;
import java.util.List;

public class PingGraphView extends View {

    private ArrayList<PingGraphPoint> mPoints;
    private List<SequencePoint> mSequenceLabels;
    private double mMaxValue = 0;
    private TextPaint mSequencePainter;
    private boolean mShowing =false;
    /**
     * getNextColor hands out these colors in turn and wraps back to the first after the last one.
     */
    private int[] graphColors = {-10763073, -953428, -8883139, -3105966, -6239764, -2764893, -12811649, -6271886, -2917267, -15043803};
    /**
     * This is the index of the next color. clear does not reset it, so a later graph continues the
     * rotation where the last one stopped.
     */
    private int graphPos=0;

    public PingGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PingGraphView(Context context) {
        super(context);
        init();
    }

    private int getNextColor() {
        int nextColor = graphColors[graphPos];
        graphPos++;

        if (graphPos >= graphColors.length) {
            graphPos = 0;
        }

        return nextColor;
    }

    private void init() {
        mPoints = new ArrayList<>();
        mSequenceLabels = new ArrayList<>();

        mSequencePainter = new TextPaint();

        mSequencePainter.setAntiAlias(true);
        mSequencePainter.setColor(0xff888888);
        mSequencePainter.setTextAlign(Paint.Align.CENTER);
    }

    public void addPoint(int sequence, double value) {
        // Negative values are clamped to 0, which setXYVals later marks invalid so they are not
        // drawn.
        double doubleVal = Math.max(value, 0);
        mMaxValue = Math.max(doubleVal, mMaxValue);

        PingGraphPoint newPoint = new PingGraphPoint(sequence, doubleVal, getResources().getColor(R.color.default_text, null));
        mPoints.add(newPoint);
    }

    public void clear() {
        mShowing = false;
        mMaxValue = 0;
        mPoints.clear();
        mSequenceLabels.clear();
        invalidate();
    }

    public void go() {
        mShowing = true;
        setXYVals();

        AnimatorSet set = new AnimatorSet();
        long offset = 0;

        for (PingGraphPoint point : mPoints) {
            // This animates the "endY" property, through PingGraphPoint.setEndY, from startY to
            // destinationY, so setXYVals must have set both first.
            ObjectAnimator anim = ObjectAnimator.ofFloat(point, "endY", point.startY, point.destinationY);
            anim.setDuration(300);
            anim.setInterpolator(new AccelerateInterpolator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Redraws on each animation frame so the rising bar top is shown.
                    invalidate();
                }
            });

            // Each bar starts 100 ms after the previous one; with three points they start at 0,
            // 100 and 200 ms.
            set.play(anim).after(offset);
            offset += 100;
        }

        set.start();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Before go is called, or after clear, nothing is drawn.
        if (!mShowing) {
            return;
        }
        for (SequencePoint point : mSequenceLabels) {
            canvas.drawText(point.sequenceValue, point.x, point.y, mSequencePainter);
        }

        for(PingGraphPoint point : mPoints){
            point.draw(canvas);
        }
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

    }

    public void setXYVals() {
        // The label size is 4% of the view height, for example 20 in a 500-pixel-tall view. The
        // bar area is inset by half that amount on the sides and by the full amount at the top and
        // bottom to leave room for labels.
        float textHeight = getHeight()* .04f;
        RectF pingRect = new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight());
        pingRect.inset(textHeight / 2, textHeight);
        mSequencePainter.setTextSize(textHeight);

        float barSeparation = 30;
        // Each bar gets an equal share of the width minus a fixed 30-pixel gap. For example, a
        // width of 600 with 5 points gives 600 / 5 - 30 = 90.
        float barWidth =  (pingRect.width() / mPoints.size() - barSeparation);
        float offset = barWidth / 2;

        for (int i = 0; i < mPoints.size(); i++){
            PingGraphPoint point = mPoints.get(i);

            // Zero values, including clamped negatives, are flagged and skipped, so they get no
            // color, no position and no sequence label.
            if (point.mValue == 0) {
                point.invalid = true;
                continue;
            }

            // Only points equal to the maximum get the fixed highlight color and a bold label;
            // every other point takes the next color in the rotation.
            if (point.mValue == mMaxValue) {
                point.setColor(0xFFD71920);
                point.setEmphasis();
            }else {
                point.setColor(getNextColor());
            }

            // Height scales linearly with the value; a value of 50 against a maximum of 200 fills
            // a quarter of the area's height.
            double range = point.mValue / mMaxValue;
            double height  = range * pingRect.height();

            point.destinationY = (float) ((double) pingRect.bottom - height);
            // x comes from the sequence number, not the list index: sequence divided by the point
            // count, times the area width, shifted left by half a bar. With sequences 1..n,
            // sequence n lands at the width minus half a bar.
            point.x = (((float) point.mSequence / (float) mPoints.size()) *  pingRect.width()) - offset;
            point.startY = pingRect.bottom;
            // endY starts at the bottom, so each bar has zero length until its animation raises
            // it.
            point.endY = pingRect.bottom;

            point.setBarWidth(barWidth);
            point.setupTextPainter(mSequencePainter.getTextSize());

            // The label is placed at the view's bottom edge, under the bar's x.
            SequencePoint p = new SequencePoint(point.x, getHeight(), String.valueOf(point.mSequence));
            mSequenceLabels.add(p);

        }
    }


}
