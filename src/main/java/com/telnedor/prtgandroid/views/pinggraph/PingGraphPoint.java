/*
 * Holds one bar of the ping graph: its value, its rounded label and its screen coordinates. It
 * draws a vertical stroke from startY to endY with the label just above the top. PingGraphView
 * fills in x, startY, endY and destinationY, and an animator then moves endY through setEndY.
 */
package com.telnedor.prtgandroid.views.pinggraph;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

public class PingGraphPoint {
    public double mValue;
    public int mSequence;
    public float x;
    public float startY;
    public float endY;
    public float destinationY;
    public String mValueString;
    public boolean invalid;

    private Paint mPainter;
    private TextPaint mValuePainter;

    public PingGraphPoint(int sequence, double value, int textColor) {
        invalid = false;
        mSequence = sequence;
        mValue = value;
        // Math.round returns a long, so a value of 12.6 gives the label "13".
        mValueString = String.valueOf(Math.round(value));

        mPainter = new Paint();
        mPainter.setAntiAlias(true);
        // This is an initial width; PingGraphView calls setBarWidth with the computed bar width
        // during layout.
        mPainter.setStrokeWidth(2);
        mPainter.setStyle(Paint.Style.STROKE);

        mValuePainter = new TextPaint();
        mValuePainter.setAntiAlias(true);
        mValuePainter.setColor(textColor);
        mValuePainter.setTextAlign(Paint.Align.CENTER);
    }

    public void draw(Canvas canvas) {

        // Points marked invalid, which are the zero-valued ones, draw neither their label nor
        // their bar.
        if (!invalid) {
            canvas.drawText(mValueString, x, endY - 5f, mValuePainter);
            canvas.drawLine(x, startY, x, endY, mPainter);
        }
    }

    public void setBarWidth(float width) {
        mPainter.setStrokeWidth(width);
    }

    public void setColor(int color) {
        mPainter.setColor(color);
    }

    public void setEmphasis() {
        mValuePainter.setFakeBoldText(true);
    }

    /**
     * ObjectAnimator's "endY" property finds this setter by its name, so renaming it breaks the
     * animation.
     */
    public void setEndY(float value){
        endY = value;
    }

    public void setupTextPainter(float textSize) {
        mValuePainter.setTextSize(textSize);
    }
}
