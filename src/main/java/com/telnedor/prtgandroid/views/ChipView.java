/*
 * Draws a chip: an outlined rectangle holding one line of text and, when deletable, a grey box
 * with an X at the right end. onMeasure sizes the chip from the text bounds, the padding and the
 * optional close box. onSizeChanged then fixes the outline, the text baseline, the close box and
 * the X path, which draw paints on each frame. Only a down event inside the close box of a
 * deletable chip reaches the base View's touch handling; downs elsewhere are consumed here.
 */
package com.telnedor.prtgandroid.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.utility.ViewUtilities;

public class ChipView extends View {
    private Paint mCloseBackgroundPainter;
    private Rect mCloseButtonRect;
    private int mCloseButtonWidth;
    private int mCloseXPadding;
    /**
     * Governs both layout and painting: when false, onMeasure reserves no close width and draw
     * skips the close box.
     */
    private boolean mCanDelete = true;
    private Rect mChipBoundingRect;
    private Path mClosePath;
    private Paint mMinusPainter;
    private Paint mOutlinePainter;
    private int mPadding;
    private String mText = "";
    private Rect mTextBoundRect;
    private TextPaint mTextPainter;
    private int mTextX;
    private int mTextY;

    public ChipView (Context context) {
        super (context);
        initialize(context, null);
    }

    public ChipView (Context context, AttributeSet attrs) {
        super (context, attrs);
        initialize(context, attrs);
    }

    public ChipView (Context context, AttributeSet attrs, int defStyleAttr) {
        super (context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    private void initialize (Context context, AttributeSet attrs) {
        setClickable(true);
        setFocusable(true);

        final Resources resources = getResources();

        mTextBoundRect = new Rect();
        mCloseButtonRect = new Rect();
        mChipBoundingRect = new Rect();
        mClosePath = new Path();

        // Converted to pixels once at creation; at a density of 2 these give 16, 24 and 64 pixels.
        mPadding = (int) ViewUtilities.dipToPixels(context, 8);
        mCloseXPadding = (int) ViewUtilities.dipToPixels(context, 12);
        // Serves both as the close box width and as the least chip height in onMeasure.
        mCloseButtonWidth = (int) ViewUtilities.dipToPixels(context, 32);

        mTextPainter = new TextPaint();
        mOutlinePainter = new Paint();
        mOutlinePainter.setAntiAlias(true);

        int grey = ResourcesCompat.getColor(resources, R.color.telnedor_light_grey, null);
        mOutlinePainter.setColor(grey);
        mOutlinePainter.setStrokeWidth(ViewUtilities.dipToPixels(context, 2));
        mOutlinePainter.setStyle(Paint.Style.STROKE);

        mCloseBackgroundPainter = new Paint();
        mCloseBackgroundPainter.setColor(grey);
        mCloseBackgroundPainter.setStyle(Paint.Style.FILL);

        mMinusPainter = new Paint();
        mMinusPainter.setAntiAlias(true);
        mMinusPainter.setColor(ResourcesCompat.getColor(resources, R.color.chip_close, null));
        mMinusPainter.setStyle(Paint.Style.STROKE);
        mMinusPainter.setStrokeWidth(ViewUtilities.dipToPixels(context, 3));

        DisplayMetrics sysDisplayMetrics = Resources.getSystem().getDisplayMetrics();
        // Text size is 14sp scaled by the system resources' display metrics rather than by this
        // context's resources.
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, sysDisplayMetrics);
        mTextPainter.setTextSize(size);
        mTextPainter.setColor(getResources().getColor(R.color.default_text, null));
        mTextPainter.setAntiAlias(true);

        // The background supplies the touch feedback drawable, which super.draw paints before the
        // chip outline.
        setBackgroundResource(R.drawable.selectable_item_background);
    }

    @Override
    public void draw (Canvas canvas) {
        // The base call paints the background first, so the outline, close box and text land on
        // top, with the text last.
        super.draw(canvas);
        canvas.drawRect(mChipBoundingRect, mOutlinePainter);

        if (mCanDelete) {
            canvas.drawRect(mCloseButtonRect, mCloseBackgroundPainter);
            canvas.drawPath(mClosePath, mMinusPainter);
        }

        canvas.drawText(mText, mTextX, mTextY, mTextPainter);
    }

    @Override
    public void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        // Text bounds are taken from mText here, so a new text is sized on the next measure pass.
        mTextPainter.getTextBounds(mText, 0, mText.length(), mTextBoundRect);

        int closeButtonSize = 0;
        if (mCanDelete) {
            closeButtonSize = mCloseButtonWidth;
        }

        // Example: padding 16px, text 100px wide and 20px tall, and a deletable chip with a 64px
        // close box give a width of 196 and a height of max(52, 64) = 64.
        int desiredWidth = mPadding + mPadding + mTextBoundRect.width() + closeButtonSize;
        int desiredHeight = Math.max(mPadding + mPadding + mTextBoundRect.height(), mCloseButtonWidth);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // AT_MOST caps the desired size at the parent's limit, while UNSPECIFIED, the
            // remaining case, takes the desired size as is.
            width = Math.min(desiredWidth, widthSize);
        } else {
            width = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(desiredHeight, heightSize);
        } else {
            height = desiredHeight;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    public void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mChipBoundingRect.set(0, 0, w, h);

        mTextX = mPadding;
        // Centers the text vertically, because ascent is negative: with h 64, ascent -30 and
        // descent 8, the baseline is 32 + 11 = 43.
        mTextY = (int) ((h) / 2 - ((mTextPainter.descent() + mTextPainter.ascent()) / 2));

        // The close box spans the full height at the right edge and is set even when the chip is
        // not deletable; draw and onTouchEvent check mCanDelete before using it.
        mCloseButtonRect.set(w - mCloseButtonWidth, 0, w, h);

        mClosePath.reset();

        // The X is inset by mCloseXPadding on every side, and the two strokes below run corner to
        // corner.
        int left = mCloseButtonRect.left + mCloseXPadding;
        int up = mCloseXPadding;
        int right = mCloseButtonRect.right - mCloseXPadding;
        int down = h - mCloseXPadding;

        mClosePath.moveTo(left, up);
        mClosePath.lineTo(right, down);
        mClosePath.moveTo(left, down);
        mClosePath.lineTo(right, up);
    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {
        // Only down events are filtered; move, up and cancel always reach the base handling.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return super.onTouchEvent(event);
        }

        if (mCanDelete && mCloseButtonRect.contains((int) event.getX(), (int) event.getY())) {
            return super.onTouchEvent(event);
        }

        // Downs outside the close box, or on a chip that cannot be deleted, are consumed without
        // reaching the base handling.
        return true;
    }

    /**
     * Also toggles clickable and focusable, so a chip that cannot be deleted takes neither clicks
     * nor focus.
     */
    public void setDeletable (boolean deletable) {
        mCanDelete = deletable;
        setClickable(mCanDelete);
        setFocusable(mCanDelete);
    }

    public void setText (String text) {
        mText = text;
    }
}
