/*
 * Places children row by row into mColumns square cells, filling each row from left to right
 * before starting the next. onMeasure takes its width from the parent spec and derives its height
 * from the cell size and the row count. onLayout repeats the cell-size calculation from the actual
 * width and positions each child. Column count and gap come from attributes when the layout is
 * inflated from XML, and from fixed defaults otherwise.
 */
package com.telnedor.prtgandroid.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.utility.ViewUtilities;

/**
 * Arranges its children in a grid of square cells with even spacing between them.
 */
public class GaugeLayout extends ViewGroup {

    private final int mColumns;
    private final int mMargin;

    public GaugeLayout (Context context) {
        super(context);

        mColumns = 2;
        mMargin = Math.round(ViewUtilities.dipToPixels(context, 4f));
    }

    public GaugeLayout (Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read by index: 0 is the column count with a default of 2, and 1 is the
        // gap as a pixel dimension with a default of 4 pixels, whereas the code-only constructor
        // uses 4dp.
        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.GaugeLayout);
        mColumns = attrArray.getInt(0, 2);
        mMargin = Math.round(attrArray.getDimension(1, 4));

        attrArray.recycle();
    }

    @Override
    public void onLayout (boolean changed, int left, int top, int right, int bottom) {
        final int count = getChildCount();

        // Element size: width without padding and the gutters between columns, split across the columns.
        final int width = (getWidth() - getPaddingLeft() - getPaddingRight() - mMargin * (mColumns - 1)) / mColumns;

        int childLeft = getPaddingLeft();
        int childTop = getPaddingTop();

        int c = 0;

        for (int x = 0;x < count;x++) {
            View child = getChildAt(x);
            // Each child gets the cell size directly, whatever size it would measure to.
            child.layout(childLeft, childTop, childLeft + width, childTop + width);
            // After the last column the position wraps to the left padding and moves down one cell
            // plus the gap; otherwise it steps right by the same amount, so in the example the
            // cells sit at x 0 and 204.
            if (c == mColumns - 1) {
                c = 0;
                childLeft = getPaddingLeft();
                childTop += width + mMargin;
            } else {
                c++;
                childLeft += width + mMargin;
            }
        }
    }

    @Override
    public void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

        // Element size: width without padding and the gutters between columns, split across the columns.
        final int nonGutterSpace = parentWidth - getPaddingLeft() - getPaddingRight() - mMargin * (mColumns - 1);
        final int elementSize = nonGutterSpace / mColumns;
        // Rows round up: 5 children in 2 columns need 3 rows, so with 196px cells and a gap of 8
        // the height is 588 + 16 plus the vertical padding.
        final int rows = (int) Math.ceil((double) getChildCount() / mColumns);

        final int gutters = mMargin * (rows - 1);

        setMeasuredDimension(parentWidth, elementSize * rows + gutters + getPaddingTop() + getPaddingBottom());
    }
}
